//-------------------------------------------------------------------------
// public class GameState
//
/**
 * The menu variables, the item levels and the cursors shared by the menu
 * screens and the game, and the mode that says which of them runs.
 */
public final class GameState {

    //---------------------------------------------------------------------
    // Static variables
    //---------------------------------------------------------------------

    /** Cursor of each menu screen, kept at the screen's number minus one. */
    public static int[] savedCursors;

    /** The highlighted entry of the open screen. */
    public static int cursor;

    /** Number of the open screen. */
    public static int depth;

    /** Whether the next game frame must be drawn whole. */
    public static boolean fullRepaint;

    /** Menu variables; the menu file names them by a byte. */
    private static int[] variables = new int[256];

    /** Item levels: 0 shown, 1 hidden, 2 shown greyed. */
    private static int[] levels = new int[256];

    /** Text fields of the text entry screens. */
    private static String[] texts = new String[256];

    /** 0 menu, 1 game, 4 exit. */
    private static int mode;

    //---------------------------------------------------------------------
    // Public methods
    //---------------------------------------------------------------------

    /**
     * Returns the value of a menu variable.
     */
    public static int lookup(int variable) {
        // Indexes run 0 to 255; any other index throws ArrayIndexOutOfBoundsException. The same
        // holds for levels and texts.
        return variables[variable];
    }

    /**
     * Sets a menu variable.
     */
    public static void assign(int variable, int value) {
        variables[variable] = value;
    }

    /**
     * Returns the level of the menu item with the given index.
     */
    public static int resolve(int index) {
        return levels[index];
    }

    /**
     * Sets the level that <code>resolve</code> returns for an item index.
     */
    public static void setLevel(int index, int level) {
        levels[index] = level;
    }

    /**
     * The GameMIDlet reads the mode on every tick and every callback. A change takes effect on the
     * next tick.
     */
    public static int getMode() {
        return mode;
    }

    /**
     * Setting 1 from another mode makes the next tick call startGame. Setting 4 ends the MIDlet on
     * the next tick.
     */
    public static void setMode(int newMode) {
        mode = newMode;
    }

    public static String getText(int field) {
        // A field stays null until setText fills it.
        return texts[field];
    }

    public static void setText(int field, String text) {
        texts[field] = text;
    }
}
