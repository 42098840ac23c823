/*
 * Each test loads hero.bin into a fresh MapLayer after installing three 16x24 sprites, each backed
 * by its own Image, in both MapLayer and TileLayer. Drawing goes through RecordingGraphics, which
 * turns every drawRegion call into a string, and the expected strings are built by piece, so a
 * draw is checked as an ordered list of placed cells. The other tests step frames through
 * advanceFrame and advanceFrameWith and read back the boxes and nibbles stored per frame.
 */
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * MapLayer and TileLayer on the shipped hero.bin, drawing through Sprite into a Graphics that
 * records each drawRegion call.
 */
public class LayerTest {
   private static final class RecordingGraphics extends Graphics {
      final Vector calls = new Vector();

      /**
       * The source image is matched by identity against IMAGES, so its index is the sprite id that
       * drew it, and the record names sprite, source cell, size, MIDP transform, place and anchor.
       */
      public void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform, int x, int y, int anchor) {
         int id = 0;

         // src must be one of IMAGES, or the loop runs past the array's end and throws.
         while(IMAGES[id] != src) {
            ++id;
         }

         this.calls.addElement(id + " " + xSrc + "," + ySrc + " " + width + "x" + height + " t" + transform + " at " + x + "," + y + " a" + anchor);
      }
   }

   /**
    * Three distinct objects, compared only by identity, so sprite n draws from IMAGES[n].
    */
   private static final Image[] IMAGES = new Image[]{new Image(), new Image(), new Image()};
   private MapLayer hero;
   private RecordingGraphics g = new RecordingGraphics();

   @Before
   public void setUp() throws IOException {
      Sprite[] sprites = new Sprite[3];

      for(int id = 0; id < 3; ++id) {
         sprites[id] = new Sprite(IMAGES[id], 16, 24);
      }

      // MapLayer and TileLayer each keep their own sprite table, so both are set.
      MapLayer.setSprites(sprites);
      TileLayer.sprites = sprites;
      this.hero = MapLayer.load(data());
   }

   /**
    * Each call opens a new stream, because load reads the one it is given to its end.
    */
   private static DataInputStream data() {
      return new DataInputStream(LayerTest.class.getResourceAsStream("/hero.bin"));
   }

   // hero.bin through a stream that hands over one byte a read, as a slow stream may.
   private static DataInputStream trickled() {
      return new DataInputStream(new FilterInputStream(LayerTest.class.getResourceAsStream("/hero.bin")) {
         public int read(byte[] b, int off, int len) throws IOException {
            // Capping len at 1 makes every bulk read return a single byte, so load must keep
            // reading until each array is full.
            return super.read(b, off, Math.min(len, 1));
         }
      });
   }

   /**
    * Draws at (100, 100), so every recorded place is 100 plus the cell's offset.
    */
   private String[] drawn(int action, int frame, boolean flipped, short[] states) {
      this.g.calls.removeAllElements();
      this.hero.draw(this.g, action, frame, 100, 100, flipped, states);
      String[] calls = new String[this.g.calls.size()];
      this.g.calls.copyInto(calls);
      return calls;
   }

   /**
    * For example piece(0, 1, 0, 0, 92, 76) gives "0 16,0 16x24 t0 at 92,76 a20": frame 1 starts 16
    * pixels in, palette 0 at row 0, and anchor 20 is TOP | LEFT.
    */
   private static String piece(int id, int frame, int palette, int transform, int x, int y) {
      return id + " " + frame * 16 + "," + palette * 24 + " 16x24 t" + transform + " at " + x + "," + y + " a20";
   }

   @Test
   public void drawPlacesEachPieceOfTheFrameCell() {
      // Action 0 frame 1 is cell 1: sprite 0 frame 1 at (-8, -24), sprite 1 frame 1 at (8, -12),
      // and sprite 1 frame 0 at (-24, -16) with code 4, MIDP's TRANS_MIRROR.
      assertArrayEquals(new String[]{piece(0, 1, 0, 0, 92, 76), piece(1, 1, 0, 0, 108, 88), piece(1, 0, 0, 2, 76, 84)}, this.drawn(0, 1, false, null));
   }

   @Test
   public void mirroredDrawFlipsOffsetsAndTransforms() {
      // Cell 0 holds sprite 0 at (-8, -24), and sprite 1 at (8, -20) with code 1. Mirrored, 0
      // becomes 4 (TRANS_MIRROR) at 8 - 16, and 1 becomes 6 (TRANS_MIRROR_ROT270) at -8 - 24, the
      // frame's height.
      assertArrayEquals(new String[]{piece(0, 0, 0, 2, 92, 76), piece(1, 0, 0, 4, 68, 80)}, this.drawn(0, 0, true, null));
   }

   @Test
   public void drawFrameDrawsAtTheGivenPlaceFlipAndStates() {
      String[] expected = this.drawn(0, 1, true, new short[]{257, 1});
      this.g.calls.removeAllElements();
      // Frame 1 passed in a state array must draw as draw does for frame 1.
      this.hero.drawFrame(this.g, 0, new short[]{1, 0}, 100, 100, true, new short[]{257, 1});
      assertArrayEquals(expected, this.g.calls.toArray());
      expected = this.drawn(0, 1, true, null);
      this.g.calls.removeAllElements();
      short[] state = new short[]{1, 5};
      // Drawing with no states must match draw with null states.
      this.hero.drawFrameDefault(this.g, 0, state, 100, 100, true);
      assertArrayEquals(expected, this.g.calls.toArray());
      // The state array comes back as {0, 0}.
      assertArrayEquals(new short[]{0, 0}, state);
   }

   @Test
   public void stateHighBytePicksTheAlternateAndLowBytePicksThePalette() {
      // 257 is 0x0101: its high byte 1 swaps entry 0 to sprite 2 and its low byte 1 moves it to
      // palette row 1, ySrc 24. Entry 1's state 1 keeps sprite 1 but also uses row 1. States of 0
      // give the base sprites on row 0.
      assertArrayEquals(new String[]{piece(2, 0, 1, 0, 92, 76), piece(1, 0, 1, 5, 108, 80)}, this.drawn(0, 0, false, new short[]{257, 1}));
      assertArrayEquals(new String[]{piece(0, 0, 0, 0, 92, 76), piece(1, 0, 0, 5, 108, 80)}, this.drawn(0, 0, false, new short[]{0, 0}));
   }

   @Test
   public void tileLayerDrawsAndReadsBoxesAsMapLayer() throws IOException {
      // Loaded from the same bytes, a TileLayer must draw the same pieces and give the same boxes.
      TileLayer layer = TileLayer.load(data());
      String[] mapped = this.drawn(1, 1, true, new short[]{257, 1});
      this.g.calls.removeAllElements();
      layer.draw(this.g, 1, 1, 100, 100, true, new short[]{257, 1});
      assertEquals(2, mapped.length);
      assertEquals(mapped[0], this.g.calls.elementAt(0));
      assertEquals(mapped[1], this.g.calls.elementAt(1));
      assertArrayEquals(this.hero.getFrameData((byte)1, 0, 1), layer.getFrameData((byte)1, 0, 1));
      assertArrayEquals(this.hero.getFrameData((byte)2, 0, 1), layer.getFrameData((byte)2, 0, 1));
   }

   @Test
   public void loadFillsEachByteArrayFromAStreamThatReadsInParts() throws IOException {
      String[] expected = this.drawn(1, 1, true, new short[]{257, 1});
      // The clone keeps the old layer's box after this.hero is replaced, so the check compares two
      // separate arrays.
      short[] box = (short[])this.hero.getFrameData((byte)2, 1, 0).clone();
      this.hero = MapLayer.load(trickled());
      assertArrayEquals(expected, this.drawn(1, 1, true, new short[]{257, 1}));
      assertArrayEquals(box, this.hero.getFrameData((byte)2, 1, 0));
      TileLayer layer = TileLayer.load(trickled());
      this.g.calls.removeAllElements();
      layer.draw(this.g, 1, 1, 100, 100, true, new short[]{257, 1});
      assertArrayEquals(expected, this.g.calls.toArray());
      assertArrayEquals(box, layer.getFrameData((byte)2, 1, 0));
   }

   @Test
   public void advanceFrameHoldsEachFrameForItsDurationThenLoops() {
      // Action 0 has two frames of 6 ticks.
      short[] state = new short[2];

      // Five ticks leave frame 0 with 5 ticks spent; the sixth moves to frame 1 and clears the
      // count, and six more wrap back to frame 0.
      for(int tick = 0; tick < 5; ++tick) {
         this.hero.advanceFrame((short)0, state);
      }

      assertArrayEquals(new short[]{0, 5}, state);
      this.hero.advanceFrame((short)0, state);
      assertArrayEquals(new short[]{1, 0}, state);

      for(int tick = 0; tick < 6; ++tick) {
         this.hero.advanceFrame((short)0, state);
      }

      assertArrayEquals(new short[]{0, 0}, state);
   }

   @Test
   public void advanceFrameWithSometimesHoldsTheLastFrame() {
      // Action 1's last frame is frame 2, shown for 4 ticks. RandomSource.check(8) is true about
      // one time in eight, and then the action stays on that frame instead of looping.
      RandomSource source = new RandomSource();
      int held = 0;

      // 800 runs at one in eight hold about 100 times; the range 40 to 200 leaves room for chance.
      for(int run = 0; run < 800; ++run) {
         // Three advances bring the spent count to 3, and the fourth ends the frame's 4 ticks, so
         // it either loops to frame 0 or stays on frame 2.
         short[] state = new short[]{2, 0};

         for(int tick = 0; tick < 3; ++tick) {
            this.hero.advanceFrameWith((short)1, state, source);
         }

         assertArrayEquals(new short[]{2, 3}, state);
         this.hero.advanceFrameWith((short)1, state, source);
         assertTrue(state[0] == 0 || state[0] == 2);
         assertEquals(0, state[1]);
         if(state[0] == 2) {
            ++held;
         }
      }

      assertTrue("held " + held + " of 800", held > 40 && held < 200);
   }

   @Test
   public void frameDataAndFlagsReadBackAsTheDataHoldsThem() {
      // Kinds 1 and 2 each give four shorts for an action and frame, and kind 3 gives null.
      assertArrayEquals(new short[]{-8, -24, 16, 24}, this.hero.getFrameData((byte)1, 0, 0));
      assertArrayEquals(new short[]{-6, -22, 12, 22}, this.hero.getFrameData((byte)1, 0, 1));
      assertArrayEquals(new short[]{8, -20, 24, 16}, this.hero.getFrameData((byte)2, 0, 0));
      assertArrayEquals(new short[]{8, -12, 16, 24}, this.hero.getFrameData((byte)2, 1, 0));
      assertNull(this.hero.getFrameData((byte)3, 0, 0));
      // Action 0 frame 1 holds 0xC5A3, a negative short.
      assertTrue(this.hero.hasFlag(0, 1));
      // The nibbles read from the least significant up: 0xC5A3 gives 3, 10 (A), 5 and 12 (C).
      assertEquals(3, this.hero.getLowNibble(0, 1));
      assertEquals(10, this.hero.getSecondNibble(0, 1));
      assertEquals(5, this.hero.getThirdNibble(0, 1));
      assertEquals(12, this.hero.getHighNibble(0, 1));
      assertFalse(this.hero.hasFlag(0, 0));
   }
}
