/*
 * Each test starts the game in setUp, then either plays it through the running MIDlet by sending
 * keys and waiting on states, or sets the game's private fields by reflection and calls one rule
 * method directly. The tests then read back the fields that method leaves. What is on screen is
 * checked through the shared statics of GameState and MenuView, such as the screen depth, the
 * mode, the backdrop text and the list entries. The first group plays whole competitions, the
 * second checks totals, ordering, computer jumps and hill opening, and the last drives a JumpScene
 * tick by tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * A single-player competition and the jump, played through the running MIDlet, and the rules of
 * scoring, ordering and opening hills.
 */
public class CompetitionTest extends Play {

    @Before
    public void setUp() throws Exception {
        start();
    }

    /**
     * Reads a two-dimensional int field of the game by name; for m_myResult the tests treat column
     * 4 as a player's total and column 3 as the index of the dropped round.
     */
    private static int[][] ints(String name) throws Exception {
        return (int[][]) field(SumeaSkiJump.class, game, name);
    }

    //-------------------------------------------------------------------------
    // Jobs
    //-------------------------------------------------------------------------

    @Test
    public void competitionStartsWithEntrantsLoadingAndRoundScreens() throws Exception {
        easyHills();
        choose(1);
        // Choosing entry 1 still leaves the game in menu mode, on screen 16.
        assertEquals(16, GameState.depth);
        assertEquals(0, GameState.getMode());
        choose(0);
        until("the entrants", () -> state() == GS_NOTE);
        Vector lines = shownLines();
        // The entrants note has a heading (string 54), then the human player numbered 1 with
        // string 89, then the three computer entrants numbered 2 to 4.
        assertEquals(Resources.getString(54), lines.elementAt(0));
        assertEquals("1. " + Resources.getString(89), lines.elementAt(1));
        String[] names = (String[]) field(SumeaSkiJump.class, game, "m_myName");
        for (int i = 1; i < 4; i++) {
            assertEquals((i + 1) + ". " + names[i], lines.elementAt(i + 1));
            // Each computer name must be one of strings 55 to 60: id climbs until its string
            // matches, and the assertion fails once id passes 60, so a name equal to string 57
            // stops at id 57.
            int id = 55;
            while (!Resources.getString(id).equals(names[i])) {
                assertTrue(names[i], ++id <= 60);
            }
            // The computer names must differ from each other.
            for (int j = 1; j < i; j++) {
                assertFalse(names[i].equals(names[j]));
            }
        }
        key(LEFT_SOFT);
        // Loading is state 4 with string 88 shown; the cue screen that follows shows string 91
        // under title 101, with the hill image already loaded.
        until("loading", () -> state() == 4 && MenuView.backdropText.equals(Resources.getString(88)));
        until("ready", () -> state() == GS_CUEJUMP && MenuView.backdropText.equals(Resources.getString(91)));
        assertEquals(101, MenuView.backdropTitle);
        assertNotNull(field(SumeaSkiJump.class, game, "m_hillImage"));
        key(LEFT_SOFT);
        assertEquals(GS_JUMP, state());
        assertNotNull(music());
        // During the jump the right soft key holds cmdMMEmpty and carries an icon.
        assertSame(game.cmdMMEmpty, field(SoftKeyCanvas.class, canvas, "rightCommand"));
        assertNotNull(field(SoftKeyCanvas.class, canvas, "rightIcon"));
    }

