/*
 * Runs a ski jump competition on a MIDP canvas: an intro sequence, a chain of menu screens, staged
 * resource loading, the jumps themselves, scoring over three rounds and saved hill progress.
 * m_gameState selects the current screen. advanceScreen and goBack move between screens, and
 * clearing m_newScreen makes updateGame rebuild the backdrop, title text and commands on its next
 * tick. Key presses and commands are only recorded when they arrive, and updateGame carries them
 * out later. Each jump is played by a JumpScene; finishJump turns its result into per-round
 * scores, adds the jumps of computer opponents, and sortOrder ranks the players. Unlocked hills
 * per difficulty are kept as three bytes in a record store and pushed into GameState menu levels
 * by loadProgress.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main game object; the constructor stores itself in the static instance field.
 */
public class SumeaSkiJump extends GameMIDlet implements e {

    /**
     * Record store name under which readRecord and writeRecord keep the three-byte progress array
     * m_currentDiff.
     */
    final static String rsLevel = "level";

    /**
     * -1 means the intro is not running, which also makes gameKeyPressed treat keys as menu input;
     * while it runs the order is 0, then 2, then 1, then back to -1.
     */
    private int m_introState = -1;
    /**
     * Deadline for the current intro screen, on the same clock as the deltaTime value passed to
     * runIntro.
     */
    private int m_introTime = -1;
    /**
     * Set by any key while the intro runs; it ends the current intro screen early and is cleared
     * on each change of intro screen.
     */
    private boolean m_skipInput = false;

    private Image m_logo = null;
    private Image m_intro2 = null;
    private Image m_outtro = null;
    /**
     * Set by runIntro and cleared by drawIntro once it has painted, so each intro screen is
     * painted once per runIntro call.
     */
    private boolean m_drawIntro = false;

    //menu screens states.
    private int m_menuState = 0;
    /**
     * BACK command with an empty label, shown during a jump together with the help image;
     * gameCommand treats it as going back.
     */
    protected Command cmdMMEmpty = null;
    protected Command cmdMMNext = null;

    private Command cmdStartMenu = null;
    private Command cmdFinRetry = null;
    private Command cmdJumpExit = null;
    private Command cmdJumpStart = null;

    private Image m_help = null;

    /**
     * Tells applySound whether to restart the menu track when sound comes on; pauseGame clears it
     * and any BACK command sets it again.
     */
    private boolean m_menuMusic = true;
    /**
     * Last sound state that applySound applied; it starts the menu track only when this goes from
     * false to true, so callers clear it first to force a restart.
     */
    private boolean m_soundOn = true;
    private boolean m_spareFlag = true;
    private boolean m_unlocked = true;

    // game states
    private static final int GS_NOTE = 1;
    private static final int GS_INPUT_NAME = 2;
    private static final int GS_LOADING = 3;
    private static final int GS_HILLSELECT = 4;
    private static final int GS_CUEJUMP = 5;
    private static final int GS_READYJUMP_2 = 6;
    private static final int GS_PODIUM = 7;
    private static final int GS_JUMP = 8;
    private static final int GS_BLOW_RETRY = 9;
    private static final int GS_RESULT = 10;

    /**
     * The value 11 has no constant; updateGame and drawGame return at once on it, and startGame
     * sets it after progress is wiped.
     */
    private static final int GS_FINISHSCREEN = 12;

    // pending list scroll (-1 up, 1 down) and select from the key handler
    private static int m_pendingScroll;
    /**
     * Both pending fields are static; updateGame applies and clears them, and a select only counts
     * once more than 100 ms have passed since the last applied command.
     */
    private static boolean m_pendingSelect;

    /**
     * Current screen, one of the GS_ values or 11.
     */
    private int m_gameState;
    /**
     * False means the current screen still has to be built; updateGame builds it and sets this
     * true, drawGame only paints menus when it is true, and gameKeyPressed ignores keys while it
     * is false.
     */
    private boolean m_newScreen = true;

    /**
     * 1 is one player against three computer jumpers, 2 is several human players taking turns, 3
     * is a single unscored jump on hill 1.
     */
    private int m_myMode;
    /**
     * Four slots; in mode 1 slot 0 holds the human player and slots 1 to 3 the picked opponent
     * names.
     */
    private String[] m_myName = new String[4];
    /**
     * Per player: slots 0 to 2 hold the round distances in 8.8 fixed point, slot 3 the index of
     * the round left out after round 3, slot 4 the total.
     */
    private int[][] m_myResult;
    /**
     * Parallel to m_myResult; slot 4 is the sum of the first two rounds, then the largest of all
     * three once the third round is in.
     */
    private int[][] m_myTimes;
    /**
     * Player indices ordered best first by sortOrder; element 0 equal to 0 means the first player
     * leads.
     */
    private int[] m_myScoreOrdering;
    /**
     * Number of rounds finished; 3 ends the competition and leads to the podium.
     */
    private int m_myRound;
    private int m_myPlayerCount;
    private int m_myCurrentPlayer;
    /**
     * Created at load step 4, driven while GS_JUMP is active, and set to null in finishJump once
     * its results are read.
     */
    private JumpScene m_myJumpState;
    /**
     * Distance and the second value of the last jump, either read from the JumpScene or produced
     * by computeDistance; recordJump stores the second value in m_myTimes.
     */
    private int m_myDistance;
    private int m_submitResult;
    private int m_myStyle;
    /**
     * 0, 1 or 2, chosen in startGame from option 12; difficulty d has 4 + d hills.
     */
    private int m_myDifficultyLevel;
    /**
     * Counts load steps for the progress bar; drawGame divides it by 9.
     */
    private int m_loadProgress;
    /**
     * -1 means no loading is in progress; set to 0 to start the sequence in updateGame.
     */
    private int m_loadStep = -1;

    // AI jump parameters per opponent and difficulty: base percent, random range
    private static final byte[][] m_hillParams = {{75, 5}, {70, 10}, {55, 25},
            {85, 5}, {75, 10}, {65, 20},
            {90, 5}, {80, 15}, {70, 25}};
    /**
     * Row d holds the GameState level ids of the 4 + d hills of difficulty d; loadProgress walks
     * exactly that many entries per row.
     */
    private byte[][] m_difLvlList = new byte[3][6];
    /**
     * Index of the highest unlocked hill per difficulty; this is the array saved as the level
     * record.
     */
    private byte[] m_currentDiff = new byte[3];
    /**
     * GameState level ids where entry i is enabled once some difficulty has unlocked hill i.
     */
    private byte[] m_squadsAvailable = new byte[6];
    /**
     * Largest of the three m_currentDiff values, computed in loadProgress.
     */
    private byte m_lastUnlockedLevel;

    /**
     * One-based hill number; index arrays with m_myHill - 1.
     */
    private int m_myHill;

    /**
     * Text id per difficulty, used as the icon on the standings screen in mode 1.
     */
    private static final int[] m_hillNameTexts = {37, 38, 39};
    /**
     * Text ids per hill; the input screen uses index m_myHill - 1 for the current hill, while the
     * win screen uses m_myHill, which is the next hill.
     */
    private static final int[] m_hillScreenTexts = {41, 42, 43, 44, 45, 46};
    /**
     * Image ids that loadHillImage picks by m_myCurrentPlayer.
     */
    private final int[] m_mapImages = {-2147483635, -2147483634, -2147483633,
            -2147483632};
    private Image m_hillImage;
    /**
     * Id of the image now held in m_hillImage, or -1 before the first load; loadHillImage reloads
     * only when the wanted id differs.
     */
    private int m_hillImageLoaded = -1;

