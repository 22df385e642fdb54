/*
 * Runs two selection screens on top of a MenuScreen wheel: mode 0 picks one of three characters,
 * and mode 1 picks a level among planets grouped three to a system. The constructor loads the
 * assets for its mode, passes this object to setupWheelMenu, sets it as the menu's subScreen and
 * then shows the menu. handleEvent reacts to menu events by type, onUpdate advances timers, the
 * exit sequence and the orbits, and paint renders the resulting state. Mode 0 ends by giving
 * its Player2 to the GameScreen; mode 1 starts a mode-0 screen for the chosen level.
 */
import javax.microedition.lcdui.Graphics;

public final class PlanetScreen extends Game
{
  public byte mode; // 0 = see player, 1 = see planet map

  // screen state
  public GameObject maps[][];
  public MenuScreen menu;
  public GameScreen game;
  public Player2 panel;
  /**
   * Mode 0 only: 0 while browsing characters, 1 once a character is confirmed and its panel is
   * leaving.
   */
  public byte phase;
  public Sprite2 shadowSatellite;
  /**
   * flashTimer counts down the white flashes after confirming; exitCounter counts the ticks after
   * the panel has left the top of the screen.
   */
  public int flashTimer, exitCounter;

  // player screen vars
  public int selected;
  public Sprite2 portraits[], shadows[], nameSprites[];
  public String labels[];
  /**
   * textX and textWidth bound the area on the right where the panel is shown; the description and
   * portrait use the part left of textX.
   */
  public int scrollTicks, textX, textWidth;
  public int fadeIn;

  // planet select vars
  public int[] angles;
  public int rotateTimer;
  public int planetIndex;
  public int cursorX, cursorY;
  public Sprite cursor;
  public Sprite2 planetSprites[][], lockedSprite, systemBgs[];
  /**
   * For each system, each pair is the width and height of an orbit ellipse around that system's
   * center, given for a 176x208 layout and scaled to the screen in mode 1. A {0,0} pair puts a
   * planet on the center itself. Systems 0 and 1 have four entries and system 2 has three.
   */
  public short clickZones[][][] = {{{97,44},{118,64},{162,90},{0,0}},{{97,38},{135,66},{172,95},{0,0}},{{118,64},{172,100},{0,0}}};
  public short centers[][] = {{88,85},{88,85},{88,85}};
  /**
   * Orbit ring colors and fallback background colors, indexed by system.
   */
  public static final int ringColors[] = {39091, 15885602, 9578383};
  public static final int bgColors[] = {277572, 6491905, 2949672};
  public boolean blink;
  /**
   * Number of characters of the system description revealed so far.
   */
  public int charsShown;



