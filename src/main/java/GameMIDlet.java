import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

//-------------------------------------------------------------------------
// public abstract class GameMIDlet
//
/**
 * Starts the game, runs its loop and passes drawing and input on: to the
 * intro, to the menu screen or to the game, by <code>GameState</code>'s
 * mode. The hooks are the game's own.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {

    //---------------------------------------------------------------------
    // Constants
    //---------------------------------------------------------------------

    /** Milliseconds between two ticks of the loop. */
    private static final int tickTime = 40;

    //---------------------------------------------------------------------
    // Static variables
    //---------------------------------------------------------------------

    /** Size of the full-screen canvas. */
    public static int screenWidth;
    public static int screenHeight;

    //---------------------------------------------------------------------
    // Instance variables
    //---------------------------------------------------------------------

    /** The canvas that shows the game and its soft keys. */
    protected CanvasHost canvas;
    /** The music. */
    protected SoundControl music;
    /** The menu screens. */
    protected Screen screen;
    /** The online score service. */
    protected ScoreService scores;

    /** The loop thread; null once the MIDlet ends. */
    private Thread loop;
    /** Whether the intro is still running. */
    private boolean intro = true;
    /** Mode of the previous tick. */
    private int lastMode = -1;

    //---------------------------------------------------------------------
    // MIDlet methods
    //---------------------------------------------------------------------

    protected void startApp() {
        if (loop != null) {
            return;
        }
        SoftKeyCanvas softKeyCanvas = new SoftKeyCanvas();
        softKeyCanvas.setMidlet(this);
        screenWidth = softKeyCanvas.getWidth();
        screenHeight = softKeyCanvas.getHeight();
        canvas = softKeyCanvas;
        music = new MusicPlayer();
        screen = new PageScreen(canvas);
        scores = new ScoreService();
        v();
        canvas.showScreen(true);
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp() {
        u();
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
        music.reset();
    }

    //---------------------------------------------------------------------
    // Loop
    //---------------------------------------------------------------------

    public void run() {
        long start = System.currentTimeMillis();
        long last = start;
        while (loop != null) {
            long now = System.currentTimeMillis();
            int delta = (int) (now - last);
            last = now;
            tick(delta, (int) (now - start));
            if (loop == null) {
                break;
            }
            canvas.repaint();
            canvas.serviceRepaints();
            long wait = tickTime - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(Math.max(1, wait));
            }
            catch (InterruptedException e) {
            }
        }
    }

    /**
     * Runs one tick of the intro, the menu or the game.
     */
    private void tick(int delta, int sinceStart) {
        if (intro) {
            if (!a_3(0, sinceStart)) {
                intro = false;
                o();
                l();
            }
            return;
        }
        int mode = GameState.getMode();
        if (mode == 0) {
            screen.update(delta, 0);
            screen.flushEffects();
            w();
        }
        else if (mode == 1) {
            if (lastMode != 1) {
                f();
            }
            d(delta, 0);
            e();
        }
        else if (mode == 4) {
            destroyApp(true);
            notifyDestroyed();
        }
        lastMode = mode;
    }

    //---------------------------------------------------------------------
    // Canvas callbacks
    //---------------------------------------------------------------------

    public void drawCurrent(Graphics g) {
        if (intro) {
            b(g);
        }
        else if (GameState.getMode() == 0) {
            c(g);
            screen.paint(g, GameState.fullRepaint);
        }
        else if (GameState.getMode() == 1) {
            a(g, GameState.fullRepaint);
        }
        GameState.fullRepaint = false;
    }

    public void onShow() {
        r();
    }

    public void onKey(int keyCode) {
        int action = gameAction(keyCode);
        if (intro || GameState.getMode() == 1) {
            b(keyCode, action);
        }
        else if (GameState.getMode() == 0) {
            screen.onKeyPressed(keyCode, action);
        }
    }

    public void onKeyReleased(int keyCode) {
        if (!intro && GameState.getMode() == 1) {
            a(keyCode, gameAction(keyCode));
        }
    }

    public void onKeyRepeat(int keyCode) {
        if (!intro && GameState.getMode() == 1) {
            c(keyCode, gameAction(keyCode));
        }
    }

    public void commandAction(Command cmd, Displayable d) {
        if (intro) {
            return;
        }
        if (GameState.getMode() == 0) {
            screen.onCommand(cmd);
        }
        else if (GameState.getMode() == 1) {
            a(cmd);
        }
    }

    /**
     * Returns the game action of a key, 0 for a key that has none.
     */
    private int gameAction(int keyCode) {
        try {
            return canvas.getGameAction(keyCode);
        }
        catch (IllegalArgumentException e) {
            return 0;
        }
    }

    //---------------------------------------------------------------------
    // Hooks
    //---------------------------------------------------------------------

    /** Loads the intro. */
    protected abstract void v();

    /** Runs the intro at the given time; false once it is over. */
    protected abstract boolean a_3(int cmd, int time);

    /** Frees the intro. */
    protected abstract void o();

    /** Loads the saved progress and the menu item levels. */
    protected abstract void l();

    /** Applies the sound option. */
    protected abstract void w();

    /** Called when the platform shows the canvas again. */
    protected abstract void r();

    /** Called when the platform pauses the MIDlet. */
    protected abstract void u();

    /** Starts or resumes a game. */
    public abstract void f();

    /** Advances the game. */
    public abstract void d(int delta, int direction);

    /** Returns to the menu when the game asks for it. */
    public abstract void e();

    /** Draws the intro. */
    protected abstract void b(Graphics g);

    /** Draws the menu background. */
    protected abstract void c(Graphics g);

    /** Draws the game. */
    public abstract void a(Graphics g, boolean full);

    /** Key pressed in the intro or the game. */
    public abstract void b(int keyCode, int action);

    /** Key released in the game. */
    public abstract void a(int keyCode, int action);

    /** Key repeated in the game. */
    public abstract void c(int keyCode, int action);

    /** Soft key command in the game. */
    public abstract void a(Command cmd);
}
