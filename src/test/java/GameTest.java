import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Game's replay and live keys. MicroEmulator's headless device, set up in-process, lets the
 * Game be created.
 */
public class GameTest {
   private static Game game;

   @BeforeClass
   public static void setUpDevice() throws IOException {
      org.microemu.app.Headless.main(new String[]{"GameMIDlet"});
      // Both tests share this Game. The replay is on at creation and after the first test, so
      // either test order works.
      game = new Game();
   }

   @Test
   public void stateThirteenReplaysTheDemoAndLoadsItAgainWhenSpent() {
      // The Game started in state 13 and setState loads the demo once more, so only a reload can
      // give a third round.
      Game.setState(13);
      assertTrue(Game.scriptedInput);
      int[] counts = new int[5];

      // Counting each command's frames plus its repeats, one round is 185 ticks, so 1000 ticks
      // cover five full rounds.
      for(int tick = 0; tick < 1000; ++tick) {
         game.tick();
         if(tick < 2) {
            // the demo starts by turning the hero right, a press and then a hold
            assertTrue(ScriptedKeyInput.isHeld(8) && ScriptedKeyInput.isPressed(8) == (tick == 0));
         }

         counts[0] += ScriptedKeyInput.isPressed(2)?1:0;
         counts[1] += ScriptedKeyInput.isPressed(1)?1:0;
         counts[2] += ScriptedKeyInput.isHeld(4)?1:0;
         // Presses that are double taps go to counts[4], so counts[3] holds only single presses.
         counts[3] += ScriptedKeyInput.isPressed(16384) && !ScriptedKeyInput.isDoubleTapped(16384)?1:0;
         counts[4] += ScriptedKeyInput.isDoubleTapped(16384)?1:0;
      }

      // Each round presses down and up, holds left, presses fire and double taps it.
      for(int i = 0; i < 5; ++i) {
         // More than two means at least three rounds, which needs the reload.
         assertTrue("round count " + counts[i], counts[i] > 2);
      }

      assertEquals(13, Game.state);
      assertTrue(Game.scriptedInput);
   }

   @Test
   public void keyPressEndsTheReplayAndLiveKeysGoThroughTheQueue() {
      // the Game replays its demo from the start, and Enter, key code -5, is fire
      assertTrue(Game.scriptedInput);
      game.keyPressed(-5);
      assertFalse(Game.scriptedInput);
      assertEquals(0, Game.state);
      game.keyReleased(-5);
      // the press and the release come within one tick, and the queue keeps both
      game.tick();
      assertTrue(ScriptedKeyInput.isPressed(16384));
      game.tick();
      assertFalse(ScriptedKeyInput.isHeld(16384));
      // pressed again two ticks after the first, it is a double tap
      game.keyPressed(-5);
      game.tick();
      assertTrue(ScriptedKeyInput.isDoubleTapped(16384));
      game.keyReleased(-5);
      game.tick();
      // four ticks after a press, the same press opens a new window instead
      game.keyPressed(-5);
      game.keyReleased(-5);

      for(int tick = 0; tick < 4; ++tick) {
         game.tick();
      }

      game.keyPressed(-5);
      game.tick();
      assertTrue(ScriptedKeyInput.isPressed(16384));
      assertFalse(ScriptedKeyInput.isDoubleTapped(16384));
      game.keyReleased(-5);
      // This tick takes the queued release, so the five inputs below start from an empty queue.
      game.tick();

      // five inputs can wait, and a sixth is refused
      for(int i = 0; i < 5; ++i) {
         assertTrue(ScriptedKeyInput.enqueue(1));
      }

      assertFalse(ScriptedKeyInput.enqueue(1));
   }
}
