/*
 * Wraps an LCDUI image, or a rectangle of one, and draws it with an optional MIDP transform and a
 * pixel offset. Images are decoded from PNG files, optionally after rewritePng has lightened their
 * palette. Further sprites can share the same image as flipped or rotated copies or as sheet
 * frames. setAlignment sets the offsets that paint adds to every draw position.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2
{
  public Image image;
  public int transform = 0;

  private boolean useRegion = false;
  private int srcX, srcY, width, height;
  private int offsetX, offsetY;

  /**
   * A non-zero shadowKind patches a copy of the loaded bytes, so the palette change happens before
   * decoding and the buffer returned by Game.loadBytes is not written.
   */
  public Sprite2(String fileName, int shadowKind) throws Exception
  {
    byte[] buff = Game.loadBytes(fileName + ".png");
    if (shadowKind != 0)
    {
      byte[] buffDraw = new byte[buff.length];
      System.arraycopy(buff, 0, buffDraw, 0, buff.length);
      rewritePng(buffDraw, shadowKind);
      buff = buffDraw;
    }
    image = Image.createImage(buff, 0, buff.length);
    width = (short) image.getWidth();
    height = (short) image.getHeight();
    Game.tick();
  }

  public Sprite2(String fileName) throws Exception
  {
    // create image
    InputStream in = Game.openStream(fileName + ".png");
    try
    {
      image = Image.createImage(in);
    }
    finally
    {
      in.close();
    }
    width = (short) image.getWidth();
    height = (short) image.getHeight();
    useRegion = false;
    Game.tick();
  }

  /**
   * Shares the source image, region and offsets. Only the lowest set bit of transform counts,
   * mapped to MIDP Sprite constants: 1 to TRANS_MIRROR (2), 2 to TRANS_MIRROR_ROT180 (1), 4 to
   * TRANS_ROT270 (6), 8 to TRANS_ROT180 (3) and 0x10 to TRANS_ROT90 (5). With none of these bits
   * set, the transform stays 0.
   */
  public Sprite2(Sprite2 sprite, int transform)
  {
    image = sprite.image;
    width = sprite.width;
    height = sprite.height;
    srcX = sprite.srcX;
    srcY = sprite.srcY;
    offsetX = sprite.offsetX;
    offsetY = sprite.offsetY;
    useRegion = sprite.useRegion;
    // map the requested flag to a drawRegion transform
    if ((transform & 1) != 0)
    {
      this.transform = 2;
      return;
    }
    if ((transform & 2) != 0)
    {
      this.transform = 1;
      return;
    }
    if ((transform & 4) != 0)
    {
      this.transform = 6;
      return;
    }
    if ((transform & 8) != 0)
    {
      this.transform = 3;
      return;
    }
    if ((transform & 0x10) != 0)
    {
      this.transform = 5;
    }
  }

  /**
   * Takes one cell of a grid sheet: frame picks the column and transform picks the row, in cells
   * of width by height, relative to the parent's region. For example, frame 2 and row 1 with 16x24
   * cells from a parent at 0,0 start at 32,24. Offsets and this.transform stay 0.
   */
  public Sprite2(Sprite2 sprite, int frame, int transform, int width, int height)
  {
    image = sprite.image;
    this.width = width;
    this.height = height;
    srcX = (frame * width) + sprite.srcX;
    srcY = (transform * height) + sprite.srcY;
    useRegion = true;
  }


  /**
   * Feeds one byte into the reflected CRC-32 used by PNG chunks. Here crc is the running CRC, and
   * each of the eight shifts xors in 0xEDB88320 when the bit shifted out was 1. rewritePng starts
   * from 0xFFFFFFFF and inverts the final value.
   */
  public static final int crcUpdate(byte data, int crc)
  {
    int result = crc ^ (data & 0xFF);
    for (int i = 0; i < 8; i++)
    {
      if ((result & 1) != 0)
      {
        result = (result >>> 1) ^ 0xedb88320;
      }
      else
      {
        result = (result >>> 1);
      }
    }
    return result;
  }

  public final void paint(Graphics graphics, int x, int y, int anchor)
  {
    // A region or a transform needs drawRegion; a whole untransformed image can go through
    // drawImage.
    if (useRegion || (transform != 0))
    {
      graphics.drawRegion(image, srcX, srcY, width, height, transform, x+offsetX, y+offsetY, anchor);
    }
    else
    {
      graphics.drawImage(image, x+offsetX, y+offsetY, anchor);
    }
  }

  public final void paintAt(Graphics g, int x, int y)
  {
    paint(g,x,y,Graphics.TOP|Graphics.LEFT);
  }

  public final int getHeight()
  {
    return height;
  }

  public final int getWidth()
  {
    return width;
  }

  /**
   * Fits the sprite into a w by h box through offsetX and offsetY: a 16-pixel-wide sprite in a
   * 40-pixel box gets 24 for RIGHT and 12 for HCENTER. LEFT and TOP keep the earlier offsets, and
   * region sprites are skipped. Transforms 2 and 1 swap left/right and top/bottom so the anchor
   * follows the flipped picture.
   */
  public final void setAlignment(int anchor, int w, int h)
  {
    if (useRegion)
    {
      return;
    }
	  int horizontalAlign = anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER);
	  int verticalAlign = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER);
    if (transform == 2)
    {
      // flip horizontal alignment
      if ((horizontalAlign & Graphics.LEFT) != 0)
      {
        horizontalAlign = Graphics.RIGHT;
      }
      else
      if ((horizontalAlign & Graphics.RIGHT) != 0)
      {
        horizontalAlign = Graphics.LEFT;
      }
    }
    else
    if (transform == 1)
    {
      // flip vertical alignment
      if ((verticalAlign & Graphics.TOP) != 0)
      {
        verticalAlign = Graphics.BOTTOM;
      }
      else
      if ((verticalAlign & Graphics.BOTTOM) != 0)
      {
        verticalAlign = Graphics.TOP;
      }
    }
    anchor = horizontalAlign | verticalAlign;
	  if ((anchor & Graphics.RIGHT) != 0)
	  {
      offsetX = w - width;
	  }
	  else
    if ((anchor & Graphics.HCENTER) != 0)
    {
      offsetX = (w - width) >> 1;
    }
	  if ((anchor & Graphics.BOTTOM) != 0)
	  {
      offsetY = h -height;
    }
    else
    if ((anchor & Graphics.VCENTER) != 0)
    {
      offsetY = (h - height) >> 1;
    }
  }

  /**
   * Edits a PNG buffer in place. It finds the palette chunk by its type bytes, reads the
   * big-endian length stored just before them and walks the RGB triples. drawKind 1 maps each
   * channel to 204 + c*2/10, so 0 becomes 204 and 255 stays 255. The chunk CRC over type and data
   * is rewritten for any drawKind.
   */
  public static final void rewritePng(byte[] buff, int drawKind)
  {
    try
    {
      // find the PLTE chunk, fall back to offset 33 if it is missing
      int offset = 33;
      int buffPlteLen = buff.length - 3;
      for (int i = 0; i < buffPlteLen; i++)
      {
        if ((buff[i] == 'P') &&
            (buff[i + 1] == 'L') &&
            buff[i + 2] == 'T')
        {
          offset = i - 4;
          break;
        }
      }
      // start of the chunk
      int pos = offset;
      // Get the length of the plte chunk
      int plteChunkLen = (buff[pos] & 0xFF) << 24;
      pos++;
      plteChunkLen |= (buff[pos] & 0xFF) << 16;
      pos++;
      plteChunkLen |= (buff[pos] & 0xFF) << 8;
      pos++;
      plteChunkLen |= buff[pos] & 0xFF;
      pos++;
      // crc over the PLTE chunk name
      int crc = 0xFFFFFFFF;
      for (int i = 0; i < 4; i++)
      {
        crc = crcUpdate(buff[pos + i], crc);
      }
      pos += 4;
      for (int i = pos; i < (pos + plteChunkLen); i += 3)
      {
        int r = buff[i] & 0xFF;
        int g = buff[i + 1] & 0xFF;
        int b = buff[i + 2] & 0xFF;
        if (drawKind == 1)
        {
          // lighten the palette entry
          int lum = ((r * 2) / 10) + 204;
          buff[i] = (byte) (lum);
          lum = ((g * 2) / 10) + 204;
          buff[i + 1] = (byte) (lum);
          lum = ((b * 2) / 10) + 204;
          buff[i + 2] = (byte) (lum);
        }
        crc = crcUpdate(buff[i], crc);
        crc = crcUpdate(buff[i + 1], crc);
        crc = crcUpdate(buff[i + 2], crc);
      }

      // last 4 bytes are the crc
      crc = ~crc;
      // Skips the length field, the type and the palette data to reach the CRC field.
      pos = offset + 8 + plteChunkLen;
      buff[pos] = (byte) (crc >> 24);
      pos++;
      buff[pos] = (byte) (crc >> 16);
      pos++;
      buff[pos] = (byte) (crc >> 8);
      pos++;
      buff[pos] = (byte) (crc);
    }
    catch (Exception ex)
    {
      // An index past the end of the buffer ends up here, leaving the bytes partly rewritten.
      ex.printStackTrace();
    }
  }

}
