/*
 * Runs the whole game as one static state machine on a 128 x 128 full-screen canvas. run()
 * repaints about ten times a second, and paint() turns key events into pressed and released bit
 * masks before calling updateFrame. updateFrame dispatches on gameState through loading, menus,
 * race setup, the start countdown, the race and teardown. Text, sprite sheets, car specs, tracks
 * and sounds come from .pak archives read through loadRSC, openPakEntry and readPakEntry into
 * shared static tables, and sprites are drawn from a bounded cache of decoded 4444 ARGB modules.
 * During a race, updateWorld moves the Car objects and the camera, projectRoad and projectTunnels
 * project the next segments, and the scene is painted in rows 20 to 102, with the HUD in the bands
 * above and below.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every game field and helper is static, so the single instance only supplies the system callbacks
 * (paint, key events, showNotify) and the Runnable loop that drives them; any other class can read
 * or set the shared state directly.
 */
public final class RacingCanvas extends FullCanvas implements Runnable {
    /**
     * Set to the Graphics passed to paint at the start of every frame; the draw helpers use it
     * only while a paint call is running.
     */
    public static Graphics graphics;
    /**
     * Stream over the archive named by pakPath. openPakEntry opens it and leaves it at the start
     * of one entry; readShort, readColor and the loaders then read in file order, and closePak
     * sets it to null.
     */
    public static InputStream dataStream;
    // money (in thousands) needed to unlock each track/race entry
    public static int[] pointThresholds = {0, 10, 15, 22, 27, 37, 45, 55, 78, 90, 100, 110, 145, 162, 175, 190};
    // menu definitions: title, items (price in the high 16 bits, label in the low 16 bits), left
    // soft key, right soft key
    public static int[][] menus = {{11, 30, 29}, {11, 30, 11}, {11, 12, 13, 20, 16, 17, 18, 33, 11}, {45, 31, 32, 33, 11},
            {11, 48, 49, 50, 51, 33, 29}, {11, 67, 1769540, 5111877, 9502790, 33, 29},
            {11, 11, 1966091, 5242891, 9830411, 33, 29}, {11, 61, 62, 33, 29}, {11, 35, 29}, {11, 30, 29},
            {47, 31, 32, 33, 29}, {46, 31, 32, 33, 29}, {11, 149, 20, 16, 34, 18, 33, 11}, {11, 36, 11}};
    /**
     * Help-text pager for screen 9: textPage counts pages shown, textCount is the number of
     * strings in the set and textBase the index of the first string.
     */
    public static int textPage;
    public static int textCount;
    public static int textBase;
    /**
     * elapsedTime sums frame times since the race was set up. lastFrameTime and prevFrameTime are
     * the wall-clock times of the last two frames, and frameDelta is their difference in
     * milliseconds.
     */
    public static long elapsedTime;
    public static long lastFrameTime;
    public static long prevFrameTime;
    public static int frameDelta;
    /**
     * Counts paint calls since the last state or screen change. Menus redraw only on the frame
     * where it equals 1, so setting it to 1 after the increment repaints this frame and setting it
     * to 0 repaints on the next.
     */
    public static int stateTicks;
    /**
     * Milliseconds of slow motion left. While it is positive the race loop scales frame time down
     * and sets slowMotion, which hides the normal HUD and draws the slow-motion overlay instead.
     */
    public static int slowMotionTimer = 0;
    public static boolean slowMotion = false;
    /**
     * Index of the next loading stage while gameState is 1 or 2. During the start countdown it is
     * reused to remember which phase (1200, 2200, 3200, 4200 or 5200) has already played its
     * sound.
     */
    public static int progressStep;
    /**
     * Sixteen saved ints: [0] selected car, [1] track, [2] race type (-1 none, 0 quick race, 1 to
     * 4 career types), and from [4] three ints per car, at 4 + car * 3 + 0, 1 and 2, for its
     * color, engine level and tire level.
     */
    public static int[] playerState;
    /**
     * Menu data per car from CAR.pak: row 0 holds six spec values, rows 1 to 32 hold entries of
     * three values (label string, price in thousands, upgrade code) in pages of four, with a label
     * of -1 marking an empty row, and row 33 holds the paint colors.
     */
    public static int[][][] carData;
    /**
     * Cached text of the four stat lines on the car screens; setting the entries to null makes the
     * next redraw rebuild them from carData and the upgrade levels.
     */
    public static String[] menuText;
    /**
     * Eighteen race counters cleared when a race starts: count and money pairs per award kind at
     * even and odd indices, [8] and [9] the finishing bonus flag and amount, [10] and [11] the
     * restart count and the money lost to restarts, [12] the final placement and [13] the earnings
     * paid.
     */
    public static int[] stats;
    /**
     * Paint index given to the opponents, drawn at random but never equal to the player's own
     * color.
     */
    public static int opponentColor;
    /**
     * Offset of the tip string (177 + loadingTip) shown on the loading screen, or -1 for none.
     */
    public static int loadingTip;
    public static boolean isMetric;
    public static boolean soundOn;
    /**
     * Meter from 0 to 500. awardPoints fills it at three times the gain it is given, and climbing
     * past 190 or sitting at 500 makes updateRivalTimer call Car.callPolice.
     */
    public static int nitro;
    /**
     * Award progress toward the next multiplier step; awardPoints converts whole hundreds into
     * steps.
     */
    public static int levelProgress;
    public static int raceEarnings;
    /**
     * Each shown* field holds the last value drawHud painted for its item; -1 forces that item to
     * repaint.
     */
    public static int shownEarnings;
    public static int multiplier;
    public static int shownMultiplier;
    public static int shownSpeed;
    /**
     * Milliseconds the current race message has left. It keeps counting down to -3000, which
     * awardPoints uses to hold back the two lowest message ids.
     */
    public static int messageTimer;
    /**
     * String index of the race message; 149 is the idle value the race loop puts back.
     */
    public static int messageId;
    /**
     * Laps counted by spawnObjects: 0 before the start line is first passed and above 3 once the
     * race is over.
     */
    public static byte lap;
    public static byte shownLap;
    /**
     * Milliseconds since the finish condition became true; results are paid once it passes 5640.
     */
    public static long finishTimer;
    public static int lapBannerTimer;
    /**
     * Reset to -1 whenever closePak runs; loadRSC calls closePak first unless it is -1.
     */
    public static int openEntry;
    /**
     * Path whose entry table is loaded. loadRSC compares references, so passing the same string
     * literal again skips rereading the table.
     */
    public static String pakPath;
    /**
     * Entry table of the current archive. Offsets count from the end of the header, which is 2 + 4
     * * pakCount bytes long, and each size is the gap to the next entry's offset.
     */
    public static int pakCount;
    public static int[] pakOffsets;
    public static int pakHeaderSize;
    public static int[] pakSizes;
    /**
     * Maps a key code's absolute value to a bit number; the key handlers turn it into a one-bit
     * mask.
     */
    public static byte[] keyMap;
    /**
     * Tuning bytes from SPRITE1.pak: [0..5] name the two stats each upgrade page affects, [6..8]
     * the prize in hundreds for first to third place, and [19..22] a string offset from 26 per
     * track, shown on the track screen.
     */
    public static byte[] tuning;
    /**
     * Sine over 2048 steps per full turn, scaled so 1.0 is about 32768; index with & 0x7ff to
     * wrap, and add 512 for cosine.
     */
    public static short[] sinTable;
    public static int boostTime;
    /**
     * Drawn under the title and main menu; loaded in stage 5 and released when a race is set up.
     */
    public static Image promoImage = null;
    /**
     * 128 x 48 offscreen image holding the track's backdrop. It is painted once when a race loads
     * and then scrolled sideways by skyOffset; backdropDirect lets drawModule paint 4444 pixels
     * into it.
     */
    public static Image backdropImage = Image.createImage(128, 48);
    public static Graphics backdropGraphics = backdropImage.getGraphics();
    public static DirectGraphics backdropDirect = DirectUtils.getDirectGraphics(backdropGraphics);
    /**
     * Cars wrecked by the player in race type 4, counted by countWreck; the finish pays a bonus at
     * 3, 5 and 7.
     */
    public static byte wreckPoints;
    public static byte shownWreckPoints;
    public static int raceTime;
    /**
     * Zero-separated string table read by getString, normally TEXT.pak entry 0; the help screen
     * swaps in entry 1 only while it draws a page.
     */
    public static byte[] textData;
    /**
     * Camera height above the road used by projectRoad: 255 while racing, higher during the first
     * second of the countdown.
     */
    public static int cameraHeight;
    /**
     * Distance the camera sits behind the player car, in the same units as a segment's 1024 steps
     * of progress.
     */
    public static int cameraDistance;
    /**
     * Accumulated heading for the sky, wrapped to 0..5760; 5760 steps scroll the 128-pixel
     * backdrop exactly once.
     */
    public static int skyAngle;
    /**
     * Road pitch at the camera, blended between the previous and the current segment by
     * updateWorld.
     */
    public static int cameraPitch;
    /**
     * Segment holding the camera and the camera's offset into it (0 to 1023); projection starts
     * here.
     */
    public static int segmentCursor;
    public static int segmentSubOffset;
    public static int cameraLateral;
    /**
     * Camera position of the previous frame, used to work out how far the sky should turn.
     */
    public static int prevSegmentCursor;
    public static int prevSubOffset;
    /**
     * Screen row of the projection centre, where world height 0 lands at infinite depth.
     */
    public static int horizonY;
    /**
     * Header values of the loaded track; [0] selects the backdrop frame and the road texture
     * palette.
     */
    public static int[] trackHeader;
    /**
     * Sideways scroll of the backdrop in pixels, 0 to 128.
     */
    public static int skyOffset;
    /**
     * Top screen row of the backdrop, moved by road pitch and, at the start, by speed.
     */
    public static int horizonLine;
    public static int skyColor;
    public static int groundColor;
    /**
     * Road texture decoded only to build roadStrips; it is released once the strips are made.
     */
    public static short[] roadTextureSource;
    public static int roadTextureWidth;
    /**
     * Forty pre-scaled road texture rows packed end to end. stripOffsets[s] is where strip s ends,
     * so strip s starts at stripOffsets[s - 1] (0 for the first) and is 20 + 330 * s / 40 pixels
     * long.
     */
    public static short[] roadStrips;
    public static short[] stripOffsets = new short[40];
    /**
     * Half the road's width in world units, as stored in the track divided by 2.
     */
    public static int roadHalfWidth;
    public static int shoulderWidth;
    /**
     * Lane layout from loadTrack: laneCount lanes laneSpacing apart, the first centred at
     * firstLaneOffset from the road centre, inside a margin of 16% of the half width.
     */
    public static byte laneCount;
    public static int laneMargin;
    public static int laneSpacing;
    public static int firstLaneOffset;
    public static int usedLaneCount;
    public static int forwardLaneCount;
    public static int laneDirectionMask;
    public static int laneMask;
    /**
     * Per-lane countdown in milliseconds, lowered by updateWorld while traffic is on.
     */
    public static int[] laneTimers;
    /**
     * Per-segment shape read from the track: curve and pitch are raw values times 4 kept in a
     * byte, and extras are kept as read.
     */
    public static int segmentCount;
    public static byte[] segmentCurves;
    public static byte[] segmentPitches;
    public static byte[] segmentExtras;
    /**
     * Scenery definitions: each is a list of parts (color, rectangle, line or side fill) that
     * drawScenery paints when a segment's flags name it.
     */
    public static short sceneryCount;
    public static byte[] sceneryPartCounts;
    public static short[][][] sceneryParts;
    public static int[] sceneryCollisions;
    /**
     * Per object type: objectSprites holds the sprite entry and sequence until loadRoadsideSprites
     * consumes it, objectSpawns the spawn parameter and mode, and the other arrays height, scaled
     * size, half width and two flag bytes.
     */
    public static byte[][] objectSprites;
    public static byte[][] objectSpawns;
    public static int[] objectHeights;
    public static int[] objectSizes;
    public static int[] objectWidths;
    public static byte[] objectFlags;
    public static byte[] objectParamB;
    /**
     * Road object placements, type and sideways offset, selected by the low 11 bits of a segment's
     * flags.
     */
    public static short roadObjectCount;
    public static byte[] roadObjectTypes;
    public static short[] roadObjectX;
    /**
     * One 16-bit word per segment. The top nibble says what is on it (0x1000 bridge or tunnel,
     * 0x2000 wall, 0x3000 roadside object, 0x5000 scenery, 0x6000 spawned object, 0x7000 award
     * trigger), bit 0x800 mirrors it to the other side and the low 11 bits index the matching
     * table.
     */
    public static short[] segmentFlags;
    /**
     * Per projected segment, from projectRoad: segment index, camera-relative start point (segX,
     * segZ, segY) and the step to the segment's end (segDX, segDZ, segDY).
     */
    public static int projectedCount;
    public static int[] segIndex;
    public static int[] segX;
    public static int[] segZ;
    public static int[] segY;
    public static int[] segDX;
    public static int[] segDZ;
    public static int[] segDY;
    /**
     * Cars sorted onto each projected segment every frame: count, packed entry (kind in the low 12
     * bits, array index above) and progress, which orders them far to near.
     */
    public static short[] carsPerSegment;
    public static short[][] segmentCars;
    public static int[][] segmentCarDepths;
    /**
     * Highest screen row the road reached; the ground fill stops there.
     */
    public static int roadTop;
    /**
     * Screen x, y and strip index of each projected segment's near and far ends, written by
     * projectRoad and read by drawRoad.
     */
    public static int[] stripNearX;
    public static int[] stripNearY;
    public static int[] stripNearWidth;
    public static int[] stripFarX;
    public static int[] stripFarY;
    public static int[] stripFarWidth;
    /**
     * Walls stand wallOffset beyond the road edge, and each wall type has a color, width and
     * height.
     */
    public static int wallOffset;
    public static int wallCount;
    public static int[] wallColors;
    public static short[] wallWidths;
    public static short[] wallHeights;
    /**
     * Tunnel wall and roof colors for even (1) and odd (2) segments, so a tunnel draws in bands.
     */
    public static int tunnelWallColor1;
    public static int tunnelRoofColor1;
    public static int tunnelWallColor2;
    public static int tunnelRoofColor2;
    /**
     * Bridge beam color, overhang in thousandths of the road's screen width, and beam height
     * relative to tunnelHeight.
     */
    public static int bridgeColor;
    public static int bridgeWidth;
    public static int bridgeHeight;
    public static int tunnelHeight;
    /**
     * Per projected segment: 0 none, 1 bridge, 2 tunnel, with the portal's screen rectangle in the
     * four arrays that follow.
     */
    public static int[] tunnelTypes;
    public static int[] tunnelLeft;
    public static int[] tunnelRight;
    public static int[] tunnelBottom;
    public static int[] tunnelTop;
    /**
     * Player money in dollars; prices and unlock thresholds are stored in thousands.
     */
    public static int money;
    /**
     * Money at the last unlock check; isNewlyUnlocked reports thresholds crossed between this and
     * money.
     */
    public static int lastMoney;
    public static Car playerCar;
    /**
     * Car kinds as the race code uses them: 0 player, 1 opponent, 2 traffic, 3 rival, 4 road
     * object.
     */
    public static Car[] trafficCars;
    public static boolean trafficAllowed;
    public static Car rivalCar;
    public static Car[] opponents;
    public static Car[] roadObjects;
    /**
     * Next segment spawnObjects will examine; it follows the camera and wraps at segmentCount.
     */
    public static int spawnCursor;
    /**
     * Number of racers in the track's table. placement and shownPlacement are 0-based, so 0 means
     * first.
     */
    public static byte racerCount;
    public static byte placement;
    public static byte shownPlacement;
    /**
     * Milliseconds since the countdown began; the phases of state 15 are chosen from it.
     */
    public static int countdownTime;
    /**
     * Set by pauseRace. While it is set, frame time stays frozen until pauseTimer reaches 3500 ms
     * or key bit 0x80 is pressed.
     */
    public static boolean isPaused;
    public static int pauseTimer;
    /**
     * Thirty-nine animation slots. slotKinds holds the sprite drawn (0 free, -1 taken with no
     * sprite yet), and the other arrays hold the palette, sequence, frame, frame timer and whether
     * the sequence has wrapped. Slots 19 to 38 are the pool that allocSlot hands out.
     */
    public static short[] slotKinds = new short[39];
    public static boolean[] slotFinished = new boolean[39];
    public static byte[] slotPalettes = new byte[39];
    public static int[] slotReserved = new int[39];
    public static int[] slotSequence = new int[39];
    public static int[] slotFrame = new int[39];
    public static int[] slotTimer = new int[39];
    /**
     * Makes drawHud clear the screen and repaint every item on its next call.
     */
    public static boolean needRedraw = true;
    /**
     * Key bit masks: currentKeys follows key events, heldKeys is what the previous frame saw,
     * pressedKeys and releasedKeys are the edges computed in paint, and keyLatch marks keys
     * released before any frame saw them.
     */
    public static int heldKeys = 0;
    public static int pressedKeys = 0;
    public static int releasedKeys = 0;
    public static int currentKeys = 0;
    public static int keyLatch = 0;
    /**
     * Menu history stack, eight deep, of state, screen, cursor and page; menuStackPtr is -1 when
     * it is empty.
     */
    public static int[] menuStackState = new int[8];
    public static int[] menuStackScreen = new int[8];
    public static int[] menuStackCursor = new int[8];
    public static int[] menuStackSub = new int[8];
    public static int menuStackPtr = -1;
    /**
     * Current menu screen, cursor (1-based into menuItems) and page cursor; menuItems is the menus
     * row for the screen.
     */
    public static int menuScreen;
    public static int menuCursor;
    public static int subCursor;
    public static int[] menuItems;
    /**
     * Starts the menu music ten frames after arriving on the main menu.
     */
    public static boolean menuMusicPending = false;
    /**
     * Scale step for the roadside sprite being drawn: 0 full, 1 two-thirds, 2 one-third.
     */
    public static int spriteScale;
    // pi in 16.16 fixed point
    public static int fixedPi = 205887;
    /**
     * Half pi in 16.16; fixedSin folds every angle into 0..fixedHalfPi.
     */
    public static int fixedHalfPi = fixedPi >> 1;
    /**
     * Last input and result of fixedSin; asking for the same angle again returns the stored
     * result.
     */
    public static int lastAngleIn = -1;
    public static int lastAngleOut = -1;
    /**
     * Meter value at the previous check, so updateRivalTimer can see it climb past 190.
     */
    public static int prevNitro;
    /**
     * Milliseconds the meter has sat full with no rival out; reaching 10000 sends another.
     */
    public static int rivalTimer;
    /**
     * Milliseconds the rival has been out; Car.tick lets it bust the player after 1500.
     */
    public static int rivalOutTime;
    // Left or right held since keyPressTime: steers faster after 600 ms.
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static long keyPressTime;
    // The player's speed averaged over about 3 s, for the AI's parked mode.
    public static int speedSampleTime;
    public static int speedSampleCount;
    public static int speedSampleSum;
    // Sideways pull of the road's bend on the player this frame.
    public static int bendPull;
    // Hit offset against the last roadside object, scaled by speed.
    public static int impactX;
    public static int impactY;
    public static int pickupState;
    /**
     * Save record layout: byte 0 unit flag, bytes 1 to 4 money, then the 16 playerState ints, most
     * significant byte first: 1 + 4 + 64 = 69 bytes.
     */
    public static byte[] recordBytes = new byte[69];
    /**
     * Set while cheats are on; accessRecordStore then neither reads nor writes.
     */
    public static boolean saveDisabled = false;
    /**
     * Nine tone sounds from SFX.pak. lastSound is the one last started, and soundLooping chooses
     * play(0), which loops, over play(1), which plays once.
     */
    public static Sound[] sounds;
    public static boolean soundLooping;
    public static int lastSound = 0;
    /**
     * Pixel cache: up to 100 decoded modules kept in a ring starting at cacheHead, with cacheBytes
     * counting their shorts against a 12288 budget. Each cacheKeys entry packs sprite, palette,
     * scale and module into one byte each.
     */
    public static int cacheBytes = 0;
    public static int cacheHead;
    public static int cacheCount;
    /**
     * Per sprite, for each module, palette (0 to 4) and scale (0 to 2): the cache slot holding its
     * pixels, or -1. The index is module + scale * modules * 5 + palette * modules.
     */
    public static byte[][] cacheIndex = new byte[29][];
    public static int[] cacheKeys = new int[100];
    public static short[][] cacheSprites = new short[100][];
    /**
     * Decoded sprite tables, one row per sprite id from 0 to 28: module sizes, frame parts of 4
     * bytes (module, x, y, flags), animation frames of 3 bytes (frame, duration, flags), palettes,
     * and raw module pixel data with per-module offsets.
     */
    public static int[] moduleCounts = new int[29];
    public static byte[][] moduleWidths = new byte[29][];
    public static byte[][] moduleHeights = new byte[29][];
    public static byte[][] framePartCounts = new byte[29][];
    public static short[][] frameFirstPart = new short[29][];
    public static byte[][] frameParts = new byte[29][];
    public static byte[][] animFrameCounts = new byte[29][];
    public static short[][] animFirstFrame = new short[29][];
    public static byte[][] animFrames = new byte[29][];
    public static short[][][] palettes = new short[29][][];
    public static int[] paletteCounts = new int[29];
    /**
     * Palette used by the next draw; callers set it and put it back to 0.
     */
    public static int paletteIndex;
    /**
     * Pixel format code per sprite as renderSprite reads it: 1024 packs 2 bits per pixel, 5632
     * packs 4 bits, and 10225 is run-length coded.
     */
    public static short[] spriteFormats = new short[29];
    public static byte[][] moduleData = new byte[29][];
    public static short[][] moduleOffsets = new short[29][];
    /**
     * Scale steps (0 to 2) applied by drawSpritePart; scaleY also selects the cache entry.
     */
    public static int scaleX;
    public static int scaleY;
    /**
     * DirectGraphics transforms indexed by flags & 7: entries 0 to 3 are none, horizontal flip,
     * vertical flip and both; entries 4 to 7 add quarter-turn rotations.
     */
    public static int[] flipModes = new int[]{0, 8192, 16384, 24576, 270, 8282, 16474, 90};
    /**
     * Pixel copies of the title sprite's four modules in palette 1, kept so the title can still be
     * drawn after its module data is freed.
     */
    public static short[][] cachedTitle = new short[4][];
    /**
     * Result of the last measuring pass of drawText: width and height in pixels.
     */
    public static int textWidth = -1;
    public static int textHeight;
    /**
     * Character range drawText uses in place of the whole string; -1 means unset. drawWrappedText
     * sets it for each line.
     */
    public static int textStart = -1;
    public static int textEnd = -1;
    public static boolean isMeasuring = false;
    public static byte[] fontMap = null;
    /**
     * Milliseconds left in a timed race; set to 120000 when one starts.
     */
    public static long timeRemaining;
    public static boolean opponentsEnabled = true;
    public static boolean rivalEnabled = true;
    public static boolean trafficEnabled = true;
    /**
     * Set once the race objective screen has been dismissed, so it appears only once per race.
     */
    public static boolean objectiveShown;
    public static boolean raceWon;
    public static boolean timedMode;
    public static boolean timeUp;
    /**
     * Top speed and acceleration shown on the car screen after upgrades; a career race copies them
     * into the player car when it starts.
     */
    public static int displaySpeed;
    public static int displayAccel;
    /**
     * Bits set by the unlock check: 1 a track, 2 a car, 4 a part, 8 a race.
     */
    public static int unlockFlags;
    /**
     * Bit track * 4 + type - 1 is set for each career race won; 65535 means all sixteen, which
     * shows an ending message once.
     */
    public static int completedRaces;
    /**
     * True while the title artwork waits for a key.
     */
    public static boolean titleScreen;
    /**
     * Screen shake: the timer counts frames down from duration, and the offset is shakeX and
     * shakeY scaled by strength and the share of time left, flipping sign every frame.
     */
    public static int shakeDuration;
    public static int shakeTimer;
    public static int shakeX;
    public static int shakeY;
    public static int shakeSign;
    public static int shakeStrength;
    /**
     * Translation currently applied to graphics by setTranslation.
     */
    public static int translateX = 0;
    public static int translateY = 0;
    /**
     * Main state: -1 quit, 0 boot, 1 first loading, 2 reloading after a race, 4 menus, 5 quick
     * race setup, 6 to 9 race loading, 13 race teardown, 14 racing, 15 start countdown.
     */
    public static int gameState;
    /**
     * Set by showNotify; during a race it opens the pause menu on the next frame.
     */
    public static boolean resumePending;
    /**
     * True from race loading until teardown; while it is set the menus skip the title artwork.
     */
    public static boolean raceLoaded;
    public static Random random;
    /**
     * Last random value drawn by nextInt.
     */
    public static int randomValue;
    public static long frameStart;
    /**
     * 0 until the first frame of the race after the countdown, then negative. The speed term in
     * horizonLine applies only while it is not negative.
     */
    public static int startBoostTimer = 0;
    /**
     * Position reached in the cheat key sequence.
     */
    public static int cheatStep;
    public static boolean cheatsEnabled;
    /**
     * Text palette per stat line on the car screens: 4 for an improvement, 1 for a loss, 0
     * unchanged.
     */
    public static int[] statColors = new int[4];
    /**
     * Direct drawing targets. directGraphics is normally the screen, but it is pointed at the
     * backdrop image while the backdrop is painted.
     */
    public static DirectGraphics screenDirect = null;
    public static DirectGraphics directGraphics = null;

