/*
 * Holds the drawable, animated part of an object: Sprite2 tiles arranged as [layer][tile], a frame
 * sequence chosen from an animation table, per-frame anchor points and hit boxes, and a top-left
 * pixel position. A sprite is read from a ".sprite" data stream with its images, cut from one
 * sheet into equal tiles, or made as a text label drawn with a font. frameSeq maps frameIndex to a
 * tile index, and drawing, hit boxes and anchors all look up through it. The copy constructor
 * shares every table with its source while keeping its own position and frame.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
   /**
    * posX/posY are the top-left pixel; centerAt and the draw calls work from them.
    */
   public int posX = 0;
   public int posY = 0;
   private boolean visible = true;
   public int width;
   public int height;
   /**
    * Tile indices for the current animation and direction; frameIndex indexes into it.
    */
   public byte[] frameSeq;
   public int frameIndex;
   public int animIndex;
   /**
    * [anchor][frame][x, y, flags], where the flags use the Graphics anchor constants.
    */
   public byte[][][] anchors;
   /**
    * Font for text sprites.
    */
   public int format;
   public Sprite2[][] tiles;
   /**
    * When non-null, the sprite draws this text instead of tiles.
    */
   public String imageName;
   /**
    * [frame][x, y, width, height] relative to posX/posY.
    */
   public byte[][] hitBoxes;
   /**
    * [animation][direction][step] of tile indices.
    */
   public byte[][][] animTable;

   /**
    * Shares every table and the text label with the other sprite; animIndex starts at 0 whatever
    * the other uses.
    */
   public Sprite(Sprite other) {
      this.frameIndex = 0;
      this.animIndex = 0;
      this.tiles = other.tiles;
      this.frameSeq = other.frameSeq;
      this.hitBoxes = other.hitBoxes;
      this.frameIndex = other.frameIndex;
      this.posX = other.posX;
      this.posY = other.posY;
      this.visible = other.visible;
      this.width = other.width;
      this.height = other.height;
      this.animTable = other.animTable;
      this.anchors = other.anchors;
      this.imageName = other.imageName;
      this.format = other.format;
   }

   /**
    * Size only and no tiles; used for text labels.
    */
   public Sprite(int width, int height) {
      this.frameIndex = 0;
      this.animIndex = 0;
      this.width = width;
      this.height = height;
   }

   /**
    * Cuts the image into whole tiles, left to right and then top to bottom. Example: a 64x32 image
    * with 16x16 tiles gives 4 columns and 2 rows, and tile 5 is column 1 of row 1.
    */
   public Sprite(Sprite2 image, int tileWidth, int tileHeight) {
      this.frameIndex = 0;
      this.animIndex = 0;
      int cols = image.getWidth() / tileWidth;
      int rows = image.getHeight() / tileHeight;
      int count = cols * rows;
      this.tiles = new Sprite2[1][count];

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < cols; ++col) {
            this.tiles[0][row * cols + col] = new Sprite2(image, col, row, tileWidth, tileHeight);
         }
      }

      this.width = (short)tileWidth;
      this.height = (short)tileHeight;
      // No animation table exists yet here, so an identity sequence 0..count-1 is built.
      if(this.animTable != null) {
         this.frameSeq = this.animTable[0][0];
      } else {
         this.animTable = new byte[1][1][];
         this.frameSeq = new byte[count];

         for(byte frame = 0; frame < count; ++frame) {
            this.frameSeq[frame] = frame;
         }

         this.animTable[0][0] = this.frameSeq;
      }
   }

   public Sprite(String name) throws Exception {
      this.frameIndex = 0;
      this.animIndex = 0;
      this.loadSprite(name, 0);
   }

   /**
    * Size comes from the font metrics; a one-step sequence lets the frame code run, while drawing
    * uses the text.
    */
   public static final Sprite createText(String text, byte font) {
      int textWidth = GameCanvasMain.getStringWidth(font, text);
      int textHeight = GameCanvasMain.getCharHeight(font);
      Sprite sprite = new Sprite(textWidth, textHeight);
      sprite.format = font;
      sprite.imageName = text;
      sprite.animTable = new byte[1][1][1];
      sprite.frameSeq = sprite.animTable[0][0];
      return sprite;
   }

   /**
    * Length of the current sequence, not the number of tiles.
    */
   public final int frameCount() {
      return this.frameSeq.length;
   }

   /**
    * Returns the child's top-left relative to this sprite's top-left for the current frame, where
    * flags BOTTOM 32, VCENTER 2, RIGHT 8 and HCENTER 1 align the child against the point. Without
    * a usable anchor the child is centred: a 32x32 parent and an 8x8 child give (12, 12). Results
    * are bytes, so they must fit in -128..127.
    */
   public final byte[] computeOffset(int anchorIndex, Sprite child) {
      byte[] offset = new byte[2];
      if(anchorIndex != -1 && this.anchors != null && anchorIndex < this.anchors.length) {
         byte frame = this.frameSeq[this.frameIndex];
         offset[0] = this.anchors[anchorIndex][frame][0];
         offset[1] = this.anchors[anchorIndex][frame][1];
         byte flags = this.anchors[anchorIndex][frame][2];
         if((flags & 32) != 0) {
            offset[1] = (byte)(offset[1] - child.height);
         } else if((flags & 2) != 0) {
            offset[1] = (byte)(offset[1] - child.height / 2);
         }

         if((flags & 8) != 0) {
            offset[0] = (byte)(offset[0] - child.width);
            return offset;
         } else {
            if((flags & 1) != 0) {
               offset[0] = (byte)(offset[0] - child.width / 2);
            }

            return offset;
         }
      } else {
         offset[0] = (byte)((this.width - child.width) / 2);
         offset[1] = (byte)((this.height - child.height) / 2);
         return offset;
      }
   }

   /**
    * Uses per-frame hit boxes unless fullBounds is set or the sprite has none. The comparisons are
    * strict, so edges that only touch do not count: a box ending at x 10 misses one starting at
    * 10.
    */
   public final boolean intersects(Sprite other, boolean fullBounds) {
      int left;
      int top;
      int right;
      int bottom;
      if (!fullBounds && this.hitBoxes != null) {
         byte frame = this.frameSeq[this.frameIndex];
         left = this.posX + this.hitBoxes[frame][0];
         top = this.posY + this.hitBoxes[frame][1];
         right = left + this.hitBoxes[frame][2];
         bottom = top + this.hitBoxes[frame][3];
      } else {
         left = this.posX;
         top = this.posY;
         right = left + this.width;
         bottom = top + this.height;
      }

      int otherLeft;
      int otherTop;
      int otherRight;
      int otherBottom;
      if(!fullBounds && other.hitBoxes != null) {
         byte frame = other.frameSeq[other.frameIndex];
         otherLeft = other.posX + other.hitBoxes[frame][0];
         otherTop = other.posY + other.hitBoxes[frame][1];
         otherRight = otherLeft + other.hitBoxes[frame][2];
         otherBottom = otherTop + other.hitBoxes[frame][3];
      } else {
         otherLeft = other.posX;
         otherTop = other.posY;
         otherRight = other.posX + other.width;
         otherBottom = other.posY + other.height;
      }

      return top < otherBottom && bottom > otherTop && left < otherRight && right > otherLeft;
   }

   public final boolean isVisible() {
      return this.visible;
   }

   public final void nextFrame() {
      ++this.frameIndex;
      if(this.frameIndex >= this.frameSeq.length) {
         this.frameIndex = 0;
      }

   }

   /**
    * Anchor 20 is Graphics.TOP|LEFT, drawn from tile layer 0.
    */
   public final void drawFrame(Graphics g, int x, int y) {
      this.drawFrameAtOffset(g, 0, this.frameSeq[this.frameIndex], x, y, 20);
   }

   public final void drawFrameAt(Graphics g, int anim, int x, int y, int anchor) {
      this.drawFrameAtOffset(g, anim, this.frameSeq[this.frameIndex], x, y, anchor);
   }

   /**
    * x and y are a screen offset added to the sprite's position; nothing is drawn while it is
    * hidden. A layer index beyond the loaded layers falls back to layer 0 at the same tile.
    */
   public final void drawFrameAtOffset(Graphics g, int layer, int tile, int x, int y, int anchor) {
      if(this.visible) {
         x += this.posX;
         y += this.posY;
         if(this.imageName != null) {
            GameCanvasMain.drawAlignedText(g, this.imageName, x, y, this.format, anchor);
         } else if(layer > this.tiles.length - 1) {
            this.tiles[0][tile].paint(g, x, y, anchor);
         } else {
            this.tiles[layer][tile].paint(g, x, y, anchor);
         }

      }
   }

   /**
    * The stream starts with layers minus one, frame count, width and height. Then come a cell
    * index and mode for each frame, an alignment byte, the animation table, anchors, and optional
    * hit boxes, each section skipped when its count byte is 0. The images are cut from one sheet
    * per layer, or loaded one per frame.
    */
   private final void loadSprite(String name, int style) throws Exception {
      InputStream in = Game.openStream(name + ".sprite");
      int layers = in.read() + 1;
      int frames = in.read();
      this.width = in.read();
      this.height = in.read();
      this.tiles = new Sprite2[layers][frames];
      Sprite2[][] cells = new Sprite2[layers][frames];

      try {
         Sprite2[] sheets = new Sprite2[layers];

         for(int layer = 0; layer < layers; ++layer) {
            sheets[layer] = new Sprite2(name, layer);
         }

         // Layer 0's sheet sets the grid for every layer; cells are numbered row by row.
         int cols = sheets[0].getWidth() / this.width;
         int rows = sheets[0].getHeight() / this.height;
         int cell = 0;

         for(int row = 0; row < rows; ++row) {
            for(int col = 0; col < cols; ++col) {
               for(int layer = 0; layer < layers; ++layer) {
                  cells[layer][cell] = new Sprite2(sheets[layer], col, row, this.width, this.height);
               }

               ++cell;
            }
         }
      } catch (Exception e) {
         // no single sheet: load one image per frame instead
         try {
            for(int frame = 0; frame < frames; ++frame) {
               for(int layer = 0; layer < layers; ++layer) {
                  cells[layer][frame] = new Sprite2(name + "_" + frame, layer);
               }
            }
         } catch (Exception ignored) {
         }
      }

      for(int frame = 0; frame < frames; ++frame) {
         // The cell index lets several frames reuse one cut cell with a different tile mode.
         int cellIndex = in.read();
         int tileMode = in.read();

         for(int layer = 0; layer < layers; ++layer) {
            this.tiles[layer][frame] = new Sprite2(cells[layer][cellIndex], tileMode);
         }
      }

      int alignment;
      if((alignment = in.read()) > 0) {
         for(int frame = 0; frame < frames; ++frame) {
            for(int layer = 0; layer < layers; ++layer) {
               this.tiles[layer][frame].setAlignment(alignment, this.width, this.height);
            }
         }
      }

      int animCount;
      if((animCount = in.read()) > 0) {
         this.animTable = new byte[animCount][][];

         for(int anim = 0; anim < animCount; ++anim) {
            // Direction mode 0 means one direction, 1 means eight, and any other value is the
            // count itself.
            int directionMode = in.read();
            int length = in.read();
            int directions = 1;
            if(directionMode == 1) {
               directions = 8;
            } else if(directionMode != 0) {
               directions = directionMode;
            }

            this.animTable[anim] = new byte[directions][length];

            for(int direction = 0; direction < directions; ++direction) {
               for(int step = 0; step < length; ++step) {
                  this.animTable[anim][direction][step] = (byte)in.read();
               }
            }
         }
      }

      int anchorCount;
      if((anchorCount = in.read()) > 0) {
         this.anchors = new byte[anchorCount][frames][3];

         for(int anchor = 0; anchor < anchorCount; ++anchor) {
            for(int frame = 0; frame < frames; ++frame) {
               this.anchors[anchor][frame][0] = (byte)in.read();
               this.anchors[anchor][frame][1] = (byte)in.read();
               this.anchors[anchor][frame][2] = (byte)in.read();
            }
         }
      }

      int firstValue;
      // One byte is read to see whether hit-box data follows; if so, it becomes the first value of
      // frame 0.
      if((firstValue = in.read()) != -1) {
         this.hitBoxes = new byte[frames][4];

         for(int frame = 0; frame < frames; ++frame) {
            for(int part = 0; part < 4; ++part) {
               if(firstValue != -1) {
                  this.hitBoxes[frame][part] = (byte)firstValue;
                  firstValue = -1;
               } else {
                  this.hitBoxes[frame][part] = (byte)in.read();
               }
            }
         }
      }

      in.close();
      // The first animation's first direction becomes the current sequence; without animations
      // every frame plays in order.
      if(this.animTable != null) {
         this.frameSeq = this.animTable[0][0];
      } else {
         this.animTable = new byte[1][1][];
         this.frameSeq = new byte[frames];

         for(byte frame = 0; frame < frames; ++frame) {
            this.frameSeq[frame] = frame;
         }

         this.animTable[0][0] = this.frameSeq;
      }
   }

   /**
    * Halves round down: width 5 centred at x 10 gives posX 8.
    */
   public final void centerAt(int x, int y) {
      this.posX = x - (this.width >> 1);
      this.posY = y - (this.height >> 1);
   }

   /**
    * Out-of-range indices are ignored.
    */
   public final void setFrame(int frameIndex) {
      if(frameIndex >= 0 && frameIndex < this.frameSeq.length) {
         this.frameIndex = (byte)frameIndex;
      }
   }

   /**
    * Switches to direction 0 of the animation and restarts at its first frame; unknown indices are
    * ignored.
    */
   public final void setAnimation(int anim) {
      if(this.animTable != null && anim < this.animTable.length) {
         this.setFrameSequence(this.animTable[anim][0]);
         this.animIndex = anim;
      }
   }

   public final void setFrameSequence(byte[] seq) {
      this.frameSeq = seq;
      this.frameIndex = 0;
   }

   // picks the frame sequence matching the angle when the animation has 8 or more directions
   public final void setDirection(int angle) {
      // Example: with 8 directions the step is 45, so angle 100 gives (100 + 22) / 45 = 2, and
      // angle 350 gives 372 / 45 = 8, which wraps to 0. frameIndex is kept, so the animation
      // continues in the new direction.
      int directions = this.animTable[this.animIndex].length;
      if(this.frameIndex != -1 && directions >= 8) {
         int step = 360 / directions;
         int direction = (angle + step / 2) / step % directions;
         this.frameSeq = this.animTable[this.animIndex][direction];
      }

   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }
}