  public PlanetScreen(GameScreen owner, byte theMode, Game fromScreen) throws Exception
  {
    this.game = owner;
    this.mode = theMode;
    // The screen from enter(null) stays on show while the assets load, until exit() and the switch
    // to the menu at the end.
    display.setGameState(enter(null));
    // init menu
    menu = new MenuScreen();
    if (mode == 0)
    {
      owner.screenHeight = height;
      owner.screenWidth = width;
      // setup maps, shadows, names
      maps = new GameObject[3][];
      for (int i = 0; i < 3; i++)
      {
        // levelSprites is read right after each load, so the objects of each of the three maps are
        // kept separately.
        owner.loadMap("player" + i + ".map", -1);
        maps[i] = owner.levelSprites;
      }
      shadows = new Sprite2[3];
      for (int i = 0; i < 3; i++)
      {
        shadows[i] = new Sprite2("shadow" + i);
      }
      shadowSatellite = new Sprite2("shadow_satellite");
      portraits = new Sprite2[3];
      nameSprites = new Sprite2[3];


      // load in portraits and their name sprites
      for (int i = 0; i < 3; i++)
      {
        try
        {
          // A missing portrait leaves a null entry, which showPanel and paint handle with a
          // text-only layout.
          portraits[i] = new Sprite2("portrait" + i);
        }
        catch (Exception ex)
        {
        }
        nameSprites[i] = new Sprite2("player_name"+i);
      }
      // load an image for the selectors
      Sprite characters = new Sprite("char_panel");
      Sprite2[] icons = characters.tiles[0];
      // Builds the panel for character 0 first, matching the initial value of selected.
      showPanel(0);
      menu.setupHorizontalMenu(null, null, icons, this);

      // preload a sound and loop the selection music
      GameCanvasMain.loadMusic(12);
      GameCanvasMain.playMusic(10,-1);
    }
    else
    if (mode == 1)
    {
      // get rid of level map objects
      owner.unloadLevel();
      // rescale planet screens
      for (int t=0; t<clickZones.length; t++)
      {
        for (int i=0; i<clickZones[t].length; i++)
        {
          // On a 240-pixel-wide screen, the first zone width of 97 becomes 97*240/176 = 132.
          clickZones[t][i][0] = (short)(clickZones[t][i][0] * width / 176);
          clickZones[t][i][1] = (short)(clickZones[t][i][1] * height / 208);
        }
        centers[t][0] = (short)(centers[t][0] * width / 176);
        centers[t][1] = (short)(centers[t][1] * height / 208);
      }
      // load the lock sprite
      lockedSprite = new Sprite2("locked");
      // load the system backgrounds
      systemBgs = new Sprite2[3];
      for (int i=0; i<3; i++)
      {
        try
        {
          systemBgs[i] = new Sprite2("systembg"+i);
        }
        catch (Exception ex)
        {
        }
      }
      // load the cursor sprite
      cursor = new Sprite("planet_cursor");
      // setup the planet angles and sprites
      angles = new int[3];
      planetSprites = new Sprite2[3][];
      Sprite planets = new Sprite("planets");
      Sprite2[] tiles = planets.tiles[0];
      int index = 0;
      for (int p=0; p<3; p++)
      {
        planetSprites[p] = new Sprite2[clickZones[p].length];
        for (int i=0; i<clickZones[p].length; i++)
        {
          // Sheet tiles are handed out in order, so system 0 gets tiles 0 to 3, system 1 gets
          // tiles 4 to 7 and system 2 gets tiles 8 to 10.
          planetSprites[p][i] = tiles[index];
          index++;
        }
      }
      // setup the level list and the planet positions
      String labels[] = owner.levelNames();
      randomizeAngles();
      menu.setupHorizontalMenu(null, labels, null, this);
      // setup planet selectors
      Sprite2 lockedSprites[] = new Sprite2[labels.length];
      for (int i=0; i<labels.length; i++)
      {
        // Levels above GameScreen.highestLevel get the lock overlay; the others keep a null entry.
        if (i > GameScreen.highestLevel)
        {
          lockedSprites[i] = lockedSprite;
        }
      }
      menu.rowOverlays = lockedSprites;
      // preload sounds and loop the selection music
      GameCanvasMain.loadMusic(11);
      GameCanvasMain.loadMusic(10);
      GameCanvasMain.playMusic(10,-1);
    }
    // add a pointer back to the previous screen
    if (fromScreen != null)
    {
      menu.setParentScreen(fromScreen, display);
    }
    menu.subScreen = this;
    exit();
    display.setGameState(menu);
  }

  /**
   * Replaces the panel with a Player2 for the given character and splits the width. With a
   * portrait, the left column is as wide as the portrait; otherwise the panel area keeps its
   * earlier width or takes 2/5 of the screen, for example 96 of 240 with textX 144. The
   * description is wrapped to textX, and the panel is parked centered in its area at the bottom
   * edge, locked, using the first task template.
   */
  private final void showPanel(int subScreen)
  {
    panel = new Player2((byte)subScreen,maps[subScreen]);
    // setup space for text
    if (portraits[subScreen] == null)
    {
      if (textWidth <= 0)
      {
        textWidth = (width * 2) / 5;
      }
      textX = width - textWidth;
    }
    else
    {
      textX = portraits[subScreen].getWidth();
      textWidth = width - textX;
    }
    labels = wrapText(getText(33 + subScreen), textX, GameCanvasMain.smallFont);
    panel.team = 1;
    // copy the first task template
    panel.copyTasks(panel.partTemplates[0]);
    panel.moveTo(0, 0);
    panel.moveAnchored(textX + (textWidth / 2), height - panel.sprite.height, Graphics.TOP | Graphics.HCENTER, true);
    panel.spawn();
    panel.setLevel(3);
    panel.locked = true;
  }

