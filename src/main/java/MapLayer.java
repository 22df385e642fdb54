/*
 * Holds one level's scrolling background. loadMap reads a tile grid and a list of spawn points
 * from a map stream and loads the level's art. setScroll records the scroll position and its
 * change since the last call, and updateEffects turns spawn points that come into range into
 * moving GameObjects. draw paints a repeating background with per-level parallax, then those
 * objects, then the tile grid. loadMap must run before draw or updateEffects, and setScroll before
 * updateEffects so its delta is current.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapLayer
{
  public GameScreen game;
  public Sprite2 background;
  public Sprite2 tileFrames[];
  public short spawnPos[][];
  public byte spawnTypes[];
  public Sprite tiles[];
  /**
   * Indexed [column][row]; a negative entry marks an empty cell.
   */
  public byte tileMap[][];
  /**
   * loadedLevel is the level whose art is loaded, or -1 when none is.
   */
  public int cols, rows, mapHeightPx, mapWidthPx, loadedLevel = -1;
  public Vector effects = new Vector();

  /**
   * scrollDelta is the change in scrollY made by the last setScroll.
   */
  public int scrollY, scrollDelta;

  public MapLayer(GameScreen g)
  {
    this.game = g;
  }

  /**
   * Draws only the tiles visible on screen, with the map centered horizontally and its top at
   * yPos. minCol and maxCol bound the first map index (columns), and minRow and maxRow bound the
   * second (rows). When the map starts left of or above the screen, the first visible tile
   * starts at the remainder: with a drawX of -50 and 24-pixel tiles, two columns are skipped and
   * column 2 is drawn at -50 % 24 = -2.
   */
  public final void drawTiles(Graphics g, int yPos)
  {
    Sprite2 spr;
    short index;
    int drawX = 0;
    int tileWidth = tileFrames[0].getWidth();
    int tileHeight = tileFrames[0].getHeight();
    drawX = game.screenWidth - mapWidthPx;
    drawX = (drawX >> 1);
    int minCol = -drawX / tileWidth;
    int minRow = -yPos / tileHeight;
    if (minCol < 0)
    {
      minCol = 0;
    }
    if (minRow < 0)
    {
      minRow = 0;
    }
    int maxCol = (game.screenWidth - drawX - 1) / tileWidth;
    int maxRow = (game.screenHeight - yPos - 1) / tileHeight;
    if (maxCol >= cols)
    {
      maxCol = cols - 1;
    }
    if (maxRow >= rows)
    {
      maxRow = rows - 1;
    }
    int col, row, cx = drawX, cy = yPos;
    if (drawX < 0)
    {
      cx = drawX % tileWidth;
    }
    if (yPos < 0)
    {
      cy = yPos % tileHeight;
    }
    // for each row
    for (row = minRow; row <= maxRow; row++)
    {
      // for each column
      drawX = cx;
      for (col = minCol; col <= maxCol; col++)
      {
        index = tileMap[col][row];
        if (index >= 0)
        {
          spr = tileFrames[index];
          spr.paintAt(g, drawX, cy);
        }
        drawX += tileWidth;
      }
      cy += tileHeight;
    }
  }


  public final byte getPriority()
  {
    return 1;
  }

  public final boolean isSolid(int ltype)
  {
    return false;
  }

  public final void draw(Graphics g)
  {
    int localY = scrollY;
    int srcX = 0, srcY = 0;
    int srcWidth = background.getWidth();
    int srcHeight = background.getHeight();
    // The extra row, plus one more for a partial tile, covers the gap left when localY is pulled
    // above the top.
    int tileRowY = (game.screenHeight / srcHeight) + 1;
    if ((game.screenHeight % srcHeight) != 0)
    {
      tileRowY ++;
    }
    int tileColX = game.screenWidth / srcWidth;
    if ((game.screenWidth % srcWidth) != 0)
    {
      tileColX ++;
    }
    // scale scroll speed
    int objectScroll = localY;
    // The scroll is normalized to 24-pixel tiles, so with 16-pixel tiles a scroll of -480 becomes
    // -320.
    int tileHeight = tileFrames[0].getHeight();
    if (tileHeight != 24)
    {
      objectScroll = (objectScroll * tileHeight) / 24;
    }
    if (loadedLevel == 1)
    {
      // level 1, scroll at 1/10 speed
      localY = (objectScroll / 10) % srcHeight;
    }
    else
    if (loadedLevel == 2)
    {
      // level 2, scroll at 1/3 speed plus an offset
      localY = (((objectScroll + mapHeightPx) / 3) % srcHeight);
    }
    else
    {
      // other levels, scroll at 1/3 speed
      localY = (objectScroll / 3) % srcHeight;
    }
    // A positive remainder is moved one background height up, so the first tile starts at or above
    // the top edge.
    if (localY > 0)
    {
      localY = localY - srcHeight;
    }
    // scroll the background
    srcY = localY;
    // for each column
    for (int col = 0; col < tileColX; col++)
    {
      // for each row
      srcY = localY;
      for (int row = 0; row < tileRowY; row++)
      {
        background.paintAt(g, srcX, srcY);
        srcY += srcHeight;
      }
      srcX += srcWidth;
    }

    // draw the object-effects
    GameObject ge;
    for (int i = 0; i < effects.size(); i++)
    {
      ge = (GameObject) effects.elementAt(i);
      ge.paint(g);
    }
    // draw the tiles
    drawTiles(g, objectScroll);
  }

  public final void reset()
  {
    loadedLevel = -1;
    background = null;
    tileFrames = null;
    tileMap = null;
    tiles = null;
    spawnPos = null;
    spawnTypes = null;
    effects = new Vector();
  }

  public final void setScroll(int newScroll)
  {
    int oldScroll = scrollY;
    // Subtracts the map height in 24-pixel units: a newScroll of 0 with 100 rows gives -2400.
    scrollY = newScroll - (rows * 24);
    scrollDelta = scrollY - oldScroll;
  }

  /**
   * Map numbers 0 to 8 give three maps per level (0 to 2 for level 1, 3 to 5 for level 2, 6 to 8
   * for level 3). From 9 on, each number is its own level starting at 1 and reads the last map
   * file of that level, so 9 reads bg2.map. Level art is reloaded only when the level changes,
   * while the tile grid and spawn list are always replaced.
   */
  public final void loadMap(int mapNum) throws Exception
  {
    int level;
    if (mapNum < 9)
    {
      level = (mapNum / 3) + 1;
    }
    else
    {
      level = (mapNum - 9) + 1;
      mapNum = (level * 3) - 1;
    }
    spawnPos = null;
    spawnTypes = null;
    effects = new Vector();
    tileMap = null;
    if (level != loadedLevel)
    {
      background = null;
      tileFrames = null;
      tiles = null;
      background = new Sprite2("e" + level + "_bg");
      tileFrames = (new Sprite("tiles_e" + level)).tiles[0];
      tiles = new Sprite[2];
      tiles[0] = new Sprite("island0");
      tiles[1] = new Sprite("island1");
      loadedLevel = level;
    }
    // The stream holds two ints for columns and rows, then the tile bytes column by column. Next
    // comes an int count of four-byte waypoints, which are skipped, then an int count of objects,
    // each a type byte followed by x and y shorts.
    DataInputStream dis = new DataInputStream(Game.openStream("bg"+mapNum+".map"));
    // read level
    int i;
    cols = dis.readInt();
    rows = dis.readInt();
    mapWidthPx = cols * tileFrames[0].getWidth();
    mapHeightPx = rows * tileFrames[0].getHeight();
    // read tile map
    tileMap = new byte[cols][rows];
    for (int x = 0; x < cols; x++)
    {
      for (int y = 0; y < rows; y++)
      {
        tileMap[x][y] = dis.readByte();
      }
    }
    // read waypoints
    i = (dis.readInt() * 4);
    dis.skip(i);
    // read object map
    i = dis.readInt();
    spawnPos = new short[i][2];
    spawnTypes = new byte[i];
    for (i = 0; i < spawnTypes.length; i++)
    {
      spawnTypes[i] = dis.readByte();
      spawnPos[i][0] = dis.readShort();
      spawnPos[i][1] = dis.readShort();
    }
    dis.close();
  }

  // converts spawn positions that scrolled into view to objects and moves them
  public final void updateEffects() throws Exception
  {
    GameObject item;
    Sprite newSprite;
    // load in sprites for all new objects
    for (int i=0; i<spawnTypes.length; i++)
    {
      // tiles holds two sprites, so each spawn type must be 0 or 1.
      newSprite = tiles[spawnTypes[i]];
      if (spawnPos[i] != null)
      {
        // A spawn triggers once its y plus the sprite height reaches -scrollY. Its entry is then
        // nulled so it spawns only once, and the object is placed by its center in world units
        // shifted left by 10.
        if ((spawnPos[i][1] + newSprite.height) >= -scrollY)
        {
          item = new GameObject();
          item.sprite = new Sprite(newSprite);
          item.layer = spawnTypes[i];
          item.moveTo((spawnPos[i][0] + (item.sprite.width / 2)) << 10, (spawnPos[i][1] + scrollY + (item.sprite.height / 2)) << 10);
          effects.addElement(item);
          spawnPos[i] = null;
        }
      }
    }
    // update all objects
    for (int i = 0; i < effects.size(); i++)
    {
      item = (GameObject) effects.elementAt(i);
      int speed = (scrollDelta << 10);
      // check if item is in background or foreground
      if (item.layer == 0)
      {
        // background, half speed
        speed /= 2;
      }
      else
      if (item.layer == 1)
      {
        // foreground, quarter speed
        speed /= 4;
      }
      item.setPosition(item.worldX, item.worldY + speed, false);
      if (item.sprite.posY >= game.screenHeight)
      {
        // remove from item list
        effects.removeElement(item);
        // Stepping back keeps the element that moved into this slot from being skipped.
        i--;
      }
    }
  }

}