    /**
     * Starts a pause only when none is running, so a repeated call keeps the pause timer going.
     * The race loop then holds frame time at 0 until 3500 ms pass or key bit 0x80 is pressed, and
     * respawns the player. Clearing startBoostTimer makes the start-of-race gear reset run again.
     */
    public static void pauseRace(byte reason) {
        if (!isPaused) {
            isPaused = true;
            pauseTimer = 0;
            startBoostTimer = 0;
        }
    }

    /**
     * Reserves an animation slot and clears its state. With a negative slot it takes the first
     * free slot from 19 to 38. Marking the slot -1 makes later searches skip it, and drawing
     * ignores it until a sprite is assigned.
     */
    public static int allocSlot(int slot) {
        if (slot < 0) {
            for (int i = 19; i < 39; i++) {
                if (slotKinds[i] == 0) {
                    slot = i;
                    break;
                }
            }
        }
        slotKinds[slot] = -1;
        slotPalettes[slot] = 0;
        slotFinished[slot] = false;
        slotPalettes[slot] = 0;
        slotReserved[slot] = 0;
        slotSequence[slot] = 0;
        slotFrame[slot] = 0;
        slotTimer[slot] = 0;
        return slot;
    }

    /**
     * Draws a slot's current frame at full size and advances its animation by one tick.
     */
    public static void animateSprite(int slot, int x, int y) {
        advanceSprite(slot, x, y, 0, 0);
    }

    /**
     * Draws the slot's current frame with the given scale step and flip flags, then counts one
     * tick. A frame's duration is counted in calls, not milliseconds, and a duration of 0 holds
     * the frame forever. Example: with duration 2 and three frames the slot shows 0, 0, 1, 1, 2,
     * 2, then wraps to 0 and sets slotFinished. Slots whose kind is outside 0 to 28 are left
     * untouched.
     */
    private static void advanceSprite(int slot, int x, int y, int scale, int flags) {
        if (slotKinds[slot] >= 0 && slotKinds[slot] < 29) {
            // scaleX, scaleY and paletteIndex are shared by the draw helpers, so they are set only
            // for this draw and reset right after it.
            paletteIndex = slotPalettes[slot];
            scaleX = scale;
            scaleY = scale;
            drawSpriteFrame(slotKinds[slot], slotSequence[slot], slotFrame[slot], x, y, flags);
            scaleX = 0;
            scaleY = 0;
            paletteIndex = 0;
            slotTimer[slot]++;
            int duration;
            if ((duration = getFrameDuration(slotKinds[slot], slotSequence[slot], slotFrame[slot])) != 0
                    && duration <= slotTimer[slot]) {
                slotTimer[slot] = 0;
                // The wrap returns before the increment, so slotFinished marks the frame on which
                // the sequence starts over.
                if (slotFrame[slot] + 1 >= (animFrameCounts[slotKinds[slot]][slotSequence[slot]] & 0xff)) {
                    slotFrame[slot] = 0;
                    slotFinished[slot] = true;
                    return;
                }
                slotFrame[slot]++;
            }
        }
    }

    /**
     * Changing the sequence restarts it at frame 0; setting the same sequence again leaves it
     * running, so this can be called every frame.
     */
    public static void setSpriteSequence(int slot, int sequence) {
        if (slotSequence[slot] != sequence) {
            slotSequence[slot] = sequence;
            slotFinished[slot] = false;
            slotFrame[slot] = 0;
            slotTimer[slot] = 0;
        }
    }

    /**
     * Jumps to a frame and restarts its timer without touching the sequence or the finished flag.
     */
    public static void setSpriteFrame(int slot, int frame) {
        slotTimer[slot] = 0;
        slotFrame[slot] = frame;
    }

