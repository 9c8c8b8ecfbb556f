import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Test helper: plays the jumps and screens of a game through the running MIDlet.
 */
public class Play extends GameRun {

    static final int GS_NOTE = 1;
    static final int GS_CUEJUMP = 5;
    static final int GS_READYJUMP_2 = 6;
    static final int GS_PODIUM = 7;
    static final int GS_JUMP = 8;

    static JumpScene scene() throws Exception {
        return (JumpScene) field(SumeaSkiJump.class, game, "m_myJumpState");
    }

    static int js(String name) throws Exception {
        return ((Integer) field(JumpScene.class, scene(), name)).intValue();
    }

    static int heightAt(int position) throws Exception {
        return ((Integer) call(scene(), "heightAt", new Class[] {int.class},
                new Object[] {new Integer(position)})).intValue();
    }

    /** Opens the easy hill list. */
    static void easyHills() throws Exception {
        choose(0);
        choose(0);
        // Fails here if the two choices do not open menu depth 16.
        org.junit.Assert.assertEquals(16, GameState.depth);
    }

    /** Whether the jump shows a training hint. */
    static boolean hintOpen(JumpScene scene) throws Exception {
        return ((Boolean) field(JumpScene.class, scene, "messageShowing")).booleanValue();
    }

    /** From a hill list: chooses a hill and goes through the screens up to the jump. */
    static void startHill(int entry) throws Exception {
        choose(entry);
        toJump();
    }

    /** Presses Next until the jump runs. */
    static void toJump() throws Exception {
        until("a jump", () -> {
            // Only the note and cue screens are advanced by key; other screens are waited out.
            if (state() == GS_NOTE || state() == GS_CUEJUMP) {
                key(LEFT_SOFT);
            }
            // The scene must also be non-null, so the later field reads never run on a null scene.
            return state() == GS_JUMP && scene() != null;
        });
    }

    /** Plays the running jump with a press at the right moment of each phase, then ends it. */
    static void goodJump() throws Exception {
        until("the balance centred", () -> js("state") == 1 && js("wobble") == 10);
        key('5');
        until("the lip", () -> js("state") == 4 && ((Integer) call(scene(), "computeTakeoffBonus",
                new Class[0], new Object[0])).intValue() == 5120);
        key('5');
        until("high power", () -> js("state") == 5 && js("jumpPower") > 4600);
        key('5');
        land();
        key('5');
        until("the jump's end", () -> state() != GS_JUMP);
    }

    /** Presses and releases a key just before the landing, then waits for the result. */
    static void land() throws Exception {
        until("the landing", () -> js("state") == 6 && js("time") - js("stateStartTime") > 300
                && js("position") > ((int[]) field(JumpScene.class, scene(), "trackBreaks"))[4]
                && heightAt(js("position")) - js("height") < 2000);
        // The press and release go to the canvas one tick apart, so the scene sees the key held
        // for a tick.
        canvas.keyPressed('5');
        ticks(1);
        canvas.keyReleased('5');
        until("the result", () -> js("state") == 8);
    }

    /** Plays the given number of rounds of a single-player competition, the human jumping well. */
    static void playCompetition(int rounds) throws Exception {
        for (int round = 0; round < rounds; round++) {
            toJump();
            goodJump();
        }
        until("final standings", () -> state() == GS_NOTE);
    }

    /** The strings between the \n marks of the shown text. */
    static Vector shownLines() {
        Vector lines = new Vector();
        String text = MenuView.backdropText;
        int start = 0;
        int end;
        // The marker is a backslash followed by n, two characters, not a newline. Text with no
        // marker gives one line, and a trailing marker gives an empty last line.
        while ((end = text.indexOf("\\n", start)) >= 0) {
            lines.addElement(text.substring(start, end));
            // Skips both characters of the marker, so "A\\nB" yields "A" and "B".
            start = end + 2;
        }
        lines.addElement(text.substring(start));
        return lines;
    }

    /**
     * Set by newJump and read by at and jumpUntil.
     */
    static JumpScene jump;

    static int at(String name) throws Exception {
        return ((Integer) field(JumpScene.class, jump, name)).intValue();
    }

    /** Loads the sprite table and the jump's sprite images as the loading screen does. */
    static void sprites() throws Exception {
        SpriteSheet.load(Resources.openStream(28, "r"));
        // Slot 0 stays null; slots 1 to 4 get images 7 to 10.
        SpriteSheet.images = new Image[5];
        for (int slot = 1; slot < 5; slot++) {
            SpriteSheet.setImage(slot, Resources.getImage(6 + slot, "r"));
        }
    }

    /** A jump on hill 1, made as the game makes it, run to the flight with the balance and takeoff pressed. */
    static void newJump() throws Exception {
        sprites();
        jump = new JumpScene(1, false, game);
        jumpUntil(1);
        jump.keyPressed('5', 0);
        jumpUntil(4);
        jump.keyPressed('5', 0);
        jumpUntil(5);
    }

    /** Runs the jump, painting it, until it reaches a state. */
    static void jumpUntil(int state) throws Exception {
        javax.microedition.lcdui.Graphics g = Image.createImage(240, 320).getGraphics();
        // At most 2000 ticks, so a jump that never reaches the state fails the assertion below
        // instead of looping.
        for (int i = 0; i < 2000 && at("state") < state; i++) {
            jump.tick(40, 0);
            jump.paint(g, true);
        }
        org.junit.Assert.assertEquals(state, at("state"));
    }
}
