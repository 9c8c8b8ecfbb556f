import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//-------------------------------------------------------------------------
// public class MenuView
//
/**
 * Draws every menu, dialog, text page and message panel: a backdrop (the
 * title image and a title line) with either a list of entries or a body text
 * that is word-wrapped, broken at the two characters <code>\n</code> and
 * scrolled by lines. The bottom rows are left to the soft keys.
 */
public final class MenuView {

    //---------------------------------------------------------------------
    // Constants
    //---------------------------------------------------------------------

    /** Height of the soft key bar, where nothing is drawn. */
    private static final int softKeyHeight = 18;

    /** Space between the text and the edges. */
    private static final int margin = 4;

    /** Font of the body text and the entries. */
    private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Font of the title line. */
    private static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    //---------------------------------------------------------------------
    // Static variables
    //---------------------------------------------------------------------

    /** Whether a backdrop has been set. */
    public static boolean hasBackdrop = false;
    /** Image drawn at the top centre when the flag is set. */
    public static Image backdropImage;
    /** String id of the title line, -1 for none. */
    public static int backdropTitle = -1;
    /** Non-zero draws the image. */
    public static int backdropFlag;
    /** y of the title line, 0 for the middle of the image. */
    public static int backdropTitleY;
    /** Top of the body text, 0 for below the title. */
    public static int backdropTextY;
    /** Left edge of the body text, -1 for centred lines. */
    public static int backdropTextX = -1;
    /** Extra space between lines, -1 for none. */
    public static int backdropLineGap = -1;
    /** The body text. */
    public static String backdropText;

    /** Whether the backdrop is shown (it is not after clear). */
    private static boolean shown = false;

    /** Whether a panel is shown instead of the backdrop. */
    private static boolean panel = false;
    /**
     * While a panel shows, this box replaces the screen in top, bottom, left and textWidth.
     */
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelColour;
    private static int textColour;

    /** Labels, icons and levels of the list entries; null when no list. */
    private static String[] entries;
    private static Image[] icons;
    private static int[] levels;
    /** Number of entries filled. */
    private static int entryCount;
    /** First entry shown. */
    private static int firstEntry;

    /** The body text broken into lines. */
    private static String[] lines = new String[0];
    /** First line shown. */
    private static int firstLine;

    //---------------------------------------------------------------------
    // Public methods
    //---------------------------------------------------------------------

    /**
     * Starts a list of <code>count</code> entries on the given backdrop.
     */
    public static void open(int count, Image image, int title, int flag,
            int titleY, int textY, int textX, int lineGap) {
        // setBackdrop clears the list, so the arrays must be made after it.
        setBackdrop(image, title, flag, titleY, textY, textX, lineGap);
        entries = new String[count];
        icons = new Image[count];
        levels = new int[count];
        entryCount = 0;
        firstEntry = 0;
    }

    /**
     * Fills one entry of the list; a level other than 0 is drawn greyed.
     */
    public static void addEntry(int index, Image icon, String text, int level) {
        entries[index] = text;
        icons[index] = icon;
        levels[index] = level;
        // entryCount is one past the highest index filled, so entries can come in any order.
        // Filling 3 and then 1 gives 4.
        entryCount = Math.max(entryCount, index + 1);
    }

    /**
     * Shows the backdrop with no list and no text, and stores it.
     */
    public static void setBackdrop(Image image, int title, int flag,
            int titleY, int textY, int textX, int lineGap) {
        hasBackdrop = true;
        backdropImage = image;
        backdropTitle = title;
        backdropFlag = flag;
        backdropTitleY = titleY;
        backdropTextY = textY;
        backdropTextX = textX;
        backdropLineGap = lineGap;
        shown = true;
        panel = false;
        entries = null;
        // A null text lays out to no lines, so any earlier body text goes.
        setTitle(null);
    }

    /**
     * Sets the body text and shows it from its first line.
     */
    public static void setTitle(String text) {
        backdropText = text;
        firstLine = 0;
        layout();
    }