    public static SumeaSkiJump instance = null;

    private Random m_random = new Random();
    /**
     * Step added to gustFrame every 200 ms; it flips between 1 and -1 at the ends of the
     * animation.
     */
    private int m_gustStep = 1;
    /**
     * Milliseconds since the last applied command or select; both wait until this passes 100.
     */
    private int m_flipTime = 0;

    /**
     * Frame, elapsed time and position of the gust animation drawn on the final-hill win screen.
     */
    int gustFrame = 0;
    int gustTicks = 0;
    int gustX;
    int gustY;

    /**
     * These three flags are switched by the key sequences in m_cheatCodes.
     */
    public static boolean autoPerfect = false;
    public static boolean autoFail = false;
    public static boolean unlockAll = false;
    /**
     * True when autoPerfect or autoFail was on at any point since the competition began; it stops
     * the scores from being submitted after round 3.
     */
    private static boolean isCheatSinceCue;


    /**
     * Three key sequences checked by gameKeyPressed; completing sequence k toggles autoPerfect,
     * autoFail or unlockAll in that order.
     */
    private int[][] m_cheatCodes = {
            {
                    Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_NUM3,
                    Canvas.KEY_NUM5, Canvas.KEY_NUM5, Canvas.KEY_NUM5,
                    Canvas.KEY_NUM9, Canvas.KEY_NUM9, Canvas.KEY_NUM9},
            {
                    Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2,
                    Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7,
                    Canvas.KEY_NUM2, Canvas.KEY_NUM7},
            {
                    Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7,
                    Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6,
                    Canvas.KEY_NUM5, Canvas.KEY_NUM5}
    };
    /**
     * Position reached in each sequence of m_cheatCodes.
     */
    private int[] m_cheatProgress = {0, 0, 0};

    /**
     * While set, drawGame paints a black screen; updateGame clears it and forces a rebuild once
     * more than 1000 ms have passed since m_cheatCodeTime.
     */
    private boolean showingCheatCodeMsg = false;
    private long m_cheatCodeTime;

    /**
     * +1 to advance a screen, -1 to go back, 0 for nothing; set by gameCommand and applied by
     * updateGame after the 100 ms wait.
     */
    int itemCommand = 0;
    private Image bgImage;
    /**
     * Static, so the sprite sheet is loaded at most once for the life of the class, not once per
     * game.
     */
    private static boolean helperInited = false;

    /**
     * Value waiting to be passed on by j(); 0 means nothing is waiting.
     */
    volatile int pendingCode = 0;

    /**
     * Loads the help and menu background images, builds the six commands and fills the level id
     * tables used by loadProgress.
     */
    public SumeaSkiJump() {
        super();
        instance = this;

        m_help = Resources.getImage(-2147483644, "r");

        cmdMMEmpty = new Command("", Command.BACK, 1);
        cmdMMNext = new Command(Resources.getString(5), Command.OK, 1);
        cmdFinRetry = new Command(Resources.getString(20), Command.BACK, 1);
        cmdStartMenu = new Command(Resources.getString(14), Command.OK, 1);
        cmdJumpExit = new Command(Resources.getString(9), Command.BACK, 1);
        cmdJumpStart = new Command(Resources.getString(8), Command.OK, 1);

        // The ids are consecutive, 19 to 33, one row per difficulty with 4, 5 and 6 entries.
        m_difLvlList[0][0] = 19;
        m_difLvlList[0][1] = 20;
        m_difLvlList[0][2] = 21;
        m_difLvlList[0][3] = 22;

        m_difLvlList[1][0] = 23;
        m_difLvlList[1][1] = 24;
        m_difLvlList[1][2] = 25;
        m_difLvlList[1][3] = 26;
        m_difLvlList[1][4] = 27;

        m_difLvlList[2][0] = 28;
        m_difLvlList[2][1] = 29;
        m_difLvlList[2][2] = 30;
        m_difLvlList[2][3] = 31;
        m_difLvlList[2][4] = 32;
        m_difLvlList[2][5] = 33;

        m_squadsAvailable[0] = 13;
        m_squadsAvailable[1] = 14;
        m_squadsAvailable[2] = 15;
        m_squadsAvailable[3] = 16;
        m_squadsAvailable[4] = 17;
        m_squadsAvailable[5] = 18;

        bgImage = Resources.getImage(-2147483636, "r");
    }

    protected void t() {
    }

    protected void q() {
    }

    /**
     * Clearing m_soundOn makes applySound see an off-to-on change and restart the menu music if it
     * is enabled; clearing m_newScreen rebuilds the current screen.
     */
    protected void resumeGame() {
        m_newScreen = false;
        m_soundOn = false;
        applySound();
    }

    /**
     * Stops the music; a pause during loading moves on to the cue screen, and a pause mid-jump
     * goes back to the retry screen, so resuming never lands inside a running jump.
     */
    protected void pauseGame() {
        m_menuMusic = false;
        music.reset();
        if (m_gameState == GS_HILLSELECT) {
            advanceScreen();
        }
        if (m_gameState == GS_JUMP) {
            goBack();
        }
    }

    protected void x() {
    }