    @Test
    public void jumpScoresEachPhaseAndEndsOnAKey() throws Exception {
        easyHills();
        startHill(0);
        ticks(5);
        assertEquals(1, js("state"));
        // Five ticks in, the jump is in state 1 with HUD flag 0x40 set; the first press moves it
        // to state 2 with a takeoff speed between 2900 and 3355.
        assertTrue((js("hudFlags") & 0x40) != 0);
        key('5');
        assertEquals(2, js("state"));
        int speed = js("takeoffSpeed");
        assertTrue(speed >= 2900 && speed <= 3355);
        // The test waits until the bonus at the current position is 5120, the best bucket in
        // takeoffBonusFallsInBucketsBeforeTheLip, so the press that follows fixes takeoffBonus at
        // that value.
        until("the lip", () -> js("state") == 4 && ((Integer) call(scene(), "computeTakeoffBonus",
                new Class[0], new Object[0])).intValue() == 5120);
        key('5');
        until("the flight", () -> js("state") == 5);
        assertEquals(5120, js("takeoffBonus"));
        assertTrue((js("hudFlags") & 0x4) != 0);
        // The press is held back until the power passes 4600; brakeDistance then takes the power
        // it locked.
        until("high power", () -> js("jumpPower") > 4600);
        key('5');
        assertEquals(6, js("state"));
        assertTrue(js("brakeDistance") > 4600);
        land();
        assertEquals(2, js("flightType"));
        assertTrue(scene().markerX > 0 && scene().speedMeter > 0);
        assertTrue((js("hudFlags") & 0x10) != 0);
        // At the result the left soft key becomes cmdMMNext and the right soft key is cleared.
        assertSame(game.cmdMMNext, field(SoftKeyCanvas.class, canvas, "leftCommand"));
        assertNull(field(SoftKeyCanvas.class, canvas, "rightCommand"));
        key('5');
        until("standings", () -> state() == GS_NOTE);
    }

    @Test
    public void jumpWithoutPressesStartsByItselfAndStillEnds() throws Exception {
        easyHills();
        startHill(0);
        until("the approach", () -> js("state") == 2);
        // With no key pressed the approach still begins, once the jump's time reaches 10000 ms,
        // and the jump ends with flight type 1.
        assertTrue(js("time") >= 10000);
        until("the result", () -> js("state") == 8);
        assertEquals(1, js("flightType"));
        assertTrue(scene().markerX >= 0);
    }

    @Test
    public void roundsEndInStandingsAndTheFinalDropsTheWorstRound() throws Exception {
        easyHills();
        startHill(0);
        goodJump();
        until("round 1 standings", () -> state() == GS_NOTE);
        Vector lines = shownLines();
        // After round 1 the standings heading is string 73, the round number, then string 74, and
        // the note has 10 lines; each total equals that player's round 1 points.
        assertEquals(Resources.getString(73) + " 1 " + Resources.getString(74), lines.elementAt(0));
        assertEquals(10, lines.size());
        int[][] result = ints("m_myResult");
        for (int p = 0; p < 4; p++) {
            assertTrue(result[p][0] > 0);
            assertEquals(result[p][0], result[p][4]);
        }
        playCompetition(2);
        lines = shownLines();
        assertEquals(Resources.getString(75) + " " + Resources.getString(74), lines.elementAt(0));
        int[] order = (int[]) field(SumeaSkiJump.class, game, "m_myScoreOrdering");
        for (int k = 0; k < 4; k++) {
            int[] r = result[order[k]];
            // The final total is the sum of the three rounds minus the dropped one; for 100, 50
            // and 70 with round 1 dropped that is 170. Each rank's second line lists its round
            // scores, and only the dropped one is in parentheses.
            assertEquals(r[0] + r[1] + r[2] - r[r[3]], r[4]);
            String[] rounds = ((String) lines.elementAt(2 + 2 * k)).split(" ");
            for (int i = 0; i < 3; i++) {
                assertEquals(i == r[3], rounds[i].startsWith("("));
            }
            if (k > 0) {
                // Ranks must not rise in total from one to the next.
                assertTrue(result[order[k - 1]][4] >= r[4]);
            }
        }
        key(LEFT_SOFT);
        // After the final, left soft goes to either the podium or the message, and pressing left
        // soft until menu mode leads, two ticks later, to the hill list on screen 16.
        until("the podium or the message", () -> state() == GS_PODIUM || state() == GS_READYJUMP_2);
        until("the hill list", () -> {
            key(LEFT_SOFT);
            return GameState.getMode() == 0;
        });
        ticks(2);
        assertEquals(16, GameState.depth);
    }