  /**
   * Places a planet on its orbit ellipse, using half the zone width and half the zone height as
   * radii. The values from Game.cos and Game.sin are shifted down by 10, treating them as scaled
   * by 1024. The zone comes from the system of planetIndex, which is the system the callers pass,
   * and a {0,0} zone returns the center. With a 132-wide zone and a cosine of 1024, the planet
   * lands 66 pixels left of the center.
   */
  private final int[] projectPoint(int planetNumber, int anchorIndex)
  {
    short cx = centers[planetNumber][0];
    short cy = centers[planetNumber][1];
    short[][] cz = clickZones[planetIndex / 3];
    if ((cz[anchorIndex][0] == 0) && (cz[anchorIndex][1] == 0))
    {
      return new int[]{cx,cy};
    }
    int anchorHeight = cz[anchorIndex][1] / 2;
    int anchorWidth = cz[anchorIndex][0] / 2;
    int cornerX = cx - (cz[anchorIndex][0] / 2);
    int cornerY = cy - (cz[anchorIndex][1] / 2);
    int[] position = new int[2];
    position[0] = ((cornerX + anchorWidth) - ((anchorWidth * Game.cos(angles[anchorIndex]))>>10));
    position[1] = ((cornerY + anchorHeight) - ((anchorHeight * Game.sin(angles[anchorIndex]))>>10));
    return position;
  }

  /**
   * eventType 2 and 3 change the current item, and 0 acts on it. eventType 1 calls
   * game.tryStartCutscene in mode 0; in mode 1 it frees this screen's assets and switches to music
   * track 1.
   */
  public final void handleEvent(MenuScreen menuScreen, int itemIndex, String command, byte eventType) throws Exception
  {
    if (mode == 0)
    {
      if (phase == 0)
      {
        if ((eventType == 2) || (eventType == 3))
        {
          selected = itemIndex;
          scrollTicks = 0;
          fadeIn = 0;
          // The old panel leaves the world before showPanel creates a new one, so only one panel
          // is in it.
          panel.removeFromWorld();
          showPanel(selected);
        }
        else
        if (eventType == 0)
        {
          GameCanvasMain.stopMusic();
          GameCanvasMain.playMusic(12,1);
          panel.setVelocity(0, 0);
          // The third task template and panel mode 4 start the exit, after which onUpdate waits
          // for the panel to move above the top edge. Both menu actions are disabled. A flashTimer
          // of 7 gives white frames at 6, 4 and 2 as onUpdate counts down.
          panel.copyTasks(panel.partTemplates[2]);
          panel.moveTo(panel.worldX, panel.worldY);
          phase = 1;
          panel.mode = 4;
          menuScreen.setActionEnabled((byte) 0, false);
          menuScreen.setActionEnabled((byte) 1, false);
          flashTimer = 7;
        }
        else
        if (eventType == 1)
        {
          game.tryStartCutscene();
        }
      }
    }
    else
    if (mode == 1)
    {
      if ((eventType == 2) || (eventType == 3))
      {
        int lastPlanets = planetIndex / 3;
        planetIndex = itemIndex;
        // Angles are re-randomized and the description retyped only when the new item is in a
        // different system; within a system, the cursor glides to the new planet.
        if (lastPlanets != (planetIndex / 3))
        {
          // switched to new planetary system, update cursor position
          randomizeAngles();
          charsShown = 0;
        }
      }
      else
      if (eventType == 0)
      {
        // A confirm on a locked level is ignored. The chosen level goes into game.currentLevel,
        // and the new mode-0 screen receives this menu as its parent screen.
        if (itemIndex <= GameScreen.highestLevel)
        {
          // planet selected, send to game screen
          GameCanvasMain.stopMusic();
          GameCanvasMain.playMusic(11,1);
          game.currentLevel = itemIndex;
          new PlanetScreen(game, (byte) 0, menuScreen);
          menuScreen = null;
        }
      }
      else
      if (eventType == 1)
      {
        clearAll();
        game.setMusicTrack(1);
        GameCanvasMain.playMusic(1,-1);
      }
    }
  }