    /**
     * Scrolls the text by <code>delta</code> lines, or a list so that the
     * entry at the cursor shows; 0 lays the text out again.
     */
    public static void setPosition(int delta) {
        if (entries != null) {
            // There is always at least one row, so a cramped area still follows the cursor. With
            // 100 px free and 18 px rows, 5 rows show. A cursor of 7 with firstEntry 0 moves
            // firstEntry to 3, which shows entries 3 to 7.
            int rows = Math.max(1, (bottom() - top()) / rowHeight());
            if (GameState.cursor < firstEntry) {
                firstEntry = GameState.cursor;
            }
            else if (GameState.cursor >= firstEntry + rows) {
                firstEntry = GameState.cursor - rows + 1;
            }
            return;
        }
        // 0 wraps the current text again before clamping, as for a changed width.
        if (delta == 0) {
            layout();
        }
        // This clamps to the range where the last page stays full. With 12 lines and 5 visible,
        // firstLine stays between 0 and 7.
        int last = Math.max(0, lines.length - visibleLines());
        firstLine = Math.max(0, Math.min(last, firstLine + delta));
    }

    /**
     * Shows a filled box with the text inside it; <code>attrs[0]</code> is
     * the text colour, -1 for white.
     */
    public static void openPanel(int x, int y, int w, int h, int colour,
            int flag, int[] attrs) {
        panel = true;
        entries = null;
        panelX = x;
        panelY = y;
        panelWidth = w;
        panelHeight = h;
        panelColour = colour;
        // Only attrs[0] is read, so the array needs at least one element.
        textColour = attrs[0] == -1 ? 0xFFFFFF : attrs[0];
        setTitle(null);
    }

    /**
     * Returns whether the last line of the text shows.
     */
    public static boolean atEnd() {
        // Empty text counts as at its end.
        return firstLine + visibleLines() >= lines.length;
    }

    /**
     * Empties the view.
     */
    public static void clear() {
        // The stored backdrop fields and hasBackdrop are kept; only what is shown goes.
        shown = false;
        panel = false;
        entries = null;
        lines = new String[0];
        firstLine = 0;
    }

    /**
     * Draws the view above the soft key bar.
     */
    public static void draw(Graphics g) {
        int width = GameMIDlet.screenWidth;
        // The clip keeps everything off the soft key bar. It is widened again at the end, so later
        // drawing of the bar is not cut.
        g.setClip(0, 0, width, GameMIDlet.screenHeight - softKeyHeight);

        if (panel) {
            g.setColor(panelColour);
            g.fillRect(panelX, panelY, panelWidth, panelHeight);
            g.setColor(0xFFFFFF);
            // drawRect covers width + 1 pixels, so the minus one puts the border on the filled
            // box's edge.
            g.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
            drawLines(g, textColour);
        }
        else if (shown) {
            if (backdropFlag != 0 && backdropImage != null) {
                g.drawImage(backdropImage, width >> 1, 0,
                        Graphics.TOP | Graphics.HCENTER);
            }
            if (backdropTitle != -1) {
                g.setFont(titleFont);
                g.setColor(0xFFFFFF);
                g.drawString(Resources.getString(backdropTitle), width >> 1,
                        titleY(), Graphics.TOP | Graphics.HCENTER);
            }
            if (entries != null) {
                drawEntries(g);
            }
            else {
                drawLines(g, 0xFFFFFF);
            }
        }
        g.setClip(0, 0, width, GameMIDlet.screenHeight);
    }

    //---------------------------------------------------------------------
    // Helper methods
    //---------------------------------------------------------------------

    /**
     * Draws the visible list entries, the one at the cursor highlighted.
     */
    private static void drawEntries(Graphics g) {
        int y = top();
        g.setFont(font);
        // A row is drawn only when it fits whole above bottom, so no half row shows.
        for (int i = firstEntry; i < entryCount && y + rowHeight() <= bottom(); i++) {
            if (i == GameState.cursor) {
                g.setColor(0x203C8C);
                g.fillRect(margin, y, GameMIDlet.screenWidth - 2 * margin, rowHeight());
            }
            int x = left();
            if (icons[i] != null) {
                g.drawImage(icons[i], x, y + (rowHeight() >> 1),
                        Graphics.LEFT | Graphics.VCENTER);
            }
            g.setColor(levels[i] == 0 ? 0xFFFFFF : 0x808080);
            // Text starts 2 px down the row, which is 4 px taller than the font, so it sits in the
            // middle.
            drawLine(g, entries[i], y + 2);
            y += rowHeight();
        }
    }

    /**
     * Draws the visible lines of the text.
     */
    private static void drawLines(Graphics g, int colour) {
        int y = top();
        g.setFont(font);
        g.setColor(colour);
        for (int i = firstLine; i < lines.length && i < firstLine + visibleLines(); i++) {
            drawLine(g, lines[i], y);
            y += lineHeight();
        }
    }

