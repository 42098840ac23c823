/*
 * Loads the same stream layout as MapLayer and draws from it. draw resolves each entry's sprite
 * from its state and then draws every slot of the frame's cell in one pass, through the public
 * static sprites array. Frame data, the nibble getters, markSpriteBits and release read the tables
 * that load fills. The class has no frame-stepping methods, so callers keep track of frames
 * themselves. release nulls the bulk tables, after which only the id tables remain usable.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TileLayer {
   /**
    * Shared by every layer: getFrameData returns these arrays themselves, so a later call of the
    * same type overwrites the box an earlier caller got.
    */
   private static short[] boxBufferB = new short[4];
   private static short[] boxBufferA = new short[4];
   /**
    * Starts equal to baseIds, and draw rewrites it on every call before drawing the cells.
    */
   private short[] resolvedIds;
   /**
    * Zero-filled by load, so draw without states keeps each base sprite with param 0.
    */
   private short[] defaultStates;
   public static Sprite[] sprites;
   public static TileLayer[] tileLayers;
   private short entryCount;
   private short[] baseIds;
   private short[][] auxIds;
   private short[][] altIds;
   private short cellDataCount;
   private int[] cellData;
   private short cellCount;
   private byte[] cellSelectBytes;
   private byte[] cellSlotCounts;
   private short[] cellStarts;
   private short slotCount;
   private int[] slots;
   private short actionCount;
   public byte[] actionAttrs;
   public byte[] actionFrameCounts;
   public short[] actionStarts;
   private short frameCount;
   public short[] frames;
   private short boxCountA;
   private short boxCountB;
   private short[] boxesA;
   private short[] boxesB;
   private short extraCount;
   public byte[] extraData;

   public final void draw(Graphics g, int action, int frame, int x, int y, boolean flipped, short[] states) {
      if(states == null) {
         states = this.defaultStates;
      }

      // high byte of a state picks an alternate sprite, low byte is handed to it
      for(int entry = 0; entry < this.entryCount; ++entry) {
         int variant = states[entry] >> 8 & 255;
         int param = states[entry] & 255;
         this.resolvedIds[entry] = variant == 0?this.baseIds[entry]:this.altIds[entry][variant - 1];
         // Example: state 0x0102 selects altIds[entry][0] with param 2. Variant 0 applies the base
         // sprite to itself.
         sprites[this.resolvedIds[entry]].applyFrom(sprites[this.baseIds[entry]], param);
      }

      // actionStarts[action] is where the action's frames start. Each frame takes two shorts, and
      // the low 10 bits of the first pick the cell. Example: actionStarts[action] 6 with frame 2
      // reads frames[10].
      int cell = this.frames[this.actionStarts[action] + (frame << 1)] & 1023;

      for(int n = 0; n < this.cellSlotCounts[cell]; ++n) {
         int slot = this.cellStarts[cell] + n;
         // Slot layout: bits 28 to 30 hold the transform, 18 to 27 the cellData index, 9 to 17 dx
         // and 0 to 8 dy. Example: a dy field of 511 becomes -1 after the sign fill below.
         int dataIndex = this.slots[slot] >> 18 & 1023;
         int dx = this.slots[slot] >> 9 & 511;
         int dy = this.slots[slot] & 511;
         int transform = this.slots[slot] >> 28 & 7;
         // offsets are signed 9-bit values
         if((dx & 256) != 0) {
            dx |= -512;
         }

         if((dy & 256) != 0) {
            dy |= -512;
         }

         // The high 16 bits name a sprite id, and the low 16 bits name that sprite's frame.
         int spriteId = this.cellData[dataIndex] >> 16 & 65535;
         int spriteFrame = this.cellData[dataIndex] & 65535;

         int entry;
         // Finds the entry whose base id matches, so a variant chosen by its state replaces the
         // sprite for this piece.
         for(entry = 0; entry < this.entryCount && this.baseIds[entry] != spriteId; ++entry) {
         }

         Sprite sprite = sprites[this.resolvedIds[entry]];
         if(sprite != null) {
            if(flipped) {
               // mirror the transform and the horizontal offset
               transform = transform == 0?4:(transform == 4?0:(transform == 2?5:(transform == 5?2:(transform == 1?6:(transform == 3?7:transform)))));
               // Mirrors the offset around x. Example: dx -4 and width 8 give -4, so a piece
               // spanning x - 4 to x + 4 keeps its place. Transforms 6 and 7 use the frame height
               // instead.
               if(transform == 6 || transform == 7) {
                  int size = sprite.getFrameHeight(spriteFrame);
                  dx = -dx - size;
               } else {
                  int size = sprite.getFrameWidth(spriteFrame);
                  dx = -dx - size;
               }
            }

            // 20 equals Graphics.TOP | LEFT in MIDP.
            sprite.drawFrame(g, spriteFrame, dx + x, dy + y, 20, transform);
         }
      }

   }

   public final void draw(Graphics g, int action, int frame, int x, int y, boolean flipped) {
      this.draw(g, action, frame, x, y, flipped, this.defaultStates);
   }

   /**
    * Type 1 copies the box of boxesA that the cell's first selector byte picks, and type 2 the box
    * of boxesB that its second picks. Example: selector 3 copies from offset 12. Any other type
    * returns null.
    */
   public final short[] getFrameData(byte type, int action, int frame) {
      int cell = this.frames[this.actionStarts[action] + (frame << 1)] & 1023;
      int offset;
      switch(type) {
      case 1:
         offset = (this.cellSelectBytes[cell << 1] & 255) << 2;
         System.arraycopy(this.boxesA, offset, boxBufferA, 0, 4);
         return boxBufferA;
      case 2:
         offset = (this.cellSelectBytes[(cell << 1) + 1] & 255) << 2;
         System.arraycopy(this.boxesB, offset, boxBufferB, 0, 4);
         return boxBufferB;
      default:
         return null;
      }
   }

   /**
    * True when any nibble of the frame's second short is set.
    */
   public final boolean hasFlag(int action, int frame) {
      return this.frames[this.actionStarts[action] + (frame << 1) + 1] != 0;
   }

   /**
    * The nibble getters take bits 0-3, 4-7, 8-11 and 12-15 of the second short. Example: 0xA0F1
    * gives 1, 15, 0 and 10.
    */
   public final int getLowNibble(int action, int frame) {
      return this.frames[this.actionStarts[action] + (frame << 1) + 1] & 15;
   }

   public final int getSecondNibble(int action, int frame) {
      return (this.frames[this.actionStarts[action] + (frame << 1) + 1] & 240) >> 4;
   }

   public final int getThirdNibble(int action, int frame) {
      return (this.frames[this.actionStarts[action] + (frame << 1) + 1] & 3840) >> 8;
   }

   /**
    * The mask drops the sign that widening to int copies into the high bits, so the result is 0 to
    * 15.
    */
   public final int getHighNibble(int action, int frame) {
      return (this.frames[this.actionStarts[action] + (frame << 1) + 1] & 61440) >> 12;
   }

   /**
    * Sections are read in a fixed order, with shorts and ints big-endian, and each count sizes the
    * array read next. The aux lists are read in full to stay aligned with what follows.
    */
   public static TileLayer load(DataInputStream in) throws IOException {
      TileLayer layer = new TileLayer();
      layer.entryCount = in.readShort();
      layer.baseIds = new short[layer.entryCount];
      layer.resolvedIds = new short[layer.entryCount];
      layer.auxIds = new short[layer.entryCount][];
      layer.altIds = new short[layer.entryCount][];

      int i;
      int j;
      for(i = 0; i < layer.entryCount; ++i) {
         layer.baseIds[i] = in.readShort();
         layer.resolvedIds[i] = layer.baseIds[i];
      }

      for(i = 0; i < layer.entryCount; ++i) {
         short count = in.readShort();
         layer.auxIds[i] = new short[count];

         for(j = 0; j < count; ++j) {
            layer.auxIds[i][j] = in.readShort();
         }
      }

      for(i = 0; i < layer.entryCount; ++i) {
         // Alternate lists have a one-byte count, while the aux lists above have a short count.
         short count = in.readByte();
         layer.altIds[i] = new short[count];

         for(j = 0; j < count; ++j) {
            layer.altIds[i][j] = in.readShort();
         }
      }

      layer.cellDataCount = in.readShort();
      layer.cellData = new int[layer.cellDataCount];

      for(i = 0; i < layer.cellDataCount; ++i) {
         layer.cellData[i] = in.readInt();
      }

      layer.cellCount = in.readShort();
      // Two selector bytes per cell, one for each box table.
      layer.cellSelectBytes = new byte[layer.cellCount << 1];
      in.readFully(layer.cellSelectBytes);
      layer.cellSlotCounts = new byte[layer.cellCount];
      in.readFully(layer.cellSlotCounts);
      // One extra start is read so the next entry's start can serve as the last one's end.
      // actionStarts below follows the same rule.
      layer.cellStarts = new short[layer.cellCount + 1];

      for(i = 0; i < layer.cellStarts.length; ++i) {
         layer.cellStarts[i] = in.readShort();
      }

      layer.slotCount = in.readShort();
      layer.slots = new int[layer.slotCount];

      for(i = 0; i < layer.slotCount; ++i) {
         layer.slots[i] = in.readInt();
      }

      layer.actionCount = in.readShort();
      layer.actionAttrs = new byte[layer.actionCount];
      in.readFully(layer.actionAttrs);
      layer.actionFrameCounts = new byte[layer.actionCount];
      in.readFully(layer.actionFrameCounts);
      layer.actionStarts = new short[layer.actionCount + 1];

      for(i = 0; i < layer.actionStarts.length; ++i) {
         layer.actionStarts[i] = in.readShort();
      }

      layer.frameCount = in.readShort();
      // Two shorts per frame: the cell and duration first, then the nibble fields.
      layer.frames = new short[layer.frameCount << 1];

      for(i = 0; i < layer.frames.length; ++i) {
         layer.frames[i] = in.readShort();
      }

      layer.boxCountA = in.readShort();
      layer.boxCountB = in.readShort();
      // Each box is four shorts.
      layer.boxesA = new short[layer.boxCountA << 2];
      layer.boxesB = new short[layer.boxCountB << 2];

      for(i = 0; i < layer.boxesA.length; ++i) {
         layer.boxesA[i] = in.readShort();
      }

      for(i = 0; i < layer.boxesB.length; ++i) {
         layer.boxesB[i] = in.readShort();
      }

      layer.extraCount = in.readShort();
      // Five bytes per extra record.
      layer.extraData = new byte[layer.extraCount * 5];
      in.readFully(layer.extraData);
      // A new layer always has null here, so the default states come out all zero.
      if(layer.defaultStates == null) {
         layer.defaultStates = new short[layer.entryCount];
      }

      return layer;
   }

   /**
    * Sets bit id % 64 of word id / 64 for every base and alternate id. Example: id 130 sets bit 2
    * of bits[2].
    */
   public final void markSpriteBits(long[] bits) {
      for(int i = 0; i < this.baseIds.length; ++i) {
         bits[this.baseIds[i] / 64] |= 1L << this.baseIds[i] % 64;

         for(int j = 0; j < this.altIds[i].length; ++j) {
            bits[this.altIds[i][j] / 64] |= 1L << this.altIds[i][j] % 64;
         }
      }

   }

   /**
    * The id tables and states survive, so markSpriteBits still works afterwards. draw,
    * getFrameData and the nibble getters read the tables nulled here.
    */
   public final void release() {
      this.cellData = null;
      this.cellSelectBytes = null;
      this.cellSlotCounts = null;
      this.slots = null;
      this.actionAttrs = null;
      this.actionFrameCounts = null;
      this.frames = null;
      this.boxesA = null;
      this.boxesB = null;
      this.extraData = null;
   }
}
