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
        // startApp runs again when the platform resumes a paused MIDlet. A set loop thread means
        // everything is already built, so it is not rebuilt and no second loop starts.
        if (loop != null) {
            return;
        }
        SoftKeyCanvas softKeyCanvas = new SoftKeyCanvas();
        softKeyCanvas.setMidlet(this);
        // The screen size is read before the menu screen and the intro are built. MenuView lays
        // out from these static fields, so they must be set before anything is drawn.
        screenWidth = softKeyCanvas.getWidth();
        screenHeight = softKeyCanvas.getHeight();
        canvas = softKeyCanvas;
        music = new MusicPlayer();
        screen = new PageScreen(canvas);
        scores = new ScoreService();
        // The intro is loaded before the loop starts, so the first tick's runIntro already has it.
        loadIntro();
        canvas.showScreen(true);
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp() {
        pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        // Clearing loop ends run at its next check. The check runs after each tick as well, so a
        // tick that ends the MIDlet paints nothing more.
        loop = null;
        music.reset();
    }

    //---------------------------------------------------------------------
    // Loop
    //---------------------------------------------------------------------

    public void run() {
        // start stays fixed, so the second tick argument is the time since the loop began. delta
        // is the time between the starts of two ticks.
        long start = System.currentTimeMillis();
        long last = start;
        while (loop != null) {
            long now = System.currentTimeMillis();
            int delta = (int) (now - last);
            last = now;
            tick(delta, (int) (now - start));
            // A mode 4 tick calls destroyApp, which clears loop. Breaking here keeps the canvas
            // from painting after the end.
            if (loop == null) {
                break;
            }
            canvas.repaint();
            canvas.serviceRepaints();
            // The sleep makes up the rest of the 40 ms tick. If the tick and the paint took 15 ms,
            // it sleeps 25. An overrun still sleeps 1 ms, so other threads get to run.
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
        // The intro takes every tick until runIntro returns false. intro then stays false, so
        // freeIntro and loadProgress run exactly once.
        if (intro) {
            if (!runIntro(0, sinceStart)) {
                intro = false;
                freeIntro();
                loadProgress();
            }
            return;
        }
        int mode = GameState.getMode();
        if (mode == 0) {
            screen.update(delta, 0);
            screen.flushEffects();
            applySound();
        }
        else if (mode == 1) {
            // startGame runs only on the tick that enters mode 1. lastMode starts at -1, so a game
            // mode on the first tick after the intro also starts it.
            if (lastMode != 1) {
                startGame();
            }
            updateGame(delta, 0);
            // returnToMenu is called on every game tick; the hook decides whether to leave.
            returnToMenu();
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
            drawIntro(g);
        }
        else if (GameState.getMode() == 0) {
            drawMenuBackground(g);
            screen.paint(g, GameState.fullRepaint);
        }
        else if (GameState.getMode() == 1) {
            drawGame(g, GameState.fullRepaint);
        }
        // The flag is cleared after every draw, the intro's too, so each request gives one full
        // frame.
        GameState.fullRepaint = false;
    }

    public void onShow() {
        resumeGame();
    }

    public void onKey(int keyCode) {
        int action = gameAction(keyCode);
        // During the intro only presses reach the game; releases, repeats and commands are
        // dropped.
        if (intro || GameState.getMode() == 1) {
            gameKeyPressed(keyCode, action);
        }
        else if (GameState.getMode() == 0) {
            screen.onKeyPressed(keyCode, action);
        }
    }

    public void onKeyReleased(int keyCode) {
        if (!intro && GameState.getMode() == 1) {
            gameKeyReleased(keyCode, gameAction(keyCode));
        }
    }

    public void onKeyRepeat(int keyCode) {
        if (!intro && GameState.getMode() == 1) {
            gameKeyRepeated(keyCode, gameAction(keyCode));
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
            gameCommand(cmd);
        }
    }

    /**
     * Returns the game action of a key, 0 for a key that has none.
     */
    private int gameAction(int keyCode) {
        // The MIDP canvas throws IllegalArgumentException for a code that is no valid key, which
        // is mapped to 0 here.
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
    protected abstract void loadIntro();

    /** Runs the intro at the given time; false once it is over. */
    protected abstract boolean runIntro(int cmd, int time);

    /** Frees the intro. */
    protected abstract void freeIntro();

    /** Loads the saved progress and the menu item levels. */
    protected abstract void loadProgress();

    /** Applies the sound option. */
    protected abstract void applySound();

    /** Called when the platform shows the canvas again. */
    protected abstract void resumeGame();

    /** Called when the platform pauses the MIDlet. */
    protected abstract void pauseGame();

    /** Starts or resumes a game. */
    public abstract void startGame();

    /** Advances the game. */
    public abstract void updateGame(int delta, int direction);

    /** Returns to the menu when the game asks for it. */
    public abstract void returnToMenu();

    /** Draws the intro. */
    protected abstract void drawIntro(Graphics g);

    /** Draws the menu background. */
    protected abstract void drawMenuBackground(Graphics g);

    /** Draws the game. */
    public abstract void drawGame(Graphics g, boolean full);

    /** Key pressed in the intro or the game. */
    public abstract void gameKeyPressed(int keyCode, int action);

    /** Key released in the game. */
    public abstract void gameKeyReleased(int keyCode, int action);

    /** Key repeated in the game. */
    public abstract void gameKeyRepeated(int keyCode, int action);

    /** Soft key command in the game. */
    public abstract void gameCommand(Command cmd);
}
