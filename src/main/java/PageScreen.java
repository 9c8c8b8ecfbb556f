import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The <code>PageScreen</code> class reads menus, dialogs and text entry
 * pages from the application resource file and displays the result as a
 * navigable menu.
 *
 */
public class PageScreen implements Screen {
    //-------------------------------------------------------------------------
    // Constants
    //-------------------------------------------------------------------------

    /** Path to the file in the package. */
    private static final String resourcePath = "m";

    //-------------------------------------------------------------------------
    // Static variables
    //-------------------------------------------------------------------------

    /** Values in the file header. */
    private static int[] headerValues; 
    /** The individual items parsed from the open file. */
    private static int[][] items;
    /** Text array for the items parsed from the open file. */
    private static String[] labels;
    /** Pointer array for the items parsed from the open file. */
    private static int[] indices;
    /** Number of items in the open file. */
    private static int itemCount;

    /** The file that will be loaded if user selects positive action. */
    private static int confirmScreen; 
    /** The file that will be loaded if user selects negative action. */
    private static int cancelScreen;
    /** Mode of the currently-open file. */
    private static int mode;
    /** The currently open file */
    private static DataInputStream stream;
    /** Whether the current file should be loaded on the next update. */
    private static boolean needsLoad = false;

    /** Whether positive action has been activated since last update. */
    private static boolean selectPressed = false;
    /** Whether negative action has been activated since last update. */
    private static boolean backPressed = false;
    /** Cursor movement */
    private static int moveDelta;
    /** Left/right change requested for the current item */
    private static int actionDelta;

    /** The canvas on which positive of negative action is drawn. */
    private static CanvasHost canvas;

    //-------------------------------------------------------------------------
    // Class variables
    //-------------------------------------------------------------------------

    /** The actions assigned to the active positive/negative input actions. */
    private static Command[] commands;
    /** Whether the pending effect should be applied on the next flush. */
    private static boolean needsRefresh;
    /** The mode effect that should be applied on refresh. */
    private static int pendingEffect;
    /** The text input decoder lookup table. */
    private static String[] keyLetters = new String[10];

    //-------------------------------------------------------------------------
    // Instance variables
    //-------------------------------------------------------------------------

    /** The text currently in the text buffer. */
    private StringBuffer inputText;
    /** The numeric key pressed last. */
    private int lastKey = -1;
    /** The index of the current letter within the key's letters. */
    private int charIndex;
    /** Time remaining on the timer for the currently pressed key. */
    private int keyTimeout;
    /** Whether the text entry has been committed. */
    private boolean textCommitted = true;
    /** The item that is currently being modified if in text input mode. */
    private int fieldIndex;
    /** The entry mode of the currently entered item. */
    private int inputStyle;
    /** The command shown in text entry mode while there is text. */
    private Command okCommand;

    //-------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------

    /**
     * Constructs a new <code>PageScreen</code> using the given canvas.
     */
    public PageScreen(CanvasHost canvas) {
        // Any exception here is swallowed, leaving whichever fields were set before it failed.
        try {
            // Open the data file
            PageScreen.canvas = canvas;
            // The header is read once here. Every later screen load reopens the same resource and
            // seeks from its start, since reads only move forward.
            stream = new DataInputStream(
                    getClass().getResourceAsStream(resourcePath));

            // Read header section
            headerValues = new int[9];
            // The file begins with a one-byte screen count followed by one 2-byte entry per
            // screen. loadScreen uses that table, so here it is only skipped.
            int numFiles = readValue(2);
            readValue(-(2 * numFiles));
            for (int i = 0; i < headerValues.length; i++) {
                headerValues[i] = readValue(4);
            }
            // A signed short gives the length of a block to skip; a zero length skips nothing.
            readValue(-(readValue(3)));

            // Read the letters for each numeric key
            int i = 0;
            // Ten letter strings follow, one per digit key 0 to 9: a length byte, then one byte
            // per character, so character codes are limited to 0 to 255. Keypad entry needs every
            // string to be non-empty.
            do {
                StringBuffer sb = new StringBuffer();
                int length = readValue(2);
                for (int j = 0; j < length; j++) {
                    sb.append((char) readValue(2));
                }
                keyLetters[i] = sb.toString();
            } while (++i < 10);
            
            stream.close();
            stream = null;
            
            // Initialize positions for all the menus
            GameState.savedCursors = new int[numFiles];
            
            // Cursors are kept per screen at offset minus one, so valid offsets run from 1 to the
            // screen count. The screen at offset 7 is the first one opened.
            loadScreen(7); 
        }
        catch (Exception e) {

        }
    }

