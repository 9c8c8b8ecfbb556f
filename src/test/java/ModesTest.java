/*
 * Plays multiplayer, training, pause and continue, and the cheat codes through the running MIDlet,
 * using Play's helpers for the jump states, scenes and shown lines. The job tests go from menu
 * keys to results. The rule tests build JumpScene objects or set the game's private fields by
 * reflection, then tick or call finishJump directly and read the fields back. Every test starts
 * from start(), so no cheat flag or saved progress carries over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Multiplayer, training, pause and continue, and the cheat codes, played through the running
 * MIDlet, and the rules they rest on.
 */
public class ModesTest extends Play {

    /**
     * Resets variables, cheat flags and the progress record before each test.
     */
    @Before
    public void setUp() throws Exception {
        start();
    }

    /**
     * The round counter is private, so reflection reads it.
     */
    private static int round() throws Exception {
        return ((Integer) field(SumeaSkiJump.class, game, "m_myRound")).intValue();
    }

    //-------------------------------------------------------------------------
    // Jobs
    //-------------------------------------------------------------------------

    @Test
    public void multiplayerTakesTurnsAndShowsStandingsAfterEachFullRound() throws Exception {
        // Progress {0, 2, 1} opens the hill list at depth 15 with variable 15 at 0 and 16 at 2, so
        // the first hill can be picked.
        SumeaSkiJump.writeRecord(new byte[] {0, 2, 1}, SumeaSkiJump.rsLevel);
        game.loadProgress();
        choose(1);
        choose(0);
        assertEquals(15, GameState.depth);
        assertEquals(0, GameState.resolve(15));
        assertEquals(2, GameState.resolve(16));
        choose(0);
        until("the entrants", () -> state() == GS_NOTE);
        // The entrant screen names players by string 90 followed by their number.
        assertEquals("1. " + Resources.getString(90) + "1", shownLines().elementAt(1));
        assertEquals("2. " + Resources.getString(90) + "2", shownLines().elementAt(2));
        for (int r = 0; r < 3; r++) {
            for (int player = 1; player <= 2; player++) {
                key(LEFT_SOFT);
                until("the round screen", () -> state() == GS_CUEJUMP && MenuView.backdropText.endsWith(Resources.getString(91)));
                assertEquals(Resources.getString(90) + player, shownLines().elementAt(0));
                toJump();
                goodJump();
                // The round counter goes up only after player 2's jump. For r = 0, player 1 leaves
                // round 0 on state 4, and player 2 makes it 1 and shows the standings.
                int next = r + (player == 2 ? 1 : 0);
                until("the next screen", () -> state() == GS_NOTE || state() == 4);
                assertEquals(player == 2, state() == GS_NOTE);
                assertEquals(next, round());
            }
        }
        // After three full rounds, LEFT_SOFT goes to the podium and then back to the hill list at
        // depth 15.
        key(LEFT_SOFT);
        until("the podium", () -> state() == GS_PODIUM);
        key(LEFT_SOFT);
        until("the hill list", () -> GameState.getMode() == 0);
        ticks(2);
        assertEquals(15, GameState.depth);
    }

    @Test
    public void trainingJumpsOnceWithHintsAndReturnsToTheMenu() throws Exception {
        // Training starts on hill 1 in slow motion and must show hints 82 to 86 in this order.
        choose(2);
        until("ready", () -> state() == GS_CUEJUMP);
        assertEquals(1, ((Integer) field(SumeaSkiJump.class, game, "m_myHill")).intValue());
        toJump();
        assertTrue(((Boolean) field(JumpScene.class, scene(), "slowMotion")).booleanValue());
        int[] hints = {82, 83, 84, 85, 86};
        for (int h = 0; h < hints.length; h++) {
            until("hint " + hints[h], () -> hintOpen(scene()));
            assertEquals(Resources.getString(hints[h]), MenuView.backdropText);
            // While a hint is open, 20 ticks leave the scene's time unchanged.
            int time = js("time");
            ticks(20);
            assertEquals(time, js("time"));
            // '8' and '5' close the hint, and a further '5' carries on with the jump.
            key('8');
            key('5');
            assertFalse(hintOpen(scene()));
            key('5');
            // After the fourth hint, one more release of '5' follows a tick later.
            if (h == 3) {
                ticks(1);
                canvas.keyReleased('5');
            }
        }
        until("the main menu", () -> GameState.getMode() == 0);
        ticks(2);
        assertEquals(7, GameState.depth);
    }