    @Test
    public void winningTheHighestOpenHillOpensTheNextOneForGood() throws Exception {
        easyHills();
        choose(0);
        playCompetition(3);
        assertEquals(0, ((int[]) field(SumeaSkiJump.class, game, "m_myScoreOrdering"))[0]);
        key(LEFT_SOFT);
        until("the podium", () -> state() == GS_PODIUM);
        key(LEFT_SOFT);
        until("the message", () -> state() == GS_READYJUMP_2 && MenuView.backdropText.length() > 0);
        Vector lines = shownLines();
        // The winning message has three lines: string 51, the name of the opened hill (string 42),
        // then string 52.
        assertEquals(Resources.getString(51), lines.elementAt(0));
        assertEquals(Resources.getString(42), lines.elementAt(1));
        assertEquals(Resources.getString(52), lines.elementAt(2));
        key(LEFT_SOFT);
        until("the hill list", () -> GameState.getMode() == 0);
        ticks(2);
        assertEquals(16, GameState.depth);
        // The opened hill appears as list entry 1; item 20 is shown and item 21 greyed, and the
        // same levels come back after a restart.
        assertEquals(Resources.getString(42), ((String[]) field(MenuView.class, null, "entries"))[1]);
        assertEquals(0, GameState.resolve(20));
        assertEquals(2, GameState.resolve(21));
        restart();
        assertEquals(0, GameState.resolve(20));
        assertEquals(2, GameState.resolve(21));
    }

    /** Records what the game hands to the score service, and answers that it was submitted. */
    static class Recorder extends ScoreService {
        /**
         * Starts at -2 so the test can tell whether the game has called the service yet.
         */
        int hill = -2;
        int[] scores;

        /**
         * Keeps what the game hands over and returns 1.
         */
        public int a(int hill, int[] scores, e listener) {
            this.hill = hill;
            this.scores = scores;
            return 1;
        }

        /**
         * Hands back the bytes of "4711", which the test expects at the end of the code screen's
         * text.
         */
        public byte[] a() {
            return "4711".getBytes();
        }
    }

    @Test
    public void finishedCompetitionIsHandedToTheScoreService() throws Exception {
        Recorder recorder = new Recorder();
        game.scores = recorder;
        easyHills();
        choose(0);
        playCompetition(3);
        // Nothing reaches the service until the left soft key after the final; then it gets hill
        // 0, the winner's total and the player's m_myTimes column 4.
        assertEquals(-2, recorder.hill);
        key(LEFT_SOFT);
        assertEquals(0, recorder.hill);
        assertEquals(ints("m_myResult")[0][4], recorder.scores[0]);
        assertEquals(ints("m_myTimes")[0][4], recorder.scores[1]);
        // A submitted competition shows the code screen before the menu.
        for (int i = 0; i < 4 && GameState.getMode() == 1 && state() != 12; i++) {
            // At most four presses, so a run that never reaches state 12 stops and fails the
            // assertion below instead of looping.
            key(LEFT_SOFT);
        }
        assertEquals(12, state());
        assertTrue(MenuView.backdropText.endsWith("4711"));
        key(RIGHT_SOFT);
        until("the hill list", () -> GameState.depth == 16 && GameState.getMode() == 0);
    }

    //-------------------------------------------------------------------------
    // Rules
    //-------------------------------------------------------------------------

    /** Records one jump of player 0 in the given round. */
    private static void record(int round, int points, int distance) throws Exception {
        set(SumeaSkiJump.class, game, "m_myRound", new Integer(round));
        // Records a jump for player 0 in the round just set.
        call(game, "recordJump", new Class[] {int.class, int.class, int.class},
                new Object[] {new Integer(0), new Integer(points), new Integer(distance)});
    }

