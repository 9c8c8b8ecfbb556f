import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

//-------------------------------------------------------------------------
// public class SoftKeyCanvas
//
/**
 * CanvasHost implementation for LCDUI.
 */
public class SoftKeyCanvas extends GameCanvas implements CanvasHost {

    //---------------------------------------------------------------------
    // Instance variables
    //---------------------------------------------------------------------

    /** MIDlet that owns this canvas. */
    protected GameMIDlet midlet = null;
    
    /** Whether the canvas should skip the next showNotify callback. */
    private boolean skipShow = false;
    
    /** Whether the canvas should skip the next hideNotify callback. */
    private boolean skipHide = false;
    
    /** The command for the left soft key action. */
    private Command leftCommand = null;
    
    /** The command corresponding to the right soft key action. */
    private Command rightCommand = null;
    
    /** Icon to draw at the left soft key location. */
    private Image leftIcon = null;
    
    /** Icon to draw at the right soft key location. */
    private Image rightIcon = null;
    
    private Font font;
    
    //---------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------

    //---------------------------------------------------------------------
    // SoftKeyCanvas()
    //
    /**
     * Constructor that does not suppress key events.
     */
    public SoftKeyCanvas() {
        // Key events are not suppressed, so keyPressed and the other key callbacks still arrive.
        super(false);
        // Full screen mode removes the platform command bar; drawSoftKeys draws the labels
        // instead.
        setFullScreenMode(true);
        
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, 
                Font.SIZE_SMALL);
    }
    
    
    //---------------------------------------------------------------------
    // Public methods
    //---------------------------------------------------------------------

    //---------------------------------------------------------------------
    // setMidlet()
    //
    /**
     * Sets the midlet that owns this canvas.
     */
    public void setMidlet(GameMIDlet midlet) {
        this.midlet = midlet;
    }
    
    //---------------------------------------------------------------------
    // paint()
    //
    /**
     * Draws the current screen of the midlet and then the soft keys.
     */
    public void paint(Graphics g) {
        // Errors are swallowed so that a failing screen cannot end the paint callback with an
        // exception.
        try {
            midlet.drawCurrent(g);
            drawSoftKeys(g);
        }
        catch (Throwable e) {

        }
    }

    //---------------------------------------------------------------------
    // keyPressed()
    //
    /**
     * Called when a key has been pressed. Redirect soft keys to the
     * corresponding <code>Command</code>s. For all other key codes,
     * forward the event to the attached <code>GameMIDlet</code>.
     */
    protected void keyPressed(int keyCode) {
        try {
            // Left soft key pressed
            if (keyCode == -6) {
                if (leftCommand != null) {
                    midlet.commandAction(leftCommand, SoftKeyCanvas.this);
                }
            }
            // Right soft key pressed
            else if (keyCode == -7) {
                if (rightCommand != null) {
                    midlet.commandAction(rightCommand, SoftKeyCanvas.this);
                }
            }
            else {
                midlet.onKey(keyCode);
            }
        }
        catch (Throwable e) {

        }
    }
    
    
    protected void keyRepeated(int keyCode) {
        try {
            // Soft keys act only on press; repeats and releases of them are dropped.
            if (keyCode != -6 && keyCode != -7) {
                midlet.onKeyRepeat(keyCode);
            }
        }
        catch (Throwable e) {

        }
    }

    protected void keyReleased(int keyCode) {
        try {
            if (keyCode != -6 && keyCode != -7) {
                midlet.onKeyReleased(keyCode);
            }
        }
        catch (Throwable e) {

        }
    }
    
    //---------------------------------------------------------------------
    // hideNotify()
    //
    /**
     * Called by the LCDUI framework when the canvas should be hidden. This
     * allows the game to pause for interruptions like incoming calls and
     * text messages. Calls <code>pauseApp()</code> on the attached 
     * <code>GameMIDlet</code> when called.
     */
    protected void hideNotify() {
        try {
            // If we changed screens, don't trigger event
            if (skipHide) {
                // The flag is one-shot: only the hide right after showScreen(false) is ignored.
                skipHide = false;
            }
            else {
                midlet.pauseApp();
            }
        }
        catch (Throwable e) {

        }
    }
    
    
    //---------------------------------------------------------------------
    // showNotify()
    //
    /**
     * Called by the LCDUI framework when the canvas becomes visible. Calls
     * <code>onShow()</code> on the attached <code>GameMIDlet</code> unless
     * the canvas was shown by <code>showScreen</code>.
     */
    protected void showNotify() {
        try {
            // If we changed screens, don't trigger event
            if (skipShow) {
                skipShow = false;
            }
            else {
                midlet.onShow();
            }
        }
        catch (Throwable e) {

        }
    }
    
    
    
    //---------------------------------------------------------------------
    // showScreen()
    //
    /**
     * Switches to this screen from another screen. If <code>show</code>
     * is <code>true</code>, the method shows the canvas. Otherwise, the
     * next hide notification is ignored.
     */
    public void showScreen(boolean show) {
        // If switched to receive, activate screen
        if (show) {
            // The flag is set before setCurrent so that the showNotify that follows doesn't call
            // onShow.
            skipShow = true;
            Display.getDisplay(midlet).setCurrent(SoftKeyCanvas.this);
        }
        else {
            skipHide = true;
        }
    }
    
    
    public void setCommand(Command cmd, Image icon) {
        // A command replaces whatever was in its slot; types not listed are ignored.
        switch (cmd.getCommandType()) {
            // Use left slot for these commands
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                leftCommand = cmd;
                leftIcon = icon;
                break;
                
            // Use right slot for these commands
            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                rightCommand = cmd;
                rightIcon = icon;
                break;
        }
    }
    
    
    
    public void removeCommand(Command cmd) {
        // Removal clears the slot for the command's type, whichever command holds it.
        switch (cmd.getCommandType()) {
            // Remove command from left slot
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                leftCommand = null;
                leftIcon = null;
                break;
                
            // Remove command from right slot
            case Command.BACK:
            case Command.CANCEL:
            case Command.STOP:
            case Command.EXIT:
                rightCommand = null;
                rightIcon = null;
                break;
        }
    }
    
    
    //---------------------------------------------------------------------
    // Helper methods
    //---------------------------------------------------------------------

    //---------------------------------------------------------------------
    // drawSoftKeys()
    //
    /**
     * Draw the action menu at the bottom of the LCDUI canvas.
     */
    private void drawSoftKeys(Graphics g) {
        // Get the current positioning info
        int textY = GameMIDlet.screenHeight - 2;
        // The bar is 2 + font height + 4 pixels tall; with a 12-pixel font on a 320-pixel screen
        // it spans rows 302 to 319.
        int backgroundY = GameMIDlet.screenHeight - (2 + font.getHeight() + 4);

        // Restrict drawing to the soft key bar
        g.setClip(0, backgroundY, 
                GameMIDlet.screenWidth, 
                2 + font.getHeight() + 4);
        g.setFont(font);
        
        // Draw the left command
        if (leftCommand != null) {
            if (leftIcon != null) {
                g.drawImage(leftIcon, 2, textY, 
                        Graphics.LEFT | Graphics.BOTTOM);
            }
            else {
                // Without an icon, the label is drawn four times in black, offset one pixel each
                // way, then in white on top, giving an outline.
                int x = 3;
                int y = textY - 1;
                
                // Draw background
                g.setColor(0x000000);
                g.drawString(leftCommand.getLabel(), x - 1, y, 
                        Graphics.LEFT | Graphics.BOTTOM);
                g.drawString(leftCommand.getLabel(), x, y - 1, 
                        Graphics.LEFT | Graphics.BOTTOM);
                g.drawString(leftCommand.getLabel(), x + 1, y, 
                        Graphics.LEFT | Graphics.BOTTOM);
                g.drawString(leftCommand.getLabel(), x, y + 1, 
                        Graphics.LEFT | Graphics.BOTTOM);
                
                // Draw subject
                g.setColor(0xFFFFFF);
                g.drawString(leftCommand.getLabel(), x, y, 
                        Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        
        // Draw the right comand
        if (rightCommand != null) {
            if (rightIcon != null) {
                g.drawImage(rightIcon, GameMIDlet.screenWidth - 2, textY, 
                        Graphics.RIGHT | Graphics.BOTTOM);

            }
            else {
                int x = GameMIDlet.screenWidth - 2;
                int y = textY - 1;
                
                // Draw background
                g.setColor(0x000000);
                g.drawString(rightCommand.getLabel(), x - 1, y, 
                        Graphics.RIGHT | Graphics.BOTTOM);
                g.drawString(rightCommand.getLabel(), x, y - 1, 
                        Graphics.RIGHT | Graphics.BOTTOM);
                g.drawString(rightCommand.getLabel(), x + 1, y, 
                        Graphics.RIGHT | Graphics.BOTTOM);
                g.drawString(rightCommand.getLabel(), x, y + 1, 
                        Graphics.RIGHT | Graphics.BOTTOM);
                
                // Draw subject
                g.setColor(0xFFFFFF);
                g.drawString(rightCommand.getLabel(), x, y, 
                        Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
    }
}
