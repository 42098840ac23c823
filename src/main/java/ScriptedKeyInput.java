/*
 * Tracks key state the way KeyInput does, but can instead play a script. loadCommands turns on
 * Game.scriptedInput and appends numbers to commandList. While that flag is on, update reads the
 * first four list entries as one command, maps its key index to a mask, holds that mask for a
 * count of updates, then lets it go and removes the command. Otherwise update reads the
 * ring-buffer queue. Both sources then feed the same double-tap logic, except when an empty script
 * makes update return early.
 */
import java.util.Vector;

public final class ScriptedKeyInput {
   private static int prevKeys = 0;
   private static int pressedKeys = 0;
   private static int doubleKeys = 0;
   private static int pendingKeys = 0;
   private static int updatesSincePress = 0;
   public static int lastInput = 0;
   private static int[] queue = new int[6];
   private static int tail = 0;
   private static int head = 0;
   /**
    * Holds numbers as strings; the current command is always entries 0 to 3.
    */
   private static Vector commandList = new Vector();

   public static void reset() {
      prevKeys = 0;
      pressedKeys = 0;
      doubleKeys = 0;
      pendingKeys = 0;
      updatesSincePress = 0;
      lastInput = 0;

      for(int i = 0; i < 6; ++i) {
         queue[i] = 0;
      }

      head = 0;
      tail = 0;
   }

   public static boolean enqueue(int keys) {
      if((tail + 1) % 6 == head) {
         return false;
      } else {
         queue[tail] = keys;
         tail = (tail + 1) % 6;
         return true;
      }
   }

   /**
    * Appends after any commands still waiting. update reads four entries at once, so commands come
    * in groups of four.
    */
   public static void loadCommands(int[] commands) {
      Game.scriptedInput = true;

      for(int i = 0; i < commands.length; ++i) {
         commandList.addElement(String.valueOf(commands[i]));
      }

   }

   public static void update() {
      if(Game.scriptedInput) {
         if(commandList.size() == 0) {
            // An empty script in state 13 sets the same state again. The early return skips the
            // press logic, so pressed and double-tap results keep their last values.
            if(Game.state == 13) {
               Game.setState(Game.state);
            }

            return;
         }

         // each command takes four entries: key code, mode, frame count, repeat count
         int frames = Integer.parseInt((String)commandList.elementAt(2));
         int mode = Integer.parseInt((String)commandList.elementAt(1));
         int repeats = Integer.parseInt((String)commandList.elementAt(3));
         int mask = Integer.parseInt((String)commandList.elementAt(0));
         // Maps the script's key index to a bitmask; an unknown index gives -1, which sets every
         // bit.
         switch(mask) {
         case 0:
            mask = 16;
            break;
         case 1:
            mask = 32;
            break;
         case 2:
            mask = 1;
            break;
         case 3:
            mask = 64;
            break;
         case 4:
            mask = 4;
            break;
         case 5:
            mask = 16384;
            break;
         case 6:
            mask = 8;
            break;
         case 7:
            mask = 256;
            break;
         case 8:
            mask = 2;
            break;
         case 9:
            mask = 512;
            break;
         case 10:
            mask = 1024;
            break;
         case 11:
            mask = 2048;
            break;
         default:
            mask = -1;
         }

         int keys = mask;
         // Mode 2 clears the key from the previous state, so it counts as a new press even while
         // already held.
         if(mode == 2) {
            prevKeys &= ~mask;
         }

         // At zero frames keys becomes 0, so the key is let go. Each remaining repeat costs one
         // update that resets all state and returns early. Example: repeats 2 gives two resetting
         // updates, and the command's four entries are removed on the third.
         if(frames == 0) {
            keys = keys & ~mask;
            if(repeats > 0) {
               reset();
               --repeats;
               commandList.removeElementAt(3);
               commandList.insertElementAt(String.valueOf(repeats), 3);
               return;
            }

            // Removing from index 3 down keeps the lower indices pointing at the same entries.
            commandList.removeElementAt(3);
            commandList.removeElementAt(2);
            commandList.removeElementAt(1);
            commandList.removeElementAt(0);
         } else if(frames > 0) {
            --frames;
            commandList.removeElementAt(2);
            commandList.insertElementAt(String.valueOf(frames), 2);
         }

         pressedKeys = ~prevKeys & keys;
         prevKeys = keys;
      } else {
         // Without a script this is the same queue read as KeyInput.update.
         int input;
         if(tail == head) {
            input = lastInput;
         } else {
            input = queue[head];
            head = (head + 1) % 6;
         }

         pressedKeys = ~prevKeys & input;
         prevKeys = input;
      }

      ++updatesSincePress;
      // It counts from the last press that opened a window. Example: a press at update 0, a
      // release, then the same press at update 2 gives updatesSincePress 2, which is under 4, so it
      // is a double tap.
      if(pressedKeys != 0) {
         // the same keys pressed again within a few updates count as a double tap
         if(pendingKeys != 0 && updatesSincePress < 4 && pendingKeys == pressedKeys) {
            doubleKeys = pressedKeys;
            pendingKeys = 0;
         } else {
            updatesSincePress = 0;
            doubleKeys = 0;
            pendingKeys = pressedKeys;
         }
      } else {
         if(doubleKeys != 0) {
            doubleKeys = 0;
         }

      }
   }

   public static boolean isHeld(int mask) {
      return (prevKeys & mask) != 0;
   }

   public static boolean anyPressed() {
      return pressedKeys != 0;
   }

   public static boolean isDoubleTapped(int mask) {
      return (doubleKeys & mask) != 0;
   }

   public static boolean isPressed(int mask) {
      return (pressedKeys & mask) != 0;
   }

   /**
    * Same code table as KeyInput.keyToMask. The script's index table is separate: script index 0
    * gives 16, while code 0 here gives 0.
    */
   public static int keyToMask(int keyCode) {
      if(keyCode < 0) {
         keyCode = -keyCode;
      }

      switch(keyCode) {
      case 1:
      case 50:
         return 1;
      case 2:
      case 56:
         return 2;
      case 3:
      case 52:
         return 4;
      case 4:
      case 54:
         return 8;
      case 5:
      case 53:
         return 16384;
      case 6:
         return 4096;
      case 7:
         return 8192;
      case 11:
         return 32768;
      case 35:
         return 2048;
      case 42:
         return 1024;
      case 48:
         return 16;
      case 49:
         return 32;
      case 51:
         return 64;
      case 55:
         return 256;
      case 57:
         return 512;
      default:
         return 0;
      }
   }
}
