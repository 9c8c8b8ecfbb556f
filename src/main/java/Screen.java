import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A menu screen that the <code>GameMIDlet</code> updates, paints and feeds
 * with input while the game is in menu mode.
 */
public interface Screen {

    /**
     * Enters the screen with the given mode, state and commands.
     */
    void enter(int mode, int state, Command[] commands);

    /**
     * Called when the screen is hidden.
     */
    void onHide();

    /**
     * Advances the screen by the elapsed milliseconds.
     */
    void update(int elapsed, int cooldown);

    /**
     * Draws the screen.
     */
    void paint(Graphics g, boolean force);

    /**
     * Handles a key press.
     */
    void onKeyPressed(int keyCode, int action);

    /**
     * Handles a soft key command.
     */
    void onCommand(Command action);

    /**
     * Leaves the screen: 1 opens its confirm screen, 2 its cancel screen.
     */
    void choose(int screen);

    /**
     * Applies a mode change requested since the last call.
     */
    void flushEffects();
}
