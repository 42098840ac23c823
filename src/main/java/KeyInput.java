/**
 * Keeps one shared, static key state. Inputs arrive as bitmasks through enqueue into a six-slot
 * ring buffer. Each update takes the oldest queued mask, or lastInput when the queue is empty, and
 * marks as pressed the bits that are set now but were not set on the previous update. The same
 * pressed set seen again within fewer than four updates counts as a double tap, which lasts only
 * until the next update. The query methods test a mask against what the last update computed.
 */
public final class KeyInput {
   private static int prevKeys = 0;
   private static int pressedKeys = 0;
   private static int doubleKeys = 0;
   static int pendingKeys = 0;
   private static int updatesSincePress = 0;
   static int lastInput = 0;
   private static int[] queue = new int[6];
   private static int tail = 0;
   private static int head = 0;

   static void reset() {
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

   /**
    * One slot always stays empty so that a full queue can be told from an empty one, so at most
    * five inputs can wait. Example: head 0 and tail 5 give (5 + 1) % 6 == 0, so the input is
    * dropped and false is returned.
    */
   static boolean enqueue(int keys) {
      if((tail + 1) % 6 == head) {
         return false;
      } else {
         queue[tail] = keys;
         tail = (tail + 1) % 6;
         return true;
      }
   }

   static void update() {
      int input;
      if(tail == head) {
         input = lastInput;
      } else {
         input = queue[head];
         head = (head + 1) % 6;
      }

      // Example: previous 0b0101 and input 0b0110 give pressed 0b0010.
      pressedKeys = ~prevKeys & input;
      prevKeys = input;
      ++updatesSincePress;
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

   static boolean isHeld(int mask) {
      return (prevKeys & mask) != 0;
   }

   static boolean anyPressed() {
      return pressedKeys != 0;
   }

   static boolean isDoubleTapped(int mask) {
      return (doubleKeys & mask) != 0;
   }

   static boolean isPressed(int mask) {
      return (pressedKeys & mask) != 0;
   }

   /**
    * The sign is ignored, and two codes can share a mask, as 1 and 50 both give 1. An unknown code
    * gives 0, which no query ever matches.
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
