/*
 * Runs one sliding-block puzzle session on a full-screen canvas: a game thread calls tick about
 * every 100 ms to advance a state machine (intro, play, clearing, tally, fail, win) and then
 * repaints. Each level is built from the LEVELS table into a list of Vehicle nodes plus an
 * occupancyGrid of piece ids, and movePiece must keep both in step. The key handlers only change
 * cursor and grab flags, while drawVehicles, called from paint, decides which piece is under the
 * cursor, so the selection is as fresh as the last painted frame. Only one image set, vehicles or
 * messages, is held at a time, and finishGame stops the loop and reports the score through the
 * Callback.
 */
package ZenreRio;

import app.effects.Callback;
import app.effects.GraphicsUtil;
import app.effects.ListNode;
import app.effects.MathUtil;
import app.effects.NodeList;
import app.effects.PageCurl;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends FullCanvas so the board fills the whole screen, and implements Runnable so this same
 * object is the body of the game thread that startThread creates. movePiece and tick hold this
 * canvas's lock, so a move from the key handler and its animation never overlap.
 */
public class GameScreen extends FullCanvas implements Runnable {

    // Configuration values
    private static final int FRAME_DELAY_MS = 100;

    // Game objects and modules
    private volatile Thread gameThread = null;
    /**
     * Read by run, paint and the key handlers. While true, tick returns at once, so elapsedMs
     * stays frozen and the level clock can later be rebased from it.
     */
    private volatile boolean paused = false;
    /**
     * Set on the first frame the canvas is shown; from then on run calls onHidden on every frame
     * in which the canvas is not shown.
     */
    private boolean started = false;
    private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL); // The font used for the debug grid numbers
    private static final Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); // The font used for the pause screen text
    /**
     * Replaced rather than reused at each step of a popup sequence; tick reads its finished and
     * phase fields to decide when to move on, and null means nothing is drawn.
     */
    private PageCurl popup = null; // The popup message/page for displaying messages
    /**
     * Only set during the score tally, where paint draws it after popup; it is cleared together
     * with popup before the next level starts.
     */
    private PageCurl secondPopup = null; // The second popup message/page for displaying messages

    // Constants
    private short gridCols = 6; // The number of columns in the grid of the playing board
    private short gridRows = 6; // The number of rows in the grid of the playing board
    /**
     * Each entry is a separate phase for one of the five pause-screen lines. paint adds 10 to
     * every entry per painted frame and wraps it to 0 once past 359, so the different starting
     * values keep the lines swaying out of step.
     */
    private short[] waveOffsets = {0, 25, 50, 125, 150}; // Row offsets used for the wavy pause-screen text effect
    private short boardMarginX = 4; // The x coordinate of the left playing field border.
    private short boardMarginY = 34; // The y coordinate of the top playing field border.
    /**
     * Current top-left of the board in pixels. It leaves the margin only while the board slides in
     * or out, and startLevel puts it back on the margin.
     */
    private short boardOriginX = boardMarginX;
    private short boardOriginY = boardMarginY;
    /**
     * This velocity and acceleration, like boardOriginXFixed and boardOriginYFixed, are fixed
     * point with 8 fraction bits, so 256 stands for one pixel. slideVelocity is a short, so the
     * largest per-frame velocity of a slide has to fit its range; the slide-in peaks at 23040.
     */
    private short slideVelocity = 0; // The velocity of any board sliding movements
    private int slideAcceleration = 0; // The acceleration of any board sliding movements
    private int boardOriginYFixed = 0; // The fixed point y position of the playing board
    private int boardOriginXFixed = 0; // The fixed point x position of the playing board
    /**
     * Every slide lasts about this many frames: the acceleration formulas divide by it, and tick
     * ends a slide by comparing frameCounter with it.
     */
    private short slideSteps = 10; // The number of sliding steps/frames used for the sliding motions of the board
    private short cellSize = 15; // The width and height of a vehicle cell
    /**
     * Offset of the drop shadow, which is drawn up and to the left of every vehicle.
     */
    private short outlineInset = 2;
    /**
     * A one-cell cursor point in board pixels. keyPressed moves and clamps it, and drawVehicles
     * tests it against each piece to find the one being hovered.
     */
    private short cursorX = boardOriginX;
    private short cursorY = boardOriginY;
    /**
     * Rectangle outlined as the cursor. drawVehicles resets it to the one-cell cursor each frame
     * and widens it to the whole piece under the cursor; keyPressed uses it to jump past that
     * piece.
     */
    private short selectX = boardOriginX;
    private short selectY = boardOriginY;
    private short selectWidth = cellSize;
    private short selectHeight = cellSize;
    /**
     * Holds the pixel position a piece had before its last counted move, so movePiece can spot a
     * move straight back and cancel both moves from the count.
     */
    private short lastPieceX = -1; // Variables to save the last piece moved.
    private short lastPieceY = -1; // Variables to save the last piece moved.
    private short lastPieceId = -1; // Variables to save the last piece moved.
    /**
     * True while FIRE has locked a piece, so arrow keys move the piece instead of the cursor;
     * selectedPieceId then stops being refreshed by drawVehicles.
     */
    private boolean pieceGrabbed = false;
    private boolean cursorOverPiece = false;
    /**
     * True from when movePiece accepts a key until tick has walked the piece onto targetX/targetY.
     * Meanwhile direction keys are ignored and FIRE cannot release the grab.
     */
    private boolean animating = false;
    /**
     * pieceId of the piece under the cursor, or -1 when there is none. Only drawVehicles writes
     * it, so it reflects the last painted frame.
     */
    private short selectedPieceId = -1;
    /**
     * Set after any key handled while neither animating nor paused, and cleared by FIRE and
     * keyReleased. While it is set, tick replays lastKeyCode every second frame as a key repeat.
     */
    private boolean keyHeld = false;
    private int lastKeyCode = 0;
    /**
     * Pixel position the animating piece is heading for, set by movePiece and approached step by
     * step in tick.
     */
    private short targetX = 0;
    private short targetY = 0;
    /**
     * animationSpeed pixels are added per frame, so a 15-pixel cell takes 5 frames. animationSteps
     * caps the count, after which the piece is snapped onto its target anyway.
     */
    private short animationSteps = 5;
    private short animationSpeed = 3;
    private short animationFrame = 0;
    /**
     * Outline colour of a grabbed piece. tick moves it by highlightStep each frame between black
     * and white and turns at either end.
     */
    private int highlightColor = 0x00FFFFFF;
    private short highlightDirection = -1; // -1 means fading out to black, 1 means fading in to white
    private int highlightStep = 0x00444444;
    /**
     * Indexed [column][row]; each cell holds the pieceId covering it, or 0 when free. movePiece
     * and startExitSlide read it, and it has to match the grid positions stored in the vehicle
     * list at all times.
     */
    private byte[][] occupancyGrid;
    /**
     * Frames since the current phase began. Several phases reset it to 0 and compare it with
     * slideSteps, tallyFrames or fixed counts.
     */
    private int frameCounter;
    /**
     * Also gates drawing: in the intro, clearing and fail states, vehicles are drawn only while
     * this is set.
     */
    private boolean boardSliding = false; // flag indicating whether we are currently playing the board sliding motion
    private short levelIndex = 0;
    /**
     * The level clock is System.currentTimeMillis() minus levelStartMs. After a pause or a
     * restart, levelStartMs is moved to now minus elapsedMs, so time already spent keeps counting.
     */
    private long levelStartMs = 0;
    private long elapsedMs = 0;
    private long pauseStartMs = 0;
    /**
     * Set by a restart from the pause menu; tells the intro to keep elapsedMs when it starts the
     * clock again.
     */
    private boolean resumingLevel = false;
    /**
     * Net move count: a move straight back to the previous spot subtracts two instead of adding
     * one.
     */
    private int moveCount = 0;
    /**
     * levelScore is worked out once in the clearing state. The tally fields below then count it
     * and the move bonus down on screen, while totalScore already holds the final sum.
     */
    private int levelScore = 0;
    private int timeBonusLeft = 0;
    /**
     * Number of frames each tally countdown lasts. tallyStep is the per-frame amount, found by
     * integer division, so any remainder is dropped from the display and cleared at the end.
     */
    private int tallyFrames = 40;
    private int tallyStep = 0;
    private int movesBonusLeft = 0;
    private int totalScore = 0;
    private int tallyTotal = 0;
    /**
     * Screen size used for all layout. popupY centres a 21-pixel message image vertically: (128 -
     * 21) / 2 = 53.
     */
    private short screenWidth = 128;
    private short screenHeight = 128;
    private short popupY = (short)((screenHeight - 21) / 2);
    private short popupMargin = 10;
    /**
     * Passed unchanged to every PageCurl built here.
     */
    private short popupDuration = 7;
    /**
     * Debug switch: when set, paint writes each occupancyGrid value at its cell during play.
     */
    private boolean showGridNumbers = false;

    // States
    private static final short STATE_INTRO = 0;
    private static final short STATE_PLAY = 1;
    private static final short STATE_CLEARING = 2;
    private static final short STATE_TALLY = 3;
    private static final short STATE_FAIL = 4;
    private static final short STATE_WIN = 5;
    /**
     * Main phase, switched by tick and keyPressed. substate numbers the steps inside the clearing
     * and tally phases and is reset to 0 whenever one phase hands over to another.
     */
    private short state = STATE_INTRO;
    private short substate = 0;
    private int backgroundColor = 0xD0D0D0;
    /**
     * ARGB value whose top byte becomes the alpha of the white overlay in the win state; tick
     * raises it each frame so the screen fades to white.
     */
    private int fadeAlpha = 0x10000000;
    /**
     * Passed on by finishGame; only the win state sets it.
     */
    private boolean levelWon = false;
    
    // The list of vehicles on the board
    private NodeList vehicles;
    
    // Constants used to define the type/id of a vehicle
    private static final byte KIND_PLAIN = 0;
    /**
     * The fallback drawing in drawVehicles colours KIND_PLAIN yellow, KIND_REGULAR red and
     * KIND_LONG blue. KIND_LONG pieces take their images from longVehicleImages, the other two
     * kinds from vehicleImages.
     */
    private static final byte KIND_REGULAR = 1;
    private static final byte KIND_LONG = 2;
    
    // Level data stored as vehicle types, positions and sizes.
    // Stored as follows: x, y, width, height, kind
    private static final byte[][][] LEVELS = {
    {{2, 2, 2, 1, KIND_PLAIN},{1, 0, 1, 3, KIND_LONG},{2, 0, 3, 1, KIND_LONG},{4, 1, 1, 2, KIND_REGULAR},{2, 3, 1, 2, KIND_REGULAR},{3, 3, 2, 1, KIND_REGULAR},{5, 3, 1, 3, KIND_LONG},{2, 5, 3, 1, KIND_LONG}},
    {{2, 2, 2, 1, KIND_PLAIN},{0, 0, 1, 2, KIND_REGULAR},{1, 0, 3, 1, KIND_LONG},{4, 0, 2, 1, KIND_REGULAR},{2, 1, 2, 1, KIND_REGULAR},{0, 2, 2, 1, KIND_REGULAR},{5, 2, 1, 2, KIND_REGULAR},{0, 3, 1, 2, KIND_REGULAR},{1, 3, 1, 3, KIND_LONG},{2, 3, 3, 1, KIND_LONG},{3, 4, 2, 1, KIND_REGULAR},{5, 4, 1, 2, KIND_REGULAR},{2, 5, 2, 1, KIND_REGULAR}},
    {{2, 2, 2, 1, KIND_PLAIN},{0, 0, 2, 1, KIND_REGULAR},{2, 0, 1, 2, KIND_REGULAR},{3, 0, 3, 1, KIND_LONG},{0, 1, 2, 1, KIND_REGULAR},{4, 1, 1, 2, KIND_REGULAR},{5, 1, 1, 2, KIND_REGULAR},{1, 2, 1, 2, KIND_REGULAR},{3, 3, 1, 2, KIND_REGULAR},{4, 3, 2, 1, KIND_REGULAR},{0, 4, 1, 2, KIND_REGULAR},{1, 4, 2, 1, KIND_REGULAR},{3, 5, 3, 1, KIND_LONG}},
    {{0, 2, 2, 1, KIND_PLAIN},{0, 0, 1, 2, KIND_REGULAR},{3, 0, 3, 1, KIND_LONG},{3, 1, 3, 1, KIND_LONG},{2, 2, 1, 2, KIND_REGULAR},{3, 2, 1, 2, KIND_REGULAR},{4, 2, 1, 2, KIND_REGULAR},{5, 2, 1, 2, KIND_REGULAR},{0, 3, 2, 1, KIND_REGULAR},{0, 4, 1, 2, KIND_REGULAR},{3, 4, 3, 1, KIND_LONG},{3, 5, 3, 1, KIND_LONG}},
    {{1, 2, 2, 1, KIND_PLAIN},{0, 0, 1, 2, KIND_REGULAR},{1, 1, 2, 1, KIND_REGULAR},{3, 1, 3, 1, KIND_LONG},{0, 2, 1, 2, KIND_REGULAR},{4, 2, 1, 3, KIND_LONG},{5, 2, 1, 2, KIND_REGULAR},{0, 4, 2, 1, KIND_REGULAR},{2, 4, 1, 2, KIND_REGULAR},{5, 4, 1, 2, KIND_REGULAR},{3, 5, 2, 1, KIND_REGULAR}},
    {{0, 2, 2, 1, KIND_PLAIN},{2, 0, 3, 1, KIND_LONG},{2, 1, 2, 1, KIND_REGULAR},{4, 1, 2, 1, KIND_REGULAR},{2, 2, 1, 2, KIND_REGULAR},{3, 2, 1, 2, KIND_REGULAR},{4, 2, 1, 2, KIND_REGULAR},{5, 2, 1, 2, KIND_REGULAR},{0, 3, 2, 1, KIND_REGULAR},{2, 4, 2, 1, KIND_REGULAR},{4, 4, 2, 1, KIND_REGULAR},{2, 5, 3, 1, KIND_LONG}},
    {{2, 2, 2, 1, KIND_PLAIN},{2, 0, 1, 2, KIND_REGULAR},{3, 0, 1, 2, KIND_REGULAR},{4, 0, 2, 1, KIND_REGULAR},{5, 1, 1, 2, KIND_REGULAR},{1, 2, 1, 2, KIND_REGULAR},{4, 2, 1, 2, KIND_REGULAR},{0, 3, 1, 3, KIND_LONG},{2, 3, 1, 2, KIND_REGULAR},{3, 4, 3, 1, KIND_LONG}},
    {{2, 2, 2, 1, KIND_PLAIN},{2, 0, 1, 2, KIND_REGULAR},{3, 0, 2, 1, KIND_REGULAR},{5, 0, 1, 3, KIND_LONG},{0, 1, 2, 1, KIND_REGULAR},{4, 1, 1, 2, KIND_REGULAR},{0, 3, 1, 3, KIND_LONG},{1, 3, 2, 1, KIND_REGULAR},{3, 3, 1, 2, KIND_REGULAR},{4, 3, 2, 1, KIND_REGULAR},{1, 4, 1, 2, KIND_REGULAR},{4, 4, 1, 2, KIND_REGULAR},{2, 5, 2, 1, KIND_REGULAR}},
    {{2, 2, 2, 1, KIND_PLAIN},{2, 0, 1, 2, KIND_REGULAR},{4, 0, 2, 1, KIND_REGULAR},{3, 1, 2, 1, KIND_REGULAR},{5, 1, 1, 3, KIND_LONG},{0, 2, 1, 2, KIND_REGULAR},{4, 2, 1, 2, KIND_REGULAR},{1, 3, 2, 1, KIND_REGULAR},{4, 4, 1, 2, KIND_REGULAR},{0, 5, 2, 1, KIND_REGULAR}},
    {{2, 2, 2, 1, KIND_PLAIN},{2, 0, 1, 2, KIND_REGULAR},{3, 0, 3, 1, KIND_LONG},{3, 1, 2, 1, KIND_REGULAR},{5, 1, 1, 2, KIND_REGULAR},{1, 2, 1, 2, KIND_REGULAR},{4, 2, 1, 2, KIND_REGULAR},{2, 3, 2, 1, KIND_REGULAR},{5, 3, 1, 3, KIND_LONG},{2, 4, 1, 2, KIND_REGULAR},{3, 4, 2, 1, KIND_REGULAR},{3, 5, 2, 1, KIND_REGULAR}},
    {{2, 2, 2, 1, KIND_PLAIN},{0, 0, 1, 2, KIND_REGULAR},{1, 0, 2, 1, KIND_REGULAR},{3, 0, 3, 1, KIND_LONG},{3, 1, 2, 1, KIND_REGULAR},{5, 1, 1, 3, KIND_LONG},{0, 2, 2, 1, KIND_REGULAR},{1, 3, 3, 1, KIND_LONG},{2, 4, 1, 2, KIND_REGULAR},{3, 4, 3, 1, KIND_LONG}},
    {{0, 2, 2, 1, KIND_PLAIN},{0, 0, 1, 2, KIND_REGULAR},{3, 0, 2, 1, KIND_REGULAR},{5, 0, 1, 3, KIND_LONG},{1, 1, 2, 1, KIND_REGULAR},{3, 1, 1, 2, KIND_REGULAR},{0, 3, 1, 2, KIND_REGULAR},{2, 3, 1, 3, KIND_LONG},{3, 3, 3, 1, KIND_LONG},{0, 5, 2, 1, KIND_REGULAR},{4, 5, 2, 1, KIND_REGULAR}},
    {{0, 2, 2, 1, KIND_PLAIN},{3, 0, 1, 2, KIND_REGULAR},{5, 0, 1, 2, KIND_REGULAR},{2, 1, 1, 2, KIND_REGULAR},{4, 1, 1, 2, KIND_REGULAR},{3, 2, 1, 2, KIND_REGULAR},{5, 2, 1, 2, KIND_REGULAR},{0, 3, 1, 2, KIND_REGULAR},{1, 3, 2, 1, KIND_REGULAR},{2, 4, 1, 2, KIND_REGULAR},{4, 4, 2, 1, KIND_REGULAR}},
    {{1, 2, 2, 1, KIND_PLAIN},{2, 0, 3, 1, KIND_LONG},{5, 0, 1, 3, KIND_LONG},{3, 2, 1, 3, KIND_LONG},{4, 2, 1, 2, KIND_REGULAR},{0, 3, 1, 2, KIND_REGULAR},{1, 4, 1, 2, KIND_REGULAR},{4, 4, 2, 1, KIND_REGULAR},{2, 5, 3, 1, KIND_LONG}},
    {{3, 2, 2, 1, KIND_PLAIN},{3, 0, 2, 1, KIND_REGULAR},{5, 0, 1, 3, KIND_LONG},{1, 1, 2, 1, KIND_REGULAR},{2, 2, 1, 2, KIND_REGULAR},{0, 3, 1, 3, KIND_LONG},{3, 3, 1, 3, KIND_LONG},{4, 3, 2, 1, KIND_REGULAR},{1, 4, 2, 1, KIND_REGULAR}},
    {{0, 2, 2, 1, KIND_PLAIN},{2, 0, 2, 1, KIND_REGULAR},{3, 1, 1, 2, KIND_REGULAR},{4, 1, 2, 1, KIND_REGULAR},{4, 2, 1, 3, KIND_LONG},{5, 2, 1, 2, KIND_REGULAR},{0, 3, 2, 1, KIND_REGULAR},{2, 3, 1, 2, KIND_REGULAR},{1, 4, 1, 2, KIND_REGULAR},{5, 4, 1, 2, KIND_REGULAR},{2, 5, 3, 1, KIND_LONG}},
    {{0, 2, 2, 1, KIND_PLAIN},{0, 0, 3, 1, KIND_LONG},{5, 0, 1, 3, KIND_LONG},{0, 1, 2, 1, KIND_REGULAR},{3, 1, 1, 2, KIND_REGULAR},{2, 3, 1, 3, KIND_LONG},{3, 3, 2, 1, KIND_REGULAR},{0, 4, 1, 2, KIND_REGULAR},{1, 4, 1, 2, KIND_REGULAR},{3, 4, 1, 2, KIND_REGULAR},{4, 5, 2, 1, KIND_REGULAR}},
    {{1, 2, 2, 1, KIND_PLAIN},{0, 0, 2, 1, KIND_REGULAR},{2, 0, 1, 2, KIND_REGULAR},{3, 0, 1, 3, KIND_LONG},{0, 1, 1, 3, KIND_LONG},{1, 3, 3, 1, KIND_LONG},{0, 5, 2, 1, KIND_REGULAR},{3, 5, 2, 1, KIND_REGULAR}},
    {{1, 2, 2, 1, KIND_PLAIN},{0, 0, 2, 1, KIND_REGULAR},{5, 0, 1, 3, KIND_LONG},{4, 1, 1, 3, KIND_LONG},{3, 3, 1, 3, KIND_LONG},{0, 4, 1, 2, KIND_REGULAR},{1, 4, 1, 2, KIND_REGULAR},{4, 4, 2, 1, KIND_REGULAR},{4, 5, 2, 1, KIND_REGULAR}},
    {{1, 2, 2, 1, KIND_PLAIN},{2, 0, 1, 2, KIND_REGULAR},{3, 0, 1, 3, KIND_LONG},{4, 0, 2, 1, KIND_REGULAR},{5, 1, 1, 2, KIND_REGULAR},{4, 2, 1, 2, KIND_REGULAR},{0, 3, 3, 1, KIND_LONG},{0, 4, 1, 2, KIND_REGULAR},{2, 4, 2, 1, KIND_REGULAR},{4, 4, 2, 1, KIND_REGULAR},{2, 5, 3, 1, KIND_LONG}},
    {{2, 2, 2, 1, KIND_PLAIN},{3, 0, 2, 1, KIND_REGULAR},{5, 0, 1, 2, KIND_REGULAR},{0, 1, 1, 2, KIND_REGULAR},{1, 1, 1, 3, KIND_LONG},{2, 1, 2, 1, KIND_REGULAR},{4, 1, 1, 3, KIND_LONG},{5, 2, 1, 2, KIND_REGULAR},{2, 3, 1, 2, KIND_REGULAR},{3, 3, 1, 2, KIND_REGULAR},{4, 4, 2, 1, KIND_REGULAR},{3, 5, 2, 1, KIND_REGULAR}},
    {{1, 2, 2, 1, KIND_PLAIN},{2, 0, 1, 2, KIND_REGULAR},{3, 0, 3, 1, KIND_LONG},{0, 1, 2, 1, KIND_REGULAR},{4, 1, 1, 2, KIND_REGULAR},{0, 2, 1, 3, KIND_LONG},{3, 2, 1, 3, KIND_LONG},{5, 2, 1, 3, KIND_LONG},{1, 3, 2, 1, KIND_REGULAR},{4, 4, 1, 2, KIND_REGULAR},{0, 5, 2, 1, KIND_REGULAR}},
    {{0, 2, 2, 1, KIND_PLAIN},{5, 0, 1, 3, KIND_LONG},{4, 2, 1, 2, KIND_REGULAR},{2, 3, 1, 3, KIND_LONG},{3, 3, 1, 3, KIND_LONG},{0, 4, 1, 2, KIND_REGULAR},{4, 4, 2, 1, KIND_REGULAR}},
    {{0, 2, 2, 1, KIND_PLAIN},{0, 0, 1, 2, KIND_REGULAR},{2, 0, 1, 2, KIND_REGULAR},{3, 0, 3, 1, KIND_LONG},{4, 2, 1, 3, KIND_LONG},{5, 2, 1, 2, KIND_REGULAR},{0, 3, 2, 1, KIND_REGULAR},{3, 3, 1, 2, KIND_REGULAR},{1, 4, 1, 2, KIND_REGULAR},{5, 4, 1, 2, KIND_REGULAR},{2, 5, 3, 1, KIND_LONG}},
    {{1, 2, 2, 1, KIND_PLAIN},{0, 0, 1, 3, KIND_LONG},{2, 0, 2, 1, KIND_REGULAR},{4, 0, 1, 3, KIND_LONG},{5, 0, 1, 2, KIND_REGULAR},{3, 1, 1, 2, KIND_REGULAR},{0, 3, 2, 1, KIND_REGULAR},{3, 3, 1, 2, KIND_REGULAR},{1, 4, 1, 2, KIND_REGULAR},{4, 4, 2, 1, KIND_REGULAR},{4, 5, 2, 1, KIND_REGULAR}},
    {{2, 2, 2, 1, KIND_PLAIN},{0, 0, 1, 3, KIND_LONG},{3, 0, 1, 2, KIND_REGULAR},{4, 0, 2, 1, KIND_REGULAR},{1, 1, 2, 1, KIND_REGULAR},{4, 1, 1, 3, KIND_LONG},{5, 2, 1, 2, KIND_REGULAR},{1, 3, 2, 1, KIND_REGULAR},{2, 4, 1, 2, KIND_REGULAR},{3, 4, 3, 1, KIND_LONG}},
    {{0, 2, 2, 1, KIND_PLAIN},{0, 0, 1, 2, KIND_REGULAR},{3, 0, 1, 2, KIND_REGULAR},{4, 0, 2, 1, KIND_REGULAR},{2, 2, 1, 2, KIND_REGULAR},{3, 2, 1, 2, KIND_REGULAR},{5, 2, 1, 3, KIND_LONG},{0, 3, 2, 1, KIND_REGULAR},{1, 4, 1, 2, KIND_REGULAR},{2, 4, 2, 1, KIND_REGULAR},{4, 4, 1, 2, KIND_REGULAR}},
    {{1, 2, 2, 1, KIND_PLAIN},{1, 0, 1, 2, KIND_REGULAR},{3, 0, 2, 1, KIND_REGULAR},{0, 1, 1, 2, KIND_REGULAR},{2, 1, 2, 1, KIND_REGULAR},{4, 1, 1, 2, KIND_REGULAR},{5, 1, 1, 2, KIND_REGULAR},{3, 2, 1, 3, KIND_LONG},{0, 3, 2, 1, KIND_REGULAR},{2, 3, 1, 2, KIND_REGULAR},{1, 4, 1, 2, KIND_REGULAR},{3, 5, 3, 1, KIND_LONG}},
    {{0, 2, 2, 1, KIND_PLAIN},{1, 0, 1, 2, KIND_REGULAR},{3, 0, 2, 1, KIND_REGULAR},{5, 0, 1, 3, KIND_LONG},{2, 1, 1, 3, KIND_LONG},{0, 3, 1, 2, KIND_REGULAR},{3, 3, 1, 3, KIND_LONG},{1, 4, 2, 1, KIND_REGULAR},{4, 5, 2, 1, KIND_REGULAR}},
    {{1, 2, 2, 1, KIND_PLAIN},{0, 0, 2, 1, KIND_REGULAR},{2, 0, 2, 1, KIND_REGULAR},{5, 0, 1, 2, KIND_REGULAR},{0, 1, 3, 1, KIND_LONG},{3, 1, 1, 2, KIND_REGULAR},{4, 1, 1, 3, KIND_LONG},{0, 2, 1, 3, KIND_LONG},{5, 2, 1, 2, KIND_REGULAR},{2, 3, 1, 2, KIND_REGULAR},{3, 4, 3, 1, KIND_LONG},{0, 5, 3, 1, KIND_LONG}},
    {{0, 2, 2, 1, KIND_PLAIN},{0, 0, 1, 2, KIND_REGULAR},{1, 0, 3, 1, KIND_LONG},{4, 0, 1, 2, KIND_REGULAR},{2, 1, 1, 2, KIND_REGULAR},{5, 1, 1, 2, KIND_REGULAR},{4, 2, 1, 2, KIND_REGULAR},{0, 3, 2, 1, KIND_REGULAR},{1, 4, 1, 2, KIND_REGULAR},{2, 4, 2, 1, KIND_REGULAR}},
    {{1, 2, 2, 1, KIND_PLAIN},{0, 0, 1, 3, KIND_LONG},{2, 0, 2, 1, KIND_REGULAR},{1, 1, 2, 1, KIND_REGULAR},{3, 1, 1, 3, KIND_LONG},{5, 1, 1, 3, KIND_LONG},{4, 2, 1, 2, KIND_REGULAR},{0, 3, 2, 1, KIND_REGULAR},{2, 3, 1, 2, KIND_REGULAR},{3, 4, 2, 1, KIND_REGULAR},{0, 5, 2, 1, KIND_REGULAR}},
    {{2, 2, 2, 1, KIND_PLAIN},{0, 0, 2, 1, KIND_REGULAR},{2, 0, 1, 2, KIND_REGULAR},{4, 1, 2, 1, KIND_REGULAR},{0, 2, 1, 2, KIND_REGULAR},{1, 2, 1, 2, KIND_REGULAR},{4, 2, 1, 2, KIND_REGULAR},{5, 2, 1, 2, KIND_REGULAR},{2, 3, 2, 1, KIND_REGULAR},{2, 4, 1, 2, KIND_REGULAR},{4, 4, 2, 1, KIND_REGULAR},{0, 5, 2, 1, KIND_REGULAR}},
    {{0, 2, 2, 1, KIND_PLAIN},{0, 0, 2, 1, KIND_REGULAR},{4, 0, 1, 3, KIND_LONG},{2, 1, 1, 3, KIND_LONG},{3, 2, 1, 2, KIND_REGULAR},{1, 4, 1, 2, KIND_REGULAR},{4, 4, 2, 1, KIND_REGULAR},{3, 5, 2, 1, KIND_REGULAR}},
    {{0, 2, 2, 1, KIND_PLAIN},{2, 0, 1, 3, KIND_LONG},{3, 0, 2, 1, KIND_REGULAR},{5, 0, 1, 3, KIND_LONG},{0, 3, 1, 2, KIND_REGULAR},{1, 3, 2, 1, KIND_REGULAR},{3, 3, 1, 3, KIND_LONG},{4, 4, 2, 1, KIND_REGULAR}},
    {{1, 2, 2, 1, KIND_PLAIN},{0, 0, 1, 2, KIND_REGULAR},{2, 0, 3, 1, KIND_LONG},{5, 0, 1, 2, KIND_REGULAR},{1, 1, 3, 1, KIND_LONG},{4, 1, 1, 3, KIND_LONG},{5, 2, 1, 2, KIND_REGULAR},{1, 3, 1, 2, KIND_REGULAR},{2, 3, 2, 1, KIND_REGULAR},{2, 4, 1, 2, KIND_REGULAR},{3, 4, 2, 1, KIND_REGULAR},{3, 5, 3, 1, KIND_LONG}},
    {{0, 2, 2, 1, KIND_PLAIN},{0, 0, 2, 1, KIND_REGULAR},{3, 0, 2, 1, KIND_REGULAR},{2, 1, 1, 2, KIND_REGULAR},{5, 1, 1, 3, KIND_LONG},{3, 2, 1, 3, KIND_LONG},{4, 2, 1, 2, KIND_REGULAR},{1, 3, 1, 2, KIND_REGULAR},{0, 4, 1, 2, KIND_REGULAR},{4, 4, 2, 1, KIND_REGULAR},{4, 5, 2, 1, KIND_REGULAR}},
    {{2, 2, 2, 1, KIND_PLAIN},{0, 0, 3, 1, KIND_LONG},{4, 0, 1, 3, KIND_LONG},{0, 1, 1, 2, KIND_REGULAR},{1, 1, 2, 1, KIND_REGULAR},{5, 2, 1, 2, KIND_REGULAR},{0, 3, 3, 1, KIND_LONG},{3, 3, 1, 3, KIND_LONG},{2, 4, 1, 2, KIND_REGULAR},{4, 4, 2, 1, KIND_REGULAR}},
    {{1, 2, 2, 1, KIND_PLAIN},{2, 0, 2, 1, KIND_REGULAR},{4, 0, 1, 3, KIND_LONG},{0, 1, 1, 2, KIND_REGULAR},{1, 1, 2, 1, KIND_REGULAR},{3, 1, 1, 2, KIND_REGULAR},{5, 1, 1, 3, KIND_LONG},{2, 3, 1, 2, KIND_REGULAR},{3, 3, 1, 2, KIND_REGULAR},{0, 4, 1, 2, KIND_REGULAR},{4, 4, 2, 1, KIND_REGULAR},{1, 5, 2, 1, KIND_REGULAR},{3, 5, 2, 1, KIND_REGULAR}},
    {{0, 2, 2, 1, KIND_PLAIN},{0, 0, 1, 2, KIND_REGULAR},{2, 0, 1, 2, KIND_REGULAR},{3, 2, 1, 3, KIND_LONG},{4, 2, 1, 3, KIND_LONG},{5, 2, 1, 3, KIND_LONG},{0, 3, 2, 1, KIND_REGULAR},{1, 4, 1, 2, KIND_REGULAR},{2, 5, 2, 1, KIND_REGULAR}},
    {{0, 2, 2, 1, KIND_PLAIN},{3, 2, 1, 3, KIND_LONG},{5, 2, 1, 3, KIND_LONG},{0, 3, 2, 1, KIND_REGULAR},{4, 3, 1, 3, KIND_LONG},{1, 4, 1, 2, KIND_REGULAR},{2, 5, 2, 1, KIND_REGULAR}},
    {{2, 2, 2, 1, KIND_PLAIN},{2, 0, 1, 2, KIND_REGULAR},{3, 0, 2, 1, KIND_REGULAR},{4, 1, 1, 2, KIND_REGULAR},{1, 2, 1, 2, KIND_REGULAR},{2, 3, 2, 1, KIND_REGULAR},{4, 3, 1, 2, KIND_REGULAR},{1, 4, 3, 1, KIND_LONG}},
    {{0, 2, 2, 1, KIND_PLAIN},{2, 0, 2, 1, KIND_REGULAR},{4, 0, 1, 2, KIND_REGULAR},{5, 0, 1, 3, KIND_LONG},{2, 1, 1, 3, KIND_LONG},{4, 2, 1, 2, KIND_REGULAR},{0, 3, 2, 1, KIND_REGULAR},{3, 3, 1, 3, KIND_LONG},{0, 4, 1, 2, KIND_REGULAR},{1, 5, 2, 1, KIND_REGULAR}},
    {{1, 2, 2, 1, KIND_PLAIN},{2, 0, 1, 2, KIND_REGULAR},{3, 0, 3, 1, KIND_LONG},{0, 1, 1, 3, KIND_LONG},{3, 1, 1, 3, KIND_LONG},{5, 1, 1, 2, KIND_REGULAR},{4, 2, 1, 3, KIND_LONG},{1, 4, 1, 2, KIND_REGULAR},{2, 4, 2, 1, KIND_REGULAR},{5, 4, 1, 2, KIND_REGULAR}},
    {{0, 2, 2, 1, KIND_PLAIN},{1, 0, 3, 1, KIND_LONG},{5, 0, 1, 2, KIND_REGULAR},{0, 1, 3, 1, KIND_LONG},{3, 1, 1, 3, KIND_LONG},{4, 1, 1, 3, KIND_LONG},{0, 3, 1, 2, KIND_REGULAR},{1, 3, 2, 1, KIND_REGULAR},{5, 3, 1, 2, KIND_REGULAR},{2, 4, 1, 2, KIND_REGULAR},{3, 4, 2, 1, KIND_REGULAR},{0, 5, 2, 1, KIND_REGULAR}},
    {{0, 2, 2, 1, KIND_PLAIN},{0, 0, 1, 2, KIND_REGULAR},{2, 0, 2, 1, KIND_REGULAR},{4, 0, 2, 1, KIND_REGULAR},{2, 1, 1, 2, KIND_REGULAR},{3, 1, 1, 3, KIND_LONG},{4, 1, 2, 1, KIND_REGULAR},{4, 2, 1, 3, KIND_LONG},{5, 2, 1, 3, KIND_LONG},{0, 3, 2, 1, KIND_REGULAR},{1, 4, 3, 1, KIND_LONG},{2, 5, 2, 1, KIND_REGULAR}},
    {{0, 2, 2, 1, KIND_PLAIN},{0, 0, 3, 1, KIND_LONG},{4, 0, 1, 2, KIND_REGULAR},{1, 1, 2, 1, KIND_REGULAR},{3, 1, 1, 2, KIND_REGULAR},{2, 2, 1, 2, KIND_REGULAR},{5, 2, 1, 2, KIND_REGULAR},{0, 3, 1, 2, KIND_REGULAR},{3, 3, 2, 1, KIND_REGULAR},{1, 4, 2, 1, KIND_REGULAR},{3, 4, 2, 1, KIND_REGULAR},{5, 4, 1, 2, KIND_REGULAR},{0, 5, 2, 1, KIND_REGULAR},{2, 5, 3, 1, KIND_LONG}},
    {{1, 2, 2, 1, KIND_PLAIN},{0, 0, 2, 1, KIND_REGULAR},{2, 0, 1, 2, KIND_REGULAR},{3, 0, 1, 2, KIND_REGULAR},{4, 0, 1, 3, KIND_LONG},{5, 0, 1, 2, KIND_REGULAR},{3, 2, 1, 2, KIND_REGULAR},{1, 3, 1, 2, KIND_REGULAR},{2, 3, 1, 2, KIND_REGULAR},{4, 3, 2, 1, KIND_REGULAR},{0, 4, 1, 2, KIND_REGULAR},{4, 4, 2, 1, KIND_REGULAR},{1, 5, 2, 1, KIND_REGULAR},{4, 5, 2, 1, KIND_REGULAR}},
    {{0, 2, 2, 1, KIND_PLAIN},{4, 0, 1, 3, KIND_LONG},{2, 1, 1, 3, KIND_LONG},{5, 1, 1, 3, KIND_LONG},{3, 2, 1, 3, KIND_LONG},{0, 3, 2, 1, KIND_REGULAR},{1, 4, 1, 2, KIND_REGULAR},{3, 5, 2, 1, KIND_REGULAR}},
    {{1, 2, 2, 1, KIND_PLAIN},{0, 0, 1, 3, KIND_LONG},{1, 0, 2, 1, KIND_REGULAR},{3, 0, 1, 3, KIND_LONG},{2, 3, 1, 2, KIND_REGULAR},{3, 3, 3, 1, KIND_LONG},{5, 4, 1, 2, KIND_REGULAR},{2, 5, 3, 1, KIND_LONG}}
    };
    
    // The target number of moves for each level
    private static final byte[] parMoves = {
        5,8,13,15,16,17,18,19,19,20,
        20,21,21,23,23,23,25,26,26,27,
        27,27,27,30,30,31,31,31,31,32,
        32,33,34,34,37,37,37,38,38,39,
        40,44,44,45,47,48,49,50,53,56
    };

    // Resource constants and resources (released when another set is loaded).
    private static final short VEHICLE_IMAGE_COUNT = 14; // The number of vehicle/tile images
    private static final short LONG_IMAGE_COUNT = 4; // The number of long vehicle/tile images
    private static final short MESSAGE_IMAGE_COUNT = 4; // The number of message images
    private static final short DIGIT_COUNT = 10; // The number of digit images
    /**
     * Only one set is loaded at a time: loadGraphics nulls messageImages when it loads the vehicle
     * images and the reverse, so the two sets are never held together.
     */
    private Image[] messageImages = new Image[MESSAGE_IMAGE_COUNT]; // The message images used for the popups
    private Image[] vehicleImages = new Image[VEHICLE_IMAGE_COUNT]; // The images of the two-cell vehicles
    private Image[] longVehicleImages = new Image[LONG_IMAGE_COUNT]; // The images of the three-cell vehicles
    /**
     * The digits and the background stay loaded for the whole session; only finishGame drops them.
     */
    private Image[] digitImages = new Image[DIGIT_COUNT]; // The digit images used for the counters
    private Image backgroundImage = null;

    // Instance variables
    private boolean vibrateOn = false;
    private boolean musicOn = false;
    /**
     * Guards loadGraphics, so asking again for the set that is already loaded does nothing.
     */
    private short loadedSet = -1; // Identifies the set of resources (0 = tiles, 1 = messages) that are currently loaded. -1 = none.
    /**
     * Receives the result once finishGame runs.
     */
    private Callback listener;

    /*
     * Constructs a new instance of this class
     */
    public GameScreen(Callback listener, int level, boolean vibrateOn, boolean musicOn) {
        // level counts from 1 while levelIndex and LEVELS count from 0, so level 1 plays LEVELS[0].
        // The value has to be in range, because it indexes LEVELS directly at the end of the
        // constructor.
        levelIndex = (short) (level - 1);
        this.vibrateOn = vibrateOn;
        this.musicOn = musicOn;
        this.listener = listener;
        // Sized once here and reused by every level, since startLevel only clears it.
        occupancyGrid = new byte[gridCols][gridRows];
        // Load the digit images and the background image
        try 
        {
            // The digit sheet is one column of 11 by 14 pixel glyphs. Each pass draws the whole
            // sheet shifted up by y into a new image filled with ARGB 0, so only one glyph lands
            // inside it; for idx 3, y is 42 and the image receives sheet rows 42 to 55.
            Image sprites = Image.createImage("/ZenreRio/numbers.png");
            int cellWidth = 0;
            int cellHeight = 0;
            int digitHeight = 14;
            int digitWidth = 11;
            int x = 0;
            short y = 0;
            // Draw sub images into the main image
            for (short idx = 0; idx < DIGIT_COUNT; idx++) {
                digitImages[idx] = DirectUtils.createImage(digitWidth + cellWidth, digitHeight + cellHeight, 0);
                digitImages[idx].getGraphics().drawImage(sprites, 0 - x, 0 - y, Graphics.TOP | Graphics.LEFT);
                y += digitHeight;
            }
            // Dropping the sheet reference lets the following System.gc reclaim it once every
            // digit has been copied out.
            sprites = null;

            // If any image fails to load, the exception is only printed. paint then falls back to
            // a solid background and a board rectangle whenever backgroundImage is null.
            backgroundImage = Image.createImage("/ZenreRio/game_screen.png");
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        System.gc();
        // Loads the message images first. startLevel asks for the same set again, which then does
        // nothing because loadedSet already equals 1.
        loadGraphics((short)1);
        startLevel(levelIndex, LEVELS[levelIndex], false);
    }

    /*
     * Loads a specified set of in-game resources - either the vehicles/tiles
     * or the messages.
     * @param set	An index/identifier indicating the identifier of the resource set to load (0 = tiles, 1 = messages)
     */
    private void loadGraphics(short set) {

        // Load the tiles if we have not already done so
        if (set == 0 && loadedSet != 0) {
            // When switching to vehicles, messageImages is released and collected before the new
            // arrays are allocated, so the two sets never coexist.
            System.out.println("Loading vehicle Graphics");
            messageImages = null;
            loadedSet = 0;
            System.gc();
            vehicleImages = new Image[VEHICLE_IMAGE_COUNT];
            longVehicleImages = new Image[LONG_IMAGE_COUNT];
            try 
            {
                // Load the sprite sheet image
                Image sprites = Image.createImage("/ZenreRio/sprites_01.png");
                int cellWidth = 0;
                int cellHeight = 0;
                int x = 0;
                short y = 0;
                // Draw sub images into the main image
                for (short idx = 0; idx < VEHICLE_IMAGE_COUNT; idx++) {
                    // Each two-cell image is 30 by 15 pixels and is cut out the same way as the
                    // digits: the sheet is drawn shifted up by y into a transparent image, so for
                    // idx 2 only sheet rows 30 to 44 are kept.
                    vehicleImages[idx] = DirectUtils.createImage((2 * cellSize) + cellWidth, cellSize + cellHeight, 0);
                    vehicleImages[idx].getGraphics().drawImage(sprites, 0 - x, 0 - y, Graphics.TOP | Graphics.LEFT);
                    y += cellSize;
                }
                // The three-cell images follow the 14 two-cell rows, so their strip starts at y =
                // 15 * 14 = 210, and each image is 45 pixels wide.
                y = (short) (cellSize * VEHICLE_IMAGE_COUNT);
                for (short idx = 0; idx < LONG_IMAGE_COUNT; idx++) {
                    longVehicleImages[idx] = DirectUtils.createImage((3 * cellSize) + cellWidth, cellSize + cellHeight, 0);
                    longVehicleImages[idx].getGraphics().drawImage(sprites, 0 - x, 0 - y, Graphics.TOP | Graphics.LEFT);
                    y += cellSize;
                }
                sprites = null;
            } 
            catch (Exception ex) 
            {
                System.out.println("Error loading sprites..." + ex.getMessage());
                ex.printStackTrace();
            }
        } 

        // Else, load the messages if we have not already done so
        else if (set == 1 && loadedSet != 1) {
            // When switching to messages, both vehicle arrays are released, so drawVehicles falls
            // back to coloured rectangles until the vehicle set is loaded again.
            vehicleImages = null;
            longVehicleImages = null;
            System.gc();
            messageImages = new Image[MESSAGE_IMAGE_COUNT];
            loadedSet = 1;
            System.out.println("Loading message Graphics");
            try {
                Image sprites = Image.createImage("/ZenreRio/messages.png");
                int x = 0;
                short y = 0;
                int msgHeight = 21;
                for (short idx = 0; idx < MESSAGE_IMAGE_COUNT; idx++) {
                    // Each message image is as wide as the sheet and 21 pixels tall, stacked from
                    // the top. Index 1 is used in the intro, 0 in the fail sequence, and 2 and 3
                    // in the score tally.
                    messageImages[idx] = DirectUtils.createImage(sprites.getWidth(), msgHeight, 0);
                    messageImages[idx].getGraphics().drawImage(sprites, 0 - x, 0 - y, Graphics.TOP | Graphics.LEFT);
                    y += msgHeight;
                }
                sprites = null;
            } 
            catch (Exception ex)
            {
                System.out.println("Error loading sprites..." + ex.getMessage());
                ex.printStackTrace();
            }
        }
        System.gc();
    }

    /*
     * Sets up a new level with the specified pieces and their positions/sizes.
     * @param seed	A numeric seed that is used to initialize the internal pseudo-random number generator
     */
    public void startLevel(short seed, byte[][] level, boolean resuming) {
        
        // Reset the occupancy grid
        for (short x = 0; x < gridCols; x++) {
            for (short y = 0; y < gridRows; y++) {
                occupancyGrid[x][y] = 0;
            }
        }
        
        // resuming only decides whether elapsedMs survives and how the intro restarts the clock;
        // moves, positions, slides and the board itself are always reset.
        resumingLevel = resuming;
        moveCount = 0;
        targetX = 0;
        targetY = 0;
        animationFrame = 0;
        animating = false;
        pieceGrabbed = false;
        cursorOverPiece = false;
        boardOriginX = boardMarginX;
        boardOriginY = boardMarginY;
        slideVelocity = 0;
        slideAcceleration = 0;
        boardOriginYFixed = 0;
        boardOriginXFixed = 0;
        cursorX = boardOriginX;
        cursorY = boardOriginY;
        lastPieceX = -1; // Variables to save the last piece moved.
        lastPieceY = -1;
        lastPieceId = -1;
        // The old list is dropped and the board is rebuilt from the level table, so pieces moved
        // before a restart return to their starting cells.
        vehicles = null;
        vehicles = new NodeList();

        // Initialize the pseudo-random number generator
        MathUtil.setSeed(seed);
        // The generator has to be set up before the loop below, whose sprite choices for regular
        // and long pieces are its only use in this method.
        MathUtil.seedFromClock();
        // Create starting vehicles/pieces at specified locations
        for (short idx = 0; idx < level.length; idx++) {

            // Add to list
            Vehicle v = new Vehicle();
            // Piece ids run 1, 2, 3 and so on in table order and are never 0, which marks a free
            // cell. The first entry therefore gets id 1, the piece that startExitSlide waits for
            // at the exit cell.
            v.pieceId = (byte) (idx + 1);
            v.gridX = (short) level[idx][0];
            v.gridY = (short) level[idx][1];
            // The pixel position comes from the grid cell: cell (2, 2) with the board at (4, 34)
            // starts at (4 + 30, 34 + 30) = (34, 64).
            v.pixelX = (short) (boardOriginX + (level[idx][0] * cellSize));
            v.pixelY = (short) (boardOriginY + (level[idx][1] * cellSize));
            v.widthCells = (short) level[idx][2];
            v.heightCells = (short) level[idx][3];
            v.kind = level[idx][4];
            if (v.kind == KIND_PLAIN) {
                // Sprite 0 of the two-cell set is kept for the plain kind. Regular pieces pick
                // from the rest by adding 1 to randomBelow(13), and long pieces pick from the
                // separate three-cell set.
                v.spriteIndex = 0;
            } else if (v.kind == KIND_REGULAR) {
                v.spriteIndex = (byte) (MathUtil.randomBelow(VEHICLE_IMAGE_COUNT - 1) + 1);
            } else if (v.kind == KIND_LONG) {
                v.spriteIndex = (byte) (MathUtil.randomBelow(LONG_IMAGE_COUNT));
            }
            vehicles.addLast(v);
            // Update occupancy grid
            for (short x = 0; x < v.widthCells; x++) {
                for (short y = 0; y < v.heightCells; y++) {
                    // Marks every covered cell with the piece id. The table entries have to lie
                    // inside the 6 by 6 grid, or this write throws.
                    occupancyGrid[level[idx][0] + x][level[idx][1] + y] = v.pieceId;
                }
            }
        }
        // The intro popup needs the messages, so the vehicle images are released here. They come
        // back only when the intro starts the board slide.
        loadGraphics((short) 1);
        // The popup is centred horizontally; a 100-pixel-wide message, for example, would start at
        // x = (128 - 100) / 2 = 14.
        popup = new PageCurl(this.messageImages[1], ((screenWidth - this.messageImages[1].getWidth()) / 2),
                popupY, screenWidth, screenHeight, popupMargin,
                0, 5, popupDuration);
        state = STATE_INTRO;
        boardSliding = false;
        levelScore = 0;
        if (!resuming) {
            // On a restart from the pause menu, elapsedMs is kept so the intro can resume the
            // clock from it.
            elapsedMs = 0;
        }
    }

    /*
     * Draws the game graphics.
     * @g	The Graphics object to draw to
     */
    public void paint(Graphics g) {

        DirectGraphics dg = null;
        
        // DirectGraphics is used for the ARGB translucent fills and the rotated vehicle images;
        // plain Graphics does the rest.
        dg = DirectUtils.getDirectGraphics(g);

        g.setClip(0, 0, screenWidth, screenHeight);
        
        // If the background image is loaded, draw it as the background
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0x00606060);
            g.fillRect(boardMarginX, boardMarginY, cellSize * gridCols, cellSize * gridRows);
        }
        
        // The clock shows elapsedMs shifted right by 10, which divides by 1024 and so approximates
        // seconds: 5000 ms shows as 4. The move count and the level's par are drawn beside it.
        GraphicsUtil.drawDigitsPadded(g, digitImages, 9, (int) (elapsedMs >> 10), 4, 11, 3, true);
        GraphicsUtil.drawDigits(g, digitImages, 9, moveCount, 39, 11, 3);
        GraphicsUtil.drawDigits(g, digitImages, 9, parMoves[levelIndex], 74, 11, 3);
        // Layer order differs by state: in the intro and fail states vehicles are drawn after the
        // popup, and in the clearing state before it.
        switch (state) {
            case STATE_INTRO:
                if (popup != null) {
                    popup.draw(g);
                }
                if (boardSliding) {
                    drawVehicles(dg, g);
                }
                break;

            case STATE_PLAY:
                // While paused, the board stays hidden under the pause overlay, and drawVehicles
                // does not run, so the selection is not refreshed.
                if (!paused)
                {
                    // drawVehicles has to run before the outline is drawn, because it is what sets
                    // selectX, selectY, selectWidth, selectHeight and cursorOverPiece for this
                    // frame.
                    drawVehicles(dg, g);
                    // The outline is hidden while a piece slides. A grabbed piece under the cursor
                    // gets the pulsing highlightColor, and everything else gets yellow.
                    if (!animating) {
                        // Draw cursor
                        if (cursorOverPiece) {
                            if (pieceGrabbed) {
                                g.setColor(highlightColor);
                            } else {
                                g.setColor(0x00FFFF00);
                            }
                        } 
                        else 
                        {
                            g.setColor(0x00FFFF00);
                        }
                        g.drawRect(selectX, selectY, selectWidth, selectHeight);
                    }
                }
                if (showGridNumbers) {
                    // Debugging option: show occupancy grid identifiers
                    g.setColor(0x0000FF00);
                    g.setFont(smallFont);
                    for (short x = 0; x < gridCols; x++) {
                        for (short y = 0; y < gridRows; y++) {
                            // Each cell's occupancy id is written at the cell's top-left corner; 0
                            // marks a free cell.
                            g.drawString("" + occupancyGrid[x][y], boardOriginX + (x * cellSize),
                                    boardOriginY + (y * cellSize), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                break;

            case STATE_CLEARING:
                if (boardSliding) {
                    drawVehicles(dg, g);
                }
                if (popup != null) {
                    popup.draw(g);
                }
                break;

            case STATE_TALLY:
                // Translucent white wash with alpha 0x88 over the background and counters, then
                // the popups and three running numbers: time bonus, move bonus and running total.
                dg.setARGBColor(0x88FFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (popup != null) {
                    popup.draw(g);
                }
                if (secondPopup != null) {
                    secondPopup.draw(g);
                }
                GraphicsUtil.drawDigits(g, digitImages, 9, timeBonusLeft, 65, 44, 6);
                GraphicsUtil.drawDigits(g, digitImages, 9, movesBonusLeft, 65, 78, 6);
                GraphicsUtil.drawDigits(g, digitImages, 9, tallyTotal, 56, 115, 7);
                break;

            case STATE_FAIL:
                if (popup != null) {
                    popup.draw(g);
                }
                if (boardSliding) {
                    drawVehicles(dg, g);
                }
                break;

            case STATE_WIN:
                // Adding fadeAlpha puts its top byte into the alpha position of white, so the
                // overlay grows more opaque each frame.
                dg.setARGBColor(0xFFFFFF + fadeAlpha);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
        }
        
        // Draw the pause screen if we are paused
        if (paused) {
            // The pause screen is drawn last, over every state. Each line is centred on an x of 64
            // plus the sine of its own phase shifted right by 4, so the lines sway sideways.
            g.setFont(mediumFont);
            dg.setARGBColor(0xBBFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            for (short idx = 0; idx < 5; idx++) {
                // Draw menu text
                short x = (short) (64 + (MathUtil.sinFixed(waveOffsets[idx]) >> 4));
                switch (idx) {
                    case 0:
                        g.setColor(0x00000000);
                        g.drawString("Paused", x, 10, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 1:
                        g.setColor(0x00FF0000);
                        g.drawString("0 = Continue", x, 45, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 2:
                        g.setColor(0x00FF0000);
                        g.drawString("5 = Reset Level", x, 65, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 3:
                        g.setColor(0x00FF0000);
                        g.drawString("1 = Quit", x, 85, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 4:
                        dg.setARGBColor(0xBB0000FF);
                        g.drawString("publisher.example", x, 110, Graphics.TOP | Graphics.HCENTER);
                        break;
                }
                // Increment the wave phase for the next frame
                waveOffsets[idx] += 10;
                // Phases wrap once past 359, which keeps the value within one turn of the sine's
                // input.
                if (waveOffsets[idx] > 359) {
                    waveOffsets[idx] = 0;
                }
            }
        }
    }

    /*
     * Handles key presses.
     * @param keyCode	The identifier of the key that was pressed
     */
    protected void keyPressed(int keyCode) {

        // Saved for the key repeat in tick, which calls this method again with the same code.
        lastKeyCode = keyCode;
        // Direction keys and FIRE are read through game actions, while the pause-menu digits are
        // matched by raw key code below.
        int gameAction = getGameAction(keyCode);

        // Handle directional keys
        if (!animating && !paused) {
            switch (gameAction) {
                case UP:
                    if (pieceGrabbed && !animating) {
                        movePiece(UP);
                    } else {
                        // Without a grab, the cursor jumps past the piece it is over instead of
                        // moving one cell. selectY is that piece's top, so cursorY - selectY is
                        // how far into it the cursor sits; with the cursor at 64 in a piece whose
                        // top is 49, cursorY becomes 64 - (15 + 15) = 34, one cell above the
                        // piece.
                        cursorY -= (cellSize + (cursorY - selectY));
                    }
                    break;
                case RIGHT:
                    if (pieceGrabbed && !animating) {
                        movePiece(RIGHT);
                    } else {
                        // Moving right lands just past the hovered piece's right edge: a piece at
                        // x 19 that is 30 wide, with the cursor at 34, gives 34 + 30 - 15 = 49 =
                        // 19 + 30. With no piece under the cursor, selectWidth is one cell and
                        // this is a plain one-cell step.
                        cursorX += selectWidth - (cursorX - selectX);
                    }
                    break;
                case LEFT:
                    if (pieceGrabbed && !animating) {
                        movePiece(LEFT);
                    } else {
                        cursorX -= (cellSize + (cursorX - selectX));
                    }
                    break;
                case DOWN:
                    if (pieceGrabbed && !animating) {
                        movePiece(DOWN);
                    } else {
                        cursorY += selectHeight - (cursorY - selectY);
                    }
                    break;
            }
            // Set for any key handled here, so tick keeps repeating it until the key is released,
            // FIRE is pressed or an animation starts.
            keyHeld = true;
        }

        // Handle non-directional keys
        switch (keyCode) {

            // Toggle the pause screen if the user presses the 0 key
            case Canvas.KEY_NUM0:
                // Pause toggles only during play. On resume the start time moves forward by the
                // paused span, since levelStartMs = now - elapsedMs and elapsedMs was frozen while
                // tick was skipped.
                if (state == STATE_PLAY) {
                    if (paused) {
                        levelStartMs = System.currentTimeMillis() - elapsedMs;
                        paused = false;
                    } else {
                        paused = true;
                    }
                }
                break;

            case Canvas.KEY_NUM1:
                if (paused) {
                    // Quitting from the pause menu reuses the fail sequence. frameCounter is
                    // already past slideSteps during play, so that sequence skips the slide and
                    // goes straight to the fail popup.
                    state = STATE_FAIL;
                    paused = false;
                }
                break;
            case Canvas.KEY_NUM5:
                if (paused) {
                    // Restarts the current level with resuming set, so the board and move count
                    // reset while the clock carries on from elapsedMs.
                    startLevel(levelIndex, LEVELS[levelIndex], true);
                    paused = false;
                }
                break;
        }

        // Handle the fire key
        if (!paused) {
            switch (gameAction) {
                case Canvas.FIRE:
                    if (state == STATE_TALLY) {
                        // During the tally, FIRE pushes frameCounter far past every limit, so
                        // whichever countdown is running finishes on the next tick.
                        frameCounter = 9999;
                    } else {
                        // FIRE grabs only when drawVehicles saw a piece under the cursor, and the
                        // highlight then starts from white; otherwise FIRE releases, but never
                        // while a piece is sliding.
                        if (cursorOverPiece && !pieceGrabbed) {
                            pieceGrabbed = true;
                            highlightColor = 0x00FFFFFF;
                        } else if (!animating) {
                            pieceGrabbed = false;
                        }
                    }

                    // Clearing keyHeld stops tick from replaying FIRE and toggling the grab every
                    // other frame.
                    keyHeld = false;
                    break;
            }
        }

        // Prevent out of bounds cursor
        if (cursorX < boardOriginX) {
            // Clamps the cursor to the board: x stays between boardOriginX and the start of the
            // last column, 4 to 4 + 15 * 5 = 79 with the board at rest, so a jump past a piece at
            // the edge stops on the last column.
            cursorX = boardOriginX;
        } else if (cursorX >= boardOriginX + (cellSize * (gridCols - 1))) {
            cursorX = (short) (boardOriginX + (cellSize * (gridCols - 1)));
        }

        // The same clamp for rows: 34 to 34 + 15 * 5 = 109 with the board at rest.
        if (cursorY < boardOriginY) {
            cursorY = boardOriginY;
        } else if (cursorY >= boardOriginY + (cellSize * (gridRows - 1))) {
            cursorY = (short) (boardOriginY + (cellSize * (gridRows - 1)));
        }
    }

    /*
     * Updates the position of the selected vehicle on the playing board.
     * @direction	A value indicating the direction to move the selected piece
     */
    private synchronized void movePiece(int direction) {

        // Moves the grabbed piece one cell along its long axis if the next cell is free, then sets
        // targetX/targetY for tick to animate towards. The grid position and occupancyGrid change
        // at once, while pixelX/pixelY catch up over the next frames. A piece one cell tall
        // ignores UP and DOWN, and a piece one cell wide ignores LEFT and RIGHT.
        Vehicle v = null;
        boolean moving = false;
        int moved = 0;
        // Requires a piece chosen by drawVehicles and no slide in progress. animating is raised
        // during the search and finally set to whether a target was produced.
        if (selectedPieceId != -1 && !animating) {
            animating = true;
            v = (Vehicle) vehicles.first();
            while (v != null) {
                if (v.pieceId == selectedPieceId) {

                    // Save old positions
                    short x = v.pixelX;
                    // x and y start as the current pixel position and become the target only if a
                    // move is accepted.
                    short y = v.pixelY;
                    moved = 0;

                    // Handle vertical moves if the vehicle is tall enough
                    if ((direction == UP || direction == DOWN) && v.heightCells > 1) {
                        // On the top or bottom row the index runs off the array and throws; the
                        // catch leaves moving false and the piece where it is. A blocked cell that
                        // is in range still sets a target equal to the current position, which
                        // tick finishes at once.
                        try {
                            // Move up if there is space
                            if (direction == UP) {
                                // UP tests the cell directly above the piece's top-left cell.
                                if (occupancyGrid[v.gridX][v.gridY - 1] == 0 && y - cellSize >= boardOriginY) {
                                    y -= cellSize;
                                    v.gridY--;
                                    moveCount++;
                                    moved = 1;
                                }
                            } else {
                                // DOWN tests the cell just below the bottom: a piece at row 2 that
                                // is 2 cells tall tests row 4.
                                if (occupancyGrid[v.gridX][v.gridY + v.heightCells] == 0 && y + cellSize <= boardOriginY + (gridRows * cellSize)) {
                                    y += cellSize;
                                    v.gridY++;
                                    moveCount++;
                                    moved = 1;
                                }
                            }
                            moving = true;
                            targetY = y;
                            targetX = v.pixelX;
                        } catch (Exception e) {
                            System.out.println("Vertical: Array exception");
                        }
                    } // Handle horizontal moves if the vehicle is wide enough
                    else if ((direction == LEFT || direction == RIGHT) && v.widthCells > 1) {
                        try {
                            // Move left if there is space
                            if (direction == LEFT) {
                                // LEFT tests the cell left of the piece's first column; RIGHT
                                // tests the cell just past its right end, column gridX +
                                // widthCells.
                                if (occupancyGrid[v.gridX - 1][v.gridY] == 0 && x - cellSize >= boardOriginX) {
                                    x -= cellSize;
                                    v.gridX--;
                                    moveCount++;
                                    moved = 1;
                                }
                            } else {
                                if (occupancyGrid[v.gridX + v.widthCells][v.gridY] == 0 && x + cellSize <= boardOriginY + (gridCols * cellSize)) {
                                    x += cellSize;
                                    v.gridX++;
                                    moveCount++;
                                    moved = 1;
                                }
                            }
                            moving = true;
                            targetX = x;
                            targetY = v.pixelY;
                        } catch (Exception e) {
                            System.out.println("Horizontal: Array exception");
                        }
                    }

                    // Update move count unless the piece was moved back to its previous position
                    if (moved != 0) {
                        // lastPieceX/Y hold where the last moved piece stood before its move, so
                        // equality means this piece just went back and both moves cancel. Right
                        // then left gives 1, then 2 - 2 = 0; the record is left unchanged, so
                        // moving right again counts 1 again.
                        if (y == lastPieceY && x == lastPieceX && v.pieceId == lastPieceId) {
                            moveCount -= 2;
                        } else {
                            lastPieceY = v.pixelY;
                            lastPieceX = v.pixelX;
                            lastPieceId = v.pieceId;
                        }
                    }
                    // The cursor follows the piece to its new corner, so the next frame still
                    // finds it under the cursor.
                    cursorX = x;
                    cursorY = y;

                    // Reset old occupancy grid values
                    for (short tx = 0; tx < gridCols; tx++) {
                        // The grid entry for this piece is rebuilt by clearing every cell holding
                        // its id and writing its current footprint. This also runs when nothing
                        // moved, rewriting the same cells.
                        for (short ty = 0; ty < gridRows; ty++) {
                            if (occupancyGrid[tx][ty] == v.pieceId) {
                                occupancyGrid[tx][ty] = 0;
                            }
                        }
                    }
                    // Set new values in occupancy grid
                    for (int ix = 0; ix < v.widthCells; ix++) {
                        for (int j = 0; j < v.heightCells; j++) {
                            occupancyGrid[v.gridX + ix][v.gridY + j] = v.pieceId;
                        }
                    }

                }

                // Advance to next node in the list
                v = (Vehicle) vehicles.next(v);
            }
        }
        // False when no piece matched, the direction did not fit the piece's axis, or the grid
        // check threw; tick animates only when this is true.
        animating = moving;
    }

    /*
     * Checks if the level is solved and, if so, starts sliding the board out of the playing field.
     * @return	true, if the level is considered solved
     */
    private boolean startExitSlide() {

        // The level is solved once the exit piece occupies the exit cell
        if (!animating && occupancyGrid[gridCols - 1][2] == 1) {
            // The level is solved when the cell in the last column of row 2 holds id 1, the
            // level's first piece, and no slide is running. The acceleration works out to (90 /
            // 10) * 4 / 5 = 7, or 1792 in fixed point, so slideBoardX starts from rest at the
            // margin and speeds the board left by seven pixels per frame.
            slideAcceleration = (Math.abs(0 - (gridCols * cellSize)) / slideSteps) * 4 / (slideSteps / 2) << 8; // to fixed point
            slideVelocity = 0;
            boardOriginXFixed = (boardMarginX << 8); // to fixed point
            for (int i = 0; i < slideSteps; i++) {
                slideVelocity += slideAcceleration;
                boardOriginXFixed -= slideVelocity;
            }
            slideVelocity = 0;
            boardOriginXFixed = (boardMarginX << 8); // to fixed point
            // Raises boardSliding and resets frameCounter so the clearing state counts its slide
            // from zero; the caller switches the state.
            boardSliding = true;
            frameCounter = 0;
            return true;
        }
        return false;
    }

    /*
     * Handles key releases.
     * @param keyCode	The ID of the key that was released
     */
    protected void keyReleased(int keyCode) {
        // Ends the key repeat driven by tick; which key was released does not matter.
        keyHeld = false;
    }

    /**
     * Left empty: held keys repeat through keyHeld and tick instead.
     */
    protected void keyRepeated(int keyCode) {
    }

    /*
     * Updates the game screen and the running clock.
     */
    private synchronized void tick() {

        // Return if we are paused
        if (paused) {
            // Nothing advances while paused, including frameCounter and the level clock.
            return;
        }

        // Called once per frame by run. frameCounter counts frames in the current phase, and most
        // branches below compare it with slideSteps or tallyFrames.
        frameCounter++;

        switch (state) {

            // Introduction state
            case STATE_INTRO:

                // Slide in the game screen
                if (popup.finished && !boardSliding && popup.phase == PageCurl.SIDE_FRONT) {
                    // Intro sequence: when the first popup finishes in phase 0, it is replaced by
                    // a new PageCurl built from the same message with other settings. When that
                    // one finishes in phase 1, the vehicle images load and the board slide begins.
                    popup = new PageCurl(messageImages[1], ((screenWidth - messageImages[1].getWidth()) / 2),
                            popupY, screenWidth, screenHeight, popupMargin,
                            3, 0, popupDuration);
                } else if (popup.finished && !boardSliding && popup.phase == PageCurl.SIDE_BACK) {
                    loadGraphics((short)0);
                    boardSliding = true;
                    frameCounter = 0;
                    // Slide-in set-up: (128 / 10) * 4 / 5 = 9, or 2304 in fixed point. The loop
                    // runs the motion forwards ten frames to find the start point: 2304 * (1 + ...
                    // + 10) = 126720 added to 34 << 8 puts the board near y 529. Negating the
                    // acceleration makes slideBoardY run the motion backwards, from speed 23040
                    // down to zero, landing back on 34.
                    slideAcceleration = (screenHeight / slideSteps) * 4 / (slideSteps / 2) << 8; // to fixed point
                    slideVelocity = 0;
                    boardOriginYFixed = (boardMarginY << 8); // to fixed point
                    for (int i = 0; i < slideSteps; i++) {
                        slideVelocity += slideAcceleration;
                        boardOriginYFixed += slideVelocity;
                    }
                    slideAcceleration = 0 - slideAcceleration;
                }

                // Once the board has completed its sliding motion, start the level clock and play
                if (boardSliding && frameCounter > slideSteps) {
                    // The slide ends once frameCounter passes slideSteps. Until then slideBoardY
                    // runs every tick, including while the popup plays; during that time the
                    // acceleration is still 0, so only the vehicles' pixelY values are refreshed.
                    popup = null;
                    if (resumingLevel) {
                        // A restart keeps its time by back-dating the start, while a fresh level
                        // starts the clock at zero.
                        levelStartMs = System.currentTimeMillis() - elapsedMs;
                    } else {
                        levelStartMs = System.currentTimeMillis();
                        elapsedMs = 0;
                    }
                    state = STATE_PLAY;
                } else {
                    slideBoardY();
                }
                break;

            // Playing state
            case STATE_PLAY:

                // Update running clock
                elapsedMs = (System.currentTimeMillis() - levelStartMs);

                // Handle time-out event
                if ((elapsedMs >> 10) > 999) {
                    // Time-out happens once the shown clock passes 999, that is, when elapsedMs
                    // reaches 1000 * 1024 = 1024000 ms. The board then slides off as in
                    // startExitSlide, and the fail state takes over.
                    slideAcceleration = (Math.abs(0 - (gridCols * cellSize)) / slideSteps) * 4 / (slideSteps / 2) << 8; // to fixed point
                    slideVelocity = 0;
                    boardOriginXFixed = (boardMarginX << 8); // to fixed point
                    for (int i = 0; i < slideSteps; i++) {
                        slideVelocity += slideAcceleration;
                        boardOriginXFixed -= slideVelocity;
                    }
                    slideVelocity = 0;
                    boardOriginXFixed = (boardMarginX << 8); // to fixed point
                    boardSliding = true;
                    frameCounter = 0;
                    state = STATE_FAIL;
                }
                // Animate grabbed vehicle
                if (pieceGrabbed) {
                    // Highlight pulse: from white it drops by 0x444444 per frame to 0xBBBBBB,
                    // 0x777777 and 0x333333, then goes below zero, where it clamps to black and
                    // turns. Rising, it goes through 0x444444, 0x888888 and 0xCCCCCC and then
                    // clamps at white.
                    if (highlightDirection == 1) {
                        highlightColor += highlightStep;
                    } else {
                        highlightColor -= highlightStep;
                    }
                    if (highlightColor >= 0x00FFFFFF) {
                        highlightDirection = -1;
                        highlightColor = 0x00FFFFFF;
                    } else if (highlightColor <= 0) {
                        highlightDirection = 1;
                        highlightColor = 0x00000000;
                    }
                }
                // Animate selected vehicle
                if (animating && selectedPieceId != -1) {
                    // Moves the selected piece animationSpeed pixels per axis towards its target.
                    // With 3 pixels and 15-pixel cells it arrives after 5 ticks; the target check
                    // or the animationFrame cap then ends the slide and snaps the piece exactly
                    // onto the target.
                    Vehicle v = (Vehicle) vehicles.first();
                    while (v != null) {
                        if (v.pieceId == selectedPieceId) {
                            // Step towards the target coordinates
                            if (v.pixelX != targetX) {
                                if (v.pixelX > targetX) {
                                    v.pixelX -= animationSpeed;
                                } else {
                                    v.pixelX += animationSpeed;
                                }
                            }
                            if (v.pixelY != targetY) {
                                if (v.pixelY > targetY) {
                                    v.pixelY -= animationSpeed;
                                } else {
                                    v.pixelY += animationSpeed;
                                }
                            }
                            // Stop animation once the target is reached or the frame limit is hit
                            if ((v.pixelX == targetX && v.pixelY == targetY) || animationFrame >= animationSteps) {
                                animating = false;
                                animationFrame = 0;
                                v.pixelX = (short) targetX;
                                v.pixelY = (short) targetY;
                            }
                            // Increment animation frame
                            animationFrame++;
                            break;
                        }
                        v = (Vehicle) vehicles.next(v);
                    }
                }

                // Handle manual vehicle motion
                if (keyHeld && !animating && frameCounter % 2 == 0) {
                    // Key repeat: every second frame the last key is handled again, so holding a
                    // direction steps the cursor about five times a second at the 100 ms frame.
                    keyPressed(lastKeyCode);
                }

                // Check for level completion
                if (startExitSlide()) {
                    // Checked every play frame after the animation step, so a move that ends on
                    // the exit cell is noticed once its slide has finished.
                    state = STATE_CLEARING;
                    substate = 0;
                }
                break;

            // Sliding out
            case STATE_CLEARING:

                // Slide the board out, then show the score popups and compute the score
                switch (substate) {
                    // Runs once after the board has slid off: it loads the messages, builds both
                    // tally popups and computes the score. levelScore = levelIndex * 1000 + (999 -
                    // seconds - 2 * moves) * 10, so level index 2 solved in 30 s with 20 moves
                    // gives 2000 + (999 - 30 - 40) * 10 = 11290.
                    case 1:
                        loadGraphics((short)1);
                        popup = new PageCurl(this.messageImages[2], ((screenWidth - this.messageImages[2].getWidth()) / 2),
                                27, screenWidth, screenHeight, popupMargin,
                                0, 0, popupDuration);
                        secondPopup = new PageCurl(messageImages[3], ((screenWidth - messageImages[3].getWidth()) / 2),
                                60, screenWidth, screenHeight, popupMargin,
                                0, 0, popupDuration);

                        state = STATE_TALLY;
                        substate = 0;
                        boardSliding = true;
                        frameCounter = 0;
                        levelScore = (levelIndex * 1000) + (999 - (int) (elapsedMs >> 10) - (moveCount * 2)) * 10;
                        timeBonusLeft = levelScore;
                        tallyStep = (levelScore / tallyFrames);
                        // tallyTotal starts at the total from before this level and counts up on
                        // screen, while totalScore receives the level score and the move bonus
                        // straight away.
                        tallyTotal = totalScore;
                        totalScore += levelScore;
                        // The move bonus depends on how far the count exceeds par, and fewer moves
                        // than par count as par: 0 over gives 10000, then 5000, 2500, 1000 and
                        // 500, and five or more over gives nothing.
                        int diff = moveCount - parMoves[levelIndex];
                        int moveBonus = 0;
                        if (diff < 0) {
                            diff = 0;
                        }
                        if (diff < 5) {
                            movesBonusLeft = 0;
                            switch (diff) {
                                case 0:
                                    moveBonus = 10000;
                                    break;
                                case 1:
                                    moveBonus = 5000;
                                    break;
                                case 2:
                                    moveBonus = 2500;
                                    break;
                                case 3:
                                    moveBonus = 1000;
                                    break;
                                case 4:
                                    moveBonus = 500;
                                    break;
                            }
                            totalScore += moveBonus;
                            movesBonusLeft = moveBonus;
                        }
                        break;

                    default: // substate 0
                        // Substate 0 slides the board left while the first piece drives out on its
                        // own. Once frameCounter passes slideSteps, substate 1 runs on the next
                        // tick.
                        slideBoardX(false);

                        // Update animation frame counter
                        if (frameCounter > slideSteps) {
                            substate++;
                            System.gc();
                        }
                        break;
                }
                break;

            // Tally steps: 0 counts the time bonus into the total, 1 counts the move bonus, 2
            // shrinks the shown total, 3 waits for the closing popups, and 4 starts the next level
            // or the win screen.
            case STATE_TALLY:
                switch (substate) {
                    case 1:
                        // Moves tallyStep from the move bonus to the shown total each frame for
                        // tallyFrames frames; integer division can leave a few points on
                        // movesBonusLeft, which are then cleared.
                        if (frameCounter <= tallyFrames) {
                            timeBonusLeft = 0;
                            movesBonusLeft -= tallyStep;
                            tallyTotal += tallyStep;
                        } else {
                            substate++;
                            frameCounter = 0;
                            movesBonusLeft = 0;
                        }
                        break;

                    case 2:
                        if (frameCounter > 10 && tallyTotal > 0) {
                            // From frame 11 the shown total shrinks tenfold each frame. At frame
                            // 21 it is zeroed, and both popups are rebuilt with other settings for
                            // the closing phase.
                            tallyTotal = tallyTotal / 10;
                        }
                        if (frameCounter > 20) {
                            tallyTotal = 0;
                            popup = new PageCurl(messageImages[2], ((screenWidth - messageImages[2].getWidth()) / 2),
                                    27, screenWidth, screenHeight, popupMargin,
                                    1, 0, popupDuration);
                            secondPopup = new PageCurl(messageImages[3], ((screenWidth - messageImages[3].getWidth()) / 2),
                                    60, screenWidth, screenHeight, popupMargin,
                                    1, 0, popupDuration);
                            substate++;
                        }
                        break;

                    case 3:
                        // Waits for the closing popup to finish; a null popup also lets the
                        // sequence go on.
                        if (popup == null || popup.finished) {
                            substate++;
                        }
                        break;

                    case 4:
                        popup = null;
                        secondPopup = null;
                        System.gc();
                        // After the last level the index is stepped back, so it stays valid for
                        // paint's par lookup and for the report in finishGame, and the win fade
                        // begins.
                        levelIndex++;
                        if (levelIndex >= LEVELS.length) {
                            levelIndex--;
                            state = STATE_WIN;
                            frameCounter = 0;
                        } else {
                            startLevel(levelIndex, LEVELS[levelIndex], false);
                        }
                        break;

                    default: // substate 0
                        // Moves tallyStep from the time bonus to the shown total each frame. With
                        // levelScore 11290, tallyStep is 11290 / 40 = 282, so 40 frames move
                        // 11280, and the 10 left over are cleared at the end.
                        if (frameCounter <= tallyFrames) {
                            timeBonusLeft -= tallyStep;
                            tallyTotal += tallyStep;
                        } else {
                            // The move bonus is recomputed as in the clearing state. If there is
                            // one, substate 1 counts it with its own tallyStep; otherwise substate
                            // 2 follows directly.
                            int diff2 = moveCount - parMoves[levelIndex];
                            int moveBonus2 = 0;
                            if (diff2 < 0) {
                                diff2 = 0;
                            }
                            if (diff2 < 5) {
                                substate++;
                                movesBonusLeft = 0;
                                switch (diff2) {
                                    case 0:
                                        moveBonus2 = 10000;
                                        break;
                                    case 1:
                                        moveBonus2 = 5000;
                                        break;
                                    case 2:
                                        moveBonus2 = 2500;
                                        break;
                                    case 3:
                                        moveBonus2 = 1000;
                                        break;
                                    case 4:
                                        moveBonus2 = 500;
                                        break;
                                }
                                tallyStep = (moveBonus2 / tallyFrames);
                                movesBonusLeft = moveBonus2;
                            } else {
                                substate += 2;
                            }
                            frameCounter = 0;
                            timeBonusLeft = 0;
                        }
                        break;
                }
                break;

            // Level failed
            case STATE_FAIL:
                // Fail sequence: the board slides off with every piece, the first included, for
                // slideSteps frames. Then one fail popup is created, and its phase 0 and phase 1
                // endings are followed as in the intro, the last one ending the game.
                if (boardSliding && frameCounter <= slideSteps) {
                    slideBoardX(true);
                } else {
                    if (popup == null) {
                        loadGraphics((short)1);
                        boardSliding = false;
                        popup = new PageCurl(this.messageImages[0], ((screenWidth - this.messageImages[0].getWidth()) / 2),
                                popupY, screenWidth, screenHeight, popupMargin,
                                2, 0, popupDuration);
                    }
                }
                if (popup != null && popup.finished && !boardSliding && popup.phase == PageCurl.SIDE_FRONT) {
                    popup = new PageCurl(this.messageImages[0], ((screenWidth - this.messageImages[0].getWidth()) / 2),
                            popupY, screenWidth, screenHeight, popupMargin,
                            1, 15, popupDuration);
                } else if (popup != null && popup.finished && !boardSliding && popup.phase == PageCurl.SIDE_BACK) {
                    popup = null;
                    finishGame();
                }
                break;

            case STATE_WIN:
                // The fade runs for 30 frames, about three seconds at the 100 ms frame, before
                // finishGame reports the win.
                if (frameCounter > 30) {
                    levelWon = true;
                    finishGame();
                }
                fadeAlpha += 0x11000000;
                if (fadeAlpha > 0xFF000000) {
                    fadeAlpha = 0xFF000000;
                }
                break;
        }
    }

    /*
     * Runs the main thread for this game.
     */
    public void run() {

        // Fetch a reference to the thread of execution (this thread)
        Thread thisThread = Thread.currentThread();

        // Run while this thread is the main game thread
        try {
            // Loops while gameThread still refers to this thread. finishGame clears it, so the
            // loop ends after the frame that called it, and a later startThread likewise retires
            // an older loop.
            while (thisThread == gameThread) {
                // Keep track of when each frame starts
                long frameStartTime = System.currentTimeMillis();

                // Advance the game animation
                if (!paused) {
                    // The game advances only while the canvas is shown; once it has been shown,
                    // hiding it calls onHidden on each frame instead.
                    if (isShown()) {
                        if (!started) {
                            started = true;
                        }
                        tick();
                    } else if (started) {
                        onHidden();
                    }
                }

                // Draw the next frame
                if (isShown()) {
                    // serviceRepaints waits until paint has run, so each frame is drawn before the
                    // next tick starts.
                    repaint();
                    serviceRepaints();
                }

                // Find the time elapsed to draw the frame
                long elapsed = System.currentTimeMillis() - frameStartTime;

                // Wait for the rest of the frame time
                if (elapsed < FRAME_DELAY_MS) {
                    // Sleeps for the rest of the 100 ms frame on this object's monitor. A frame
                    // that took longer only yields, so slow frames run back to back.
                    synchronized (this) {
                        wait(FRAME_DELAY_MS - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException ex) {
        }
    }

    /*
     * Starts the game thread.
     */
    public synchronized void startThread() {
        // Assigning the new thread here is what run compares against, so any earlier loop leaves
        // at its next check.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /*
     * Finishes the current game.
     */
    public synchronized void finishGame() {
        // The thread is ended and the images are dropped before the result is passed on.
        // totalScore already includes every bonus, and levelIndex is zero-based, so the level
        // reached is passed counting from 1, as the level menu counts.
        dispose();
        listener.onGameOver(this.totalScore, this.levelIndex + 1, this.levelWon);
    }

    /*
     * Ends the game thread and drops the images and the popup; reports nothing.
     */
    public synchronized void dispose() {
        // Clearing gameThread ends run's loop after its current frame.
        gameThread = null;
        this.popup = null;
        this.messageImages = null;
        this.vehicleImages = null;
        this.longVehicleImages = null;
        this.digitImages = null;
        this.backgroundImage = null;
    }

    /*
     * Pauses the game, as the 0 key does; resume or the 0 key continues it.
     */
    public void pause() {
        paused = true;
    }

    /*
     * Returns true if the game has been paused.
     */
    public synchronized boolean isPaused() {
        // Synchronized on the same monitor that run waits on.
        return paused;
    }

    /*
     * Resumes the paused game.
     */
    public void resume() {
        synchronized (this) {
            paused = false;
        }
    }

    /*
     * Called when this screen is hidden while the game is running.
     */
    public void onHidden() {
    }

    /*
     * Returns a Canvas for this screen; this screen supplies none.
     */
    public Canvas getCanvas() {
        return null;
    }

    /*
     * Slides the board vertically into the playing screen.
     */
    private void slideBoardY() {

        // Update current position
        if (slideAcceleration > 0) {
            // Moves the position by the velocity, then changes the velocity by the acceleration.
            // The sign of slideAcceleration chooses the formula, and with 0 the board does not
            // move. Each vehicle's pixelY is then derived from the board origin and its grid row.
            boardOriginYFixed += slideVelocity;
            slideVelocity -= slideAcceleration;
        } else if (slideAcceleration < 0) {
            boardOriginYFixed -= slideVelocity;
            slideVelocity += slideAcceleration;
        }
        // Fixed point back to pixels: 8704 >> 8 = 34.
        boardOriginY = (short) (boardOriginYFixed >> 8);

        // Reposition the vehicles
        if (!vehicles.isEmpty()) {
            try {
                Vehicle v = (Vehicle) vehicles.first();
                while (v != null) {
                    v.pixelY = (short) (boardOriginY + (v.gridY * cellSize));
                    v = (Vehicle) vehicles.next(v);
                }
            } catch (Exception e) {
            }
        }
    }

    /*
     * Slides the board horizontally out of the playing screen.
     * @exiting		false, if the exit piece should drive out on its own path
     */
    private void slideBoardX(boolean exiting) {

        // Update current position
        if (slideAcceleration > 0) {
            // Same motion along x. With the positive acceleration from the exit or time-out
            // set-up, the velocity turns negative after the first call and grows by seven pixels
            // per frame; after the eleven calls of the clearing state the board sits near x =
            // (1024 - 1792 * 55) >> 8 = -381.
            boardOriginXFixed += slideVelocity;
            slideVelocity -= slideAcceleration;
        } else if (slideAcceleration < 0) {
            boardOriginXFixed -= slideVelocity;
            slideVelocity += slideAcceleration;
        }
        // Fixed point back to pixels; arithmetic shift keeps negative positions negative.
        boardOriginX = (short) (boardOriginXFixed >> 8);

        // Reposition the vehicles
        if (!vehicles.isEmpty()) {
            try {
                Vehicle v = (Vehicle) vehicles.first();
                while (v != null) {
                    // When the level is solved (exiting false), the first piece leaves the board's
                    // motion and drives right from its resting cell by frameCounter squared
                    // pixels: 25 at frame 5 and 100 at frame 10. The fail slide passes true, so
                    // that piece moves with the board.
                    if (v.pieceId == 1 && !exiting) // exit piece
                    {
                        v.pixelX = (short) (boardMarginX + (v.gridX * cellSize) + (frameCounter * frameCounter));
                    } else {
                        v.pixelX = (short) (boardOriginX + (v.gridX * cellSize));
                    }
                    v = (Vehicle) vehicles.next(v);
                }
            } catch (Exception e) {
            }
        }
    }

    /*
     * Draws all of the vehicles and pieces stored in the internal linked list.
     * @dg		The DirectGraphics object to use for drawing
     * @g		The Graphics object to use for drawing
     */
    private void drawVehicles(DirectGraphics dg, Graphics g) {
        // Draws the pieces and, as a side effect, works out the selection. The outline is reset to
        // the one-cell cursor and then replaced by the bounds of whichever piece contains the
        // cursor point; selectedPieceId is refreshed only while nothing is grabbed, so a grab
        // keeps its piece even if the cursor leaves it.
        selectWidth = cellSize;
        selectHeight = cellSize;
        selectX = cursorX;
        selectY = cursorY;
        cursorOverPiece = false;
        if (!pieceGrabbed) {
            selectedPieceId = -1;
        }

        if (!vehicles.isEmpty()) {
            // Draw the shadows of all vehicles first
            try {
                // Shadows come first in their own pass, so no shadow is painted over a
                // neighbouring vehicle. Each shadow is a translucent gray block shifted up and
                // left by outlineInset.
                Vehicle v = (Vehicle) vehicles.first();
                while (v != null) {
                    short w = (short) (v.widthCells * cellSize);
                    short h = (short) (v.heightCells * cellSize);
                    dg.setARGBColor(0xAA606060);
                    g.fillRect(v.pixelX - outlineInset, v.pixelY - outlineInset, w - 1, h - 1);
                    v = (Vehicle) vehicles.next(v);
                }
            } catch (Exception e) {
            }
            // Iterate through list and draw each vehicle
            try {
                Vehicle v = (Vehicle) vehicles.first();
                while (v != null) {
                    short w = (short) (v.widthCells * cellSize);
                    short h = (short) (v.heightCells * cellSize);

                    // Draw vehicle, rotated when it is vertical
                    if (vehicleImages != null && longVehicleImages != null) {
                        // Vertical pieces, one cell wide, reuse the horizontal sprites rotated by
                        // 90 degrees. Both sprite sets have to be loaded; otherwise each piece is
                        // drawn as a flat block coloured by its kind.
                        if (v.kind == KIND_LONG) {
                            dg.drawImage(longVehicleImages[v.spriteIndex], v.pixelX, v.pixelY, Graphics.TOP | Graphics.LEFT, v.widthCells == 1 ? DirectGraphics.ROTATE_90 : 0);
                        } else {
                            dg.drawImage(vehicleImages[v.spriteIndex], v.pixelX, v.pixelY, Graphics.TOP | Graphics.LEFT, v.widthCells == 1 ? DirectGraphics.ROTATE_90 : 0);
                        }
                    } else {
                        switch (v.kind) {
                            case KIND_PLAIN:
                                g.setColor(0x00FFFF00);
                                break;
                            case KIND_REGULAR:
                                g.setColor(0x00FF0000);
                                break;
                            case KIND_LONG:
                                g.setColor(0x000000FF);
                                break;
                        }
                        g.fillRect(v.pixelX, v.pixelY, w - 1, h - 1);
                    }

                    // Set the coordinates of the virtual cursor if the real cursor
                    // is over this vehicle.
                    if (cursorX >= v.pixelX && cursorX < (v.pixelX + w)
                            && cursorY >= v.pixelY && cursorY < (v.pixelY + h)) {
                        // The cursor point is inside a piece when it falls in the piece's
                        // half-open pixel box; a 30 by 15 piece at (34, 64) covers x 34 to 63 and
                        // y 64 to 78.
                        selectX = v.pixelX;
                        selectY = v.pixelY;
                        selectWidth = w;
                        selectHeight = h;
                        cursorOverPiece = true;
                        if (!pieceGrabbed) {
                            selectedPieceId = v.pieceId;
                        }
                    }

                    // Advance to the next vehicle in the list
                    v = (Vehicle) vehicles.next(v);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * List node for one piece. gridX/gridY with widthCells/heightCells give its cells and match
     * occupancyGrid; pixelX/pixelY give where it is drawn and lag behind during a move or slide.
     * kind picks the sprite set and spriteIndex the image within it.
     */
    class Vehicle extends ListNode {
        public byte pieceId;
        public short gridX;
        public short gridY;
        public short pixelX;
        public short pixelY;
        public short widthCells;
        public short heightCells;
        public byte kind;
        public byte spriteIndex;
    }
}