    /**
     * Repaints the race HUD items whose value differs from its shown copy. needRedraw clears the
     * screen and sets every shown copy to -1, so every item repaints; the race loop sets
     * needRedraw each frame. The fill color chosen first is used for every background clear that
     * follows.
     */
    private static void drawHud() {
        graphics.translate(0, 0);
        graphics.setClip(0, 0, 128, 128);
        if (isPaused) {
            // While paused the whole screen is filled with the pause color.
            graphics.setColor(9570569);
            graphics.fillRect(0, 0, 128, 128);
        } else {
            graphics.setColor(0);
        }
        if (needRedraw) {
            graphics.fillRect(0, 0, 128, 128);
            if (gameState == 14) {
                drawModule((short) 17, 1, 2, 121, 0, 0, 0);
            }
            shownMultiplier = -1;
            shownEarnings = -1;
            shownPlacement = -1;
            shownLap = -1;
            shownSpeed = -1;
            shownWreckPoints = -1;
            needRedraw = false;
        }
        int raceType = playerState[2];
        int activeRacers = 0;
        // Racers with Car.slotStats[i][4] > 0 are still in the race. The total shown adds one for
        // the player.
        for (int i = 0; i < racerCount; i++) {
            if (Car.slotStats[i][4] > 0) {
                activeRacers++;
            }
        }
        // Race type 2 shows no earnings; type 4 shifts the text right to make room for its points.
        if (raceEarnings != shownEarnings && playerState[2] != 2) {
            graphics.fillRect(36, 11, 36, 8);
            drawText("" + raceEarnings + "$", 35 + (raceType == 4 ? 5 : 0), 11, 24);
            shownEarnings = raceEarnings;
        }
        // Type 4 shows wreck points where the position would be. The position reads placement + 1
        // over the racers still in plus the player: placement 0 with 3 racers still in shows 1/4.
        if (raceType == 4) {
            if (shownWreckPoints != wreckPoints) {
                drawText(wreckPoints + " PTS", 5, 2, 20);
                shownWreckPoints = wreckPoints;
            }
        } else if (placement != shownPlacement) {
            graphics.fillRect(5, 2, 30, 8);
            drawText("" + (placement + 1) + "/" + (activeRacers + 1), 5, 2, 20);
            shownPlacement = placement;
        }
        // Lap 0, before the line, reads as lap 1. Type 1 always shows 1/1, type 2 shows no lap,
        // and laps above 3 are not drawn.
        if (lap != shownLap && lap <= 3) {
            if (raceType != 2) {
                String lapText = raceType == 1 ? "1/1" : (lap == 0 ? 1 : lap) + "/3";
                drawText(getString(40) + lapText, 46, 2, 20);
            }
            shownLap = lap;
        }
        // Timed races draw over the top line with the lap label and the time left as
        // minutes:seconds, clamped at 0: 75500 ms shows 1:15.
        if (timedMode) {
            long seconds;
            if ((seconds = timeRemaining / 1000L) < 0L) {
                seconds = 0L;
            }
            int secs = (int) (seconds % 60L);
            int minutes = (int) (seconds / 60L);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 8);
            drawText(getString(40) + " 1/1  " + minutes + ":" + (secs < 10 ? "0" : "") + secs, 12, 2, 20);
        }
        // The nitro label is drawn in palette 2, flashing to palette 1 every 8 frames when the
        // meter is full, then redrawn in palette 3 clipped to the filled share: nitro 250 over a
        // 40-pixel label fills 20 pixels.
        if (!timedMode) {
            paletteIndex = 2;
            if (nitro == 500 && (stateTicks >> 3 & 1) == 0) {
                paletteIndex = 1;
            }
            int labelX = 40 + (raceType == 4 ? 5 : 0);
            String label;
            drawText(label = getString(39), labelX, 11, 20);
            paletteIndex = 0;
            int filled;
            if (nitro != 500 && (filled = nitro * getTextWidth(label) / 500) > 0) {
                paletteIndex = 3;
                graphics.setClip(labelX, 11, filled, 20);
                drawText(label, labelX, 11, 20);
                paletteIndex = 0;
            }
        }
        // The multiplier bar fills 11 pixels per step plus a share of the next step: multiplier 3
        // with progress 50 gives 33 + 5 = 38 pixels.
        if (multiplier != shownMultiplier) {
            graphics.setClip(0, 0, 128, 128);
            graphics.fillRect(11, 118, 50, 11);
            drawText("" + multiplier, 11, 118, 20);
            setSpriteSequence(12, 0);
            animateSprite(12, 22, 118);
            int barWidth;
            if ((barWidth = multiplier * 88 / 8 + levelProgress * 88 / 8 / 100) != 0) {
                graphics.setClip(22, 118, barWidth, 8);
                setSpriteSequence(12, 2);
                animateSprite(12, 22, 118);
            }
            shownMultiplier = multiplier;
        }
        graphics.setClip(0, 0, 128, 128);
        // Speed converts to km/h by 72 / 2560 and to mph by 44 / 2560: speed 1280 shows 36 or 22.
        if (playerCar.speed != shownSpeed) {
            graphics.fillRect(78, 106, 45, 8);
            drawText("" + playerCar.speed * (isMetric ? 36 : 22) * 2 / 2560 + getString(isMetric ? 24 : 25), 123, 114,
                    40);
            shownSpeed = playerCar.speed;
        }
    }

    /**
     * Stores the single key bit for this code, replacing any other. Codes outside keyMap throw and
     * are ignored, and a negative code shares the entry of its positive value.
     */
    public final void keyPressed(int keyCode) {
        try {
            currentKeys = 1 << keyMap[Math.abs(keyCode)];
        } catch (Exception e) {
        }
    }

    /**
     * A repeat is treated as a fresh press.
     */
    public final void keyRepeated(int keyCode) {
        try {
            currentKeys = 1 << keyMap[Math.abs(keyCode)];
        } catch (Exception e) {
        }
    }

    /**
     * A key already seen by a frame is cleared at once. A key pressed and released between two
     * frames stays in currentKeys and is latched, so paint reports it as pressed for one frame and
     * then clears currentKeys.
     */
    public final void keyReleased(int keyCode) {
        try {
            int bit = 1 << keyMap[Math.abs(keyCode)];
            if ((heldKeys & bit) != 0) {
                currentKeys &= ~bit;
                return;
            }
            keyLatch |= bit;
        } catch (Exception e) {
        }
    }

    /**
     * Forgets held, pressed and current keys so the next frame sees no edges; keyLatch and
     * releasedKeys are left as they are.
     */
    public static void resetInput() {
        heldKeys = 0;
        pressedKeys = 0;
        currentKeys = 0;
    }

    /**
     * Reads one car record from CAR.pak. It fills five accelTable entries (signed, scaled by 128),
     * five gearTable entries and the specs. With applyUpgrades, the player's two upgrade levels
     * add percentages from the record's upgrade table. A read error leaves the car partly filled.
     */
    private static void loadCar(int entry, Car car, boolean applyUpgrades) {
        // The archive table is reread only when a different archive was last used.
        loadRSC("/CAR.pak");
        openPakEntry(entry);
        // spawn resets the car before its tables are refilled.
        car.spawn(0, 0);
        try {
            // The first two bytes of the record are skipped.
            dataStream.read();
            dataStream.read();
            for (int i = 0; i <= 4; i++) {
                int value;
                // Bytes above 127 are negative: 200 gives -56, which is stored as -56 << 7 =
                // -7168.
                if ((value = dataStream.read() & 0xff) > 127) {
                    value = -(256 - value);
                }
                car.accelTable[i] = value << 7;
            }
            for (int i = 0; i <= 4; i++) {
                int value = dataStream.read() & 0xff;
                // Gear speeds are scaled by 2560 / 36 with rounding: 180 becomes (460800 + 36) /
                // 36 = 12801.
                car.gearTable[i] = (value * 2560 + 36) / 36;
            }
            car.stats = new short[12];
            // Specs are scaled as they are read: times 10, times 100 * 2 / 3, times 10 * 2 / 3, or
            // kept, depending on the index.
            car.stats[0] = (short) ((dataStream.read() & 0xff) * 10);
            car.stats[1] = (short) ((dataStream.read() & 0xff) * 10);
            car.stats[2] = (short) ((dataStream.read() & 0xff) * 100 * 2 / 3);
            car.stats[3] = (short) ((dataStream.read() & 0xff) * 100 * 2 / 3);
            car.stats[4] = (short) (dataStream.read() & 0xff);
            car.stats[5] = (short) ((dataStream.read() & 0xff) * 10 * 2 / 3);
            car.stats[6] = (short) ((dataStream.read() & 0xff) * 10 * 2 / 3);
            car.stats[7] = (short) (dataStream.read() & 0xff);
            car.stats[8] = (short) (dataStream.read() & 0xff);
            car.stats[9] = (short) (dataStream.read() & 0xff);
            car.stats[10] = (short) (dataStream.read() & 0xff);
            car.stats[11] = (short) (dataStream.read() & 0xff);
            // After 9 more bytes the upgrade block starts: 72 bytes and then 60 shorts, so a car
            // loaded without upgrades skips 72 + 120 = 192 bytes.
            dataStream.skip(9L);
            if (!applyUpgrades) {
                dataStream.skip(192L);
                return;
            }
            // Percent bonuses are taken from speedCopy and accelCopy, the tables as read before
            // upgrades, so the two upgrade bonuses add rather than compound.
            short[] specsCopy = new short[car.stats.length];
            System.arraycopy(car.stats, 0, specsCopy, 0, specsCopy.length);
            int[] accelCopy = new int[car.accelTable.length];
            System.arraycopy(car.accelTable, 0, accelCopy, 0, accelCopy.length);
            int[] speedCopy = new int[car.gearTable.length];
            System.arraycopy(car.gearTable, 0, speedCopy, 0, speedCopy.length);
            dataStream.skip(72L);
            short[] upgrades = new short[60];
            for (int i = 0; i < 60; i++) {
                upgrades[i] = readShort();
            }
            // Levels are read for playerState[0]'s car whatever entry was loaded; the only call
            // with upgrades loads the player car.
            int engineLevel = playerState[4 + playerState[0] * 3 + 1];
            short engineUpgrade;
            // Each level has three shorts, and the third holds the upgrade type in its high byte
            // and the percent in its low byte. Engine levels start at row 0 and tire levels at row
            // 12, and level 0 applies nothing.
            int engineType = ((engineUpgrade = upgrades[0 + engineLevel * 3 + 2]) & 0xff00) >> 8;
            int engineAmount = engineUpgrade & 0xff;
            if (engineLevel > 0) {
                applyUpgrade(car, engineType, engineAmount, speedCopy, accelCopy);
            }
            int tireLevel = playerState[4 + playerState[0] * 3 + 2];
            short tireUpgrade;
            int tireType = ((tireUpgrade = upgrades[12 + tireLevel * 3 + 2]) & 0xff00) >> 8;
            int tireAmount = tireUpgrade & 0xff;
            if (tireLevel > 0) {
                applyUpgrade(car, tireType, tireAmount, speedCopy, accelCopy);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Raises gear speeds 1 to 4 by a percent of the values read before upgrades; entry 0 stays as
     * it is. Example: base 12801 at 5% adds 640.
     */
    private static void applySpeedUpgrade(Car car, int percent, int[] base) {
        car.gearTable[1] += base[1] * percent / 100;
        car.gearTable[2] += base[2] * percent / 100;
        car.gearTable[3] += base[3] * percent / 100;
        car.gearTable[4] += base[4] * percent / 100;
    }

    /**
     * Only acceleration entry 1 changes; a negative percent lowers it.
     */
    private static void applyAccelUpgrade(Car car, int percent, int[] base) {
        car.accelTable[1] += base[1] * percent / 100;
    }

    /**
     * Types 2, 5 and 6 change the car here: 2 raises speed, 5 raises speed and acceleration, and 6
     * raises speed and lowers acceleration by the same percent. Other types are ignored here.
     */
    private static void applyUpgrade(Car car, int type, int percent, int[] base, int[] accelBase) {
        switch (type) {
            case 2:
                applySpeedUpgrade(car, percent, base);
                return;
            case 5:
                applySpeedUpgrade(car, percent, base);
                applyAccelUpgrade(car, percent, accelBase);
                return;
            case 6:
                applySpeedUpgrade(car, percent, base);
                applyAccelUpgrade(car, -percent, accelBase);
                return;
            default:
                return;
        }
    }

    /**
     * Reads one SPRITE1.pak entry whole, closes the archive and decodes the entry into the tables
     * for the given sprite id; the return value is always 1.
     */
    private static int loadSpriteSheet(int entry, int sprite) {
        loadRSC("/SPRITE1.pak");
        byte[] data = readPakEntry(entry);
        closePak();
        decodeSprite((short) sprite, data);
        System.gc();
        return 1;
    }

    /**
     * Frees a sprite's tables and empties the whole pixel cache rather than only this sprite's
     * entries. Entries of other sprites are marked -1 in their index so they are decoded again on
     * next use. Sprite 0, the font drawn by drawText, is never freed here.
     */
    private static void unloadSprite(int sprite) {
        if (sprite == 0) {
            return;
        }
        moduleWidths[sprite] = null;
        moduleHeights[sprite] = null;
        framePartCounts[sprite] = null;
        frameFirstPart[sprite] = null;
        frameParts[sprite] = null;
        animFrameCounts[sprite] = null;
        animFirstFrame[sprite] = null;
        animFrames[sprite] = null;
        palettes[sprite] = null;
        moduleData[sprite] = null;
        moduleOffsets[sprite] = null;
        cacheIndex[sprite] = null;
        cacheBytes = 0;
        // For entries of other sprites, all 15 palette and scale combinations of the entry's
        // module are unmarked, which covers the one the entry used.
        for (int i = 0; i < cacheCount; i++) {
            int index = (cacheHead + i) % 100;
            int owner;
            if ((owner = cacheKeys[index] & 0xff) != sprite) {
                int module = cacheKeys[index] >> 24 & 0xff;
                if (moduleWidths[owner] != null) {
                    for (int row = 0; row < 3; row++) {
                        for (int column = 0; column < 5; column++) {
                            cacheIndex[owner][module + row * moduleCounts[owner] * 5 + column * moduleCounts[owner]] = -1;
                        }
                    }
                }
            }
            cacheSprites[index] = null;
        }
        cacheHead = 0;
        cacheCount = 0;
    }

    /**
     * Runs one loading step chosen by progressStep; step 1 and any step above 5 do nothing. When
     * gameState is 1, step 0 also loads the font, key map and tuning, which then stay loaded
     * across races.
     */
    private static void loadStage(int stage) {
        switch (stage) {
            case 0:
                if (gameState == 1) {
                    loadSpriteSheet(4, 0);
                    loadRSC("/SPRITE1.pak");
                    fontMap = readPakEntry(19);
                    keyMap = readPakEntry(20);
                    tuning = readPakEntry(21);
                    // These three bytes set the place prizes to 5000, 3000 and 1000 once
                    // multiplied by 100.
                    tuning[6] = 50;
                    tuning[7] = 30;
                    tuning[8] = 10;
                    closePak();
                }
                loadRSC("/TEXT.pak");
                textData = readPakEntry(0);
                closePak();
                loadSpriteSheet(8, 17);
                slotKinds[4] = 17;
                return;
            case 2:
                // Fills 2048 entries per turn from fixedSin, halved from 16.16 to about 15 bits.
                sinTable = new short[2048];
                for (int i = 0; i < 2048; i++) {
                    int angle = i * fixedPi * 2 / 2048;
                    sinTable[i] = (short) (fixedSin(angle) >> 1);
                }
                loadSpriteSheet(0, 23);
                return;
            case 3:
                // Car previews: sprites 12 to 15 in slots 0 to 3, one per car.
                for (int i = 0; i < 4; i++) {
                    loadSpriteSheet(9 + i, 12 + i);
                    allocSlot(0 + i);
                    slotKinds[0 + i] = (short) (12 + i);
                }
                break;
            case 4:
                loadCarStats();
                return;
            case 5:
                try {
                    if (moduleData[28] == null) {
                        loadSpriteSheet(22, 28);
                    }
                    // A missing image leaves promoImage as it was and ends the step.
                    promoImage = Image.createImage("/c7.png");
                    return;
                } catch (Exception e) {
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Frees the menu car previews and carData; race setup calls it, and the reload after a race
     * builds them again in stages 3 and 4.
     */
    private static void unloadMenuCars() {
        for (int i = 0; i < 4; i++) {
            unloadSprite(slotKinds[0 + i]);
            slotKinds[0 + i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < carData[i].length; j++) {
                carData[i][j] = null;
            }
            carData[i] = null;
        }
        carData = null;
        System.gc();
    }

    /**
     * Builds carData for the four cars from the menu part of each CAR.pak record, after 24 skipped
     * bytes: six spec values, 32 rows of three shorts, then a count byte and that many colors.
     */
    private static void loadCarStats() {
        carData = new int[4][][];
        loadRSC("/CAR.pak");
        for (int car = 0; car < 4; car++) {
            carData[car] = new int[34][];
            openPakEntry(car);
            try {
                dataStream.skip(24L);
                carData[car][0] = new int[6];
                carData[car][0][0] = readShort();
                carData[car][0][1] = dataStream.read() & 0xff;
                carData[car][0][2] = dataStream.read() & 0xff;
                carData[car][0][3] = dataStream.read() & 0xff;
                carData[car][0][4] = readShort();
                carData[car][0][5] = readShort();
                for (int part = 1; part < 33; part++) {
                    carData[car][part] = new int[3];
                    for (int value = 0; value < 3; value++) {
                        carData[car][part][value] = readShort();
                    }
                }
                int colorCount = dataStream.read();
                carData[car][33] = new int[colorCount];
                for (int i = 0; i < colorCount; i++) {
                    carData[car][33][i] = readColor();
                }
            } catch (Exception e) {
            }
        }
        closePak();
    }

    /**
     * On menus ending in the select soft key (33), the left label becomes 11 when the highlighted
     * car, part or race costs more than money; selectMenuItem refuses such a selection.
     */
    private static void drawSoftKeys(int left, int right) {
        if (gameState == 4 && menuItems[menuItems.length - 2] == 33 && ((menuItems[menuCursor] >> 16) * 1000 > money
                && menuScreen != 6 || menuScreen == 6 && (menuItems[subCursor + 1] >> 16) * 1000 > money
                || menuScreen == 4 && pointThresholds[playerState[1] * 4 + menuCursor - 1] * 1000 > money)) {
            left = 11;
        }
        drawText(getString(left), 7, 126, 36);
        drawText(getString(right), 121, 126, 40);
    }

    /**
     * Saves the current state and screen so popMenu can return to them, then moves the cursor to
     * the first item. The stack has eight levels.
     */
    private static void pushMenu() {
        menuStackPtr++;
        menuStackState[menuStackPtr] = gameState;
        menuStackScreen[menuStackPtr] = menuScreen;
        menuStackCursor[menuStackPtr] = menuCursor;
        menuStackSub[menuStackPtr] = subCursor;
        menuCursor = 1;
        stateTicks = 0;
    }

    /**
     * Restores the top saved state and, when a screen was saved, that screen with its cursor and
     * page; an empty stack is ignored.
     */
    private static void popMenu() {
        if (menuStackPtr <= -1) {
            return;
        }
        gameState = menuStackState[menuStackPtr];
        if (menuStackScreen[menuStackPtr] >= 0) {
            setScreen(menuStackScreen[menuStackPtr], menuStackCursor[menuStackPtr]);
            subCursor = menuStackSub[menuStackPtr];
        }
        menuStackPtr--;
        stateTicks = 0;
    }

    /**
     * Labels 19 and 20 show their current setting after the name: unit string 24 or 25 and sound
     * string 22 or 23.
     */
    private static String getMenuLabel(int label) {
        if (label == 19) {
            return getString(19) + " " + getString(24 + (isMetric ? 0 : 1));
        }
        if (label == 20) {
            return getString(20) + " " + getString(22 + (soundOn ? 1 : 0));
        }
        return getString(label);
    }

    /**
     * Switches screen and resets cursor state. A change caused by key bit 0x200 or 0x80 plays
     * sound 7, except when leaving screen 3 or entering screen 12. Screens 6 and 8 put the cursor
     * on the car's current color.
     */
    private static void setScreen(int screen, int cursor) {
        if (((pressedKeys & 0x200) != 0 || (pressedKeys & 0x80) != 0) && menuScreen != 3 && screen != 12) {
            stopSounds();
            playSound(7);
        }
        stateTicks = 0;
        menuScreen = screen;
        menuCursor = cursor;
        subCursor = 0;
        textPage = 0;
        int level;
        if (menuScreen == 6) {
            level = playerState[4 + playerState[0] * 3 + 0];
            menuCursor = level + 1;
        } else if (menuScreen == 8) {
            level = playerState[4 + playerState[0] * 3 + 0] & 0xff;
            menuCursor = level + 1;
        }
        menuMusicPending = true;
        menuItems = menus[screen];
    }

    /**
     * Draws the item list centred on y, with a row height of font height + 5 and the title, item
     * 0, above it unless it is 11. Items costing more than money show their price in place of the
     * label; on screen 4 the race's pointThresholds value is the price. A label of 11 ends the
     * list. Example: item 1769540 is 27 << 16 | 68, label 68 priced at 27000$.
     */
    private static void drawMenuList(int y) {
        int top = y - (menuItems.length - 3) * (moduleHeights[0][0] + 5) / 2;
        if ((menuItems[0] & 0xffff) != 11) {
            top += 10;
            paletteIndex = 0;
            drawWrappedText(getMenuLabel(menuItems[0] & 0xffff), 64, top - 20, 17);
            paletteIndex = 0;
        }
        int listTop = top - (moduleHeights[0][0] + 5 - 3);
        int row = 1;
        for (int i = 1; i <= menuItems.length - 3; i++) {
            int item;
            if (((item = menuItems[i]) & 0xffff) == 11) {
                return;
            }
            String label = menuScreen == 4 && pointThresholds[playerState[1] * 4 + i - 1] * 1000 > money
                    ? getString(41) + pointThresholds[playerState[1] * 4 + i - 1] * 1000 + "$"
                    : (item >> 16) * 1000 > money
                    ? getString(41) + (item >> 16) * 1000 + "$"
                    : getMenuLabel(item & 0xffff);
            if (menuCursor == i) {
                setSpriteSequence(4, 1);
                // The cursor sprite sits left of the centred label, estimating 6 pixels per
                // character.
                animateSprite(4, (128 - label.length() * 6) / 2 - 5 + 2,
                        listTop + row * (moduleHeights[0][0] + 5) + (moduleHeights[0][0] + 5) / 3 - 1);
                paletteIndex = 3;
            }
            drawText(label, 64, listTop + row * (moduleHeights[0][0] + 5), 17);
            paletteIndex = 0;
            row++;
        }
    }

    /**
     * Handles one frame of menu keys. Bits 2 and 4 move the cursor back and forward with wrap,
     * bits 8 and 16 change the page, bit 0x200 acts as the left soft key, 0x100 as the right soft
     * key, and 0x80 selects the highlighted item. Any cursor or page move clears menuText so the
     * stats are rebuilt.
     */
    private static void handleMenuInput() {
        int pageCount = 0;
        int itemCount;
        switch (menuScreen) {
            case 6:
                // Screen 6 counts up to four colors of the car, and its pages are the four cars.
                // Screen 8 counts the filled rows of the current page, and its three pages are
                // colors and two part groups.
                for (itemCount = 0; itemCount < 4 && carData[playerState[0]][1 + itemCount][0] != -1; itemCount++) {
                }
                pageCount = 4;
                break;
            case 8:
                for (itemCount = 0; itemCount < 4
                        && carData[playerState[0]][subCursor * 4 + 1 + itemCount][0] != -1; itemCount++) {
                }
                pageCount = 3;
                break;
            // Screen 13 has two result pages and falls through to use the menu's item count.
            case 13:
                pageCount = 2;
            default:
                itemCount = menuItems.length - 3;
                break;
        }
        if ((pressedKeys & 6) != 0) {
            stateTicks = 1;
            playSound(-1);
            int previous = menuCursor;
            if ((pressedKeys & 2) != 0) {
                menuCursor--;
                if (menuCursor <= 0) {
                    menuCursor = itemCount;
                }
            } else {
                menuCursor++;
                if (menuCursor > itemCount) {
                    menuCursor = 1;
                }
            }
            // A move onto a part that costs more than money is undone.
            if (menuScreen == 8 && 1000 * carData[playerState[0]][subCursor * 4 + 1 + menuCursor - 1][1] != -1
                    && 1000 * carData[playerState[0]][subCursor * 4 + 1 + menuCursor - 1][1] > money) {
                menuCursor = previous;
                return;
            }
            for (int i = 0; i < menuText.length; i++) {
                menuText[i] = null;
            }
        } else if ((pressedKeys & 0x18) != 0) {
            playSound(-1);
            stateTicks = 1;
            if (menuScreen != 9) {
                if ((pressedKeys & 8) != 0) {
                    // Paging on screen 8 skips pages whose first row is empty.
                    do {
                        subCursor--;
                        if (subCursor < 0) {
                            subCursor = pageCount - 1;
                        }
                    } while (menuScreen == 8 && carData[playerState[0]][subCursor * 4 + 1 + 0][0] == -1);
                } else {
                    do {
                        subCursor++;
                        if (subCursor >= pageCount) {
                            subCursor = 0;
                        }
                    } while (menuScreen == 8 && carData[playerState[0]][subCursor * 4 + 1 + 0][0] == -1);
                }
                // On screen 8 the cursor jumps to the level owned on the new page; on screen 6
                // paging switches the selected car.
                if (menuScreen == 8) {
                    menuCursor = (playerState[4 + playerState[0] * 3 + 0 + subCursor] & 0xff) + 1;
                } else if (menuScreen == 6) {
                    playerState[0] = subCursor;
                    menuCursor = playerState[4 + playerState[0] * 3 + 0] + 1;
                }
            }
            for (int i = 0; i < menuText.length; i++) {
                menuText[i] = null;
            }
        }
        int[] items;
        int index;
        // The left soft key turns the page on the help screen. Elsewhere it is ignored on text
        // pages after the first, and on screen 6 for a car the player cannot afford.
        if ((pressedKeys & 0x200) != 0) {
            if (menuScreen == 9) {
                stateTicks = 0;
                textPage++;
                return;
            }
            if (textPage != 0 || (menuScreen != 6 || (menuItems[subCursor + 1] >> 16) * 1000 > money) && menuScreen == 6) {
                return;
            }
            items = menuItems;
            index = menuItems.length - 2;
        } else if ((pressedKeys & 0x100) != 0) {
            // Leaving the car or tuning screen by the right soft key saves the choices made there.
            if (menuScreen == 6 || menuScreen == 8) {
                accessRecordStore(1);
            }
            items = menuItems;
            index = menuItems.length - 1;
        } else {
            if ((pressedKeys & 0x80) == 0) {
                return;
            }
            // Selecting an affordable car on screen 6 opens screen 7 directly; screen 8 has no
            // selection.
            if (menuScreen == 6 && (menuItems[subCursor + 1] >> 16) * 1000 <= money) {
                pushMenu();
                setScreen(7, 1);
                return;
            }
            if (menuScreen == 8) {
                return;
            }
            items = menuItems;
            index = menuCursor;
        }
        selectMenuItem(items[index]);
    }

    /**
     * Acts on one menu item value whose high 16 bits are a price in thousands and whose low 16
     * bits are the label. Empty items, unaffordable items and, on screen 4, races below their
     * threshold (except label 29) are ignored. Only labels 31 and 32, the answers on yes/no
     * screens, reach the second switch.
     */
    private static void selectMenuItem(int item) {
        if ((item & 0xffff) == 11) {
            return;
        }
        if (menuScreen == 4 && pointThresholds[playerState[1] * 4 + menuCursor - 1] * 1000 > money && item != 29) {
            return;
        }
        if ((item >> 16) * 1000 > money) {
            return;
        }
        int label;
        switch (label = item & 0xffff) {
            // Quick race: state 5 picks the car and track at random.
            case 12:
                stopSounds();
                playerState[2] = 0;
                gameState = 5;
                return;
            case 13:
                pushMenu();
                setScreen(5, 1);
                return;
            case 16:
                textBase = 37;
                textCount = 8;
                textPage = 0;
                pushMenu();
                setScreen(9, 1);
                return;
            case 17:
                textBase = 0;
                textCount = 37;
                textPage = 0;
                pushMenu();
                setScreen(9, 1);
                return;
            case 18:
                pushMenu();
                setScreen(10, 2);
                return;
            case 19:
                stateTicks = 0;
                // Toggling units saves at once; toggling sound stops every sound or starts sound
                // 7.
                isMetric = !isMetric;
                accessRecordStore(1);
                return;
            case 20:
                stateTicks = 0;
                soundOn = !soundOn;
                if (!soundOn) {
                    stopSounds();
                    return;
                }
                playSound(7);
                return;
            case 29:
                popMenu();
                return;
            case 31:
                // Label 31 on screen 10 saves and ends the program loop; on screen 11 it drops the
                // menu stack and tears the race down.
                switch (menuScreen) {
                    case 10:
                        accessRecordStore(1);
                        gameState = -1;
                        return;
                    case 11:
                        menuStackPtr = -1;
                        playerState[2] = -1;
                        gameState = 13;
                        return;
                    default:
                        break;
                }
                break;
            case 32:
                break;
            case 33:
                // On screen 6 this confirms the car on the current page; elsewhere it selects the
                // highlighted item.
                if (menuScreen == 6) {
                    playerState[0] = subCursor;
                    pushMenu();
                    setScreen(7, 1);
                    return;
                }
                selectMenuItem(menuItems[menuCursor]);
                return;
            case 34:
                pushMenu();
                setScreen(11, 2);
                return;
            case 35:
            // Starts race loading; the tuning screen saves and is popped first. loadingTip is
            // track * 4 + type - 1, so track 1 with type 2 shows tip string 177 + 5.
            case 62:
                stopSounds();
                unloadMenuCars();
                if (menuScreen == 8) {
                    accessRecordStore(1);
                }
                if (menuScreen == 8) {
                    popMenu();
                }
                loadingTip = playerState[1] * 4 + playerState[2] - 1;
                drawSoftKeys(11, 11);
                drawLoadingScreen(0, 4);
                gameState = 6;
                return;
            case 36:
                // After results, a career race pops three saved menus, while a quick race returns
                // to the main menu. Input is cleared so the key that closed the results does
                // nothing more.
                progressStep = 0;
                if (playerState[2] != 0) {
                    popMenu();
                    popMenu();
                    popMenu();
                } else {
                    menuStackPtr = -1;
                    setScreen(2, 1);
                }
                playerState[2] = -1;
                objectiveShown = false;
                heldKeys = 0;
                currentKeys = 0;
                pressedKeys = 0;
                return;
            case 48:
            case 49:
            case 50:
            case 51:
                // Race types 1 to 4 follow the cursor; the car screen opens on the saved car and
                // its color.
                playerState[2] = menuCursor;
                pushMenu();
                setScreen(6, 1);
                subCursor = playerState[0];
                menuCursor = playerState[4 + playerState[0] * 3 + 0] + 1;
                return;
            case 61:
                pushMenu();
                setScreen(8, 1);
                menuCursor = playerState[4 + playerState[0] * 3 + 0] + 1;
                return;
            case 67:
            case 68:
            case 69:
            case 70:
                // Tracks 0 to 3 follow the cursor.
                playerState[1] = menuCursor - 1;
                pushMenu();
                setScreen(4, 1);
                return;
            case 149:
                // Resuming from the pause menu redraws the HUD and returns to the race state saved
                // by pushMenu.
                resumePending = false;
                needRedraw = true;
                popMenu();
                return;
            default:
                return;
        }
        switch (menuScreen) {
            case 3:
                // On screen 3, label 31 turns sound on and 32 turns it off, and the title artwork
                // is shown next.
                soundOn = label == 31;
                titleScreen = true;
                resetInput();
                break;
            case 10:
            case 11:
                popMenu();
                return;
            default:
                break;
        }
        setScreen(2, 1);
    }

    /**
     * Car previews sit in slots 0 to 3, one per car.
     */
    private static void drawCarPreview(int car, int x, int y) {
        setSpriteSequence(0 + car, 0);
        animateSprite(0 + car, x, y);
    }

    // strings are stored zero-separated; '~' is replaced by the MIDlet version
    private static String getString(int index) {
        // Walks the table counting zero separators: the string starts after index zeros and ends
        // where the next zero is counted, or at the table's end. The short counters limit the
        // table to 32767 bytes.
        short target = (short) index;
        short start = -1;
        short length = 0;
        short count = 0;
        for (short pos = 0; pos < textData.length; pos++) {
            if (start == -1 && count == target) {
                start = pos;
            }
            if (count == target + 1 || pos == textData.length - 1) {
                length = (short) (pos - start);
                break;
            }
            if (textData[pos] == 0) {
                count++;
            }
        }
        String text = "";
        for (short pos = start; pos < start + length; pos++) {
            // Bytes map straight to chars 0 to 255.
            text = text + (char) (textData[pos] & 0xff);
        }
        if (text.indexOf("~") != -1) {
            text = text.substring(0, text.indexOf("~")) + GloftNTSR.instance.getAppProperty("MIDlet-Version")
                    + text.substring(text.indexOf("~") + 1, text.length());
        }
        return text;
    }

    /**
     * Reads a TRACK.pak record in order: header and colors, road and lane layout, segments, tunnel
     * and wall styles, object types, scenery, road objects, segment flags and the racer table. A
     * read error stops the parse and leaves the remaining fields as they were.
     */
    private static void loadTrack(int track) {
        loadRSC("/TRACK.pak");
        openPakEntry(track);
        trackHeader = new int[6];
        try {
            trackHeader[0] = dataStream.read();
            skyColor = readColor();
            groundColor = readColor();
            dataStream.skip(9L);
            roadHalfWidth = readShort() / 2;
            shoulderWidth = readShort() / 2;
            readShort();
            laneCount = (byte) (dataStream.read() & 0x7f);
            laneTimers = new int[laneCount];
            byte laneBits = (byte) dataStream.read();
            // Example with a half width of 1000 and 3 lanes: the margin is 160, the spacing 1680 /
            // 3 = 560 and the first lane -560 - 280 + 280 = -560, so lanes sit at -560, 0 and 560.
            laneMargin = roadHalfWidth * 16 / 100;
            laneSpacing = (roadHalfWidth - laneMargin << 1) / laneCount;
            if (laneCount == 2) {
                firstLaneOffset = -laneSpacing;
            } else if (laneCount == 3) {
                firstLaneOffset = -laneSpacing - (laneSpacing >> 1);
            } else if (laneCount == 4) {
                firstLaneOffset = -2 * laneSpacing;
            }
            firstLaneOffset += laneSpacing / 2;
            // The high nibble is the direction mask and the low nibble the lanes in use, one bit
            // per lane. forwardLaneCount counts used lanes whose direction bit is clear.
            laneDirectionMask = (laneBits & 0xf0) >>> 4 & 0xf;
            // Example: lane byte 0x36 gives direction mask 3 and lane mask 6, so two lanes are
            // used and one of them is forward.
            laneMask = laneBits & 0xf;
            usedLaneCount = 0;
            forwardLaneCount = 0;
            for (int i = 0; i < laneCount; i++) {
                if ((laneMask >> i & 1) == 1) {
                    usedLaneCount++;
                }
            }
            for (int i = 0; i < laneCount; i++) {
                if (((laneMask & ~laneDirectionMask) >> i & 1) == 1) {
                    forwardLaneCount++;
                }
            }
            segmentCount = readShort();
            segmentCurves = new byte[segmentCount];
            segmentPitches = new byte[segmentCount];
            segmentExtras = new byte[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                // Shifting left by 2 inside a byte keeps the low six bits as a signed value times
                // 4: raw 5 gives 20 and raw 62 gives -8.
                segmentCurves[i] = (byte) (dataStream.read() << 2);
                segmentPitches[i] = (byte) (dataStream.read() << 2);
                segmentExtras[i] = (byte) dataStream.read();
            }
            tunnelWallColor1 = readColor();
            tunnelRoofColor1 = readColor();
            tunnelWallColor2 = readColor();
            tunnelRoofColor2 = readColor();
            bridgeColor = readColor();
            tunnelHeight = readShort();
            bridgeHeight = readShort();
            bridgeWidth = readShort() / 2;
            // Walls stand two-thirds of the stored offset beyond the road edge.
            wallOffset = readShort() * 2 / 3;
            readShort();
            readShort();
            readShort();
            wallCount = readShort();
            if (wallCount != 0) {
                wallColors = new int[wallCount];
                wallWidths = new short[wallCount];
                wallHeights = new short[wallCount];
                for (int i = 0; i < wallCount; i++) {
                    wallColors[i] = readColor();
                    wallWidths[i] = (short) (readShort() / 2);
                    wallHeights[i] = readShort();
                }
            } else {
                wallColors = null;
                wallWidths = null;
                wallHeights = null;
            }
            short objectTypeCount;
            objectHeights = new int[objectTypeCount = readShort()];
            objectSizes = new int[objectTypeCount];
            objectWidths = new int[objectTypeCount];
            objectFlags = new byte[objectTypeCount];
            objectParamB = new byte[objectTypeCount];
            objectSprites = new byte[objectTypeCount][];
            objectSpawns = new byte[objectTypeCount][];
            for (int i = 0; i < objectTypeCount; i++) {
                // A sprite entry of -1 means no sprite, and two spawn bytes of -1 mean the type
                // has no spawn data.
                byte spriteEntry = (byte) dataStream.read();
                byte spriteSequence = (byte) dataStream.read();
                byte spawnParam = (byte) dataStream.read();
                byte spawnMode = (byte) dataStream.read();
                if (spriteEntry != -1) {
                    objectSprites[i] = new byte[3];
                    objectSprites[i][1] = spriteEntry;
                    objectSprites[i][2] = spriteSequence;
                }
                if (spawnParam != -1 || spawnMode != -1) {
                    objectSpawns[i] = new byte[3];
                    objectSpawns[i][1] = spawnParam;
                    objectSpawns[i][2] = spawnMode;
                }
                objectHeights[i] = readShort();
                objectSizes[i] = readShort();
                objectWidths[i] = readShort() / 2;
                objectFlags[i] = (byte) dataStream.read();
                objectParamB[i] = (byte) dataStream.read();
                // Sizes are scaled by 640 * 512 / 12800 = 25.6, so 100 becomes 2560.
                objectSizes[i] = objectSizes[i] * 640 * 512 / 12800;
            }
            sceneryCount = readShort();
            sceneryPartCounts = new byte[sceneryCount];
            sceneryParts = new short[sceneryCount][][];
            sceneryCollisions = new int[sceneryCount];
            for (int i = 0; i < sceneryCount; i++) {
                sceneryPartCounts[i] = (byte) dataStream.read();
                sceneryParts[i] = new short[sceneryPartCounts[i]][];
                sceneryCollisions[i] = readShort();
                for (int j = 0; j < sceneryPartCounts[i]; j++) {
                    byte type;
                    // Part types 0, 1, 3 and 4 carry 3, 4, 4 and 2 values; x values and widths are
                    // halved like the road's.
                    if ((type = (byte) dataStream.read()) == 0) {
                        // color change
                        sceneryParts[i][j] = new short[4];
                        sceneryParts[i][j][0] = type;
                        sceneryParts[i][j][1] = (short) dataStream.read();
                        sceneryParts[i][j][2] = (short) dataStream.read();
                        sceneryParts[i][j][3] = (short) dataStream.read();
                    } else if (type == 1 || type == 3) {
                        // rectangle or line
                        sceneryParts[i][j] = new short[5];
                        sceneryParts[i][j][0] = type;
                        sceneryParts[i][j][1] = (short) (readShort() / 2);
                        sceneryParts[i][j][2] = readShort();
                        sceneryParts[i][j][3] = (short) (readShort() / 2);
                        sceneryParts[i][j][4] = readShort();
                    } else if (type == 4) {
                        // side fill
                        sceneryParts[i][j] = new short[3];
                        sceneryParts[i][j][0] = type;
                        sceneryParts[i][j][1] = readShort();
                        sceneryParts[i][j][2] = (short) (readShort() / 2);
                    }
                }
            }
            roadObjectCount = readShort();
            roadObjectTypes = new byte[roadObjectCount];
            roadObjectX = new short[roadObjectCount];
            for (int i = 0; i < roadObjectCount; i++) {
                roadObjectTypes[i] = (byte) dataStream.read();
                roadObjectX[i] = (short) (readShort() / 2);
            }
            segmentFlags = new short[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                segmentFlags[i] = readShort();
            }
            // Car.slotStats has two spare rows past the racers. Each racer row holds: [0] value *
            // 256 / 100 (50 becomes 128), [1] and [3] shorts, [2] in thousands, [5] with its
            // working copy [4] (above 0 = still racing), and [6] rank (-1 none, -2 finished).
            racerCount = (byte) dataStream.read();
            Car.slotStats = new int[racerCount + 2][];
            for (int i = 0; i < racerCount + 2; i++) {
                Car.slotStats[i] = new int[7];
            }
            for (int i = 0; i < racerCount; i++) {
                Car.slotStats[i][0] = dataStream.read() & 0xff;
                Car.slotStats[i][1] = readShort();
                Car.slotStats[i][2] = dataStream.read() & 0xff;
                Car.slotStats[i][5] = dataStream.read() & 0xff;
                Car.slotStats[i][3] = readShort();
                Car.slotStats[i][4] = Car.slotStats[i][5];
                Car.slotStats[i][6] = -1;
                Car.slotStats[i][0] = (Car.slotStats[i][0] << 8) / 100;
                Car.slotStats[i][2] *= 1000;
            }
        } catch (Exception e) {
        }
        closePak();
    }

    /**
     * Loads the sprite of each object type that has one into slot 13 + type, using the pak entry
     * number as the sprite id, then drops objectSprites. A type with a negative entry or sequence
     * still gets its slot reserved.
     */
    private static void loadRoadsideSprites() {
        for (int i = 0; i < objectSprites.length; i++) {
            if (objectSprites[i] != null) {
                byte entry = objectSprites[i][1];
                byte sequence = objectSprites[i][2];
                allocSlot(13 + i);
                if (entry >= 0 && sequence >= 0) {
                    loadSpriteSheet(entry, entry);
                    slotKinds[13 + i] = entry;
                    setSpriteSequence(13 + i, sequence);
                }
                objectSprites[i] = null;
            }
        }
        objectSprites = null;
        System.gc();
    }

    /**
     * Picks the scale step from the projected size: 448 and up is full size, 175 to 447
     * two-thirds, and 75 to 174 one-third. Smaller sprites are not drawn, and their animation does
     * not advance.
     */
    public static void drawScaledSprite(int slot, int x, int y, int size, int flags) {
        if (size >= 448) {
            spriteScale = 0;
        } else if (size >= 175) {
            spriteScale = 1;
        } else {
            if (size < 75) {
                return;
            }
            spriteScale = 2;
        }
        advanceSprite(slot, x, y, spriteScale, flags);
    }

    /**
     * Multiplies two 16.16 values through a long: 32768 * 32768 (0.5 * 0.5) gives 16384 (0.25).
     */
    public static int fixedMul(int value, int factor) {
        if (value == 0) {
            return 0;
        }
        long product = (long) value * factor;
        return (int) (product >> 16);
    }

    // 16.16 fixed point sine, polynomial approximation with the last result cached
    public static int fixedSin(int angle) {
        // Angles from 0 to 2 pi are folded into the first quarter with the sign kept, and an odd
        // polynomial is evaluated there; angle 0 returns 0 without touching the cache.
        if (angle == 0) {
            return 0;
        }
        if (angle == lastAngleIn) {
            return lastAngleOut;
        }
        lastAngleIn = angle;
        int sign = 1;
        if (angle > fixedHalfPi && angle <= fixedPi) {
            angle = fixedPi - angle;
        } else if (angle > fixedPi && angle <= fixedPi + fixedHalfPi) {
            angle = angle - fixedPi;
            sign = -1;
        } else if (angle > fixedPi + fixedHalfPi) {
            angle = (fixedPi << 1) - angle;
            sign = -1;
        }
        // Evaluates a * (1 - 10882/65536 * a^2 + 498/65536 * a^4), taking the powers in 16.16.
        int squared = fixedMul(angle, angle);
        lastAngleOut = sign * fixedMul(fixedMul(fixedMul(498, squared) - 10882, squared) + 65536, angle);
        return lastAngleOut;
    }

    /**
     * Adds one award: earnings to the race total and to a stats total, three times nitroGain to
     * the meter, progress toward the multiplier, and one to a stats count unless countStat is -1.
     */
    private static void addStat(int earnings, int nitroGain, int progress, int totalStat, int countStat) {
        nitro += nitroGain * 3;
        levelProgress += progress;
        raceEarnings += earnings;
        stats[totalStat] += earnings;
        if (countStat != -1) {
            stats[countStat]++;
        }
    }

    /**
     * Pays the award for an event id and shows string id + 149 for 1000 ms. Ids 9 to 14 and 16 to
     * 19 pay; other ids only show a message. The meter is capped at 500 after the award.
     */
    public static final void awardPoints(int id) {
        switch (id) {
            case 9:
            case 10:
            case 11:
            case 12:
                addStat(200, 5, 15, 5, 4);
                break;
            case 13:
            case 14:
                addStat(200, 5, 6, 5, 4);
                break;
            case 16:
            case 17:
                addStat(400, 15, 200, 1, 0);
                break;
            case 18:
            case 19:
                addStat(300, 20, 200, 3, 2);
                break;
            default:
                break;
        }
        if (nitro > 500) {
            nitro = 500;
        }
        // At the cap, progress is discarded. Otherwise whole hundreds of progress become
        // multiplier steps, up to 8, and the remainder is lost. Example: 230 adds 2 and leaves 0.
        if (multiplier >= 8) {
            levelProgress = 0;
            multiplier = 8;
        } else if (levelProgress >= 100) {
            levelProgress /= 100;
            multiplier = Math.min(8, multiplier + levelProgress);
            levelProgress = 0;
        }
        // A new message replaces a running one only when its string index is higher. Ids 1 and 2
        // appear only after messages have been idle long enough for the timer to reach -3000.
        if (id >= 1 && (messageTimer <= 0 || id + 150 - 1 > messageId)) {
            if (id <= 2 && messageTimer > -3000) {
                return;
            }
            messageId = id + 150 - 1;
            messageTimer = 1000;
        }
    }

    /**
     * Only opponents count toward wreck points.
     */
    public static final void countWreck(Car car) {
        if (car.kind == 1) {
            wreckPoints++;
        }
    }

    /**
     * Chooses the award for a collision: the player wrecking an opponent (16) or the rival (18),
     * the player hitting a car still running (ids 7 to 14, listed below), or, in race type 4,
     * another car hitting the player (15). Wrecks in type 4 also add wreck points; other cases pay
     * nothing.
     */
    public static final void onCarCollision(Car car, Car other) {
        int raceType = playerState[2];
        int id;
        if (car.kind == 0) {
            if (other.getHealth() <= 0) {
                if (raceType == 4) {
                    countWreck(other);
                }
                if (other.kind == 3) {
                    id = 18;
                } else {
                    if (other.kind != 1) {
                        return;
                    }
                    id = 16;
                }
            } else {
                // Traffic gives 8. An opponent in state 1 gives 10 when boostTime < 800,
                // else 9. Otherwise opponents give 11 or 12 and the rival 13 or 14, split at
                // stateArg 466. Anything else gives 7.
                id = other.kind == 2 ? 8
                        : other.kind == 1 ? other.state == 1 ? boostTime < 800 ? 10 : 9 : other.stateArg < 466 ? 11 : 12
                        : other.kind == 3 ? other.stateArg < 466 ? 13 : 14 : 7;
            }
        } else {
            if (other.kind != 0 || raceType != 4) {
                return;
            }
            id = 15;
        }
        awardPoints(id);
    }

    /**
     * Sends the rival when the meter climbs into 190..344 from below 190, and, while the meter
     * sits at 500, again after every 10000 ms with no rival active. A falling meter resets
     * prevNitro at once, so a later climb counts again.
     */
    private static void updateRivalTimer(int delta) {
        if (prevNitro > nitro) {
            prevNitro = nitro;
        }
        if (nitro >= 190 && nitro < 345) {
            if (rivalEnabled && prevNitro < 190) {
                Car.callPolice();
            }
        } else if (nitro >= 500 && rivalEnabled) {
            int timer;
            if (rivalCar.active) {
                timer = 0;
            } else if (rivalTimer >= 10000) {
                Car.callPolice();
                timer = 0;
            } else {
                timer = rivalTimer + delta;
            }
            rivalTimer = timer;
        }
        prevNitro = nitro;
    }

    /**
     * Reads a little-endian signed 16-bit value: bytes 0x34 0x12 give 0x1234.
     */
    private static short readShort() throws Exception {
        return (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
    }

    /**
     * Reads three bytes as red, green and blue and returns an opaque ARGB color.
     */
    private static int readColor() throws Exception {
        return 0xff000000 | (dataStream.read() & 0xff) << 16 | (dataStream.read() & 0xff) << 8 | dataStream.read() & 0xff;
    }

    // reads the entry table of a .pak resource: entry count followed by 32-bit offsets
    private static boolean loadRSC(String path) {
        // Only a new path reference rereads the table. The stream is closed after the header, and
        // openPakEntry reopens it for each entry. Returns false if the header cannot be read.
        if (pakPath != path) {
            pakPath = path;
            if (openEntry != -1) {
                closePak();
            }
            try {
                dataStream = "".getClass().getResourceAsStream(path);
                pakCount = readShort();
                // Two bytes of count plus four per offset: 3 entries give a 14-byte header, and
                // entry offsets count from its end.
                pakHeaderSize = 2 + (pakCount << 2);
                pakOffsets = new int[pakCount];
                pakSizes = new int[pakCount];
                for (int i = 0; i < pakCount; i++) {
                    pakOffsets[i] = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8
                            | ((dataStream.read() & 0xff) << 16 | (dataStream.read() & 0xff) << 24);
                    if (i != 0) {
                        pakSizes[i - 1] = pakOffsets[i] - pakOffsets[i - 1];
                    }
                }
                dataStream.close();
                dataStream = null;
                System.gc();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the entry, reads exactly its size into a new array and closes the archive; on a read
     * error the array is returned as far as it was filled.
     */
    private static byte[] readPakEntry(int entry) {
        byte[] data = null;
        openPakEntry(entry);
        try {
            data = new byte[pakSizes[entry]];
            new DataInputStream(dataStream).readFully(data);
        } catch (Exception e) {
        }
        closePak();
        return data;
    }

    /**
     * Reopens the archive and reads past the header and earlier entries in 1024-byte blocks, since
     * readFully, unlike skip, reads exactly the count asked. Example: offset 3000 after a 14-byte
     * header reads two full blocks and then 966 bytes.
     */
    private static void openPakEntry(int entry) {
        int skip = pakOffsets[entry] + pakHeaderSize;
        byte[] buffer = new byte[1024];
        try {
            dataStream = "".getClass().getResourceAsStream(pakPath);
            for (; skip > 1024; skip -= 1024) {
                new DataInputStream(dataStream).readFully(buffer, 0, 1024);
            }
            if (skip > 0) {
                new DataInputStream(dataStream).readFully(buffer, 0, skip);
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * With no open stream the close throws inside the try, and only openEntry is reset.
     */
    private static void closePak() {
        try {
            dataStream.close();
            dataStream = null;
        } catch (Exception e) {
        }
        openEntry = -1;
        System.gc();
    }

    // mode 0 loads the saved game, mode 1 stores it
    private static boolean accessRecordStore(int mode) {
        // Mode 0 fills isMetric, money, lastMoney and playerState from record 1, and returns false
        // when there is no record. Mode 1 writes them, adding the record the first time. Any store
        // error returns false.
        if (saveDisabled) {
            return false;
        }
        switch (mode) {
            case 0:
                try {
                    RecordStore store;
                    if ((store = RecordStore.openRecordStore("RACING", true)).getNumRecords() >= 1) {
                        recordBytes = store.getRecord(1);
                        store.closeRecordStore();
                        isMetric = recordBytes[0] != 0;
                        money = recordBytes[4] & 0xff | (recordBytes[3] & 0xff) << 8
                                | ((recordBytes[2] & 0xff) << 16 | (recordBytes[1] & 0xff) << 24);
                        lastMoney = money;
                        // Each int takes four bytes, most significant first, starting at byte 5.
                        for (int i = 0; i < 16; i++) {
                            playerState[i] = recordBytes[5 + i * 4 + 3] & 0xff | (recordBytes[5 + i * 4 + 2] & 0xff) << 8
                                    | ((recordBytes[5 + i * 4 + 1] & 0xff) << 16 | (recordBytes[5 + i * 4] & 0xff) << 24);
                        }
                        break;
                    }
                    store.closeRecordStore();
                    return false;
                } catch (Exception e) {
                    return false;
                }
            case 1:
                try {
                    RecordStore store = RecordStore.openRecordStore("RACING", true);
                    recordBytes[0] = (byte) (isMetric ? 1 : 0);
                    recordBytes[1] = (byte) (money >>> 24);
                    recordBytes[2] = (byte) (money >>> 16 & 0xff);
                    recordBytes[3] = (byte) (money >>> 8 & 0xff);
                    recordBytes[4] = (byte) (money & 0xff);
                    for (int i = 0; i < 16; i++) {
                        recordBytes[5 + i * 4] = (byte) (playerState[i] >>> 24);
                        recordBytes[5 + i * 4 + 1] = (byte) (playerState[i] >>> 16 & 0xff);
                        recordBytes[5 + i * 4 + 2] = (byte) (playerState[i] >>> 8 & 0xff);
                        recordBytes[5 + i * 4 + 3] = (byte) (playerState[i] & 0xff);
                    }
                    if (store.getNumRecords() == 0) {
                        store.addRecord(recordBytes, 0, recordBytes.length);
                    } else {
                        store.setRecord(1, recordBytes, 0, recordBytes.length);
                    }
                    store.closeRecordStore();
                    break;
                } catch (Exception e) {
                    return false;
                }
            default:
                break;
        }
        System.gc();
        return true;
    }

    /**
     * Reads the nine tone sounds by opening entry 0 and reading on, so the entries must lie back
     * to back in order; each takes pakSizes[i] bytes.
     */
    private static void loadSounds() {
        if (sounds == null) {
            sounds = new Sound[9];
        }
        loadRSC("/SFX.pak");
        openPakEntry(0);
        try {
            for (short i = 0; i < 9; i++) {
                byte[] data = new byte[pakSizes[i]];
                new DataInputStream(dataStream).readFully(data);
                sounds[i] = new Sound(data, Sound.FORMAT_TONE);
            }
        } catch (Exception e) {
        }
        closePak();
    }

    /**
     * Plays a sound once, or looping when soundLooping is set, after stopping every other sound.
     * Nothing happens with sound off, while sound 8 is still playing, or when the same id is
     * already playing. With id -1 the stop still happens and the failed play is caught, so the
     * call only silences.
     */
    public static void playSound(int id) {
        if (soundOn && (lastSound != 8 || sounds[lastSound].getState() != Sound.SOUND_PLAYING)
                && (lastSound != id || sounds[lastSound].getState() != Sound.SOUND_PLAYING)) {
            try {
                stopSounds();
                int loops;
                if (soundLooping) {
                    loops = 0;
                } else {
                    loops = 1;
                }
                sounds[id].play(loops);
                lastSound = id;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops all nine sounds; errors are ignored.
     */
    private static void stopSounds() {
        try {
            if (sounds != null) {
                for (short i = 0; i < 9; i++) {
                    if (sounds[i] != null) {
                        sounds[i].stop();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks up the animation's frame record (frame, duration, flags) and draws that frame, with
     * the record's low four flag bits XORed into the caller's flags.
     */
    private static void drawSpriteFrame(short sprite, int animation, int frame, int x, int y, int flags) {
        int offset = (animFirstFrame[sprite][animation] + frame) * 3;
        drawSpriteLayer(sprite, animFrames[sprite][offset] & 0xff, x, y, flags ^ animFrames[sprite][offset + 2] & 0xf);
    }

    /**
     * Draws every part of a frame in order.
     */
    private static void drawSpriteLayer(short sprite, int frame, int x, int y, int flags) {
        byte count = framePartCounts[sprite][frame];
        for (int i = 0; i < count; i++) {
            drawSpritePart(sprite, frame, i, x, y, flags);
        }
    }

    /**
     * Draws one frame part: the module at the part's offset, scaled by scaleX and scaleY (0 full,
     * 1 two-thirds, 2 one-third) and flipped by flag bits 1 and 2. Offsets are scaled with the
     * module. A flip mirrors the offset across the anchor and includes the module size, so flipped
     * parts keep their places relative to each other.
     */
    private static void drawSpritePart(short sprite, int frame, int part, int x, int y, int flags) {
        int offset = frameFirstPart[sprite][frame] + part << 2;
        int partFlags = frameParts[sprite][offset + 3] & 0xff;
        byte module = frameParts[sprite][offset];
        int width = moduleWidths[sprite][module] & 0xff;
        int height = moduleHeights[sprite][module] & 0xff;
        // Example: a 30-pixel module at scale 1 becomes 30 - 10 = 20 pixels; a result of 0 falls
        // back to the full size.
        int scaledWidth = width - width * scaleX / 3;
        int scaledHeight = height - height * scaleY / 3;
        if (scaledWidth == 0) {
            scaledWidth = width;
        }
        if (scaledHeight == 0) {
            scaledHeight = height;
        }
        int ratioY = (scaledHeight << 16) / height;
        int ratioX = (scaledWidth << 16) / width;
        int fixedX = x << 16;
        // The scaled part moves down by (height - scaledHeight) times the ratio: scaling 30 pixels
        // to 20 moves it about 6 pixels.
        int fixedY = (y << 16) + (height - scaledHeight) * ratioY;
        drawModule(sprite, module,
                ((flags & 1) != 0 ? fixedX - (frameParts[sprite][offset + 1] * ratioX + moduleWidths[sprite][module] * ratioX)
                        : fixedX + frameParts[sprite][offset + 1] * ratioX) >> 16,
                ((flags & 2) != 0 ? fixedY - (frameParts[sprite][offset + 2] * ratioY + moduleHeights[sprite][module] * ratioY)
                        : fixedY + frameParts[sprite][offset + 2] * ratioY) >> 16,
                flags ^ partFlags & 3, scaledWidth, scaledHeight);
    }

    /**
     * Draws one module with transparency from the pixel cache, decoding it first on a miss. The
     * cache is keyed only by sprite, module, palette and scaleY, so width and height must match
     * what scaleY gives. Sprite 28 in palette 1 draws from cachedTitle when a copy is present.
     */
    private static void drawModule(short sprite, int module, int x, int y, int flags, int width, int height) {
        int moduleWidth = moduleWidths[sprite][module] & 0xff;
        int moduleHeight = moduleHeights[sprite][module] & 0xff;
        if (width <= 0) {
            width = moduleWidth;
        }
        if (height <= 0) {
            height = moduleHeight;
        }
        short[][] source;
        int index;
        if (sprite == 28 && paletteIndex == 1 && cachedTitle[module] != null) {
            source = cachedTitle;
            index = module;
        } else {
            if (cacheIndex[sprite][module + scaleY * moduleCounts[sprite] * 5 + moduleCounts[sprite] * paletteIndex] == -1
                    && renderSprite(sprite, module, width, height) == null) {
                return;
            }
            source = cacheSprites;
            index = cacheIndex[sprite][module + scaleY * moduleCounts[sprite] * 5 + moduleCounts[sprite] * paletteIndex];
        }
        short[] pixels = source[index];
        // flags & 7 selects the DirectGraphics transform.
        directGraphics.drawPixels(pixels, true, 0, width, x, y, width, height, flipModes[flags & 7],
                DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    // decodes a module into the pixel cache (evicting the oldest entries when full), scaled to
    // width x height
    private static short[] renderSprite(short sprite, int module, int width, int height) {
        // Decodes a module into a new cache entry of width x height 4444 ARGB pixels in the
        // current palette, keyed by scaleY. Oldest entries are dropped first until the new one
        // fits in 12288 shorts and 100 entries. Scaling picks source pixels by a 16.16 step: a
        // 30-wide module drawn 20 wide has step 1.5 and keeps two of every three pixels.
        short[] palette = palettes[sprite][paletteIndex];
        int moduleWidth = moduleWidths[sprite][module] & 0xff;
        int moduleHeight = moduleHeights[sprite][module] & 0xff;
        if (width == 0) {
            width = moduleWidth;
        }
        if (height == 0) {
            height = moduleHeight;
        }
        // Entry sizes count the unscaled module plus 7, so the size can be recomputed from the key
        // on eviction.
        int size = moduleWidth * moduleHeight + 7;
        while (cacheCount > 0 && (cacheBytes + size > 12288 || cacheCount == 100)) {
            int key;
            int evictModule = (key = cacheKeys[cacheHead]) >> 24 & 0xff;
            int evictScale = key >> 16 & 0xff;
            int evictPalette = key >> 8 & 0xff;
            int evictSprite = key & 0xff;
            int evictSize = (moduleWidths[evictSprite][evictModule] & 0xff) * (moduleHeights[evictSprite][evictModule] & 0xff) + 7;
            cacheBytes -= evictSize;
            cacheIndex[evictSprite][evictModule + evictScale * moduleCounts[evictSprite] * 5
                    + moduleCounts[evictSprite] * evictPalette] = -1;
            cacheSprites[cacheHead] = null;
            cacheHead = (cacheHead + 1) % 100;
            cacheCount--;
        }
        // New entries go to the end of the ring, so eviction is first in, first out.
        int slot = (cacheHead + cacheCount) % 100;
        cacheCount++;
        cacheKeys[slot] = sprite + (paletteIndex << 8) + (scaleY << 16) + (module << 24);
        cacheIndex[sprite][module + scaleY * moduleCounts[sprite] * 5 + moduleCounts[sprite] * paletteIndex] = (byte) slot;
        cacheSprites[slot] = new short[size];
        cacheBytes += size;
        short[] pixels = cacheSprites[slot];
        int read = 0;
        int written = 0;
        int rowStarted = 0;
        int stepX = (moduleWidth << 16) / width;
        int stepY = (moduleHeight << 16) / height;
        int accumX = stepX;
        int accumY = 0;
        if (spriteFormats[sprite] != 10225) {
            // packed palette indices, 2 or 4 bits per pixel
            byte[] data = moduleData[sprite];
            int pos = moduleOffsets[sprite][module] & 0xffff;
            int total = moduleWidth * moduleHeight;
            int bits = 0;
            int mask = 0;
            // Format 1024 reads 2 bits per pixel and 5632 reads 4, taking the high bits of each
            // byte first: 0xE4 at 2 bits gives indices 3, 2, 1, 0.
            switch (spriteFormats[sprite]) {
                case 1024:
                    bits = 2;
                    mask = 3;
                    break;
                case 5632:
                    bits = 4;
                    mask = 15;
                    break;
                default:
                    break;
            }
            outer:
            while (true) {
                int shift = 8;
                while (true) {
                    int next = shift - bits;
                    if (read >= total) {
                        break outer;
                    }
                    read++;
                    // At the start of each source row, the vertical step decides how many rows to
                    // drop. Each dropped row is charged to accumX as a row's worth of pixels so it
                    // emits nothing, and the previous output row is padded to the full width.
                    if (rowStarted == 0 && (read - 1) % moduleWidth == 0) {
                        rowStarted = 1;
                        int rows = accumY + (stepY - 65536);
                        accumX += (rows >> 16 << 16) * moduleWidth;
                        accumY = rows - (rows >> 16 << 16);
                        while (written % width != 0) {
                            pixels[written++] = palette[0];
                        }
                    }
                    // Each source pixel uses up 1.0 of accumX; a pixel is written when accumX
                    // reaches 0, and the step is added back.
                    if ((accumX -= 65536) <= 0) {
                        pixels[written++] = palette[data[pos] >> next & mask];
                        accumX += stepX;
                        rowStarted = 0;
                    }
                    if (next == 0) {
                        pos++;
                        break;
                    }
                    shift = next;
                }
            }
        } else {
            // run-length encoded palette indices
            byte[] data = moduleData[sprite];
            int pos = moduleOffsets[sprite][module] & 0xffff;
            int total = moduleWidth * moduleHeight;
            outer:
            while (read < total) {
                int value;
                // A byte above 127 starts a run: 0x85 0x03 writes five pixels of palette color 3.
                // A smaller byte is a single pixel of that palette index.
                if ((value = data[pos++] & 0xff) > 127) {
                    short color = palette[data[pos++] & 0xff];
                    value -= 128;
                    while (true) {
                        int remaining = value;
                        value = remaining - 1;
                        if (remaining <= 0) {
                            continue outer;
                        }
                        read++;
                        if (rowStarted == 0 && (read - 1) % moduleWidth == 0) {
                            rowStarted = 1;
                            int rows = accumY + (stepY - 65536);
                            accumX += (rows >> 16 << 16) * moduleWidth;
                            accumY = rows - (rows >> 16 << 16);
                            while (written % width != 0) {
                                pixels[written++] = color;
                            }
                        }
                        if ((accumX -= 65536) <= 0) {
                            pixels[written++] = color;
                            accumX += stepX;
                            rowStarted = 0;
                        }
                    }
                }
                read++;
                if (rowStarted == 0 && (read - 1) % moduleWidth == 0) {
                    rowStarted = 1;
                    int rows = accumY + (stepY - 65536);
                    accumX += (rows >> 16 << 16) * moduleWidth;
                    accumY = rows - (rows >> 16 << 16);
                    while (written % width != 0) {
                        pixels[written++] = palette[value];
                    }
                }
                if ((accumX -= 65536) <= 0) {
                    pixels[written++] = palette[value];
                    accumX += stepX;
                    rowStarted = 0;
                }
            }
        }
        // The title sprite in palette 1 is copied to cachedTitle; after module 3 its module data
        // is freed, so the copies become the only source.
        if (sprite == 28 && paletteIndex == 1) {
            if (module == 3) {
                moduleData[28] = null;
                System.gc();
            }
            cachedTitle[module] = new short[pixels.length];
            System.arraycopy(pixels, 0, cachedTitle[module], 0, pixels.length);
        }
        return pixels;
    }

    /**
     * Parses a sprite entry. Little-endian 16-bit counts are each followed by their records:
     * module sizes, frame parts (4 bytes each), frames (part counts, then first-part indices),
     * animation frames (3 bytes each) and animations (frame counts, then first-frame indices).
     * Then come palettes of 16-bit colors, the pixel format and length-prefixed module data.
     * Module data is copied into one array in two passes, the first finding offsets and the total
     * size.
     */
    private static void decodeSprite(short sprite, byte[] data) {
        int pos = 2;
        short moduleCount = (short) ((data[0] & 0xff) + ((data[1] & 0xff) << 8));
        moduleCounts[sprite] = moduleCount;
        if (moduleCount > 0) {
            moduleWidths[sprite] = new byte[moduleCount];
            moduleHeights[sprite] = new byte[moduleCount];
            // Every palette and scale combination starts uncached.
            cacheIndex[sprite] = new byte[moduleCount * 5 * 3];
            for (int i = 0; i < moduleCount * 5 * 3; i++) {
                cacheIndex[sprite][i] = -1;
            }
            for (int i = 0; i < moduleCount; i++) {
                moduleWidths[sprite][i] = data[pos++];
                moduleHeights[sprite][i] = data[pos++];
            }
        }
        int partCount;
        if ((partCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
            int bytes = partCount << 2;
            frameParts[sprite] = new byte[bytes];
            System.arraycopy(data, pos, frameParts[sprite], 0, bytes);
            pos += bytes;
        }
        int frameCount;
        if ((frameCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
            framePartCounts[sprite] = new byte[frameCount];
            frameFirstPart[sprite] = new short[frameCount];
            System.arraycopy(data, pos, framePartCounts[sprite], 0, frameCount);
            pos += frameCount;
            for (int i = 0; i < frameCount; i++) {
                frameFirstPart[sprite][i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
        }
        int animFrameCount;
        if ((animFrameCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
            int bytes = animFrameCount * 3;
            animFrames[sprite] = new byte[bytes];
            System.arraycopy(data, pos, animFrames[sprite], 0, bytes);
            pos += bytes;
        }
        int animCount;
        if ((animCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
            animFrameCounts[sprite] = new byte[animCount];
            animFirstFrame[sprite] = new short[animCount];
            System.arraycopy(data, pos, animFrameCounts[sprite], 0, animCount);
            pos += animCount;
            for (int i = 0; i < animCount; i++) {
                animFirstFrame[sprite][i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
        }
        paletteCounts[sprite] = data[pos++] & 0xff;
        int colorCount = data[pos++] & 0xff;
        // Room for five palettes; paletteCounts says how many are filled.
        palettes[sprite] = new short[5][];
        for (int i = 0; i < paletteCounts[sprite]; i++) {
            palettes[sprite][i] = new short[colorCount];
            for (int j = 0; j < colorCount; j++) {
                palettes[sprite][i][j] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
        }
        spriteFormats[sprite] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        if (moduleCount > 0) {
            moduleOffsets[sprite] = new short[moduleCount];
            int total = 0;
            int scan = pos;
            for (int i = 0; i < moduleCount; i++) {
                int length = (data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8);
                moduleOffsets[sprite][i] = (short) total;
                scan += length;
                total += length;
            }
            moduleData[sprite] = new byte[total];
            for (int i = 0; i < moduleCount; i++) {
                int length = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                System.arraycopy(data, pos, moduleData[sprite], moduleOffsets[sprite][i] & 0xffff, length);
                pos += length;
            }
        }
    }

    /**
     * A frame's duration is the second byte of its animation frame record.
     */
    private static int getFrameDuration(short sprite, int animation, int frame) {
        return animFrames[sprite][(animFirstFrame[sprite][animation] + frame) * 3 + 1] & 0xff;
    }

    /**
     * Runs drawText in measuring mode, which moves the pen without drawing.
     */
    private static int getTextWidth(String text) {
        isMeasuring = true;
        drawText(text, 0, 0, 0);
        isMeasuring = false;
        return textWidth;
    }

    /**
     * Draws or measures text with sprite 0 as the font, anchored like Graphics; RIGHT, HCENTER,
     * BOTTOM or VCENTER (mask 0x2b) need a measuring pass first. Glyphs come from fontMap by
     * character code. Each advances by its module width less its x offset, plus the spacing stored
     * as part 0's x offset. Characters below 32 other than 10, 1 and 2 take no space.
     */
    private static void drawText(String text, int x, int y, int anchor) {
        // Text is placed by its top: part 0's y offset is subtracted so the glyphs line up.
        int top = y - frameParts[0][2];
        if ((anchor & 0x2b) != 0) {
            isMeasuring = true;
            drawText(text, 0, 0, 0);
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= textWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= textWidth >> 1;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                top -= textHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                top -= textHeight >> 1;
            }
            isMeasuring = false;
        }
        if (isMeasuring) {
            textWidth = 0;
            textHeight = moduleHeights[0][0];
        }
        int penX = x;
        int penY = top;
        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length();
        for (int i = start; i < end; i++) {
            int c;
            int advance;
            if ((c = text.charAt(i) & 0xff) > 32) {
                int glyph = fontMap[c] & 0xff;
                int module = frameParts[0][glyph << 2] & 0xff;
                if (!isMeasuring) {
                    drawSpritePart((short) 0, 0, glyph, penX, penY, 0);
                }
                advance = moduleWidths[0][module] - frameParts[0][(glyph << 2) + 1];
            } else {
                // A newline returns to x and moves down by the font height - 1, which is also
                // added to the measured height.
                if (c != 32) {
                    if (c == 10) {
                        if (isMeasuring) {
                            if (penX > textWidth) {
                                textWidth = penX;
                            }
                            textHeight += -1 + moduleHeights[0][0];
                        }
                        penX = x;
                        penY += -1 + moduleHeights[0][0];
                        continue;
                    }
                    // control characters 1 and 2 switch the text palette
                    switch (c) {
                        case 1:
                            paletteIndex = 1;
                            break;
                        case 2:
                            paletteIndex = 0;
                            break;
                        default:
                            break;
                    }
                    continue;
                }
                // A space advances by the width of module 0.
                advance = moduleWidths[0][0];
            }
            penX = penX + (advance + frameParts[0][1]);
        }
        if (isMeasuring) {
            if (penX > textWidth) {
                textWidth = penX;
            }
            // The spacing after the last character is taken off the measured width.
            if (textWidth > 0) {
                textWidth -= frameParts[0][1];
            }
        }
    }

    /**
     * Splits the text at newlines, up to 100 lines, and draws each line with drawText, using
     * textStart and textEnd so no substrings are made. Lines are font height + 2 apart. BOTTOM and
     * VCENTER move the first line up by all or half of the extra lines, and each line keeps the
     * anchor, so HCENTER centres lines one by one.
     */
    private static void drawWrappedText(String text, int x, int y, int anchor) {
        int lineCount = 0;
        int length = text.length();
        int[] breaks = new int[100];
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '\n') {
                breaks[lineCount++] = i;
            }
        }
        breaks[lineCount++] = length;
        int lineHeight = 2 + moduleHeights[0][0];
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight * (lineCount - 1);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight * (lineCount - 1) >> 1;
        }
        for (int line = 0; line < lineCount; line++) {
            textStart = line > 0 ? breaks[line - 1] + 1 : 0;
            textEnd = breaks[line];
            drawText(text, x, y + line * lineHeight, anchor);
        }
        textStart = -1;
        textEnd = -1;
    }

    // projects the next 8 road segments to screen space
    private static void projectRoad() {
        // Walks 8 segments from the camera, accumulating each segment's heading and pitch, and
        // records each segment's start and step. Heading uses 2048 steps per turn with 512 meaning
        // straight ahead: a flat straight segment gives dx 0, dz about 1023 and dy 0, matching the
        // 1024 steps of progress per segment. The first segment's curve is scaled by the share
        // still ahead of the camera.
        int segment = segmentCursor;
        int angle = segmentCurves[segment] * (1024 - segmentSubOffset) / 1024 + 512;
        int pitch = segmentPitches[segment] - cameraPitch;
        int x = -cameraLateral;
        int z = -segmentSubOffset;
        int y = -cameraHeight;
        projectedCount = 0;
        for (int i = 0; i < 8; i++) {
            carsPerSegment[i] = 0;
            int dx = sinTable[512 + angle & 0x7ff] >> 5;
            int dz = sinTable[angle & 0x7ff] * sinTable[512 + pitch & 0x7ff] >> 15 >> 5;
            int dy = sinTable[pitch & 0x7ff] >> 5;
            int z1 = z;
            int z2 = z + dz;
            int x1 = x;
            int x2 = x + dx;
            int y1 = y;
            int y2 = y + dy;
            // Segments ending nearer than 300 are not projected; a segment starting nearer is cut
            // at depth 300 by interpolating along its step.
            if (z2 >= 300) {
                if (z1 < 300) {
                    x1 += dx * (300 - z) / dz;
                    y1 += dy * (300 - z) / dz;
                    z1 = 300;
                }
                // 8388608 / z is 128 / z in 16.16, so screen x = 64 + 128 * x / z: x 512 at z 1024
                // lands at x 128. Rows are rounded to even numbers.
                int nearScale = 8388608 / z1;
                stripNearY[i] = horizonY - (y1 * nearScale >> 16) & ~1;
                stripNearX[i] = 64 + (x1 * nearScale >> 16);
                // Screen width converts to a strip index by (width - 20) * 7943 / 65536, the
                // inverse of the strip length 20 + 330 * s / 40: a 350-pixel road gives strip 39.
                stripNearWidth[i] = (2 * roadHalfWidth * nearScale - 1310720 >> 16) * 7943 >> 16;
                int farScale = 8388608 / z2;
                stripFarY[i] = horizonY - (y2 * farScale >> 16) & ~1;
                stripFarX[i] = 64 + (x2 * farScale >> 16);
                stripFarWidth[i] = (2 * roadHalfWidth * farScale - 1310720 >> 16) * 7943 >> 16;
            }
            segIndex[i] = segment;
            segX[i] = x;
            segZ[i] = z;
            segY[i] = y;
            segDX[i] = dx;
            segDZ[i] = dz;
            segDY[i] = dy;
            projectedCount++;
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            x += dx;
            z += dz;
            y += dy;
            angle += segmentCurves[segment];
            pitch = segmentPitches[segment] - cameraPitch;
        }
        // The first strip's far edge is kept from rising above the row where the second strip
        // starts.
        if (stripFarY[0] < stripNearY[1]) {
            stripFarY[0] = stripNearY[1];
        }
    }

    /**
     * Draws the road from each strip's near row up to its far row, interpolating centre and width
     * per row, and copies the matching pre-scaled row from roadStrips centred on the road. Strips
     * outside rows 20 to 103, or whose near end is above the far end, are skipped, and a row whose
     * width falls outside the 40 strips draws nothing. roadTop ends as the top row of the last
     * strip drawn.
     */
    private static void drawRoad() {
        roadTop = 103;
        graphics.setColor(16711680);
        for (int i = 0; i < 8; i++) {
            int nearX = stripNearX[i];
            int farX = stripFarX[i];
            int nearY = stripNearY[i];
            int farY = stripFarY[i];
            int nearWidth = stripNearWidth[i];
            int farWidth = stripFarWidth[i];
            if (nearY >= 20 && farY <= 103 && nearY >= farY) {
                int line = nearY;
                if (nearY >= farY) {
                    // farY - nearY - 1 is at most -1 here, so these divisions never divide by
                    // zero.
                    int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                    int stepWidth = (farWidth - nearWidth << 16) / (farY - nearY - 1);
                    int posX = (nearX << 16) + (line - nearY) * stepX;
                    int posWidth = (nearWidth << 16) + (line - nearY) * stepWidth;
                    while (line >= farY) {
                        if (posWidth >> 16 >= 0 && posWidth >> 16 < 40) {
                            int strip = posWidth >> 16;
                            short offset = strip > 0 ? stripOffsets[strip - 1] : 0;
                            int length = strip > 0 ? stripOffsets[strip] - stripOffsets[strip - 1] : stripOffsets[strip];
                            int left = (posX >> 16) - length / 2;
                            directGraphics.drawPixels(roadStrips, true, offset, offset + length, left, line, length, 1, 0,
                                    DirectGraphics.TYPE_USHORT_4444_ARGB);
                        }
                        line--;
                        posX -= stepX;
                        posWidth -= stepWidth;
                    }
                    roadTop = line + 1;
                }
            }
        }
    }

    /**
     * Moves everything by one frame of delta ms, then places the camera. The order is lane timers,
     * traffic respawns, player controls, opponent input and the rival; then collisions and
     * obstacle checks against the player, skipped while the player is in state 9; then the
     * player's own checks. Afterwards it puts the camera 640 behind the player, recomputes
     * placement, sets pitch and horizon, and turns the sky.
     */
    private static void updateWorld(int delta) {
        if (trafficEnabled) {
            for (int i = 0; i < laneCount; i++) {
                if (laneTimers[i] > 0) {
                    laneTimers[i] -= delta;
                }
            }
        }
        if (trafficEnabled) {
            for (int i = 0; i < trafficCars.length; i++) {
                trafficCars[i].respawn(delta);
            }
        }
        playerCar.applyControls(delta);
        if (opponentsEnabled) {
            for (int i = 0; i < opponents.length; i++) {
                opponents[i].applyInput(delta);
            }
        }
        if (!isPaused && rivalEnabled) {
            rivalCar.tick(delta);
        }
        if (playerCar.state != 9) {
            for (int i = 0; i < roadObjects.length; i++) {
                if (roadObjects[i].active) {
                    roadObjects[i].handleCollision(playerCar);
                }
            }
            if (opponentsEnabled) {
                for (int i = 0; i < opponents.length; i++) {
                    if (opponents[i].active) {
                        if (opponents[i].getHealth() > 0) {
                            opponents[i].checkObstacles();
                        }
                        if (opponents[i].getHealth() > 0) {
                            opponents[i].handleCollision(playerCar);
                        }
                        opponents[i].updateStateTimer(delta);
                    }
                }
            }
            if (trafficEnabled) {
                for (int i = 0; i < trafficCars.length; i++) {
                    if (trafficCars[i].active) {
                        trafficCars[i].handleCollision(playerCar);
                        trafficCars[i].updateStateTimer(delta);
                    }
                }
            }
            if (rivalEnabled && rivalCar.active) {
                if (rivalCar.getHealth() > 0) {
                    rivalCar.checkObstacles();
                }
                if (rivalCar.getHealth() > 0) {
                    rivalCar.handleCollision(playerCar);
                }
                rivalCar.updateStateTimer(delta);
            }
        }
        if (!isPaused) {
            playerCar.checkObstacles();
            playerCar.updateStateTimer(delta);
        }
        horizonY = 44;
        cameraDistance = 640;
        prevSegmentCursor = segmentCursor;
        prevSubOffset = segmentSubOffset;
        segmentCursor = playerCar.segment;
        // Going back 640 may cross into the previous segment, wrapping at the start of the track.
        segmentSubOffset = playerCar.progress - cameraDistance;
        if (segmentSubOffset < 0) {
            segmentSubOffset += 1024;
            segmentCursor--;
            if (segmentCursor < 0) {
                segmentCursor += segmentCount;
            }
        }
        if (opponentsEnabled && lap <= 3) {
            // recompute the race placement
            int position = 0;
            // Ranks are handed out in table order to racers still in and not finished; finished
            // racers keep -2 and racers that are out get -1.
            int activeRacers = 0;
            int finishedRacers = 0;
            for (int i = 0; i < racerCount; i++) {
                if (Car.slotStats[i][4] > 0) {
                    activeRacers++;
                    if (Car.slotStats[i][6] == -2) {
                        finishedRacers++;
                    } else {
                        Car.slotStats[i][6] = position;
                        position++;
                    }
                } else {
                    Car.slotStats[i][6] = -1;
                }
            }
            // Each live opponent with a negative forward gap gives the player its rank, keeping
            // the lowest, and its own rank moves down one. With none, the player is first if no
            // ranked racer is left; otherwise the player goes one past the highest rank a live
            // opponent holds, or behind all unfinished racers when no opponent is live.
            placement = -1;
            for (int i = 0; i < 2; i++) {
                if (opponents[i].active && opponents[i].slot >= 0 && opponents[i].getHealth() > 0
                        && opponents[i].getForwardGap() < 0) {
                    int rank = Car.slotStats[opponents[i].slot][6];
                    if (placement == -1 || placement > rank) {
                        placement = (byte) rank;
                    }
                    Car.slotStats[opponents[i].slot][6]++;
                }
            }
            if (placement == -1) {
                int i;
                for (i = 0; i < racerCount && (Car.slotStats[i][6] < 0 || Car.slotStats[i][4] <= 0); i++) {
                }
                if (i == racerCount) {
                    placement = 0;
                } else {
                    int best = -1;
                    for (int j = 0; j < 2; j++) {
                        int rank;
                        if (opponents[j].active && opponents[j].slot >= 0 && opponents[j].getHealth() > 0
                                && (rank = Car.slotStats[opponents[j].slot][6]) > best) {
                            best = rank;
                        }
                    }
                    placement = (byte) (best == -1 ? activeRacers - finishedRacers : best + 1);
                }
            }
            // trafficAllowed is set once the rival is gone and either no racers remain or the
            // player leads.
            if (!rivalCar.active && (activeRacers <= 0 || placement == 0)) {
                trafficAllowed = true;
            }
        }
        cameraLateral = playerCar.lateralPos;
        int previous;
        if ((previous = segmentCursor - 1) < 0) {
            previous += segmentCount;
        }
        // Pitch blends from the previous segment's value to the current one's by the sub-offset in
        // thousandths.
        cameraPitch = (segmentPitches[segmentCursor] - segmentPitches[previous]) * segmentSubOffset / 1000
                + segmentPitches[previous];
        // The backdrop top moves with the sine of the pitch times 128 and, while startBoostTimer
        // is not negative, with speed / 2560.
        horizonLine = 15 + (fixedSin(cameraPitch * fixedPi / 360) << 7 >> 16)
                + (startBoostTimer >= 0 ? playerCar.speed / 2560 : 0);
        byte curve;
        int travelled;
        // Within one segment the sky turns by that segment's curve over the distance moved; after
        // a crossing, the rest of the old segment's curve is charged first. A curve of 20 over 500
        // gives 10 << 4 = 160 steps, about 3 pixels of scroll.
        if (prevSegmentCursor == segmentCursor) {
            curve = segmentCurves[prevSegmentCursor];
            travelled = segmentSubOffset - prevSubOffset;
        } else {
            int consumed = segmentCurves[prevSegmentCursor] * (1000 - prevSubOffset) / 1000 << 4;
            skyAngle -= consumed;
            curve = segmentCurves[segmentCursor];
            travelled = segmentSubOffset;
        }
        int turn = curve * travelled / 1000 << 4;
        skyAngle -= turn;
        while (skyAngle < 0) {
            skyAngle += 5760;
        }
        while (skyAngle > 5760) {
            skyAngle -= 5760;
        }
        skyOffset = 128 * skyAngle / 5760;
        while (skyOffset < 0) {
            skyOffset += 128;
        }
        while (skyOffset > 128) {
            skyOffset -= 128;
        }
    }

    /**
     * Marks projected segments flagged as bridge (4096, type 1) or tunnel (4097, type 2) and
     * projects their portal, road-wide and tunnelHeight high, at the segment's start. Portals
     * nearer than depth 50 stay unmarked.
     */
    private static void projectTunnels() {
        for (int i = projectedCount - 1; i >= 0; i--) {
            tunnelTypes[i] = 0;
            int segment = segIndex[i];
            short flags;
            if ((flags = segmentFlags[segment]) == 4096 || flags == 4097) {
                int left = roadHalfWidth * -1 + segX[i];
                int right = roadHalfWidth + segX[i];
                int bottom = 0 + segY[i];
                int top = tunnelHeight + segY[i];
                int depth;
                if ((depth = segZ[i]) > 50) {
                    tunnelTypes[i] = (flags & 1) + 1;
                    int scale = 8388608 / depth;
                    tunnelLeft[i] = 64 + (left * scale >> 16);
                    tunnelRight[i] = 64 + (right * scale >> 16);
                    tunnelBottom[i] = horizonY - (bottom * scale >> 16);
                    tunnelTop[i] = horizonY - (top * scale >> 16);
                }
            }
        }
    }

    /**
     * Draws from the farthest projected segment to the nearest, so nearer things cover farther
     * ones. Each segment gets the start banner, scenery, a wall or tunnel or bridge, the cars
     * sorted onto it, and a roadside object, all clipped to rows 20 to 102.
     */
    private static void drawScenery() {
        graphics.setClip(0, 20, 128, 83);
        for (int i = projectedCount - 1; i >= 0; i--) {
            int segment;
            int finishDepth;
            // checkered banner over the start segment
            if ((segment = segIndex[i]) == 0 && (finishDepth = segZ[i]) > 500) {
                int left = roadHalfWidth * -1 + segX[i];
                int right = roadHalfWidth + segX[i];
                int bottom = 500 + segY[i];
                int top = 800 + segY[i];
                int scale = 8388608 / finishDepth;
                int x1 = 64 + (left * scale >> 16);
                int x2 = 64 + (right * scale >> 16);
                int y1 = horizonY - (bottom * scale >> 16);
                int y2 = horizonY - (top * scale >> 16);
                // The banner spans the road between heights 500 and 800 as 2 rows of 8 squares,
                // with colors alternating along each row and between the rows.
                for (int row = 0; row < 2; row++) {
                    int color = row & 1;
                    for (int column = 0; column < 8; column++) {
                        if (color == 0) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16777215);
                        }
                        graphics.fillRect(((x2 - x1) * column >> 3) + x1, ((y1 - y2) * row >> 1) + y2, x2 - x1 >> 3,
                                y1 - y2 >> 1);
                        color = color + 1 & 1;
                    }
                }
            }
            short flags;
            // Scenery draws on segments flagged 0x5000, and inside tunnels on odd segments with
            // scenery 0; the nearest segment and segments from 15 on are skipped.
            if ((((flags = segmentFlags[segment]) & 0xf000) == 20480 || (tunnelTypes[i] & 3) != 0 && (segIndex[i] & 1) == 1)
                    && i != 0 && i < 15) {
                int mirrored = flags & 0x800;
                int scenery = flags & 0x7ff;
                if ((tunnelTypes[i] & 3) != 0) {
                    scenery = 0;
                }
                int depth = segZ[i];
                int color = 0;
                if (depth > 20) {
                    for (int p = 0; p < sceneryPartCounts[scenery]; p++) {
                        short[] part;
                        if ((part = sceneryParts[scenery][p])[0] == 0) {
                            // A color part sets the color for the parts after it from three RGB
                            // bytes.
                            color = part[3] + (part[2] << 8) + (part[1] << 16);
                        } else if (part[0] == 1) {
                            int left;
                            int rightBase;
                            // Mirroring negates x and swaps the edges, so the part keeps its width
                            // on the other side.
                            if (mirrored != 0) {
                                left = -part[1] - part[3] + segX[i];
                                rightBase = -part[1];
                            } else {
                                left = part[1] + segX[i];
                                rightBase = part[1] + part[3];
                            }
                            int right = rightBase + segX[i];
                            int bottom = part[2] + segY[i];
                            int top = part[2] + part[4] + segY[i];
                            if (segZ[i] == 0) {
                                continue;
                            }
                            int scale = 8388608 / segZ[i];
                            int x1 = 64 + (left * scale >> 16);
                            int x2 = 64 + (right * scale >> 16);
                            int y1 = horizonY - (bottom * scale >> 16);
                            int y2 = horizonY - (top * scale >> 16);
                            graphics.setColor(color);
                            graphics.fillRect(x1, y2, x2 - x1, y1 - y2);
                        } else if (part[0] == 3) {
                            int startIndex = i;
                            int endIndex = i;
                            int startY = part[2];
                            int endY = part[4];
                            // a set sign bit refers to the next segment
                            if ((startY & 0x8000) != 0) {
                                startIndex = i + 1;
                                // Subtracting -32768 adds it back and clears the sign: a stored
                                // -32668 becomes 100.
                                startY -= -32768;
                            }
                            if ((endY & 0x8000) != 0) {
                                endIndex = i + 1;
                                endY -= -32768;
                            }
                            int startX;
                            int endOffset;
                            if (mirrored != 0) {
                                startX = -part[1] + segX[startIndex];
                                endOffset = -part[3];
                            } else {
                                startX = part[1] + segX[startIndex];
                                endOffset = part[3];
                            }
                            int endX = endOffset + segX[endIndex];
                            if (segZ[startIndex] != 0 && segZ[endIndex] != 0) {
                                int startScale = 8388608 / segZ[startIndex];
                                int endScale = 8388608 / segZ[endIndex];
                                int x1 = 64 + (startX * startScale >> 16);
                                int x2 = 64 + (endX * endScale >> 16);
                                int y1 = horizonY - ((startY + segY[startIndex]) * startScale >> 16);
                                int y2 = horizonY - ((endY + segY[endIndex]) * endScale >> 16);
                                graphics.setColor(color);
                                graphics.drawLine(x1, y1, x2, y2);
                            }
                        } else if (part[0] == 4) {
                            // Side fills cover the area from the road-relative offset to the
                            // screen edge, between this segment and the next: bit 1 fills the
                            // right side at +offset and bit 2 the left at -offset, and mirroring
                            // swaps the bits. A triangle joins the slanted edge and a rectangle
                            // covers the rest.
                            int sides = part[1];
                            short offset = part[2];
                            if (mirrored != 0) {
                                sides = (sides & 1) << 1 | (sides & 2) >> 1;
                            }
                            if (segZ[i] == 0 || segZ[i + 1] == 0) {
                                continue;
                            }
                            int nearScale = 8388608 / segZ[i];
                            int farScale = 8388608 / segZ[i + 1];
                            int y1 = horizonY - (segY[i] * nearScale >> 16);
                            int y2 = horizonY - (segY[i + 1] * farScale >> 16);
                            graphics.setColor(color);
                            if ((sides & 1) != 0) {
                                int x1 = 64 + ((offset + segX[i]) * nearScale >> 16);
                                int x2 = 64 + ((offset + segX[i + 1]) * farScale >> 16);
                                int cornerX;
                                int cornerY;
                                if (x1 > x2) {
                                    cornerX = x1;
                                    cornerY = y2;
                                } else {
                                    cornerX = x2;
                                    cornerY = y1;
                                }
                                directGraphics.fillTriangle(x2, y2, cornerX, cornerY, x1, y1, color | 0xff000000);
                                graphics.fillRect(cornerX, y2, 128 - cornerX, y1 - y2);
                            }
                            if ((sides & 2) == 0) {
                                continue;
                            }
                            int x1 = 64 + ((-offset + segX[i]) * nearScale >> 16);
                            int x2 = 64 + ((-offset + segX[i + 1]) * farScale >> 16);
                            int cornerX;
                            int cornerY;
                            if (x1 < x2) {
                                cornerX = x1;
                                cornerY = y2;
                            } else {
                                cornerX = x2;
                                cornerY = y1;
                            }
                            directGraphics.fillTriangle(x2, y2, cornerX, cornerY, x1, y1, color | 0xff000000);
                            graphics.fillRect(0, y2, cornerX, y1 - y2);
                        }
                    }
                }
            }
            int wallSegment = segIndex[i];
            short wallFlags;
            // Walls stand roadHalfWidth + wallOffset out and extend by the wall's width; mirroring
            // moves both to the left. They are not drawn nearer than max(300 - segDZ, 20).
            if (((wallFlags = segmentFlags[wallSegment]) & 0xf000) == 8192) {
                int mirrored = wallFlags & 0x800;
                int wall = wallFlags & 0x7ff;
                int offset = roadHalfWidth + wallOffset;
                int width = wallWidths[wall];
                if (mirrored != 0) {
                    offset *= -1;
                    width *= -1;
                }
                int near = offset + segX[i];
                int far = offset + width + segX[i];
                int bottom = 0 + segY[i];
                int top = wallHeights[wall] + segY[i];
                int depth;
                if ((depth = segZ[i]) > Math.max(300 - segDZ[i], 20)) {
                    int scale = 8388608 / depth;
                    int x1 = 64 + (near * scale >> 16);
                    int x2 = 64 + (far * scale >> 16);
                    int y1 = horizonY - (bottom * scale >> 16);
                    int y2 = horizonY - (top * scale >> 16);
                    graphics.setColor(wallColors[wall]);
                    if (x1 <= x2) {
                        graphics.fillRect(x1, y2, x2 - x1, y1 - y2);
                    } else {
                        graphics.fillRect(x2, y2, x1 - x2, y1 - y2);
                    }
                }
            } else if ((tunnelTypes[i] & 3) == 2) {
                // When the nearer segment is not a tunnel, this segment is the entrance, so walls
                // run to the screen edges with the roof above the portal; otherwise the ring
                // between this portal and the nearer one is filled.
                int left = tunnelLeft[i];
                int right = tunnelRight[i];
                int bottom = tunnelBottom[i];
                int top = tunnelTop[i];
                int wallColor;
                int roofColor;
                if ((segIndex[i] & 1) == 0) {
                    wallColor = tunnelWallColor1;
                    roofColor = tunnelRoofColor1;
                } else {
                    wallColor = tunnelWallColor2;
                    roofColor = tunnelRoofColor2;
                }
                graphics.setColor(wallColor);
                if (i <= 0 || tunnelTypes[i - 1] == 0) {
                    if (left >= 0) {
                        graphics.fillRect(0, 20, left, bottom - 20);
                    }
                    if (right < 128) {
                        graphics.fillRect(right, 20, 128 - right, bottom - 20);
                    }
                    if (top > 20) {
                        graphics.setColor(roofColor);
                        graphics.fillRect(left, 20, right - left, top - 20);
                    }
                } else {
                    int prevLeft = tunnelLeft[i - 1];
                    int prevRight = tunnelRight[i - 1];
                    int prevTop = tunnelTop[i - 1];
                    graphics.fillRect(prevLeft, prevTop, left - prevLeft, bottom - prevTop);
                    graphics.fillRect(right, prevTop, prevRight - right, bottom - prevTop);
                    graphics.setColor(roofColor);
                    graphics.fillRect(left, prevTop, right - left, top - prevTop);
                }
            } else if ((tunnelTypes[i] & 3) == 1) {
                int left = tunnelLeft[i];
                int right = tunnelRight[i];
                int bottom = tunnelBottom[i];
                int top = tunnelTop[i];
                // Bridge beam over the portal: the overhang is bridgeWidth thousandths of the
                // road's screen width on each side, and the beam is bridgeHeight / tunnelHeight of
                // the portal height. A 100-pixel road with bridgeWidth 200 overhangs 20 pixels.
                int overhang = (right - left) * bridgeWidth / 1000;
                int drop = (bottom - top) * bridgeHeight / tunnelHeight;
                int outerLeft = left - overhang;
                int outerRight = right + overhang;
                int lower = bottom - drop;
                graphics.setColor(bridgeColor);
                graphics.fillRect(outerLeft, lower, left - outerLeft, bottom - lower);
                graphics.fillRect(right, lower, outerRight - right, bottom - lower);
                graphics.fillRect(left, lower, right - left, top - lower);
            }
            // Cars on segments past 12 are not drawn. Entries name the player (0), traffic,
            // opponents, the rival (exactly 3) or a road object, each drawn only while its group
            // is enabled.
            if (carsPerSegment[i] > 0) {
                if (i > 12) {
                    continue;
                }
                graphics.setClip(0, 20, 128, 83);
                for (int c = 0; c < carsPerSegment[i]; c++) {
                    short entry;
                    if ((entry = segmentCars[i][c]) == 0) {
                        playerCar.drawPlayer(i);
                    } else {
                        Car car;
                        if ((entry & 0xfff) == 2 && trafficEnabled) {
                            car = trafficCars[entry >> 12];
                        } else if ((entry & 0xfff) == 1 && opponentsEnabled) {
                            car = opponents[entry >> 12];
                        } else if (entry == 3 && rivalEnabled) {
                            car = rivalCar;
                        } else {
                            if ((entry & 0xfff) != 4) {
                                continue;
                            }
                            car = roadObjects[entry >> 12];
                        }
                        car.draw(i);
                    }
                }
            }
            // Roadside objects (0x3000) on the nearer 12 segments: types with bit 7 set are not
            // drawn, type 1 sits at the segment's depth and other types 512 further, and on track
            // 1 type 1 is also drawn mirrored on the other side.
            if ((wallFlags & 0xf000) == 12288 && i < 12) {
                int object = wallFlags & 0x7ff;
                short offsetX = roadObjectX[object];
                int type;
                if (((type = roadObjectTypes[object] & 0xff) & 0x80) == 0) {
                    int x = offsetX + segX[i];
                    int extra = 0;
                    if (type != 1) {
                        extra = 512;
                    }
                    int depth = segZ[i] + extra;
                    int y = segY[i] + objectHeights[type];
                    if (depth > 500) {
                        int screenX = 64 + x * 128 / depth;
                        int screenY = horizonY - y * 128 / depth;
                        int size = objectSizes[type] * 128 / depth;
                        drawScaledSprite(13 + type, screenX, screenY, size, 0);
                        if (type == 1 && playerState[1] == 1) {
                            drawScaledSprite(13 + type, 64 + (-roadObjectX[object] + segX[i]) * 128 / depth,
                                    screenY, size, 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs one frame: measures frame time, then acts on gameState. Most branches return; the
     * loading branches set nextState, which is applied at the end.
     */
    private static void updateFrame() {
        prevFrameTime = lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
        frameDelta = (int) (lastFrameTime - prevFrameTime);
        elapsedTime += frameDelta;
        stateTicks++;
        int nextState;
        switch (gameState) {
            case 0: {
                // Boot: loads the save, shows the splash sprite and starts loading at step 0.
                accessRecordStore(0);
                gameState = 1;
                progressStep = 0;
                playerState[2] = -1;
                loadSpriteSheet(5, 9);
                graphics.setColor(664682);
                graphics.fillRect(0, 0, 128, 128);
                drawLoadingScreen(progressStep, 6);
                drawSpriteLayer((short) 9, 0, 64, 64, 0);
                resumePending = false;
                return;
            }
            case 1:
            case 2:
                opponentsEnabled = true;
                rivalEnabled = true;
                // One loading stage per frame, with the progress bar drawn at step out of 6.
                loadStage(progressStep++);
                drawLoadingScreen(progressStep, 6);
                if (gameState == 2) {
                    drawSoftKeys(11, 11);
                }
                if (gameState == 1) {
                    drawSpriteLayer((short) 9, 0, 64, 64, 0);
                    if (progressStep == 1) {
                        loadSounds();
                    }
                }
                // After the last stage, the first loading opens the title screen and a reload
                // after a race opens the main menu; a finished race then shows the results screen
                // or, after a lost timed race, pops three menus.
                if (progressStep == 6) {
                    int screen;
                    int cursor;
                    if (gameState == 1) {
                        titleScreen = true;
                        screen = 3;
                        cursor = 2;
                    } else {
                        screen = 2;
                        cursor = 1;
                    }
                    setScreen(screen, cursor);
                    gameState = 4;
                    stateTicks = 0;
                    if (playerState[2] != -1) {
                        // stats[12] holds the placement paid at the finish; quick races (type 0)
                        // skip the results.
                        if (stats[12] != -1 && playerState[2] != 0) {
                            if (timedMode && !raceWon) {
                                popMenu();
                                popMenu();
                                popMenu();
                            } else {
                                setScreen(13, 1);
                            }
                            subCursor = 0;
                            accessRecordStore(1);
                        }
                        objectiveShown = false;
                        return;
                    }
                    // The splash sprite is needed only during loading.
                    unloadSprite(9);
                    System.gc();
                    return;
                }
                return;
            case 4: {
                // cheat: up, key 4096, right, down toggles cheats and disables saving
                int[] cheatSequence = {2, 4096, 16, 4};
                if (menuScreen != 12 && menuScreen != 9) {
                    // Each press of the expected key advances the sequence; any other key starts
                    // it over.
                    if ((pressedKeys & cheatSequence[cheatStep]) != 0) {
                        cheatStep = cheatStep + 1;
                    } else if (pressedKeys != 0) {
                        cheatStep = 0;
                    }
                    if (cheatStep == cheatSequence.length) {
                        cheatStep = 0;
                        cheatsEnabled = !cheatsEnabled;
                        saveDisabled = !saveDisabled;
                    }
                    // With cheats on, key bit 0x2000 sets money to 10,000,000.
                    if (cheatsEnabled && (pressedKeys & 0x2000) != 0) {
                        money = 10000000;
                        stateTicks = 1;
                    }
                }
                // The main menu first shows any pending notices, each waiting for a key: the
                // ending once all sixteen career races are won with 190000 money, then whatever
                // the money earned since lastMoney has unlocked.
                if (menuScreen == 5) {
                    graphics.setColor(0);
                    if (completedRaces == 65535 && money >= 190000) {
                        graphics.fillRect(0, 0, 128, 133);
                        drawWrappedText(getString(193) + "\n\n" + getString(198), 64, 64, 3);
                        if (pressedKeys != 0) {
                            completedRaces++;
                            pressedKeys = 0;
                            stateTicks = 0;
                        }
                    }
                    if (carData != null) {
                        unlockFlags = 0;
                        // Checks the four tracks, the four cars, part rows 5 to 12 of each car (j
                        // / 4 * 4 + 1 + j % 4 for j from 4 to 11) and the sixteen race thresholds.
                        for (int i = 0; i < 16; i++) {
                            if (i < 4) {
                                unlockFlags |= isNewlyUnlocked(menus[5][i + 1] >> 16);
                                unlockFlags |= isNewlyUnlocked(menus[6][i + 1] >> 16) << 1;
                                for (int j = 4; j < 12; j++) {
                                    unlockFlags |= isNewlyUnlocked(carData[i][j / 4 * 4 + 1 + j % 4][1]) << 2;
                                }
                            }
                            if ((unlockFlags & 8) == 0) {
                                unlockFlags |= isNewlyUnlocked(pointThresholds[i]) << 3;
                            }
                        }
                        if (unlockFlags != 0) {
                            if (pressedKeys == 0) {
                                graphics.fillRect(0, 0, 128, 133);
                                drawWrappedText(((unlockFlags & 1) != 0 ? getString(200) : "")
                                        + ((unlockFlags & 8) != 0 ? getString(202) : "")
                                        + ((unlockFlags & 2) != 0 ? getString(199) : "")
                                        + ((unlockFlags & 4) != 0 ? getString(201) : "") + "\n\n" + getString(198), 64, 64,
                                        3);
                                drawSoftKeys(11, 11);
                                return;
                            }
                            lastMoney = money;
                            pressedKeys = 0;
                            stateTicks = 0;
                        }
                    }
                }
                // Input is read unless the title is still waiting on the main menu.
                if (!titleScreen || menuScreen != 2) {
                    handleMenuInput();
                }
                if (menuMusicPending && stateTicks == 10 && menuScreen == 2) {
                    playSound(8);
                    menuMusicPending = false;
                }
                // The menu is redrawn only on the frame after a change, except the title, which
                // blinks every other frame.
                if (stateTicks != 1 && !titleScreen) {
                    return;
                }
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                if (!raceLoaded) {
                    // The title shows sprite 28 in its own palette with the promo image; other
                    // menus show it in palette 1 as a background.
                    if (titleScreen && menuScreen != 3) {
                        paletteIndex = 0;
                        drawSpriteLayer((short) 28, 0, 0, 0, 0);
                        if (menuScreen == 3 || menuScreen == 2) {
                            graphics.drawImage(promoImage, 64, 127, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                    } else if (menuScreen != 3) {
                        paletteIndex = 1;
                        drawSpriteLayer((short) 28, 0, 0, 0, 0);
                        paletteIndex = 0;
                    }
                    if (titleScreen && menuScreen != 3) {
                        if (stateTicks % 2 == 0) {
                            drawWrappedText(getString(198), 64, 113, 33);
                        }
                        if (pressedKeys != 0) {
                            titleScreen = false;
                            resetInput();
                            stateTicks = 0;
                        }
                        return;
                    }
                }
                drawModule((short) 17, 5, 0, 116, 0, 0, 0);
                int listY = 64 + 6 * (menuScreen == 12 ? -1 : 1);
                switch (menuScreen) {
                    case 4:
                    case 5:
                    case 6:
                        drawSpriteLayer((short) 17, 5, 0, 108, 0);
                        drawText(getString(44) + money + "$", 123, 116, 40);
                        drawModule((short) 17, 5, 0, 105, 0, 0, 0);
                        break;
                    default:
                        break;
                }
                if (menuScreen == 4) {
                    scaleY = 1;
                    drawSpriteLayer((short) 23, playerState[1], 0, -9, 0);
                    scaleY = 0;
                    drawModule((short) 17, 5, 0, 0, 0, 0, 0);
                    drawModule((short) 17, 5, 0, 32, 0, 0, 0);
                }
                switch (menuScreen) {
                    case 5:
                        listY = 57;
                        scaleY = 1;
                        drawSpriteLayer((short) 23, menuCursor - 1, 0, -9, 0);
                        scaleY = 0;
                        drawModule((short) 17, 5, 0, 0, 0, 0, 0);
                        drawModule((short) 17, 5, 0, 32, 0, 0, 0);
                        drawModule((short) 17, 5, 0, 83, 0, 0, 0);
                        drawText(getString(67 + (menuCursor - 1)), 124, 6, 10);
                        drawText(getString(83), 5, 87, 20);
                        drawText(getString(26 + tuning[19 + (menuCursor - 1)]), 123, 87, 24);
                        drawText(getString(84), 5, 97, 20);
                        drawText(getString((isMetric ? 75 : 79) + (menuCursor - 1)), 123, 97, 24);
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 13: {
                        listY = -1;
                        // On screen 6 the car shown follows the page; on the other screens it is
                        // the selected car.
                        int car = menuScreen == 6 ? subCursor : playerState[0];
                        int carX = 60;
                        int carY = 44;
                        int locked = 0;
                        if (menuItems.length > car + 1) {
                            locked = (menuItems[car + 1] >> 16) * 1000 > money ? 1 : 0;
                        }
                        // Stats are rebuilt only after menuText was cleared. On screen 8 the
                        // highlighted row is first stored as the page's level, so the figures
                        // preview it.
                        if (menuText[0] == null) {
                            if (menuScreen == 8) {
                                playerState[4 + playerState[0] * 3 + 0 + subCursor] = menuCursor - 1;
                            }
                            int speedBonus = 0;
                            int accelBonus = 0;
                            int brakingBonus = 0;
                            int powerBonus = 0;
                            // Adds up the percent bonuses of the engine and tire levels by upgrade
                            // type; type 1, for example, adds 3x to power and 2x to braking.
                            for (int part = 1; part < 3; part++) {
                                int level = playerState[4 + playerState[0] * 3 + 0 + part];
                                int upgrade;
                                if ((upgrade = carData[playerState[0]][part * 4 + 1 + level][2]) != 0) {
                                    int type = (upgrade & 0xff00) >> 8;
                                    int amount = upgrade & ~0xff00;
                                    if (type == 0) {
                                        powerBonus += amount;
                                    } else if (type == 1) {
                                        powerBonus += 3 * amount;
                                        brakingBonus += 2 * amount;
                                    } else if (type == 2) {
                                        speedBonus += amount;
                                    } else if (type == 3) {
                                        speedBonus += 2 * amount;
                                        brakingBonus += 3 * amount;
                                    } else if (type == 4) {
                                        speedBonus += 3 * amount;
                                        brakingBonus -= 2 * amount;
                                    } else if (type == 5) {
                                        speedBonus += amount;
                                        accelBonus += amount;
                                    } else if (type == 6) {
                                        speedBonus += amount;
                                        accelBonus -= amount;
                                    } else if (type == 7) {
                                        speedBonus += amount;
                                        powerBonus -= amount;
                                    }
                                }
                            }
                            statColors[0] = speedBonus < 0 ? 1 : speedBonus == 0 ? 0 : 4;
                            statColors[1] = accelBonus < 0 ? 4 : accelBonus == 0 ? 0 : 1;
                            statColors[2] = brakingBonus < 0 ? 4 : brakingBonus == 0 ? 0 : 1;
                            statColors[3] = powerBonus < 0 ? 1 : powerBonus == 0 ? 0 : 4;
                            // Each figure is the car's base value plus its bonus percent: base 200
                            // with +5% shows 210, and mph multiplies by 0.62139.
                            int speed = carData[car][0][0] + carData[car][0][0] * speedBonus / 100;
                            int accel = carData[car][0][1] + carData[car][0][1] * accelBonus / 100;
                            int braking = carData[car][0][2] + carData[car][0][2] * brakingBonus / 100;
                            int power = carData[car][0][3] + carData[car][0][3] * powerBonus / 100;
                            if (!isMetric) {
                                speed = speed * 62139 / 100000;
                            }
                            displaySpeed = speed;
                            displayAccel = accel;
                            menuText[0] = locked != 0 ? getString(43)
                                    : speed + getString(isMetric ? 24 : 25);
                            menuText[1] = locked != 0 ? getString(43)
                                    : accel / 10 + "." + accel % 10 + " Sec";
                            menuText[2] = locked != 0 ? getString(43)
                                    : braking / 10 + "." + braking % 10 + " Sec";
                            menuText[3] = locked != 0 ? getString(43)
                                    : power + " bps";
                        }
                        switch (menuScreen) {
                            case 6:
                            case 7:
                            case 13: {
                                if (menuScreen == 13) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 19, 128, 74);
                                } else {
                                    graphics.setColor(7829367);
                                    graphics.fillRect(0, 19, 128, 37);
                                }
                                drawModule((short) 17, 5, 0, 19, 0, 0, 0);
                                if (menuScreen != 13) {
                                    drawModule((short) 17, 5, 0, 56, 0, 0, 0);
                                }
                                if (menuScreen == 13) {
                                    drawModule((short) 17, 5, 0, 91, 0, 0, 0);
                                } else {
                                    drawModule((short) 17, 5, 0, 86, 0, 0, 0);
                                }
                                if (menuScreen == 6) {
                                    carX = 39;
                                    setSpriteSequence(4, 0);
                                    animateSprite(4, 10, 40);
                                    setSpriteSequence(4, 1);
                                    animateSprite(4, 80, 40);
                                    // Color swatches show only for affordable cars; the
                                    // highlighted one gets a white frame and is stored as the
                                    // saved color.
                                    if ((menuItems[car + 1] >> 16) * 1000 <= money) {
                                        playerState[4 + playerState[0] * 3 + 0] = menuCursor - 1;
                                        int colorCount;
                                        for (colorCount = 0; colorCount < 4
                                                && carData[playerState[0]][1 + colorCount][0] != -1; colorCount++) {
                                        }
                                        for (int c = 0; c < colorCount; c++) {
                                            graphics.setColor(carData[car][33][c]);
                                            graphics.fillRect(90, 23 + 8 * c, 26, 6);
                                            if (c == menuCursor - 1) {
                                                graphics.setColor(16777215);
                                            } else {
                                                graphics.setColor(0);
                                            }
                                            graphics.drawRect(90, 23 + 8 * c, 25, 5);
                                        }
                                    }
                                } else {
                                    listY = 98;
                                }
                                if (menuScreen == 13) {
                                    // race results
                                    if (timedMode && !raceWon) {
                                        break;
                                    }
                                    drawText(getString(125), 64, 3, 17);
                                    // The place line is left out for type 4 without a top-3 place,
                                    // and timed races show no place name.
                                    if (stats[12] < 3 || playerState[2] != 4) {
                                        drawText(getString(127) + " " + (timedMode ? "" : getString(141 + stats[12])), 64, 11,
                                                17);
                                    }
                                    drawText(getString(129), 2, 95, 20);
                                    paletteIndex = 3;
                                    drawText(stats[13] + " $", 126, 103, 24);
                                    slotKinds[11] = 17;
                                    setSpriteSequence(11, 0);
                                    animateSprite(11, 5, 64);
                                    setSpriteSequence(11, 1);
                                    animateSprite(11, 123, 64);
                                    // Each result page lists award rows, with the count at (page *
                                    // 4 + row) * 2 and the money at the next index; page 1 has two
                                    // rows, and row 2 of page 2 has no count.
                                    for (int row = 0; row < 4; row++) {
                                        if (subCursor != 1 || row < 2) {
                                            paletteIndex = 0;
                                            drawText(getString(130 + subCursor * 4 + row), 7, 23 + row * 16, 20);
                                            if (subCursor != 2 || row != 2) {
                                                paletteIndex = 4;
                                                drawText(" X " + stats[(subCursor * 4 + row) * 2] + ":", 163, 30 + row * 16,
                                                        24);
                                            }
                                            paletteIndex = 3;
                                            drawText(stats[(subCursor * 4 + row) * 2 + 1] + " $", 121, 30 + row * 16, 24);
                                        }
                                    }
                                    paletteIndex = 0;
                                    break;
                                }
                                for (int row = 0; row < 3; row++) {
                                    drawText(getString(56 + row), 3, 64 + (moduleHeights[0][0] + 1) * row, 6);
                                    drawText(menuText[row], 74, 64 + (moduleHeights[0][0] + 1) * row, 6);
                                }
                                break;
                            }
                            case 8: {
                                graphics.setColor(7829367);
                                graphics.fillRect(0, 0, 128, 36);
                                drawSpriteLayer((short) 17, 5, 0, 37, 0);
                                setSpriteSequence(4, 0);
                                animateSprite(4, 10, 41);
                                setSpriteSequence(4, 1);
                                animateSprite(4, 118, 41);
                                // The page's two stats from tuning choose which figures are
                                // described and colored.
                                byte firstStat = tuning[subCursor << 1];
                                byte secondStat = tuning[(subCursor << 1) + 1];
                                carX = 64;
                                carY = 23;
                                drawModule((short) 17, 5, 0, 36, 0, 0, 0);
                                drawModule((short) 17, 5, 0, 46, 0, 0, 0);
                                drawModule((short) 17, 5, 0, 91, 0, 0, 0);
                                graphics.setColor(16095010);
                                if (subCursor == 0) {
                                    graphics.setColor(7829367);
                                    graphics.fillRect(5, 52, 56, 33);
                                }
                                for (int row = 0; row < 4; row++) {
                                    if (subCursor == 0) {
                                        graphics.setColor(carData[car][33][row]);
                                        graphics.fillRect(7, 54 + 8 * row, 52, 6);
                                        if (row == menuCursor - 1) {
                                            graphics.setColor(16777215);
                                        } else {
                                            graphics.setColor(0);
                                        }
                                        graphics.drawRect(7, 54 + 8 * row, 51, 5);
                                    } else {
                                        int label;
                                        if ((label = carData[playerState[0]][subCursor * 4 + 1 + row][0]) == -1) {
                                            break;
                                        }
                                        if (row == menuCursor - 1) {
                                            graphics.fillRect(1, 50 + (moduleHeights[0][0] + 4) * row - 3, 56,
                                                    moduleHeights[0][0] + 4);
                                        }
                                        if (1000 * carData[playerState[0]][subCursor * 4 + 1 + row][1] > money) {
                                            drawText(getString(41) + 1000 * carData[playerState[0]][subCursor * 4 + 1 + row][1]
                                                    + "$", 2, 50 + (moduleHeights[0][0] + 4) * row, 20);
                                            slotPalettes[4] = 1;
                                        } else {
                                            drawText(getString(label), 2, 50 + (moduleHeights[0][0] + 4) * row, 20);
                                            slotPalettes[4] = 0;
                                            if (menuCursor == row + 1) {
                                                int firstLabel;
                                                // In imperial units string 57 becomes 58.
                                                if ((firstLabel = 56 + firstStat) == 57 && !isMetric) {
                                                    firstLabel++;
                                                }
                                                int secondLabel;
                                                if ((secondLabel = 56 + secondStat) == 57 && !isMetric) {
                                                    secondLabel++;
                                                }
                                                drawText(getString(firstLabel), 5, 94, 20);
                                                drawText(getString(secondLabel), 5, 94 + moduleHeights[0][0], 20);
                                                drawText(getString(56 + firstStat + 2), 5, 94 + moduleHeights[0][0] * 2, 20);
                                                int savedPalette = paletteIndex;
                                                paletteIndex = statColors[firstStat];
                                                drawText(menuText[0 + firstStat], 70, 94, 20);
                                                paletteIndex = statColors[secondStat];
                                                drawText(menuText[0 + secondStat], 70, 94 + moduleHeights[0][0], 20);
                                                drawText(menuText[0 + firstStat + 2], 70, 94 + moduleHeights[0][0] * 2, 20);
                                                paletteIndex = savedPalette;
                                            }
                                        }
                                        setSpriteSequence(4, 2 + row);
                                        animateSprite(4, 119, 52 + (moduleHeights[0][0] + 6) * row);
                                        slotPalettes[4] = 0;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // The car preview uses the saved color as its palette; an unaffordable car
                        // shows its price in place of its name.
                        if (menuScreen != 13 && gameState != 6) {
                            slotPalettes[0 + car] = (byte) playerState[4 + playerState[0] * 3 + 0];
                            drawCarPreview(car, carX, carY);
                            if (menuScreen == 8) {
                                drawText(getString(63 + subCursor), 64, 38, 17);
                            }
                            if (locked != 0) {
                                drawText(getString(42), carX + 6, carY, 3);
                            }
                            if (menuItems.length > car + 1 && (menuItems[car + 1] >> 16) * 1000 > money) {
                                drawText(getString(41) + (menuItems[car + 1] >> 16) * 1000 + "$", 64, 11, 3);
                                break;
                            }
                            if (menuScreen == 8) {
                                drawText(getString(52 + car), 126, 18, 10);
                            } else {
                                drawText(getString(52 + car), 79, 11, 3);
                            }
                            drawSpriteFrame((short) (12 + car), 1, 0, 0, 9, 0);
                        }
                        break;
                    }
                    case 9: {
                        // Past the last page the help screen closes; otherwise the page is drawn
                        // from TEXT.pak entry 1, and the normal table is restored at once.
                        if (textPage >= textCount) {
                            popMenu();
                            break;
                        }
                        loadRSC("/TEXT.pak");
                        textData = readPakEntry(1);
                        drawWrappedText(getString(textBase + textPage % textCount), 64, 64, 3);
                        textData = readPakEntry(0);
                        drawText(getString(textBase == 37 ? 16 : 17), 64, 2, 17);
                        break;
                    }
                    default:
                        break;
                }
                if (listY != -1) {
                    drawMenuList(listY);
                }
                // The soft keys come from the last two menu values.
                drawSoftKeys(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
                return;
            }
            case 5: {
                // quick race: random car, track and color among the unlocked ones
                drawSoftKeys(11, 11);
                unloadMenuCars();
                int carLimit;
                // Counts cars from the first that money covers, and the random pick is among
                // those; with none affordable the range is empty and car 0 is used.
                for (carLimit = 0; carLimit < 4 && money >= (menus[6][carLimit + 1] >> 16) * 1000; carLimit++) {
                }
                playerState[0] = nextInt(0, carLimit, -1);
                int trackLimit;
                for (trackLimit = 0; trackLimit < 4 && money >= (menus[5][trackLimit + 1] >> 16) * 1000; trackLimit++) {
                }
                playerState[1] = nextInt(0, trackLimit, -1);
                // Colors to choose from: car 1 has 1, car 2 has 3, the others 4.
                playerState[4 + playerState[0] * 3 + 0] = nextInt(0, playerState[0] == 1 ? 1 : playerState[0] == 2 ? 3 : 4, -1);
                loadingTip = -1;
                drawLoadingScreen(0, 4);
                nextState = 6;
                break;
            }
            case 6:
                // Opponents get a color different from the player's; car 3 offers 2.
                opponentColor = nextInt(0, playerState[0] != 3 ? 4 : 2, playerState[4 + playerState[0] * 3 + 0]);
                // Everything but the font, menu sprite 17 and track sprite 23 is freed to make
                // room.
                for (int sprite = 1; sprite < 29; sprite++) {
                    if (sprite != 17 && sprite != 23) {
                        unloadSprite(sprite);
                    }
                }
                wreckPoints = 0;
                shownWreckPoints = -1;
                placement = 8;
                shownPlacement = -1;
                shownSpeed = -1;
                shownEarnings = -1;
                finishTimer = 0L;
                cachedTitle[0] = null;
                cachedTitle[1] = null;
                cachedTitle[2] = null;
                cachedTitle[3] = null;
                promoImage = null;
                System.gc();
                loadTrack(playerState[1]);
                // The track's backdrop frame is painted once into the offscreen image by pointing
                // directGraphics at it.
                directGraphics = backdropDirect;
                drawSpriteLayer((short) 23, trackHeader[0], 0, 0, 0);
                directGraphics = screenDirect;
                unloadSprite(23);
                System.gc();
                segIndex = new int[20];
                segX = new int[20];
                segZ = new int[20];
                segY = new int[20];
                segDX = new int[20];
                segDZ = new int[20];
                segDY = new int[20];
                carsPerSegment = new short[20];
                segmentCars = new short[20][10];
                segmentCarDepths = new int[20][10];
                stripNearX = new int[20];
                stripNearY = new int[20];
                stripNearWidth = new int[20];
                stripFarY = new int[20];
                stripFarX = new int[20];
                stripFarWidth = new int[20];
                tunnelTypes = new int[8];
                tunnelLeft = new int[8];
                tunnelRight = new int[8];
                tunnelBottom = new int[8];
                tunnelTop = new int[8];
                loadRoadsideSprites();
                // The camera starts in segment 0, 360 into it.
                skyAngle = 0;
                cameraPitch = 0;
                segmentCursor = 0;
                segmentSubOffset = 360;
                cameraLateral = 0;
                prevSegmentCursor = segmentCursor;
                prevSubOffset = segmentSubOffset;
                skyOffset = 0;
                horizonLine = 58;
                horizonY = 116;
                lastFrameTime = System.currentTimeMillis();
                elapsedTime = 0L;
                System.gc();
                if (trafficEnabled) {
                    trafficAllowed = true;
                }
                spawnCursor = 0;
                drawLoadingScreen(1, 4);
                nextState = 7;
                break;
            case 7: {
                // Player car and its sprites: the body in slot spriteIds[0], and sprite 8 in the
                // other effect slots and slot 10.
                playerCar = new Car(0, 5);
                allocSlot(playerCar.spriteIds[0]);
                loadCar(0 + playerState[0], playerCar, true);
                loadSpriteSheet(13 + playerState[0], 3 + playerState[0]);
                slotKinds[playerCar.spriteIds[0]] = (short) (3 + playerState[0]);
                allocSlot(playerCar.spriteIds[2]);
                slotKinds[playerCar.spriteIds[2]] = 8;
                allocSlot(playerCar.spriteIds[4]);
                slotKinds[playerCar.spriteIds[4]] = 8;
                allocSlot(playerCar.spriteIds[1]);
                loadSpriteSheet(2, 8);
                slotKinds[playerCar.spriteIds[1]] = 8;
                allocSlot(10);
                slotKinds[10] = 8;
                if (rivalEnabled) {
                    rivalCar = new Car(3, 1);
                    allocSlot(rivalCar.spriteIds[0]);
                    loadCar(5, rivalCar, false);
                    loadSpriteSheet(3, 24);
                    slotKinds[rivalCar.spriteIds[0]] = 24;
                }
                if (trafficEnabled) {
                    trafficCars = new Car[1];
                    for (int i = 0; i < 1; i++) {
                        trafficCars[i] = new Car(2, 0);
                        loadCar(4, trafficCars[i], false);
                    }
                    loadSpriteSheet(17, 7);
                    slotKinds[7] = 7;
                }
                // The two opponents use the player's car record without upgrades.
                opponents = new Car[2];
                for (int i = 0; i < 2; i++) {
                    opponents[i] = new Car(1, 0);
                    loadCar(playerState[0], opponents[i], false);
                }
                allocSlot(9);
                // Slot 9 shows the player's car sprite as well.
                slotKinds[9] = slotKinds[playerCar.spriteIds[0]];
                roadObjects = new Car[3];
                for (int i = 0; i < 3; i++) {
                    roadObjects[i] = new Car(4, 1);
                }
                drawLoadingScreen(2, 4);
                nextState = 8;
                break;
            }
            case 8: {
                raceLoaded = true;
                allocSlot(11);
                loadSpriteSheet(6, 1);
                slotKinds[6] = 1;
                slotKinds[8] = slotKinds[6];
                loadSpriteSheet(7, 2);
                allocSlot(12);
                slotKinds[12] = 2;
                int savedPalette = paletteIndex;
                paletteIndex = trackHeader[0];
                loadSpriteSheet(1, 27);
                // The road texture is decoded once in the track's palette and released after the
                // strips are built.
                roadTextureWidth = moduleWidths[27][0] & 0xff;
                roadTextureSource = renderSprite((short) 27, 0, 0, 0);
                paletteIndex = savedPalette;
                int doubleWidth = roadTextureWidth << 1;
                System.gc();
                // pre-scale the mirrored road texture into 40 strips of growing width
                roadStrips = new short[7220];
                short offset = 0;
                short[] line = new short[350];
                for (int strip = 0; strip < 40; strip++) {
                    // Strip s is 20 + 330 * s / 40 pixels wide (20 to 341) and samples the texture
                    // across twice its width, mirroring the second half: at width 32, strip 0 has
                    // step 3.2, so x 10 maps to 32 and reflects to 31. The 40 strips exactly fill
                    // the 7220 entries.
                    int length = 20 + 330 * strip / 40;
                    int step = (doubleWidth << 16) / length;
                    for (int row = 0; row < 1; row++) {
                        for (int x = 0; x < length; x++) {
                            int source;
                            if ((source = x * step >> 16) >= roadTextureWidth) {
                                source = 2 * roadTextureWidth - source - 1;
                            }
                            line[row * length + x] = roadTextureSource[(row + 0) * roadTextureWidth + source];
                        }
                    }
                    System.arraycopy(line, 0, roadStrips, offset, length);
                    offset += length;
                    stripOffsets[strip] = offset;
                }
                roadTextureSource = null;
                unloadSprite(27);
                drawLoadingScreen(3, 4);
                nextState = 9;
                break;
            }
            case 9:
                // Race start: clears stats and scores, places the racers and sets the mode from
                // the race type.
                needRedraw = true;
                startBoostTimer = 0;
                messageId = 0;
                for (int i = 0; i < 18; i++) {
                    stats[i] = 0;
                }
                if (opponentsEnabled) {
                    Car.setupRace();
                }
                placement = racerCount;
                nitro = 0;
                levelProgress = 0;
                raceEarnings = 0;
                multiplier = 2;
                lap = 0;
                spawnCursor = 0;
                raceWon = false;
                timeUp = false;
                playerCar.spawn(0, 0);
                // Career races use the figures shown on the car screen: acceleration entry 1
                // becomes displayAccel << 7 and gear 1 the shown speed at half the gear scale, and
                // entries 2 and 3 move by the same amounts. displaySpeed 200 gives (14223 + 1) / 2
                // = 7112.
                if (playerState[2] != 0) {
                    int accel = displayAccel << 7;
                    playerCar.accelTable[2] += accel - playerCar.accelTable[1];
                    playerCar.accelTable[3] += accel - playerCar.accelTable[1];
                    playerCar.accelTable[1] = accel;
                    int speed = ((displaySpeed * 2560 + 36) / 36 + 1) / 2;
                    playerCar.gearTable[2] += speed - playerCar.gearTable[1];
                    playerCar.gearTable[3] += speed - playerCar.gearTable[1];
                    playerCar.gearTable[1] = speed;
                }
                countdownTime = 0;
                isPaused = false;
                // Type 2 is the 120-second timed race with no opponents or rival; type 1 starts at
                // the top multiplier.
                if (playerState[2] == 2) {
                    timeRemaining = 120000L;
                    opponentsEnabled = false;
                    rivalEnabled = false;
                    timedMode = true;
                    timeUp = false;
                } else {
                    opponentsEnabled = true;
                    rivalEnabled = true;
                    timedMode = false;
                    if (playerState[2] == 1) {
                        multiplier = 8;
                    }
                }
                objectiveShown = false;
                gameState = 15;
                cameraLateral = playerCar.lateralPos;
                resumePending = false;
                return;
            // Teardown: frees race buffers, track data and cars, clears the dynamic slots and
            // sprites 1 to 28, then reloads the menus through state 2.
            case 13:
                drawSoftKeys(11, 11);
                raceLoaded = false;
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                drawText(getString(9), 64, 64, 17);
                segIndex = null;
                segX = null;
                segZ = null;
                segY = null;
                segDX = null;
                segDZ = null;
                segDY = null;
                carsPerSegment = null;
                for (int i = 0; i < segmentCars.length; i++) {
                    segmentCars[i] = null;
                }
                segmentCars = null;
                for (int i = 0; i < segmentCarDepths.length; i++) {
                    segmentCarDepths[i] = null;
                }
                segmentCarDepths = null;
                stripNearX = null;
                stripNearY = null;
                stripNearWidth = null;
                stripFarY = null;
                stripFarX = null;
                stripFarWidth = null;
                tunnelTypes = null;
                tunnelLeft = null;
                tunnelRight = null;
                tunnelBottom = null;
                tunnelTop = null;
                segmentCurves = null;
                segmentPitches = null;
                segmentExtras = null;
                laneTimers = null;
                wallColors = null;
                wallWidths = null;
                wallHeights = null;
                objectHeights = null;
                objectSizes = null;
                objectWidths = null;
                objectFlags = null;
                objectParamB = null;
                roadObjectTypes = null;
                roadObjectX = null;
                segmentFlags = null;
                sceneryCollisions = null;
                sceneryPartCounts = null;
                for (int i = 0; i < sceneryParts.length; i++) {
                    for (int j = 0; j < sceneryParts[i].length; j++) {
                        sceneryParts[i][j] = null;
                    }
                    sceneryParts[i] = null;
                }
                sceneryParts = null;
                slotKinds[6] = -1;
                slotKinds[8] = -1;
                roadStrips = null;
                playerCar.release();
                playerCar = null;
                if (trafficEnabled) {
                    for (int i = 0; i < trafficCars.length; i++) {
                        if (trafficCars[i] != null) {
                            trafficCars[i].release();
                            trafficCars[i] = null;
                        }
                    }
                    trafficCars = null;
                }
                if (opponentsEnabled) {
                    for (int i = 0; i < opponents.length; i++) {
                        if (opponents[i] != null) {
                            opponents[i].release();
                            opponents[i] = null;
                        }
                    }
                    opponents = null;
                }
                for (int i = 0; i < roadObjects.length; i++) {
                    if (roadObjects[i] != null) {
                        roadObjects[i].release();
                        roadObjects[i] = null;
                    }
                }
                roadObjects = null;
                for (int i = 0; i < Car.slotStats.length; i++) {
                    if (Car.slotStats[i] != null) {
                        Car.slotStats[i] = null;
                    }
                }
                Car.slotStats = null;
                for (int i = 19; i < 39; i++) {
                    slotKinds[i] = 0;
                }
                slotKinds[playerState[0]] = 0;
                for (int i = 1; i < 29; i++) {
                    unloadSprite(i);
                }
                System.gc();
                progressStep = 0;
                nextState = 2;
                break;
            case 14:
            case 15: {
                // 15 is the start countdown, 14 the running race
                needRedraw = true;
                // Cheat: key bit 0x2000 ends the race as a win, setting lap 4 plus 7 wreck points
                // in type 4, or a random first or third place in types 1 to 3.
                if (gameState == 14 && cheatsEnabled && (pressedKeys & 0x2000) != 0) {
                    lap = 4;
                    if (playerState[2] != 3 && playerState[2] != 1 && playerState[2] != 2) {
                        if (playerState[2] == 4) {
                            wreckPoints = 7;
                        }
                    } else {
                        placement = (byte) nextInt(0, 3, 1);
                    }
                }
                if (!isPaused && timedMode && gameState == 14) {
                    timeRemaining -= frameDelta;
                    timeUp = timeRemaining < 0L;
                }
                // The race ends when the player stops after the last lap or time runs out; 5640 ms
                // later it pays out and tears down.
                if (lap > 3 && playerCar.speed == 0 || timeUp) {
                    if (finishTimer > 5640L) {
                        // Type 4 pays 1000, 3000 or 5000 for 3, 5 or 7 wrecks; types 1 and 3 pay
                        // the place prize for a top-3 place. A timed race pays 3000 plus stats[7]
                        // if won, and nothing otherwise.
                        if (playerState[2] == 4) {
                            if (wreckPoints >= 7) {
                                stats[9] = 5000;
                            } else if (wreckPoints >= 5) {
                                stats[9] = 3000;
                            } else if (wreckPoints >= 3) {
                                stats[9] = 1000;
                            }
                            stats[8] = 1;
                            raceEarnings += stats[9];
                        } else if (placement <= 2) {
                            stats[8] = 1;
                            if (playerState[2] == 1 || playerState[2] == 3) {
                                stats[9] = tuning[6 + placement] * 100;
                                raceEarnings += stats[9];
                            }
                        }
                        if (timedMode) {
                            stats[8] = 1;
                            stats[9] = 3000;
                            raceEarnings = raceWon ? 3000 + stats[7] : 0;
                        }
                        stats[12] = placement;
                        money += raceEarnings;
                        stats[13] = raceEarnings;
                        accessRecordStore(1);
                        progressStep = 0;
                        nextState = 13;
                        break;
                    }
                    finishTimer += frameDelta;
                }
                // While paused, time stands still. After 3500 ms or key bit 0x80 the player
                // restarts where it stopped, repaired, with nitro empty and no rival, and race
                // earnings are halved, with the loss subtracted into stats[11].
                if (isPaused) {
                    pauseTimer += frameDelta;
                    if (pauseTimer < 3500 && (pressedKeys & 0x80) == 0) {
                        frameDelta = 0;
                    } else {
                        playerCar.spawn(playerCar.segment, playerCar.progress);
                        playerCar.state = 0;
                        playerCar.damage = 0;
                        nitro = 0;
                        if (rivalEnabled) {
                            rivalCar.active = false;
                        }
                        isPaused = false;
                        raceEarnings /= 2;
                        shownEarnings = raceEarnings;
                        stats[10]++;
                        stats[11] -= raceEarnings;
                        needRedraw = true;
                        resetInput();
                    }
                }
                int delta = frameDelta;
                // Slow motion divides frame time by rate / 1024. From 1800 to 1000 ms left it
                // slows from 1/2 to 1/8, holds 1/8 down to 800, then returns to 1/2 at 0; earlier,
                // the rate rises from the 1024 floor, which is full speed. At 1400 ms left the
                // rate is 5120, one fifth speed.
                if (slowMotionTimer > 0) {
                    slowMotionTimer -= delta;
                    boolean slow;
                    if (slowMotionTimer <= 0) {
                        needRedraw = true;
                        slow = false;
                    } else {
                        int rate = 8192;
                        if (slowMotionTimer >= 1000) {
                            rate = 2048 + (1800 - slowMotionTimer << 10) / 800 * 6;
                        }
                        if (slowMotionTimer <= 800) {
                            rate = 2048 + (slowMotionTimer << 10) / 800 * 6;
                        }
                        if (rate < 1024) {
                            rate = 1024;
                        }
                        delta = (delta << 10) / rate;
                        slow = true;
                    }
                    slowMotion = slow;
                }
                // During the countdown the world updates with zero time, and the real delta is
                // restored afterwards for the countdown clock.
                if (gameState == 15) {
                    delta = 0;
                }
                raceTime += delta;
                if (messageTimer > -3000) {
                    messageTimer -= delta;
                    if (messageTimer < 0 && messageId != 149) {
                        messageId = 149;
                    }
                }
                if (lapBannerTimer > 0) {
                    lapBannerTimer -= delta;
                }
                updateWorld(delta);
                spawnObjects();
                for (int i = 0; i < roadObjects.length; i++) {
                    roadObjects[i].updatePhysics();
                }
                if (gameState == 15) {
                    delta = frameDelta;
                }
                projectRoad();
                projectTunnels();
                if (!slowMotion) {
                    drawHud();
                }
                updateShake();
                // Scene: sky above the backdrop, the backdrop scrolled by skyOffset (two copies
                // when it is offset), ground down to the road top, the road, then cars sorted onto
                // segments and the far-to-near scenery pass.
                if (gameState == 14 || gameState == 15) {
                    graphics.setColor(skyColor);
                    if (horizonLine > 20) {
                        graphics.fillRect(0, 20, 128, horizonLine - 20);
                    }
                    int groundTop;
                    if ((groundTop = horizonLine + 48) > roadTop) {
                        groundTop = roadTop;
                    }
                    if (groundTop < 20) {
                        groundTop = 20;
                    }
                    graphics.setClip(0, horizonLine < 20 ? 20 : horizonLine, 128,
                            groundTop - (horizonLine < 20 ? 20 : horizonLine));
                    graphics.drawImage(backdropImage, skyOffset * -1, horizonLine, 0);
                    if (skyOffset != 0) {
                        graphics.drawImage(backdropImage, skyOffset * -1 + 128, horizonLine, 0);
                    }
                    graphics.setClip(0, 20, 128, 83);
                    graphics.setClip(0, groundTop, 128, 103 - groundTop);
                    graphics.setColor(groundColor);
                    graphics.fillRect(0, groundTop, 128, 103 - groundTop);
                    drawRoad();
                    // sort every visible car into the segment it is on
                    for (int i = 0; i < roadObjects.length; i++) {
                        if (roadObjects[i].active) {
                            int slot;
                            // The slot is the segment distance ahead of the camera, wrapping past
                            // the end of the track.
                            if ((slot = roadObjects[i].segment - segmentCursor) < 0) {
                                slot = roadObjects[i].segment + segmentCount - segmentCursor;
                            }
                            if (slot >= 0 && slot < projectedCount) {
                                short count = carsPerSegment[slot];
                                segmentCars[slot][count] = (short) (roadObjects[i].kind + (i << 12));
                                segmentCarDepths[slot][count] = roadObjects[i].progress;
                                carsPerSegment[slot]++;
                            }
                        }
                    }
                    if (trafficEnabled) {
                        for (int i = 0; i < trafficCars.length; i++) {
                            if (trafficCars[i].active) {
                                int slot;
                                if ((slot = trafficCars[i].segment - segmentCursor) < 0) {
                                    slot = trafficCars[i].segment + segmentCount - segmentCursor;
                                }
                                if (slot >= 0 && slot < projectedCount) {
                                    short count = carsPerSegment[slot];
                                    segmentCars[slot][count] = (short) (trafficCars[i].kind + (i << 12));
                                    segmentCarDepths[slot][count] = trafficCars[i].progress;
                                    carsPerSegment[slot]++;
                                }
                            }
                        }
                    }
                    if (opponentsEnabled) {
                        for (int i = 0; i < opponents.length; i++) {
                            if (opponents[i].active) {
                                int slot;
                                if ((slot = opponents[i].segment - segmentCursor) < 0) {
                                    slot = opponents[i].segment + segmentCount - segmentCursor;
                                }
                                if (slot >= 0 && slot < projectedCount) {
                                    short count = carsPerSegment[slot];
                                    segmentCars[slot][count] = (short) (opponents[i].kind + (i << 12));
                                    segmentCarDepths[slot][count] = opponents[i].progress;
                                    carsPerSegment[slot]++;
                                }
                            }
                        }
                    }
                    if (rivalEnabled && rivalCar.active) {
                        int slot;
                        if ((slot = rivalCar.segment - segmentCursor) < 0) {
                            slot = rivalCar.segment + segmentCount - segmentCursor;
                        }
                        if (slot >= 0 && slot < projectedCount) {
                            short count = carsPerSegment[slot];
                            segmentCars[slot][count] = rivalCar.kind;
                            segmentCarDepths[slot][count] = rivalCar.progress;
                            carsPerSegment[slot]++;
                        }
                    }
                    int playerSlot;
                    if ((playerSlot = playerCar.segment - segmentCursor) < 0) {
                        playerSlot = playerCar.segment + segmentCount - segmentCursor;
                    }
                    if (playerSlot >= 0 && playerSlot < projectedCount) {
                        short count = carsPerSegment[playerSlot];
                        segmentCars[playerSlot][count] = 0;
                        segmentCarDepths[playerSlot][count] = playerCar.progress;
                        carsPerSegment[playerSlot] = (short) (count + 1);
                    }
                    // Within each segment entries are sorted by descending progress, so farther
                    // cars draw first.
                    for (int s = 0; s < projectedCount; s++) {
                        if (carsPerSegment[s] > 1) {
                            for (int first = 0; first < carsPerSegment[s] - 1; first++) {
                                for (int second = first + 1; second < carsPerSegment[s]; second++) {
                                    if (segmentCarDepths[s][first] < segmentCarDepths[s][second]) {
                                        short entry = segmentCars[s][first];
                                        segmentCars[s][first] = segmentCars[s][second];
                                        segmentCars[s][second] = entry;
                                        int depth = segmentCarDepths[s][first];
                                        segmentCarDepths[s][first] = segmentCarDepths[s][second];
                                        segmentCarDepths[s][second] = depth;
                                    }
                                }
                            }
                        }
                    }
                    drawScenery();
                    graphics.setClip(0, 20, 128, 83);
                    // Race messages show while their timer runs; otherwise the idle id is put
                    // back.
                    if (!isPaused && messageTimer > 0) {
                        if (messageId >= 150) {
                            graphics.setClip(0, 0, 128, 128);
                            drawWrappedText(getString(messageId), 64, 64, 3);
                        }
                    } else {
                        messageId = 149;
                    }
                    // Countdown: during the first 1000 ms the camera drops from 1055 to 255 along
                    // a squared ease (500 ms gives 455); then the race objective waits for a key;
                    // then lights 8 to 11 show for a second each with one sound per light, and
                    // after 5200 ms the race starts.
                    if (gameState == 15) {
                        int light = -1;
                        if (countdownTime < 1000) {
                            cameraHeight = 255;
                            int fade;
                            int eased = (fade = 1024 - (countdownTime << 10) / 1000) * fade >> 10;
                            cameraHeight += 800 * eased >> 10;
                        } else if (countdownTime < 1200) {
                            progressStep = 1200;
                        } else if (countdownTime <= 2200) {
                            // Returning here freezes the countdown until a key is pressed.
                            if (!objectiveShown && playerState[2] >= 1 && playerState[2] <= 4) {
                                if (pressedKeys == 0) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 30, 128, 60);
                                    drawWrappedText(getString(194 + playerState[2] - 1) + "\n\n" + getString(198), 64, 60, 3);
                                    return;
                                }
                                objectiveShown = true;
                            }
                            if (progressStep != 2200) {
                                playSound(6);
                            }
                            light = 8;
                            progressStep = 2200;
                        } else if (countdownTime <= 3200) {
                            if (progressStep != 3200) {
                                playSound(6);
                            }
                            light = 9;
                            progressStep = 3200;
                        } else if (countdownTime <= 4200) {
                            if (progressStep != 4200) {
                                playSound(6);
                            }
                            light = 10;
                            progressStep = 4200;
                        } else if (countdownTime <= 5200) {
                            if (progressStep != 5200) {
                                playSound(-1);
                            }
                            light = 11;
                            progressStep = 5200;
                        } else {
                            needRedraw = true;
                            cameraHeight = 255;
                            gameState = 14;
                        }
                        if (light != -1) {
                            setSpriteSequence(8, light);
                            animateSprite(8, 64, 64);
                        }
                        countdownTime += delta;
                    } else if (startBoostTimer >= 0) {
                        if (startBoostTimer == 0) {
                            startBoostTimer--;
                        }
                        startBoostTimer -= frameDelta;
                        if (startBoostTimer < 0) {
                            playerCar.gear = 0;
                        }
                    }
                    updateRivalTimer(frameDelta);
                    // Paused overlay: the restart penalty shown is half the current earnings.
                    if (isPaused) {
                        stopShake();
                        String penalty = getString(171) + " " + raceEarnings / 2 + " ";
                        String hint = getString(172);
                        String message = penalty + hint;
                        graphics.setClip(0, 0, 128, 128);
                        graphics.setColor(9570569);
                        graphics.fillRect(0, 0, 128, 20);
                        graphics.fillRect(0, 108, 128, 20);
                        drawModule((short) 17, 1, 2, 121, 0, 0, 0);
                        drawText(getString(170), 64, 10, 3);
                        drawWrappedText(message, 64, 114, 3);
                    }
                    // Slow-motion overlay, with a marker that blinks for 50 ms of every 100.
                    if (slowMotion) {
                        graphics.setClip(0, 0, 128, 128);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 20);
                        graphics.fillRect(0, 108, 128, 128);
                        drawText(getString(messageId), 64, 12, 3);
                        drawText(getString(38) + " +2", 64, 115, 3);
                        if (lastFrameTime % 100L < 50L) {
                            graphics.setColor(16711680);
                            graphics.fillArc(113, 25, 10, 10, 0, 360);
                            int savedPalette = paletteIndex;
                            paletteIndex = 1;
                            drawText(getString(169), 109, 27, 24);
                            paletteIndex = savedPalette;
                        }
                        if (gameState == 14) {
                            drawModule((short) 17, 1, 2, 121, 0, 0, 0);
                        }
                    }
                    // Type 4 needs 3 points to win, timed races need time left, and others a top-3
                    // place. A career win sets bit track * 4 + type - 1 of completedRaces.
                    if (lap > 3 || timeUp) {
                        if (playerState[2] == 4) {
                            raceWon = wreckPoints >= 3;
                        } else if (!timedMode) {
                            raceWon = placement <= 2;
                        } else {
                            raceWon = timeRemaining >= 0L;
                            placement = 0;
                        }
                        int sound;
                        if (raceWon) {
                            completedRaces |= playerState[2] == 0 ? 0 : 1 << playerState[1] * 4 + (playerState[2] - 1);
                            sound = 4;
                        } else {
                            sound = 5;
                        }
                        playSound(sound);
                        if (raceWon) {
                            // A win shows the place sprite: sequence 10 for first, 9 for second, 8
                            // for third.
                            setSpriteSequence(8, 8 + (2 - placement));
                            animateSprite(8, 64, 67);
                        }
                        if (playerState[2] == 4) {
                            drawWrappedText(wreckPoints + " " + getString(173), 64, 42, 3);
                        }
                        graphics.setColor(0);
                        for (int y = 57; y < 71; y += 2) {
                            graphics.fillRect(0, y, 128, 1);
                        }
                        drawText(getString(!raceWon && timedMode ? 126 : 175), 64, 62, 3);
                    }
                }
                if (resumePending && gameState == 15) {
                    resumePending = false;
                }
                // Key bit 0x200 before the finish, or a return from the background, opens the
                // pause menu during the race.
                if (((pressedKeys & 0x200) != 0 && lap <= 3 && !timeUp || resumePending) && gameState == 14) {
                    resumePending = false;
                    pushMenu();
                    setScreen(12, 1);
                    stopSounds();
                    nextState = 4;
                    break;
                }
                return;
            }
            default:
                return;
        }
        gameState = nextState;
    }

    // advances the spawn cursor ahead of the camera, counting laps and placing road objects
    private static void spawnObjects() {
        // Moves the cursor up to the camera's segment, treating anything within half the track
        // behind the camera as behind, and handles each segment it passes. Passing segment 1
        // counts a lap (3 at once in timed and type 1 races), and a 0x6000 flag spawns its object
        // 20 segments ahead in a free road-object slot. Objects with spawn mode 1 are skipped
        // unless a roll of 0 to 4 is below the lap, so lap 1 skips 80% and lap 2 60%, while lap 3
        // skips none.
        for (int i = 0; i < projectedCount; i++) {
            while (segIndex[0] >= spawnCursor && segIndex[0] - spawnCursor < segmentCount >> 1
                    || spawnCursor - segIndex[0] > segmentCount >> 1) {
                if (spawnCursor == 1 && lap <= 3) {
                    int step;
                    if (!timedMode && playerState[2] != 1) {
                        step = 1;
                    } else {
                        step = 3;
                    }
                    lap = (byte) (lap + step);
                    lapBannerTimer = 3000;
                }
                short flags;
                if (((flags = segmentFlags[spawnCursor]) & 0xf000) == 24576) {
                    int segment = spawnCursor;
                    int object = flags & 0x7ff;
                    short offsetX = roadObjectX[object];
                    int type = roadObjectTypes[object] & 0xff;
                    if (objectSpawns[type][2] == 1 && lap != 3 && nextInt(0, 5, -1) >= lap) {
                        spawnCursor++;
                        if (spawnCursor == segmentCount) {
                            spawnCursor = 0;
                        }
                        continue;
                    }
                    // With all three slots busy the object is dropped.
                    for (int c = 0; c < roadObjects.length; c++) {
                        if (!roadObjects[c].active) {
                            roadObjects[c].active = true;
                            roadObjects[c].ticks = 0;
                            roadObjects[c].flags = 0;
                            roadObjects[c].segment = segment + 20;
                            if (roadObjects[c].segment >= segmentCount) {
                                roadObjects[c].segment -= segmentCount;
                            }
                            roadObjects[c].progress = 0;
                            roadObjects[c].lateralPos = offsetX;
                            roadObjects[c].spriteIds[0] = 13 + type;
                            roadObjects[c].verticalVel = objectSpawns[type][2];
                            // The spawn segment is stored in steerRate and the spawn mode in
                            // verticalVel.
                            roadObjects[c].steerRate = segment;
                            break;
                        }
                    }
                }
                spawnCursor++;
                if (spawnCursor == segmentCount) {
                    spawnCursor = 0;
                }
            }
        }
        // A 0x7000 flag ten segments ahead shows award message 4.
        int segment = (segIndex[0] + 10) % segmentCount;
        short flags;
        if (((flags = segmentFlags[segment]) & 0xf000) == 28672) {
            awardPoints(4);
        }
    }

    /**
     * Returns 1 when a threshold in thousands lies above lastMoney and at or below money:
     * threshold 27 with lastMoney 20000 and money 30000 gives 1. Zero thresholds never count.
     */
    private static int isNewlyUnlocked(int threshold) {
        int price;
        if ((price = threshold * 1000) > 0 && price > lastMoney && price <= money) {
            return 1;
        }
        return 0;
    }

    /**
     * A new shake replaces a running one only when it is at least as strong.
     */
    public static void startShake(int duration, int x, int y, int strength) {
        if (shakeTimer <= 0 || shakeStrength <= strength) {
            shakeDuration = duration;
            shakeX = x;
            shakeY = y;
            shakeStrength = strength;
            shakeSign = 1;
            shakeTimer = duration;
        }
    }

    private static void stopShake() {
        shakeTimer = 0;
        setTranslation(0, 0);
    }

    /**
     * Moves the view by the shake offset, which shrinks linearly over the shake's frames and flips
     * sign every frame: duration 10, strength 4 and x 2 give 8 pixels on the first frame. It is
     * frozen during slow motion and pause, and the view returns to 0 when the shake is done.
     */
    private static void updateShake() {
        if (slowMotion) {
            return;
        }
        if (isPaused) {
            return;
        }
        if (shakeTimer > 0) {
            int amount = (shakeTimer * shakeStrength << 8) / shakeDuration;
            setTranslation((shakeX * amount >> 8) * shakeSign, (shakeY * amount >> 8) * shakeSign);
            shakeSign = -shakeSign;
            shakeTimer--;
            needRedraw = true;
        }
        if (shakeTimer <= 0) {
            setTranslation(0, 0);
        }
    }

    /**
     * translate adds to the current offset, so only the difference from the last translation is
     * applied.
     */
    private static void setTranslation(int x, int y) {
        graphics.translate(x - translateX, y - translateY);
        translateX = x;
        translateY = y;
    }

    /**
     * Static fields outlive the instance, so the constructor resets those the game depends on and
     * sets the defaults: metric units, sound off and camera height 255.
     */
    public RacingCanvas() {
        Car.slotStats = null;
        gameState = 0;
        resumePending = false;
        random = null;
        randomValue = 0;
        slowMotionTimer = 0;
        slowMotion = false;
        money = 0;
        stats = new int[18];
        cameraHeight = 255;
        playerState = new int[16];
        menuText = new String[4];
        isMetric = true;
        soundOn = false;
    }

    public final void hideNotify() {
    }

    /**
     * Returning to the foreground flags a resume, so a race opens its pause menu. It also forces a
     * redraw, restarts frame timing so no large delta builds up, and puts the cursor on item 2 of
     * the yes/no screens.
     */
    public final void showNotify() {
        resumePending = true;
        stateTicks = 0;
        needRedraw = true;
        lastFrameTime = System.currentTimeMillis();
        if (menuScreen == 10 || menuScreen == 11) {
            menuCursor = 2;
        }
        menuMusicPending = true;
    }

    /**
     * Clears the current displayable.
     */
    public static void releaseDisplay() {
        Display.getDisplay(GloftNTSR.instance).setCurrent(null);
    }

    /**
     * Game loop: repaints, waits for the paint to finish, then yields while between 1 and 99 ms
     * have passed since the frame began, for roughly ten frames a second. gameState -1 ends the
     * loop and destroys the app.
     */
    public final void run() {
        random = new Random(System.currentTimeMillis());
        while (gameState != -1) {
            Thread.yield();
            frameStart = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            do {
                Thread.yield();
            } while (System.currentTimeMillis() - frameStart < 100L && System.currentTimeMillis() - frameStart > 0L);
        }
        GloftNTSR.instance.destroyApp(true);
        GloftNTSR.instance.notifyDestroyed();
        GloftNTSR.instance = null;
    }

    public final void paint(Graphics canvasGraphics) {
        try {
            // pressedKeys holds keys down now but not last frame, and releasedKeys the reverse:
            // held 0x02 and current 0x06 give pressed 0x04. The new state becomes heldKeys.
            pressedKeys = ~heldKeys & currentKeys;
            releasedKeys = heldKeys & ~currentKeys;
            heldKeys = currentKeys;
            graphics = canvasGraphics;
            screenDirect = DirectUtils.getDirectGraphics(canvasGraphics);
            directGraphics = screenDirect;
            try {
                // A failure inside one frame is printed, and the next frame goes on.
                updateFrame();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Latched keys, pressed and released between frames, have had their one frame of being
            // pressed, so they are released now.
            if (keyLatch != 0) {
                currentKeys = 0;
            }
            keyLatch = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any other failure ends the game loop.
            gameState = -1;
        }
    }

    /**
     * Returns min + |random| % (max - min), a value from min to max - 1, drawing again while it
     * equals excluded: nextInt(0, 4, 2) gives 0, 1 or 3. Equal bounds return max at once. The
     * range must hold a value other than excluded, or the call never returns.
     */
    public static final int nextInt(int min, int max, int excluded) {
        if (max != min) {
            do {
                randomValue = random.nextInt();
                if (randomValue < 0) {
                    randomValue *= -1;
                }
            } while (min + randomValue % (max - min) == excluded);
            return min + randomValue % (max - min);
        }
        return max;
    }

    /**
     * Draws the loading screen with a 50-pixel bar filled by step / steps: step 2 of 4 fills 25
     * pixels. The first loading uses a plain screen and a lower bar; later ones add the menu frame
     * and, outside the reload after a race, the loading tip.
     */
    private static void drawLoadingScreen(int step, int steps) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(789540);
        graphics.fillRect(0, 0, 128, 128);
        int barY = 110;
        if (gameState == 1) {
            barY = 116;
        } else {
            graphics.setColor(148110);
            graphics.fillRect(0, 0, 128, 128);
            drawModule((short) 17, 5, 0, 9, 0, 0, 0);
            drawModule((short) 17, 5, 0, 117, 0, 0, 0);
            drawSpriteLayer((short) 17, 5, 0, 0, 0);
            drawSpriteLayer((short) 17, 5, 0, 118, 0);
            drawModule((short) 17, 6, 93, 58, 0, 0, 0);
            if (gameState != 1 && gameState != 2 && loadingTip != -1) {
                drawWrappedText(getString(177 + loadingTip), 64, 35, 3);
            }
        }
        graphics.setColor(4737096);
        graphics.fillRect(39, barY, 50, 2);
        if (step > 0) {
            graphics.setColor(16711680);
            graphics.fillRect(39, barY, step * 100 / steps / 2, 2);
        }
        if (textData != null) {
            drawText(getString(9), 64, barY - 10, 17);
        }
    }
}
