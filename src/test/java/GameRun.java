import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.junit.Assert;

/**
 * Test helper: starts the MIDlet in MicroEmulator's Headless host (record stores are files under
 * the test JVM's user.home, target/home), stops its loop thread and runs
 * the loop's ticks from the test instead, 40 ms of game time each, painting after every tick as
 * the canvas does. Keys go to the canvas as the emulator sends them.
 */
public class GameRun {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static SumeaSkiJump game;
    static SoftKeyCanvas canvas;
    private static Graphics graphics;
    private static int time;

    /** A fresh MIDlet with no saved progress, no cheats and all menu variables 0, at the main menu. */
    static void start() throws Exception {
        // The game's variables and levels are static and outlive the MIDlet, so all 256 are
        // cleared or one test's choices would reach the next.
        for (int i = 0; i < 256; i++) {
            GameState.assign(i, 0);
            GameState.setLevel(i, 0);
        }
        // The cheat flags are static too and survive restart(), so they are reset here.
        SumeaSkiJump.autoPerfect = false;
        SumeaSkiJump.autoFail = false;
        SumeaSkiJump.unlockAll = false;
        restart();
        // Three zero bytes overwrite the progress left in the file store by an earlier test;
        // loading them puts the hills in that state.
        SumeaSkiJump.writeRecord(new byte[3], SumeaSkiJump.rsLevel);
        game.loadProgress();
    }

    /** Starts the MIDlet anew, keeping the record stores and menu variables, and skips the intro. */
    static void restart() throws Exception {
        GameState.setMode(0);
        // Cleared first so the wait below sees the new MIDlet and not the one from the last test.
        SumeaSkiJump.instance = null;
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240",
                "320", "SumeaSkiJump"});
        // Headless.main returns before the MIDlet is up; this polls until the new instance has
        // made its loop thread.
        while (SumeaSkiJump.instance == null || field(GameMIDlet.class, SumeaSkiJump.instance, "loop") == null) {
            Thread.sleep(5);
        }
        game = SumeaSkiJump.instance;
        Thread loop = (Thread) field(GameMIDlet.class, game, "loop");
        set(GameMIDlet.class, game, "loop", null);
        loop.join();
        canvas = (SoftKeyCanvas) game.canvas;
        // Same 240x320 size as the device passed to Headless, so drawing matches the screen the
        // tests reason about.
        graphics = Image.createImage(240, 320).getGraphics();
        time = 0;
        // One tick before the keys, so the first select reaches a screen that has run.
        ticks(1);
        key('5');
        key('5');
        key('5');
        // The main menu is known by depth 7 with backdrop title 16, once the intro flag is off.
        until("main menu", () -> !((Boolean) field(GameMIDlet.class, game, "intro")).booleanValue()
                && GameState.depth == 7 && MenuView.backdropTitle == 16);
        ticks(1);
    }

    /** Runs n ticks of the loop. */
    static void ticks(int n) throws Exception {
        Method tick = GameMIDlet.class.getDeclaredMethod("tick", int.class, int.class);
        tick.setAccessible(true);
        for (int i = 0; i < n; i++) {
            // The clock moves first, so the first tick after a restart gets time 40.
            time += 40;
            tick.invoke(game, 40, time);
            game.drawCurrent(graphics);
        }
    }

    /** Runs ticks until the condition holds, at most 60 s of game time. */
    static void until(String what, Check check) throws Exception {
        // 1500 ticks of 40 ms is the 60 s limit.
        for (int i = 0; i < 1500; i++) {
            if (check.holds()) {
                return;
            }
            ticks(1);
        }
        Assert.fail("never reached: " + what);
    }

    /** Presses and releases a key, then lets four ticks pass. */
    static void key(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        ticks(4);
    }

    /** Types the digits of a string. */
    static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // The char widens to its character code, the code the canvas gets for that key.
            key(digits.charAt(i));
        }
    }

    /** Moves the list cursor to an entry and selects it. */
    static void choose(int entry) throws Exception {
        while (GameState.cursor > entry) {
            key('2');
        }
        while (GameState.cursor < entry) {
            key('8');
        }
        key('5');
    }

    /** The game's screen state. */
    static int state() throws Exception {
        return ((Integer) field(SumeaSkiJump.class, game, "m_gameState")).intValue();
    }

    /** The music's active player, null when no song plays. */
    static Object music() throws Exception {
        return field(MusicPlayer.class, game.music, "player");
    }

    /**
     * getDeclaredField sees only fields declared in that class, hence the explicit type; target is
     * null for static fields.
     */
    static Object field(Class type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(Class type, Object target, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
        // Looks only at methods declared in the target's own runtime class, not inherited ones.
        Method m = target.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    interface Check {
        boolean holds() throws Exception;
    }
}