  /**
   * Frees the three sound players this screen loads or plays and drops the asset arrays; every
   * path that leaves this screen calls it.
   */
  private final void clearAll()
  {
    GameCanvasMain.releasePlayer(12);
    GameCanvasMain.releasePlayer(11);
    GameCanvasMain.releasePlayer(10);
    maps = null;
    shadowSatellite = null;
    shadows = null;
    portraits = null;
    nameSprites = null;
    systemBgs = null;
    cursor = null;
    planetSprites = null;
  }

  /**
   * Spreads the three planets 120 degrees apart from a random start: a start of 300 gives 300, 60
   * and 180.
   */
  private final void randomizeAngles()
  {
    int angle = GameCanvasMain.randomBelow(360);
    for (int i = 0; i < 3; i++)
    {
      angles[i] = angle;
      angle = (angle + 120) % 360;
    }
  }


  public final void paint(Graphics g)
  {
    if (mode == 0)
    {
      // An even flashTimer above zero paints the whole screen white instead of the scene.
      if ((flashTimer > 0) && ((flashTimer % 2) == 0))
      {
        g.setColor(16777215);
        g.fillRect(0, 0, width, height);
      }
      else
      {
        // set background
        g.setColor(29834);
        g.fillRect(0,0,width,height);
        game.drawSlide(g, textWidth, textX, height, 0, fadeIn, scrollTicks, 1, 1);
        // set clipping, used by text and portraits
        g.setClip(0, 0, width, height);
        // draw name at bottom of portrait
        int y;
        int nameX = 1;
        // When GameCanvasMain.finished is set, the name and description lines are right-aligned against
        // textX; otherwise they start at x 1.
        if (GameCanvasMain.finished)
        {
          nameX = textX - nameSprites[selected].getWidth() - 1;
        }
        if (portraits[selected] != null)
        {
          // draw portraits
          portraits[selected].paint(g, textX, height, Graphics.BOTTOM|Graphics.RIGHT);
        
          // draw name
          nameSprites[selected].paintAt(g, nameX, nameSprites[selected].getHeight() / 2);
          // The name sits half its height below the top, and the text starts one pixel below the
          // name.
          y = nameSprites[selected].getHeight() + (nameSprites[selected].getHeight() / 2) + 1;
        }
        else
        {
          // place name above the description
          int centerY = MenuScreen.layoutY / 2;
          nameSprites[selected].paint(g, nameX, centerY - 1, Graphics.BOTTOM | Graphics.LEFT);
          y = centerY + 1;
        }
        // draw char description
        g.setColor(0);
        g.setFont(GameCanvasMain.smallFont);
        // A black band, one line high per wrapped label, sits behind the white text, and each line
        // is centered vertically in its slot.
        int descHeight = (GameCanvasMain.smallFontLine * labels.length);
        g.fillRect(0, y, textX, descHeight);


        g.setColor(16777215);
        y += (GameCanvasMain.smallFontLine / 2);
        for (int i = 0; i < labels.length; i++)
        {
          if (GameCanvasMain.finished)
          {
            GameCanvasMain.drawSystemText(g, labels[i], textX, y, Graphics.VCENTER | Graphics.RIGHT);
          }
          else
          {
            GameCanvasMain.drawSystemText(g, labels[i], 1, y, Graphics.VCENTER | Graphics.LEFT);
          }
          y += GameCanvasMain.smallFontLine;
        }

        // Clipping to the panel area keeps the shadows and sprites off the text column.
        g.setClip(textX, 0, textWidth, height);
        // draw shadow
        shadows[selected].paintAt(g, panel.sprite.posX, panel.sprite.posY + (panel.sprite.height / 2));
        // draw satellite shadows
        if (panel.guns != null)
        {
          for (int i = 0; i < panel.guns.length; i++)
          {
            // Each satellite shadow is centered horizontally under its gun sprite and starts at
            // that sprite's bottom edge.
            shadowSatellite.paint(g, panel.guns[i].sprite.posX + panel.guns[i].sprite.width / 2,
                panel.guns[i].sprite.posY + panel.guns[i].sprite.height,
                Graphics.TOP | Graphics.HCENTER);
          }
        }

        game.drawSprites(g);

        g.setClip(0, 0, width, height);
      }
    }
    else
    if (mode == 1)
    {
      // draw background
      int system = (planetIndex / 3);
      if (systemBgs[system] == null)
      {
        g.setColor(bgColors[system]);
        g.fillRect(0,0,width,height);
      }
      else
      {
        systemBgs[system].paintAt(g,0,0);
      }
      // draw orbit rings
      int col, row, w, h;
      short cx = centers[system][0];
      short cy = centers[system][1];
      short[][] cz = clickZones[system];
      int zoneCount = cz.length;
      g.setColor(ringColors[system]);
      for (int i = 0; i < zoneCount; i++)
      {
        w = cz[i][0];
        h = cz[i][1];
        // Zero-size zones belong to the central planet and get no ring.
        if ((w > 0) && (h > 0))
        {
          g.drawArc(cx - w / 2, cy - h / 2, w, h, 0, 360);
        }
      }
      // figure out the draw-order based on y-position
      int[][] pts = new int[zoneCount][];
      for (int i = 0; i < zoneCount; i++)
      {
        pts[i] = projectPoint(system, i);
      }
      int[] order = new int[zoneCount];
      int index;
      // Insertion sort of planet indices by projected y, smallest first, so planets lower on
      // screen are drawn later and overlap those above them. Each insertion builds a new array
      // with the later entries shifted one slot right, and equal y values keep the lower index
      // first. For y values 50, 30 and 40, the order grows as [0], [1,0], [1,2,0].
      for (int i = 0; i < zoneCount; i++)
      {
        for (index = 0; index < i; index++)
        {
          if (pts[i][1] < pts[order[index]][1])
          {
            int[] newOrder = new int[order.length];
            System.arraycopy(order, 0, newOrder, 0, index);
            System.arraycopy(order, index, newOrder, index + 1, i - index);
            newOrder[index] = i;
            order = newOrder;
            break;
          }
        }
        if (index == i)
        {
          order[index] = i;
        }
      }
      // draw the planets
      for (int i = 0; i < zoneCount; i++)
      {
        index = order[i];
        planetSprites[system][index].paint(g, pts[index][0], pts[index][1], Graphics.VCENTER | Graphics.HCENTER);
      }
      // draw cursor
      index = (planetIndex % 3);
      if (planetIndex <= GameScreen.highestLevel)
      {
        w = planetSprites[system][index].getWidth();
        h = planetSprites[system][index].getHeight();
        for (int i=0; i<4; i++)
        {
          // Four corner frames surround the planet's bounding box, each sitting half its own size
          // outside it. col and row give the top-left corner, and the right and bottom frames are
          // anchored at the mirrored positions.
          col = cursorX - (w/2) - (cursor.width/2);
          row = cursorY - (h/2) - (cursor.height/2);
          cursor.drawFrameAtOffset(g, 0, 0, col, row, Graphics.TOP | Graphics.LEFT);
          cursor.drawFrameAtOffset(g, 0, 1, col + w + cursor.width, row, Graphics.TOP | Graphics.RIGHT);
          cursor.drawFrameAtOffset(g, 0, 2, col, row + h + cursor.height, Graphics.BOTTOM | Graphics.LEFT);
          cursor.drawFrameAtOffset(g, 0, 3, col + w + cursor.width, row + h + cursor.height, Graphics.BOTTOM | Graphics.RIGHT);
        }
      }
      else
      {
        // draw the planet-locked sprite
        lockedSprite.paint(g, cursorX, cursorY, Graphics.VCENTER | Graphics.HCENTER);
      }
      // draw planet text
      g.setColor(0);
      g.setFont(GameCanvasMain.smallFont);
      int x = 0;
      int y = 2;
      int lineHeight = GameCanvasMain.smallFontLine;
      w = width;
      g.fillRect(x, y, w, lineHeight);
      g.setColor(16777215);

      // Only the first charsShown characters are shown, so the description types out as onUpdate
      // raises the count.
      String msg = getText(39 + system).substring(0, charsShown);
      y += lineHeight / 2;
      if (GameCanvasMain.finished)
      {
        GameCanvasMain.drawSystemText(g, msg, x + 1 + MenuScreen.tooltipsPanel.width, y, Graphics.VCENTER | Graphics.LEFT);        
      }
      else
      {
        GameCanvasMain.drawSystemText(g, msg, x + 1, y, Graphics.VCENTER | Graphics.LEFT);
      }
      // blink flips on every update, so the square after the text shows on alternate updates.
      if (blink)
      {
        g.setColor(0xF0F0F0);
        int len = GameCanvasMain.smallFontBaseline / 2;
        int sx = GameCanvasMain.smallFont.stringWidth(msg) + 2;
        col = y - len / 2;
        if (GameCanvasMain.finished)
        {
          g.fillRect(sx+MenuScreen.tooltipsPanel.width, col, len, len);
        }
        else
        {
          g.fillRect(sx, col, len, len);
        }
      }
    }
  }


