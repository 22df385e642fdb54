/*
 * Shared static helpers for the game's screens, plus a minimal base screen. They cover fixed-point
 * trigonometry (a 1024-scaled sine table built by initSinTable and a table lookup for the angle of
 * a vector), text lookup with %U and key-label substitution from a table read by loadTextTable,
 * and word wrapping that also breaks around wide characters. Resource loading serves entries of
 * the 1.pak archive read by loadPak before falling back to class resources, and drawing covers
 * loading text and an eight-dot spinner. enter installs a fresh instance as current, tick advances
 * its frame counter through 0..7 at most every 100 ms, and paint uses that counter to rotate
 * the dot shading. initSinTable, loadPak and loadTextTable must run before the methods that read
 * the arrays they fill.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Game {
    /**
     * Derived from fullCircle by initSinTable and zero until then.
     */
    public static int halfCircle;
    public static int quarterCircle;
    public static int fullCircle;
    /**
     * Screen that tick advances; set by enter and cleared by exit, and while it is null tick does
     * nothing.
     */
    public static Game current;
    /**
     * Set by enter; paint asks it to paint the background instead of clearing to black.
     */
    public static Game parent;
    public static GameCanvasMain display;
    /**
     * Time in ms of the last frame advance in tick; because it starts at 0, the first tick
     * advances at once.
     */
    public static long lastTick;
    /**
     * Filled by loadTextTable; an id at or past its length comes back from getFormattedText as "?:
     * " followed by the id.
     */
    public static String[] textTable;
    /**
     * Parallel to pakData: archive entry i has name pakNames[i] and bytes pakData[i]. It is null
     * until loadPak runs, and loadBytes and openStream read its length, so loadPak must come
     * first.
     */
    public static String[] pakNames;
    public static byte[][] pakData;
    public int width;
    public int height;
    public int centerX;
    public int centerY;
    public boolean active;
    /**
     * Spinner phase 0..7, advanced by tick.
     */
    public int frame;
    /**
     * 100 entries indexed by the tenths of the two vector components; see angleBetween.
     */
    private static final byte[] angleTable;
    /**
     * fullCircle entries of sine times 1024, built by initSinTable and indexed directly by sin and
     * cos.
     */
    public static short[] sinTable = null;
    
    /**
     * Returns the table entry a quarter turn ahead, which in a sine table is the cosine of the
     * angle; the shift is quarterCircle, so initSinTable must have run.
     */
    public static final short sin(int angle) {
        if (angle < 0) {
            angle += 360;
        }
        // half = 360 >> 1 = 180, quart = 180 >> 1 = 90
        return sinTable[(angle + quarterCircle) % 360];
    }
    
    /**
     * Returns the table value itself, which is the sine of the angle; only one 360 is added, so an
     * angle below -360 stays negative and indexes out of range.
     */
    public static final short cos(int angle) {
        if (angle < 0) {
            angle += 360;
        }
        return sinTable[angle % 360];
    }

    // Fixed-point square root by Newton iteration
    public static final long sqrt(long n) {
        // Starts from (n + 1024) / 2; the result approximates sqrt(n * 1024), the root of n read
        // as a 10-bit fixed-point value.
        long r = n + 1024L >> 1;
        for (int i = 0; i < 8; ++i) {
            // Each pass averages r with n divided by the integer part of r. For n = 4096 (4.0), r
            // starts at 2560 and then goes 2304, 2176, 2112, 2080, 2064, 2056, 2052 and 2050,
            // close to 2048 (2.0).
            r = r + safeDivide(n, r) >> 1;
        }
        return r;
    }
    
    public void onSizeChanged(final int newWidth, final int newHeight) {
    }
    
    public void handleEvent(final MenuScreen source, final int index, final String label, final byte type) throws Exception {
    }
    
    /**
     * Clears the given width and height to black and draws a band one small-font line tall across
     * the vertical middle. It then centres text 118 and draws a header bar while the canvas is
     * paused, or centres text 69 otherwise.
     */
    public static final void drawLoading(final Graphics graphics, final int width, final int height) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        final int bandY = (height - GameCanvasMain.smallFontLine) / 2;
        graphics.setFont(GameCanvasMain.smallFont);
        graphics.setColor(3924991);
        graphics.fillRect(0, bandY, width, GameCanvasMain.smallFontLine);
        graphics.setColor(0);
        if (GameCanvasMain.paused) {
            GameCanvasMain.drawSystemText(graphics, getText(118), width / 2, bandY + GameCanvasMain.smallFontLine / 2, 3);
            MenuScreen.drawHeaderBar(graphics, GameCanvasMain.confirmSoftKey, 1, width, height);
            return;
        }
        GameCanvasMain.drawSystemText(graphics, getText(69), width / 2, bandY + GameCanvasMain.smallFontLine / 2, 3);
    }
    
    // Divides by a value in 10-bit fixed point; returns the dividend when the divisor is below one
    public static final long safeDivide(final long dividend, final long divisor) {
        // E.g. divisor = 3000 has integer part 2, so dividend is halved; divisor = 512 has integer
        // part 0, so dividend comes back as is.
        if (divisor >> 10 == 0L) {
            return dividend;
        }
        return dividend / (divisor >> 10);
    }
    
    public Game() {
        // Size comes from the static display, so display must be set before any Game is
        // constructed.
        this.width = Game.display.getWidth();
        this.height = Game.display.getHeight();
        this.centerX = this.width >> 1;
        this.centerY = this.height >> 1;
    }
    
    /**
     * Always builds a plain Game rather than using the argument; the argument is only kept as the
     * static parent.
     */
    public static final Game enter(final Game parent) {
        Game.parent = parent;
        Game.current = new Game();
        Game.current.active = true;
        return Game.current;
    }
    
    public static final void exit() {
        Game.current = null;
    }
    
    /**
     * Characters in [0x2E80, 0xAC00), [0xF900, 0xFB00) and [0xFF00, 0xFFE0) count as wide, so
     * wrapText may break before or after each of them.
     */
    private static final boolean isWideChar(final int c) {
        return (c >= 11904 && c < 44032) || (c >= 63744 && c < 64256) || (c >= 65280 && c < 65504);
    }
    
    /**
     * Replaces only the first %U of text id with value.
     */
    public static final String formatWith(final int id, final String value) {
        return replaceAll(getText(id), "%U", value, false);
    }
    
    /**
     * Each element replaces the next remaining %U, so placeholders fill from left to right;
     * elements beyond the number of placeholders change nothing.
     */
    public static final String formatWithAll(final int id, final String[] values) {
        String text = new String(getText(id));
        for (int i = 0; i < values.length; ++i) {
            text = replaceAll(text, "%U", values[i], false);
        }
        return text;
    }
    
    /**
     * With expandKeys false the raw table string is returned. With expandKeys true the key
     * placeholders are expanded in the order %K5, %K0, %K7, %K9, %KM, using the display's
     * getKeyLabel with codes 16, 32, 256, 512 and then 1, 2, 4, 8.
     */
    public static final String getFormattedText(final int id, final boolean expandKeys) {
        if (id < Game.textTable.length) {
            String text = Game.textTable[id];
            if (expandKeys) {
                // %K5 becomes text 26 with the label for code 16 in its %U; it is the only key
                // placeholder not wrapped in quotes here.
                text = replaceAll(text, "%K5", formatWith(26, Game.display.getKeyLabel(16)), true);
                text = replaceAll(text, "%K0", "'" + Game.display.getKeyLabel(32) + "'", true);
                text = replaceAll(text, "%K7", "'" + Game.display.getKeyLabel(256) + "'", true);
                text = replaceAll(text, "%K9", "'" + Game.display.getKeyLabel(512) + "'", true);
                // %KM needs four labels fitted into text 23, so it is built only when the
                // placeholder is present.
                if (text.indexOf("%KM") != -1) {
                    text = replaceAll(text, "%KM", formatWithAll(23, new String[] { Game.display.getKeyLabel(1), Game.display.getKeyLabel(2), Game.display.getKeyLabel(4), Game.display.getKeyLabel(8) }), true);
                }
            }
            return text;
        }
        // An id past the end of the table yields a visible marker such as "?: 500" instead of
        // failing.
        return "?: " + id;
    }
    
    public static final String getText(final int id) {
        return getFormattedText(id, false);
    }
    
    // Approximate angle in degrees of a vector, looked up per quadrant from the ratio table
    public static final int angleBetween(int dx, int dy) {
        final boolean dyNegative = dy < 0;
        final boolean dxNegative = dx < 0;
        // Axis-aligned vectors skip the table. A first argument of 0 gives 0 when the second is
        // negative and 180 otherwise, which includes the zero vector. A second argument of 0 gives
        // 270 when the first is negative and 90 otherwise.
        if (dx == 0) {
            if (dy < 0) {
                return 0;
            }
            return 180;
        }
        else {
            if (dy == 0) {
                if (dx < 0) {
                    return 270;
                }
                return 90;
            }
            else {
                // Both magnitudes become tenths of their sum. Each is at least 1 here, so each
                // tenth is 0..9 and the index stays inside the 100 entries. E.g. (3, -1): the sum
                // is 4, the tenths are 7 and 2, and the first case returns angleTable[72].
                dx = Math.abs(dx);
                dy = Math.abs(dy);
                final int sum = dx + dy;
                final int dxTenths = dx * 10 / sum;
                final int dyTenths = dy * 10 / sum;
                // Quadrants go from 0 at a negative second argument. A positive first argument
                // with a negative second adds 0, both positive adds 90, a negative first with a
                // positive second adds 180, and both negative adds 270. The row and column roles
                // swap between neighbouring quadrants.
                if (!dxNegative && dyNegative) {
                    return Game.angleTable[dxTenths * 10 + dyTenths];
                }
                if (!dxNegative && !dyNegative) {
                    return Game.angleTable[dyTenths * 10 + dxTenths] + 90;
                }
                if (dxNegative && !dyNegative) {
                    return Game.angleTable[dxTenths * 10 + dyTenths] + 180;
                }
                if (dxNegative && dyNegative) {
                    return Game.angleTable[dyTenths * 10 + dxTenths] + 270;
                }
                return -1;
            }
        }
    }
    
    /**
     * The resource holds an int count followed by that many strings in DataInputStream.readUTF
     * format; the whole table is replaced and its new length returned.
     */
    public static final int loadTextTable(final String name) throws Exception {
        final DataInputStream dataInputStream = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(name));
        Game.textTable = new String[dataInputStream.readInt()];
        for (int length = Game.textTable.length, i = 0; i < length; ++i) {
            Game.textTable[i] = dataInputStream.readUTF();
        }
        dataInputStream.close();
        return Game.textTable.length;
    }
    
    /**
     * Mixes colour from toward colour to by step of steps, channel by channel, and returns the end
     * colours exactly at step 0 and at step steps. E.g. 0x000000 to 0xFFFFFF at 4 of 8: red
     * 0xFF0000*4/8 masks to 0x7F0000, green to 0x7F00 and blue to 127, giving 0x7F7F7F.
     */
    public static final int blendColor(final int from, final int to, final int step, final int steps) {
        if (step == 0) {
            return from;
        }
        if (step == steps) {
            return to;
        }
        return (((to & 0xFF0000) - (from & 0xFF0000)) * step / steps & 0xFF0000) + (from & 0xFF0000) | (((to & 0xFF00) - (from & 0xFF00)) * step / steps & 0xFF00) + (from & 0xFF00) | ((to & 0xFF) - (from & 0xFF)) * step / steps + (from & 0xFF);
    }
    
    /**
     * An archive entry wins over a class resource of the same name; a hit returns the cached array
     * itself, so changes made by the caller show up in later loads.
     */
    public static final byte[] loadBytes(final String name) throws Exception {
        int i = 0;
        while (i < Game.pakNames.length) {
            if (name.equals(Game.pakNames[i])) {
                return Game.pakData[i];
            }
            ++i;
        }
        // On a miss, the resource at "/" + name is read one byte at a time until end of stream.
        final DataInputStream dataInputStream = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int value;
        while ((value = dataInputStream.read()) != -1) {
            byteArrayOutputStream.write(value);
        }
        dataInputStream.close();
        return byteArrayOutputStream.toByteArray();
    }
    
    /**
     * Same lookup order as loadBytes, but a hit is wrapped in a new stream over the cached bytes.
     * A miss returns the class resource stream, which getResourceAsStream gives as null when no
     * such resource exists.
     */
    public static final InputStream openStream(final String name) throws Exception {
        int i = 0;
        while (i < Game.pakNames.length) {
            if (name.equals(Game.pakNames[i])) {
                return new ByteArrayInputStream(Game.pakData[i]);
            }
            ++i;
        }
        return GameMidlet.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
    }
    
    /**
     * Splits text into lines no wider than maxWidth pixels in font and honours newline characters;
     * each line is trimmed, and an empty text gives one empty line.
     */
    public static final String[] wrapText(final String text, final int maxWidth, final Font font) {
        if (text.length() == 0) {
            return new String[] { new String() };
        }
        final Vector vector = new Vector<String>();
        int lineStart = 0;
        final int length = text.length();
        int i;
        String line = null;
        // The outer loop builds one line from lineStart; the inner loop extends it break by break
        // while it still fits.
        do {
            i = lineStart;
            final int newline = text.indexOf(10, i);
            do {
                // lastBreak and lastLine keep the last break and line text that fitted, so an
                // overflow can fall back to them.
                final int lastBreak = i;
                final String lastLine = line;
                i = nextBreak(text, i);
                // A newline before the next break ends the candidate there.
                if (newline > -1 && newline < i) {
                    i = newline;
                }
                line = text.substring(lineStart, i).trim();
                if (font.stringWidth(line) > maxWidth) {
                    if (lastBreak == lineStart) {
                        // a single word is too wide: cut it at the widest fitting prefix
                        for (int j = line.length() - 1; j > 0; --j) {
                            final String prefix = line.substring(0, j);
                            if (font.stringWidth(prefix) <= maxWidth) {
                                i = lastBreak + j;
                                line = prefix;
                                break;
                            }
                        }
                        // If no prefix of one or more characters fits, i and line keep the
                        // whole segment, which becomes an overwide line.
                        break;
                    }
                    // Otherwise the line ends at the previous break, and the overflowing segment
                    // starts the next line.
                    i = lastBreak;
                    line = lastLine;
                    break;
                }
                // Reaching the newline consumes it, so the next line starts after it.
                if (i == newline) {
                    ++i;
                    break;
                }
            } while (i < length);
            vector.addElement(line);
            lineStart = i;
        } while (i < length);
        final String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }
    
    // Next possible line break: after a space, or before/after a wide (CJK) character
    private static final int nextBreak(final String text, int from) {
        // A wide character is a segment of its own, so the next break comes right after it.
        if (isWideChar(text.charAt(from))) {
            return from + 1;
        }
        int space = 0;
        // indexOf returns 0 only for a space at index 0 with from = 0; that space is stepped over
        // and the search restarts from index 1.
        while ((space = text.indexOf(32, from)) == 0) {
            ++from;
        }
        // The break falls just after the space, or at the end of text when no space is left; e.g.
        // "ab cd" from 0 gives 3.
        int end = space;
        if (space == -1) {
            end = text.length();
        }
        else {
            ++end;
        }
        // A wide character before that point ends the segment just before it.
        for (int i = from + 1; i < end; ++i) {
            if (isWideChar(text.charAt(i))) {
                return i;
            }
        }
        return end;
    }
    
    /**
     * Runs once; later calls see pakNames set and return at once.
     */
    public static final void loadPak() throws Exception {
        if (Game.pakNames == null) {
            final DataInputStream dataInputStream = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/1.pak"));
            // Read first and added to every offset in the directory.
            final short dataStart = dataInputStream.readShort();
            Game.pakNames = new String[dataInputStream.readShort()];
            final int[] offsets = new int[Game.pakNames.length];
            final int[] sizes = new int[Game.pakNames.length];
            // directory: name, offset and size of each entry, followed by the entry data in order
            for (int i = 0; i < Game.pakNames.length; ++i) {
                Game.pakNames[i] = dataInputStream.readUTF();
                offsets[i] = dataInputStream.readInt() + dataStart;
                sizes[i] = dataInputStream.readInt();
            }
            Game.pakData = new byte[Game.pakNames.length][];
            // Entry bytes are read back to back in directory order using only the sizes; readFully
            // throws EOFException if the archive is shorter than the sizes claim.
            for (int j = 0; j < Game.pakNames.length; ++j) {
                Game.pakData[j] = new byte[sizes[j]];
                dataInputStream.readFully(Game.pakData[j]);
            }
            dataInputStream.close();
        }
    }
    
    // Builds a sine table scaled by 1024, one entry per degree
    public static final void initSinTable() {
        // Must run before sin or cos, because it sets the quarter-turn shift and allocates the
        // table.
        Game.halfCircle = Game.fullCircle >> 1;
        Game.quarterCircle = Game.halfCircle >> 1;
        Game.sinTable = new short[Game.fullCircle];
        // degreesPerRadian is the integer number of degrees per radian, 57 for 360 degrees, and
        // cosStart is 1024 of those.
        final int degreesPerRadian = Game.fullCircle * 10000 / 2 / 31415;
        final int cosStart = 1024 * degreesPerRadian;
        // A difference-equation rotation: scaledSin holds the sine scaled by 1024 * degreesPerRadian
        // and i the cosine. Each step adds i / degreesPerRadian to scaledSin and subtracts the new
        // entry from i, so the first entries come out as 0, 17 (1024/57) and 35 (2047/57).
        for (int i = cosStart, scaledSin = 0, j = 0; j <= Game.quarterCircle; ++j) {
            Game.sinTable[j] = (short)(scaledSin / degreesPerRadian);
            i -= Game.sinTable[j];
            scaledSin += i / degreesPerRadian;
        }
        // The second quarter mirrors the first around 90 degrees.
        for (int k = 1; k <= Game.quarterCircle; ++k) {
            Game.sinTable[k + Game.quarterCircle] = Game.sinTable[Game.quarterCircle - k];
        }
        // The second half is the negated first half; entry 180 keeps table[0], which is 0, from
        // the mirror step.
        for (int l = 1; l < Game.halfCircle; ++l) {
            Game.sinTable[l + Game.halfCircle] = (short)(-Game.sinTable[l]);
        }
    }
    
    /**
     * Paints nothing while inactive. The background comes from the parent's paint when a
     * parent is set, otherwise from a black fill, and the dots and label are drawn over it.
     */
    public void paint(final Graphics graphics) {
        if (!this.active) {
            return;
        }
        if (Game.parent != null) {
            Game.parent.paint(graphics);
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, this.height);
        }
        final String label = getText(63).toUpperCase();
        // radius is the ring radius, one twelfth of the smaller side, and dotRadius is each dot's
        // radius; the ring centre sits high enough to leave a text line below the dots.
        final int radius = Math.min(this.width, this.height) / 12;
        final int dotRadius = radius / 3;
        final int ringX = this.width / 2;
        final int ringY = this.height - radius - 2 * dotRadius - GameCanvasMain.smallFontLine;
        for (int angle = 0, i = 0; i < 8; ++i) {
            // The shade step is (i - frame) mod 8, so the dot at index frame gets the first colour
            // and the highlight moves one dot per frame. E.g. frame 3 gives dot 3 step 0 and dot 2
            // step 7.
            final int shade = i + (8 - this.frame);
            graphics.setColor(blendColor(5263440, 16777215, shade >= 8 ? (shade - 8) : shade, 8));
            // Dots sit every 45 degrees. Table values are scaled by 1024, so >> 10 turns them into
            // pixel offsets, and subtracting dotRadius puts the dot's centre, not its corner, on
            // the ring.
            graphics.fillArc(ringX - (radius * cos(angle) >> 10) - dotRadius, ringY - (radius * sin(angle) >> 10) - dotRadius, dotRadius * 2, dotRadius * 2, 0, 360);
            angle += 45;
        }
        graphics.setColor(16777215);
        graphics.setFont(GameCanvasMain.smallFont);
        GameCanvasMain.drawSystemText(graphics, label, this.width / 2, this.height - 2, 33);
    }
    
    /**
     * Replaces the first match, or every match when all is true, rebuilding the string each time.
     * Each pass searches from the start of the new string, so with all true the replacement must
     * not contain the pattern.
     */
    public static final String replaceAll(final String text, final String pattern, final String replacement, boolean all) {
        String result = text;
        int index;
        while ((index = result.indexOf(pattern)) != -1) {
            result = new StringBuffer().append(result.substring(0, index)).append(replacement).append(result.substring(index + pattern.length())).toString();
            if (!all) {
                break;
            }
        }
        return result;
    }
    
    public void onShow() {
    }
    
    public void onUpdate() throws Exception {
    }
    
    public void onKeyPressed(final int keyCode, final int gameAction) {
    }
    
    /**
     * Allows at most one frame advance per 100 ms, so the 8-frame spinner cycle takes at least 800
     * ms; each advance also asks the display to flush a frame.
     */
    public static final void tick() {
        if (Game.current != null) {
            final long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - Game.lastTick >= 100L) {
                Game.current.frame = (Game.current.frame + 1) % 8;
                Game.display.flushFrame();
                Game.lastTick = currentTimeMillis;
            }
        }
    }
    
    static {
        // The half and quarter turns start at 0 and are derived later by initSinTable.
        Game.fullCircle = 360;
        Game.halfCircle = 0;
        Game.quarterCircle = 0;
        angleTable = new byte[] { 45, 27, 18, 14, 11, 9, 8, 7, 6, 6, 63, 45, 34, 27, 22, 18, 16, 14, 13, 11, 72, 56, 45, 37, 31, 27, 23, 21, 18, 17, 76, 63, 53, 45, 39, 34, 30, 27, 24, 22, 79, 68, 59, 51, 45, 40, 36, 32, 29, 27, 81, 72, 63, 56, 50, 45, 41, 37, 34, 31, 82, 74, 67, 60, 54, 49, 45, 41, 38, 35, 83, 76, 69, 63, 58, 53, 49, 45, 42, 39, 84, 77, 72, 66, 61, 56, 52, 48, 45, 42, 84, 79, 73, 68, 63, 59, 55, 51, 48, 45 };
    }
}