    //-------------------------------------------------------------------------
    // Public methods
    //-------------------------------------------------------------------------

    /**
     * Returns the values in the resource file header.
     */
    public int[] getHeaderValues() {
        return headerValues;
    }


    //-------------------------------------------------------------------------
    // Virtual methods
    //-------------------------------------------------------------------------

    /**
     * @see Screen#enter
     */
    public void enter(int mode, int state, Command[] commands) {
        PageScreen.mode = mode;
        // state doubles as the item count and, in text entry mode, as the input style.
        itemCount = state;
        // The cursor is restored from the slot for the current depth, so depth must be at least 1
        // here.
        GameState.cursor = GameState.savedCursors[GameState.depth - 1];
        MenuView.setPosition(0);

        // If the screen is in text entry mode, create the text box
        if (PageScreen.mode == 3) {
            okCommand = new Command(Resources.getString(122), 
                    Command.CANCEL, 1);
            
            inputStyle = state;
            fieldIndex = 0;
            
            // Text entry opened through enter always edits field 0.
            String text = GameState.getText(0);
            inputText  = new StringBuffer();
            
            if (text != null) {
                inputText.append(text);
            }
            
            MenuView.setTitle(inputText.toString() + "_");
            PageScreen.mode = 3;
        }

        PageScreen.commands = commands;

        // Commands are null after loadScreen; only a non-null array is bound.
        if (PageScreen.commands != null) {
            bindCommands();
        }
    }


