import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * The surface the game draws on: it shows the soft key commands and passes
 * key events to the <code>GameMIDlet</code>.
 */
public interface CanvasHost {

    /**
     * Shows the command on the soft key of its type, with an optional icon.
     */
    void setCommand(Command cmd, Image icon);

    /**
     * Clears the soft key of the command's type.
     */
    void removeCommand(Command cmd);

    /**
     * Makes the canvas the current displayable when <code>show</code> is set.
     */
    void showScreen(boolean show);

    /**
     * Returns the game action of a key code.
     */
    int getGameAction(int keyCode);

    /**
     * Asks for the whole canvas to be painted.
     */
    void repaint();

    /**
     * Paints at once what has been asked for.
     */
    void serviceRepaints();
}
