import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas and loop. Each tick reads the keys through ScriptedKeyInput, which replays the
 * attract demo in state 13 until the first real key press, and steps the hero.
 */
public final class Game extends Canvas implements Runnable {
   static boolean scriptedInput = false;
   static int state = 0;
   /**
    * The attract demo, four ints a command: key index, mode, frames, repeats. It turns the hero
    * both ways, steps to the next action, switches entry 0 to its alternate, switches the palette
    * with a double tap of fire and steps back to the first action. Once a command's frames are
    * spent, each of its repeats waits one tick.
    */
   private static final int[] DEMO = new int[]{6, 0, 20, 0, 4, 0, 20, 0, 8, 0, 1, 30, 5, 0, 1, 20, 5, 0, 1, 0, 5, 0, 1, 20, 6, 0, 20, 0, 2, 0, 1, 30};
   MapLayer hero;
   volatile boolean running = true;
   private RandomSource random = new RandomSource();
   private short action = 0;
   // frameState[0] is the frame, frameState[1] the ticks spent on it
   private short[] frameState = new short[2];
   // one state for each of the hero's two entries
   private short[] states = new short[2];
   private boolean mirrored = false;

   public Game() throws IOException {
      this.setFullScreenMode(true);
      this.hero = MapLayer.load(new DataInputStream(this.getClass().getResourceAsStream("/hero.bin")));
      // The hero's sprite ids are all under 64, so one word of bits holds them.
      long[] bits = new long[1];
      this.hero.markSpriteBits(bits);
      Sprite[] sprites = new Sprite[64];

      // Only marked ids get an image, named by the id and cut into 16 by 24 frames. Other slots
      // stay null.
      for(int id = 0; id < 64; ++id) {
         if((bits[0] & 1L << id) != 0L) {
            sprites[id] = new Sprite(Image.createImage("/" + id + ".png"), 16, 24);
         }
      }

      MapLayer.setSprites(sprites);
      setState(13);
   }

   static void setState(int newState) {
      state = newState;
      if(newState == 13) {
         ScriptedKeyInput.loadCommands(DEMO);
      }

   }

   public void run() {
      while(this.running) {
         this.tick();
         this.repaint();

         try {
            Thread.sleep(50L);
         } catch(InterruptedException e) {
         }
      }

   }

   /**
    * tick, paint and both key handlers lock the Game, so a key event never lands halfway through a
    * tick or a paint.
    */
   final synchronized void tick() {
      ScriptedKeyInput.update();
      // up and down step to the previous and next action, from its frame 0
      if(ScriptedKeyInput.isPressed(1) || ScriptedKeyInput.isPressed(2)) {
         // Up adds actionCount - 1, which is one step back modulo the count without going
         // negative. With 3 actions, 0 goes to 2.
         this.action = (short)((this.action + (ScriptedKeyInput.isPressed(1)?this.hero.actionCount - 1:1)) % this.hero.actionCount);
         this.frameState[0] = 0;
         this.frameState[1] = 0;
      }

      // Left wins when both are held. With neither held, the facing stays.
      if(ScriptedKeyInput.isHeld(4)) {
         this.mirrored = true;
      } else if(ScriptedKeyInput.isHeld(8)) {
         this.mirrored = false;
      }

      // Fire switches entry 0 between its base sprite and its first alternate. A double tap also
      // switches every entry's palette, and its two presses leave the sprite as it was.
      if(ScriptedKeyInput.isPressed(16384)) {
         // 256 is in the high byte, which picks the alternate. The palette bit 1 is in the low
         // byte, so the two never touch.
         this.states[0] = (short)(this.states[0] ^ 256);
      }

      if(ScriptedKeyInput.isDoubleTapped(16384)) {
         for(int i = 0; i < this.states.length; ++i) {
            this.states[i] = (short)(this.states[i] ^ 1);
         }
      }

      this.hero.advanceFrameWith(this.action, this.frameState, this.random);
   }

   protected final synchronized void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      this.hero.draw(g, this.action, this.frameState[0], this.getWidth() / 2, this.getHeight() / 2, this.mirrored, this.states);
   }

   protected final synchronized void keyPressed(int keyCode) {
      // The first real key press ends the replay.
      if(scriptedInput) {
         scriptedInput = false;
         state = 0;
         ScriptedKeyInput.reset();
      }

      // lastInput is the mask of keys now down. Each change is queued, so a press and a release
      // between two ticks still reach a tick.
      ScriptedKeyInput.lastInput |= ScriptedKeyInput.keyToMask(keyCode);
      ScriptedKeyInput.enqueue(ScriptedKeyInput.lastInput);
   }

   protected final synchronized void keyReleased(int keyCode) {
      ScriptedKeyInput.lastInput &= ~ScriptedKeyInput.keyToMask(keyCode);
      ScriptedKeyInput.enqueue(ScriptedKeyInput.lastInput);
   }
}