    @Test
    public void pauseReturnsToTheMenuAndContinueResumesTheJump() throws Exception {
        // Ten ticks in, '5' starts the run, and 20 more ticks give a scene with time, position and
        // music to compare after resuming.
        easyHills();
        startHill(0);
        ticks(10);
        key('5');
        ticks(20);
        JumpScene paused = scene();
        int time = js("time");
        int position = js("position");
        Object hillMusic = music();
        assertNotNull(hillMusic);
        // RIGHT_SOFT pauses to the main menu, where the hill's player is no longer the active one
        // and entry 0 becomes string 17.
        key(RIGHT_SOFT);
        until("the main menu", () -> GameState.getMode() == 0 && GameState.depth == 7);
        ticks(2);
        assertFalse(hillMusic == music());
        assertEquals(Resources.getString(17), ((String[]) field(MenuView.class, null, "entries"))[0]);
        choose(0);
        until("the jump", () -> state() == GS_JUMP);
        assertSame(paused, scene());
        // Continuing resumes the same scene object without moving it back, and less than a second
        // of game time is added.
        assertTrue(js("position") >= position && js("time") >= time && js("time") < time + 1000);
        assertNotNull(music());
        assertEquals(1, GameState.resolve(6));
        // A system pause also returns to the menu, but it leaves no music and variable 6 at 0;
        // entry 0 still resumes the same scene.
        game.pauseApp();
        until("the main menu", () -> GameState.getMode() == 0 && GameState.depth == 7);
        ticks(2);
        assertNull(music());
        assertEquals(0, GameState.resolve(6));
        choose(0);
        until("the jump", () -> state() == GS_JUMP);
        assertSame(paused, scene());
        // The resumed jump still ends normally, with state 8 and then the standings.
        until("the result", () -> js("state") == 8);
        key('5');
        until("the standings", () -> state() == GS_NOTE);
    }

    @Test
    public void cheatCodesToggleOnTextScreensAndKeepScoresFromTheService() throws Exception {
        // The recorder replaces the score service, so the hill it is sent can be checked at the
        // podium.
        CompetitionTest.Recorder recorder = new CompetitionTest.Recorder();
        game.scores = recorder;
        easyHills();
        choose(0);
        until("the entrants", () -> state() == GS_NOTE);
        // The codes are typed on the entrant screen as '0' followed by digits, and typing a code
        // again turns it off.
        type("0" + "22277727");
        assertTrue(SumeaSkiJump.autoFail);
        Image image = Image.createImage(240, 320);
        game.drawCurrent(image.getGraphics());
        int[] pixel = new int[1];
        // Right after the toggle, the drawn pixel at (100, 150) has RGB 0.
        image.getRGB(pixel, 0, 1, 100, 150, 1, 1);
        assertEquals(0, pixel[0] & 0xFFFFFF);
        // This wait is wall-clock time rather than ticks, after which the first shown line is
        // string 54.
        Thread.sleep(1100);
        ticks(1);
        assertEquals(Resources.getString(54), shownLines().elementAt(0));
        type("0" + "22277727");
        assertFalse(SumeaSkiJump.autoFail);
        type("0" + "77766655");
        assertTrue(SumeaSkiJump.unlockAll);
        // While unlockAll is on, hill variables 22 and 33 resolve to 0; turning it off gives 20
        // back its 2.
        assertEquals(0, GameState.resolve(22));
        assertEquals(0, GameState.resolve(33));
        type("0" + "77766655");
        assertFalse(SumeaSkiJump.unlockAll);
        assertEquals(2, GameState.resolve(20));
        type("0" + "333555999");
        assertTrue(SumeaSkiJump.autoPerfect);
        // With autoPerfect on, '5' is pressed during jumps and LEFT_SOFT elsewhere until the
        // standings after round 3.
        until("the final standings", () -> {
            key(state() == GS_JUMP ? '5' : LEFT_SOFT);
            return state() == GS_NOTE && round() == 3;
        });
        key(LEFT_SOFT);
        until("the podium", () -> state() == GS_PODIUM);
        assertEquals(-2, recorder.hill);
    }

    //-------------------------------------------------------------------------
    // Rules
    //-------------------------------------------------------------------------

    @Test
    public void aWrongKeyRestartsOnlyThatCode() throws Exception {
        easyHills();
        choose(0);
        until("the entrants", () -> state() == GS_NOTE);
        // Neither of these sequences has the leading '0' the later codes use, so autoPerfect stays
        // off.
        type("3333555999");
        assertFalse(SumeaSkiJump.autoPerfect);
        type("33355599");
        type("1");
        type("9");
        assertFalse(SumeaSkiJump.autoPerfect);
        // An unfinished autoFail code is left behind, and the autoPerfect keys that follow restart
        // it, so a final '7' does not complete it.
        type("2227772");
        type("0" + "333555999");
        assertTrue(SumeaSkiJump.autoPerfect);
        assertFalse(SumeaSkiJump.autoFail);
        type("7");
        assertFalse(SumeaSkiJump.autoFail);
    }

