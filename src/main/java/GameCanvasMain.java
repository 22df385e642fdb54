/*
 * Runs a trial-limited mobile game on a full-screen GameCanvas that it drives itself. The
 * constructor reads the remaining trial count from a record store, seeding it from an application
 * property on first run. It also loads the text table or a language menu, shows the canvas and
 * starts a thread running run(). That loop updates the current Game state about every 65 ms and
 * replays any deferred music; when it stops, the count is decremented and appended to the store
 * before the MIDlet exits. Key events become bit flags kept in heldKeys and pressedKeys, and
 * static helpers manage MIDI players, sprite-digit text, random numbers and record stores.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Much state is static so that Game, GameScreen and MenuScreen code can reach it without a
 * reference; Game.display is set to this instance in the constructor.
 */
public final class GameCanvasMain extends GameCanvas implements Runnable, CommandListener {

    public static int[] channelIndices = {0, 1, 2};
    /**
     * Key bit that getGameAction returns for keycode -7 is 2048 and for -6 is 1024; backSoftKey
     * and confirmSoftKey hold those same two bits and are swapped when ms-skPos is 1.
     */
    public static int backSoftKey = 2048;
    /**
     * Lowest character code each sprite font accepts, indexed by fontId; charMap row entries are
     * looked up at (char - charMin).
     */
    public static final short[] charMin = {48, 42};
    /**
     * Frame index for each accepted character; -1 means no glyph, so drawCharText falls back to
     * the system font for that character.
     */
    public static final byte[][] charMap = {
      {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
      {12, 10, -1, 11, -1, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}
    };
    /**
     * Highest accepted character code per font; characters outside charMin..charMax are skipped
     * entirely when drawing.
     */
    public static final short[] charMax = {57, 57};
    public static int confirmSoftKey = 1024;
    public static boolean[] channelEnabled = {true, true, true};
    public static final String[] localeCodes = {"lang", "fr", "de", "it", "es", "pt"};
    public static final String[] localeNames = {"ENGLISH", "FRAN\ufffdAIS",
        "DEUTSCH", "ITALIANO", "ESPA\ufffdOL", "PORTUGU\ufffdS"
    };

    /**
     * Style 1 is bold and size 8 is small, so this is a small bold system font despite its name.
     */
    public static final Font plainFont = Font.getFont(0, 1, 8);
    public static final int plainFontBaseline = plainFont.getBaselinePosition();
    public static final int plainFontLine = plainFont.getHeight();

    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final int smallFontBaseline = smallFont.getBaselinePosition();
    /**
     * Line spacing is the baseline plus a fixed 10 pixels rather than the font's own height.
     */
    public static final int smallFontLine = smallFontBaseline + 10;

    public static final Font boldFont = Font.getFont(0, 1, 0);
    public static final int boldFontBaseline = boldFont.getBaselinePosition();
    public static final int boldFontHeight = boldFontBaseline + 6;

    public static boolean paused = false;
    public static boolean soundEnabled = false;
    public static boolean finished = false;

    public static final String[] musicNames = {"intro", "theme", "earth", "lava", "tech",
        "earth_boss", "lava_boss", "tech_boss", "endgame", "gameover", "planetselect", "planetselected", "charselected",
        "levelcomplete"};
    /**
     * Parallel to musicNames by index; 1 marks a track that hideNotify remembers in pendingTrack
     * so it restarts after the app is shown again.
     */
    public static final byte[] musicLoops = {1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 1};
    public static Player currentPlayer;
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Index 0 holds the small digit sprite and index 1 the large one; both are null until
     * loadFonts runs.
     */
    public static Sprite[] charSprites = new Sprite[2];
    public static String downloadUrl;
    public Game gameState;
    public static int currentTrack;
    public static int currentLoopCount;
    /**
     * At most 32 characters, or createStore and openStore return null.
     */
    String recordStoreName = "CHTAW2";
    private static Display display;
    /**
     * Set when showDisplayable moves to another screen so the next hideNotify does not suspend the
     * game or stop music.
     */
    public boolean skipHideNotify;
    /**
     * True makes renderFrame draw only the loading screen or spinner; false makes it draw the
     * trial-expired screen.
     */
    public boolean redrawOnly;
    public boolean shownFlag;
    public int lastKeyAction;
    public boolean stopped;
    /**
     * Bits of keys currently down, set in setKeyState and cleared on release.
     */
    public int heldKeys;
    public static boolean suspended = false;
    public MenuScreen languageMenu;
    /**
     * Bits of keys pressed since last consumed; unlike heldKeys these survive release until
     * consumeKeyPressed clears them.
     */
    public int pressedKeys;
    public static int trialCount;
    public static Random random = new Random();

    /**
     * Six lines drawn top to bottom on the trial-expired screen; the empty entries act as spacing.
     */
    private String[] trialMessages = {"", "試玩結束", "", "下載正式版本？", "", ""};

    /**
     * Track waiting to start, or -1; run retries it each frame until the player reports STARTED.
     */
    public static int pendingTrack = -1;
    public static int pendingLoopCount;
    public RecordStore recordStore;
    private boolean running = false;
    public boolean softKeyToggle;
    public static Player[] musicPlayers = new Player[musicNames.length];


    public GameCanvasMain(MIDlet dlet) {
    super(false);
    heldKeys = 0;
    lastKeyAction = 0;
    skipHideNotify = false;
    redrawOnly = false;
    setFullScreenMode(true);
    try {
      setFullScreenMode(true);

      Game.display = this;
      screenWidth = getWidth();
      screenHeight = getHeight();
//Record Store code from here.
      recordStore = openStore(recordStoreName);
      // No store yet means first run: the trial count comes from the AGES-CREDIT property, and a
      // missing or non-numeric value throws into the outer catch.
      if (recordStore == null)
      {
      trialCount = Integer.parseInt(((MIDlet) GameMidlet.instance).getAppProperty("AGES-CREDIT"));
      downloadUrl = ((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Download-URL");
      System.out.println("No RS at current....");
      System.out.println("Creating RS now....");
      recordStore = createStore(recordStoreName);
      try {
          // The count is appended as the store's first record; it is read back only for logging.
          int r1 = writeIntRecord(recordStore, trialCount);
          System.out.println("r1 = " + r1);

          int readValue = readIntRecord(recordStore, r1);
          recordStore.closeRecordStore();
          System.out.println("RS Vlaue = " + readValue);
      } catch (Exception e) {
      }

      }
      else
      {
          downloadUrl = ((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Download-URL");

          // Reopens the existing store; every write appends a record and none is deleted, so
          // getNumRecords equals the newest record's id and the latest count is read.
          recordStore = createStore(recordStoreName);
            try {
                int generatedId = recordStore.getNumRecords();
                trialCount = readIntRecord(recordStore, generatedId);
                recordStore.closeRecordStore();

                System.out.println("Current RS Vlaue = " + trialCount);
            } catch (Exception e) {
            }
      }

      // ms-skPos 1 swaps the actions of the two soft keys.
      int softKeyLayout = 0;
      String skPos = GameMidlet.instance.getAppProperty("ms-skPos");
      if (skPos != null) {
        skPos = skPos.trim();
        // A non-numeric ms-skPos throws and ends construction through showFatalError.
        softKeyLayout = Integer.parseInt(skPos);
      }
      if (softKeyLayout == 1) {
        confirmSoftKey = 2048;
        backSoftKey = 1024;
      }

      String multiLang = dlet.getAppProperty("ms-multiLang");
      if (multiLang != null) {
        multiLang = multiLang.trim();
        // A value of 1 shows the language menu as the first game state instead of loading text
        // now.
        if (multiLang.equals("1")) {
          Game.loadPak();
          MenuScreen.loadResources(screenWidth, screenHeight);
          languageMenu =
              new MenuScreen();
          languageMenu.setupOptionMenu(null, localeNames,
                                                              languageMenu);
          setGameState(languageMenu);
        } else {
          // Any other value names the text file; for example fr.dat loads /fr.dat and sets
          // currentFile to fr, and a value without .dat throws from substring.
          Game.loadTextTable("/" + multiLang);
          MenuScreen.currentFile = multiLang.substring(0,
              multiLang.indexOf(".dat"));
        }
      } else {
        Game.loadTextTable("/lang.dat");
      }
      // The canvas must be current before the thread starts, since run checks isShown before
      // updating.
      display = Display.getDisplay(dlet);
      display.setCurrent(this);
      (new Thread(this)).start();
    } catch (Exception e) {
      showFatalError(e.toString());
    }
  }

  /**
   * Must run before drawCharText, drawAlignedText, getCharHeight or getStringWidth, which all read
   * these sprites.
   */
  public static final void loadFonts() throws Exception {
    charSprites[0] = new Sprite("schars");
    charSprites[1] = new Sprite("lchars");
  }

  /**
   * Keys are cleared so nothing stays held while hidden; music is stopped only the first time,
   * when text is loaded and the hide was not caused by showDisplayable.
   */
  protected final void hideNotify() {
    if (stopped) return;
    resetKeys();
    if (gameState != null) {
      if (!skipHideNotify && !suspended && Game.textTable != null) {
        suspended = true;
        // Remember a looping track so it can be resumed later.
        if (currentPlayer != null && currentPlayer.getState() == Player.STARTED &&
            musicLoops[currentTrack] == 1) {
          pendingTrack = currentTrack;
          pendingLoopCount = currentLoopCount;
        }
        stopMusic();
      }
      skipHideNotify = false;
    }
  }

  public static final void loadMusic(int trackId) {
    try {
      // Each track is created, realized and prefetched once and cached; later calls with a loaded
      // slot do nothing, and load failures leave the slot null so playMusic ignores it.
      if (musicPlayers[trackId] == null) {
        InputStream input = Game.openStream(musicNames[trackId] + ".mid");
        musicPlayers[trackId] = Manager.createPlayer(input, "audio/midi");
        musicPlayers[trackId].realize();
        musicPlayers[trackId].prefetch();
        Game.tick();
      }
    } catch (Exception e) {
    }
  }



  /**
   * All drawing goes through getGraphics and flushGraphics on the canvas buffer; paint copies that
   * buffer to the screen, as GameCanvas does by default.
   */
  public final void paint(Graphics g) {
    super.paint(g);
}



  /**
   * True while any key bit is held down.
   */
  public final boolean isActive() {
    if (heldKeys != 0)
        return true;
    else
        return false;
  }

  /**
   * Any command ends the MIDlet; the Exit command on the fatal-error form is the one this listener
   * is attached to.
   */
  public final void commandAction(Command command, Displayable disp) {
    GameMidlet.instance.notifyDestroyed();
  }

  public final void stopRunning() {
    running = false;
  }

  /**
   * Stops the loop so run ends, then replaces the canvas with a form showing the message and an
   * Exit command.
   */
  public final void showFatalError(String t) {
    running = false;
    Form alert = new Form("Fatal error!");
    alert.append(t);
    alert.addCommand(new Command("Exit", Command.EXIT, 1));
    alert.setCommandListener(this);
    Display.getDisplay(GameMidlet.instance).setCurrent(alert);
  }

  /**
   * flushFrame always sets redrawOnly first, so during play this draws the loading screen when
   * suspended or the state's spinner otherwise; only run's final call reaches the trial screen.
   */
  public final void renderFrame(Graphics g) {

    if (redrawOnly) {
      redrawOnly = false;

      // We have some redrawing to do.
      if (suspended) {
        Game.drawLoading(g, getWidth(), getHeight());

      } else if (gameState != null) {
        gameState.paint(g);
      }
      return;
    }

    // Trial expired screen.
    System.out.println("Reached # of Trial: 2 times...");
    final int h = 28;
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setFont(Font.getDefaultFont());
    int linesCountUse = trialMessages.length;
    g.setColor(255, 255, 255);
    // Each line is 28 px tall and the block is centred; on a 320 px screen the top is (320 -
    // 6*28)/2 = 76, so line i sits at 76 + 28i.
    for (int i = (linesCountUse - 1); i >= 0; i--) {
        g.drawString(trialMessages[i], screenWidth / 2,
                (screenHeight - trialMessages.length * h) / 2 + i * h, Graphics.HCENTER | Graphics.TOP);
    }

    // Two one-character labels at y 300 sit near the left and right edges, matching the left soft
    // key that opens the download URL and the right one that exits.
    g.drawString("是", 0 + Font.getDefaultFont().charWidth('是'), 300, Graphics.HCENTER | Graphics.TOP);
    g.drawString("否", screenWidth - Font.getDefaultFont().charWidth('否'), 300, Graphics.HCENTER | Graphics.TOP);
  }

    /**
     * Draws a string with sprite glyphs left to right from x, advancing x after each character.
     */
    public static final void drawCharText(Graphics g, String s, int x, int y,
                                          int fontId) {
        int len = s.length(), c;
        for (int i = 0; i < len; i++) {
            c = s.charAt(i);
            if (c < charMin[fontId] || c > charMax[fontId]) {
                continue;
            }
            // Example with fontId 1: '-' (45) gives index 3 and frame 11, and '5' (53) gives index
            // 11 and frame 5.
            c = charMap[fontId][c - charMin[fontId]];
            // A -1 entry, such as ',' in font 1, is drawn as that single character in the current
            // system font and advanced by its width.
            if (c != -1) {
                charSprites[fontId].setFrame(c);
                charSprites[fontId].drawFrame(g, x, y);
                // Advancing one pixel less than the sprite width makes neighbouring glyphs share a
                // column, matching getStringWidth.
                x += charSprites[fontId].width - 1;
            } else {
                byte[] b = {(byte) s.charAt(i)};
                String s2 = new String(b);
                g.drawString(s2, x, y, Graphics.TOP | Graphics.LEFT);
                x += g.getFont().stringWidth(s2);
            }
        }
    }

    /**
     * Converts anchor bits to a top-left position before drawing; for example HCENTER with a 22 px
     * wide string at x 100 draws from x 89.
     */
    public static final void drawAlignedText(Graphics g, String text, int x,
                                             int y, int fontId, int alignment) {
        if ((alignment & Graphics.RIGHT) != 0) {
            x -= getStringWidth((byte) fontId, text);
        } else if ((alignment & Graphics.HCENTER) != 0) {
            x -= getStringWidth((byte) fontId, text) / 2;
        }
        if ((alignment & Graphics.BOTTOM) != 0) {
            y -= getCharHeight((byte) fontId);
        } else if ((alignment & Graphics.VCENTER) != 0) {
            y -= getCharHeight((byte) fontId) / 2;
        }

        drawCharText(g, text, x, y, fontId);

    }

    /**
     * Draws system font text; a VCENTER anchor is emulated with a TOP anchor.
     */
    public static final void drawSystemText(Graphics g, String text, int x, int y, int anchor) {
        // Every call lifts the text 2 px; with VCENTER it also moves up by half the baseline and
        // then draws with a TOP anchor.
        y -= 2;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= g.getFont().getBaselinePosition() >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        g.drawString(text, x, y, anchor);
    }

    public static final int getCharHeight(byte fontId) {
        return charSprites[fontId].height;
    }

    /**
     * Assumes each character is one sprite glyph overlapping by one pixel; for width 8 and "123"
     * this is 24 - 2 = 22.
     */
    public static final int getStringWidth(byte fontId, String text) {
        return charSprites[fontId].width * text.length()
                - (text.length() - 1);
    }

    public final boolean isKeyHeld(int key) {
        if ((heldKeys & key) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns whether the key was pressed since the last call and clears it, so each press is
     * reported once.
     */
    public final boolean consumeKeyPressed(int key) {
        boolean state = (pressedKeys & key) != 0;
        pressedKeys &= ~key;
        return state;
    }

    /**
     * Maps a key code to the game's key bit flags.
     */
    public final int getGameAction(int keyCode) {
        try {
            switch (keyCode) {
                case -11:
                    return 0;
                case -7:
                    return 2048;
                case -6:
                    return 1024;
                case 48:
                    return 32;
                case 49:
                    return 64;
                case 50:
                    return 1;
                case 51:
                    return 128;
                case 52:
                    return 4;
                case 53:
                    return 16;
                case 54:
                    return 8;
                case 55:
                    return 256;
                case 56:
                    return 2;
                case 57:
                    return 512;
                default:
                    // Other keys fall back to the platform's game actions, and unmapped keys or
                    // failures give 4096.
                    switch (super.getGameAction(keyCode)) {
                        case UP:
                            return 1;
                        case LEFT:
                            return 4;
                        case RIGHT:
                            return 8;
                        case DOWN:
                            return 2;
                        case FIRE:
                            return 16;
                        default:
                            return 4096;
                    }
            }
        } catch (Exception e) {
            return 4096;
        }
    }

    /**
     * Records the key as both held and newly pressed, and as the latest action.
     */
    public final void setKeyState(int keyCode) {
        lastKeyAction = keyCode;
        System.currentTimeMillis();
        heldKeys |= keyCode;
        pressedKeys |= keyCode;
    }

    /**
     * lastKeyAction is cleared only if the released key is the latest one, so releasing an older
     * key keeps it.
     */
    public final void clearKeyState(int keyCode) {
        if (keyCode == lastKeyAction) {
            lastKeyAction = 0;

        }
        heldKeys &= ~keyCode;
    }

    public final void resetKeys() {
        lastKeyAction = 0;
        heldKeys = 0;
        pressedKeys = 0;
    }

    /**
     * Reverses getGameAction for the digit keys, returning the device's name for that digit; other
     * bits pass code 0.
     */
    public final String getKeyLabel(int keyCode) {
        int ascii = 0;
        switch (keyCode) {
            case 1:
                ascii = '2';
                break;
            case 2:
                ascii = '8';
                break;
            case 4:
                ascii = '4';
                break;
            case 8:
                ascii = '6';
                break;
            case 16:
                ascii = '5';
                break;
            case 32:
                ascii = '0';
                break;
            case 64:
                ascii = '1';
                break;
            case 128:
                ascii = '3';
                break;
            case 256:
                ascii = '7';
                break;
            case 512:
                ascii = '9';
                break;
            default:
                break;
        }
        return super.getKeyName(ascii);
    }

    public final void keyPressed(int keyCode) {
        // Once the trial is used up, the left soft key opens the download page.
        if (trialCount == 0 && keyCode == -6) {
            System.out.println("Left SoftKey Preesed: " + keyCode);
            GameMidlet.instance.invokeUrl(downloadUrl);
        }
        if (trialCount == 0 && keyCode == -7) {
            System.out.println("Right SoftKey Preesed: " + keyCode);
            ((MIDlet) GameMidlet.instance).notifyDestroyed();
            GameMidlet.instance.destroyApp(true);
        }
        // '*' resumes from the suspended state.
        if (keyCode == 42 && trialCount != 0) {
            softKeyToggle = !softKeyToggle;
            if (suspended) {
                resetKeys();
                suspended = false;
                return;
            }
        }
        // While not suspended, '*' and every other key are translated and passed on with both the
        // raw code and the bit.
        int gameAction = getGameAction(keyCode);
        setKeyState(gameAction);
        if (gameState != null) {
            gameState.onKeyPressed(keyCode, gameAction);
        }
    }

    public final void keyReleased(int keyCode) {
        clearKeyState(getGameAction(keyCode));
    }

    /**
     * With a zero trial count the loop is skipped, nothing is written and only the trial-expired
     * screen is drawn; otherwise the loop runs until stopRunning or showFatalError clears running.
     */
    public final void run()
    {
        try
        {
            long tick;
            int delay;

            if (gameState == null)
            {
                    gameState = new GameScreen();

            }
            if (trialCount != 0) {
                running = true;
            } else {

                running = false;
            }
            while (running) {
                tick = System.currentTimeMillis();
                if (isShown() && !suspended) {
                    // Deferred music starts here, so a track requested while suspended plays once
                    // the game is visible again.
                    if (pendingTrack >= 0) {
                        playMusic(pendingTrack, pendingLoopCount);
                        if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
                            pendingTrack = -1;
                        }
                    }
                    gameState.onUpdate();
                    flushFrame();
                } else if (shownFlag) {
                    shownFlag = false;
                    redrawOnly = true;
                    flushFrame();
                }
                // Aims for 65 ms per frame but sleeps at least 10 ms; a 40 ms frame sleeps 25, a
                // 60 ms frame sleeps 10.
                delay = 65 - (int) (System.currentTimeMillis() - tick);
                if (delay < 10) delay = 10;
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (Exception e) {
                    }
                }
            }

                // Decrease the remaining trial count and store it before quitting.
                if (GameMidlet.instance!=null && trialCount != 0) {
                    System.out.println("STOP HERE...");
                    // Only positive counts are decremented, so a negative count is written back
                    // unchanged.
                    if (trialCount > 0) {
                        trialCount -= 1;
                    }
                    System.out.println("Updating RS with # of Trial: " + trialCount);
                    // The new count is appended as another record, which becomes the newest one
                    // the constructor reads next launch.
                    recordStore = createStore(recordStoreName);
                    try {
                        int r1 = writeIntRecord(recordStore, trialCount);
                        System.out.println("r1 = " + r1);

                        int readValue = readIntRecord(recordStore, r1);
                        recordStore.closeRecordStore();
                        System.out.println("RS Vlaue = " + readValue);
                        System.out.println("Update Finshed...");
                    } catch (Exception e) {

                    }

                    ((MIDlet) GameMidlet.instance).notifyDestroyed();
                    GameMidlet.instance.destroyApp(true);

                }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            showFatalError(ex.toString());
        }


        // Reached after the loop ends or on a fatal error; a zero count draws the trial screen
        // whose soft keys keyPressed handles.
        if (trialCount == 0) {
            redrawOnly = false;
            renderFrame(getGraphics());
            flushGraphics();
        }
        stopMusic();
    }

    /**
     * Leaving this canvas sets skipHideNotify so the resulting hideNotify neither suspends the
     * game nor stops music.
     */
    public final void showDisplayable(Displayable disp) {
        if (disp == null)
            return;
        Displayable oldDisp = display.getCurrent();
        if (oldDisp != disp) {
            if (oldDisp == this)
                skipHideNotify = true;

            display.setCurrent(disp);
        }

    }

    /**
     * Keys are cleared and onShow runs before the state becomes current, so no earlier key leaks
     * into it.
     */
    public final void setGameState(Game st) {
        resetKeys();

        st.onShow();
        gameState = st;
    }

    /**
     * shownFlag asks run for one redraw, and the state's onShow runs again on every return to the
     * canvas.
     */
    protected final void showNotify() {
        shownFlag = true;
        skipHideNotify = false;
        resetKeys();

        if (gameState != null) {
            gameState.onShow();
        }
    }

    public static final void stopMusic() {
    try {
        if (currentPlayer != null) {
            currentPlayer.stop();
            currentPlayer = null;
            currentTrack = -1;
        }
    } catch (Exception e) {

    }
}

    /**
     * Plays nothing when the track is not loaded or setting 0 is off; a loop count of 0 becomes
     * -1, which loops without end.
     */
    public static final void playMusic(int id, int loopCount) {
    try {
        if (musicPlayers[id] == null) return;
        if (GameScreen.isSettingOn(0)) {
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer = null;
            }
            if (loopCount == 0) {
                loopCount = -1;
            }
            // While suspended the request is only stored, and run starts it after resume.
            if (suspended) {
                pendingTrack = id;
                pendingLoopCount = loopCount;
            } else {
                currentPlayer = musicPlayers[id];
                currentPlayer.setLoopCount(loopCount);
                currentPlayer.start();
                currentTrack = id;
                currentLoopCount = loopCount;
            }
        }
    } catch (Exception e) {
    }
}

    /**
     * Only record 1 is read, and the store must already exist.
     */
    public final byte[] readRecordBytes(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] result = rs.getRecord(1);
        rs.closeRecordStore();
        return result;
    }

    /**
     * Keeps the data in record 1, adding it when the store is empty and overwriting it otherwise.
     */
    public final void writeRecordBytes(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /**
     * Reads a big-endian int from the given record.
     */
    public static final int readIntRecord(RecordStore store, int recordId) {
        byte[] data = new byte[4];
        try {
            data = store.getRecord(recordId);
        } catch (Exception e) {
        }
        // If getRecord fails the zero-filled buffer remains and the result is 0.
        int value = data[0] & 0xff;
        value = (value << 8) + (data[1] & 0xff);
        value = (value << 8) + (data[2] & 0xff);
        value = (value << 8) + (data[3] & 0xff);
        return value;
    }

    /**
     * Appends a big-endian int as a new record and returns its id, or -1 on failure.
     */
    public static final int writeIntRecord(RecordStore store, int value) {
        // Stored most significant byte first; for example 3 becomes 0, 0, 0, 3.
        byte[] data = new byte[4];
        data[0] = (byte) (0xff & value >> 24);
        data[1] = (byte) (0xff & value >> 16);
        data[2] = (byte) (0xff & value >> 8);
        data[3] = (byte) (0xff & value >> 0);
        try {
            return store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Vibrates only when setting 1 is on, and any failure is ignored.
     */
    public static final void vibrate(int duration) {
        try {
            if (GameScreen.isSettingOn(1)) {
                GameCanvasMain.display.vibrate(duration);
            }
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Closing and clearing the slot frees the player; a later loadMusic for this id builds it
     * again.
     */
    public static final void releasePlayer(int id) {
    try {
        if (musicPlayers[id] != null) {
            if (currentPlayer == musicPlayers[id]) {
                currentPlayer = null;
                currentTrack = -1;
            }
            musicPlayers[id].stop();
            musicPlayers[id].close();
            musicPlayers[id] = null;
        }
    } catch (Exception e) {
    }
}

    /**
     * Draws with redrawOnly set, so only the loading screen or spinner is painted, then pushes the
     * buffer to the screen.
     */
    public final void flushFrame() {
        redrawOnly = true;
        renderFrame(getGraphics());
        flushGraphics();
    }

    /**
     * Stops the given track only if it is the one now playing.
     */
    public static final void stopTrack(int id) {
    try {
        if (currentPlayer == musicPlayers[id]) {
            currentPlayer.stop();
            currentPlayer = null;
            currentTrack = -1;
        }
    } catch (Exception e) {
    }
}


    /**
     * Opens the store, creating it when absent; names over 32 characters or any failure give null.
     */
    public static final RecordStore createStore(String name) {
        RecordStore store = null;
        if (name.length() > 32) {
            return null;
        }
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            store = null;
        }
        return store;
    }

    public final static int nextRandom() {
        return random.nextInt();
    }

    /**
     * The upper limit is excluded: randomInRange(3, 7) returns 3 to 6.
     */
    public static final int randomInRange(int lowerLimit, int upperLimit) {
        return lowerLimit + Math.abs(random.nextInt()) % (upperLimit - lowerLimit);
    }

    public static final int randomBelow(int limit) {
        // A zero limit returns 0 to avoid a modulo by zero.
        if (limit == 0) {
            return 0;
        }
        return randomInRange(0, limit);
    }




  /**
   * Opens without creating, so a missing store gives null; the constructor relies on that to
   * detect a first run.
   */
  public static final RecordStore openStore(String name) {
    RecordStore store = null;
    if (name.length() > 32) return null;
    try {
      store = RecordStore.openRecordStore(name, false);
    } catch (Exception e) {
      store = null;
    }
    return store;
  }

}
