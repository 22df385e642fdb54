/*
 * Runs menu, text-box, dialog and list screens from one object whose mode byte picks the layout: a
 * setup method fills the list, box or dialog fields and sets mode, onUpdate turns key presses into
 * cursor, scroll and typewriter changes and into handleEvent calls on the listener, and
 * paint draws the matching layout. The static atlases and images are shared by every
 * instance, and loadResources or loadIntroResources must fill them before a setup or a draw reads
 * them. Behind most modes a wireframe globe and a scrolling grid animate: advanceRotation turns
 * phase counters into angles, updateProjection projects the precomputed sphere points, and
 * drawSphere and drawGrid paint them. When a subScreen is set it is drawn in place of that
 * background, and while subScreenActive is true it is also updated in place of it.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// Shared runtime of most UI-driven screens.
public final class MenuScreen extends Game {

	// Margins grow on screens that are at least 320 pixels high.
	public static final int topMargin = (GameCanvasMain.screenHeight >= 320) ? 10 : 6;
	/**
	 * edgeMargin insets text-box contents and list labels from the box or screen edge; topMargin
	 * spaces the title and header rows.
	 */
	public static final int edgeMargin = (GameCanvasMain.screenHeight >= 320) ? 10 : 6;

	// =========================================================
	// INTRO SPHERE
	// =========================================================
	public static int angleX;
	/**
	 * Rotation angles in whole degrees, 0 to 359, which advanceRotation takes from the phase
	 * counters by dropping their low 8 bits.
	 */
	public static int angleY;
	public static int angleZ;
	/**
	 * Phase counters hold degrees times 256 and wrap at 0x16800, which is 360 × 256. phaseX starts
	 * at 15 degrees and phaseZ at 340, and only phaseY is advanced.
	 */
	public static int phaseX = 0x0f00;
	public static int phaseY = 0;
	public static int phaseZ = 0x15400;
	/**
	 * Screen size given to initSphere; drawSphere skips a line only when both its ends lie past
	 * these right or bottom limits.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Half of the screen size; updateProjection uses these as the projection scale and as the
	 * screen position of the projected origin.
	 */
	public static int globeCenterX;
	public static int globeCenterY;

	/**
	 * sphereTable[lat][lon] holds the x, y and z of a unit-sphere point, scaled so that 1024 is
	 * one.
	 */
	public static int[][][] sphereTable;
	/**
	 * Screen x and y of each sphereTable point, rewritten by every updateProjection call and read
	 * by drawSphere.
	 */
	public static int[][][] projectedPoints;

	/**
	 * Grid scroll offsets in pixels; drawGrid takes them modulo the grid step, so they may grow
	 * without bound or go negative.
	 */
	public static int bgOffsetX;

	public static int bgOffsetY;

	/**
	 * Remaining vertical grid slide: set to plus or minus one font line when the vertical cursor
	 * moves, and eased back to zero by advanceScroll.
	 */
	public static int slideDelta;

	/**
	 * How far the grid reveal has reached, in pixels: onShow sets it to 0, advanceScroll grows it
	 * each update, and drawGrid stops its lines at this value.
	 */
	public int clipHeight;

	// =========================================================
	// INTRO RESOURCES
	// =========================================================
	public static Sprite tooltipsAtlas;
	/**
	 * Only loadResources sets the tooltip, panel border and arrow atlases; logoIcon and the two ui
	 * atlases are set by either load method, and the intro images only by loadIntroResources.
	 */
	public static Sprite tooltipsPanel;
	public static Sprite panelBorder;
	public static Sprite arrowAtlas;
	public static Sprite2 logoIcon;
	public static Sprite ui2Atlas;
	public static Sprite uiAtlas;
	public static Sprite2 introBackground;
	public static Sprite2 introPlanet;

	/**
	 * Locale code of the chosen language; it keeps the empty default when entry 0 is picked in the
	 * language menu.
	 */
	public static String currentFile = "";

	/**
	 * Vertical position of the horizontal menu row, three quarters of the screen height:
	 * loadResources computes h * 156 / 208, so 320 gives 240. setupHeaderMenu also ends its list
	 * area here.
	 */
	public static int layoutY;

	// =========================================================
	// SCREEN MODE / STATE
	// =========================================================
	// 0 = horizontal menu, 1 = vertical menu, 2 = paged text,
	// 3 = dialog, 4 = scrolling icon list.
	public byte mode;

	/**
	 * Input is ignored while state is 0, 2 or 3, though the background still animates; onShow sets
	 * it back to 1.
	 */
	public byte state = 1;

	/**
	 * Index 0 shows the confirm bar and allows the confirm keys, and index 1 shows the back bar
	 * and allows the back key; paint and onUpdate both read these.
	 */
	public boolean[] actionEnabled = { false, false };

	/**
	 * Receives handleEvent with type 0 on confirm or at the end of a dialog, 1 on back, and 2 or 3
	 * when the horizontal cursor moves back or forward.
	 */
	public Game listener;

	/**
	 * If non-null, this screen is restored through Game.display together with its displayable when
	 * back is pressed or the last dialog page closes.
	 */
	public Game parentScreen;

	public Displayable displayable;

	/**
	 * When set, paint draws it in place of this screen's background, and while
	 * subScreenActive is true onUpdate updates it instead of advancing the globe; showDialog
	 * clears that flag.
	 */
	public Game subScreen;

	public boolean subScreenActive = true;

	// =========================================================
	// LIST STATE
	// =========================================================
	public String[] titleLines;

	/**
	 * List items, or the wrapped lines of the text box in modes 2 and 3.
	 */
	public String[] itemLabels;

	public int itemCount;

	/**
	 * Selected item; in mode 0 it wraps around both ends, and in mode 1 it wraps to the other end
	 * and moves firstVisible with it.
	 */
	public int cursorIndex;

	/**
	 * Index of the first item or text line drawn; visibleCount says how many fit.
	 */
	public int firstVisible;

	public int visibleCount;

	public int rowHeight;

	/**
	 * Y of the first list row once the rows are centred in the space left by the title and the
	 * bars.
	 */
	public int firstItemY;

	/**
	 * Checkbox state per item, null when the list has no checkboxes; confirming an item flips its
	 * entry before the listener is told.
	 */
	public boolean[] itemChecked;

	/**
	 * Counts up from 0 to 10 and back down while blinkOn tracks the direction; drawItemRow uses it
	 * to pulse the highlighted row.
	 */
	public int blinkTimer;

	public boolean blinkOn = true;

	/**
	 * When false, the horizontal menu ignores its move keys, while confirm and back still work.
	 */
	public boolean navigable = true;

	// =========================================================
	// HORIZONTAL MENU
	// =========================================================
	public Sprite2[] rowIcons;

	/**
	 * Optional images drawn centred over each horizontal slot; null entries are skipped.
	 */
	public Sprite2[] rowOverlays;

	/**
	 * Number of slots drawn in the horizontal row, kept odd so that the cursor slot sits in the
	 * middle.
	 */
	public int visibleSlots;

	/**
	 * X of the first full slot, one slot width left of the side margin, so that a partly visible
	 * slot fills the gap.
	 */
	public int slotStartX;

	/**
	 * Pixel shift of the horizontal row while it slides after a move; onUpdate halves it toward
	 * zero, and advanceRotation and advanceScroll use it to speed the globe and drift the grid.
	 */
	public int scrollOffset;

	/**
	 * yOffset and rightArrowOffset are set to 1 by a back or forward move and cleared on the next
	 * update, so the left or right arrow drops by one pixel for one frame.
	 */
	public int yOffset;

	public int rightArrowOffset;

	// =========================================================
	// HEADER MENU
	// =========================================================
	public String headerText;

	/**
	 * headerIcon is painted beside the header text, and the text moves left by half the icon width
	 * to make room for it.
	 */
	public Sprite2 headerIcon;

	/**
	 * Twice the header icon width after setup; while it is positive, each mode-4 update replaces
	 * it with half its value, at least 1, and paint adds it to the icon's x.
	 */
	public int iconPadding;

	public Sprite2[] itemIcons;

	/**
	 * Value text drawn at the right of each header-list row, just left of the keyIcon column.
	 */
	public String[] rightLabels;

	public Sprite2 keyIcon;

	/**
	 * Paints keyIcon on the first row only; setupHeaderMenu forces it off when highscore upload is
	 * disabled.
	 */
	public boolean showKeyIcon;

	/**
	 * The row marked with text entry 51 in the left column.
	 */
	public int selectedIndex;

	// =========================================================
	// TEXT BOX
	// =========================================================
	public int boxX;

	/**
	 * Top-left corner of the text box frame, set by setAnchor from an anchor point and the box
	 * size.
	 */
	public int boxY;

	public int boxWidth;

	public int boxHeight;

	/**
	 * Offset from boxY to the first text line, chosen so the visible lines are centred vertically.
	 */
	public int textY;

	/**
	 * scrollPos counts up each update in modes 2 and 3 and restarts at minus scrollRange, an
	 * eighth of the box height, once it reaches boxHeight.
	 */
	public int scrollRange;

	public int scrollPos;

	/**
	 * Flipped on every update in modes 2 and 3, so the dialog's block cursor blinks every other
	 * update.
	 */
	public boolean cursorVisible;

	// =========================================================
	// DIALOG DATA
	// =========================================================
	public String[] dialogTexts;

	/**
	 * Single-digit dialog type for each page, used to pick that page's icon from dialogIcons.
	 */
	public byte[] dialogTypes;

	/**
	 * Icons indexed by dialog type, with room for types 0 to 4; each type is loaded once.
	 */
	public Sprite2[] dialogIcons;

	/**
	 * Full dialog box width given to startDialog; text wraps in this width less the icon width.
	 */
	public int dialogX;

	public int dialogIndex;

	// cached dialog type
	public int dialogType;

	/**
	 * 1 while the icon wipe runs over 16 updates, 0 while the page is shown and waits for the
	 * confirm key, 2 until the next update moves to the next page or ends the dialog.
	 */
	public int dialogPhase;

	/**
	 * typeIndex characters of line typeLine have been typed; lines after typeLine stay hidden.
	 */
	public int typeIndex;

	public int typeLine;

	/**
	 * Counts the wipe updates up to 16; a type-ahead press sets it straight to 16.
	 */
	public int typeTimer;

	/**
	 * Splits the script at each backslash-d marker followed by one digit: the digit is the page's
	 * type, and the text up to the next marker, or to the end, is the page. Text before the first
	 * marker is dropped. For example, \d1Hello\d2Bye gives types 1 and 2 with the pages Hello and
	 * Bye. One icon is loaded per distinct type, and then page 0 opens.
	 */
	public final void startDialog(String script, int width, Game parent) throws Exception {
		listener = parent;

		this.dialogX = width;
		String[] messages = new String[10];
		byte[] types = new byte[10];

		int index = 0;
		int pos = 0;
		int prev;

		while (true) {
			prev = pos;
			// The Java literal is two characters, a backslash and d, searched as plain text; pos +
			// 2 is the type digit, and pos += 3 moves past the whole marker.
			if ((pos = script.indexOf("\\d", prev)) == -1) {
				break;
			}

			// The first marker only opens a page; each later marker closes the previous one.
			if (index > 0) {
				messages[index - 1] = script.substring(prev, pos);
			}

			types[index++] = (byte) Integer.parseInt("" + script.charAt(pos + 2));
			pos += 3;
		}

		// store final message if dialog syntax was used
		if (index > 0) {
			// prev points just past the last marker, so the final page runs to the end of the
			// script.
			messages[index - 1] = script.substring(prev);
		}

		dialogTypes = new byte[index];
		dialogTexts = new String[index];

		// Trims the fixed ten-slot buffers to the pages actually found.
		System.arraycopy(messages, 0, dialogTexts, 0, index);
		System.arraycopy(types, 0, dialogTypes, 0, index);

		dialogIcons = new Sprite2[5];

		for (int i = 0; i < index; i++) {
			byte type = types[i];

			if (dialogIcons[type] == null) {
				dialogIcons[type] = new Sprite2("dialog" + type);
			}
		}

		showDialog(0);
	}

	/**
	 * Builds the mode-4 scrolling table: a title bar, a header line with an optional icon, then
	 * rows of key marker, icon, label and right-hand value. Both action bars are switched off, so
	 * the listener hears nothing from this mode; only the scroll keys act.
	 */
	public final void setupHeaderMenu(String title, String subtitle, String[] items, String[] valuesLeft,
			Sprite2 headerIcon, Sprite2[] itemIcons, Sprite2 keyIcon, boolean showKeyIconNext, int selectedIndex, Game callback) {
		listener = callback;
		titleLines = new String[] { title };
		headerText = subtitle;
		this.headerIcon = headerIcon;
		this.itemIcons = itemIcons;
		this.keyIcon = keyIcon;
		this.showKeyIcon = showKeyIconNext;
		this.selectedIndex = selectedIndex;
		rightLabels = valuesLeft;
		itemLabels = items;

		if (!GameScreen.highscoreUploadEnabled) {
			this.showKeyIcon = false;
		}

		itemCount = items.length;

		// Height of the title line plus the header line, each with a top margin.
		int topHeight = (GameCanvasMain.smallFontLine + topMargin) * 2;
		// The space from layoutY down to the bottom is kept free, so the rows fit between the
		// header and layoutY less the ui atlas height; this needs layoutY and uiAtlas from the
		// load methods.
		int bottomHeight = height - layoutY;
		int availableHeight = height - uiAtlas.height - topHeight - bottomHeight;

		rowHeight = GameCanvasMain.smallFontLine;
		if (itemIcons != null) {
			// Row height follows the first icon only, so all icons are taken to share its height.
			rowHeight = Math.max(itemIcons[0].getHeight(), rowHeight);
		}

		// Clamped to 1..itemCount: at least one row is shown even if it overflows, and never more
		// rows than there are items. Example: 100 free pixels with 14-pixel rows give 7.
		visibleCount = availableHeight / rowHeight;

		if (visibleCount > itemCount) {
			visibleCount = itemCount;
		} else if (visibleCount <= 0) {
			visibleCount = 1;
		}

		// Centres the visible rows in the free space; with 100 pixels and 7 rows of 14, firstItemY
		// is topHeight + 1.
		firstItemY = topHeight + (availableHeight - visibleCount * rowHeight) / 2;

		if (headerIcon != null) {
			iconPadding = headerIcon.getWidth() << 1;
		}

		actionEnabled[0] = false;
		actionEnabled[1] = false;

		mode = 4;
	}

	// ---------------------------------------------------------
	// INTRO ASSETS
	// ---------------------------------------------------------
	// Loads the logo, the UI atlases and the intro artwork.
	public static final void loadIntroResources() throws Exception {
		// The logo doubles as the loaded flag, so repeated calls load nothing.
		if (logoIcon == null) {
			logoIcon = new Sprite2("logo");
			ui2Atlas = new Sprite("ui2");
			uiAtlas = new Sprite("ui");
			introBackground = new Sprite2("intro_bg");
			introPlanet = new Sprite2("intro_planet");
		}
	}

	public static final void loadResources(int w, int h) throws Exception {
		// arrowAtlas marks the loaded state; logoIcon and the ui atlases are loaded again here
		// even if loadIntroResources already set them.
		if (arrowAtlas == null) {
			tooltipsAtlas = new Sprite("tooltips");
			tooltipsPanel = new Sprite("tooltips_panel");
			panelBorder = new Sprite("panel_border");
			arrowAtlas = new Sprite("arrows");
			logoIcon = new Sprite2("logo");
			ui2Atlas = new Sprite("ui2");
			uiAtlas = new Sprite("ui");

			// Also builds the globe point table and sets layoutY, which the menu setups read.
			initSphere(w, h);
			layoutY = (h * 156) / 208;
		}
	}

	/**
	 * Fills sphereTable with a 9 by 9 grid of points: latitudes 0, 22, ..., 176 and longitudes
	 * 180, 140, ..., -140 degrees. Index 1 is sin(lat), and indexes 0 and 2 are sin(lon) and
	 * cos(lon) times cos(lat), so each point lies one unit from the centre when sin and cos share
	 * the 1024 scale. The table must be built before the first updateProjection.
	 */
	public static final void initSphere(int w, int h) {
		// build sin/cos lookup used by the intro globe
		Game.initSinTable();

		screenWidth = w;
		screenHeight = h;
		globeCenterX = w >> 1;
		globeCenterY = h >> 1;

		sphereTable = new int[9][9][3];
		projectedPoints = new int[9][9][2];

		int latIndex = 0;
		for (int lat = 0; lat <= 180; lat += 22) {
			int ringRadius = fixedMul(1024, Game.sin(lat));
			short latCos = Game.cos(lat);

			int lonIndex = 0;
			for (int lon = 180; lon > -180; lon -= 40) {
				sphereTable[latIndex][lonIndex][0] = fixedMul(Game.sin(lon), latCos);
				sphereTable[latIndex][lonIndex][1] = ringRadius;
				sphereTable[latIndex][lonIndex][2] = fixedMul(Game.cos(lon), latCos);
				lonIndex++;
			}
			latIndex++;
		}
	}

	/**
	 * Lays out the mode-0 carousel. Slots overlap by 11 pixels, so each one advances
	 * ui2Atlas.width - 11. Example: a 240-pixel width and a 61-pixel atlas give slotWidth 50; 229
	 * / 50 = 4, made odd as 3; the margin (229 - 150) / 2 = 39 is non-zero, so a partial slot is
	 * added on each side for 5 slots, and slotStartX = 39 - 50 = -11. Both action bars are
	 * enabled.
	 */
	public final void setupHorizontalMenu(String title, String[] items, Sprite2[] icons, Game callback) {
		listener = callback;
		itemLabels = items;
		rowIcons = icons;

		// Labels take priority; with items null, the count comes from icons.
		if (items != null) {
			itemCount = items.length;
		} else {
			itemCount = icons.length;
		}

		int slotWidth = ui2Atlas.width - 11;

		// odd slot count keeps the selection centred
		visibleSlots = (width - 11) / slotWidth;
		if (visibleSlots % 2 == 0) {
			visibleSlots--;
		}

		int margin = (width - 11 - visibleSlots * slotWidth) / 2;
		if (margin != 0) {
			visibleSlots += 2;
		}

		slotStartX = margin - slotWidth;

		actionEnabled[0] = true;
		actionEnabled[1] = true;

		mode = 0;
	}

	/**
	 * Wraps message into mode-2 lines within the box less both edge margins, fits as many whole
	 * lines as the inner height allows, and centres them. The box position comes separately from
	 * setAnchor.
	 */
	public final void setupTextBox(String title, String message, int boxWidth, int boxHeight, Game listener) {
		this.listener = listener;
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
		rowHeight = GameCanvasMain.smallFontLine;

		int width = this.boxWidth - edgeMargin - edgeMargin;
		int height = this.boxHeight - edgeMargin - edgeMargin;

		itemLabels = Game.wrapText(message, width, GameCanvasMain.smallFont);

		visibleCount = height / rowHeight;

		if (visibleCount > itemLabels.length) {
			visibleCount = itemLabels.length;
		}

		// The centring includes the space below the baseline of the last row. Example: a 100-pixel
		// box, 6-pixel margins, 14-pixel rows and a baseline of 11 give 6 lines and textY = (100 -
		// 84 + 3) / 2 = 9.
		int baselineGap = rowHeight - GameCanvasMain.smallFontBaseline;
		textY = (boxHeight - visibleCount * rowHeight + baselineGap) / 2;

		scrollRange = this.boxHeight / 8;

		mode = 2;
	}

	/**
	 * Sizes a text box to the width less both edge margins. A positive lineCount fits the box to
	 * that many lines; otherwise the box fills the height below the logo, capped at four fifths of
	 * the screen.
	 */
	public final void setupTitledBox(String title, String body, int lineCount, Game listener) {
		int padding = 0;

		if (logoIcon != null) {
			// The logo is painted a quarter of its height below the top, so the padding reaches to
			// where the logo ends.
			padding = logoIcon.getHeight() / 4 + logoIcon.getHeight();
		}

		int boxWidth = width - edgeMargin * 2;
		int boxHeight;

		if (lineCount > 0) {
			boxHeight = edgeMargin * 2 + lineCount * GameCanvasMain.smallFontLine;
		} else {
			boxHeight = height - padding - topMargin * 2;

			if (boxHeight > height * 4 / 5) {
				boxHeight = height * 4 / 5;
			}
		}

		setupTextBox(title, body, boxWidth, boxHeight, listener);
		// Anchor 6 has no horizontal bit and has the vertical-centre bit, so the box starts at
		// edgeMargin and is centred on the middle of the area below the logo. Example: height 320
		// and a 40-pixel logo give padding 50, a box 250 high and boxY = 185 - 125 = 60.
		setAnchor(edgeMargin, (height + padding) / 2, 6);
	}

	/**
	 * Lays out the mode-1 vertical menu between a wrapped title, or the logo, and the bars. Only
	 * the confirm bar is switched on here; the back bar follows setParentScreen.
	 */
	public final void setupOptionMenu(String title, String[] options, Game callback) {
		listener = callback;
		int topHeight = topMargin << 1;

		if (title != null) {
			titleLines = Game.wrapText(title, width, GameCanvasMain.plainFont);
			topHeight += titleLines.length * GameCanvasMain.plainFontLine;
		} else if (logoIcon != null) {
			topHeight += logoIcon.getHeight();
		}

		itemLabels = options;
		itemCount = options.length;
		// Rows get 4 extra pixels that only the selected row uses; the other rows are drawn at
		// font height and centred.
		rowHeight = GameCanvasMain.smallFontLine + 4;

		// Leaves room for the tooltip bar and for the two scroll arrows above and below the rows.
		int availableHeight = height - tooltipsAtlas.height - (arrowAtlas.height << 1) - topHeight;

		visibleCount = availableHeight / rowHeight;
		// Capped at itemCount; when there are more items, the cursor keys scroll firstVisible.
		if (visibleCount > itemCount) {
			visibleCount = itemCount;
		}

		firstItemY = arrowAtlas.height + topHeight
				+ (availableHeight - visibleCount * rowHeight) / 2;

		actionEnabled[0] = true;
		mode = 1;
	}

	// Loads the selected language.
	public final void handleEvent(MenuScreen source, int value, String label, byte type) throws Exception {
		// Only the language menu is handled, and events from any other source are ignored. The
		// text table file is the locale code plus .dat, and the game screen starts once the table
		// is loaded.
		if (source == Game.display.languageMenu) {
			Game.display.languageMenu = null;
			Game.loadTextTable(GameCanvasMain.localeCodes[value] + ".dat");

			if (value > 0) {
				currentFile = GameCanvasMain.localeCodes[value];
			}

			Game.display.setGameState(new GameScreen());
		}
	}

	// 22.10 fixed-point multiply
	public static final int fixedMul(int a, int b) {
		// With 1024 as one, fixedMul(512, 2048) gives 1024; the product is taken in int before the
		// shift.
		return (a * b) >> 10;
	}

	// =========================================================
	// DRAWING HELPERS
	// =========================================================
	// Intro globe renderer.
	public final void drawSphere(Graphics graphics) {
		// Walks latitude bands 0..7 so that row latIndex + 1 always exists, while longitude wraps
		// from 8 back to 0 to close each ring. At each grid point the 2D cross product of the
		// edges to the next longitude and the next latitude decides facing.
		for (int latIndex = 0; latIndex < 8; latIndex++) {
			int nextLatIndex = latIndex + 1;

			for (int lonIndex = 0; lonIndex < 9; lonIndex++) {
				int nextLonIndex = lonIndex + 1;

				if (nextLonIndex == 9) {
					nextLonIndex = 0;
				}

				int x1 = projectedPoints[latIndex][lonIndex][0];
				int y1 = projectedPoints[latIndex][lonIndex][1];
				int x2 = projectedPoints[latIndex][nextLonIndex][0];
				int y2 = projectedPoints[latIndex][nextLonIndex][1];
				int x3 = projectedPoints[nextLatIndex][lonIndex][0];
				int y3 = projectedPoints[nextLatIndex][lonIndex][1];

				// A negative value marks a patch facing the viewer; zero and positive values, the
				// far side or edge-on patches, are skipped.
				int facing = (x2 - x1) * (y3 - y1) - (y2 - y1) * (x3 - x1);
				if (facing >= 0) {
					continue;
				}

				// Larger projected patches are drawn brighter. Example: facing -2800 gives shade
				// 128 and the colour (15, 168, 194).
				int shade = ((-facing) << 8) / 5600;
				if (shade < 0) {
					shade = 0;
				}
				if (shade > 255) {
					shade = 255;
				}

				int r = 0 + ((30 * shade) >> 8);
				int g = 116 + ((104 * shade) >> 8);
				int b = 138 + ((112 * shade) >> 8);
				graphics.setColor(r, g, b);
				boolean visible = false;

				// A line is skipped only when both its ends are past the right edge or both are
				// past the bottom; ends off the left or top are left to clipping.
				if ((x1 > screenWidth && x3 > screenWidth)
						|| (y1 > screenHeight && y3 > screenHeight)) {
					// skip invisible line
				} else {
					graphics.drawLine(x1, y1, x3, y3);
					visible = true;
				}

				if ((x1 > screenWidth && x2 > screenWidth)
						|| (y1 > screenHeight && y2 > screenHeight)) {
					// skip invisible line
				} else {
					graphics.drawLine(x1, y1, x2, y2);
					visible = true;
				}

				if (visible) {
					// Vertex dots use double the shade, clamped to 255, so they stand out from the
					// lines.
					int dotBright = shade << 1;
					if (dotBright > 255) {
						dotBright = 255;
					}

					graphics.setColor(0 + ((30 * dotBright) >> 8),
							116 + ((104 * dotBright) >> 8),
							138 + ((112 * dotBright) >> 8));
					visible = false;
					graphics.fillArc(x1 - 2, y1 - 2, 4, 4, 0, 360);
				}
			}
		}

		// drawGrid is called last, so the grid lines and marks are painted over the globe.
		drawGrid(graphics);
	}

	// Background grid.
	public final void drawGrid(Graphics graphics) {
		// scrolling background grid used by intro
		int stepX = Math.max(20, width / 10);

		// Grid cells are a tenth of the screen side and at least 20 pixels. Example: width 240
		// gives 24-pixel columns and 11 lines.
		int stepY = Math.max(20, height / 10);

		int columns = (width / stepX) + 1;

		// Java's % keeps the sign, so a negative offset starts the first line left of 0 and needs
		// one more line to reach the far edge.
		if (bgOffsetX < 0) {
			columns++;
		}

		int rows = (height / stepY) + 1;

		if (bgOffsetY < 0) {
			rows++;
		}

		int startX = bgOffsetX % stepX;
		int startY = bgOffsetY % stepY;

		int x = startX;
		int y = startY;

		// draw grid lines
		graphics.setColor(0x0098b3);

		int i = 0;

		while (i < columns) {
			// Line length follows clipHeight, so the grid grows out from the top-left corner as
			// advanceScroll raises it after onShow.
			graphics.drawLine(x, 0, x, clipHeight);

			x += stepX;

			i++;
		}

		i = 0;

		while (i < rows) {
			graphics.drawLine(0, y, clipHeight, y);

			y += stepY;

			i++;
		}

		// draw grid intersections
		graphics.setColor(0x1ebed9);

		x = startX;
		i = 0;

		while (i < columns) {
			y = startY;
			int j = 0;

			while (j < rows) {
				// Each intersection gets a 7-pixel plus sign centred on the crossing.
				graphics.fillRect(x - 3, y, 7, 1);
				graphics.fillRect(x, y - 3, 1, 7);

				// The marks stop once they pass clipHeight, matching the lines revealed so far.
				if ((y += stepY) > clipHeight) {
					break;
				}

				j++;
			}

			if ((x += stepX) > clipHeight) {
				return;
			}

			i++;
		}
	}

	// Fills a panel and draws its border; a set bit in sides
	// (1 left, 2 right, 4 top, 8 bottom) leaves that edge out.
	public static final void drawFrame(Graphics graphics, int left, int top, int width, int height, int sides) {
		// Narrows the clip to the panel so that tiles past its edge are cut off; the caller
		// restores the clip. A sides value of 15 draws only the fill.
		graphics.clipRect(left, top, width, height);

		graphics.setColor(0x0098b3);
		graphics.fillRect(left, top, width, height);

		if (sides == 15) {
			return;
		}

		boolean hasLeft = (sides & 0x1) == 0;
		boolean hasRight = (sides & 0x2) == 0;
		boolean hasTop = (sides & 0x4) == 0;
		boolean hasBottom = (sides & 0x8) == 0;

		// draw frame borders
		int cornerCount = (width / panelBorder.width) - 2;

		// Edge tiles fill the span between the corners: whole tiles less the two corners, plus one
		// for a remainder, plus one for each missing side whose corner is not drawn. Example:
		// width 100 with 8-pixel tiles gives 10 + 1 = 11 tiles.
		if ((width % panelBorder.width) != 0) {
			cornerCount++;
		}

		if (!hasLeft) {
			cornerCount++;
		}

		if (!hasRight) {
			cornerCount++;
		}

		int sideCount = (height / panelBorder.height) - 2;

		if ((height % panelBorder.height) != 0) {
			sideCount++;
		}

		if (!hasTop) {
			sideCount++;
		}

		if (!hasBottom) {
			sideCount++;
		}

		int x = left;

		if (hasLeft) {
			x += panelBorder.width;
		}

		int bottomY = top + height - panelBorder.height;

		int i = 0;

		while (i < cornerCount) {
			if (hasTop) {
				panelBorder.drawFrameAtOffset(graphics, 0, 6, x, top, 0);
			}

			if (hasBottom) {
				panelBorder.drawFrameAtOffset(graphics, 0, 1, x, bottomY, 0);
			}

			x += panelBorder.width;

			i++;
		}

		int y = top;

		if (hasTop) {
			y += panelBorder.height;
		}

		int rightX = left + width - panelBorder.width;

		i = 0;

		while (i < sideCount) {
			if (hasLeft) {
				panelBorder.drawFrameAtOffset(graphics, 0, 3, left, y, 0);
			}

			if (hasRight) {
				panelBorder.drawFrameAtOffset(graphics, 0, 4, rightX, y, 0);
			}

			y += panelBorder.height;

			i++;
		}

		// Corners are drawn last, on top of any edge tiles that overlap them; frames 5 and 7 are
		// the top corners and 0 and 2 the bottom ones, while 6, 1, 3 and 4 are the top, bottom,
		// left and right edges.
		if (hasLeft && hasTop) {
			panelBorder.drawFrameAtOffset(graphics, 0, 5, left, top, 0);
		}

		if (hasRight && hasTop) {
			panelBorder.drawFrameAtOffset(graphics, 0, 7, rightX, top, 0);
		}

		if (hasLeft && hasBottom) {
			panelBorder.drawFrameAtOffset(graphics, 0, 0, left, bottomY, 0);
		}

		if (hasRight && hasBottom) {
			panelBorder.drawFrameAtOffset(graphics, 0, 2, rightX, bottomY, 0);
		}
	}

	// Screen draw router.
	public final void paint(Graphics graphics) {
		// Draw order: background, logo when there is no title, the mode's content, then the action
		// bars, so the bars sit on top of everything. A subScreen is drawn in place of the
		// background, and this screen's content still goes over it.
		if (subScreen != null) {
			subScreen.paint(graphics);
		} else if (mode == 4) // panel list mode blanks the background
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, width, height);
		} else {
			// Once releaseResources has cleared the intro images, the globe and grid are drawn on
			// a flat fill instead.
			if (introBackground == null) {
				graphics.setColor(0x00748a);
				graphics.fillRect(0, 0, width, height);

				drawSphere(graphics);
			} else {
				graphics.setColor(0x030106);
				graphics.fillRect(0, 0, width, height);

				introBackground.paintAt(graphics, 0, 0);
				introPlanet.paint(graphics, 0, height, 36);
			}

			if (titleLines == null && logoIcon != null) {
				logoIcon.paint(graphics, centerX, logoIcon.getHeight() / 4,
						17);
			}
		}

		graphics.setFont(GameCanvasMain.smallFont);

		if (!(mode == 0 || mode == 1 || mode == 4)) {
			if (mode == 2 || mode == 3) {
				drawFrame(graphics, boxX, boxY, boxWidth, boxHeight, 0);

				// Resets the clip that drawFrame narrowed, so text and icons near the box edge are
				// not cut off.
				graphics.setClip(0, 0, width, height);

				int y = boxY + textY;

				int line = firstVisible;
				for (int i = 0; i < visibleCount; i++) {
					String s = itemLabels[line];

					// Each line is centred by its full width even while it is being typed, so
					// partly typed text does not shift sideways; in a dialog the centre moves left
					// by half the icon width so the text sits beside the icon.
					int x = boxX + ((boxWidth - GameCanvasMain.smallFont.stringWidth(itemLabels[line])) / 2);

					if (mode == 3 && dialogIcons[dialogType] != null) {
						x -= dialogIcons[dialogType].getWidth() / 2;

						if (line == typeLine) {
							s = s.substring(0, typeIndex);
						}
					}

					graphics.setColor(0xffffff);
					GameCanvasMain.drawSystemText(graphics, s, x, y, 20);

					// Drawing stops after the line being typed, so the lines below stay hidden
					// until the typewriter reaches them.
					if (mode == 3 && line == typeLine) {
						if (cursorVisible) {
							x += GameCanvasMain.smallFont.stringWidth(s) + 2;

							// The block cursor is half a line high and sits just after the typed
							// text.
							int size = GameCanvasMain.smallFontLine / 2;
							graphics.setColor(0xffffff);
							graphics.fillRect(x, y + (GameCanvasMain.smallFontBaseline / 2)
									- (size / 2), size, size);
						}

						break;
					}

					if (++line >= itemLabels.length) {
						break;
					}

					y += rowHeight;
				}

				if (mode == 3) {
					if (dialogIcons[dialogType] != null) {
						graphics.setClip(0, 0, width, height);

						Sprite2 icon = dialogIcons[dialogType];

						int x = boxX + boxWidth - icon.getWidth();
						int y2 = boxY + boxHeight - icon.getHeight();

						// Phase 0 draws the icon whole; phases 1 and 2 pass it to
						// GameScreen.drawWipe with typeTimer and 16, and the two calls differ only
						// in their fifth argument.
						if (dialogPhase == 0) {
							icon.paint(graphics, x, y2, 20);
						} else if (dialogPhase == 1) {
							GameScreen.drawWipe(graphics, 0,
									typeTimer, 16, 0, icon, x, y2,
									icon.getWidth(), icon.getHeight());
						} else if (dialogPhase == 2) {
							GameScreen.drawWipe(graphics, 0,
									typeTimer, 16, 1, icon, x, y2,
									icon.getWidth(), icon.getHeight());
						}

						graphics.setClip(0, 0, width, height);
					}

					// The dialog always shows tooltip frame 2 on the confirmSoftKey side, and
					// confirmSoftKey is also the key that types ahead and turns pages.
					drawHeaderBar(graphics, GameCanvasMain.confirmSoftKey, 2, width, height);
				}

				if (mode == 2) {
					// Scroll arrows appear only when there are lines above or below the visible
					// window.
					if (firstVisible > 0) {
						arrowAtlas.drawFrameAtOffset(graphics, 0, 0,
								boxX + (boxWidth / 2), boxY, 3);
					}

					if (firstVisible + visibleCount < itemLabels.length) {
						arrowAtlas.drawFrameAtOffset(graphics, 0, 1,
								boxX + (boxWidth / 2), boxY + boxHeight, 3);
					}
				}
			}
		} else if (mode == 0) {
			int y = layoutY;

			// Starts one slot to the left of slotStartX, shifted by the easing scrollOffset,
			// because visibleSlots + 2 slots are drawn so that the partial slots at both edges
			// stay filled while the row slides.
			int x = slotStartX + scrollOffset - (ui2Atlas.width - 11);

			int handleX = centerX - (ui2Atlas.width / 2) - 27;
			uiAtlas.drawFrameAtOffset(graphics, 0, 0, handleX,
					y + yOffset, 36);

			handleX = centerX + (ui2Atlas.width / 2) + 27;
			uiAtlas.drawFrameAtOffset(graphics, 0, 1, handleX, y
					+ ui2Atlas.height + rightArrowOffset, 24);

			int halfWidth = ui2Atlas.width / 2;
			int halfHeight = ui2Atlas.height / 2;

			// The first slot shows the item visibleSlots / 2 + 1 places before the cursor, wrapped
			// once. Example: 5 slots, 7 items and cursor 0 start at index 4 and draw 4, 5, 6, 0,
			// 1, 2, 3, with the cursor in the fourth slot.
			int index = cursorIndex - (visibleSlots / 2) - 1;
			if (index < 0) {
				index += itemCount;
			}

			int i = 0;

			while (i < visibleSlots + 2) {
				// Frame 0 with dark text marks the cursor slot; the other slots use frame 1 with
				// white text.
				if (index == cursorIndex) {
					ui2Atlas.drawFrameAtOffset(graphics, 0, 0, x, y, 0);
					graphics.setColor(0);
				} else {
					ui2Atlas.drawFrameAtOffset(graphics, 0, 1, x, y, 0);
					graphics.setColor(0xffffff);
				}

				if (itemLabels != null) {
					GameCanvasMain.drawSystemText(graphics, itemLabels[index], x
							+ halfWidth, y
							+ ((ui2Atlas.height - GameCanvasMain.smallFontBaseline) / 2), 17);
				} else if (rowIcons != null) {
					rowIcons[index].paintAt(graphics, x, y);
				}

				if (rowOverlays != null && rowOverlays[index] != null) {
					rowOverlays[index].paint(graphics, x + halfWidth, y
							+ halfHeight, 3);
				}

				x += ui2Atlas.width - 11;

				if (++index >= itemCount) {
					index -= itemCount;
				}

				i++;
			}
		} else if (mode == 1) {
			if (titleLines != null) {
				graphics.setFont(GameCanvasMain.plainFont);

				int y = topMargin;

				// When GameCanvasMain.finished is set the bars sit at the top, so the title starts below
				// the tooltip panel.
				if (GameCanvasMain.finished) {
					y = tooltipsPanel.height;
				}

				int line = 0;

				while (line < titleLines.length) {
					graphics.setColor(0xffffff);
					GameCanvasMain.drawSystemText(graphics, titleLines[line],
							centerX, y + (GameCanvasMain.smallFontLine / 2), 3);

					y += GameCanvasMain.plainFontLine;

					line++;
				}
			}

			graphics.setFont(GameCanvasMain.smallFont);

			int y = firstItemY;

			int i = 0;
			while (i < visibleCount) {
				int itemIndex = firstVisible + i;

				int drawY = y;
				int drawHeight = rowHeight;

				// Only the cursor row gets the full row height; the other rows are font height and
				// centred within their row.
				if (itemIndex != cursorIndex) {
					drawHeight = GameCanvasMain.smallFontLine;
					drawY += (rowHeight - drawHeight) / 2;
				}

				drawItemRow(graphics, drawY, drawHeight, itemIndex == cursorIndex);

				if (itemIndex == cursorIndex) {
					graphics.setColor(0x004754);
				} else {
					graphics.setColor(0xffffff);
				}

				String s = itemLabels[itemIndex];
				// A checkbox row appends text entry 46 when checked and entry 47 when not.
				if (itemChecked != null) {
					if (itemChecked[itemIndex]) {
						s += " " + Game.getText(46);
					} else {
						s += " " + Game.getText(47);
					}
				}

				GameCanvasMain.drawSystemText(graphics, s, centerX, y
						+ (rowHeight / 2), 3);

				y += rowHeight;

				i++;
			}

			// The arrows are drawn every time, one at the first row and one below the last.
			arrowAtlas.drawFrameAtOffset(graphics, 0, 0, centerX,
					firstItemY, 33);
			arrowAtlas.drawFrameAtOffset(graphics, 0, 1, centerX, y, 17);
		} else if (mode == 4) {
			if (titleLines != null) {
				// The title bar is drawn at y -1 so that drawBands' untouched top row lands off
				// screen.
				drawItemRow(graphics, -1, GameCanvasMain.smallFontLine, false);

				graphics.setColor(0xffffff);
				if (GameCanvasMain.finished) {
					GameCanvasMain.drawSystemText(graphics, titleLines[0],
							GameCanvasMain.screenWidth / 2, (GameCanvasMain.smallFontLine - 2) / 2, 3);
				} else {
					GameCanvasMain.drawSystemText(graphics, titleLines[0],
							edgeMargin, (GameCanvasMain.smallFontLine - 2) / 2, 6);
				}
			}

			if (headerText != null) {
				graphics.setColor(0xffffff);

				int y = GameCanvasMain.smallFontLine + topMargin + (GameCanvasMain.smallFontLine / 2);
				int x = centerX;

				if (headerIcon != null) {
					x -= headerIcon.getWidth() / 2;

					headerIcon.paint(graphics, width + iconPadding, y, 10);
				}

				GameCanvasMain.drawSystemText(graphics, headerText, x, y, 3);
			}

			String key = Game.getText(51);

			// The left column is the width of the marker text plus 2, so the icons line up whether
			// or not a row carries the marker.
			int iconX = GameCanvasMain.smallFont.stringWidth(key) + 2;

			int y = firstItemY;
			int i = 0;

			while (i < visibleCount) {
				int index = firstVisible + i;
				int baseColor = 0;
				int textColor = 0;

				// Rows alternate light and dark by absolute index, so the stripes stay with their
				// items while the list scrolls.
				if (index % 2 == 0) {
					baseColor = 0x3be3ff;
					textColor = 0x00748a;
				} else {
					baseColor = 0x0098b3;
					textColor = 0xffffff;
				}

				graphics.setColor(baseColor);
				graphics.fillRect(0, y, width, rowHeight);

				int contentY = y + (rowHeight / 2);

				graphics.setColor(textColor);
				GameCanvasMain.drawSystemText(graphics, itemLabels[index], iconX
						+ (itemIcons == null ? 0 : itemIcons[index].getWidth()) + edgeMargin, contentY,
						6);

				if (itemIcons != null) {
					itemIcons[index].paint(graphics, iconX, contentY, 6);
				}

				if (index == selectedIndex) {
					GameCanvasMain.drawSystemText(graphics, key, 1, contentY, 6);
				}

				int rightX = width - 1;

				if (showKeyIcon && index == 0) {
					keyIcon.paint(graphics, rightX, contentY, 10);
				}

				// Right labels leave room for keyIcon on every row, so they line up with the first
				// row's icon; keyIcon must be non-null here.
				rightX -= keyIcon.getWidth() + 1;
				GameCanvasMain.drawSystemText(graphics, rightLabels[index], rightX,
						contentY, 10);

				y += rowHeight;

				i++;
			}
		}

		// The confirm bar uses tooltip frame 0 and the back bar frame 1.
		if (actionEnabled[0]) {
			drawHeaderBar(graphics, GameCanvasMain.confirmSoftKey, 0, width, height);
		}

		if (actionEnabled[1]) {
			drawHeaderBar(graphics, GameCanvasMain.backSoftKey, 1, width, height);
		}
	}

	/**
	 * Draws a horizontal bar of the given height: a 1-pixel line at y + 1, the fill from y + 2, a
	 * line at y + height - 2 and a shadow on the last pixel, while row y itself is left untouched.
	 * Example: height 14 gives a 10-pixel fill over y + 2 to y + 11.
	 */
	public static final void drawBands(Graphics graphics, int y, int height, int width, int fill, int topLine,
			int bottomLine, int shadow) {
		graphics.setColor(topLine);
		graphics.fillRect(0, y + 1, width, 1);

		graphics.setColor(fill);
		graphics.fillRect(0, y + 2, width, height - 4);

		graphics.setColor(bottomLine);
		graphics.fillRect(0, y + height - 2, width, 1);

		graphics.setColor(shadow);
		graphics.fillRect(0, y + height - 1, width, 1);
	}

	/**
	 * The highlighted accent passes blinkTimer and 10 to Game.blendColor, so the selected row
	 * pulses as onUpdate moves blinkTimer between 0 and 10.
	 */
	public final void drawItemRow(Graphics graphics, int y, int height, boolean highlighted) {
		int accent = 0x0098b3;
		if (highlighted) {
			accent = Game.blendColor(0x3be3ff, 0x15bdd9, blinkTimer, 10);
		}

		drawBands(graphics, y, height, width,
				accent, 0x1dabc4, 0x00748a, 0x043842);
	}

	/**
	 * Draws the tooltip frame for one action. A side of 1024 attaches a panel at the left edge and
	 * 2048 one at the right, each inset by 2 pixels; with GameCanvasMain.finished the bar goes at the top,
	 * otherwise at the bottom. Any other side draws only the tooltip frame at x 0 with anchor 0.
	 */
	public static final void drawHeaderBar(Graphics graphics, int side, int frame, int width, int height) {
		int panelX = 0;
		int anchor = 0;

		if (side == 1024) // left panel attach
		{
			if (GameCanvasMain.finished) {
				anchor = 20;
				tooltipsPanel.drawFrameAtOffset(graphics, 0, 0, 0, 0, 20);
			} else {
				anchor = 36;
				tooltipsPanel.drawFrameAtOffset(graphics, 0, 0, 0,
						height, 36);
			}

			panelX = 2;
		} else if (side == 2048) // right panel attach
		{
			panelX = width;

			if (GameCanvasMain.finished) {
				anchor = 24;
				tooltipsPanel.drawFrameAtOffset(graphics, 0, 1, panelX, 0,
						24);
			} else {
				anchor = 40;
				tooltipsPanel.drawFrameAtOffset(graphics, 0, 1, panelX,
						height, 40);
			}

			panelX -= 2;
		}

		if (GameCanvasMain.finished) {
			tooltipsAtlas.drawFrameAtOffset(graphics, 0, frame, panelX, 1,
					anchor);
			return;
		}

		tooltipsAtlas.drawFrameAtOffset(graphics, 0, frame, panelX,
				height - 1, anchor);
	}

	// =========================================================
	// DIALOG FLOW
	// =========================================================
	private final void showDialog(int index) {
		// Lays out one dialog page. The text wraps in the width left beside the icon and in a
		// height reduced by the tooltip bar less topMargin; then the frame is widened to the full
		// dialogX and given four fifths of the icon height, so a 100-pixel icon gives an 80-pixel
		// box. boxX and boxY keep their earlier values, since setAnchor is not called.
		dialogIndex = index;
		dialogType = dialogTypes[dialogIndex];

		int boxHeight = (dialogIcons[dialogType].getHeight() << 2) / 5;

		// adjust for the dialog icon size
		int width = dialogX - dialogIcons[dialogType].getWidth();
		setupTextBox(null, dialogTexts[dialogIndex], width,
				boxHeight - (tooltipsAtlas.height - topMargin), listener);
		boxWidth = dialogX;
		this.boxHeight = boxHeight;

		// Makes onUpdate advance the globe and grid instead of updating the subScreen, and hides
		// the action bars while the dialog handles its own keys.
		subScreenActive = false;

		actionEnabled[0] = false;
		actionEnabled[1] = false;

		// Phase 1 starts the 16-update icon wipe, and the typewriter starts again from the first
		// line of the page.
		dialogPhase = 1;

		// reset typewriter state when showing a dialog
		typeTimer = 0;
		typeIndex = 0;
		typeLine = 0;
		firstVisible = 0;

		mode = 3;
	}

	/**
	 * Drops the intro images along with the logo and ui atlases; paint then draws the globe
	 * and no logo, and loadIntroResources would load them again.
	 */
	public static final void releaseResources() {
		logoIcon = null;
		ui2Atlas = null;
		uiAtlas = null;
		introBackground = null;
		introPlanet = null;
	}

	// Intro planet projection update.
	private final void updateProjection() {
		// Builds a rotation from the three angles and projects every sphere point with
		// perspective: each point is moved by 750 and 700 in x and y and by 700000 in depth,
		// divided by depth and scaled by half the screen size. Example on a 240 by 320 screen: a
		// point whose rotated terms are all zero lands at 750 × 122880 / 700000 + 120 = 251 and
		// 700 × 163840 / 700000 + 160 = 323, just past the bottom-right corner.
		short sinX = Game.sin(angleX);
		short sinY = Game.sin(angleY);
		short sinZ = Game.sin(angleZ);

		short cosX = Game.cos(angleX);
		short cosY = Game.cos(angleY);
		short cosZ = Game.cos(angleZ);

		// build rotation matrix
		int m11 = fixedMul(sinY, sinZ);
		short m12 = cosZ;
		int m13 = -fixedMul(sinZ, cosY);

		int t1 = fixedMul(sinY, cosZ);
		int m21 = -t1 + fixedMul(cosX, cosY);
		int m31 = fixedMul(cosX, t1) + fixedMul(sinX, cosY);

		int t2 = fixedMul(cosY, cosZ);
		int m23 = t2 + fixedMul(cosX, sinY);
		int m33 = -t2 + fixedMul(sinX, sinY);

		int m22 = fixedMul(sinX, sinZ);
		int m32 = -fixedMul(cosX, sinZ);

		int scaleX = globeCenterX << 10;
		int scaleY = globeCenterY << 10;

		// project each sphere point to the screen
		int latIndex = 0;
		while (latIndex < 9) {
			int lonIndex = 0;

			while (lonIndex < 9) {
				int tx = sphereTable[latIndex][lonIndex][0];
				int ty = sphereTable[latIndex][lonIndex][1];
				int tz = sphereTable[latIndex][lonIndex][2];

				int x = fixedMul(m11, tx) + fixedMul(m12, ty)
						+ fixedMul(m13, tz) + 750;
				int y = fixedMul(m21, tx) + fixedMul(m22, ty)
						+ fixedMul(m23, tz) + 700;
				int w = fixedMul(m31, tx) + fixedMul(m32, ty)
						+ fixedMul(m33, tz) + 700000;

				// Keeps the division below from dividing by zero.
				if (w == 0) {
					w = 1;
				}

				projectedPoints[latIndex][lonIndex][0] = x * scaleX / w
						+ globeCenterX;

				projectedPoints[latIndex][lonIndex][1] = y * scaleY / w
						+ globeCenterY;

				lonIndex++;
			}

			latIndex++;
		}
	}

	/**
	 * Animate and input update
	 */
	public final void onUpdate() throws Exception {
		// States 0, 2 and 3 skip all key handling; the background step at the end still runs.
		if (state != 0 && state != 3 && state != 2) {
			if (mode == 0) {
				// Horizontal wheel/top-choice mode.
				if (yOffset != 0) {
					// The arrow nudges last for a single update.
					yOffset = 0;
				}

				if (rightArrowOffset != 0) {
					rightArrowOffset = 0;
				}

				if (scrollOffset != 0) {
					// Eases scrollOffset to zero by halving it, at least one pixel per update.
					// Example: 50 goes to 25, 13, 7, 4, 2, 1 and then 0.
					int delta = -scrollOffset / 2;
					if (delta == 0) {
						delta = -scrollOffset / Math.abs(scrollOffset);
					}

					scrollOffset += delta;
				}

				if (Game.display.consumeKeyPressed(4)) {
					if (navigable) {
						if (--cursorIndex < 0) {
							cursorIndex += itemCount;
						}

						// shift by one slot per changed item
						scrollOffset -= ui2Atlas.width - 11;
						// A back move shifts the row one slot left so that it slides right into
						// place, and a forward move mirrors this; resetKeys runs only when a
						// listener exists.
						yOffset = 1;

						if (listener != null) {
							if (itemLabels != null) {
								listener.handleEvent(this, cursorIndex,
										itemLabels[cursorIndex],
										(byte) 2);
							} else {
								listener.handleEvent(this, cursorIndex,
										null, (byte) 2);
							}

							Game.display.resetKeys();
						}
					}
				} else if (Game.display.consumeKeyPressed(8)) {
					if (navigable) {
						if (++cursorIndex >= itemCount) {
							cursorIndex -= itemCount;
						}

						scrollOffset += ui2Atlas.width - 11;
						rightArrowOffset = 1;
						if (listener != null) {
							if (itemLabels != null) {
								listener.handleEvent(this, cursorIndex,
										itemLabels[cursorIndex],
										(byte) 3);
							} else {
								listener.handleEvent(this, cursorIndex,
										null, (byte) 3);
							}

							Game.display.resetKeys();
						}
					}
				}
			} else if (mode == 1) {
				// Vertical list mode.
				if (blinkOn) {
					// blinkTimer ramps from 0 to 10 and back, flipping blinkOn at each end.
					if (++blinkTimer >= 10) {
						blinkOn = false;
					}
				} else if (--blinkTimer <= 0) {
					blinkOn = true;
				}

				if (Game.display.consumeKeyPressed(1)) {
					// Moving back from the first item wraps to the last and scrolls to the final
					// page, and moving forward past the last wraps to the first; otherwise the
					// window follows the cursor only when the cursor leaves the visible rows.
					if (cursorIndex == 0) {
						cursorIndex = itemCount - 1;

						firstVisible = itemCount - visibleCount;
						if (firstVisible < 0) {
							firstVisible = 0;
						}
					} else {
						cursorIndex--;

						if (cursorIndex < firstVisible) {
							firstVisible = cursorIndex;
						}
					}

					// Restarts the pulse; a move to an earlier item slides the grid down by one
					// font line, and a move to a later item slides it up.
					blinkTimer = 0;
					blinkOn = true;
					slideDelta = -GameCanvasMain.smallFontLine;
				} else if (Game.display.consumeKeyPressed(2)) {
					if (++cursorIndex >= itemCount) {
						cursorIndex = 0;

						if (itemCount > visibleCount) {
							firstVisible = 0;
						}
					} else if (cursorIndex >= firstVisible + visibleCount) {
						firstVisible = cursorIndex - visibleCount + 1;
					}

					blinkTimer = 0;
					blinkOn = true;
					slideDelta = GameCanvasMain.smallFontLine;
				}
			} else if (mode == 4) {
				// While positive, iconPadding is replaced with half its value, at least 1.
				if (iconPadding > 0) {
					int delta = iconPadding / 2;
					if (delta == 0) {
						delta = 1;
					}

					iconPadding = delta;
				}

				// header scroll list mode
				if (Game.display.consumeKeyPressed(1)) {
					if (firstVisible > 0) {
						firstVisible--;
					}
				} else if (Game.display.consumeKeyPressed(2)) {
					// Scrolling stops once the last item reaches the bottom of the window; mode 4
					// has no cursor.
					if (firstVisible < itemCount - visibleCount) {
						firstVisible++;
					}
				}
			} else if (mode == 2 || mode == 3) {
				cursorVisible = !cursorVisible;

				// scrollPos runs from minus scrollRange up to boxHeight and then starts over.
				if (scrollPos >= boxHeight) {
					scrollPos = -scrollRange;
				} else {
					scrollPos++;
				}

				if (mode == 2) {
					if (Game.display.consumeKeyPressed(1)) {
						if (firstVisible > 0) {
							firstVisible--;
						}
					} else if (Game.display.consumeKeyPressed(2)) {
						if (firstVisible < itemLabels.length - visibleCount) {
							firstVisible++;
						}
					}
				} else if (mode == 3) {
					if (dialogPhase == 0 || dialogPhase == 1) {
						// typewriter step
						// auto-scroll to the last visible line
						int line = Math.min(itemLabels.length - 1,
								firstVisible + visibleCount - 1);
						// line is the last line of the current page. Pressing confirmSoftKey
						// while any of it is untyped jumps straight to the end of the page and
						// finishes the icon wipe by setting typeTimer to 16.
						int length = itemLabels[line].length();

						if (typeLine < line || typeIndex < length) {
							if (Game.display
									.consumeKeyPressed(GameCanvasMain.confirmSoftKey)) {
								typeTimer = 0x10;
								typeLine = line;
								typeIndex = itemLabels[line].length();

								Game.display.resetKeys();
							}
						}

						// Types two characters per update; at the end of a line it moves to the
						// next, up to the last line of the page, which then stays complete.
						String s = itemLabels[typeLine];
						if (typeIndex <= s.length()) {
							typeIndex += 2;

							if (typeIndex > s.length()) {
								typeIndex = s.length();

								if (typeLine < line) {
									typeLine++;
									typeIndex = 0;
								}
							}
						}
					}

					if (dialogPhase == 1) // transition
					{
						// After 16 updates the wipe ends, and phase 0 waits for the key.
						if (++typeTimer >= 0x10) // 16
						{
							dialogPhase = 0;
						}
					} else if (dialogPhase == 2) {
						// On the last page the listener gets type 0, the parent screen comes back
						// if one is set, and the dialog arrays are dropped; otherwise the next
						// page opens with a fresh wipe.
						if (dialogIndex >= dialogTexts.length - 1) {
							if (listener != null) {
								listener.handleEvent(this, 0, null,
										(byte) 0);
							}

							if (parentScreen != null) {
								Game.display.setGameState(parentScreen);
								Game.display.showDisplayable(displayable);
							}

							dialogTexts = null;
							dialogIcons = null;
							dialogTypes = null;

							return;
						}

						showDialog(++dialogIndex);
					} else if (dialogPhase == 0) {
						if (Game.display.consumeKeyPressed(GameCanvasMain.confirmSoftKey)) {
							// A press on a fully shown last window starts phase 2; otherwise the
							// window jumps by a whole page and typing restarts at its first line.
							if (firstVisible + visibleCount >= itemLabels.length) {
								dialogPhase = 2;
								typeTimer = 0;
							} else {
								firstVisible += visibleCount;
								typeIndex = 0;
								typeLine = firstVisible;
							}

							Game.display.resetKeys();
						}
					}
				}
			}

			// Key 16 or confirmSoftKey confirms: a checkbox flips first so the listener can
			// read the new state, and the keys are reset before the listener is called.
			if (Game.display.consumeKeyPressed(16)
					|| Game.display.consumeKeyPressed(GameCanvasMain.confirmSoftKey)) {
				if (actionEnabled[0]) {
					if (itemChecked != null) {
						setItemChecked(cursorIndex,
								!itemChecked[cursorIndex]);
					}

					Game.display.resetKeys();

					if (listener != null) {
						if (itemLabels != null) {
							listener.handleEvent(this, cursorIndex,
									itemLabels[cursorIndex], (byte) 0);
						} else {
							listener.handleEvent(this, cursorIndex, null,
									(byte) 0);
						}
					}
				}
			} else if (Game.display.consumeKeyPressed(GameCanvasMain.backSoftKey)) {
				if (actionEnabled[1]) {
					// Back sends type 1 and then restores parentScreen and its displayable if one
					// was set.
					Game.display.resetKeys();

					if (listener != null) {
						if (itemLabels != null) {
							listener.handleEvent(this, cursorIndex,
									itemLabels[cursorIndex], (byte) 1);
						} else {
							listener.handleEvent(this, cursorIndex, null,
									(byte) 1);
						}
					}

					if (parentScreen != null) {
						Game.display.setGameState(parentScreen);
						Game.display.showDisplayable(displayable);
					}
				}
			}
		}

		// drive the shared intro background effect
		if (subScreen == null || !subScreenActive) {
			// The globe turns and the grid eases only while no active subScreen is being updated.
			advanceRotation();

			return;
		}

		subScreen.onUpdate();
	}

	// =========================================================
	// INTRO ANIMATION
	// =========================================================
	// Intro rotation/animation helpers
	public final void advanceRotation() {
		// 0x16800 is 360 × 256, one full turn of a phase.
		int period = 0x16800;

		phaseX += 0 + 0 * scrollOffset;
		// phaseY gains one degree per update plus one more per pixel of scrollOffset, so the globe
		// spins with the carousel slide. Example: scrollOffset -25 turns it 24 degrees backward in
		// one update.
		phaseY += 0x100 + 0x100 * scrollOffset;
		phaseZ += 0 + 0 * scrollOffset;

		// Java's % keeps the sign, so a negative phase is first lifted by one period.
		if (phaseX < 0) {
			phaseX += period;
		}
		if (phaseY < 0) {
			phaseY += period;
		}
		if (phaseZ < 0) {
			phaseZ += period;
		}

		phaseX %= period;
		phaseY %= period;
		phaseZ %= period;

		angleX = phaseX >> 8;
		angleY = phaseY >> 8;
		angleZ = phaseZ >> 8;

		updateProjection();
		advanceScroll();
	}

	public final void advanceScroll() {
		// The reveal reaches the larger screen side in about seven updates; on 240 by 320 it grows
		// by 45 per step and stops after 8 steps, at 360.
		if (clipHeight < Math.max(width, height)) {
			clipHeight += Math.max(width, height) / 7;
		}

		if (scrollOffset != 0) {
			// The grid drifts sideways with the carousel slide, by at most 3 pixels per update.
			int delta = scrollOffset / 2;

			if (delta > 3) {
				delta = 3;
			} else if (delta < -3) {
				delta = -3;
			}

			bgOffsetX += delta;
		}

		// ease the vertical slide of the background grid
		if (slideDelta != 0) {
			// Eases slideDelta to zero the same way as scrollOffset and adds each step to
			// bgOffsetY, so the grid moves by the full starting amount with the opposite sign.
			int delta = -slideDelta / 2;

			if (delta == 0) {
				delta = -slideDelta / java.lang.Math.abs(slideDelta);
			}

			slideDelta += delta;

			bgOffsetY += delta;
		}
	}

	// =========================================================
	// PUBLIC API
	// =========================================================
	public final void setParentScreen(Game parent, Displayable display) {
		// A parent enables the back bar and key; null disables them.
		parentScreen = parent;
		displayable = display;
		actionEnabled[1] = parent != null;
	}

	public final void setActionEnabled(byte button, boolean value) {
		// Index 0 is the confirm action and index 1 the back action.
		actionEnabled[button] = value;
	}

	// Updates a single checkbox state.
	public final void setItemChecked(int line, boolean checked) {
		// itemChecked must already be allocated, for example by setItemChecks.
		itemChecked[line] = checked;
	}

	public final void setAnchor(int x, int y, int anchor) {
		// right or horizontally centred anchors
		if ((anchor & 8) != 0) {
			// The bits match the Graphics anchor constants: 8 (right) and 1 (horizontal centre)
			// move x by the full or half box width, and 32 (bottom) and 2 (vertical centre) move
			// y. boxWidth and boxHeight must be set before the call.
			x -= boxWidth;
		} else if ((anchor & 1) != 0) {
			x -= boxWidth / 2;
		}

		if ((anchor & 32) != 0) {
			y -= boxHeight;
		}

		if ((anchor & 2) != 0) {
			y -= boxHeight / 2;
		}

		boxX = x;
		boxY = y;
	}

	// Copies initial checkbox values into runtime state.
	public final void setItemChecks(boolean[] enabled) {
		// Call this after a setup so that itemCount is known; enabled must have at least itemCount
		// entries.
		itemChecked = new boolean[itemCount];

		for (int i = 0; i < itemCount; i++) {
			setItemChecked(i, enabled[i]);
		}
	}

	/**
	 * Prepares the screen for display: scrollOffset 0 stops any slide, state 1 allows input, and
	 * clipHeight 0 restarts the grid reveal.
	 */
	public final void onShow() {
		scrollOffset = 0;
		state = 1;

		// reset intro timers
		scrollPos = 0;
		clipHeight = 0;
	}
}
