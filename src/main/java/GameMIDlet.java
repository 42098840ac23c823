import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet that the phone runtime starts. It shows the Game and runs its loop.
 */
public final class GameMIDlet extends MIDlet {
   private Game game;
   private Thread loop;

   protected final void startApp() throws MIDletStateChangeException {
      // The runtime calls startApp again on each resume, so the Game and its loop are made only
      // once.
      if(this.game == null) {
         try {
            this.game = new Game();
         } catch(IOException e) {
            throw new MIDletStateChangeException(e.toString());
         }

         Display.getDisplay(this).setCurrent(this.game);
         this.loop = new Thread(this.game);
         this.loop.start();
      }

   }

   protected final void pauseApp() {
   }

   /**
    * Ends the loop and waits for it, so the hero is no longer drawn when its layer is released.
    */
   protected final void destroyApp(boolean unconditional) {
      // The loop reads the volatile flag once a pass, so join waits at most one tick and one
      // sleep.
      this.game.running = false;

      try {
         this.loop.join();
      } catch(InterruptedException e) {
      }

      this.game.hero.release();
   }
}