    private static void drawLine(Graphics g, String text, int y) {
        // A panel always centres its lines. A backdrop with textX 0 or more draws them
        // left-aligned at that x.
        if (!panel && backdropTextX >= 0) {
            g.drawString(text, backdropTextX, y, Graphics.TOP | Graphics.LEFT);
        }
        else {
            // This is the middle of the text area. With no panel and textX -1 it is margin +
            // (screenWidth - 2 * margin) / 2, the screen's centre.
            g.drawString(text, left() + (textWidth() >> 1), y,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Breaks the text at each <code>\n</code> and wraps it to the width.
     */
    private static void layout() {
        Vector out = new Vector();
        String text = backdropText;
        int start = 0;
        while (text != null) {
            // This looks for the two characters backslash and n, not a newline. end + 2 skips
            // both. A null text gives no lines, and an empty text gives one empty line.
            int end = text.indexOf("\\n", start);
            wrap(end < 0 ? text.substring(start) : text.substring(start, end), out);
            if (end < 0) {
                break;
            }
            start = end + 2;
        }
        lines = new String[out.size()];
        out.copyInto(lines);
    }

    /**
     * Adds the lines of one paragraph, words moved down whole where they
     * fit and cut where a word alone is too wide.
     */
    private static void wrap(String paragraph, Vector out) {
        int width = textWidth();
        String line = "";
        int start = 0;
        // The <= lets the part after the last space count as a word. Past it, start is length + 1
        // and the loop ends. Two spaces in a row give an empty word.
        while (start <= paragraph.length()) {
            int end = paragraph.indexOf(' ', start);
            if (end < 0) {
                end = paragraph.length();
            }
            String word = paragraph.substring(start, end);
            start = end + 1;
            String joined = line.length() == 0 ? word : line + " " + word;
            if (font.stringWidth(joined) <= width) {
                line = joined;
                continue;
            }
            // A line is emitted only when it is not empty, so an overlong first word adds no empty
            // line before its pieces.
            if (line.length() > 0) {
                out.addElement(line);
            }
            // This cuts a word too wide for the line into the longest prefixes that fit. Each
            // piece keeps at least one character, so the loop always advances, and a single
            // character wider than the line stays whole. The last piece starts the next line.
            while (word.length() > 1 && font.stringWidth(word) > width) {
                int cut = word.length() - 1;
                while (cut > 1 && font.stringWidth(word.substring(0, cut)) > width) {
                    cut--;
                }
                out.addElement(word.substring(0, cut));
                word = word.substring(cut);
            }
            line = word;
        }
        // The final line is always added, so an empty paragraph still takes one line.
        out.addElement(line);
    }

    private static int imageHeight() {
        return backdropFlag != 0 && backdropImage != null ? backdropImage.getHeight() : 0;
    }

    private static int titleY() {
        if (backdropTitleY != 0) {
            return backdropTitleY;
        }
        // The title is centred in the image height. A 60 px image with a 16 px title font puts it
        // at y 22. Without an image it sits at the margin.
        return imageHeight() > 0 ? (imageHeight() - titleFont.getHeight()) >> 1 : margin;
    }

    private static int top() {
        if (panel) {
            return panelY + margin;
        }
        if (backdropTextY != 0) {
            return backdropTextY;
        }
        // The text starts below whichever is lower, the image or the title, plus the margin.
        int titleBottom = backdropTitle == -1 ? 0 : titleY() + titleFont.getHeight();
        return Math.max(imageHeight(), titleBottom) + margin;
    }

    private static int bottom() {
        return panel ? panelY + panelHeight - margin
                : GameMIDlet.screenHeight - softKeyHeight;
    }

    private static int left() {
        return panel ? panelX + margin : margin;
    }

    private static int textWidth() {
        if (panel) {
            return panelWidth - 2 * margin;
        }
        // With textX 20 on a 176 px screen, the text is 176 - 4 - 20 = 152 px wide.
        return GameMIDlet.screenWidth - margin - (backdropTextX >= 0 ? backdropTextX : margin);
    }

    private static int lineHeight() {
        // Panels take no line gap, and -1 counts as 0.
        return font.getHeight() + (panel ? 0 : Math.max(0, backdropLineGap));
    }

    private static int rowHeight() {
        return font.getHeight() + 4;
    }

    private static int visibleLines() {
        // At least one line shows, even when the area is shorter than a line.
        return Math.max(1, (bottom() - top()) / lineHeight());
    }
}