    /**
     * Uses {3, 4, 5} when unlockAll is set, or else the stored record; a missing, unreadable or
     * wrong-length record leaves every difficulty at 0. It then enables or disables the hill and
     * squad menu levels to match.
     */
    protected void loadProgress() {
        // Reset before the try so that any failure below leaves the defaults in place.
        m_currentDiff = new byte[]{0, 0, 0};

        try {
            byte[] info;
            if (unlockAll) {
                info = new byte[]{3, 4, 5};
            } else {
                info = readRecord(rsLevel);
            }
            // Jumps to the empty catch so that the zeros set above stay in place.
            if (info == null || info.length != 3) {
                throw new Exception();
            }


            m_currentDiff = info;

        } catch (Exception e) {
        }


        // Hills up to and including the unlocked index get level 0, the rest level 2; for example
        // m_currentDiff[1] = 2 gives level 0 to ids 23, 24, 25 and level 2 to ids 26, 27.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4 + i; j++) {
                if (j <= m_currentDiff[i]) {
                    GameState.setLevel(m_difLvlList[i][j], 0);
                } else {
                    GameState.setLevel(m_difLvlList[i][j], 2);
                }
            }
        }

        m_lastUnlockedLevel = (byte) Math.max(
                Math.max(m_currentDiff[0], m_currentDiff[1]),
                m_currentDiff[2]);

        // With m_lastUnlockedLevel = 3, squad ids 13 to 16 get level 0 and 17, 18 get level 2.
        for (int i = 0; i < m_squadsAvailable.length; i++) {
            if (i <= m_lastUnlockedLevel) {
                GameState.setLevel(m_squadsAvailable[i], 0);
            } else {
                GameState.setLevel(m_squadsAvailable[i], 2);
            }
        }

        GameState.setLevel(6, 1);

        GameState.assign(10, 0);
    }

    protected void saveProgress() {

        try {
            if (!unlockAll) {
                writeRecord(m_currentDiff, rsLevel);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Loads the three intro images and passes the menu music id to music.onStatus.
     */
    protected void loadIntro() {
        m_logo = Resources.getImage(-2147483643, "r");
        m_intro2 = Resources.getImage(-2147483642, "r");
        m_outtro = Resources.getImage(-2147483637, "r");
        music.onStatus(-2147483624);
    }

    protected void freeIntro() {
        m_logo = null;
        m_intro2 = null;
        m_outtro = null;
    }

    /**
     * deltaTime is used as a running clock here: each screen gets a deadline of the current value
     * plus 2000, 2000 and then 5000, and it ends when the clock passes that deadline or a key sets
     * m_skipInput. Returns false once the last screen is done.
     */
    protected boolean runIntro(int cmd, int deltaTime) {
        boolean running = true;

        // The first call starts screen 0, and the check below cannot end it in the same call
        // because its deadline lies 2000 ahead.
        if (m_introState == -1) {
            m_introTime = deltaTime + 2000;
            m_introState = 0;
            m_drawIntro = true;
        }
        if (m_introState == 0) {
            if (m_introTime < deltaTime || m_skipInput) {
                m_introTime = deltaTime + 2000;
                m_introState = 2;
                m_skipInput = false;
            }
            m_drawIntro = true;
        }
        if (m_introState == 2) {
            if (m_introTime < deltaTime || m_skipInput) {
                m_introTime = deltaTime + 5000;
                m_introState = 1;
                m_skipInput = false;

                // The menu track starts only when option 3 is 0, the same test applySound uses for
                // sound being on.
                if (GameState.lookup(3) == 0) {
                    m_menuMusic = true;

                    music.play(-2147483624, -1);
                }
            }
            m_drawIntro = true;
        }
        if (m_introState == 1) {
            if (m_introTime < deltaTime || m_skipInput) {
                m_introState = -1;
                m_skipInput = false;
                running = false;
            }
        }
        return running;
    }

    /**
     * Screen 0 centres the logo on white, screen 2 centres the second image on black, and screen 1
     * draws the last image from the top left.
     */
    protected void drawIntro(Graphics g) {

        if (m_drawIntro) {
            g.setClip(0, 0, screenWidth, screenHeight);

            if (m_introState == 0) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (m_logo != null)
                    g.drawImage(m_logo, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

            } else if (m_introState == 2) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (m_intro2 != null)
                    g.drawImage(m_intro2, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

            } else if (m_introState == 1) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (m_outtro != null)
                    g.drawImage(m_outtro, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            m_drawIntro = false;
        }
    }

    /**
     * Called every tick. It first builds a pending screen, then runs one load step, applies a
     * delayed command, either ticks the jump or applies pending menu input, and animates the gust
     * on the final-hill win screen.
     */
    public void updateGame(int deltaTime, int direction) {
        if (m_gameState == 11) {
            return;
        } // exit
        // Clearing m_newScreen after the message time makes the block below rebuild the screen
        // that was showing before.
        if (showingCheatCodeMsg &&
                (System.currentTimeMillis() - m_cheatCodeTime) > 1000) {
            showingCheatCodeMsg = false;
            m_newScreen = false;
        }

        if (!m_newScreen) {
            m_newScreen = true;
            String label = "";
            Image titleImage;
            titleImage = Resources.getImage(3, "r");
            int iconImage = 0;
            boolean useTitleImage = true;
            int iconPos = 0;
            int textY = 38;
            int x = -1;
            int fontHeightAdd = -1;
            boolean fillText = false;


            switch (m_gameState) {
                case GS_NOTE:
                    canvas.setCommand(cmdMMNext, null);
                    canvas.setCommand(cmdFinRetry, null);
                    fillText = true;
                    if (m_myMode == 1) {
                        iconImage = m_hillNameTexts[m_myDifficultyLevel];
                    } else {
                        iconImage = 24;
                    }
                    useTitleImage = false;
                    iconPos = 8;
                    label = "";
                    // Round 0 lists the entrants in order; later rounds list them ranked by
                    // m_myScoreOrdering, with three round values and the total.
                    if (m_myRound == 0) {
                        label += Resources.getString(54) + "\\n";
                        for (int k = 0; k < m_myPlayerCount; k++) {
                            label += (k + 1) + ". " + m_myName[k] + "\\n";
                        }
                    }
                    if (m_myRound > 0) {
                        if (m_myRound == 3) {
                            label += Resources.getString(75) + " " + Resources.getString(74) + "\\n";
                        } else {
                            label += Resources.getString(73) + " " + m_myRound + " " + Resources.getString(74) + "\\n";
                        }
                        for (int k = 0; k < m_myPlayerCount; k++) {
                            label += (k + 1) + ". " + m_myName[m_myScoreOrdering[k]] + "\\n";
                            for (int r = 0; r < 3; r++) {
                                // the dropped round is shown in brackets
                                if (r == m_myResult[m_myScoreOrdering[k]][3] && m_myRound == 3) {
                                    label += "(" + formatValue(m_myResult[m_myScoreOrdering[k]][r], true) + ") ";
                                } else {
                                    label += formatValue(m_myResult[m_myScoreOrdering[k]][r], true) + " ";
                                }
                            }
                            // a() with id 0 formats the total to one decimal place and adds the
                            // unit text 99.
                            label += "= " + a(0, 0, m_myResult[m_myScoreOrdering[k]][4]) + "\\n";
                        }
                    }
                    break;

                case GS_INPUT_NAME:
                    textY += m_hillImage.getHeight();
                    loadHillImage();
                    fillText = true;
                    // The icon is the text id of the current hill, m_myHill - 1 being its index.
                    iconImage = m_hillScreenTexts[(m_myHill - 1)];
                    if (m_myMode == 2) {
                        label = m_myName[m_myCurrentPlayer] + "\\n";
                    }
                    label += Resources.getString(73) + " " + (m_myRound + 1);
                    canvas.setCommand(cmdMMNext, null);
                    break;

                // Loading is not shown as its own screen: counters are reset and the state moves
                // straight to GS_HILLSELECT, during which the load steps run.
                case GS_LOADING:
                    m_loadProgress = 0;
                    m_loadStep = 0;
                    advanceScreen();
                    break;

                case GS_HILLSELECT:
                case GS_CUEJUMP:
                    fillText = true;
                    // Text ids 101 to 103 give the round number as the icon.
                    iconImage = 101 + m_myRound;
                    loadHillImage();
                    textY += m_hillImage.getHeight();
                    if (m_myMode == 2) {
                        label = m_myName[m_myCurrentPlayer] + "\\n";
                    }
                    if (m_gameState == GS_HILLSELECT) {
                        label += Resources.getString(88);
                    } else if (m_gameState == GS_CUEJUMP) {
                        label += Resources.getString(91);
                        canvas.setCommand(cmdMMNext, null);
                    }
                    // Rebuilding this screen restarts the load sequence from step 0.
                    if (m_gameState == GS_HILLSELECT) {
                        m_loadStep = 0;
                    }
                    break;

                case GS_READYJUMP_2:
                    canvas.setCommand(cmdMMNext, null);
                    fillText = true;
                    iconImage = -1;
                    textY = screenHeight >> 1;
                    // Hills of difficulty d run from 1 to 4 + d. Below the last hill, a win by the
                    // first player names the next hill, and a loss shows text 106; on the last
                    // hill a win shows the difficulty's text 95 + d and a loss moves straight on.
                    if (m_myHill < 4 + m_myDifficultyLevel) {
                        textY = screenHeight >> 2;
                        if (m_myScoreOrdering[0] == 0) {
                            label = Resources.getString(51);
                            label += "\\n";
                            label += Resources.getString(m_hillScreenTexts[m_myHill]);
                            label += "\\n";
                            label += Resources.getString(52);
                        } else {
                            label = Resources.getString(106);
                        }
                    } else {
                        if (m_myScoreOrdering[0] == 0) {
                            label = Resources.getString(95 + m_myDifficultyLevel);
                        } else {
                            advanceScreen();
                        }
                    }
                    break;

                case GS_PODIUM:
                    canvas.setCommand(cmdMMNext, null);
                    fillText = true;
                    iconImage = -1;
                    textY = screenHeight / 2;
                    break;

                case GS_JUMP:
                    canvas.setCommand(cmdMMEmpty, m_help);
                    break;

                case GS_BLOW_RETRY:
                    canvas.setCommand(cmdFinRetry, null);
                    canvas.setCommand(cmdStartMenu, null);
                    break;

                case GS_RESULT:
                    finishJump();
                    break;

                case GS_FINISHSCREEN: {
                    canvas.setCommand(cmdJumpStart, null);
                    canvas.setCommand(cmdJumpExit, null);
                    fillText = true;
                    iconImage = -1;

                    label = Resources.getString(107) + "\\n";
                    int value;
                    // Mode 1 shows the first player's total; other modes show the leader's.
                    if (m_myMode == 1) value = 0;
                    else value = m_myScoreOrdering[0];

                    label += a(0, 0, m_myResult[value][4]) + ", ";
                    label += a(0, 1, m_myTimes[value][4]) + "\\n";
                    label += Resources.getString(108) + "\\n";
                    // The final line is a String built from the char data returned by scores.a().
                    label += new String(scores.a());
                    break;
                }

                default:
                    break;
            }

            // Screens that set fillText share one backdrop and title call; the icon value -1 is
            // passed unchanged for screens without an icon.
            if (fillText) {
                MenuView.setBackdrop(titleImage, iconImage, useTitleImage ? 1 : 0, iconPos, textY, x, fontHeightAdd);
                MenuView.setTitle(label);
            }

        }

        // resources are loaded one step per tick
        if (m_loadStep != -1) {
            // One load step runs per tick; step 9 ends loading and moves to the next screen, and
            // the bar in drawGame divides progress by 9.
            m_loadStep++;
            // The step is raised before the switch, so step 1 only counts progress, and the bar in
            // drawGame appears from step 2.
            m_loadProgress++;
            switch (m_loadStep) {
                case 2:
                    clearImageSlot(0);
                    break;
                case 3:
                    if (!helperInited) {
                        SpriteSheet.load(Resources.openStream(-2147483620, "r"));
                        helperInited = true;
                    }
                    break;
                case 4:
                    m_myJumpState = new JumpScene(m_myHill, m_myMode == 3, this);
                    break;
                case 5:
                    // clearImages may have dropped the slot array, so it is made again before
                    // slots 1 to 4 are filled.
                    if (SpriteSheet.images == null) {
                        SpriteSheet.images = new Image[5];
                    }
                    loadImageSlot(-2147483641, 1);
                    break;
                case 6:
                    loadImageSlot(-2147483640, 2);
                    break;
                case 7:
                    loadImageSlot(-2147483639, 3);
                    break;
                case 8:
                    loadImageSlot(-2147483638, 4);
                    break;
                case 9:
                    m_loadStep = -1;
                    Resources.closeStream();
                    break;
                default:
                    break;
            }
            // This leaves GS_HILLSELECT for the cue screen.
            if (m_loadStep == -1) {
                advanceScreen();
            }
        }

        m_flipTime += deltaTime;

        // A command waits until more than 100 ms have passed since the last one, which also keeps
        // two quick presses from skipping two screens.
        if (itemCommand != 0 && m_flipTime > 100) {
            if (itemCommand > 0) {
                advanceScreen();
            } else {
                goBack();
            }
            itemCommand = 0;
            m_flipTime = 0;
        }

        // During a jump, the pending menu scroll and select below are left untouched until the
        // jump ends.
        if (m_gameState == GS_JUMP) {
            m_myJumpState.tick(deltaTime, direction);
            return;
        }

        if (m_pendingScroll != 0) {
            MenuView.setPosition(m_pendingScroll);
            m_pendingScroll = 0;
        }

        if (m_pendingSelect && m_flipTime > 100) {
            m_pendingSelect = false;
            m_flipTime = 0;
            // Select is ignored on the loading screen so loading cannot be cut short; the flag is
            // still cleared.
            if (m_gameState != GS_HILLSELECT) {
                advanceScreen();
            }
        }

        // The animation only runs on the win screen of the last hill of the difficulty, stepping
        // the frame every 200 ms between 0 and the last frame of group 15.
        if (m_gameState == GS_READYJUMP_2 && m_myHill == 4 + m_myDifficultyLevel) {
            gustTicks += deltaTime;
            if (gustTicks > 200) {
                gustTicks -= 200;
                gustFrame += m_gustStep;
                if (gustFrame <= 0) {
                    m_gustStep = 1;
                    // The offset is nextInt() % (field / 2), which can be negative, so the gust
                    // lands on either side of the centre; with a field of 40 on a 176-wide screen,
                    // gustX ranges from 69 to 107.
                    gustX = (screenWidth >> 1) +
                            (m_random.nextInt() % (SpriteSheet.getFrameField(SpriteSheet.getFrameIndex(6, m_myDifficultyLevel), 2) / 2));
                    gustY = ((screenHeight * 3) >> 3) +
                            (m_random.nextInt() % (SpriteSheet.getFrameField(SpriteSheet.getFrameIndex(6, m_myDifficultyLevel), 3) / 2));
                }
                if (gustFrame >= SpriteSheet.getGroupLength(15) - 1) {
                    m_gustStep = -1;
                }
                GameState.fullRepaint = true;
            }
        }

    }


    /**
     * Sound is on when option 3 is 0. The menu track is restarted only when sound changes from off
     * to on and m_menuMusic is set; if sound was already on, only setEnabled runs.
     */
    protected void applySound() {
        boolean wasOn;

        wasOn = m_soundOn;
        if (GameState.lookup(3) == 0) {
            m_soundOn = true;
        } else {
            m_soundOn = false;
        }

        music.setEnabled(m_soundOn);

        if (!wasOn) {
            if (m_soundOn && m_menuMusic) {
                music.play(-2147483624, -1);
            }
        }

    }

    /**
     * Clears options 4 to 9, takes the difficulty from option 12 (2, 3, 4 give 0, 1, 2, other
     * values keep the last one) and the mode from option 16. It then either wipes progress,
     * resumes from the retry screen, or sets up a new competition.
     */
    public void startGame() {
        GameState.assign(4, 0);
        GameState.assign(5, 0);
        GameState.assign(6, 0);
        GameState.assign(7, 0);
        GameState.assign(8, 0);
        GameState.assign(9, 0);

        switch (GameState.lookup(12)) {
            case 2:
                m_myDifficultyLevel = 0;
                break;
            case 3:
                m_myDifficultyLevel = 1;
                break;
            case 4:
                m_myDifficultyLevel = 2;
                break;
            default:
                break;
        }

        // A new game takes its mode from option 16 before the return screen is chosen by mode.
        if (GameState.lookup(16) != 0 && GameState.lookup(10) == 0) {
            m_myMode = GameState.lookup(16);
        }
        // Each mode or difficulty sets one of the options 6 to 9 to 1, checked in this order; mode
        // 3 also repaints the backdrop that MenuView already holds.
        if (m_myMode == 3) {
            GameState.assign(6, 1);
            if (MenuView.hasBackdrop) {
                MenuView.setBackdrop(MenuView.backdropImage, MenuView.backdropTitle, MenuView.backdropFlag,
                        MenuView.backdropTitleY, MenuView.backdropTextY, MenuView.backdropTextX,
                        MenuView.backdropLineGap);
                MenuView.setTitle(MenuView.backdropText);
            }
        } else if (m_myMode == 2) {
            GameState.assign(7, 1);
        } else if (m_myDifficultyLevel == 2) {
            GameState.assign(8, 1);
        } else if (m_myDifficultyLevel == 0) {
            GameState.assign(9, 1);
        }

        // Option 15 equal to 1 wipes saved progress by saving three zero bytes and reloading, then
        // parks the game in state 11 with menu state 2.
        if (GameState.lookup(15) == 1) {
            GameState.assign(4, 1);

            GameState.assign(15, 0);
            GameState.setLevel(6, 1);
            unlockAll = false;

            m_currentDiff = new byte[3];
            saveProgress();
            loadProgress();
            m_menuState = 2;
            m_gameState = 11;
        } else if (GameState.lookup(10) == 1) {
            m_gameState = GS_BLOW_RETRY;
            m_newScreen = false;
            advanceScreen();
            if (m_soundOn) {
                music.setEnabled(false);
                music.setEnabled(true);
                playHillSound();
            }
            GameState.setLevel(6, 1);
            GameState.assign(10, 0);

            GameState.assign(5, 0);
        } else {

            // Hill from option 14 and player count from option 13; mode 3 always uses hill 1.
            m_myHill = GameState.lookup(14);


            m_myPlayerCount = GameState.lookup(13);


            if (m_myMode == 3) {
                m_myHill = 1;
            }
            m_myRound = 0;

            m_myStyle = 0;
            m_myDistance = 0;

            m_myCurrentPlayer = 0;


            // Opponent names come from a block of six texts per difficulty, starting at 55, 61 or
            // 67.
            if (m_myMode == 1) {
                m_myName[0] = Resources.getString(89);

                Vector nvec = new Vector(6);

                for (int k = 0; k < 6; k++) {
                    nvec.addElement(new Integer(k));
                }

                int positon = 0;
                switch (m_myDifficultyLevel) {
                    case 0:
                        positon = 55;
                        break;
                    case 1:
                        positon = 61;
                        break;
                    case 2:
                        positon = 67;
                        break;
                }

                // pick three distinct opponent names
                int[] values = new int[3];
                for (int k = 0; k < values.length; k++) {
                    // Each chosen index is removed from the vector, so the three names differ; if
                    // j = 2 is drawn first at difficulty 0, text 57 is used and the vector holds
                    // 0, 1, 3, 4, 5.
                    int j = Math.abs(m_random.nextInt()) % nvec.size();
                    m_myName[k + 1] = Resources.getString(positon + ((Integer) nvec.elementAt(j)).intValue());
                    nvec.removeElementAt(j);
                }

                // Mode 1 always has four players, whatever option 13 holds.
                m_myPlayerCount = 4;
            } else if (m_myMode == 2) {
                int j;
                for (j = 0; j < m_myPlayerCount; j++) {
                    // Each human player is named text 90 followed by the player number, starting
                    // at 1.
                    m_myName[j] = Resources.getString(90) + (j + 1);
                }
            }


            if (m_myMode == 3) {
                m_myName[0] = Resources.getString(89);

                m_gameState = GS_LOADING;
                m_newScreen = false;
            } else {
                // Taken at the start so that a cheat that was on when play began also blocks score
                // submission.
                isCheatSinceCue = autoPerfect | autoFail;

                // One row of five slots per player, matching the layout recordJump uses.
                m_myResult = new int[m_myPlayerCount][5];
                m_myTimes = new int[m_myPlayerCount][5];

                m_myScoreOrdering = new int[m_myPlayerCount];

                m_gameState = GS_NOTE;
                m_newScreen = false;
            }
        }
    }

    /**
     * Leaves the game according to m_menuState; with state 2 and a submit result of 1, it shows
     * the finish screen instead of leaving.
     */
    public void returnToMenu() {
        switch (m_menuState) {
            case 1:
                canvas.removeCommand(cmdMMEmpty);
                screen.choose(1);
                break;
            case 2:
                if (m_submitResult == 1) {
                    m_gameState = GS_FINISHSCREEN;
                    m_newScreen = false;
                    m_menuState = 0;
                    break;
                }
                screen.choose(2);
                break;
            case 3:
                GameState.setMode(2);
                break;
            default:
                break;
        }
        m_menuState = 0;
    }


    /**
     * The jump, retry and result screens draw on their own and return early; menu screens paint
     * the background, the menu, then the load bar, hill image, gust or podium on top.
     */
    public void drawGame(Graphics g, boolean fullRender) {
        if (m_gameState == 11) {
            return;
        } //exit

        if (m_gameState == GS_JUMP) {
            m_myJumpState.paint(g, fullRender);
            return;
        }

        if (m_gameState == GS_BLOW_RETRY) {
            m_myJumpState.drawTiledBackground(g);
            return;
        }

        if (m_gameState == GS_RESULT) {
            return;
        }

        // While the cheat message is active, only black is drawn; the menu is not painted.
        if (showingCheatCodeMsg) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }

        if (m_newScreen) {
            drawMenuBackground(g);
            GameState.fullRepaint = true;
            MenuView.draw(g);
        }


        // The bar is three quarters of the screen wide; with a width of 176, barW is 132 and a
        // progress of 3 fills 132 * 3 / 9 = 44 pixels, clamped at 132.
        if (m_gameState == GS_HILLSELECT && m_loadStep > 1) {
            int barW = (screenWidth * 3) >> 2;
            int barH = screenWidth >> 4;
            int barX = (screenWidth - barW) >> 1;
            int barY = screenHeight * 3 / 4;
            int bar = (barW * m_loadProgress / 9);
            if (bar > barW) {
                bar = barW;
            }
            g.setColor(0xffff);
            g.fillRect(barX - 1, barY - 1, barW + 2, barH + 2);
            g.setColor(0xff0000);
            g.fillRect(barX, barY, bar, barH);
        }

        // The extras below are skipped until the screen has been built by updateGame.
        if (!m_newScreen) {
            return;
        }

        if (m_gameState == GS_INPUT_NAME || m_gameState == GS_CUEJUMP || m_gameState == GS_HILLSELECT) {
            loadHillImage();
            g.drawImage(m_hillImage,
                    (screenWidth - m_hillImage.getWidth()) >> 1,
                    38,
                    0);
        }

        if (m_gameState == GS_READYJUMP_2 && m_myHill == 4 + m_myDifficultyLevel) {
            if (m_myScoreOrdering[0] == 0) { // player 1 won
                SpriteSheet.drawGroupFrame((screenWidth >> 1), (screenHeight * 3) >> 3, g, 6, m_myDifficultyLevel);
                SpriteSheet.drawGroupFrame(gustX, gustY, g, 15, gustFrame);
            }
        }


        // Places up to three players at offsets taken from fields 4 and 5 of the group 13 frames;
        // a number label is drawn for every player in mode 2, but in mode 1 only for the first
        // player.
        if (m_gameState == GS_PODIUM) {
            SpriteSheet.drawFrame(screenWidth / 2, screenHeight * 3 / 4, g, 114);

            for (int k = 0; k < 3 & k < m_myPlayerCount; k++) {
                int pdW = screenWidth / 2 + SpriteSheet.getFrameField(SpriteSheet.getFrameIndex(13, k), 4);
                int pdH = screenHeight * 3 / 4 + SpriteSheet.getFrameField(SpriteSheet.getFrameIndex(13, k), 5);
                SpriteSheet.drawGroupFrame(pdW, pdH, g, 1, m_myScoreOrdering[k]);
                if (m_myMode == 2 || m_myScoreOrdering[k] == 0) {
                    SpriteSheet.drawGroupFrame(pdW, pdH - SpriteSheet.getFrameField(18, 3), g, 11, k);
                    g.setColor(255, 255, 255);
                    g.drawString(Resources.getString(92) + (m_myScoreOrdering[k] + 1), pdW - 2, pdH + 4, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }


    /**
     * Ignored while a screen is still to be built. Each key is checked against all three cheat
     * sequences, then passed to the jump or recorded as menu input.
     */
    public void gameKeyPressed(int keyCode, int direction) {
        if (!m_newScreen) {
            return;
        }

        boolean curCodeCorrect = false;
        for (int k = 0; k < m_cheatCodes.length; k++) {
            // A wrong key resets the sequence to 0 without checking the key as a new start; for
            // sequence 0, pressing 3 four times resets on the fourth press because 5 was expected.
            if (keyCode == m_cheatCodes[k][m_cheatProgress[k]]) {
                m_cheatProgress[k]++;
                // check whether this code is complete:
                if (m_cheatProgress[k] >= m_cheatCodes[k].length) {
                    switch (k) {
                        case 0:
                            autoPerfect = !autoPerfect;
                            break;
                        case 1:
                            autoFail = !autoFail;
                            break;
                        case 2:
                            unlockAll = !unlockAll;
                            loadProgress();
                            break;
                    }
                    isCheatSinceCue |= autoPerfect | autoFail;
                    m_cheatProgress[k] = 0;

                    showingCheatCodeMsg = true;
                    m_cheatCodeTime = System.currentTimeMillis();
                    // Clearing m_newScreen starts the black message screen, which updateGame ends
                    // after 1000 ms.
                    m_newScreen = false;
                }
                curCodeCorrect = true;
            } else {
                m_cheatProgress[k] = 0;
            }
        }

        if (m_gameState == GS_JUMP) {
            m_myJumpState.keyPressed(keyCode, direction);
            return;
        }
        // Scroll and select are only stored here and carried out in updateGame on the next tick;
        // while the intro runs, any key skips to the next intro screen.
        if (m_introState == -1) {
            if (keyCode == Canvas.KEY_NUM2 || direction == Canvas.UP) {
                m_pendingScroll = -1;
            } else if (keyCode == Canvas.KEY_NUM8 || direction == Canvas.DOWN) {
                m_pendingScroll = 1;
            } else if (keyCode == Canvas.KEY_NUM5 || direction == Canvas.FIRE) {
                m_pendingSelect = true;
            }
        } else {
            m_skipInput = true;
        }
    }

    public void gameKeyRepeated(int keyCode, int direction) {
    }

    /**
     * Only a running jump reacts to key releases.
     */
    public void gameKeyReleased(int keyCode, int direction) {
        if (m_gameState == GS_JUMP) {
            m_myJumpState.keyReleased(keyCode, direction);
        }
    }


    public void gameCommand(Command cmd) {
        // These BACK commands go back a screen; any other command moves forward. The effect is
        // delayed until the next tick in updateGame.
        if (cmd == cmdMMEmpty || cmd == cmdFinRetry || cmd == cmdJumpExit) { //BACK
            itemCommand = -1;
            m_menuMusic = true;
        } else {
            itemCommand = 1;
        }
        // Any waiting pendingCode is passed on before the command is carried out.
        j();
    }

    /**
     * Returns a new table on each call, one row per hill, holding that hill's name text id
     * followed by text ids 93 and 94.
     */
    public int[][] a_4() {
        return new int[][]{
                {41, 93, 94},
                {42, 93, 94},
                {43, 93, 94},
                {44, 93, 94},
                {45, 93, 94},
                {46, 93, 94}};
    }

    protected void g(int x, int y) {
    }


    protected void drawMenuBackground(Graphics g) {
        if (m_gameState != GS_JUMP) {
            g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }


    /**
     * Public way to end a running jump; in any other state it does nothing.
     */
    public void finish() {
        if (m_gameState == GS_JUMP) {
            advanceScreen();
        }
    }


    /**
     * Reached from updateGame when the result screen is built. It stores the human jump, plays the
     * computer jumps in mode 1, moves to the next player or round, and chooses the next screen.
     */
    private void finishJump() {
        m_myDistance = m_myJumpState.markerX;
        m_myStyle = m_myJumpState.speedMeter;
        m_myJumpState = null;

        System.out.println("m_myRound: " + m_myRound);
        System.out.println("m_myplayerMode: " + m_myMode);


        // && binds tighter than ||, so this fires after the third round in mode 1, or in mode 2
        // only after the last player's third jump; sprite images are dropped and slot 0 reloaded.
        if (m_myRound == 2 && (m_myMode == 1 || m_myMode == 2 && m_myCurrentPlayer == m_myPlayerCount - 1)) {
            clearImages();
            loadSlot0();
        }

        if (m_myMode == 3) {
            advanceScreen();
            return;
        }

        // A negative distance scores zero for both the distance and the second value.
        if (m_myDistance < 0) {
            m_myDistance = 0;
            m_myStyle = 0;
        }

        //record the points for this jump
        recordJump(m_myCurrentPlayer, m_myDistance, m_myStyle);

        //see whether any more players need to jump.
        if (m_myMode == 1) {
            // Players 1 to 3 jump in turn right after the human, so each round in mode 1 records
            // four jumps before ranking.
            do {
                m_myCurrentPlayer++;
                computeDistance(JumpScene.levelPhysics[m_myHill - 1][0]);
                recordJump(m_myCurrentPlayer, m_myDistance, m_myStyle);
            }
            while (m_myCurrentPlayer < m_myPlayerCount - 1);
            m_myCurrentPlayer = 0;
            //everyone has had their jump. Sort the list.
            sortOrder();
            m_myRound++;
            advanceScreen();
        }
        if (m_myMode == 2) {
            //multiple players.
            if (m_myCurrentPlayer == m_myPlayerCount - 1) {
                m_myRound++;
                // advanceScreen only marks the next screen to build on a later tick, so changing
                // the player afterwards still shows the right name.
                advanceScreen();
                m_myCurrentPlayer = 0;
                sortOrder();
            } else {
                // Two steps go from the result screen through the standings screen to loading,
                // because the round is not yet 3; the standings are skipped between players.
                advanceScreen();
                advanceScreen();
                m_myCurrentPlayer++;
            }
        }
    }

    /**
     * The image is cached by id and reloaded only when the id for m_myCurrentPlayer changes or no
     * image is held.
     */
    private void loadHillImage() {
        if (m_hillImageLoaded != m_mapImages[m_myCurrentPlayer] || m_hillImage == null) {
            m_hillImage = Resources.getImage((m_mapImages[m_myCurrentPlayer]), "r");
            m_hillImageLoaded = m_mapImages[m_myCurrentPlayer];
        }
    }

    /**
     * Does nothing when the slot is filled. Otherwise it waits 10 ms, loads and stores the image,
     * requests garbage collection and yields the thread.
     */
    private void loadImageSlot(int id, int slot) {
        if (SpriteSheet.images[slot] != null) {
            return;
        }

        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }
        SpriteSheet.setImage(slot, Resources.getImage(id, "r"));
        System.gc();
        Thread.yield();
    }

    /**
     * Safe to call before the slot array exists, since it only clears a slot when the array is
     * present.
     */
    private void clearImageSlot(int slot) {
        if (SpriteSheet.images != null) {
            SpriteSheet.images[slot] = null;
        }
    }

    private void loadSlot0() {
        if (SpriteSheet.images == null) {
            SpriteSheet.images = new Image[5];
        }
        loadImageSlot(-2147483625, 0);
    }


    private void clearImages() {
        SpriteSheet.images = null;
    }

    /**
     * Passes on any waiting pendingCode, then moves from the current screen to the next one. Most
     * cases clear m_newScreen so updateGame builds the new screen; GS_READYJUMP_2 and the final
     * cases set m_menuState instead.
     */
    private void advanceScreen() {
        j();

        switch (m_gameState) {
            case GS_NOTE:
                canvas.removeCommand(cmdFinRetry);
                canvas.removeCommand(cmdMMNext);
                // After the third round, the podium follows, and the result is submitted unless a
                // cheat was on; in mode 1 the first player's total and time are sent, in mode 2
                // the leader's.
                if (m_myRound == 3) {
                    m_gameState = GS_PODIUM;
                    m_newScreen = false;
                    if (!isCheatSinceCue) {
                        m_submitResult = 0;
                        if (m_myMode == 1) {
                            int hillIndex = m_myHill - 1;
                            int[] scores = new int[2];
                            scores[1] = m_myTimes[0][4];
                            scores[0] = m_myResult[0][4];
                            // High scores are submitted only when no cheat was on since the first
                            // round started; the service's answer is kept for returnToMenu().
                            m_submitResult = this.scores.a(hillIndex, scores, null);
                        }
                        if (m_myMode == 2) {
                            int hillIndex = m_myHill - 1;
                            int[] scores = new int[2];
                            scores[1] = m_myTimes[m_myScoreOrdering[0]][4];
                            scores[0] = m_myResult[m_myScoreOrdering[0]][4];
                            m_submitResult = this.scores.a(hillIndex, scores, null);
                        }
                    }
                    // If the first player placed last of four, the podium is skipped by advancing
                    // again at once into the GS_PODIUM case.
                    if (m_myMode == 1 && m_myScoreOrdering[3] == 0) {
                        advanceScreen();
                    }
                    break;
                }
                m_gameState = GS_LOADING;
                m_newScreen = false;
                break;

            case GS_INPUT_NAME:
                canvas.removeCommand(cmdMMNext);
                m_gameState = GS_LOADING;
                m_newScreen = false;
                break;
            case GS_LOADING:
                m_gameState = GS_HILLSELECT;
                m_newScreen = false;
                break;
            case GS_HILLSELECT:
                m_gameState = GS_CUEJUMP;
                m_newScreen = false;
                break;
            case GS_CUEJUMP:
                canvas.removeCommand(cmdMMNext);

                m_gameState = GS_JUMP;
                m_newScreen = false;
                if (m_soundOn) {
                    music.setEnabled(false);
                    music.setEnabled(true);
                    playHillSound();
                }

                break;

            // Menu state 2 makes returnToMenu leave the game.
            case GS_READYJUMP_2:
                m_menuState = 2;
                canvas.removeCommand(cmdMMNext);
                break;

            case GS_PODIUM: {
                canvas.removeCommand(cmdMMNext);
                System.out.println("poduim");
                int hillIndex = m_myHill - 1;
                byte lastUnlocked = m_currentDiff[m_myDifficultyLevel];

                System.out.println("currentHillIndex " + hillIndex);
                System.out.println("lastUnlockedHill " + lastUnlocked);
                System.out.println("m_myDifficultyLevel " + m_myDifficultyLevel);

                // Only a mode 1 run on the highest unlocked hill, without unlockAll, goes to
                // GS_READYJUMP_2; that screen itself checks whether the first player won.
                if (hillIndex == lastUnlocked
                        && m_myMode == 1
                        && !unlockAll) {
                    m_gameState = GS_READYJUMP_2;
                    m_newScreen = false;

                } else {
                    m_menuState = 2;
                    canvas.removeCommand(cmdMMNext);
                }
                // Runs after the state change; it raises the unlocked hill only if every unlock
                // condition holds.
                checkHillUnlock();

                break;
            }

            case GS_JUMP:
                canvas.removeCommand(cmdMMEmpty);
                canvas.removeCommand(cmdMMNext);
                m_gameState = GS_RESULT;
                m_newScreen = false;

                break;

            case GS_BLOW_RETRY:
                canvas.removeCommand(cmdStartMenu);
                canvas.removeCommand(cmdFinRetry);

                if (m_soundOn) {
                    music.setEnabled(false);
                    music.setEnabled(true);
                    m_soundOn = true;
                    playHillSound();
                }

                // Retrying reuses the JumpScene already in place.
                m_gameState = GS_JUMP;
                m_newScreen = false;

                break;

            case GS_RESULT:
                // A single jump in mode 3 has no standings and returns to the menu.
                if (m_myMode == 3) {
                    m_menuState = 2;
                    break;
                }
                m_gameState = GS_NOTE;
                m_newScreen = false;

                // Clearing m_soundOn makes applySound restart the menu music if sound is on and
                // m_menuMusic is set.
                music.setEnabled(false);
                m_soundOn = false;
                applySound();

                break;

            case GS_FINISHSCREEN:
                canvas.removeCommand(cmdJumpExit);
                canvas.removeCommand(cmdJumpStart);
                m_menuState = 3;
                m_submitResult = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Handles BACK commands; the standings and finish screens leave the game through menu state 2,
     * and the jump and retry screens step between each other.
     */
    private void goBack() {
        switch (m_gameState) {
            case GS_NOTE:
                canvas.removeCommand(cmdFinRetry);
                canvas.removeCommand(cmdMMNext);

                m_menuState = 2;
                System.out.println("3.5 ***** " + GameState.lookup(10));
                break;

            // An aborted jump moves to the retry screen, marks the menu to leave, sets GameState
            // level 6 to 0 and option 5 to 1.
            case GS_JUMP:

                canvas.removeCommand(cmdMMEmpty);
                canvas.removeCommand(cmdMMNext);
                m_gameState = GS_BLOW_RETRY;
                m_newScreen = false;

                music.setEnabled(false);
                m_soundOn = false;
                applySound();

                m_menuState = 2;
                GameState.setLevel(6, 0);
                GameState.assign(5, 1);

                break;

            case GS_BLOW_RETRY:
                canvas.removeCommand(cmdStartMenu);
                canvas.removeCommand(cmdFinRetry);
                // Two steps go from retry through GS_JUMP to GS_RESULT, so finishJump scores the
                // scene as it stands.
                advanceScreen();
                advanceScreen();
                break;

            case GS_FINISHSCREEN:
                m_submitResult = 0;
                m_menuState = 2;

                canvas.removeCommand(cmdJumpExit);
                canvas.removeCommand(cmdJumpStart);
                break;

            default:
                break;
        }
    }

    /**
     * Exchange sort of player indices by total, highest first, with the higher time value first on
     * equal totals. Totals {500, 700, 700} with times {0, 10, 20} give [2, 1, 0].
     */
    private void sortOrder() {
        int i;
        int j;
        for (i = 0; i < m_myPlayerCount; i++) {
            m_myScoreOrdering[i] = i;
        }
        for (i = 0; i < m_myPlayerCount - 1; i++) {
            for (j = i + 1; j < m_myPlayerCount; j++) {
                // higher total first; on equal totals the higher time value goes first
                int switchRegisters = m_myResult[m_myScoreOrdering[i]][4] - m_myResult[m_myScoreOrdering[j]][4];
                if (switchRegisters < 0 ||
                        (switchRegisters == 0 &&
                                m_myTimes[m_myScoreOrdering[i]][4] < m_myTimes[m_myScoreOrdering[j]][4])) {
                    //switch
                    int tmp = m_myScoreOrdering[i];
                    m_myScoreOrdering[i] = m_myScoreOrdering[j];
                    m_myScoreOrdering[j] = tmp;
                }
            }
        }
    }

    /**
     * Stores one jump in the current round's slot and updates the totals.
     */
    private void recordJump(int jumper, int distance, int time) {
        // values are 8.8 fixed point
        m_myResult[jumper][m_myRound] = distance;
        m_myTimes[jumper][m_myRound] = time;
        if (m_myRound < 2) {
            m_myResult[jumper][4] =
                    m_myResult[jumper][0] +
                            m_myResult[jumper][1];
            m_myTimes[jumper][4] =
                    m_myTimes[jumper][0] +
                            m_myTimes[jumper][1];
        }
        // A later round counts as worse when its distance is lower, or when the distances are
        // equal and its time value is lower. With distances 30, 40, 20, round 3 is left out and
        // the total is 30 + 40 + 20 - 20 = 70.
        if (m_myRound == 2) {
            // index 3 holds the worst round, which is left out of the total
            if (m_myResult[jumper][0] >= m_myResult[jumper][1]
                    && (m_myResult[jumper][0] != m_myResult[jumper][1]
                    || m_myTimes[jumper][0] >= m_myTimes[jumper][1])) {
                //round 1 not worse than round 2
                if (m_myResult[jumper][1] >= m_myResult[jumper][2]
                        && (m_myResult[jumper][1] != m_myResult[jumper][2]
                        || m_myTimes[jumper][1] >= m_myTimes[jumper][2])) {
                    m_myResult[jumper][3] = 2; //round 3 worst
                } else {
                    m_myResult[jumper][3] = 1; //round 2 worst
                }
            } else if (m_myResult[jumper][0] >= m_myResult[jumper][2]
                    && (m_myResult[jumper][0] != m_myResult[jumper][2]
                    || m_myTimes[jumper][0] >= m_myTimes[jumper][2])) {
                m_myResult[jumper][3] = 2; //round 3 worst
            } else {
                m_myResult[jumper][3] = 0; //round 1 worst
            }
            m_myResult[jumper][4] = m_myResult[jumper][0] + m_myResult[jumper][1] + m_myResult[jumper][2] - m_myResult[jumper][m_myResult[jumper][3]];
            // After the third round, the time total is the largest single time value, not a sum.
            m_myTimes[jumper][4] = Math.max(Math.max(m_myTimes[jumper][0], m_myTimes[jumper][1]), m_myTimes[jumper][2]);
        }
    }

    //computeJump distance for AI
    private void computeDistance(int giver) {


        int rnd = Math.abs(m_random.nextInt());
        // Rows go by opponent and difficulty; opponent 2 at difficulty 1 uses row 4, which is {75,
        // 10}.
        int levelIndex = m_myCurrentPlayer - 1 + (m_myDifficultyLevel * 3);
        // giver << 8 turns the hill value into 8.8 fixed point, and the random percent scales it.
        // With giver 100, row {75, 10} and rnd % 10 = 4, style is 79 * 25600 / 100 = 20224 (79.0),
        // and distance is 20224 + 20224 = 40448.
        m_myStyle = (rnd % m_hillParams[levelIndex][1] +
                m_hillParams[levelIndex][0]) *
                (giver << 8) / 100;
        m_myDistance = m_myStyle +
                (rnd %
                        m_hillParams[levelIndex][1] +
                        m_hillParams[levelIndex][0]) *
                        (giver << 8) / 100;

    }

    /**
     * Opens the store, creating it if needed, and returns record 1, or null when it holds no
     * records. Every failure is rethrown as a plain Exception, and the store is always closed.
     */
    private static byte[] readRecord(String recordName) throws Exception {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);

            // An empty store gives null, which loadProgress treats as no saved progress.
            if (recordStore.getNumRecords() < 1) {
                return null;
            }

            return recordStore.getRecord(1);
        } catch (Exception exc) {
            throw new Exception();
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception exc) {
            }
        }
    }

    /**
     * On an empty store it first adds an empty record, which becomes record 1, then overwrites
     * record 1 with the data; failures are rethrown and the store is closed.
     */
    public static void writeRecord(byte[] data, String recordName)
            throws Exception {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() < 1) {
                recordStore.addRecord(null, 0, 0);
            }

            recordStore.setRecord(1, data, 0, data.length);
        } catch (Exception exc) {
            throw new Exception();
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception exc) {
            }
        }
    }

    /**
     * gp is not used.
     */
    public String a(int gp, int id, int score) {
        // id 0 and 1 append different unit texts; any other id gives the raw value
        if (id == 0) {
            return formatValue(score, false) + Resources.getString(99);
        } else if (id == 1) {
            return formatValue(score, false) + Resources.getString(100);
        } else {
            return "" + score;
        }
    }


    /**
     * Scores are 8.8 fixed point. The rounded form adds half a unit before the shift, so 20400
     * (79.69) gives 80. The other form gives one truncated decimal, so 20400 gives 79 and (176 *
     * 10) >> 8 = 6, shown as "79.6".
     */
    private String formatValue(int score, boolean reflectRounding) {
        if (reflectRounding) {
            return "" + (score + 128 >> 8);
        } else {
            return (score >> 8) + "." +
                    (((score & 0xff) * 10) >> 8);
        }
    }

    /**
     * Hills share tracks in pairs, 1 and 2, 3 and 4, 5 and 6; any other hill plays nothing.
     */
    private void playHillSound() {
        switch (m_myHill) {
            case 1:
            case 2:
                music.play(-2147483623, -1);
                break;
            case 3:
            case 4:
                music.play(-2147483622, -1);
                break;
            case 5:
            case 6:
                music.play(-2147483621, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Synchronized so the value is read and cleared in one step; it is passed once, as a
     * one-element array to scores.a with -1 as the first argument.
     */
    public synchronized void j() {
        if (pendingCode == 0) return;
        int[] p = new int[1];
        p[0] = pendingCode;
        pendingCode = 0;

        scores.a(-1, p, null);
    }


    /**
     * Raises the unlocked hill of the current difficulty by one when the first player has won all
     * three rounds of a mode 1 competition on the highest unlocked hill, as long as it is not the
     * last hill. Progress is saved and reloaded so the menu levels match; at difficulty 1, winning
     * hill 3 moves the index from 2 to 3.
     */
    private void checkHillUnlock() {
        int currentHillIndex = m_myHill - 1;
        byte lastUnlockedHill = m_currentDiff[m_myDifficultyLevel];
        if (currentHillIndex == lastUnlockedHill &&
                m_myMode == 1 &&
                !unlockAll &&
                m_myHill < 4 + m_myDifficultyLevel &&
                m_myScoreOrdering[0] == 0 &&
                m_myRound == 3) {
            byte bb = (byte) (lastUnlockedHill + 1);
            m_currentDiff[m_myDifficultyLevel] = bb;
            System.out.println("difflevel : " + m_myDifficultyLevel);
            System.out.println("hill lock" + bb);
            saveProgress();
            loadProgress();
        }
    }
}