	public final void onUpdate() throws Exception
  {
    if (mode == 0)
    {
      if (fadeIn < 20)
      {
        fadeIn ++;
      }
      if (phase == 0)
      {
        // scrollTicks feeds game.drawSlide and grows five times faster during the exit.
        scrollTicks += 2;
      }
      else
      if (phase == 1)
      {
        scrollTicks += 10;
        if (flashTimer > 0)
        {
          flashTimer--;
        }
        // exitCounter only counts once the panel sprite is at least four of its heights above the
        // top edge. On the tick after it reaches 9, the panel becomes game.player, the selected
        // index becomes the difficulty and the pause menu is shown, skipping updateSprites.
        if (exitCounter < 9)
        {
          if ((panel.sprite.posY + (panel.sprite.height * 4)) <= 0)
          {
            exitCounter ++;
          }
        }
        else
        {
          game.player = panel;
          game.difficulty = selected;
          clearAll();
          game.showPauseMenu();
          return;
        }
      }
      game.updateSprites();
    }
    else
    if (mode == 1)
    {
      // rotateTimer is set back to 0, so this test passes on every tick and each orbit angle
      // advances one degree per update.
      if (--rotateTimer <= 0)
      {
        for (int i = 0; i < angles.length; i++)
        {
          angles[i] = (angles[i] + 1) % 360;
        }
        rotateTimer = 0;
      }
      int system = (planetIndex / 3);
      int[] pt = projectPoint(system, planetIndex % 3);
      // The cursor eases toward the selected planet by half the gap per tick, moving at least one
      // pixel: going from 90 to 100, it steps through 95, 97, 98, 99 and 100.
      if (pt[0] != cursorX)
      {
        int dstep = (pt[0] - cursorX) / 2;
        if (dstep == 0)
        {
          dstep = (pt[0] - cursorX) / Math.abs(pt[0] - cursorX);
        }
        cursorX += dstep;
      }
      if (pt[1] != cursorY)
      {
        int dstep = (pt[1] - cursorY) / 2;
        if (dstep == 0)
        {
          dstep = (pt[1] - cursorY) / Math.abs(pt[1] - cursorY);
        }
        cursorY += dstep;
      }
      // scroll text across the screen
      String msg = getText(39 + system);
      if (charsShown < msg.length())
      {
        // Two characters appear per tick, clamped to the text length.
        charsShown += 2;
        if (charsShown > msg.length())
        {
          charsShown = msg.length();
        }
      }
      blink = !blink;
    }
  }
}