    @Test
    public void totalsCountTheBestTwoRoundsAndTiesDropTheShorterJump() throws Exception {
        // points of rounds 1-3, distances of rounds 1-3, the dropped round
        int[][][] cases = {
                {{100, 50, 70}, {1, 2, 3}, {1}},
                {{80, 80, 90}, {5, 6, 1}, {0}},
                {{80, 80, 90}, {6, 5, 1}, {1}},
                {{80, 80, 80}, {3, 3, 3}, {2}},
                {{60, 90, 60}, {4, 1, 5}, {0}}};
        for (int c = 0; c < cases.length; c++) {
            set(SumeaSkiJump.class, game, "m_myResult", new int[4][5]);
            set(SumeaSkiJump.class, game, "m_myTimes", new int[4][5]);
            int[] p = cases[c][0];
            int[] d = cases[c][1];
            // After two rounds the total is the sum of both and m_myTimes column 4 is the sum of
            // both distances.
            record(0, p[0], d[0]);
            assertEquals(p[0], ints("m_myResult")[0][4]);
            record(1, p[1], d[1]);
            assertEquals(p[0] + p[1], ints("m_myResult")[0][4]);
            assertEquals(d[0] + d[1], ints("m_myTimes")[0][4]);
            record(2, p[2], d[2]);
            // The lowest points are dropped; a tie at the lowest drops the shorter distance (80,
            // 80 with distances 5 and 6 drops round 0), and a full tie drops round 2. After round
            // 3, m_myTimes column 4 holds the longest of the three distances.
            int dropped = cases[c][2][0];
            assertEquals("case " + c, dropped, ints("m_myResult")[0][3]);
            assertEquals(p[0] + p[1] + p[2] - p[dropped], ints("m_myResult")[0][4]);
            assertEquals(Math.max(Math.max(d[0], d[1]), d[2]), ints("m_myTimes")[0][4]);
        }
    }

    @Test
    public void orderIsByTotalThenByDistance() throws Exception {
        set(SumeaSkiJump.class, game, "m_myPlayerCount", new Integer(4));
        set(SumeaSkiJump.class, game, "m_myScoreOrdering", new int[4]);
        int[] totals = {100, 120, 100, 90};
        int[] distances = {5, 1, 9, 50};
        int[][] result = new int[4][5];
        int[][] times = new int[4][5];
        for (int i = 0; i < 4; i++) {
            result[i][4] = totals[i];
            times[i][4] = distances[i];
        }
        set(SumeaSkiJump.class, game, "m_myResult", result);
        set(SumeaSkiJump.class, game, "m_myTimes", times);
        // Totals 100, 120, 100 and 90 with distances 5, 1, 9 and 50 sort as player 1 (120), player
        // 2 (100, 9), player 0 (100, 5), then player 3, whose longest distance cannot lift a lower
        // total.
        call(game, "sortOrder", new Class[0], new Object[0]);
        int[] order = (int[]) field(SumeaSkiJump.class, game, "m_myScoreOrdering");
        assertEquals("1203", "" + order[0] + order[1] + order[2] + order[3]);
    }

    @Test
    public void computerJumpsStayInTheirDifficultysRange() throws Exception {
        byte[][] params = (byte[][]) field(SumeaSkiJump.class, null, "m_hillParams");
        for (int level = 0; level < 3; level++) {
            for (int player = 1; player <= 3; player++) {
                set(SumeaSkiJump.class, game, "m_myDifficultyLevel", new Integer(level));
                set(SumeaSkiJump.class, game, "m_myCurrentPlayer", new Integer(player));
                // The row for a difficulty level and computer player is level * 3 + player - 1.
                // Byte 0 is a base percentage and byte 1 a spread.
                byte[] p = params[level * 3 + player - 1];
                for (int i = 0; i < 100; i++) {
                    int giver = JumpScene.levelPhysics[i % 6][0];
                    call(game, "computeDistance", new Class[] {int.class}, new Object[] {new Integer(giver)});
                    int style = ((Integer) field(SumeaSkiJump.class, game, "m_myStyle")).intValue();
                    // The style must lie between p[0] and p[0] + p[1] - 1 percent of giver << 8,
                    // and the distance is twice the style. If p[0] were 80, p[1] 20 and giver 10,
                    // giver << 8 is 2560, so the style range would be 2048 to 2534.
                    assertTrue(style >= p[0] * (giver << 8) / 100);
                    assertTrue(style <= (p[0] + p[1] - 1) * (giver << 8) / 100);
                    assertEquals(2 * style, ((Integer) field(SumeaSkiJump.class, game, "m_myDistance")).intValue());
                }
            }
        }
    }

