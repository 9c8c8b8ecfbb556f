/*
 * Drives the menus through the running MIDlet with the helpers from GameRun, pressing keys and
 * reading the state the menus share: GameState's depth, cursor, mode and variables, and MenuView's
 * entries, backdrop text and scroll end. Every test starts from start(), so the main menu is at
 * depth 7 with cursor 0 and an all-zero progress record. The job tests only press keys and check
 * where they land. The rule tests call loadScreen or MenuView directly and then tick or read the
 * fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * The menus, options and quitting, played through the running MIDlet, and the menu rules they
 * rest on.
 */
public class MenuTest extends GameRun {

    /**
     * Runs before every test, so no variable, cheat or record change from one test leaks into the
     * next.
     */
    @Before
    public void setUp() throws Exception {
        start();
    }

    /**
     * The field is static, so reflection reads it with a null target.
     */
    private static String[] entries() throws Exception {
        return (String[]) field(MenuView.class, null, "entries");
    }

    /**
     * Opening with false does not create the store; start() has already written it, so record 1
     * holds the three progress bytes.
     */
    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore(SumeaSkiJump.rsLevel, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    //-------------------------------------------------------------------------
    // Jobs
    //-------------------------------------------------------------------------

    @Test
    public void navigationStaysInTheListOpensItemsAndRemembersCursors() throws Exception {
        // The cursor clamps rather than wraps: '2' at entry 0 stays at 0, and eight presses of '8'
        // stop at entry 5, the last main menu entry.
        key('2');
        assertEquals(0, GameState.cursor);
        for (int i = 0; i < 8; i++) {
            key('8');
        }
        assertEquals(5, GameState.cursor);
        // Two '2' presses bring the cursor from 5 to 3, and LEFT_SOFT opens entry 3 (depth 3) just
        // as select would.
        key('2');
        key('2');
        key(LEFT_SOFT);
        assertEquals(3, GameState.depth);
        key('8');
        key(RIGHT_SOFT);
        // Back restores the parent list's cursor (3), but reopening the submenu puts its own
        // cursor back to 0.
        assertEquals(7, GameState.depth);
        assertEquals(3, GameState.cursor);
        key('5');
        assertEquals(3, GameState.depth);
        assertEquals(0, GameState.cursor);
        key(RIGHT_SOFT);
        choose(0);
        assertEquals(1, GameState.depth);
    }

    @Test
    public void helpScrollsAndClosesBySelectOrPastItsEnd() throws Exception {
        // Help opens at depth 4 with text 48. RIGHT_SOFT leaves it open, and only select or
        // scrolling past the end closes it.
        choose(4);
        assertEquals(4, GameState.depth);
        assertEquals(Resources.getString(48), MenuView.backdropText);
        assertFalse(MenuView.atEnd());
        key(RIGHT_SOFT);
        assertEquals(4, GameState.depth);
        key('5');
        assertEquals(7, GameState.depth);
        choose(4);
        int presses = 0;
        while (!MenuView.atEnd()) {
            key('8');
            presses++;
        }
        // The help text is longer than the screen, so at least one scroll is needed before atEnd
        // holds; one more '8' then closes it.
        assertTrue(presses > 0);
        assertEquals(4, GameState.depth);
        key('8');
        assertEquals(7, GameState.depth);
    }

    @Test
    public void quitAsksAndNoReturnsToTheMenu() throws Exception {
        // Quit asks first (depth 5, text 47). RIGHT_SOFT answers no and leaves mode 0, while
        // LEFT_SOFT sets mode 4 and the emulator drops the MIDlet.
        choose(5);
        assertEquals(5, GameState.depth);
        assertEquals(Resources.getString(47), MenuView.backdropText);
        key(RIGHT_SOFT);
        assertEquals(7, GameState.depth);
        assertEquals(0, GameState.getMode());
        choose(5);
        key(LEFT_SOFT);
        assertEquals(4, GameState.getMode());
        assertTrue(midletEnded());
    }

    @Test
    public void exitSoftKeyEndsTheMidletAtOnce() throws Exception {
        // On the main menu itself, RIGHT_SOFT needs no confirmation.
        key(RIGHT_SOFT);
        assertEquals(4, GameState.getMode());
        assertTrue(midletEnded());
    }

    /**
     * The MIDlet has ended once the emulator's current MIDlet is no longer this game's instance.
     */
    private static boolean midletEnded() {
        return org.microemu.MIDletBridge.getCurrentMIDlet() != game;
    }

    @Test
    public void soundOptionCyclesAndStopsOrStartsTheMusic() throws Exception {
        // The music plays from start. Select, '6' and '4' each cycle variable 3 between 0 (On) and
        // 1 (Off), and the player is stopped or started with it, so with two values either
        // direction toggles.
        choose(3);
        assertNotNull(music());
        key('5');
        assertEquals(1, GameState.lookup(3));
        assertEquals("Sound [Off]", entries()[0]);
        assertNull(music());
        key('6');
        assertEquals(0, GameState.lookup(3));
        assertEquals("Sound [On]", entries()[0]);
        assertNotNull(music());
        key('4');
        assertEquals(1, GameState.lookup(3));
        assertNull(music());
    }

    @Test
    public void languageStoresTheChoiceAndBackDoesNot() throws Exception {
        // Variable 2 is set to 1 first, so the tests can tell whether moving the cursor stores the
        // language or only a selection does.
        GameState.assign(2, 1);
        choose(3);
        choose(1);
        assertEquals(22, GameState.depth);
        assertEquals("English", entries()[0]);
        // The tests' menu strings (src/test/resources/r/1) list a second language.
        key('8');
        // Left and right do not move the language cursor, unlike on the sound entry.
        key('6');
        key('4');
        assertEquals(1, GameState.cursor);
        // Back leaves variable 2 at 1 even though the cursor was on entry 0.
        key('2');
        key(RIGHT_SOFT);
        assertEquals(3, GameState.depth);
        assertEquals(1, GameState.lookup(2));
        // Select reopens the language list, '2' ends on entry 0, and selecting it stores 0 and
        // returns to options.
        key('5');
        key('2');
        key('5');
        assertEquals(3, GameState.depth);
        assertEquals(0, GameState.lookup(2));
    }

    @Test
    public void resetProgressLocksTheHillsOnlyOnYes() throws Exception {
        // Saved progress {2, 3, 4} is loaded, so the test can see whether it gets wiped.
        SumeaSkiJump.writeRecord(new byte[] {2, 3, 4}, SumeaSkiJump.rsLevel);
        game.loadProgress();
        choose(3);
        choose(2);
        assertEquals(6, GameState.depth);
        assertEquals(Resources.getString(40), MenuView.backdropText);
        // No keeps both the hill variable and the stored byte (still 4) as they were.
        key(RIGHT_SOFT);
        assertEquals(3, GameState.depth);
        assertEquals(0, GameState.resolve(21));
        assertEquals(4, record()[2]);
        choose(2);
        key(LEFT_SOFT);
        // After yes, the test waits for mode 0 at options before checking, since the reset takes
        // ticks.
        until("options", () -> GameState.depth == 3 && GameState.getMode() == 0);
        // After the reset, each listed hill variable resolves to 0 and the variable after it to 2;
        // the record stays three bytes long, all zero.
        int[] firstHills = {19, 23, 28, 13};
        for (int i = 0; i < firstHills.length; i++) {
            assertEquals(0, GameState.resolve(firstHills[i]));
            assertEquals(2, GameState.resolve(firstHills[i] + 1));
        }
        assertEquals(0, record()[0] + record()[1] + record()[2]);
        assertEquals(3, record().length);
    }

    //-------------------------------------------------------------------------
    // Rules
    //-------------------------------------------------------------------------

    @Test
    public void returnRedirectsFollowTheGameVariables() throws Exception {
        // variable set to 1 (0 for none) and the screen it leads to
        int[][] cases = {{0, 17}, {4, 3}, {5, 7}, {6, 7}, {7, 15}, {8, 18}, {9, 16}};
        // For each case only the named variable among 4 to 9 is set to 1 (with 0, none is), then
        // screen 9 redirects. For example, {7, 15} leads to depth 15, and no variable set leads to
        // 17.
        for (int i = 0; i < cases.length; i++) {
            for (int v = 4; v <= 9; v++) {
                GameState.assign(v, v == cases[i][0] ? 1 : 0);
            }
            ((PageScreen) game.screen).loadScreen(9);
            assertEquals("variable " + cases[i][0], cases[i][1], GameState.depth);
        }
    }

    @Test
    public void hiddenItemsAreLeftOutAndGreyedItemsCannotAct() throws Exception {
        // With variable 6 at level 0, entry 0 is string 17. A tick runs between loading the screen
        // and reading the entries.
        GameState.setLevel(6, 0);
        ((PageScreen) game.screen).loadScreen(7);
        ticks(1);
        assertEquals(Resources.getString(17), entries()[0]);
        // Level 2 still lists string 17, but selecting it neither changes depth nor leaves mode 0.
        GameState.setLevel(6, 2);
        ((PageScreen) game.screen).loadScreen(7);
        ticks(1);
        assertEquals(Resources.getString(17), entries()[0]);
        key('5');
        assertEquals(7, GameState.depth);
        assertEquals(0, GameState.getMode());
        // Level 1 leaves that item out, so string 18 moves up to entry 0 and slot 6 stays null.
        GameState.setLevel(6, 1);
        ((PageScreen) game.screen).loadScreen(7);
        ticks(1);
        assertEquals(Resources.getString(18), entries()[0]);
        assertNull(entries()[6]);
    }

    @Test
    public void textBreaksAtMarksWrapsWordsAndKnowsItsEnd() throws Exception {
        // The backdrop is cleared first. The Java literal "\\n" is a backslash followed by n,
        // which the text treats as a line break.
        MenuView.setBackdrop(null, -1, 0, 0, 0, -1, -1);
        MenuView.setTitle("one\\ntwo");
        String[] lines = (String[]) field(MenuView.class, null, "lines");
        assertEquals(2, lines.length);
        assertEquals("two", lines[1]);
        assertTrue(MenuView.atEnd());

        // The 200 short words must all survive wrapping, each line must fit 240 − 8 = 232 pixels,
        // and the 201-character word has to be cut across lines.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 200; i++) {
            text.append("word").append(i).append(' ');
        }
        text.append("x").append(new String(new char[200]).replace('\0', 'w'));
        MenuView.setTitle(text.toString());
        lines = (String[]) field(MenuView.class, null, "lines");
        Font font = (Font) field(MenuView.class, null, "font");
        int words = 0;
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 240 - 8);
            if (lines[i].startsWith("word")) {
                words += lines[i].trim().split(" ").length;
            }
        }
        assertEquals(200, words);
        // The long word starts its own line, since the word count stays 200, and it ends split so
        // that the last two lines meet inside it.
        assertTrue(lines[lines.length - 1].startsWith("w") && lines[lines.length - 2].endsWith("w"));
        assertFalse(MenuView.atEnd());
        // Setting the position to the line count scrolls to the end, and a negative position
        // scrolls back.
        MenuView.setPosition(lines.length);
        assertTrue(MenuView.atEnd());
        MenuView.setPosition(-lines.length);
        assertFalse(MenuView.atEnd());
    }
}