    @Test
    public void scoreCheatsFixTakeoffAndPower() throws Exception {
        // autoFail gives a takeoff bonus of 0, and a single tick goes to state 6 with a brake
        // distance of 0.
        SumeaSkiJump.autoFail = true;
        newJump();
        assertEquals(0, at("takeoffBonus"));
        jump.tick(40, 0);
        assertEquals(6, at("state"));
        assertEquals(0, at("brakeDistance"));
        SumeaSkiJump.autoFail = false;
        SumeaSkiJump.autoPerfect = true;
        newJump();
        // autoPerfect sets the bonus to 5120, and after the press the brake distance is also 5120.
        assertEquals(5120, at("takeoffBonus"));
        jump.keyPressed('5', 0);
        assertEquals(5, at("state"));
        jumpUntil(6);
        assertEquals(5120, at("brakeDistance"));
    }

    @Test
    public void trainingHintsWaitForTheirMomentAndStopTheClock() throws Exception {
        // A training scene on hill 1 opens its first hint after two ticks.
        sprites();
        jump = new JumpScene(1, true, game);
        jump.tick(40, 0);
        jump.tick(40, 0);
        assertTrue(hintOpen(jump));
        int time = at("time");
        jump.tick(40, 0);
        assertEquals(time, at("time"));
        jump.keyPressed('5', 0);
        jump.tick(40, 0);
        jump.tick(40, 0);
        // After closing the hint, two ticks add one slowed tick: 40 × 170 >> 8 = 6800 >> 8 = 26.
        assertEquals(time + (40 * 170 >> 8), at("time"));
        jump.keyPressed('5', 0);
        // Hints that appear are closed until state 5, for at most 2000 ticks.
        for (int i = 0; i < 2000 && at("state") < 5; i++) {
            jump.tick(40, 0);
            if (hintOpen(jump)) {
                jump.keyPressed('5', 0);
                jump.tick(40, 0);
                jump.keyPressed('5', 0);
            }
        }
        assertEquals(5, at("state"));
        while (!hintOpen(jump)) {
            jump.tick(40, 0);
        }
        // The next hint, string 84, waits more than 500 ms of scene time into state 5.
        assertTrue(at("time") - at("stateStartTime") > 500);
        assertEquals(Resources.getString(84), MenuView.backdropText);
    }

    @Test
    public void turnsPassToTheNextPlayerAndStandingsFollowTheLast() throws Exception {
        // Three players in mode 2, with empty result tables, let finishJump run without the menus.
        sprites();
        set(SumeaSkiJump.class, game, "m_myMode", new Integer(2));
        set(SumeaSkiJump.class, game, "m_myPlayerCount", new Integer(3));
        set(SumeaSkiJump.class, game, "m_myResult", new int[3][5]);
        set(SumeaSkiJump.class, game, "m_myTimes", new int[3][5]);
        set(SumeaSkiJump.class, game, "m_myScoreOrdering", new int[3]);
        for (int player = 0; player < 3; player++) {
            JumpScene jumped = new JumpScene(1, false, game);
            // Each player's markerX is 1000 times their number plus one, so later players jump
            // farther.
            jumped.markerX = 1000 * (player + 1);
            jumped.speedMeter = 100;
            set(SumeaSkiJump.class, game, "m_myJumpState", jumped);
            set(SumeaSkiJump.class, game, "m_gameState", new Integer(10));
            call(game, "finishJump", new Class[0], new Object[0]);
            // Players 0 and 1 pass the turn on (state 3, round 0). Player 2 wraps the turn to 0,
            // raises the round to 1 and shows the standings.
            assertEquals(player < 2 ? 3 : GS_NOTE, state());
            assertEquals(player < 2 ? player + 1 : 0,
                    ((Integer) field(SumeaSkiJump.class, game, "m_myCurrentPlayer")).intValue());
            assertEquals(player < 2 ? 0 : 1, round());
        }
        int[] order = (int[]) field(SumeaSkiJump.class, game, "m_myScoreOrdering");
        // The ordering lists the largest markerX first: 3000, 2000 and 1000 give players 2, 1, 0.
        assertEquals("210", "" + order[0] + order[1] + order[2]);
    }
}