    /** Whether a finished competition with these settings opens a hill. */
    private static boolean unlocks(int mode, int level, int hill, int opened, int winner, boolean cheat)
            throws Exception {
        set(SumeaSkiJump.class, game, "m_myMode", new Integer(mode));
        set(SumeaSkiJump.class, game, "m_myDifficultyLevel", new Integer(level));
        set(SumeaSkiJump.class, game, "m_myHill", new Integer(hill));
        set(SumeaSkiJump.class, game, "m_myRound", new Integer(3));
        set(SumeaSkiJump.class, game, "m_myScoreOrdering", new int[] {winner, 1 - winner, 2, 3});
        set(SumeaSkiJump.class, game, "m_currentDiff", new byte[] {(byte) opened, (byte) opened, (byte) opened});
        // The unlock flag is raised only around the call and lowered right after, so no later test
        // sees it set.
        SumeaSkiJump.unlockAll = cheat;
        call(game, "checkHillUnlock", new Class[0], new Object[0]);
        SumeaSkiJump.unlockAll = false;
        // True when the call changed the open hill of the given level.
        return ((byte[]) field(SumeaSkiJump.class, game, "m_currentDiff"))[level] != opened;
    }

    @Test
    public void onlyASinglePlayerWinOnTheHighestOpenHillOpensTheNext() throws Exception {
        // The opening cases are mode 1 with player 0 winning, no unlock flag, and the hill one
        // above the recorded open hill. Each failing case changes one of these, or plays hill 4 on
        // level 0 or hill 6 on level 2.
        assertTrue(unlocks(1, 0, 1, 0, 0, false));
        assertTrue(unlocks(1, 2, 5, 4, 0, false));
        assertFalse(unlocks(2, 0, 1, 0, 0, false));
        assertFalse(unlocks(3, 0, 1, 0, 0, false));
        assertFalse(unlocks(1, 0, 1, 1, 0, false));
        assertFalse(unlocks(1, 0, 4, 3, 0, false));
        assertFalse(unlocks(1, 2, 6, 5, 0, false));
        assertFalse(unlocks(1, 0, 1, 0, 1, false));
        assertFalse(unlocks(1, 0, 1, 0, 0, true));
    }

    @Test
    public void missingOrWronglySizedRecordOpensOnlyTheFirstHills() throws Exception {
        // A two-byte record shows item 19 and greys items 20, 24 and 14. A three-byte record shows
        // items 21, 32 and 17 and greys 33. With no record store, item 28 is shown and items 29
        // and 14 are greyed.
        SumeaSkiJump.writeRecord(new byte[] {2, 3}, SumeaSkiJump.rsLevel);
        game.loadProgress();
        assertEquals(0, GameState.resolve(19));
        assertEquals(2, GameState.resolve(20));
        assertEquals(2, GameState.resolve(24));
        assertEquals(2, GameState.resolve(14));
        SumeaSkiJump.writeRecord(new byte[] {2, 3, 4}, SumeaSkiJump.rsLevel);
        game.loadProgress();
        assertEquals(0, GameState.resolve(21));
        assertEquals(0, GameState.resolve(32));
        assertEquals(2, GameState.resolve(33));
        assertEquals(0, GameState.resolve(17));
        RecordStore.deleteRecordStore(SumeaSkiJump.rsLevel);
        game.loadProgress();
        assertEquals(0, GameState.resolve(28));
        assertEquals(2, GameState.resolve(29));
        assertEquals(2, GameState.resolve(14));
    }

