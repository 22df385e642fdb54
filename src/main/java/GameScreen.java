/*
 * The in-game state and the start of the menu flow. The first update loads the pak, fonts, menu
 * art, the shared effect templates, settings and highscores, then shows the main menu. Menu choices
 * come back through handleEvent; the planet and character select run in PlanetScreen, which hands
 * back the chosen Player2 and calls showPauseMenu, whose first entry starts the level. A level file
 * holds object templates, spawn groups and a list of timed events (enemy spawns, dialogs, tooltips
 * and the boss); its scrolling background comes from MapLayer. Objects live in activeSprites and in
 * layers[team], and team 1 and team 2 objects that overlap hit each other. The level ends when the
 * boss has been removed, and the game ends when the player has no ship left.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Game {
    /**
     * Settings 0 sound and music, 1 vibration, 2 constant fire (read by Player2).
     */
    public static boolean[] settings = { true, true, false };
    /**
     * No upload server exists, so the highscore list never shows the upload key.
     */
    public static boolean highscoreUploadEnabled = false;
    /**
     * Set when the screen is smaller than the 176x208 layout, so world positions are scaled.
     */
    public static boolean smallScreen;
    /**
     * Highest level that may be chosen on the planet select; raised by finishing a level.
     */
    public static int highestLevel;
    public static int[] highscores = new int[5];
    public static byte[] highscoreLevels = new byte[5];
    public static byte[] highscorePlayers = new byte[5];

    public int screenWidth;
    public int screenHeight;
    public GameObject[] levelSprites;
    public GameObject[] cachedLevelSprites;
    public Sprite hitSparkSheet;
    public Sprite enemyShootSheet;
    public Sprite pickupSpark;
    public Vector activeSprites = new Vector();
    public Vector[] layers = { new Vector(), new Vector(), new Vector() };
    public GameObject[][] spawnSlots;
    public byte[] slotTypes;
    public byte[] groupDrops;
    /**
     * Number of members of each group spawned so far.
     */
    public int[] slotsFilled;
    public Player2 player;
    /**
     * The ship of the last level won; its score, ships and weapon level pass to the next ship.
     */
    public Player2 previous;
    public boolean pauseRequested;
    public boolean tutorialMode;
    public int currentLevel;
    public int difficulty;
    public MapLayer map;
    public Boss boss;
    /**
     * Level events as parallel arrays: tick, type, and up to four parameters.
     */
    public short[] eventTicks;
    public byte[] eventTypes;
    public short[][] eventParams;
    public int nextEvent;
    public int tick;
    public int scroll;
    /**
     * 0 loading, 1 menus, 2 playing, 3 level over.
     */
    public int state;
    public int musicTrack = 1;
    public String tooltip;
    public int tooltipTimer;
    public MenuScreen mainMenu;
    public MenuScreen pauseMenu;
    public MenuScreen settingsMenu;
    public MenuScreen endMenu;
    public MenuScreen scoresMenu;
    public Hashtable spriteCache = new Hashtable();

    public GameScreen() {
        this.screenWidth = this.width;
        this.screenHeight = this.height;
        smallScreen = this.width < 176 || this.height < 208;
        GameObject.gameScreen = this;
        Player2.canvas = Game.display;
    }

    public static final boolean isSettingOn(final int n) {
        return settings[n];
    }

    /**
     * Reveals (phase 0) or hides (phase 1) the image from the bottom up over total steps; kind 0 is
     * the only wipe, a vertical one.
     */
    public static final void drawWipe(final Graphics g, final int kind, final int step, final int total, final int phase, final Sprite2 image, final int x, final int y, final int w, final int h) {
        int shown = h * step / total;
        if (phase == 1) {
            shown = h - shown;
        }
        g.setClip(x, y + h - shown, w, shown);
        image.paint(g, x, y, 20);
    }

    public final void onUpdate() throws Exception {
        if (this.state == 0) {
            load();
        } else if (this.state == 2) {
            updateLevel();
        }
    }

    private final void load() throws Exception {
        Game.loadPak();
        GameCanvasMain.loadFonts();
        MenuScreen.loadIntroResources();
        MenuScreen.loadResources(this.width, this.height);
        Game.initSinTable();
        this.hitSparkSheet = new Sprite("spark");
        this.enemyShootSheet = new Sprite("shoot_flash");
        this.pickupSpark = new Sprite("pickup_spark");
        loadMap("effects.map", -1);
        this.cachedLevelSprites = this.levelSprites;
        try {
            final DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(Game.display.readRecordBytes("settings")));
            for (int i = 0; i < settings.length; ++i) {
                settings[i] = in.readBoolean();
            }
            highestLevel = in.readByte();
            for (int i = 0; i < highscores.length; ++i) {
                highscores[i] = in.readInt();
                highscoreLevels[i] = in.readByte();
                highscorePlayers[i] = in.readByte();
            }
        } catch (Exception e) {
            // no saved data yet: defaults stay
        }
        this.state = 1;
        setMusicTrack(1);
        GameCanvasMain.playMusic(1, -1);
        showMainMenu();
    }

    public final void save() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < settings.length; ++i) {
            out.writeBoolean(settings[i]);
        }
        out.writeByte(highestLevel);
        for (int i = 0; i < highscores.length; ++i) {
            out.writeInt(highscores[i]);
            out.writeByte(highscoreLevels[i]);
            out.writeByte(highscorePlayers[i]);
        }
        Game.display.writeRecordBytes("settings", bytes.toByteArray());
    }

    /**
     * Inserts the score in descending order and returns its rank, or -1 when it is too low.
     */
    public static final int addHighscore(final int score, final int level, final int playerIndex) {
        for (int i = 0; i < highscores.length; ++i) {
            if (score > highscores[i]) {
                System.arraycopy(highscores, i, highscores, i + 1, highscores.length - i - 1);
                System.arraycopy(highscoreLevels, i, highscoreLevels, i + 1, highscores.length - i - 1);
                System.arraycopy(highscorePlayers, i, highscorePlayers, i + 1, highscores.length - i - 1);
                highscores[i] = score;
                highscoreLevels[i] = (byte) level;
                highscorePlayers[i] = (byte) playerIndex;
                return i;
            }
        }
        return -1;
    }

    public final void showMainMenu() {
        this.mainMenu = new MenuScreen();
        this.mainMenu.setupOptionMenu(null, new String[] { getText(0), getText(1), getText(2), getText(3), getText(4), getText(5) }, this);
        Game.display.setGameState(this.mainMenu);
    }

    public final void showPauseMenu() {
        this.pauseMenu = new MenuScreen();
        String first = getText(6);
        if (this.map == null) {
            first = getText(7);
        } else {
            this.pauseMenu.subScreen = this;
            this.pauseMenu.subScreenActive = false;
            this.pauseMenu.setParentScreen(this, null);
            GameCanvasMain.stopMusic();
        }
        this.pauseMenu.setupOptionMenu(getText(12), new String[] { first, getText(1), getText(3), getText(8) }, this);
        Game.display.setGameState(this.pauseMenu);
    }

    private final void showText(final String title, final String body, final MenuScreen parent) {
        final MenuScreen box = new MenuScreen();
        box.setupTitledBox(title, body, 0, null);
        box.setParentScreen(parent, null);
        box.subScreen = parent.subScreen;
        box.subScreenActive = false;
        Game.display.setGameState(box);
    }

    private final void showSettings(final MenuScreen parent) {
        this.settingsMenu = new MenuScreen();
        this.settingsMenu.setupOptionMenu(getText(1), new String[] { getText(9), getText(10), getText(11) }, this);
        this.settingsMenu.setItemChecks(settings);
        this.settingsMenu.setParentScreen(parent, null);
        this.settingsMenu.subScreen = parent.subScreen;
        this.settingsMenu.subScreenActive = false;
        Game.display.setGameState(this.settingsMenu);
    }

    public final void showHighscores(final int selected) throws Exception {
        final String[] items = new String[highscores.length];
        final String[] values = new String[highscores.length];
        final Sprite2[] icons = new Sprite2[highscores.length];
        final Sprite2[] tiles = new Sprite("hs_icons").tiles[0];
        final String[] names = levelNames();
        for (int i = 0; i < items.length; ++i) {
            items[i] = (i + 1) + ". " + highscores[i];
            values[i] = names[highscoreLevels[i]];
            icons[i] = tiles[highscorePlayers[i]];
        }
        this.scoresMenu = new MenuScreen();
        this.scoresMenu.setupHeaderMenu(getText(2), getText(19), items, values, null, icons, tiles[0], true, selected, this);
        this.scoresMenu.setParentScreen(this.mainMenu, null);
        Game.display.setGameState(this.scoresMenu);
    }

    public final String[] levelNames() {
        final String[] names = new String[9];
        for (int i = 0; i < names.length; ++i) {
            names[i] = getText(80 + i);
        }
        return names;
    }

    public final void setMusicTrack(final int track) {
        this.musicTrack = track;
        GameCanvasMain.loadMusic(track);
    }

    public final void handleEvent(final MenuScreen menu, final int index, final String label, final byte type) throws Exception {
        if (type != 0) {
            return;
        }
        if (menu == this.mainMenu) {
            switch (index) {
                case 0:
                    new PlanetScreen(this, (byte) 1, this.mainMenu);
                    break;
                case 1:
                    showSettings(this.mainMenu);
                    break;
                case 2:
                    showHighscores(-1);
                    break;
                case 3:
                    showText(getText(3), getFormattedText(13, true), this.mainMenu);
                    break;
                case 4:
                    showText(getText(4), getText(14), this.mainMenu);
                    break;
                default:
                    Game.display.stopRunning();
                    break;
            }
        } else if (menu == this.pauseMenu) {
            switch (index) {
                case 0:
                    if (this.map == null) {
                        startLevel();
                    } else {
                        Game.display.setGameState(this);
                    }
                    break;
                case 1:
                    showSettings(this.pauseMenu);
                    break;
                case 2:
                    showText(getText(3), getFormattedText(13, true), this.pauseMenu);
                    break;
                default:
                    unloadLevel();
                    this.player = null;
                    this.previous = null;
                    setMusicTrack(1);
                    GameCanvasMain.playMusic(1, -1);
                    showMainMenu();
                    break;
            }
        } else if (menu == this.settingsMenu) {
            // MenuScreen has already flipped the checkbox.
            settings[index] = menu.itemChecked[index];
            save();
            if (index == 0) {
                if (settings[0]) {
                    GameCanvasMain.playMusic(this.musicTrack, -1);
                } else {
                    GameCanvasMain.stopMusic();
                }
            }
        } else if (menu == this.endMenu) {
            if (this.player.lives < 0 || this.currentLevel == 8) {
                final int rank = addHighscore(this.player.score, this.currentLevel, this.difficulty);
                save();
                unloadLevel();
                this.player = null;
                this.previous = null;
                setMusicTrack(1);
                GameCanvasMain.playMusic(1, -1);
                showMainMenu();
                showHighscores(rank);
            } else {
                new PlanetScreen(this, (byte) 1, this.mainMenu);
            }
        }
    }

    /**
     * A back key or the right soft key during play opens the pause menu.
     */
    public final void onKeyPressed(final int keyCode, final int gameAction) {
        if (this.state == 2 && (gameAction == GameCanvasMain.backSoftKey || gameAction == GameCanvasMain.confirmSoftKey)) {
            this.pauseRequested = true;
        }
    }

    /**
     * Runs when the canvas is shown again while this state is current, after a suspend; a level in
     * play then pauses. When a menu hands control back, the level music resumes instead.
     */
    public final void onShow() {
        if (this.state != 2) {
            return;
        }
        if (Game.display.gameState == this) {
            this.pauseRequested = true;
        } else {
            GameCanvasMain.playMusic(this.musicTrack, -1);
        }
    }

    /**
     * Reads object templates into levelSprites. Each template names its sprite and gives team,
     * layer, kind, hp, attack, edge flags, drop count, sub kind, anchor index, anchor flag, kept
     * flag, start script, the scripts with their successors, and child template indices. A mapNum
     * of 0 or more also reads the spawn groups and the level events, and loads that MapLayer map.
     */
    public final void loadMap(final String name, final int mapNum) throws Exception {
        final DataInputStream in = new DataInputStream(Game.openStream(name));
        this.levelSprites = new GameObject[in.readUnsignedByte()];
        final byte[][] childIndices = new byte[this.levelSprites.length][];
        for (int i = 0; i < this.levelSprites.length; ++i) {
            final GameObject t = new GameObject();
            this.levelSprites[i] = t;
            final String spriteName = in.readUTF();
            Sprite sprite = (Sprite) this.spriteCache.get(spriteName);
            if (sprite == null) {
                sprite = new Sprite(spriteName);
                this.spriteCache.put(spriteName, sprite);
            }
            t.sprite = new Sprite(sprite);
            t.team = in.readByte();
            t.layer = in.readByte();
            t.kind = in.readByte();
            t.hp = in.readShort();
            t.attack = in.readByte();
            t.boundaryFlags = in.readByte();
            t.spawnCount = in.readByte();
            t.subKind = in.readByte();
            t.animIndex = in.readByte();
            t.anchor = in.readByte();
            t.kept = in.readBoolean();
            t.startTask = in.readByte();
            final int scripts = in.readUnsignedByte();
            t.scripts = new byte[scripts][];
            t.nextIndex = new byte[scripts];
            t.chainFlags = new byte[scripts];
            for (int j = 0; j < scripts; ++j) {
                t.nextIndex[j] = in.readByte();
                t.chainFlags[j] = in.readByte();
                in.readFully(t.scripts[j] = new byte[in.readUnsignedByte()]);
            }
            childIndices[i] = new byte[in.readUnsignedByte()];
            in.readFully(childIndices[i]);
        }
        // Children may name later templates, so they are joined once all are read.
        for (int i = 0; i < this.levelSprites.length; ++i) {
            this.levelSprites[i].children = new GameObject[childIndices[i].length];
            for (int j = 0; j < childIndices[i].length; ++j) {
                this.levelSprites[i].children[j] = this.levelSprites[childIndices[i][j] & 0xFF];
            }
        }
        if (mapNum >= 0) {
            final int groups = in.readUnsignedByte();
            this.spawnSlots = new GameObject[groups][];
            this.slotTypes = new byte[groups];
            this.groupDrops = new byte[groups];
            this.slotsFilled = new int[groups];
            for (int i = 0; i < groups; ++i) {
                this.spawnSlots[i] = new GameObject[in.readUnsignedByte()];
                this.slotTypes[i] = in.readByte();
                this.groupDrops[i] = in.readByte();
            }
            final int events = in.readUnsignedShort();
            this.eventTicks = new short[events];
            this.eventTypes = new byte[events];
            this.eventParams = new short[events][4];
            for (int i = 0; i < events; ++i) {
                this.eventTicks[i] = in.readShort();
                this.eventTypes[i] = in.readByte();
                for (int j = 0; j < 4; ++j) {
                    this.eventParams[i][j] = in.readShort();
                }
            }
            if (this.map == null) {
                this.map = new MapLayer(this);
            }
            this.map.loadMap(mapNum);
        }
        in.close();
    }

    /**
     * True once every slot of the group has been given an object.
     */
    public final boolean isSlotFull(final int group) {
        return this.slotsFilled[group] >= this.spawnSlots[group].length;
    }

    public final void queueSprite(final GameObject o) {
        if (!this.activeSprites.contains(o)) {
            this.activeSprites.addElement(o);
            this.layers[o.team].addElement(o);
        }
    }

    /**
     * Takes a removed object out of the lists at once, so homing commands stop following it.
     */
    public final void addPendingSprite(final GameObject o) {
        this.activeSprites.removeElement(o);
        for (int i = 0; i < this.layers.length; ++i) {
            this.layers[i].removeElement(o);
        }
    }

    /**
     * Updates every object present at the start of the call, then lets overlapping team 1 and team
     * 2 objects hit each other. Two shots never collide, and hidden objects other than the
     * blinking player are skipped.
     */
    public final void updateSprites() throws Exception {
        final GameObject[] list = new GameObject[this.activeSprites.size()];
        this.activeSprites.copyInto(list);
        for (int i = 0; i < list.length; ++i) {
            if (!list[i].removed) {
                list[i].update();
            }
        }
        final GameObject[] friends = new GameObject[this.layers[1].size()];
        this.layers[1].copyInto(friends);
        final GameObject[] foes = new GameObject[this.layers[2].size()];
        this.layers[2].copyInto(foes);
        for (int i = 0; i < friends.length; ++i) {
            final GameObject a = friends[i];
            for (int j = 0; j < foes.length && !a.removed; ++j) {
                final GameObject b = foes[j];
                if (!b.removed && (a.layer != 1 || b.layer != 1) && (a.sprite.isVisible() || a instanceof Player2) && b.sprite.isVisible() && a.sprite.intersects(b.sprite, false)) {
                    a.onHit(b);
                    b.onHit(a);
                }
            }
        }
    }

    public final void drawSprites(final Graphics g) {
        for (int i = 0; i < this.activeSprites.size(); ++i) {
            ((GameObject) this.activeSprites.elementAt(i)).paint(g);
        }
    }

    public final void unloadLevel() {
        this.activeSprites = new Vector();
        for (int i = 0; i < this.layers.length; ++i) {
            this.layers[i] = new Vector();
        }
        this.map = null;
        this.boss = null;
        this.state = 1;
        this.tooltip = null;
    }

    public final void startLevel() throws Exception {
        Game.display.setGameState(enter(null));
        unloadLevel();
        this.tutorialMode = this.currentLevel == 0;
        loadMap("level" + this.currentLevel + ".map", this.currentLevel);
        this.tick = 0;
        this.nextEvent = 0;
        this.scroll = this.screenHeight;
        this.map.setScroll(this.scroll);
        this.player.locked = false;
        this.player.reset(true);
        if (this.previous != null) {
            this.player.score = this.previous.score;
            this.player.lives = this.previous.lives;
        }
        this.player.setLevel(this.previous != null ? this.previous.level : 0);
        this.player.copyTasks(this.player.partTemplates[1]);
        this.player.moveTo(0, 0);
        this.player.moveAnchored(this.screenWidth / 2, this.screenHeight, 33, true);
        this.player.spawn();
        exit();
        setMusicTrack(2 + this.currentLevel / 3);
        this.state = 2;
        Game.display.setGameState(this);
    }

    /**
     * Opens the dialog of the next pending dialog event over the level; false when none is due.
     */
    public final boolean tryStartCutscene() throws Exception {
        if (this.state != 2 || this.nextEvent >= this.eventTypes.length || this.eventTypes[this.nextEvent] != 1 || this.eventTicks[this.nextEvent] > this.tick) {
            return false;
        }
        final MenuScreen dialog = new MenuScreen();
        dialog.subScreen = this;
        dialog.startDialog(getFormattedText(this.eventParams[this.nextEvent][0], true), this.width, null);
        dialog.setAnchor(0, this.height - MenuScreen.tooltipsAtlas.height, 32);
        dialog.setParentScreen(this, null);
        dialog.setActionEnabled((byte) 1, false);
        ++this.nextEvent;
        Game.display.setGameState(dialog);
        return true;
    }

    private final void updateLevel() throws Exception {
        if (this.pauseRequested) {
            this.pauseRequested = false;
            showPauseMenu();
            return;
        }
        ++this.tick;
        if (this.scroll < this.map.rows * 24) {
            this.map.setScroll(++this.scroll);
        } else {
            this.map.setScroll(this.scroll);
        }
        this.map.updateEffects();
        while (this.nextEvent < this.eventTypes.length && this.eventTicks[this.nextEvent] <= this.tick) {
            final short[] p = this.eventParams[this.nextEvent];
            switch (this.eventTypes[this.nextEvent]) {
                case 0: {
                    final GameObject enemy = new GameObject(this.levelSprites[p[0]]);
                    if (p[3] >= 0) {
                        enemy.groupId = p[3];
                        this.spawnSlots[p[3]][this.slotsFilled[p[3]]++] = enemy;
                    }
                    enemy.moveTo(0, 0);
                    enemy.moveAnchored(p[1] * this.screenWidth / 176, p[2] * this.screenHeight / 208, 3, true);
                    enemy.spawn();
                    break;
                }
                case 1:
                    tryStartCutscene();
                    return;
                case 2:
                    this.tooltip = getFormattedText(p[0], true);
                    this.tooltipTimer = p[1];
                    break;
                default: {
                    loadMap("boss" + p[0] + ".map", -1);
                    this.boss = new Boss((byte) p[0], this.levelSprites);
                    this.boss.moveTo(0, 0);
                    this.boss.moveAnchored(this.screenWidth / 2, 0, 3, true);
                    this.boss.spawn();
                    setMusicTrack(5 + this.currentLevel / 3);
                    GameCanvasMain.playMusic(this.musicTrack, -1);
                    break;
                }
            }
            ++this.nextEvent;
        }
        updateSprites();
        if (this.tooltipTimer > 0 && --this.tooltipTimer == 0) {
            this.tooltip = null;
        }
        final boolean over = this.player.lives < 0 && this.player.mode == 2 && this.player.delay == 0;
        if (over || (this.boss != null && this.boss.removed)) {
            endLevel(!over);
        }
    }

    /**
     * A won level unlocks the next one; the text box shows the score, and its confirm leads on
     * through handleEvent.
     */
    public final void endLevel(final boolean won) throws Exception {
        this.state = 3;
        GameCanvasMain.stopMusic();
        int text = 16;
        int track = 9;
        if (won) {
            if (this.currentLevel >= highestLevel && this.currentLevel < 8) {
                highestLevel = this.currentLevel + 1;
            }
            save();
            this.previous = this.player;
            text = this.currentLevel == 8 ? 17 : 15;
            track = this.currentLevel == 8 ? 8 : 13;
        } else {
            this.player.lives = -1;
        }
        setMusicTrack(track);
        GameCanvasMain.playMusic(track, 1);
        this.endMenu = new MenuScreen();
        this.endMenu.setupTitledBox(null, formatWith(text, "" + this.player.score), 0, this);
        this.endMenu.setActionEnabled((byte) 0, true);
        this.endMenu.subScreen = this;
        Game.display.setGameState(this.endMenu);
    }

    /**
     * Paints the level: background and tiles, objects, then the score, ships left, shield energy
     * and any tooltip.
     */
    public final void paint(final Graphics g) {
        if (this.map == null) {
            g.setColor(0);
            g.fillRect(0, 0, this.width, this.height);
            return;
        }
        this.map.draw(g);
        drawSprites(g);
        GameCanvasMain.drawAlignedText(g, "" + this.player.score, this.width - 2, 2, 1, 24);
        GameCanvasMain.drawAlignedText(g, "" + Math.max(this.player.lives, 0), 2, 2, 0, 20);
        g.setColor(0x3be3ff);
        g.fillRect(2, 4 + GameCanvasMain.getCharHeight((byte) 0), this.player.health * 30 / 100, 3);
        if (this.tooltip != null) {
            drawSlide(g, this.width, 0, GameCanvasMain.smallFontLine * 2, 0, 20, this.tooltipTimer, 0, 1);
            g.setColor(0xffffff);
            g.setFont(GameCanvasMain.smallFont);
            GameCanvasMain.drawSystemText(g, this.tooltip, this.width / 2, this.height - GameCanvasMain.smallFontLine, 17);
        }
    }

    /**
     * Fills the band of width w from x, h pixels high and ending at the bottom edge, with a dark
     * backdrop whose stripes scroll with ticks, speedX and speedY pixels a tick. fade runs 0..20
     * and blends the stripes in from black; kind 0 is the only backdrop.
     */
    public final void drawSlide(final Graphics g, final int w, final int x, final int h, final int kind, final int fade, final int ticks, final int speedX, final int speedY) {
        final int top = this.height - h;
        g.setClip(x, top, w, h);
        g.setColor(0x001a33);
        g.fillRect(x, top, w, h);
        g.setColor(blendColor(0, 0x0098b3, fade, 20));
        final int offsetX = ticks * speedX % 16;
        final int offsetY = ticks * speedY % 16;
        for (int i = -16; i < w + h; i += 16) {
            g.drawLine(x + i + offsetX, top + offsetY - 16, x + i + offsetX - h - 16, top + h + offsetY);
        }
        g.setClip(0, 0, this.width, this.height);
    }
}
