/*
 * Runs one ski-jump attempt as a state machine. tick(delta, input) moves a jumper along a
 * piecewise-linear hill, and paint draws the parallax backdrop, the hill, the spectators, the
 * jumper and a bitmask-driven HUD, all from the same fields. The host calls tick with elapsed
 * milliseconds and then paint on each frame; keyPressed sends every press to pressAction, which
 * acts according to the state, and keyReleased ends the landing hold. The states are 0 setup, 1
 * countdown with a wobbling start rating, 2 accelerating in-run, 3 constant speed, 4 table and
 * takeoff press, 5 power swing, 6 flight, 7 rollout and 8 results. World positions and heights
 * share one scale, 65536 units to 320 pixels, and heights grow downward like screen y.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class JumpScene {
   /**
    * Final score in 8.8 fixed point (256 is one point): the landing distance plus a style term,
    * halved for a failed landing. It stays -1 until the jumper lands, and drawNumber shows it with
    * one decimal.
    */
   public int markerX = -1;
   /**
    * Landing distance in 8.8 fixed point, scaled so that landing exactly at judgePosition gives
    * mass * 256; -1 until touchdown.
    */
   public int speedMeter = -1;
   
   /**
    * Scales each tick's delta to 170/256 of real time and turns on the per-state hint panels.
    */
   private boolean slowMotion = false;
   /**
    * While true, tick only handles panel scrolling and dismissal, so the simulation clock stands
    * still.
    */
   private boolean messageShowing = false;
   /**
    * State whose hint panel was last opened. It changes only when a panel actually opens, so a
    * state whose message is still waiting on a time condition is checked again on every tick.
    */
   private int lastState = 0;
   /**
    * Pending panel scroll (-1 up, 1 down), recorded by keyPressed and consumed by the next tick.
    */
   private int scrollDirection = 0;
   /**
    * Set by FIRE or key 5 while a panel is open; the next tick then closes the panel.
    */
   private boolean leftPressed = false;
   
   private SumeaSkiJump game;
   
   private int screenWidth = SumeaSkiJump.screenWidth;
   private int screenHeight = SumeaSkiJump.screenHeight;
   /**
    * Camera top-left in pixels. World values map to pixels as value * 320 >> 16, so 4096 world
    * units are 20 pixels.
    */
   private int cameraX;
   private int cameraY;
   /**
    * Largest camera values, computed in loadHill. updateCamera clamps to them, and drawBackground
    * divides by cameraMaxX.
    */
   private int cameraMaxX;
   private int cameraMaxY;
   
   private Random random;

   /**
    * Per-level hill profile. loadHill multiplies the seven entries by fixed per-segment factors to
    * build trackBreaks and trackHeights; the row index is level - 1.
    */
   private static final int[][] jumperStats = {
      {   6,      3,      2,       3,        11,        3,  12,},
      {   8,      3,      2,       7,        16,        3,  14,},
      {   10,     3,      3,       9,        20,        4,  16,},
      {   12,     3,      3,       10,       24,        4,  17,},
      {   15,     3,      4,       12,       30,        5,  18,},
      {   20,     3,      4,       14,       40,        5,  22,},
   };

   /**
    * Per-level flight and scoring constants read by loadHill. Columns 3 and 4 serve as vertical
    * accelerations, for the best and for the worst flight. Column 0 is the distance awarded for
    * landing at judgePosition and also scales the style score.
    */
   public static final int[][] levelPhysics = {
   //{mass, minSpeed, topSpeed, landingHeight, takeoffHeight, windFactor, judgePosition},
   // -----------------------------------------------------------------------------------
      {70,    2900,    3355,    202,          613,           977,         110949,     },
      {90,    4190,    4719,    219,          477,           694,         162238,     },
      {110,   5150,    5767,    256,          531,           909,         203019,     },
      {120,   5180,    5767,    220,          417,           909,         234719,     },
      {165,   6110,    6816,    250,          462,           962,         288858,     },
      {210,   6570,    7340,    229,          402,           982,         365615,     },
   };
   
   /**
    * X coordinates of the eight profile breakpoints. Entry 0 starts the in-run at -8192, and
    * heightAt treats everything past entry 6 as the last segment.
    */
   private int[] trackBreaks = new int[8];
   /**
    * Height at each breakpoint, used as the base of its segment in heightAt. trackHeights[3]
    * includes an extra drop of 3277 at the table edge.
    */
   private int[] trackHeights = new int[8];
   private int topSpeed;
   private int minSpeed;
   private int takeoffHeight;
   private int landingHeight;
   private int judgePosition;
   /**
    * judgePosition measured from the table edge; it is the divisor that turns a landing offset
    * into a distance.
    */
   private int judgeDistance;
   private int mass;
   /**
    * Turns an 8.8 speed into the approach gauge value: speed * windFactor >> 16.
    */
   private int windFactor;
   /**
    * Sky split line: 12/16 of the screen height while cameraX is 0, moving linearly to 5/16 as the
    * camera reaches cameraMaxX.
    */
   private int skyTopY;
   private int skyBottomY;
   
   private int level;
   /**
    * Current state, 0 to 8. stateStartTime is the clock value on entry, and many motion formulas
    * use the time elapsed since then.
    */
   private int state = 0;
   private int stateStartTime = 0;
   /**
    * Simulation clock in milliseconds, reset to 0 when the countdown starts.
    */
   private int time = 0;
   /**
    * Delta of the latest tick after slow-motion scaling; beginApproach uses it as the bound of a
    * random clock offset.
    */
   private int lastDelta = 0;
   
   /**
    * Takeoff bonus indexed by how early the press came before the table edge, in steps of 8192/11
    * units. Index 2 is the only full 5120, and presses right at the edge get 768.
    */
   private final int[] scoreTable = {
      768, 1280, 5120, 4608, 3328, 2560, 2048, 1536, 1024, 512, 256
   };
   
   /**
    * Score thresholds as multiples of mass. The grade is the number of entries markerX reaches, so
    * any non-negative score earns at least one star.
    */
   private static final int[] gradeThresholds = {
      0, 422, 461, 480, 499
   };
   
   /**
    * Jumper x along the track and jumper height, in world units.
    */
   private int position = 0;
   private int height = 0;
   private int takeoffPosition;
   /**
    * Approach speed chosen by beginApproach, in world units per 256 ms. It also stays the
    * horizontal speed through flight and rollout.
    */
   private int takeoffSpeed;
   /**
    * In-run acceleration chosen with v^2 = 2ad, so that the jumper reaches takeoffSpeed exactly at
    * trackBreaks[1].
    */
   private int takeoffAccel;
   /**
    * Clock value of the takeoff press; -1 until the player presses in state 4, or until the edge
    * is passed without a press.
    */
   private int takeoffTime = -1;
   /**
    * Position that must be passed before state 4 can hand over to state 5; beginApproach sets it
    * to the table edge.
    */
   private int liftoffPosition;
   /**
    * Clock value when the jumper first passes the table edge and ballistic motion starts; -1
    * before that. The power-swing delays and the camera glide are both measured from it.
    */
   private int pivotTime = -1;
   /**
    * Milliseconds after pivotTime at which jumpPower peaks and then reaches zero: 1300 and 2000 on
    * the first level, down to 1000 and 1500 on the last.
    */
   private int brakeDelay;
   private int fallDelay;
   /**
    * Flight gravity picked in startFall and applied once fallDelay has passed since pivotTime.
    */
   private int landingTarget;
   private boolean gravityChanged = false;
   /**
    * Ballistic segment. Position advances linearly from segmentStart at segmentSpeed, while height
    * follows distanceWithAccel from segmentStartHeight with vertical speed segmentOffset and
    * acceleration segmentGravity, all counted from segmentTime. setGravity rebases these fields so
    * the motion stays continuous.
    */
   private int segmentStart;
   private int segmentSpeed;
   private int segmentStartHeight;
   private int segmentOffset;
   private int segmentGravity;
   private int segmentTime;
   /**
    * Ranges 0 to 5120. It rises and falls during state 5, keeps its value through flight until a
    * hold is released, and then drains to 0 over the ramp time.
    */
   private int jumpPower = 0;
   /**
    * Milliseconds for jumpPower to drain from full to 0 after a short or a long landing hold; both
    * run from 100 to 300 by level.
    */
   private int shortRampTime = -1;
   private int longRampTime = -1;
   /**
    * Clock value when the landing hold began, later reset to the release time; -1 until a hold
    * starts.
    */
   private int pressTime = -1;
   /**
    * jumpPower captured at release; -1 means the hold has not been released yet.
    */
   private int pressPower = -1;
   /**
    * 1 until a landing hold is released, 2 for a hold of at most 250 ms, 3 for a longer one. At
    * touchdown it goes back to 1 if jumpPower is still positive.
    */
   private int flightType = 1;
   /**
    * Sprite group used for the failed-landing animation.
    */
   private int variantCount = 2;
   private int landingPosition;
   private int landingTime;
   /**
    * Start rating from 0 to 20, picked in state 1; it places takeoffSpeed between minSpeed and
    * topSpeed.
    */
   private int scoreRating;
   private int takeoffBonus = 0;
   /**
    * Copy of jumpPower taken in startFall, 0 to 5120. It is added to takeoffBonus both for the
    * flight gravity and for the final score.
    */
   private int brakeDistance;
   /**
    * HUD bitmask read by drawHud: 0x1 stability, 0x2 approach gauge, 0x4 stars, 0x8 distance, 0x10
    * results, 0x20 hint or power bar, 0x40 countdown.
    */
   private int hudFlags = 0;
   private boolean showHints = false;
   /**
    * Value from 0 to 10 shown by the hint bar.
    */
   private int hintValue;
   private int powerMeterOffset;
   /**
    * Countdown phase from 0 to 18. wobbleSnap keeps its value at the last stability change, so the
    * phase continues without a jump.
    */
   private int wobble = 0;
   private int wobbleSnap = 0;
   /**
    * Ranges 0 to 2 and is re-rolled every 2 seconds in state 1. Higher values raise the rating
    * ceiling and speed up the wobble.
    */
   private int stability;
   private int stabilityTime;
   /**
    * Number of stars drawn under bit 0x4, from 0 to 5.
    */
   private int gradeLevel;
   /**
    * Advance per gauge digit, taken from field 2 of frame 79.
    */
   private int digitWidth = SpriteSheet.getFrameField(79, 2);

   public JumpScene(int level, boolean slowMotion, SumeaSkiJump host) {
      this.random = new Random(System.currentTimeMillis());
      this.game = host;
      this.level = level;
      // level arrives 1-based; the field keeps it as given and the local copy becomes the table
      // index.
      level--;
      
      int[] stage = levelPhysics[level];
      
      loadHill(jumperStats[level], stage);
      
      // slow mode enables the hints
      if (slowMotion) {
         this.slowMotion = true;
         this.showHints = true;
      }
      // Integer scaling by index: index 0 gives 1300 and 2000, index 2 gives 1300 - 600 / 5 = 1180
      // and 1800, index 5 gives 1000 and 1500.
      brakeDelay = 1300 - 300 * level / 5;
      fallDelay = 2000 - 500 * level / 5;

      // Both ramp times go from 100 at index 0 to 300 at index 5.
      shortRampTime = 100 + 200 * level / 5;
      longRampTime = 100 + 200 * level / 5;
   }

   /**
    * Each segment length is a jumper entry times a fixed factor, and each height rise is that
    * length times the segment slope (5/4, 3/4, 1/4, 1/2, 1, 1/2). Level 1 gives breaks 24576,
    * 36864, 45056 and 62258, with heights 30720, 39936, 45261 and 53862.
    */
   public void loadHill(int[] jumper, int[] hill) {
      trackBreaks[0] = -8192;
      trackBreaks[1] = jumper[0] * 4096;
      trackBreaks[2] = trackBreaks[1] + jumper[1] * 4096;
      trackBreaks[3] = trackBreaks[2] + jumper[2] * 4096;
      trackBreaks[4] = trackBreaks[3] + jumper[3] * 5734;
      trackBreaks[5] = trackBreaks[4] + jumper[4] * 5325;
      trackBreaks[6] = trackBreaks[5] + jumper[5] * 5734;
      trackBreaks[7] = trackBreaks[6] + jumper[6] * 5734;

      trackHeights[0] = trackBreaks[0];
      trackHeights[1] = jumper[0] * 5120;
      trackHeights[2] = trackHeights[1] + jumper[1] * 3072;
      // The extra 3277 is a step down at the table edge, so a jumper leaving the table is above
      // the landing slope.
      trackHeights[3] = trackHeights[2] + jumper[2] * 1024 + 3277;
      trackHeights[4] = trackHeights[3] + jumper[3] * 2867;
      trackHeights[5] = trackHeights[4] + jumper[4] * 5325;
      trackHeights[6] = trackHeights[5] + jumper[5] * 2867;
      trackHeights[7] = trackHeights[4] + jumper[6] * 1434;

      topSpeed = hill[2];
      minSpeed = hill[1];
      windFactor = hill[5];
      judgePosition = hill[6];
      // Depends on trackBreaks[3], so it must come after the breaks are built.
      judgeDistance = judgeOffset(judgePosition);
      mass = hill[0];
      landingHeight = hill[3];
      takeoffHeight = hill[4];

      // Starting camera is placed from the point 4096 units into the in-run, shifted by frame 14's
      // fields 4 and 5.
      cameraX = ((trackBreaks[0] + 4096) * 320) >> 16;
      cameraX -= SpriteSheet.getFrameField(14, 4);
      cameraY = (heightAt(trackBreaks[0] + 4096) * 320) >> 16;
      cameraY -= SpriteSheet.getFrameField(14, 5);
      // Camera limits come from a point 11468 units before the last break. At the bottom the track
      // there sits two thirds of the way down the screen.
      int limit = trackBreaks[7] - 11468;
      cameraMaxX = ((limit * 320) >> 16) - screenWidth;
      cameraMaxY = ((heightAt(limit) * 320) >> 16) - (screenHeight * 2 / 3);

      skyTopY = screenHeight * 12 >> 4;
      skyBottomY = screenHeight * 5 >> 4;
   }

   /**
    * Positions below trackBreaks[1], including negative ones, use the first formula; anything past
    * trackBreaks[6] uses slope 1/4. Example on level 1: 50000 lies between breaks 3 and 4, so the
    * height is 45261 + (4944 >> 1) = 47733.
    */
   protected int heightAt(int position) {
      if (position < trackBreaks[1])
         return position * 5 >> 2;
      if (position < trackBreaks[2])
         return trackHeights[1] + ((position - trackBreaks[1]) * 3 >> 2);
      if (position < trackBreaks[3])
         return trackHeights[2] + ((position - trackBreaks[2]) * 1 >> 2);
      if (position < trackBreaks[4])
         return trackHeights[3] + (position - trackBreaks[3] >> 1);
      else if (position < trackBreaks[5])
         return trackHeights[4] + (position - trackBreaks[4]);
      else if (position < trackBreaks[6])
         return trackHeights[5] + (position - trackBreaks[5] >> 1);
      else
         return trackHeights[6] + (position - trackBreaks[6] >> 2);
   }

   /**
    * Distance past the table edge; it is negative before the edge.
    */
   private int judgeOffset(int position) {
      return position - trackBreaks[3];
   }

   /**
    * Draws the pose overlay for the current state at the given screen point; state 0 draws
    * nothing.
    */
   private void drawStateIcon(Graphics g, int x, int y) {
      if (state < 1)
         return;
      int selectedFrame = -1;
      switch (state) {
            case 1:
               selectedFrame = 40;
               break;
            case 2:
               selectedFrame = 17;
               break;
            case 3:
               selectedFrame = 39;
               break;
            case 4:
               if (takeoffTime != -1) {
                  // Plays group 4 over 400 ms after the press, starting at frame 1 and holding the
                  // last frame; state 4 waits the same 400 ms before moving on.
                  int num = (time - takeoffTime) * SpriteSheet.getGroupLength(4) / 400 + 1;
                  if (num >= SpriteSheet.getGroupLength(4))
                     num = SpriteSheet.getGroupLength(4) - 1;
                  selectedFrame = SpriteSheet.getFrameIndex(4, num);
               } else {
                  selectedFrame = SpriteSheet.getFrameIndex(4, 0);
               }
               break;
            case 5:
            case 6:
               // Frame proportional to jumpPower, so 2560 picks the middle of the group; 5120
               // would run past the group and is clamped.
               int len = SpriteSheet.getGroupLength(3) * jumpPower / 5120;
               if (len >= SpriteSheet.getGroupLength(3)) {
                  len = SpriteSheet.getGroupLength(3) - 1;
               }
               selectedFrame = SpriteSheet.getFrameIndex(3, len);
               break;
            case 7:
            case 8:
               // After a released hold, the pose is frame 30 on the section between breaks 5 and 6
               // and frame 24 beyond it. Elsewhere one pose is shown for the first 1500 ms of
               // rollout and another afterwards.
               if (flightType != 1) {
                  if (position >= trackBreaks[5]) {
                     if (position < trackBreaks[6]) {
                        selectedFrame = 30;
                     } else {
                        selectedFrame = 24;
                     }
                  } else if (time - stateStartTime <= 1500 && state != 8) {
                     if (flightType == 2) {
                        selectedFrame = 29;
                     } else {
                        selectedFrame = SpriteSheet.getFrameIndex(5, 0);
                     }
                  } else if (flightType == 2) {
                     selectedFrame = 29;
                  } else {
                     selectedFrame = SpriteSheet.getFrameIndex(5, 1);
                  }
               } else {
                  // Failed landing: cycles the variantCount group, one frame per 4096 units
                  // travelled.
                  int num = (position >> 12) % SpriteSheet.getGroupLength(variantCount);
                  selectedFrame = SpriteSheet.getFrameIndex(variantCount, num);
               }
               break;
            default:
               break;
      }

      SpriteSheet.drawFrame(x, y, g, selectedFrame);
   }

   public void tick(int delta, int input) {
      // Nothing moves while a hint panel is open.
      if (messageShowing) {
         if (scrollDirection != 0) {
            MenuView.setPosition(scrollDirection);
            scrollDirection = 0;
         }
         if (leftPressed) {
            leftPressed = false;
            messageShowing = false;
         }
         return;
      }

      if (slowMotion) {
         // Slow motion: delta * 170 >> 8, so 30 ms becomes 19.
         delta = delta * 170 >> 8;
      }
      time += delta;
      lastDelta = delta;
      // Computed before this tick's transitions, so the hint check and the switch both see the
      // time spent in the state as entered earlier.
      int localTime = time - stateStartTime;

      // Hint panels: states 1, 3 and 8 show theirs at once. States 5 and 6 wait 500 and 1500 ms
      // into the state, and if the state ends first that hint never appears.
      if (slowMotion && lastState != state) {
         String message = null;

         switch (state) {
            case 1:
               message = Resources.getString(82);
               break;
            case 3:
               message = Resources.getString(83);
               break;
            case 5:
               if (localTime > 500) {
                  message = Resources.getString(84);
               }
               break;
            case 6:
               if (localTime > 1500) {
                  message = Resources.getString(85);
               }
               break;
            case 8:
               message = Resources.getString(86);
               break;
            default:
               break;
         }

         if (message != null) {
            int[] attrs = new int[] { 0xFFFFFF, -1, -1};
            // Opening a panel sets messageShowing, which freezes the clock from the next tick.
            MenuView.openPanel(screenWidth >> 3, screenHeight >> 3, screenWidth * 3 >> 2, screenHeight >> 1, 255, 0, attrs);
            MenuView.setTitle(message);
            messageShowing = true;
            lastState = state;
         }
      }

      switch (state) {
         case 0:
            // Runs once. It resets the clock and rolls stability: 4 of 10 outcomes give 2, 3 give
            // 1 and 3 give 0. It then shows the countdown, the stability indicator and the hint
            // bar.
            state = 1;
            time = 0;
            stateStartTime = time;
            int rand = Math.abs(random.nextInt()) % 10;
            if (rand < 4) {
               stability = 2;
            } else if (rand < 7) {
               stability = 1;
            } else {
               stability = 0;
            }
            stabilityTime = time;
            hudFlags = 0x61;
            powerMeterOffset = 20;
            break;
         case 1:
            // Every 2 s stability drifts by one within 0..2: values 41 to 99 lower it and 0 to 40
            // raise it. wobbleSnap keeps the phase continuous when the rate changes.
            if (time - stabilityTime > 2000) {
               if (Math.abs(random.nextInt() % 100) > 40) {
                  if (stability > 0)
                     stability--;
               } else {
                  if (stability < 2) {
                     stability++;
                  }
               }
               stabilityTime = time;
               wobbleSnap = wobble;
            }
            // The phase advances 21 steps per 2000, 1500 or 1000 ms for stability 0, 1 or 2,
            // wrapping at 19; at stability 2, 500 ms adds 10.
            int stabilizedDelay = 2000 - stability * 500;
            wobble = wobbleSnap + (21 * (time - stabilityTime)) / stabilizedDelay;

            wobble %= 19;
            // Triangle wave peaking at 10 when wobble is 10 (wobble 14 gives 6). It is then scaled
            // to one half at stability 0 and three quarters at stability 1, while pressAction uses
            // the unscaled triangle.
            if (wobble <= 10)
               hintValue = wobble * 10 / 10;
            else
               hintValue = (20 - wobble) * 10 / 10;
            if (stability == 0)
               hintValue >>= 1;
            if (stability == 1)
               hintValue = (hintValue * 3) >> 2;

            // When the countdown runs out after 10 s, the approach starts by itself.
            if (localTime > 10000)
               pressAction();
            break;
         case 2:
            // In-run: uniformly accelerated motion that reaches takeoffSpeed at trackBreaks[1].
            position = distanceWithAccel(0, takeoffPosition, takeoffAccel, localTime);
            height = heightAt(position);
            // After 1 s, the stars and the stability and hint elements of the start phase are
            // hidden.
            if (localTime > 1000) {
               hudFlags &= ~0x4;
            }
            if (localTime > 1000) {
               hudFlags &= ~0x21;
            }
            if (position > trackBreaks[1]) {
               state = 3;
               stateStartTime = time;
            }
            break;
         case 3:
            // Constant speed counted from exactly trackBreaks[1], so any overshoot from the
            // previous tick is dropped.
            position = advance(trackBreaks[1], takeoffSpeed, localTime);
            height = heightAt(position);
            if (position > trackBreaks[2]) {
               // Height is snapped to the break for this tick; state 4 computes it again on the
               // next one.
               height = heightAt(trackBreaks[2]);
               state = 4;
               stateStartTime = time;
               // With hints on, every other HUD element gives way to the takeoff hint bar.
               if (showHints) {
                  hudFlags = 0x20;
                  hintValue = 0;
               }

            }
            break;
         case 4:
            // Before pivotTime the jumper follows the table line at slope 1/4, ignoring the edge
            // drop in heightAt. The first tick past the edge starts a ballistic segment with
            // vertical speed takeoffSpeed / 4 and gravity landingHeight.
            if (pivotTime == -1) {
               position = advance(trackBreaks[2], takeoffSpeed, localTime);
               height = trackHeights[2] + ((position - trackBreaks[2]) * 1 >> 2);
               if (position > trackBreaks[3]) {
                  pivotTime = time;
                  segmentStart = position;
                  segmentStartHeight = height;
                  segmentSpeed = takeoffSpeed;
                  segmentOffset = takeoffSpeed * 1 >> 2;
                  segmentGravity = landingHeight;
                  segmentTime = time;
               }
            } else {
               position = advance(segmentStart, segmentSpeed, time - segmentTime);
               height = distanceWithAccel(segmentStartHeight, segmentOffset, segmentGravity, time - segmentTime);
            }
            // The hint shows the bonus a press now would earn, or the locked bonus once pressed,
            // on a 0..10 scale.
            if (showHints) {
               if (takeoffTime == -1) {
                  hintValue = computeTakeoffBonus() * 10 / 5120;
               } else {
                  hintValue = takeoffBonus * 10 / 5120;
               }
            }
            // Without a press, crossing the edge ends state 4 with takeoffTime stamped now and no
            // bonus. After a press, the 400 ms takeoff animation must finish first, even past the
            // edge.
            if ((position > liftoffPosition) && (time - takeoffTime) > 400) {
               if (takeoffTime == -1) {
                  System.out.println("takeoff too late / not started");
                  takeoffTime = time;
                  takeoffBonus = 0;
               }
               // The autoPerfect and autoFail flags on SumeaSkiJump override the player's result.
               if (SumeaSkiJump.autoPerfect) {
                  takeoffBonus = 5120;
               }
               if (SumeaSkiJump.autoFail) {
                  takeoffBonus = 0;
               }
               hudFlags = 12;
               // Stars for the takeoff: 5120 gives 5, 1280 gives 1 and 768 gives 0.
               gradeLevel = takeoffBonus * 5 / 5120;
               if (showHints) {
                  hudFlags |= 0x20;
               }
               System.out.println("Takeoff success=" + takeoffBonus);
               state = 5;
               stateStartTime = time;
            }
            break;
         case 5:
            position = advance(segmentStart, segmentSpeed, time - segmentTime);
            height = distanceWithAccel(segmentStartHeight, segmentOffset, segmentGravity, time - segmentTime);
            if (localTime > 1000) {
               hudFlags &= ~0x4;
            }
            // autoPerfect releases with full power once brakeDelay has passed in this state;
            // autoFail releases at once with 0.
            if (SumeaSkiJump.autoPerfect && localTime >= brakeDelay) {
               jumpPower = 5120;
               startFall();
               break;
            }
            if (SumeaSkiJump.autoFail) {
               jumpPower = 0;
               startFall();
               break;
            }
            if (showHints) {
               // Reads jumpPower before this tick's update below, so the bar lags by one tick.
               hintValue = jumpPower * 10 / 5120;
            }

            // The delays count from pivotTime, so they are shortened by the time spent between the
            // edge and this state. With 1300, 2000 and state 5 entered 400 ms after the edge, they
            // become 900 and 1600. At 450 ms jumpPower is 2560; at 1250 ms it is 5120 - 5120 * 350
            // / 700 = 2560; at 1600 ms flight starts with 0.
            int relativeBrakeDelay = brakeDelay - (stateStartTime - pivotTime);
            int relativeFallDelay = fallDelay - (stateStartTime - pivotTime);
            if (localTime < relativeBrakeDelay) {// brake power increase
               jumpPower = 5120 * localTime / relativeBrakeDelay;
            } else if (localTime < relativeFallDelay) { // after brake power increase
               jumpPower = 5120 - 5120 * (localTime - relativeBrakeDelay) / (relativeFallDelay - relativeBrakeDelay);
            } else { // after brake
               jumpPower = 0;
               startFall();
            }
            break;
         case 6:
            // Once fallDelay has passed since the edge, gravity switches from landingHeight to the
            // target from startFall; the flag makes this happen only once.
            if (!gravityChanged && (time - pivotTime) >= fallDelay) {
               setGravity(landingTarget);
               gravityChanged = true;
            }
      
            position = advance(segmentStart, segmentSpeed, time - segmentTime);
            height = distanceWithAccel(segmentStartHeight, segmentOffset, segmentGravity, time - segmentTime);

            if (localTime > 1000) {
               hudFlags &= ~0x4;
            }
            // After release, jumpPower drains from pressPower to 0 over the ramp time; if it is
            // still positive at touchdown, the landing counts as failed.
            if (flightType != 1) {
               int delay;
               if (flightType == 2) { // early jump
                  delay = shortRampTime;
               } else { // late jump
                  delay = longRampTime;
               }
               jumpPower = pressPower - (time - pressTime) * 5120 / delay;

               if (jumpPower < 0) {
                  jumpPower = 0;
               }
            } else {
               // A hold longer than 250 ms is released automatically, as a long hold.
               if (pressTime != -1 && (time - pressTime) > 250) {
               // forced release
                  pressTiming();
               }
            }
            // Touchdown happens when the flight height passes the slope surface at this x, because
            // a larger height is lower.
            if (height > heightAt(position)) {
               if (jumpPower > 0) {
                  flightType = 1;
               }
               landingPosition = position;
               landingTime = time;

               // Level 1 example: mass 70 and judgeDistance 65893, so landing at 110949 gives
               // 17920, that is 70.0. The long cast keeps the product from overflowing.
               speedMeter = (int)(((long)mass << 8) * judgeOffset(position) / judgeDistance);
      
               // Style term: +2560 for a short hold, +5120 for a long one, -7680 for a failed
               // landing. With both bonuses the sum is at most 15360, which maps to mass points.
               // On mass 70, 15360 adds 17920, so a landing at the judge point scores 35840
               // (140.0).
               int extra;
               if (flightType == 2)
                  extra = 0xa00;
               else if (flightType == 3)
                  extra = 0x1400;
               else
                  extra = -7680;
               markerX = (takeoffBonus + brakeDistance + extra) * (mass << 8) / 15360 + speedMeter;
      
               // A failed landing halves the whole score, distance included.
               if (flightType == 1)
                  markerX >>= 1;
               int grade = 0;
               // On mass 70, a score of 35840 passes 70 * 499 = 34930 and gets 5 stars; a negative
               // score gets 0.
               while ((grade < gradeThresholds.length) && markerX >= mass * gradeThresholds[grade])
                  grade++;
               gradeLevel = grade;
               hudFlags = 12;
               state = 7;
               stateStartTime = time;
            }
            break;
         case 7:
            int localSpeed;
            // Clean landing: the jumper glides at takeoffSpeed to trackBreaks[6] and then slows at
            // 320. localTime is moved back by the glide time so the slowdown starts at the break;
            // 10000 units at 3127 take (10000 << 8) / 3127 = 818 ms.
            if (flightType != 1) {
               if (position >= trackBreaks[6]) {
                  localTime -= ((trackBreaks[6] - landingPosition) << 8) / takeoffSpeed;
                  position = distanceWithAccel(trackBreaks[6], takeoffSpeed, -320, localTime);
                  localSpeed = takeoffSpeed - (320 * localTime >> 8);
               } else {
                  position = advance(landingPosition, takeoffSpeed, localTime);
                  localSpeed = takeoffSpeed;
               }
            } else {
               // Failed landing: the jumper slows at 512 from touchdown and stops after
               // takeoffSpeed * 256 / 512 ms, which is 1563 ms at 3127.
               position = distanceWithAccel(landingPosition, takeoffSpeed, -512, localTime);
               localSpeed = takeoffSpeed - (512 * localTime >> 8);
            }
            height = heightAt(position);
            if (localTime > 1000) {
               hudFlags &= ~0x4;
            }
            // Rollout ends when the speed reaches 0 or the camera hits its right limit.
            if ((localSpeed > 0 && cameraX < cameraMaxX)) {
               break;
            }
            state = 8;
            stateStartTime = time;
            hudFlags = 0x10;

            // Results: the canvas command changes from cmdMMEmpty to cmdMMNext.
            SumeaSkiJump.instance.canvas.removeCommand(SumeaSkiJump.instance.cmdMMEmpty);
            SumeaSkiJump.instance.canvas.setCommand(SumeaSkiJump.instance.cmdMMNext, null);
            break;
      }
   }

   /**
    * Handles one press according to the state; presses in states 2 and 3 have no effect.
    */
   private void pressAction() {
      switch (state) {
         case 1:
            int rand;
            // Rating is the unscaled triangle of wobble (0..10) plus stability * 5, giving 0..20;
            // wobble 8 at stability 2 gives 18.
            if (wobble <= 10) {
               rand = wobble * 10 / 10;
            } else {
               rand = (20 - wobble) * 10 / 10;
            }
            scoreRating = rand + stability * 10 / 2;
            if (SumeaSkiJump.autoPerfect) {
                scoreRating = 20;
            }
            if (SumeaSkiJump.autoFail) {
                scoreRating = 0;
            }
            beginApproach();
            break;
         case 4:
            // Only the first press in state 4 counts, and its bonus depends on where the jumper is
            // at that tick.
            if (takeoffTime == -1) {
               takeoffTime = time;
               takeoffBonus = computeTakeoffBonus();
               System.out.println("Takeoff success :" + takeoffBonus + "/" + 5120);
            }
            break;
         case 5:
            if (!SumeaSkiJump.autoPerfect && !SumeaSkiJump.autoFail) {
               // Presses within 200 ms of entering state 5 are ignored; a later press locks
               // jumpPower and starts the flight.
               if ((time - stateStartTime) > 200)
                  startFall();
            }
            break;
         case 6:
            // A landing hold can start only after 300 ms of flight and past trackBreaks[4];
            // further presses keep the first press time.
            if ((time - stateStartTime) > 300 && (position > trackBreaks[4])) {
               if (pressTime == -1) {
                  pressTime = time;
               }
            }
            break;
         case 7:
            // After 1 s of rollout a press skips to the results. For a clean landing it also moves
            // the camera to its limit and puts the jumper at mid-screen, converting pixels back
            // with << 16 / 320.
            if ((time - stateStartTime) > 1000) {
               if (flightType != 1) {// quick stop
                  cameraX = cameraMaxX;
                  position = ((cameraX << 16) / 320) + ((screenWidth >> 1 << 16) / 320);
                  height = heightAt(position);
               }
               state = 8;
               stateStartTime = time;
               hudFlags = 0x10;

               SumeaSkiJump.instance.canvas.removeCommand(SumeaSkiJump.instance.cmdMMEmpty);
               SumeaSkiJump.instance.canvas.setCommand(SumeaSkiJump.instance.cmdMMNext, null);
            }
            break;
         case 8:
            // A press on the results screen ends the jump through SumeaSkiJump.finish.
            SumeaSkiJump.instance.finish();
            break;
      }
   }

   /**
    * A key release ends a landing hold that has started and not yet been released.
    */
   private void releaseAction() {
      if (state == 6 && pressTime != -1 && pressPower == -1) {
         pressTiming();
      }
   }

   /**
    * Level 1 with rating 10 gives 2900 + 455 * 10 / 20 = 3127 and acceleration 3127 * 3127 / 49152
    * = 198.
    */
   private void beginApproach() {
      takeoffSpeed = (minSpeed + (topSpeed - minSpeed) * scoreRating / 20);
      takeoffAccel = takeoffSpeed * takeoffSpeed / (trackBreaks[1] << 1);
      liftoffPosition = trackBreaks[3];
      // Shows the approach gauge and the rating stars.
      hudFlags |= 6;
      // Clears the countdown (0x40).
      hudFlags &= ~0x40;
      // Rating 20 gives 5 stars; a rating of 3 gives 0.
      gradeLevel = scoreRating * 5 / 20;
      state = 2;
      stateStartTime = time;
      // After stateStartTime is stamped, the clock moves forward by a random amount below the last
      // frame delta, so the approach starts at a varying phase; lastDelta has to be non-zero here.
      time = time + Math.abs(random.nextInt()) % (lastDelta);
      System.out.println();
      System.out.println("Velocity:\t" + takeoffSpeed + "\t" + scoreRating + "/" + 20 + " " + minSpeed + "-" + topSpeed);
   }

   /**
    * Index is the distance before the edge times 11 / 8192; pressing 1600 units early gives 17600
    * / 8192 = 2, the full 5120. Division truncates toward zero, so up to 744 units past the edge
    * still gives index 0 (768). Pressing later than that, or 8192 or more units early, gives 0.
    */
   private int computeTakeoffBonus() {
      int bonusIndex = ((trackBreaks[3] - position) * scoreTable.length) / 8192;
        if(bonusIndex < scoreTable.length && bonusIndex >= 0) {
            return scoreTable[bonusIndex];
        } else {
            return 0;
        }
   }

   /**
    * Locks jumpPower as brakeDistance and picks the flight gravity between takeoffHeight (no
    * bonus) and landingHeight (both bonuses at 5120). On level 1, half of the total gives 613 -
    * 411 * 5120 / 10240 = 408.
    */
   private void startFall() {
      brakeDistance = 5120 * jumpPower / 5120;
      int target = takeoffHeight - ((takeoffHeight - landingHeight) * (brakeDistance + takeoffBonus) / (5120 + 5120));
      System.out.println("Falling:\t" + target + "\t" + (brakeDistance + takeoffBonus) + "/" + (5120 + 5120) + " "
         + takeoffHeight + "-" + landingHeight);
      landingTarget = target;
      state = 6;
      stateStartTime = time;
      hudFlags |= 4;
      // Leaving state 5 hides the power bar and shows stars for the release.
      hudFlags &= ~0x20;
      gradeLevel = brakeDistance * 5 / 5120;
   }

   /**
    * Rebases the ballistic segment at the current point. Vertical speed gains gravity * elapsed >>
    * 8, matching the derivative of distanceWithAccel, and the new gravity applies from now on;
    * horizontal speed is unchanged.
    */
   private void setGravity(int gravity) {
      System.out.println("Set gravity: " + gravity);
      segmentStart = position;
      segmentStartHeight = height;
      segmentOffset += (time - segmentTime) * segmentGravity >> 8; // speed = acceleration * timediff
      segmentTime = time;
      segmentGravity = gravity;
   }

   /**
    * Fixed-point s + v t + a t^2 / 2, with speed per 256 ms and acceleration per 65536 ms^2, hence
    * the >> 9 followed by >> 8. The long cast covers a * t * t, while speed * time stays an int.
    */
   private int distanceWithAccel(int start, int speed, int acceleration, int time) {
      return start + (int)(speed * time + ((long)acceleration * time * time >> 9) >> 8);
   }

   /**
    * Constant speed: start + speed * time / 256.
    */
   private int advance(int start, int speed, int time) {
      return start + (speed * time >> 8);
   }

   /**
    * More than 250 ms since pressTime is a long hold (3), otherwise a short one (2). It then
    * captures jumpPower and restarts pressTime at the release for the drain. Landing gravity
    * becomes takeoffHeight + 2 * landingTarget, which on level 1 with target 408 is 1429.
    */
   private void pressTiming() {
      if (time - pressTime > 250) { // late jump
         flightType = 3;
      } else {
         flightType = 2;
      }
      pressPower = jumpPower;
      pressTime = time;
      setGravity(takeoffHeight + (landingTarget << 1));
   }

   private void drawHud(Graphics g) {
      if ((hudFlags & 0x40) != 0) { // start countdown
         // Seconds left, rounded up: with 3500 ms left, 10 * 3500 / 10000 + 1 = 4. Values of 10 or
         // more draw group 12 frame 1 followed by the ones digit.
         int tens = 10 * (stateStartTime + 10000 - (time)) / 10000 + 1;
         if (tens >= 10){ 
            int gap = SpriteSheet.getFrameField(SpriteSheet.getFrameIndex(12, 1), 2);

            SpriteSheet.drawFrame((screenWidth >> 1) - gap, screenHeight >> 1, g, SpriteSheet.getFrameIndex(12, 1));
         
            tens -= 10;
            SpriteSheet.drawFrame(screenWidth >> 1, screenHeight >> 1, g, SpriteSheet.getFrameIndex(12, tens));
         } else {
            if (tens > 0) {
               int gap = SpriteSheet.getFrameField(SpriteSheet.getFrameIndex(12, tens), 2);
               SpriteSheet.drawFrame(screenWidth - gap >> 1, screenHeight >> 1, g, SpriteSheet.getFrameIndex(12, tens));
            }
         }
      }

      if ((hudFlags & 0x1) != 0) { // stability indicator
         // Centred on the width of the last group 14 frame plus 4. In state 1 it blinks between
         // stability and stability + 1 every 512 ms.
         int gap = SpriteSheet.getFrameField(SpriteSheet.getFrameIndex(14, SpriteSheet.getGroupLength(14) - 1), 2) + 4;
         int x = screenWidth - gap >> 1;
         int y = screenHeight - 20 - SpriteSheet.getFrameField(SpriteSheet.getFrameIndex(14, 0), 3) - 4;
         
         int frame = stability;
         if (state == 1)
            frame += (time >> 9) & 0x1;

         SpriteSheet.drawFrame(x, y, g, SpriteSheet.getFrameIndex(10, frame));
         SpriteSheet.drawFrame(x, y, g, 62);
      }

      // Bar with a centre line. The marker frame is hintValue folded to 0..10 minus 2, so 0 and 1
      // draw no marker.
      if ((hudFlags & 0x20) != 0) { // hint bar or power meter
         int gap = SpriteSheet.getFrameField(SpriteSheet.getFrameIndex(14, SpriteSheet.getGroupLength(14) - 1), 2) + 4;
         int x = screenWidth - gap >> 1;
         int height = SpriteSheet.getFrameField(SpriteSheet.getFrameIndex(14, 0), 3) + 4;
         int y = screenHeight - powerMeterOffset;
         
         g.setColor(12632256);
         g.fillRect(x, y - height, gap, height);
         g.setColor(3158064);
         g.fillRect((screenWidth >> 1) - 1, (y - height) + 1, 2, height - 2);
         g.setColor(6316128);
         g.drawRect(x, y - height, gap - 2, height - 2);
         int index = hintValue;
         if (index > 10) {
            index = 20 - index;
         }
         index -= 2;
         if (index >= 0) {
            SpriteSheet.drawFrame(screenWidth >> 1, y - (height >> 1), g, SpriteSheet.getFrameIndex(14, index));
         }
      }

      if ((hudFlags & 0x2) != 0) { // approach gauge
         // Gauge value is speed * windFactor >> 16, using the current accelerated speed in state
         // 2; level 1 at top speed gives 3355 * 977 >> 16 = 50. The group 16 frame is scaled
         // against 100 and clamped.
         int wind = 0;
         switch (state) {
            case 2:
               wind = (takeoffAccel * (time - stateStartTime) >> 8) * windFactor >> 16;
               break;
            case 3:
            case 4:
               wind = takeoffSpeed * windFactor >> 16;
               break;
         }
         int frames = SpriteSheet.getGroupLength(16);
         int index = frames * wind / 100;
         if (index >= SpriteSheet.getGroupLength(16))
            index = SpriteSheet.getGroupLength(16) - 1;
         SpriteSheet.drawFrame(screenWidth - 72, 44, g, SpriteSheet.getFrameIndex(16, index));

         int[] windForce = splitDigits(wind);
         drawDigits(g, (screenWidth - 72) + digitWidth * (3 - windForce.length), 44, windForce);
         SpriteSheet.drawFrame(screenWidth - 72, 44, g, 68);
      }

      if ((hudFlags & 0x4) != 0) { // stars
         // gradeLevel stars are centred by frame 55's width; 0 stars draws frame 57 instead.
         if (gradeLevel > 0) {
            int x = ((screenWidth - (gradeLevel * SpriteSheet.getFrameField(55, 2))) >> 1);
            for (int i = 0; i < gradeLevel; i++) {
               SpriteSheet.drawFrame(x, screenHeight >> 1, g, 55);
               x += SpriteSheet.getFrameField(55, 2);
            }
         } else {
            SpriteSheet.drawFrame(screenWidth >> 1, screenHeight >> 1, g, 57);
         }
      }

      if ((hudFlags & 0x8) != 0) { // distance readout
         int score;
         // Live distance during flight, where values before the edge print as 0; after landing,
         // the stored distance.
         if (state <= 6) {
            score = mass * (judgeOffset(position)) / judgeDistance;
         } else {
            score = speedMeter >> 8;
         }
         int width = SpriteSheet.getFrameField(SpriteSheet.getFrameIndex(12, 0), 2);
         int[] windForce = splitDigits(score);
         drawDigits(g, screenWidth - 42 - windForce.length * width, 34, windForce);

         SpriteSheet.drawFrame(screenWidth - 42, 34, g, 70);
      }

      if ((hudFlags & 0x10) != 0) { // results
         // Results: score with unit frame 71 below the middle, distance with unit frame 70 above
         // it.
         drawNumber(g, markerX, 71, (screenHeight >> 1) + 2 + SpriteSheet.getFrameField(SpriteSheet.getFrameIndex(12, 0), 2));
         drawNumber(g, speedMeter, 70, (screenHeight >> 1) - 1);
      }
   }

   /**
    * Draws an 8.8 value centred, as whole digits, a dot, one tenths digit from frame 79 onward and
    * a unit frame. 18048 gives whole 70 and (128 * 10) >> 8 = 5, so it reads 70.5.
    */
   private void drawNumber(Graphics g, int number, int unitFrame, int y) {
      int[] whole = splitDigits(number >> 8);
      int wholeWidth = digitsWidth(whole);
      int fraction = (number & 0xFF) * 10 >> 8;
      int fractionWidth = SpriteSheet.getFrameField(79 + fraction, 2) - 1;
      int unitWidth = SpriteSheet.getFrameField(unitFrame, 2);
      int dotWidth = SpriteSheet.getFrameField(47, 2);

      int x = screenWidth - (wholeWidth + dotWidth + fractionWidth + unitWidth) >> 1;
      drawDigits(g, x, y, whole);
      x += wholeWidth;
      SpriteSheet.drawFrame(x, y, g, 47);
      x += dotWidth;
      SpriteSheet.drawFrame(x, y, g, 79 + fraction);
      x += fractionWidth + 2;
      SpriteSheet.drawFrame(x, y, g, unitFrame);
   }

   /**
    * Decimal digits, most significant first; zero or a negative number yields a single 0. The
    * scratch array has room for three digits.
    */
   private int[] splitDigits(int number) {
      if (number <= 0) {
         return new int[]{
            0};
      }

      int[] digits = new int[3];
      int count = 0;
      while (number > 0) {
         digits[count] = number % 10;
         number /= 10;
         count++;
      }

      int[] exact = new int[count];
      for (int i = 0; i < count; i++) {
         exact[exact.length - 1 - i] = digits[i];
      }

      return exact;
   }

   /**
    * Sum of each digit frame's field 2 minus 1, the same advance drawDigits uses.
    */
   private int digitsWidth(int[] digits) {
      int total = 0;
      for (int i = 0; i < digits.length; i++) {
         int frame = SpriteSheet.getFrameIndex(12, digits[i]);
         total += SpriteSheet.getFrameField(frame, 2) - 1;
      }

      return total;
   }

   private void drawDigits(Graphics g, int x, int y, int[] digits) {
      for (int i = 0; i < digits.length; i++) {
         SpriteSheet.drawFrame(x, y, g, SpriteSheet.getFrameIndex(12, digits[i]));
         int frame = SpriteSheet.getFrameIndex(12, digits[i]);
         x += SpriteSheet.getFrameField(frame, 2) - 1;
      }
   }

   /**
    * Draws a frame on the track surface at world x, relative to the camera.
    */
   private void drawTrackPoint(int position, int frame, Graphics g) {
      SpriteSheet.drawFrame((position * 320 >> 16) - cameraX, (heightAt(position) * 320 >> 16) - cameraY, g, frame);
   }

   /**
    * Draws a frame every step units between two breaks: forward from trackBreaks[fromIndex] when
    * fromIndex is lower, otherwise backward from one step below it, which sets the overlap order.
    * The whole segment is skipped when its pixel span, padded by two steps, is off screen.
    */
   private void drawTrackSegment(int fromIndex, int toIndex, int step, int frame,Graphics g, int cameraX, int cameraY) {
        if(fromIndex < toIndex) {
            int startScreenX = (trackBreaks[fromIndex] - (step << 1)) * 320 >> 16;
            int endScreenX = (trackBreaks[toIndex] + (step << 1)) * 320 >> 16;
            if(startScreenX > cameraX + screenWidth || endScreenX < cameraX)
                return;
            for(int pos = trackBreaks[fromIndex]; pos < trackBreaks[toIndex]; pos += step)
                drawTrackPoint(pos, frame, g);

        } else {
            int startScreenX = (trackBreaks[toIndex] - (step << 1)) * 320 >> 16;
            int endScreenX = (trackBreaks[fromIndex] + (step << 1)) * 320 >> 16;
            if(startScreenX > cameraX + screenWidth || endScreenX < cameraX)
                return;
            for(int pos = trackBreaks[fromIndex] - step; pos >= trackBreaks[toIndex]; pos -= step)
                drawTrackPoint(pos, frame, g);

        }
    }

   /**
    * In-run structure: frame 5 every 4096 units from trackBreaks[0] + 16384 to trackBreaks[1],
    * frames 14, 6 and 7 along the first 16384 units, and frame 111 at x 0. It is skipped once the
    * camera is past trackBreaks[1] + 8192.
    */
   private void drawSky(Graphics g) {
      if ((trackBreaks[1] + 8192) * 320 >> 16 < cameraX) {
         return;
      }
      int trackStart = trackBreaks[0] + 0x4000;
      for (int pos = trackStart; pos < trackBreaks[1]; pos += 0x1000) {
         drawTrackPoint(pos, 5, g);
      }
      drawTrackPoint(trackBreaks[0] + 0x1000, 14, g);
      for (int pos = trackBreaks[0] + 0x1000; pos < (trackStart - 0x1000); pos += 0x1000) {
         drawTrackPoint(pos, 6, g);
      }
      drawTrackPoint((trackStart - 0x1000), 7, g);
      drawTrackPoint(0x0, 111, g);
   }

   private void drawScene(Graphics g, int viewX, int viewY) {
      drawSky(g);
      drawTrackSegment(2, 1, 4096, 16, g, viewX, viewY);
      drawTrackSegment(3, 4, 5734, 13, g, viewX, viewY);
      drawTrackSegment(2, 3, 4096, 15, g, viewX, viewY);
      drawTrackSegment(5, 4, 5325, 12, g, viewX, viewY);
      drawTrackSegment(5, 6, 5734, 13, g, viewX, viewY);
      drawTrackSegment(7, 6, 5734, 10, g, viewX, viewY);
      SpriteSheet.drawFrame((trackBreaks[3]*320 >>16) - viewX, ((trackHeights[3] - 3277)*320 >> 16) - viewY, g, 8);
      SpriteSheet.drawFrame((judgePosition*320>>16) - cameraX, (heightAt(judgePosition)*320>>16) - cameraY, g, 11);
      int judgeX = (judgePosition*320>>16) - cameraX;
      int judgeY = (heightAt(judgePosition)*320>>16) - cameraY;
      int leftOffset = SpriteSheet.getFrameField(11, 4);
      int downOffset = SpriteSheet.getFrameField(11, 3) - SpriteSheet.getFrameField(11, 5);
      int rightOffset = SpriteSheet.getFrameField(11, 2) - SpriteSheet.getFrameField(11, 4);
      int upOffset = SpriteSheet.getFrameField(11, 5);
      g.setColor(0xff6060);
      for(int offset = -2; offset < 4; offset += 2)
         g.drawLine(judgeX + offset - leftOffset, judgeY + offset + downOffset, judgeX + offset + rightOffset, judgeY + offset - upOffset);
   }

   /**
    * Fills 20-pixel columns from the track surface to the bottom, stepping 4096 world units per
    * column from the camera's left edge, and stops at the first column whose top is below the
    * screen.
    */
   private void drawGround(Graphics g) {
      int _cameraX = (cameraX << 16) / 320;
      int x = 0;
      int width = (4096 * 320) >> 16;
      int groundPosition = (heightAt(trackBreaks[3]) * 320 >> 16) - cameraY - 15;

      g.setColor(0xe0e0f0);
      int pos1 = _cameraX;
      while (x < screenWidth) {
         int y = (heightAt(pos1) * 320 >> 16) - cameraY;
         if (y > screenHeight) {
            break;
         }
         g.fillRect(x, y, width, screenHeight - y);
         x += width;
         pos1 += 4096;
      }
   }

   /**
    * The sky split moves from skyTopY to skyBottomY in proportion to cameraX / cameraMaxX.
    */
   private void drawBackground(Graphics g) {
      int y = skyTopY + (skyBottomY - skyTopY) * cameraX / cameraMaxX;
      
      g.setColor(0x114A7B);
      g.fillRect(0, 0, screenWidth, y);
      g.setColor(0x6D91BF);
      g.fillRect(0, y, screenWidth, screenHeight - y);
      g.setClip(0, 0, SumeaSkiJump.screenWidth, SumeaSkiJump.screenHeight);

      // Three strips: shift 30 keeps the first effectively fixed, while shifts 3 and 2 scroll at
      // 1/8 and 1/4 of the camera speed.
      drawBackdrop(67, y, 30, g);
      drawBackdrop(43, y * 5 / 6, 3, g);
      drawBackdrop(41, y >> 1, 2, g);

      // Slope silhouette at half camera speed: columns of frame 64 above stacked frame 63, flat
      // until slopeStartX and then dropping width / 4 per column. Vertically it moves at three
      // quarters of the camera rate once cameraY passes trackHeights[1].
      int _trackHeight1 = (trackHeights[1] * 320) >> 16;
      int width = SpriteSheet.getFrameField(63, 3);
      int pos2Screen = trackBreaks[2] * 320 >> 16;
      int slopeStep = width >> 2;
      int parallaxX = cameraX >> 1;
      int slopeStartX = pos2Screen - (pos2Screen >> 1);
      int curX = slopeStartX % width - width;
      int pos1 = _trackHeight1 - cameraY;

      if (cameraY > _trackHeight1) {
         pos1 += cameraY - _trackHeight1 >> 2;
      }
      while (curX - parallaxX < screenWidth) {
         int screenX = curX - parallaxX;
         if (screenX > -width) { // if in view
            SpriteSheet.drawFrame(screenX, pos1, g, 64);
            int screenY = pos1 + SpriteSheet.getFrameField(64, 3);
            while (screenY < screenHeight) {
               SpriteSheet.drawFrame(screenX, screenY, g, 63);
               screenY += SpriteSheet.getFrameField(63, 3);
            }
         }
         curX += width;
         if (curX > slopeStartX) {
            pos1 += slopeStep;
         }
      }
      // Distant slope base at the midpoint height of segment 5..6, with frames 66 and 103 stacked
      // above it and a flat fill below; all of it is drawn only when it reaches the screen.
      int pos3 = ((trackHeights[5] + (trackHeights[6] - trackHeights[5] >> 1)) * 320) >> 16;
      
      y = pos3 - cameraY;
      int upperHeight = SpriteSheet.getFrameField(66, 3);
      int lowerHeight = SpriteSheet.getFrameField(103, 3);
      if(y - (upperHeight + lowerHeight) < SumeaSkiJump.screenHeight) {
         drawBackdrop(66, y - (upperHeight + lowerHeight), 0, g);
         drawBackdrop(103, y - lowerHeight, 0, g);
         if(y < SumeaSkiJump.screenHeight) {
            g.setColor(0xc4cad2);
            g.fillRect(0, y, SumeaSkiJump.screenWidth, SumeaSkiJump.screenHeight);
         }
      }
   }

   /**
    * Tiles a frame across the screen, scrolled by (cameraX + screenWidth) >> offset; for a
    * non-negative value the negated remainder puts the first tile at or left of x 0.
    */
   private void drawBackdrop(int frame, int y, int offset, Graphics g) {
      int width = SpriteSheet.getFrameField(frame, 2);
      int x = -(cameraX + screenWidth >> offset) % width;
      while(x < screenWidth) {
         SpriteSheet.drawFrame(x, y, g, frame);
         x += width;
      }
   }

   /**
    * Alternates frames 112 and 113 along the in-run, starting 40960 units before trackBreaks[1] at
    * the fixed edge height, then along segments 3 to 6 at track height, each with its own spacing.
    * toggle carries over between loops, and all loops stop once a sprite is past the right edge.
    */
   private void drawSpectators(Graphics g) {
      int toggle = 0;
      int y = (heightAt(trackBreaks[3]) * 320 >> 16) - cameraY;
      boolean noMoreSpectators = false;
      int pos1 = trackBreaks[1] - 40960;
      while (pos1 < trackBreaks[3] && !noMoreSpectators) {
         int screenX = (pos1 * 320 >> 16) - cameraX;
         SpriteSheet.drawFrame(screenX, y, g, 112 + toggle);
         toggle = toggle + 1 & 1;
         noMoreSpectators = screenX > screenWidth;
         pos1 += 8192;
      }

      int pos2 = trackBreaks[3];
      while (pos2 < trackBreaks[4] && !noMoreSpectators) {
         drawTrackPoint(pos2, 112 + toggle, g);
         toggle = toggle + 1 & 1;
         noMoreSpectators = (pos2 * 320 >> 16) - cameraX > screenWidth;
         pos2 += 5734;
      }

      int pos3 = trackBreaks[4];
      while (pos3 < trackBreaks[5] && !noMoreSpectators) {
         drawTrackPoint(pos3, 112 + toggle, g);
         toggle = toggle + 1 & 1;
         noMoreSpectators = (pos3 * 320 >> 16) - cameraX > screenWidth;
         pos3 += 5325;
      }

      int pos4 = trackBreaks[5];
      while (pos4 < trackBreaks[6] && !noMoreSpectators) {
         drawTrackPoint(pos4, 112 + toggle, g);
         toggle = toggle + 1 & 1;
         noMoreSpectators = (pos4 * 320 >> 16) - cameraX > screenWidth;
         pos4 += 5734;
      }
   }

   /**
    * Rows of frame 102 along the slope beyond trackBreaks[6]: 3 rows spaced 37, or 4 spaced 50
    * from mass 100, or 5 spaced 100 from mass 200. Back rows are drawn first, shifted right by
    * width * row^2 / 4 and up a quarter of the frame height per row. Each item steps down width /
    * 4 to follow the final 1/4 slope.
    */
   private void drawSnowbanks(Graphics g) {
      int rows = 3;
      int spacing = 37;
      if (mass >= 200) {
         rows = 5;
         spacing = 100;
      } else if (mass >= 100) {
         rows = 4;
         spacing = 50;
      }
      for (int row = rows - 1; row >= 0; row--) {
         int screenX = (trackBreaks[6] * 320 >> 16) - cameraX;
         int screenY = (heightAt(trackBreaks[6]) * 320 >> 16) - cameraY;

         int width = SpriteSheet.getFrameField(102, 4);
         int itemWidth = SpriteSheet.getFrameField(102, 2);
         int heightStep = itemWidth >> 2;
         int rise = SpriteSheet.getFrameField(102, 3) * row >> 2;
         int dx = itemWidth * row * row >> 2;
         int dy = screenY - rise;
         screenX += dx;
         int limit = Math.min(screenWidth + width, screenX + (5 - row) * spacing);
         int drawX = screenX;
         int drawY = dy;

         while (drawX <= limit) {
            SpriteSheet.drawFrame(drawX, drawY, g, 102);
            drawX += itemWidth + (row << 1);
            drawY += heightStep;
         }
      }
   }

   /**
    * Before the edge, the camera only moves down, keeping the jumper at mid-screen or higher. For
    * 2 s after the edge it glides so the jumper rises to 1/8 of the screen, never putting the
    * track below him above mid-screen. In flight it only moves down toward that framing; in
    * rollout the jumper sits 3/4 down.
    */
   private void updateCamera(int jumperX, int jumperY) {
      if (pivotTime == -1) {
         int targetY = jumperY - (screenHeight >> 1);
         if (cameraY < targetY) {
            cameraY = targetY;
         }
      } else if (time - pivotTime < 2000) {
         int delta = time - pivotTime;
         // With a screen height of 160, 1000 ms after the edge the target is jumperY - 80 + 60 *
         // 1000 / 2000, which is jumperY - 50.
         int targetY = jumperY - (screenHeight >> 1) + ((screenHeight >> 1) - (screenHeight >> 3)) * delta / 2000;
         cameraY = targetY;
         int maxY = (heightAt(position) * 320 >> 16) - (screenHeight >> 1);
         if (cameraY > maxY) {
            cameraY = maxY;
         }
      } else if (state < 7) {
         int targetY = jumperY - (screenHeight >> 3);
         if (cameraY < targetY) {
            cameraY = targetY;
         }
         int maxY = (heightAt(position) * 320 >> 16) - (screenHeight >> 1);
         if (cameraY > maxY) {
            cameraY = maxY;
         }
      } else {
         int targetY = jumperY - (screenHeight - (screenHeight >> 2));
         if (cameraY < targetY) {
            cameraY = targetY;
         }
      }
      // Both axes are finally clamped to the limits from loadHill.
      if (cameraY > cameraMaxY) {
         cameraY = cameraMaxY;
      }

      // Horizontally the jumper stays at most a quarter screen from the left, and the camera only
      // moves forward.
      if (jumperX > (cameraX + (screenWidth >> 2))) {
         cameraX = jumperX - (screenWidth >> 2);
      }
      if (cameraX > cameraMaxX) {
         cameraX = cameraMaxX;
      }
   }

   /**
    * The camera is updated first so every draw uses this frame's view. Painting then goes back to
    * front: background, spectators, snowbanks, ground, hill, shadow, jumper, pose, HUD and any
    * hint panel.
    */
   public void paint(Graphics g, boolean fullRender) { // fullRender is unused
      int jumperX = position * 320 >> 16;
      int jumperY = height * 320 >> 16;
      updateCamera(jumperX, jumperY);
      drawBackground(g);
      g.setClip(0, 0, SumeaSkiJump.screenWidth, SumeaSkiJump.screenHeight);
      drawSpectators(g);
      drawSnowbanks(g);
      drawGround(g);
      drawScene(g, cameraX, cameraY);

      if (state == 6 || state == 5) {
         // Shadow on the slope under the jumper: frame 31 before trackBreaks[4], 33 when more than
         // 4000 units above the surface, and 32 when closer.
         int y = (heightAt(position) * 320 >> 16) - cameraY;
         int x = (position * 320 >> 16) - cameraX;
         if (position < trackBreaks[4]) {
            SpriteSheet.drawFrame(x, y, g, 31);
         } else if (heightAt(position) > height + 4000) {
            SpriteSheet.drawFrame(x, y, g, 33);
         } else {
            SpriteSheet.drawFrame(x, y, g, 32);
         }
      }

      int acceleratedSpeed = takeoffAccel * (time - stateStartTime) >> 8;
      // The skiing sprite appears in state 2 only once speed passes half of topSpeed, and then
      // throughout states 3 and 4.
      if ((state == 2 && acceleratedSpeed > topSpeed >> 1) || state == 3 || state == 4) {
         int frame = (position >> 10) % SpriteSheet.getGroupLength(8);
         SpriteSheet.drawGroupFrame(jumperX - cameraX, jumperY - cameraY, g, 8, frame);
      }
      if (state == 5) {
         SpriteSheet.drawFrame(jumperX - cameraX, jumperY - cameraY, g, 49);
      }
      if (state == 6) {
         SpriteSheet.drawFrame(jumperX - cameraX, jumperY - cameraY, g, 48);
      }

      drawStateIcon(g, jumperX - cameraX, jumperY - cameraY);
      drawTrackPoint(0, 110, g);

      // Frame 56 marks a long hold during flight.
      if (flightType == 3 && state == 6) {
         SpriteSheet.drawFrame(screenWidth >> 1, screenHeight >> 1, g, 56);
      }
      drawHud(g);

      // The panel is drawn last on every frame and requests a full repaint.
      if (messageShowing) {
         GameState.fullRepaint = true;
         MenuView.setPosition(0);
         MenuView.draw(g);
      }
   }

   public void keyPressed(int key, int action) {
      // With a panel open, up or 2 scrolls up, down or 8 scrolls down and fire or 5 closes it;
      // otherwise any key counts as a game press.
      if (messageShowing) {
         if (!(key == Canvas.KEY_NUM2 || action == Canvas.UP)) {
            if (!(key == Canvas.KEY_NUM8 || action == Canvas.DOWN)) {
               if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
                  leftPressed = true;
               }
            } else {
               scrollDirection = 1;
            }
         } else {
            scrollDirection = -1;
            System.out.println("scroll up");
         }
      } else {
         pressAction();
      }
   }

   public void keyReleased(int key, int action) {
      releaseAction();
   }

   /**
    * Fills the screen with frame 54, tiled by its fields 2 and 3.
    */
   public void drawTiledBackground(Graphics g) {
      int stepX = SpriteSheet.getFrameField(54, 2);
      int stepY = SpriteSheet.getFrameField(54, 3);
      for (int x = 0; x < screenWidth; x += stepX) {
         for (int y = 0; y < screenHeight; y += stepY) {
            SpriteSheet.drawFrame(x, y, g, 54);
         }
      }
   }
}