    //-------------------------------------------------------------------------
    // The jump's scoring
    //-------------------------------------------------------------------------

    private int bonusAt(int position) throws Exception {
        set(JumpScene.class, jump, "position", new Integer(position));
        // Puts the jumper at the given position and asks for the bonus there.
        return ((Integer) call(jump, "computeTakeoffBonus", new Class[0], new Object[0])).intValue();
    }

    @Test
    public void takeoffBonusFallsInBucketsBeforeTheLip() throws Exception {
        newJump();
        int lip = ((int[]) field(JumpScene.class, jump, "trackBreaks"))[3];
        // Going by the lip at trackBreaks[3]: 1600 before gives 5120, 1000 before gives 1280, and
        // from 100 before to 700 after gives 768. From 800 after it gives 0; 8000 before gives 256
        // and 8192 before gives 0.
        assertEquals(5120, bonusAt(lip - 1600));
        assertEquals(1280, bonusAt(lip - 1000));
        assertEquals(768, bonusAt(lip - 100));
        assertEquals(768, bonusAt(lip + 700));
        assertEquals(0, bonusAt(lip + 800));
        assertEquals(256, bonusAt(lip - 8000));
        assertEquals(0, bonusAt(lip - 8192));
    }

    @Test
    public void powerLocksOnlyAfterTheFirst200Ms() throws Exception {
        newJump();
        jump.keyPressed('5', 0);
        assertEquals(5, at("state"));
        for (int i = 0; i < 6; i++) {
            // Six 40 ms ticks are 240 ms, past the first 200 ms, so the next press moves to state
            // 6 and copies the power into brakeDistance.
            jump.tick(40, 0);
        }
        int power = at("jumpPower");
        jump.keyPressed('5', 0);
        assertEquals(6, at("state"));
        assertEquals(power, at("brakeDistance"));
    }

    /** Runs the flight to the result, pressing at the landing and holding for the given ticks. */
    private void land(int holdTicks) throws Exception {
        jump.keyPressed('5', 0);
        jumpUntil(6);
        int[] breaks = (int[]) field(JumpScene.class, jump, "trackBreaks");
        // The flight is ticked until more than 300 ms have passed in state 6 and the position is
        // past trackBreaks[4]. A negative holdTicks skips both this wait and the press.
        while (holdTicks >= 0 && (at("time") - at("stateStartTime") <= 300 || at("position") <= breaks[4])) {
            jump.tick(40, 0);
        }
        if (holdTicks >= 0) {
            jump.keyPressed('5', 0);
            for (int i = 0; i < holdTicks; i++) {
                jump.tick(40, 0);
            }
            jump.keyReleased('5', 0);
        }
        jumpUntil(8);
    }

    @Test
    public void landingPressGivesEarlyLateOrNoTelemark() throws Exception {
        newJump();
        // Holding 2 ticks gives flight type 2, holding 8 ticks gives 3, and no press gives 1.
        land(2);
        assertEquals(2, at("flightType"));
        newJump();
        land(8);
        assertEquals(3, at("flightType"));
        newJump();
        land(-1);
        assertEquals(1, at("flightType"));
        int mass = at("mass");
        // With no landing press, markerX is half of this figure. For bonus 5120, brake distance
        // 5000, mass 3 and speedMeter 0, the sum is 2440, times 768 over 15360 is 122, and halved
        // it is 61.
        int full = (at("takeoffBonus") + at("brakeDistance") - 7680) * (mass << 8) / 15360 + jump.speedMeter;
        assertEquals(full >> 1, jump.markerX);
    }
}
