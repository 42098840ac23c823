import java.util.Random;

/**
 * The game's chance rolls.
 */
public final class RandomSource {
   private Random random = new Random();

   /**
    * True one time in n.
    */
   public final boolean check(int n) {
      // n must be above 0, or nextInt throws IllegalArgumentException.
      return this.random.nextInt(n) == 0;
   }
}
