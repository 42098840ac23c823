import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image cut into equal frames. Frame n is the cell in column n, and row p holds the same
 * frames in palette p.
 */
public final class Sprite {
   /**
    * The MIDP transform for each of the layers' transform codes 0 to 7.
    */
   private static final int[] TRANSFORMS = new int[]{0, 5, 3, 6, 2, 1, 4, 7};
   private Image image;
   private int frameWidth;
   private int frameHeight;
   private int palette = 0;

   public Sprite(Image image, int frameWidth, int frameHeight) {
      this.image = image;
      this.frameWidth = frameWidth;
      this.frameHeight = frameHeight;
   }

   /**
    * Takes the frame size from the entry's base sprite, and param picks the palette row.
    */
   public final void applyFrom(Sprite base, int param) {
      this.frameWidth = base.frameWidth;
      this.frameHeight = base.frameHeight;
      this.palette = param;
   }

   /**
    * Every frame is the same size, so the frame index does not change the result.
    */
   public final int getFrameWidth(int frame) {
      return this.frameWidth;
   }

   public final int getFrameHeight(int frame) {
      return this.frameHeight;
   }

   public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
      // The frame picks the column and the palette the row. Frame 2 in palette 1 at 16 by 24 reads
      // from (32, 24). transform must be 0 to 7.
      g.drawRegion(this.image, frame * this.frameWidth, this.palette * this.frameHeight, this.frameWidth, this.frameHeight, TRANSFORMS[transform], x, y, anchor);
   }
}