    /**
     * Loads information about the item at the given offset to the currently
     * open file.
     */
    public void loadScreen(int offset) {
        // Close the file that an earlier load left open
        try {
            if (stream != null) {
                stream.close();
            }
        }
        catch (Exception e) {

        }

        // Open the data file
        stream = new DataInputStream(
                getClass().getResourceAsStream(resourcePath));

        // Read the location of the screen data
        readValue(-(2 * offset - 1));
        // Skipping 2 * offset - 1 bytes passes the count byte and the entries before this
        // screen's; for offset 7 that is 1 + 6 * 2 = 13 bytes. The entry read next is a signed
        // short measured from the byte after it to the screen data.
        readValue(-(readValue(3)));
        // Mode byte: 0 item list, 1 text dialog, 2 panel, 3 text entry, 4 to 6 effects 1 to 3 with
        // no items, 7 redirect.
        mode = readValue(2);

        // Redirect: skip ahead by a stored variable's value and load the
        // screen found there
        if (mode == 7) {
            // The redirect skips one byte, reads a variable id, then skips as many bytes as that
            // variable holds. A value of 2 therefore selects the third target byte.
            readValue(2);
            int baseOffset = readValue(2);
            readValue(-(GameState.lookup(baseOffset)));
            // depth is set by the inner call, so it ends up as the target screen, not this one.
            loadScreen(readValue(2));
        }
        // Determine the file to load for confirm/cancel
        else {
            confirmScreen = readValue(2);
            cancelScreen = readValue(2);


            // Only modes without an effect read items. The stream stays open, positioned after the
            // cancel byte, for loadItems on the next update, so nothing may read from it in
            // between.
            switch (mode) {
                case 4:
                    pendingEffect = 1;
                    break;

                case 5:
                    pendingEffect = 2;
                    break;

                case 6:
                    pendingEffect = 3;
                    break;

                default:
                    pendingEffect = 0;
                    // The items are read on the next update
                    needsLoad = true;
                    break;
            }


            // Request a mode change if the effect differs from the current
            // mode
            if (GameState.getMode() != pendingEffect) {
                // Comparing with the current mode avoids clearing the view when the effect is
                // already active; flushEffects applies it later.
                needsRefresh = true;
            }


            // depth is the 1-based index into savedCursors and also selects the special screen 22.
            GameState.depth = offset;
        }

        // Commands of the previous screen come off the canvas before the array is dropped. Removal
        // clears the soft key slot of each command's type.
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                if (commands[i] != null) {
                    canvas.removeCommand(commands[i]);
                }
            }
        }

        commands = null;
        okCommand = null;
    }

    /**
     * Loads information about the menu items from the open file.
     */
    private void loadItems() {
        // Read the display properties
        int startItem = readValue(2);
        int title = readValue(3);
        // A single spare row lets the dialog modes write their one item to row 0.
        items = new int[1][8];
        
        if (mode == 2) {
            // Panel mode reads only the start item and title and shows a panel inset by 20 pixels
            // on each side.
            MenuView.openPanel(20, 20, GameMIDlet.screenWidth - 40, 
                    GameMIDlet.screenHeight - 40, 255, startItem, 
                    new int[] {-1, -1, -1});
            MenuView.setTitle(Resources.getString(title));
        }
        else {
            Image image = Resources.getImage(readValue(4), "r");

            // Parse the commands from the file
            int numCommands = readValue(2);
            // Each command is a string id followed by a Command type byte.
            commands = new Command[numCommands];

            for (int i = 0; i < numCommands; i++) {
                commands[i] = new Command(Resources.getString(readValue(3)), 
                        readValue(2), 1);
            }


            if (mode == 0) {
                itemCount = 0;

                // Screen 22 lists the menu strings from the resources
                if (GameState.depth == 22) {
                    // Screen 22 lists the resource menu strings instead of file items. Its cursor
                    // comes from variable 2, and selecting there writes the cursor back into
                    // variable 2.
                    String[] strings = Resources.getMenuStrings();
                    items = new int[strings.length][8];
                    MenuView.open(strings.length, image, title, startItem, 
                            0, 0, -1, -1);
                    
                    for (int i = 0; i < strings.length; i++) {
                        MenuView.addEntry(i, null, strings[i], 0);
                        itemCount++;
                    }

                    GameState.savedCursors[GameState.depth - 1] = 
                        GameState.lookup(2);
                }
                // Otherwise, parse from the file
                else {
                    int numItems = readValue(2);
                    MenuView.open(numItems, image, title, startItem, 0, 0, 
                            -1, -1);
                    
                    items = new int[numItems][8];
                    // Label and action capacities come from the file and must cover the totals of
                    // all visible items.
                    labels = new String[readValue(2)];
                    indices = new int[readValue(2)];
                    int labelCount = 0;
                    int indexCount = 0;

                    // Row layout: 0 index or state variable, 1 target screen, 2 action flags, 3
                    // state count, 4 first label, 5 action byte count, 6 first action byte, 7
                    // level.
                    for (int i = 0; i < numItems; i++) {
                        int index = readValue(2);
                        int level = readValue(2);

                        // Resolve list levels; invisible items will be parsed
                        // but never shown
                        if (level != 0) {
                            // Level 0 items are shown and can act. A non-zero level is replaced by
                            // the resolved one, where 1 hides the item and other values show it
                            // without letting it act.
                            level = GameState.resolve(index);
                        }

                        // The level is written before the visibility check. Hidden items don't
                        // advance itemCount, so the next item overwrites the row and rows 0 to
                        // itemCount - 1 match the view entries.
                        items[itemCount][7] = level;

                        // If visible, store all data in the arrays
                        if (level != 1) {
                            items[itemCount][0] = index; // Index
                            String itemTitle = Resources.getString(readValue(3));
                            Image icon = Resources.getImage(readValue(4), "r");
                            items[itemCount][1] = readValue(2); // Goto file
                            items[itemCount][2] = readValue(2); // Action flags
                            int numLabels = readValue(2);
                            items[itemCount][3] = numLabels; // States
                            items[itemCount][4] = labelCount; // Offset
                            int current;
                            
                            if (numLabels > 0) {
                                // With states, column 0 becomes the variable holding the state;
                                // its value must be below numLabels.
                                items[itemCount][0] = readValue(2); // Var
                                current = labelCount + GameState.lookup(items[itemCount][0]);
                                
                                for (int j = 0; j < numLabels; j++) {
                                    // Each state gets a full label; title Sound with states On and
                                    // Off gives Sound [On] and Sound [Off].
                                    labels[labelCount] = itemTitle + " [" + Resources.getString(readValue(3)) + "]";
                                    labelCount++;
                                }
                                
                                // current was computed before labelCount advanced, so it is the
                                // first label of this item plus the variable value.
                                itemTitle = labels[current];
                            }

                            int actions = readValue(2);
                            items[itemCount][5] = actions; // Action count
                            items[itemCount][6] = indexCount; // Offset

                            if (actions > 0) {
                                for (int j = 0; j < actions; j++) {
                                    // Action bytes are stored flat; bit 5 reads them as variable
                                    // and value pairs.
                                    indices[indexCount] = readValue(2);
                                    indexCount++;
                                }
                            }

                            MenuView.addEntry(itemCount, icon,
                                    itemTitle, level);
                            itemCount++;
                        }
                        // If not visible, skip until next item
                        else {
                            // Hidden items are skipped without loading resources. The 8 bytes
                            // cover title id 2, icon id 4, target 1 and flags 1.
                            readValue(-8);
                            // The byte read here is the state count. The skip covers 2 bytes per
                            // label plus the variable byte when there are states, so 3 states skip
                            // 7 bytes; the action count byte then gives the last skip.
                            int actions = readValue(2);
                            readValue(-(2 * actions + Math.min(1, actions)));
                            readValue(-(readValue(2)));
                        }
                    }
                }
            }
            else {
                // Read information about this dialog from the remaining
                // mode parameters
                String text = null;

                // Text input mode: load text field value
                if (mode == 3) {
                    // The command uses the CANCEL type so it takes the right soft key, and
                    // onCommand treats CANCEL as delete.
                    okCommand = new Command(Resources.getString(122), Command.CANCEL, 1);
                    fieldIndex = readValue(2);
                    inputStyle = readValue(2);
                    String s = GameState.getText(fieldIndex);
                    inputText  = new StringBuffer();
                    
                    if (s != null) {
                        inputText.append(s);
                    }

                    text = inputText.toString();
                    // Left uncommitted with no key timer running, the next update sets the title
                    // again, with the cursor mark for style 0.
                    textCommitted = false;
                }
                else if (mode == 1) {
                    text = Resources.getString(readValue(3));
                }

                // Build item and title
                items[0][7] = 0;
                // Column 6 stays 0 from the fresh row, so the dialog's action bytes start at index
                // 0.
                items[0][1] = confirmScreen; // Goto file
                items[0][2] = readValue(2);

                int actions = readValue(2);
                items[0][5] = actions; // Action count
                indices = new int[actions * 2];
                
                for (int i = 0; i < actions; i++) {
                    indices[i] = readValue(2);
                }
                
                MenuView.setBackdrop(image, title, startItem, 0, 0, -1, -1);
                // Modes other than 1 and 3 leave the title text null.
                MenuView.setTitle(text);
            }

            // Close the open data file
            try {
                stream.close();
            }
            catch (Exception e) {

            }
            stream = null;

            // The cursor for this depth is restored only after the rows exist.
            GameState.cursor = GameState.savedCursors[GameState.depth - 1];
            // commands is always set in this branch, which bindCommands requires.
            bindCommands();
            MenuView.setPosition(0);
        }
    }

    /**
     * Sets the positive and negative actions currently available.
     */
    private void bindCommands() {
        // Remove the text entry command; it is added again below if needed
        if (okCommand != null) {
            // The canvas clears a slot by command type, not by identity, so each command is
            // removed before being set again to keep one per slot. In text entry with text,
            // okCommand fills the right slot left by BACK, making that key delete until the text
            // is empty.
            canvas.removeCommand(okCommand);
        }

        for (int i = 0; i < commands.length; i++) {
            // Prevent the creation of duplicate actions
            canvas.removeCommand(commands[i]);

            // In text entry with text present, the back command is left off
            if (mode != 3 || inputText.length() == 0 || 
                    commands[i].getCommandType() != Command.BACK) {
                canvas.setCommand(commands[i], null);
            }
        }

        // In text entry with text present, show the text entry command
        if (mode == 3 && inputText.length() != 0) {
            canvas.setCommand(okCommand, null);
        }
    }

    /**
     * Runs the actions for the item at the given offset.
     */
    private void runActions(int disabledState) {
        // Check each action bit from the highest to the lowest
        for (int i = 7; i >= 0; i--) {
            // Flags are decoded from bit 7 down by comparison and subtraction, so they must be
            // below 256; 37 runs bit 5, then bit 2, then bit 0. Bits 3, 4, 6 and 7 are consumed
            // with no effect.
            int action = 1;

            for (int j = 0; j < i; j++) {
                action <<= 1;
            }

            if (disabledState >= action) {
                switch (i) {
                    case 0: // Goto new screen
                    {
                        int offset = items[GameState.cursor][1];
                        // Entering a screen through an action always starts it at its first item.
                        GameState.savedCursors[offset - 1] = 0;
                        loadScreen(offset);
                        break;
                    }

                    case 1: // Request effect 4
                        pendingEffect = 4;
                        needsRefresh = true;
                        break;

                    case 5: // Assign variables from the item's value pairs
                    {
                        int numActions = items[GameState.cursor][5];
                        int offset = items[GameState.cursor][6];

                        // Action bytes come in variable and value pairs, so an action count of 4
                        // makes two assignments.
                        for (int j = 0; j < numActions; j += 2) {
                            GameState.assign(indices[offset + j], indices[offset + j + 1]);
                        }

                        break;
                    }

                    case 2: // Cycle the item's variable
                        // Java's % keeps the sign, so stepping left from state 0 gives -1, which
                        // is wrapped to the last state; with 3 states, 0 - 1 becomes 2.
                        // actionDelta is only -1, 0 or 1 here.
                        int newState = (GameState.lookup(items[GameState.cursor][0]) + actionDelta) % items[GameState.cursor][3];

                        if (newState < 0) {
                            newState = items[GameState.cursor][3] - 1;
                        }

                        GameState.assign(items[GameState.cursor][0], newState);

                        // The entry is replaced with the label for the new state.
                        MenuView.addEntry(GameState.cursor, null, 
                                labels[items[GameState.cursor][4] + newState], 0);
                        MenuView.setPosition(0);
                        break;
                }

                disabledState -= action;
            }
        }
    }


    /**
     * Closes the current screen and opens the appropriate screen depending
     * on whether positive or negative action has activated.
     */
    public void choose(int screen) {
        // First action indicates confirm screen, second indicates cancel
        GameState.setMode(0);

        // The mode is reset first so that loadScreen's comparison requests a refresh for any
        // non-zero effect. Values other than 1 and 2 only reset the mode.
        switch (screen) {
            case 1:
                loadScreen(confirmScreen);
                break;
            case 2:
                loadScreen(cancelScreen);
                break;
        }
    }


    /**
     * Applies a pending mode change requested while loading or running
     * actions.
     */
    public void flushEffects() {
        if (needsRefresh) {
            MenuView.clear();
            GameState.setMode(pendingEffect);
            needsRefresh = false;
        }
    }

    /**
     * @see Screen#onHide
     */
    public void onHide() {
        // This method intentionally left blank
    }


    /**
     * @see Screen#update
     */
    public void update(int elapsed, int cooldown) {

        keyTimeout -= elapsed;
        // The timer never goes below 0, so 0 means no key is waiting.
        keyTimeout = Math.max(0, keyTimeout);

        // If timed out for text entry, commit it
        if (keyTimeout == 0 && !textCommitted && mode == 3 && 
                inputText.length() < 20) {
            // Forgetting the key makes its next press start a new character instead of cycling.
            lastKey = -1;

            // Style 0 shows an underscore as the cursor; style 1 shows the digits alone.
            if (inputStyle == 0) {
                MenuView.setTitle(inputText.toString() + "_");
            } 
            else {
                MenuView.setTitle(inputText.toString());
            }

            MenuView.setPosition(0);
            textCommitted = true;
        }



        // If the menu should be loaded, do so now
        if (needsLoad) {
            // Input gathered before the items existed is dropped so it doesn't act on the previous
            // screen's rows; a back request is kept.
            loadItems();
            needsLoad = false;
            moveDelta = 0;

            actionDelta = 0;
            selectPressed = false;
        }

        // Process up/down movement
        if (moveDelta != 0) {
            // Moves past the first or last item are ignored.
            if (mode == 0) {
                // Shift the cursor position
                if (GameState.cursor + moveDelta >= 0 && 
                        GameState.cursor + moveDelta < itemCount) {
                    GameState.cursor += moveDelta;
                    MenuView.setPosition(moveDelta);

                    // Store cursor position for later
                    GameState.savedCursors[GameState.depth - 1] = GameState.cursor;
                }
            }
            else if (mode == 2 && moveDelta == 1 && MenuView.atEnd()) {
                // Scrolling down past the end of a panel leaves it the same way select does.
                MenuView.clear();
                loadScreen(cancelScreen);
            }
            else {
                MenuView.setPosition(moveDelta);
            }

            moveDelta = 0;
        }

        // Process right movement for item navigation
        if (actionDelta != 0) {
            // Left and right act only on enabled list items whose flags are exactly 4, the cycle
            // bit alone.
            if (mode == 0 && 
                    items[GameState.cursor][2] == 4 && 
                    items[GameState.cursor][7] == 0) {
                runActions(4);
            }

            actionDelta = 0;
        }

        // Process selection of current item
        if (selectPressed) {
            selectPressed = false;

            if (mode == 2) {
                MenuView.clear();
                loadScreen(cancelScreen);
            }
            else if (GameState.depth == 22) {
                // The chosen index is stored in variable 2 before moving on.
                GameState.assign(2, GameState.cursor);
                MenuView.clear();
                loadScreen(confirmScreen);
            }
            else if (items[GameState.cursor][7] == 0) {
                if (items[GameState.cursor][2] == 4) {
                    // Selecting a cycle-only item steps forward, as right does.
                    actionDelta = 1;
                    runActions(items[GameState.cursor][2]);
                    actionDelta = 0;
                }
                else {
                    runActions(items[GameState.cursor][2]);
                }
            }
        }

        // Process backward request
        if (backPressed) {
            loadScreen(cancelScreen);
            backPressed = false;
        }
    }


    /**
     * @see Screen#paint
     */
    public void paint(Graphics g, boolean force) {
        MenuView.draw(g);
    }

    /**
     * @see Screen#onKeyPressed
     */
    public void onKeyPressed(int keyCode, int action) {
        if (mode == 3) {
            // Process 0 - 9
            if (keyCode >= '0' && keyCode <= '9') {
                int index = keyCode - '0';

                // Direct numeric entry mode
                if (inputStyle == 1) {
                    appendChar((char) ('0' + index));
                }
                // Keypad entry mode: same key pressed again?
                else if (index == lastKey) {
                    // Pressing the same key before the timer runs out cycles its letters in place;
                    // with three letters, the fourth press returns to the first.
                    charIndex = (charIndex + 1) % keyLetters[index].length();
                    inputText.setCharAt(inputText.length() - 1, keyLetters[index].charAt(charIndex));
                    GameState.setText(fieldIndex, inputText.toString());
                }
                // Add first character for given key
                else {
                    charIndex = 0;
                    appendChar(keyLetters[index].charAt(charIndex));
                }

                // The first character shows the delete command in place of back.
                if (inputText.length() == 1) {
                    bindCommands();
                }

                lastKey = index;
                // The letter stays open for 1200 of the units update receives as elapsed.
                keyTimeout = 1200;
                MenuView.setTitle(inputText.toString());
                MenuView.setPosition(0);



            }
            // '#', '8' or down: commit the current character
            else if (keyCode == '#' || keyCode == '8' || 
                    action == Canvas.DOWN) {
                // '#' or down commits at once by running the timer out.
                keyTimeout = 0;
                lastKey = -1;
            }

            // Every key in text entry marks the text uncommitted, so the title is redrawn once the
            // timer reaches 0.
            textCommitted = false;

            // Key code -8 deletes the last character
            if (keyCode == -8 && mode == 3 && inputText.length() != 0) {
                // (char) 0 is appendChar's delete signal.
                appendChar((char) 0);
            }
        }
        // Process up key
        else if (keyCode == '2' || action == Canvas.UP) {
            // Outside text entry, keys only set flags that update applies on its next call.
            moveDelta = -1;
        }
        // Process down key
        else if (keyCode == '8' || action == Canvas.DOWN) {
            moveDelta = 1;
        }
        else if (keyCode == '5' || action == Canvas.FIRE) {
            selectPressed = true;
        }
        // Process left and right keys
        else if (keyCode == '4' || action == Canvas.LEFT) {
            actionDelta = -1;
        }
        else if (keyCode == '6' || action == Canvas.RIGHT) {
            actionDelta = 1;
        }

    }
    
    public void onPointerReleased(int x, int y) {
    }
    
    public void onPointerPressed(int x, int y) {
    }

    /**
     * @see Screen#onCommand
     */
    public void onCommand(Command action) {
        switch (action.getCommandType()) {
            case Command.OK:
                selectPressed = true;
                break;

            case Command.BACK:
                // Back is ignored on panels, which are left by select or by scrolling past the
                // end.
                if (mode == 0 || mode == 1 || mode == 3) {
                    backPressed = true;
                }
                break;

            case Command.EXIT:
                // Flag value 2 is bit 1, which requests effect 4.
                runActions(2);
                break;

            case Command.CANCEL:
                // Delete character
                if (mode == 3 && inputText.length() != 0) {
                    appendChar((char) 0);
                }

                break;
        }
    }

    /**
     * Adds or removes the specified character to the end of the input text
     * string.
     */
    private void appendChar(char c) {
        // Deleting
        if (c == 0) {
            // Callers check that the text isn't empty before deleting.
            inputText.deleteCharAt(inputText.length() - 1);
            textCommitted = false;
            // The next key press starts a new character instead of changing an earlier one.
            lastKey = -1;

            if (inputText.length() == 0) {
                // Once the text is empty, back returns to the right soft key.
                bindCommands();
            }
        }
        // Adding
        else if (inputText.length() < 20) {
            inputText.append(c);
        }
        else {
            // At 20 characters the last one is replaced instead of the text growing.
            inputText.setCharAt(inputText.length() - 1, c);
        }

        // The game state field always mirrors the buffer.
        GameState.setText(fieldIndex, inputText.toString());
    }

    //--------------------------------------------------------------
    // Static methods
    //--------------------------------------------------------------

    /**
     * Reads a numerical value from the currently open resource file. The size
     * of the value (in bytes) is determined by the given <code>type</code>.
     *
     * Valid types include:
     *  1 (byte), 2 (unsigned byte), 3 (short), 4 (integer),
     *  any other value (skip -type bytes)
     */
    private static int readValue(int type) {
        // Multi-byte values are big-endian, as DataInputStream reads them. Type 0 or any negative
        // type skips -type bytes, so 0 skips nothing. Any read error, including end of file,
        // yields 0.
        int value = 0;

        try {
            switch (type) {
                case 1:
                    value = stream.readByte();
                    break;

                case 2:
                    value = stream.readUnsignedByte();
                    break;

                case 3:
                    value = stream.readShort();
                    break;

                case 4:
                    value = stream.readInt();
                    break;

                default:
                    stream.skipBytes(-type);
            }
        }
        catch (Exception e) {
        }

        return value;
    }
}
