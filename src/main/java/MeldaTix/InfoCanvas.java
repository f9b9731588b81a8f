/*
 * Runs one sliding-vehicle puzzle on a full-screen canvas. A game thread calls tick about every 50
 * ms to advance a phase machine: start message and board slide-in, play, exit slide, score tally,
 * quit message and fade-out. It then repaints. Key presses move a cursor, lock the piece under it
 * and shift that piece one cell at a time in the shared occupancy grid, while tick animates the
 * piece's pixels toward targetPieceX/Y. paint calls drawPieces, which recomputes the selection box
 * and hovered piece that keyPressed reads, so input depends on the last painted frame. Levels
 * chain until finishGame reports the score to the Callback.
 */
package MeldaTix;

import app.effects.Callback;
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
 * Extends the Nokia FullCanvas so drawing covers the whole display, and runs its own loop as a
 * Runnable. All game state sits in instance fields shared by the game thread (run, tick) and the
 * UI thread (keyPressed, paint). Only the pause flag and the thread reference are volatile;
 * movePiece and tick hold this canvas's lock, so a move and its animation never overlap.
 */
public class InfoCanvas extends FullCanvas implements Runnable {

    // <editor-fold defaultstate="collapsed" desc="General">
    private Callback listener; // notified when the game is over

    /**
     * level is a 1-based level number, stored as the 0-based levelIndex; vibrateOn and musicOn are
     * only stored. The grid has to exist before loadLevel fills it. The images have to be loaded
     * first because loadLevel reads messageImages[1] to centre the start message.
     */
    public InfoCanvas(Callback listener, int level, boolean vibrateOn, boolean musicOn) {
        // DEBUG
        System.out.println("Size: " + getWidth() + " x " + getHeight());

        this.levelIndex = level - 1;
        this.vibrateOn = vibrateOn;
        this.musicOn = musicOn;
        this.listener = listener; // save reference for when the game is over
        occupancy = new int[boardWidth][boardHeight]; // initialize 2d grid

        // Resource names are built from the loop index. Digits start at number_0 and the other
        // sets at _1, so carImages[0] comes from car_1. Any exception ends the remaining loads and
        // is printed, and construction still goes on to loadLevel.
        try {  // load digit images and move them to the digitImages[] array
            for (int i = 0; i < NUMBER_IMAGE_COUNT; ++i) {
                digitImages[i] = Image.createImage("/MeldaTix/number_" + i + ".png");
            }

            for (int i = 0; i < CAR_IMAGE_COUNT; ++i) {
                carImages[i] = Image.createImage("/MeldaTix/car_" + (i + 1) + ".png");
            }

            for (int i = 0; i < TRUCK_IMAGE_COUNT; ++i) {
                truckImages[i] = Image.createImage("/MeldaTix/truck_" + (i + 1) + ".png");
            }

            for (int i = 0; i < MESSAGE_IMAGE_COUNT; ++i) {
                messageImages[i] = Image.createImage("/MeldaTix/message_" + (i + 1) + ".png");
            }

            background = Image.createImage("/MeldaTix/game_screen.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Builds the first level's pieces and puts the game in STATE_SETUP; nothing advances until
        // startGame launches the thread.
        loadLevel(levelIndex, levels[levelIndex], false); // create level pieces, initialize board and show start message
    } // end InfoCanvas constructor
    /**
     * Target frame time in milliseconds; run waits out whatever part of it tick, repaint and
     * serviceRepaints did not use.
     */
    private static final int frameDelay = 50; // 20 fps predefined: 1000/20 = 50
    private int ticks = 0;
    private long startTime = 0;
    private long pauseTime = 0;
    /**
     * The run loop continues only while this equals the thread running it. Setting it to null
     * (finishGame) or replacing it (startGame) ends the old loop after its current frame.
     */
    private volatile Thread gameThread = null;
    /**
     * Written from key handling and read by the game thread. While true, run skips tick and tick
     * returns early, so elapsedMs and every animation hold still.
     */
    private volatile boolean paused = false;
    private boolean started = false;
    private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private PageCurl messagePopup = null;
    private PageCurl detailPopup = null;
    private PageCurl totalPopup = null;
    private int boardWidth = 6;
    private int boardHeight = 6;
    /**
     * Per-line phase values for the pause screen's wobble. paint adds 10 to each per frame and
     * wraps it to 0 after 359; the different starting values keep the five lines out of step.
     */
    private int[] pauseOffsets = {0, 25, 50, 125, 150};
    /**
     * boardLeft/boardTop are the board's resting pixel corner, and originX/originY are where it is
     * drawn now, which moves during slides. A piece's pixel position is the origin plus its grid
     * cell times cellSize, for example 6 + 2 * 25 = 56 for column 2.
     */
    private int boardLeft = 6;
    private int boardTop = 54;
    private int originX = boardLeft;
    private int originY = boardTop;
    /**
     * Slide motion in 8-bit fixed point: positions and speeds are pixels times 256, and
     * animateX/animateY shift right by 8 to get whole pixels. The sign of slideAcceleration
     * chooses which of their two update rules applies.
     */
    private int slideVelocity = 0;
    private int slideAcceleration = 0;
    private int slideYFixed = 0;
    private int slideXFixed = 0;
    private int animSteps = 10;
    private int cellSize = 25; // width & height
    private int shadowOffset = 2;
    /**
     * The cursor is a cell-aligned pixel corner. The selection box is either that single cell or,
     * when the cursor lies inside a piece, that piece's whole box as found by drawPieces during
     * the last paint.
     */
    private int cursorX = originX;
    private int cursorY = originY;
    private int selectionX = originX;
    private int selectionY = originY;
    private int selectionWidth = cellSize;
    private int selectionHeight = cellSize;
    /**
     * Pre-move pixel corner and id of the last piece moved. movePiece uses them to spot a move
     * straight back, which cancels both moves from moveCount; -1 means no move yet.
     */
    private int lastX = -1;
    private int lastY = -1;
    private int lastPieceId = -1;
    /**
     * pieceLocked is set by FIRE over a piece. While it is set, arrow keys call movePiece instead
     * of moving the cursor, and drawPieces stops updating hoverPieceId, so the locked piece stays
     * the target.
     */
    private boolean pieceLocked = false;
    protected boolean cursorOverPiece = false;
    /**
     * True from a movePiece that set a target until tick brings the piece onto it. keyPressed
     * ignores arrows while it is set, and the held-key repeat waits for it to clear.
     */
    private boolean pieceMoving = false;
    private int hoverPieceId = -1;
    private boolean keyHeld = false;
    private int lastKeyCode = 0;
    private int targetPieceX = 0;
    private int targetPieceY = 0;
    /**
     * A move animates moveSpeed pixels per tick, so one 25-pixel cell takes 5 ticks. maxMoveSteps
     * caps the ticks before tick snaps the piece onto its target.
     */
    private int maxMoveSteps = 5;
    private int moveSpeed = 5;
    private int moveStep = 0;
    /**
     * Pulse of the locked piece's outline. tick adds or subtracts 0x444444 per tick, so from white
     * it goes 0xBBBBBB, 0x777777 and 0x333333, then clamps at 0 and climbs back until it clamps at
     * 0xFFFFFF.
     */
    private int highlightColor = 0xffffff;
    private int highlightDirection = -1;
    private int highlightStep = 0x444444;

    /**
     * Game loop. While the canvas is shown and not paused it calls tick; it then repaints and
     * waits for that paint to finish through serviceRepaints, so state does not advance mid-paint
     * from this thread. A frame that used 20 ms waits 30 ms more, and one that used 50 ms or
     * longer only yields. started records that the canvas has been shown once, so onHidden fires
     * only after that.
     */
    public void run() {
        Thread thisThread = Thread.currentThread();
        try {

            while (thisThread == gameThread) {
                long startTime = System.currentTimeMillis();
                if (!paused) {
                    if (!isShown()) {
                        if (this.started) {
                            onHidden();
                        }
                    } else {
                        if (!this.started) {
                            this.started = true;
                        }
                        tick();

                    }
                }

                if (isShown()) {
                    repaint();
                    serviceRepaints();
                }

                // Despite its name this holds how long the frame took so far, measured from the
                // local startTime read at the top of this pass, which shadows the field.
                long endTime = System.currentTimeMillis() - startTime;

                if (endTime < frameDelay) {
                    // wait needs this object's monitor, and here it serves as a timed sleep for
                    // the rest of the frame; an interrupt ends the whole loop through the outer
                    // catch.
                    synchronized (this) {
                        wait(frameDelay - endTime);
                    }
                } else {
                    // last frame took longer than 50 ms, give other threads a chance
                    Thread.yield();
                }
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Starts a fresh thread running run. A second call replaces gameThread, which makes any
     * earlier loop fail its identity check and stop after its current frame.
     */
    public synchronized void startGame() {
        gameThread = new Thread(this);
        gameThread.start();
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Ends the game through release, then reports totalScore, the level reached (levelIndex
     * counted from 1, as the level menu counts) and completed to the listener. tick calls it, so
     * it runs on the game thread.
     */
    public synchronized void finishGame() {
        release();
        listener.onGameOver(totalScore, levelIndex + 1, completed);
    }

    /**
     * Ends the loop by clearing gameThread and drops the images and popup; reports nothing. paint
     * copes with those nulls: it falls back to a grey background, skips digits and draws flat
     * boxes for pieces.
     */
    public synchronized void release() {
        gameThread = null;
        messagePopup = null;
        messageImages = null;
        carImages = null;
        truckImages = null;
        digitImages = null;
        background = null;
    }

    /**
     * Pauses the game, as the 0 key does; resume or the 0 key continues it.
     */
    public void pause() {
        paused = true;
    }

    /**
     * Called by run each frame while the canvas is hidden after it has been shown once; it does
     * nothing here.
     */
    public void onHidden() {
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    /**
     * Only clears the flag. Unlike the 0 key it leaves phaseStart as it was, so the next tick
     * measures elapsedMs from the old start.
     */
    public void resume() {
        synchronized (this) {
            paused = false;
        }
    }

    public Canvas getCanvas() {
        return null;
    }

    // </editor-fold>
    // <editor-fold defaultstate="expanded" desc="Levels">
    private final static int TYPE_CAR = 0;

    /**
     * Values of the fifth field in each level entry. Kind 0 appears as the first entry of every
     * level, which makes it piece 1, the one checked at the exit, and it always uses car image 0.
     * Kind 1 takes a random car image after index 0, and kind 2 a random truck image.
     */
    private final static int TYPE_RED_CAR = 1;

    private final static int TYPE_TRUCK = 2;
    /**
     * Divisors for drawNumber: entry k is 10 to the power k, so up to ten digits can be split and
     * the last entry still fits an int.
     */
    private static int[] powersOfTen = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};

    // per piece: x, y, dx, dy, type
    private static final int[][][] levels = {{{2, 2, 2, 1, 0}, {1, 0, 1, 3, 2}, {2, 0, 3, 1, 2}, {4, 1, 1, 2, 1},
            {2, 3, 1, 2, 1}, {3, 3, 2, 1, 1}, {5, 3, 1, 3, 2}, {2, 5, 3, 1, 2}},
            {{2, 2, 2, 1, 0}, {0, 0, 1, 2, 1}, {1, 0, 3, 1, 2}, {4, 0, 2, 1, 1}, {2, 1, 2, 1, 1}, {0, 2, 2, 1, 1},
            {5, 2, 1, 2, 1}, {0, 3, 1, 2, 1}, {1, 3, 1, 3, 2}, {2, 3, 3, 1, 2}, {3, 4, 2, 1, 1}, {5, 4, 1, 2, 1},
            {2, 5, 2, 1, 1}},
            {{2, 2, 2, 1, 0}, {0, 0, 2, 1, 1}, {2, 0, 1, 2, 1}, {3, 0, 3, 1, 2}, {0, 1, 2, 1, 1}, {4, 1, 1, 2, 1},
            {5, 1, 1, 2, 1}, {1, 2, 1, 2, 1}, {3, 3, 1, 2, 1}, {4, 3, 2, 1, 1}, {0, 4, 1, 2, 1}, {1, 4, 2, 1, 1},
            {3, 5, 3, 1, 2}},
            {{0, 2, 2, 1, 0}, {0, 0, 1, 2, 1}, {3, 0, 3, 1, 2}, {3, 1, 3, 1, 2}, {2, 2, 1, 2, 1}, {3, 2, 1, 2, 1},
            {4, 2, 1, 2, 1}, {5, 2, 1, 2, 1}, {0, 3, 2, 1, 1}, {0, 4, 1, 2, 1}, {3, 4, 3, 1, 2}, {3, 5, 3, 1, 2}},
            {{1, 2, 2, 1, 0}, {0, 0, 1, 2, 1}, {1, 1, 2, 1, 1}, {3, 1, 3, 1, 2}, {0, 2, 1, 2, 1}, {4, 2, 1, 3, 2},
            {5, 2, 1, 2, 1}, {0, 4, 2, 1, 1}, {2, 4, 1, 2, 1}, {5, 4, 1, 2, 1}, {3, 5, 2, 1, 1}},
            {{0, 2, 2, 1, 0}, {2, 0, 3, 1, 2}, {2, 1, 2, 1, 1}, {4, 1, 2, 1, 1}, {2, 2, 1, 2, 1}, {3, 2, 1, 2, 1},
            {4, 2, 1, 2, 1}, {5, 2, 1, 2, 1}, {0, 3, 2, 1, 1}, {2, 4, 2, 1, 1}, {4, 4, 2, 1, 1}, {2, 5, 3, 1, 2}},
            {{2, 2, 2, 1, 0}, {2, 0, 1, 2, 1}, {3, 0, 1, 2, 1}, {4, 0, 2, 1, 1}, {5, 1, 1, 2, 1}, {1, 2, 1, 2, 1},
            {4, 2, 1, 2, 1}, {0, 3, 1, 3, 2}, {2, 3, 1, 2, 1}, {3, 4, 3, 1, 2}},
            {{2, 2, 2, 1, 0}, {2, 0, 1, 2, 1}, {3, 0, 2, 1, 1}, {5, 0, 1, 3, 2}, {0, 1, 2, 1, 1}, {4, 1, 1, 2, 1},
            {0, 3, 1, 3, 2}, {1, 3, 2, 1, 1}, {3, 3, 1, 2, 1}, {4, 3, 2, 1, 1}, {1, 4, 1, 2, 1}, {4, 4, 1, 2, 1},
            {2, 5, 2, 1, 1}},
            {{2, 2, 2, 1, 0}, {2, 0, 1, 2, 1}, {4, 0, 2, 1, 1}, {3, 1, 2, 1, 1}, {5, 1, 1, 3, 2}, {0, 2, 1, 2, 1},
            {4, 2, 1, 2, 1}, {1, 3, 2, 1, 1}, {4, 4, 1, 2, 1}, {0, 5, 2, 1, 1}},
            {{2, 2, 2, 1, 0}, {2, 0, 1, 2, 1}, {3, 0, 3, 1, 2}, {3, 1, 2, 1, 1}, {5, 1, 1, 2, 1}, {1, 2, 1, 2, 1},
            {4, 2, 1, 2, 1}, {2, 3, 2, 1, 1}, {5, 3, 1, 3, 2}, {2, 4, 1, 2, 1}, {3, 4, 2, 1, 1}, {3, 5, 2, 1, 1}},
            {{2, 2, 2, 1, 0}, {0, 0, 1, 2, 1}, {1, 0, 2, 1, 1}, {3, 0, 3, 1, 2}, {3, 1, 2, 1, 1}, {5, 1, 1, 3, 2},
            {0, 2, 2, 1, 1}, {1, 3, 3, 1, 2}, {2, 4, 1, 2, 1}, {3, 4, 3, 1, 2}},
            {{0, 2, 2, 1, 0}, {0, 0, 1, 2, 1}, {3, 0, 2, 1, 1}, {5, 0, 1, 3, 2}, {1, 1, 2, 1, 1}, {3, 1, 1, 2, 1},
            {0, 3, 1, 2, 1}, {2, 3, 1, 3, 2}, {3, 3, 3, 1, 2}, {0, 5, 2, 1, 1}, {4, 5, 2, 1, 1}},
            {{0, 2, 2, 1, 0}, {3, 0, 1, 2, 1}, {5, 0, 1, 2, 1}, {2, 1, 1, 2, 1}, {4, 1, 1, 2, 1}, {3, 2, 1, 2, 1},
            {5, 2, 1, 2, 1}, {0, 3, 1, 2, 1}, {1, 3, 2, 1, 1}, {2, 4, 1, 2, 1}, {4, 4, 2, 1, 1}},
            {{1, 2, 2, 1, 0}, {2, 0, 3, 1, 2}, {5, 0, 1, 3, 2}, {3, 2, 1, 3, 2}, {4, 2, 1, 2, 1}, {0, 3, 1, 2, 1},
            {1, 4, 1, 2, 1}, {4, 4, 2, 1, 1}, {2, 5, 3, 1, 2}},
            {{3, 2, 2, 1, 0}, {3, 0, 2, 1, 1}, {5, 0, 1, 3, 2}, {1, 1, 2, 1, 1}, {2, 2, 1, 2, 1}, {0, 3, 1, 3, 2},
            {3, 3, 1, 3, 2}, {4, 3, 2, 1, 1}, {1, 4, 2, 1, 1}},
            {{0, 2, 2, 1, 0}, {2, 0, 2, 1, 1}, {3, 1, 1, 2, 1}, {4, 1, 2, 1, 1}, {4, 2, 1, 3, 2}, {5, 2, 1, 2, 1},
            {0, 3, 2, 1, 1}, {2, 3, 1, 2, 1}, {1, 4, 1, 2, 1}, {5, 4, 1, 2, 1}, {2, 5, 3, 1, 2}},
            {{0, 2, 2, 1, 0}, {0, 0, 3, 1, 2}, {5, 0, 1, 3, 2}, {0, 1, 2, 1, 1}, {3, 1, 1, 2, 1}, {2, 3, 1, 3, 2},
            {3, 3, 2, 1, 1}, {0, 4, 1, 2, 1}, {1, 4, 1, 2, 1}, {3, 4, 1, 2, 1}, {4, 5, 2, 1, 1}},
            {{1, 2, 2, 1, 0}, {0, 0, 2, 1, 1}, {2, 0, 1, 2, 1}, {3, 0, 1, 3, 2}, {0, 1, 1, 3, 2}, {1, 3, 3, 1, 2},
            {0, 5, 2, 1, 1}, {3, 5, 2, 1, 1}},
            {{1, 2, 2, 1, 0}, {0, 0, 2, 1, 1}, {5, 0, 1, 3, 2}, {4, 1, 1, 3, 2}, {3, 3, 1, 3, 2}, {0, 4, 1, 2, 1},
            {1, 4, 1, 2, 1}, {4, 4, 2, 1, 1}, {4, 5, 2, 1, 1}},
            {{1, 2, 2, 1, 0}, {2, 0, 1, 2, 1}, {3, 0, 1, 3, 2}, {4, 0, 2, 1, 1}, {5, 1, 1, 2, 1}, {4, 2, 1, 2, 1},
            {0, 3, 3, 1, 2}, {0, 4, 1, 2, 1}, {2, 4, 2, 1, 1}, {4, 4, 2, 1, 1}, {2, 5, 3, 1, 2}},
            {{2, 2, 2, 1, 0}, {3, 0, 2, 1, 1}, {5, 0, 1, 2, 1}, {0, 1, 1, 2, 1}, {1, 1, 1, 3, 2}, {2, 1, 2, 1, 1},
            {4, 1, 1, 3, 2}, {5, 2, 1, 2, 1}, {2, 3, 1, 2, 1}, {3, 3, 1, 2, 1}, {4, 4, 2, 1, 1}, {3, 5, 2, 1, 1}},
            {{1, 2, 2, 1, 0}, {2, 0, 1, 2, 1}, {3, 0, 3, 1, 2}, {0, 1, 2, 1, 1}, {4, 1, 1, 2, 1}, {0, 2, 1, 3, 2},
            {3, 2, 1, 3, 2}, {5, 2, 1, 3, 2}, {1, 3, 2, 1, 1}, {4, 4, 1, 2, 1}, {0, 5, 2, 1, 1}},
            {{0, 2, 2, 1, 0}, {5, 0, 1, 3, 2}, {4, 2, 1, 2, 1}, {2, 3, 1, 3, 2}, {3, 3, 1, 3, 2}, {0, 4, 1, 2, 1},
            {4, 4, 2, 1, 1}},
            {{0, 2, 2, 1, 0}, {0, 0, 1, 2, 1}, {2, 0, 1, 2, 1}, {3, 0, 3, 1, 2}, {4, 2, 1, 3, 2}, {5, 2, 1, 2, 1},
            {0, 3, 2, 1, 1}, {3, 3, 1, 2, 1}, {1, 4, 1, 2, 1}, {5, 4, 1, 2, 1}, {2, 5, 3, 1, 2}},
            {{1, 2, 2, 1, 0}, {0, 0, 1, 3, 2}, {2, 0, 2, 1, 1}, {4, 0, 1, 3, 2}, {5, 0, 1, 2, 1}, {3, 1, 1, 2, 1},
            {0, 3, 2, 1, 1}, {3, 3, 1, 2, 1}, {1, 4, 1, 2, 1}, {4, 4, 2, 1, 1}, {4, 5, 2, 1, 1}},
            {{2, 2, 2, 1, 0}, {0, 0, 1, 3, 2}, {3, 0, 1, 2, 1}, {4, 0, 2, 1, 1}, {1, 1, 2, 1, 1}, {4, 1, 1, 3, 2},
            {5, 2, 1, 2, 1}, {1, 3, 2, 1, 1}, {2, 4, 1, 2, 1}, {3, 4, 3, 1, 2}},
            {{0, 2, 2, 1, 0}, {0, 0, 1, 2, 1}, {3, 0, 1, 2, 1}, {4, 0, 2, 1, 1}, {2, 2, 1, 2, 1}, {3, 2, 1, 2, 1},
            {5, 2, 1, 3, 2}, {0, 3, 2, 1, 1}, {1, 4, 1, 2, 1}, {2, 4, 2, 1, 1}, {4, 4, 1, 2, 1}},
            {{1, 2, 2, 1, 0}, {1, 0, 1, 2, 1}, {3, 0, 2, 1, 1}, {0, 1, 1, 2, 1}, {2, 1, 2, 1, 1}, {4, 1, 1, 2, 1},
            {5, 1, 1, 2, 1}, {3, 2, 1, 3, 2}, {0, 3, 2, 1, 1}, {2, 3, 1, 2, 1}, {1, 4, 1, 2, 1}, {3, 5, 3, 1, 2}},
            {{0, 2, 2, 1, 0}, {1, 0, 1, 2, 1}, {3, 0, 2, 1, 1}, {5, 0, 1, 3, 2}, {2, 1, 1, 3, 2}, {0, 3, 1, 2, 1},
            {3, 3, 1, 3, 2}, {1, 4, 2, 1, 1}, {4, 5, 2, 1, 1}},
            {{1, 2, 2, 1, 0}, {0, 0, 2, 1, 1}, {2, 0, 2, 1, 1}, {5, 0, 1, 2, 1}, {0, 1, 3, 1, 2}, {3, 1, 1, 2, 1},
            {4, 1, 1, 3, 2}, {0, 2, 1, 3, 2}, {5, 2, 1, 2, 1}, {2, 3, 1, 2, 1}, {3, 4, 3, 1, 2}, {0, 5, 3, 1, 2}},
            {{0, 2, 2, 1, 0}, {0, 0, 1, 2, 1}, {1, 0, 3, 1, 2}, {4, 0, 1, 2, 1}, {2, 1, 1, 2, 1}, {5, 1, 1, 2, 1},
            {4, 2, 1, 2, 1}, {0, 3, 2, 1, 1}, {1, 4, 1, 2, 1}, {2, 4, 2, 1, 1}},
            {{1, 2, 2, 1, 0}, {0, 0, 1, 3, 2}, {2, 0, 2, 1, 1}, {1, 1, 2, 1, 1}, {3, 1, 1, 3, 2}, {5, 1, 1, 3, 2},
            {4, 2, 1, 2, 1}, {0, 3, 2, 1, 1}, {2, 3, 1, 2, 1}, {3, 4, 2, 1, 1}, {0, 5, 2, 1, 1}},
            {{2, 2, 2, 1, 0}, {0, 0, 2, 1, 1}, {2, 0, 1, 2, 1}, {4, 1, 2, 1, 1}, {0, 2, 1, 2, 1}, {1, 2, 1, 2, 1},
            {4, 2, 1, 2, 1}, {5, 2, 1, 2, 1}, {2, 3, 2, 1, 1}, {2, 4, 1, 2, 1}, {4, 4, 2, 1, 1}, {0, 5, 2, 1, 1}},
            {{0, 2, 2, 1, 0}, {0, 0, 2, 1, 1}, {4, 0, 1, 3, 2}, {2, 1, 1, 3, 2}, {3, 2, 1, 2, 1}, {1, 4, 1, 2, 1},
            {4, 4, 2, 1, 1}, {3, 5, 2, 1, 1}},
            {{0, 2, 2, 1, 0}, {2, 0, 1, 3, 2}, {3, 0, 2, 1, 1}, {5, 0, 1, 3, 2}, {0, 3, 1, 2, 1}, {1, 3, 2, 1, 1},
            {3, 3, 1, 3, 2}, {4, 4, 2, 1, 1}},
            {{1, 2, 2, 1, 0}, {0, 0, 1, 2, 1}, {2, 0, 3, 1, 2}, {5, 0, 1, 2, 1}, {1, 1, 3, 1, 2}, {4, 1, 1, 3, 2},
            {5, 2, 1, 2, 1}, {1, 3, 1, 2, 1}, {2, 3, 2, 1, 1}, {2, 4, 1, 2, 1}, {3, 4, 2, 1, 1}, {3, 5, 3, 1, 2}},
            {{0, 2, 2, 1, 0}, {0, 0, 2, 1, 1}, {3, 0, 2, 1, 1}, {2, 1, 1, 2, 1}, {5, 1, 1, 3, 2}, {3, 2, 1, 3, 2},
            {4, 2, 1, 2, 1}, {1, 3, 1, 2, 1}, {0, 4, 1, 2, 1}, {4, 4, 2, 1, 1}, {4, 5, 2, 1, 1}},
            {{2, 2, 2, 1, 0}, {0, 0, 3, 1, 2}, {4, 0, 1, 3, 2}, {0, 1, 1, 2, 1}, {1, 1, 2, 1, 1}, {5, 2, 1, 2, 1},
            {0, 3, 3, 1, 2}, {3, 3, 1, 3, 2}, {2, 4, 1, 2, 1}, {4, 4, 2, 1, 1}},
            {{1, 2, 2, 1, 0}, {2, 0, 2, 1, 1}, {4, 0, 1, 3, 2}, {0, 1, 1, 2, 1}, {1, 1, 2, 1, 1}, {3, 1, 1, 2, 1},
            {5, 1, 1, 3, 2}, {2, 3, 1, 2, 1}, {3, 3, 1, 2, 1}, {0, 4, 1, 2, 1}, {4, 4, 2, 1, 1}, {1, 5, 2, 1, 1},
            {3, 5, 2, 1, 1}},
            {{0, 2, 2, 1, 0}, {0, 0, 1, 2, 1}, {2, 0, 1, 2, 1}, {3, 2, 1, 3, 2}, {4, 2, 1, 3, 2}, {5, 2, 1, 3, 2},
            {0, 3, 2, 1, 1}, {1, 4, 1, 2, 1}, {2, 5, 2, 1, 1}},
            {{0, 2, 2, 1, 0}, {3, 2, 1, 3, 2}, {5, 2, 1, 3, 2}, {0, 3, 2, 1, 1}, {4, 3, 1, 3, 2}, {1, 4, 1, 2, 1},
            {2, 5, 2, 1, 1}},
            {{2, 2, 2, 1, 0}, {2, 0, 1, 2, 1}, {3, 0, 2, 1, 1}, {4, 1, 1, 2, 1}, {1, 2, 1, 2, 1}, {2, 3, 2, 1, 1},
            {4, 3, 1, 2, 1}, {1, 4, 3, 1, 2}},
            {{0, 2, 2, 1, 0}, {2, 0, 2, 1, 1}, {4, 0, 1, 2, 1}, {5, 0, 1, 3, 2}, {2, 1, 1, 3, 2}, {4, 2, 1, 2, 1},
            {0, 3, 2, 1, 1}, {3, 3, 1, 3, 2}, {0, 4, 1, 2, 1}, {1, 5, 2, 1, 1}},
            {{1, 2, 2, 1, 0}, {2, 0, 1, 2, 1}, {3, 0, 3, 1, 2}, {0, 1, 1, 3, 2}, {3, 1, 1, 3, 2}, {5, 1, 1, 2, 1},
            {4, 2, 1, 3, 2}, {1, 4, 1, 2, 1}, {2, 4, 2, 1, 1}, {5, 4, 1, 2, 1}},
            {{0, 2, 2, 1, 0}, {1, 0, 3, 1, 2}, {5, 0, 1, 2, 1}, {0, 1, 3, 1, 2}, {3, 1, 1, 3, 2}, {4, 1, 1, 3, 2},
            {0, 3, 1, 2, 1}, {1, 3, 2, 1, 1}, {5, 3, 1, 2, 1}, {2, 4, 1, 2, 1}, {3, 4, 2, 1, 1}, {0, 5, 2, 1, 1}},
            {{0, 2, 2, 1, 0}, {0, 0, 1, 2, 1}, {2, 0, 2, 1, 1}, {4, 0, 2, 1, 1}, {2, 1, 1, 2, 1}, {3, 1, 1, 3, 2},
            {4, 1, 2, 1, 1}, {4, 2, 1, 3, 2}, {5, 2, 1, 3, 2}, {0, 3, 2, 1, 1}, {1, 4, 3, 1, 2}, {2, 5, 2, 1, 1}},
            {{0, 2, 2, 1, 0}, {0, 0, 3, 1, 2}, {4, 0, 1, 2, 1}, {1, 1, 2, 1, 1}, {3, 1, 1, 2, 1}, {2, 2, 1, 2, 1},
            {5, 2, 1, 2, 1}, {0, 3, 1, 2, 1}, {3, 3, 2, 1, 1}, {1, 4, 2, 1, 1}, {3, 4, 2, 1, 1}, {5, 4, 1, 2, 1},
            {0, 5, 2, 1, 1}, {2, 5, 3, 1, 2}},
            {{1, 2, 2, 1, 0}, {0, 0, 2, 1, 1}, {2, 0, 1, 2, 1}, {3, 0, 1, 2, 1}, {4, 0, 1, 3, 2}, {5, 0, 1, 2, 1},
            {3, 2, 1, 2, 1}, {1, 3, 1, 2, 1}, {2, 3, 1, 2, 1}, {4, 3, 2, 1, 1}, {0, 4, 1, 2, 1}, {4, 4, 2, 1, 1},
            {1, 5, 2, 1, 1}, {4, 5, 2, 1, 1}},
            {{0, 2, 2, 1, 0}, {4, 0, 1, 3, 2}, {2, 1, 1, 3, 2}, {5, 1, 1, 3, 2}, {3, 2, 1, 3, 2}, {0, 3, 2, 1, 1},
            {1, 4, 1, 2, 1}, {3, 5, 2, 1, 1}},
            {{1, 2, 2, 1, 0}, {0, 0, 1, 3, 2}, {1, 0, 2, 1, 1}, {3, 0, 1, 3, 2}, {2, 3, 1, 2, 1}, {3, 3, 3, 1, 2},
            {5, 4, 1, 2, 1}, {2, 5, 3, 1, 2}}};
    // par move count for each level
    private final static int[] parMoves = {
        5, 8, 13, 15, 16, 17, 18, 19, 19, 20,
        20, 21, 21, 23, 23, 23, 25, 26, 26, 27,
        27, 27, 27, 30, 30, 31, 31, 31, 31, 32,
        32, 33, 34, 34, 37, 37, 37, 38, 38, 39,
        40, 44, 44, 45, 47, 48, 49, 50, 53, 56
    };

    // <editor-fold defaultstate="collapsed" desc="Images">
    private static final int CAR_IMAGE_COUNT = 22;
    private static final int TRUCK_IMAGE_COUNT = 8;
    private static final int MESSAGE_IMAGE_COUNT = 5;
    private static final int NUMBER_IMAGE_COUNT = 10;
    // Images
    // messages
    private Image[] messageImages = new Image[MESSAGE_IMAGE_COUNT];
    // vehicles
    private Image[] carImages = new Image[CAR_IMAGE_COUNT];
    private Image[] truckImages = new Image[TRUCK_IMAGE_COUNT];
    // digits
    private Image[] digitImages = new Image[NUMBER_IMAGE_COUNT];
    // background
    private Image background = null;
    private boolean vibrateOn = false; // setting passed in by the caller
    private boolean musicOn = false; // setting passed in by the caller
    private int selectedIndex = -1;

    protected void pointerDragged(int x, int y) {
    }

    protected void pointerPressed(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
    }
    // </editor-fold>
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Pieces">
    private NodeList pieceList;
    /**
     * occupancy[x][y] holds the id of the piece covering column x, row y, or 0 when empty. Ids are
     * 1 plus the piece's index in the level table, so the exit piece is always 1, and
     * startExitSlide tests occupancy[boardWidth - 1][2] for it.
     */
    private int[][] occupancy; // piece id per board cell, 0 = empty
    /**
     * Counts ticks since the last reset. Phases reset it to time slides (animSteps ticks), score
     * tallies (countTicks), the score fade (20 ticks) and the final fade (30 ticks). The exit
     * slide also uses its square as the exit piece's extra x offset.
     */
    private int tickCount;
    /**
     * Set when a board slide starts. paint draws pieces in the setup, slide and quit phases only
     * while it is true, and STATE_CLEAR animates only while it is true.
     */
    private boolean sliding = false;

    /**
     * One vehicle. gridX/gridY and lengthX/lengthY place it on the board in cells. pixelX/pixelY
     * are where it is drawn and lag the grid values while a move animates. kind comes from the
     * level table, and imageIndex selects within carImages or truckImages by that kind.
     */
    class Piece extends ListNode {

        public int pieceId;
        public int gridX;
        public int gridY;
        public int pixelX;
        public int pixelY;
        public int lengthX;
        public int lengthY;
        public int kind;
        public int imageIndex;
    }
    // </editor-fold>

    // <editor-fold defaultstate="expanded" desc="Key Input (game logic)">
    // <editor-fold defaultstate="collapsed" desc="Game phases">
    private final static int STATE_SETUP = 0;
    private final static int STATE_PLAY = 1;
    private final static int STATE_SLIDE = 2;
    private final static int STATE_SCORE = 3;
    private final static int STATE_CLEAR = 4;
    private final static int STATE_END = 5;
    // phases: 0 start message and board slide-in, 1 gameplay, 2 exit slide, 3 score tally, 4 quit message, 5 final fade out
    private int phase = STATE_SETUP;
    /**
     * Step within STATE_SLIDE and STATE_SCORE; it is reset to 0 as each of those phases begins.
     */
    private int subPhase = 0;
    // </editor-fold>

    private int backgroundColor = 0xD0D0D0;
    /**
     * The alpha sits in the top byte of this value. STATE_END adds 0x11 to that byte each tick,
     * and paint combines it with RGB 0xFFFFFF for the full-screen fill.
     */
    private int fadeArgb = 0x10000000;    // fades the screen to white during phase 5

    private boolean completed = false;
    private int levelIndex = 0;
    /**
     * During play elapsedMs is always now minus phaseStart. Pausing and restarting therefore move
     * phaseStart back by elapsedMs instead of changing elapsedMs itself.
     */
    private long phaseStart = 0; // time the current play session started (ms)
    private long elapsedMs = 0;
    private long frameStart = 0;
    /**
     * Set by loadLevel when the level is restarted from the pause menu. The end of the slide-in
     * then keeps elapsedMs instead of starting the clock from zero.
     */
    private boolean resumed = false;

    /**
     * levelScore and any bonus go into totalScore at once when the exit slide ends.
     * scoreRemaining, bonusRemaining and displayedTotal are only the animated figures drawn in
     * STATE_SCORE, moved by scoreStep per tick over countTicks ticks.
     */
    private int moveCount = 0;
    private int levelScore = 0;
    private int scoreRemaining = 0;
    private int countTicks = 40;
    private int scoreStep = 0;
    private int bonusRemaining = 0;
    private int totalScore = 0;
    private int displayedTotal = 0;
    /**
     * Layout is fixed for a 176 by 208 screen; messageY works out to (208 - 25) / 2 = 91.
     */
    private int screenWidth = 176;
    private int screenHeight = 208;
    private int messageY = (screenHeight - 25) / 2;
    private int popupMargin = 10;
    private int popupDuration = 12;
    private boolean finished = false;

    /**
     * Tries to shift the hovered piece one cell in direction, along its long axis only: a piece
     * with lengthY > 1 ignores LEFT/RIGHT, and one with lengthX > 1 ignores UP/DOWN. It checks the
     * cell just past the leading edge in occupancy, then updates gridX/gridY and moveCount at
     * once. It sets targetPieceX/Y for tick to animate toward and rewrites the piece's cells in
     * occupancy.
     */
    private synchronized void movePiece(int direction) {
        int amountMoved = 0;
        boolean movePiece = false;

        // Does nothing while another move animates or no piece is hovered. Setting the flag first
        // blocks a second call until the final assignment below settles it.
        if (hoverPieceId != -1 && !pieceMoving) {
            pieceMoving = true; // reset below if no piece is moved

            Piece piece;
            for (piece = (Piece) pieceList.first(); piece != null; piece = (Piece) pieceList.next(piece)) {
                // Read before any change, so the occupancy checks below use the piece's position
                // before this move.
                int gridX = piece.gridX; // local values to make the rest of this method easier to follow
                int gridY = piece.gridY;
                boolean compressed = false;
                if (piece.pieceId == hoverPieceId) {
                    int newX = piece.pixelX;
                    int newY = piece.pixelY;

                    if (direction == Canvas.UP || direction == Canvas.DOWN) {
                        if (piece.lengthY > 1) {
                            // At the top edge gridY - 1 is -1, and at the bottom gridY + lengthY
                            // is 6. That array access throws before movePiece is set, so the catch
                            // turns an off-board move into no move at all.
                            try {
                                if (direction == Canvas.UP) {
                                    // move piece up?
                                    if ((occupancy[gridX][gridY - 1] == 0) && ((newY - cellSize) >= originY)) {
                                        newY -= cellSize;
                                        piece.gridY -= 1;
                                        compressed = true;
                                        ++moveCount;
                                    }
                                    // move piece down?
                                } else if (occupancy[gridX][gridY + piece.lengthY] == 0) {
                                    if ((newY + cellSize) <= (originY + boardHeight * cellSize)) {
                                        newY += cellSize;
                                        piece.gridY += 1;
                                        compressed = true;
                                        ++moveCount;
                                    }
                                }

                                // Also reached when the neighbouring cell is occupied. newY is
                                // then unchanged, the target equals the current position, and tick
                                // ends the move on its first step.
                                movePiece = true; // something was moved
                                targetPieceY = newY; // update pieces target y pixel coord
                                targetPieceX = piece.pixelX; // keep the x pixel coord the same
                            } catch (Exception e) {
                                // trying to move outside game area
                            }
                        }
                    } else if (direction == Canvas.LEFT || direction == Canvas.RIGHT) {
                        if (piece.lengthX > 1) {
                            try {
                                if (direction == Canvas.LEFT) {
                                    // move piece left?
                                    if ((occupancy[gridX - 1][gridY] == 0) && ((newX - cellSize) >= originX)) {
                                        newX -= cellSize;
                                        piece.gridX -= 1;
                                        compressed = true;
                                        ++moveCount;
                                    }
                                } // end if LEFT
                                else if (occupancy[gridX + piece.lengthX][gridY] == 0) {
                                    // move piece right?
                                    if ((newX + cellSize) <= ((originY + boardWidth * cellSize))) {
                                        newX += cellSize;
                                        piece.gridX += 1;
                                        ++moveCount;
                                        compressed = true;
                                    }
                                }

                                movePiece = true;
                                targetPieceX = newX; // update pieces target x pixel coord
                                targetPieceY = piece.pixelY;
                            } catch (Exception e) {
                                // trying to move outside game area
                            }
                        }
                    } // end else if (direction == LEFT || direction == RIGHT)

                    // a piece was moved
                    if (compressed) {
                        // moving the same piece straight back to where it was takes back both moves
                        if ((newY != lastY) || (newX != lastX) || (piece.pieceId != lastPieceId)) {
                            // this is not the undo move
                            lastY = piece.pixelY;
                            // piece.pixelX/pixelY still hold the position before this move, since
                            // only the target changed, so these record where the piece came from.
                            // Example: moving a piece from y 79 to 104 stores lastY 79. Moving it
                            // straight back gives newY 79, equal to lastY, and the else branch
                            // removes both moves.
                            lastX = piece.pixelX;
                            lastPieceId = piece.pieceId;
                        } else {
                            // this move undoes the previous one
                            moveCount -= 2;
                        }
                    } // end if compressed

                    // move cursor with the piece
                    cursorX = newX;
                    // The cursor jumps to the target corner before the animation ends, so it lies
                    // inside the piece's box once the piece arrives.
                    cursorY = newY;

                    // clear old piece's spot from occupancy grid
                    int i, j;
                    // Clearing every cell that holds this id and then refilling from the updated
                    // gridX/gridY keeps occupancy right for pieces of any length. When nothing
                    // moved it simply rewrites the same cells.
                    for (i = 0; i < boardWidth; ++i) {
                        for (j = 0; j < boardHeight; ++j) {
                            if (occupancy[i][j] == piece.pieceId) {
                                occupancy[i][j] = 0;
                            }
                        }
                    }

                    // occupy new piece's spot on the occupancy grid
                    for (i = 0; i < piece.lengthX; ++i) {
                        for (j = 0; j < piece.lengthY; ++j) {
                            occupancy[piece.gridX + i][piece.gridY + j] = piece.pieceId;
                        }
                    }
                } // end if we found the piece to move

            } // end for each piece
        } // end if a piece has been cursored over

        // Also false when the hovered id matched no piece or the direction ran across the piece's
        // axis; that releases the flag set above so input is accepted again.
        pieceMoving = movePiece; // flag that the piece is being moved
    } // end private void movePiece(int direction)

    /**
     * Fires when no move is animating and piece 1 covers the rightmost cell of row 2. It prepares
     * the leftward board slide: slideAcceleration becomes ((6 * 25 / 10) * 4 / 5) << 8 = 12 << 8 =
     * 3072, and slideXFixed starts at boardLeft << 8 = 1536 with zero velocity. tickCount is reset
     * because STATE_SLIDE ends the slide after animSteps ticks.
     */
    private boolean startExitSlide() { // the first piece has reached the exit on the right side of the board
        if (!pieceMoving && occupancy[boardWidth - 1][2] == 1) {
            // decide how far to slide the board
            slideAcceleration = (Math.abs(0 - (boardWidth * cellSize)) / (animSteps)) * 4 / (animSteps / 2) << 8;
            slideVelocity = 0;
            slideXFixed = boardLeft << 8;
            int i;
            for (i = 0; i < animSteps; ++i) {
                slideVelocity += slideAcceleration;
                slideXFixed -= slideVelocity;
            }

            // start sliding
            slideVelocity = 0;
            slideXFixed = boardLeft << 8;
            sliding = true;
            tickCount = 0;

            // can start sliding
            return true;
        }

        // cant slide right
        return false;
    }

    /**
     * Runs on the UI thread and also from tick for the held-key repeat. Arrow keys either move the
     * locked piece or step the cursor; 0, 1 and 5 drive the pause menu; FIRE locks or releases a
     * piece or ends a score tally early. Cursor steps read selectionX/Y/Width/Height as drawPieces
     * last set them, so the cursor jumps past the whole piece it is on.
     */
    protected void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        int gameAction = getGameAction(keyCode);
        // move piece?

        if (!pieceMoving && !paused) {
            switch (gameAction) {
                case UP:
                    if (pieceLocked && !pieceMoving) {
                        movePiece(UP);
                    } else {
                        // Subtracting the cursor's offset inside the selection plus one cell puts
                        // the cursor one cell above the selection's top. Example: a piece box at y
                        // 79, 50 high, with the cursor at 104 gives 104 - (25 + 25) = 54, the row
                        // above.
                        cursorY -= cellSize + (cursorY - selectionY);
                    }
                    break;
                case DOWN:
                    if (pieceLocked && !pieceMoving) {
                        movePiece(DOWN);
                    } else {
                        // Adding the selection height minus the offset lands just below the box:
                        // with the same piece, 104 + 50 - 25 = 129.
                        cursorY += selectionHeight - (cursorY - selectionY);
                    }
                    break;
                case LEFT:
                    if (pieceLocked && !pieceMoving) {
                        movePiece(LEFT);
                    } else {
                        cursorX -= cellSize + (cursorX - selectionX);
                    }
                    break;
                case RIGHT:
                    if (pieceLocked && !pieceMoving) {
                        movePiece(RIGHT);
                    } else {
                        cursorX += selectionWidth - (cursorX - selectionX);
                    }
                    break;
                default:
                    break;
            } // end switch(gameAction)
            // Marks a key as held so tick repeats lastKeyCode every 5 ticks until keyReleased or
            // FIRE clears it. It is set for every key reaching this point, not only arrows.
            keyHeld = true;
        } // end if any move action
        switch (keyCode) {
            case KEY_NUM0:          // (0) toggle pause
                // Pause toggles only during play. On resume phaseStart is moved back by the
                // elapsed time so the paused span is not counted: 30000 ms elapsed at the pause
                // and a resume at time T give phaseStart T - 30000.
                if (phase == STATE_PLAY) {
                    if (paused) {
                        phaseStart = System.currentTimeMillis() - elapsedMs;
                        paused = false;
                    } else {
                        paused = true;
                    }
                }
                break;
            case KEY_NUM1:          // (1) quit
                // Quit and restart work only from the pause screen. Quit jumps to STATE_CLEAR
                // without setting up a slide; tickCount is already past animSteps by then, so that
                // phase goes straight to its quit message.
                if (paused) {
                    phase = STATE_CLEAR;
                    paused = false; // un-pause immediately
                }
                break;
            case KEY_NUM5:          // (5) restart the level
                if (paused) {
                    // Restart reloads the same level with resume true, so after the slide-in the
                    // clock continues from elapsedMs instead of restarting.
                    loadLevel(levelIndex, levels[levelIndex], true);
                    paused = false;  // un-pause immediately
                }
                break;
            default:
                break;

        } // end switch keycode

        // if not paused
        if (!paused) {
            // select OK?
            switch (gameAction) {
                case FIRE:
                    // Setting tickCount past every limit makes the current tally step finish on
                    // the next tick. In the shrink step, which waits for tickCount > 20, the
                    // popups are replaced at once.
                    if (phase == STATE_SCORE) {   // end scoring early
                        tickCount = 9999;
                    } else {
                        // lock the highlighted piece?
                        if (cursorOverPiece && !pieceLocked) {
                            // Locking over a piece restarts the outline pulse from white. The else
                            // branch unlocks when FIRE is pressed away from a piece or on an
                            // already locked one, unless a move is animating.
                            pieceLocked = true;
                            highlightColor = 0xFFFFFF;
                        } // end if - lock piece
                        else if (!pieceMoving) {
                            pieceLocked = false;
                        }
                    } // end else later states

                    keyHeld = false; // not holding down the key
                    break;
                default:
                    break;
            }   // end switch(gameAction)
        } // end if not paused

        // keep the cursor within the board's confines
        if (cursorX < originX) {
            // The cursor corner is kept between originX and originX + 5 * 25 = originX + 125, the
            // last column. This also catches cursor jumps past the board edge after skipping a
            // wide piece.
            cursorX = originX;
        } else if (cursorX >= originX + (cellSize * (boardWidth - 1))) {
            cursorX = originX + (cellSize * (boardWidth - 1));
        }

        if (cursorY < originY) {
            cursorY = originY;
        } else if (cursorY >= originY + (cellSize * (boardHeight - 1))) {
            cursorY = originY + (cellSize * (boardHeight - 1));
        }
    } // end protected void keyPressed(int keyCode)

    protected void keyRepeated(int keyCode) {
    }

    /**
     * Stops tick's repeat of the held key.
     */
    protected void keyReleased(int keyCode) {
        keyHeld = false;
    }
    // </editor-fold>

    // <editor-fold defaultstate="expanded" desc="Internal Methods">
    // <editor-fold defaultstate="collapsed" desc="Level Creation methods">
    public void loadLevel(int seed, int[][] levelData, boolean resume) {
        // Rebuilds the board from levelData. It clears occupancy, resets cursor, move, undo and
        // slide state, creates one Piece per entry and marks its cells, then queues the start
        // message and returns to STATE_SETUP. seed is the level index and is given to MathUtil
        // before the image picks.
        int i, j, k;

        for (i = 0; i < boardWidth; ++i) {
            for (j = 0; j < boardHeight; ++j) {
                occupancy[i][j] = 0;
            }
        }

        // cursor defaults
        this.moveCount = 0;
        this.targetPieceX = 0;
        this.targetPieceY = 0;
        this.moveStep = 0;
        pieceMoving = false;
        cursorOverPiece = false;
        pieceLocked = false;

        // resume?
        this.resumed = resume;

        // reset the board position
        this.originX = boardLeft;
        // originX/originY go back to the resting corner because slides in the previous level moved
        // them. The fixed-point slide values stay 0 until the slide-in sets them.
        this.originY = boardTop;
        this.slideVelocity = 0;
        this.slideAcceleration = 0;
        this.slideYFixed = 0;
        this.slideXFixed = 0;

        cursorX = originX;
        cursorY = originY;
        lastX = -1;
        lastY = -1;
        lastPieceId = -1;

        this.pieceList = null;
        // A new list replaces the old pieces entirely, and ids restart at 1.
        this.pieceList = new NodeList();

        MathUtil.setSeed(seed);
        MathUtil.seedFromClock();

        for (i = 0; i < levelData.length; ++i) {
            Piece piece = new Piece();
            piece.pieceId = 1 + i;

            // Each entry is {column, row, lengthX, lengthY, kind}. Example: the first level's {2,
            // 2, 2, 1, 0} is piece 1, two cells wide at column 2 of row 2, the exit row, with
            // pixel corner (6 + 50, 54 + 50) = (56, 104).
            piece.gridX = levelData[i][0];
            piece.gridY = levelData[i][1];
            piece.pixelX = originX + (levelData[i][0] * cellSize);
            piece.pixelY = originY + (levelData[i][1] * cellSize);
            piece.lengthX = levelData[i][2];
            piece.lengthY = levelData[i][3];
            piece.kind = levelData[i][4];
            // pick the piece's image
            if (piece.kind == TYPE_CAR) {
                piece.imageIndex = 0; // kind 0 always uses the first car image
            } else if (piece.kind == TYPE_RED_CAR) {
                // Kind 1 takes a MathUtil pick plus one from the car set, and kind 2 a pick from
                // the truck set. drawPieces later uses the same kind to choose which image array
                // imageIndex refers to.
                piece.imageIndex = MathUtil.randomBelow(CAR_IMAGE_COUNT - 1) + 1;
            } else if (piece.kind == TYPE_TRUCK) {
                piece.imageIndex = MathUtil.randomBelow(TRUCK_IMAGE_COUNT);
            }
            // add piece to sprite list
            pieceList.addLast(piece);

            // populate occupancy grid
            for (j = 0; j < piece.lengthX; ++j) {
                for (k = 0; k < piece.lengthY; ++k) {
                    occupancy[levelData[i][0] + j][levelData[i][1] + k] = piece.pieceId;
                }
            }
        } // end for each piece

        // always begin with the start message
        this.messagePopup = new PageCurl(messageImages[1], (screenWidth - messageImages[1].getWidth()) / 2, messageY, screenWidth, screenHeight, popupMargin, 0, 5, popupDuration);

        // Returning to STATE_SETUP with sliding false makes tick wait for the start message before
        // sliding the board in.
        this.phase = STATE_SETUP;
        this.sliding = false;
        this.levelScore = 0;

        // keep the elapsed time when restarting the level
        if (!resumed) {
            // A fresh level zeroes the clock; a restart keeps elapsedMs so the end of the slide-in
            // can rebase phaseStart on it.
            elapsedMs = 0;
        }

    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Numbers">
    // draw a number with digit images
    public static void drawNumber(DirectGraphics g, Image[] digitImages, int spacing, int score, int x, int y, int digits) {
        // Same as the full version with force false, so leading zeros are skipped.
        drawNumber(g, digitImages, spacing, score, x, y, digits, false);
    }

    /**
     * Draws score with one image per digit, digit i at x + i * spacing, working from the highest
     * power of ten down. Leading zeros are skipped unless force is set, but the last digit is
     * always drawn. Example: 42 in 3 digits splits to 0, 4, 2; only 4 and 2 are drawn, at x + 14
     * and x + 28 for spacing 14, while forced it draws 042. A value too large for digits (1234 in
     * 3 gives a first quotient of 12) or a negative one indexes outside digitImages, and the catch
     * stops drawing there.
     */
    public static void drawNumber(DirectGraphics g, Image[] digitImages, int spacing, int score, int x, int y, int digits, boolean force) {
        boolean draw = false;
        int[] nums = new int[digits];
        if (digitImages != null) {
            try {
                int i;
                for (i = 0; i < digits; ++i) {
                    nums[i] = score / powersOfTen[digits - i - 1];
                    score -= nums[i] * powersOfTen[digits - i - 1];

                    // skip leading zeros unless forced
                    if (force || (draw || nums[i] != 0 || i == (digits - 1))) {
                        g.drawImage(digitImages[nums[i]], x + (i * spacing), y, Graphics.TOP | Graphics.LEFT, 0);
                        draw = true;
                    }
                }
                return;
            } // end if digitImages.length
            catch (ArrayIndexOutOfBoundsException ex) {
            }
        }
        return;
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Sliding animations">
    private void animateX(boolean forcePixelInit) {
        // if accelerating
        if (slideAcceleration > 0) {
            // Applies one tick of fixed-point motion. With positive slideAcceleration the position
            // moves by the velocity and then the velocity drops. From the exit slide's start
            // (1536, speed 0, acceleration 3072) the position changes by 0, -3072, -6144 and so
            // on. After 10 ticks slideXFixed is 1536 - 3072 * 45 = -136704, so originX is -534,
            // well off the left of the screen.
            slideXFixed += slideVelocity;
            slideVelocity -= slideAcceleration;
        } else if (slideAcceleration < 0) {
            slideXFixed -= slideVelocity;
            slideVelocity += slideAcceleration;
        }

        // integer values of the position
        this.originX = slideXFixed >> 8;

        if (!pieceList.isEmpty()) {
            try {
                Piece piece;
                for (piece = (Piece) pieceList.first(); piece != null; piece = (Piece) pieceList.next(piece)) {
                    // Piece 1 ignores originX and moves right from its resting column by tickCount
                    // squared pixels. With gridX 4 it sits at 106 + t * t, which is 206 after 10
                    // ticks, past the 176-pixel screen. forcePixelInit, used for the timeout
                    // slide, makes piece 1 follow the board like the others.
                    if (piece.pieceId == 1 && !forcePixelInit) {
                        // the first piece drives out of the exit
                        piece.pixelX = boardLeft + (piece.gridX * cellSize) + (tickCount * tickCount);
                    } else {
                        piece.pixelX = originX + (piece.gridX * cellSize);
                    }
                }
            } catch (Exception e) {
            }
        }

    } // end private void animateX()

    /**
     * Vertical counterpart, used by the slide-in. The setup places slideYFixed so that, with
     * negative acceleration, the board decelerates and stops exactly at boardTop. Before the slide
     * starts the acceleration is 0, and this only copies slideYFixed (0 after loadLevel) into
     * originY. Every piece's pixelY follows originY.
     */
    private void animateY() {
        // if accelerating
        if (slideAcceleration > 0) {
            slideYFixed += slideVelocity;
            slideVelocity -= slideAcceleration;
        } else if (slideAcceleration < 0) {
            slideYFixed -= slideVelocity;
            slideVelocity += slideAcceleration;
        }

        // integer values of the position
        this.originY = slideYFixed >> 8;

        if (!pieceList.isEmpty()) {
            try {
                Piece piece;
                for (piece = (Piece) pieceList.first(); piece != null; piece = (Piece) pieceList.next(piece)) {
                    piece.pixelY = originY + (piece.gridY * cellSize);
                }
            } catch (Exception e) {
            }
        }
    } // end private void animateY()
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Draw Helper Methods">
    private void drawPieces(DirectGraphics g, Graphics canvasGraphics) {
        // Draws shadows and pieces and, as a side effect the input code relies on, recomputes the
        // selection box and hovered piece from the cursor. Two passes over the list draw every
        // shadow before any vehicle, so a later shadow never covers an earlier vehicle. If the
        // cursor is inside no piece, the selection falls back to the cursor's own cell and the
        // hovered id to -1.
        int i = 0;
        int shadowShiftZ = 0;

        boolean cursorMovedOverNewPiece = false;

        // default position
        int newSelectionX = cursorX;
        int newSelectionY = cursorY;
        int newSelectionWidth = cellSize;
        int newSelectionHeight = cellSize;

        // A local that shadows the field; it is copied to the field at the end only while no piece
        // is locked.
        int hoverPieceId = -1; // assume cursor is not hovering over any piece

        int pieceBoxW;
        int pieceBoxH;

        // draw all pieces
        if (!pieceList.isEmpty()) {
            // The clip starts at the board's current origin and reaches 704 pixels to the right.
            // During slides nothing is drawn above or left of the moving board, while the exiting
            // piece still shows to its right.
            canvasGraphics.setClip(originX, originY, screenWidth << 2, screenHeight);
            try {
                Piece piece;

                for (piece = (Piece) pieceList.first(); piece != null; piece = (Piece) pieceList.next(piece)) {
                    // The shadow offset depends on the image range: trucks -1, car images 0 to 3
                    // get 0, 4 to 8 get -1, 9 to 12 get 3, 13 to 17 get -1, and 18 and up get -3.
                    // The same shift moves the shadow diagonally and shortens or lengthens its
                    // height.
                    pieceBoxW = piece.lengthX * cellSize;
                    pieceBoxH = piece.lengthY * cellSize;

                    // offset shadow on a per image basis
                    if (piece.kind == TYPE_TRUCK) {
                        shadowShiftZ = -1;
                    } else if (piece.imageIndex < 4) {
                        shadowShiftZ = 0;
                    } else if (piece.imageIndex < 9) {
                        shadowShiftZ = -1;
                    } else if (piece.imageIndex < 13) {
                        shadowShiftZ = 3;
                    } else if (piece.imageIndex < 18) {
                        shadowShiftZ = -1;
                    } else {
                        shadowShiftZ = -3;
                    }

                    // translucent drop shadow
                    g.setARGBColor(0xAA707070);
                    // The alpha colour set through DirectGraphics applies to this fill on
                    // canvasGraphics, since the DirectGraphics wraps that same Graphics; shadows
                    // are drawn 2 pixels up and left of the piece before the shift.
                    canvasGraphics.fillRoundRect(piece.pixelX - shadowOffset + shadowShiftZ, piece.pixelY - shadowOffset + shadowShiftZ,
                            pieceBoxW - 1, pieceBoxH - 1 - shadowShiftZ, 4 /* corner radius */, 4 /* corner radius */);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                for (Piece piece = (Piece) pieceList.first(); piece != null; piece = (Piece) pieceList.next(piece)) {
                    pieceBoxW = piece.lengthX * cellSize;
                    pieceBoxH = piece.lengthY * cellSize;

                    // draw images or fallback to simple colors and shapes if no images exist
                    if (carImages == null || truckImages == null) {
                        // Without vehicle images, as after finishGame, each kind becomes a flat
                        // box: yellow for kind 0, red for kind 1 and blue for trucks.
                        switch (piece.kind) {
                            case TYPE_CAR:
                                canvasGraphics.setColor(0xFFFF00);
                                break;
                            case TYPE_RED_CAR:
                                canvasGraphics.setColor(0xFF0000);
                                break;
                            case TYPE_TRUCK:
                                canvasGraphics.setColor(0x0000FF);
                                break;
                        }

                        canvasGraphics.fillRect(piece.pixelX, piece.pixelY, pieceBoxW - 1, pieceBoxH - 1);
                    } // image
                    else if (piece.kind == TYPE_TRUCK) {
                        // A piece one cell wide is drawn with its image rotated by 90 degrees, so
                        // the same image serves both orientations.
                        g.drawImage(truckImages[piece.imageIndex], piece.pixelX, piece.pixelY, Graphics.TOP | Graphics.LEFT, ((piece.lengthX == 1) ? DirectGraphics.ROTATE_90 : 0));
                    } else {
                        g.drawImage(carImages[piece.imageIndex], piece.pixelX, piece.pixelY, Graphics.TOP | Graphics.LEFT, ((piece.lengthX == 1) ? DirectGraphics.ROTATE_90 : 0));
                    }

                    // selection box snaps to the piece under the cursor
                    if (cursorX >= piece.pixelX && cursorX < (piece.pixelX + pieceBoxW)) {
                        // The hit test uses the piece's current pixel box, so during a move
                        // animation the selection follows the moving image.
                        if (cursorY >= piece.pixelY && cursorY < (piece.pixelY + pieceBoxH)) {
                            newSelectionX = piece.pixelX;
                            newSelectionY = piece.pixelY;
                            newSelectionWidth = pieceBoxW;
                            newSelectionHeight = pieceBoxH;
                            cursorMovedOverNewPiece = true;
                            if (!pieceLocked) {
                                hoverPieceId = piece.pieceId;
                            }
                        }
                    }
                } // end for each piece
            } catch (Exception e) {
                e.printStackTrace();
            }
        } // end draw all pieces.

        // cursorOverPiece is what FIRE checks in keyPressed before it locks a piece.
        if (cursorMovedOverNewPiece) {
            cursorOverPiece = true;
            selectionX = newSelectionX;
            selectionY = newSelectionY;
            selectionWidth = newSelectionWidth;
            selectionHeight = newSelectionHeight;
        } else {
            cursorOverPiece = false;
            // use same bounds as the cursor
            selectionWidth = cellSize;
            selectionHeight = cellSize;
            selectionX = cursorX;
            selectionY = cursorY;
        }

        if (!pieceLocked) {
            this.hoverPieceId = hoverPieceId;
        }

    } // end drawPieces()
    // </editor-fold>

    private synchronized void tick() {

        // only update animation
        if (paused) {
            // Returning before tickCount advances keeps every animation and phase timer still
            // while paused.
            return;
        }

        // Every phase times itself from tickCount, and each phase resets it where its own timing
        // begins.
        ++tickCount;

        switch (phase) {
            case STATE_SETUP:
                // show the start message, then slide the board in
                if (messagePopup.finished && !sliding) {
                    // The start message's phase picks the next step. 0 replaces it with another
                    // popup of the same image built with different arguments, and 1 starts the
                    // slide-in; tick only reads finished and phase here.
                    if (messagePopup.phase == PageCurl.SIDE_FRONT) {
                        messagePopup = new PageCurl(messageImages[1], (screenWidth - messageImages[1].getWidth()) / 2, messageY, screenWidth, screenHeight, popupMargin, 3, 0, popupDuration);
                    } else if (messagePopup.phase == PageCurl.SIDE_BACK) {
                        // slide in board
                        sliding = true;
                        tickCount = 0;

                        // figure animation step amount
                        slideAcceleration = ((screenHeight) / (animSteps)) * 4 / (animSteps / 2) << 8;
                        // Slide-in from below: the acceleration is ((208 / 10) * 4 / 5) << 8 = 16
                        // << 8 = 4096. The loop plays the motion forward 10 steps from boardTop to
                        // find the start, 13824 + 4096 * 55 = 239104 (y 934), with velocity 40960.
                        // Negating the acceleration makes animateY replay it backwards,
                        // subtracting 40960, 36864 and so on down to 4096, and land on 13824,
                        // which is y 54.
                        slideVelocity = 0;
                        slideYFixed = boardTop << 8;

                        int ii;
                        for (ii = 0; ii < animSteps; ++ii) {
                            slideVelocity += slideAcceleration;
                            slideYFixed += slideVelocity;
                        }
                        slideAcceleration = 0 - slideAcceleration;
                    }
                } // end if message popup finished

                // animateY runs on the tick the slide starts and on each tick up to tickCount 10;
                // once tickCount passes animSteps play begins with sliding left set. The clock
                // starts here, after the animation, and a restart rebases phaseStart on the kept
                // elapsedMs.
                if (sliding && tickCount > animSteps) {
                    // free up RAM
                    messagePopup = null;
                    // continue the timer when restarting a level
                    if (resumed) {
                        phaseStart = System.currentTimeMillis() - elapsedMs;
                    } else {
                        phaseStart = System.currentTimeMillis();
                        elapsedMs = 0;
                    }
                    phase = STATE_PLAY;
                } else {
                    animateY();
                }
                break;

            case STATE_PLAY:
                // Recomputed from the wall clock every tick, so it counts real time rather than
                // ticks.
                elapsedMs = System.currentTimeMillis() - phaseStart;

                // out of time: slide the board out and show the quit message
                if (elapsedMs >> 10 > 999) {
                    // elapsedMs >> 10 divides by 1024, so this limit is reached at 1024000 ms or
                    // more. The slide values match startExitSlide's. No break follows, so the
                    // highlight, move and exit checks below still run on this tick.
                    this.slideAcceleration = ((Math.abs(0 - (boardWidth * cellSize)) / (animSteps)) * 4) / (animSteps / 2) << 8;
                    this.slideVelocity = 0;
                    this.slideXFixed = boardLeft << 8;
                    int ii;
                    for (ii = 0; ii < animSteps; ++ii) {
                        slideVelocity += slideAcceleration;
                        slideXFixed -= slideVelocity;
                    }
                    slideVelocity = 0;
                    slideXFixed = boardLeft << 8;
                    sliding = true;
                    tickCount = 0;
                    phase = STATE_CLEAR;
                }

                // highlight box?
                if (pieceLocked) {
                    // updates border/highlight box
                    if (highlightDirection == 1) {
                        highlightColor += highlightStep;
                    } else {
                        highlightColor -= highlightStep;
                    }
                    // reverse increment?
                    if (highlightColor >= 0xFFFFFF) {
                        highlightDirection = -1;
                        highlightColor = 0xFFFFFF;
                    } else if (highlightColor <= 0) {
                        highlightDirection = 1;
                        highlightColor = 0x000000;
                    }
                }

                // Steps the moving piece moveSpeed pixels toward its target on each axis. A
                // 25-pixel cell divides evenly by 5, so the piece lands exactly on the target
                // after 5 ticks, and moveStep forces the snap if it has not.
                if (pieceMoving && hoverPieceId != -1) {
                    Piece piece;
                    for (piece = (Piece) pieceList.first(); piece != null; piece = (Piece) pieceList.next(piece)) {
                        if (piece.pieceId == hoverPieceId) {
                            if (piece.pixelX != targetPieceX) {
                                if (piece.pixelX > targetPieceX) {
                                    piece.pixelX -= moveSpeed;
                                } else {
                                    piece.pixelX += moveSpeed;
                                }
                            }
                            if (piece.pixelY != targetPieceY) {
                                if (piece.pixelY > targetPieceY) {
                                    piece.pixelY -= moveSpeed;
                                } else {
                                    piece.pixelY += moveSpeed;
                                }
                            }

                            // snap to the target once reached or after the step limit
                            if (piece.pixelX == targetPieceX && piece.pixelY == targetPieceY || moveStep >= maxMoveSteps) {
                                // Clearing pieceMoving here is what lets keyPressed accept the
                                // next arrow and lets the held-key repeat fire again.
                                pieceMoving = false;
                                moveStep = 0;
                                piece.pixelX = targetPieceX;
                                piece.pixelY = targetPieceY;
                            }
                            // continue moving piece on next tick:
                            ++moveStep;
                            // Only the hovered piece ever moves, so the search stops once it is
                            // handled.
                            break;
                        } // end if hover pieceId is our current piece
                    } // end for
                } // end if it's time to move a piece

                // repeat a held key every 5 ticks
                if (keyHeld && !pieceMoving && tickCount % 5 == 0) {
                    // Repeats the last key through keyPressed every 5 ticks, about four times a
                    // second at 50 ms per tick. lastKeyCode may be any key, not only an arrow.
                    keyPressed(lastKeyCode);
                }

                // try the exit slide?
                if (startExitSlide()) {
                    // STATE_SLIDE with subPhase 0 runs the slide-out until tickCount passes
                    // animSteps.
                    phase = STATE_SLIDE;
                    subPhase = 0;
                }

                break;

            case STATE_SLIDE:
                switch (subPhase) {
                    // subPhase 0 falls to default: the board and exit piece slide for animSteps
                    // ticks, then case 1 runs once.
                    default:
                        // slide the board out
                        animateX(false);
                        if (tickCount > animSteps) {
                            ++subPhase;
                        }
                        break;
                    case 1:

                        // Case 1 runs for a single tick. It creates the three result popups,
                        // computes the score and hands over to STATE_SCORE.
                        this.messagePopup = new PageCurl(messageImages[2], (screenWidth - messageImages[2].getWidth()) / 2, 67, screenWidth, screenHeight, popupMargin, 0, 0, popupDuration);
                        this.detailPopup = new PageCurl(messageImages[3], (screenWidth - messageImages[3].getWidth()) / 2, 100, screenWidth, screenHeight, popupMargin, 0, 0, popupDuration);
                        this.totalPopup = new PageCurl(messageImages[4], (screenWidth - messageImages[4].getWidth()) / 2, 137, screenWidth, screenHeight, popupMargin, 0, 0, popupDuration);

                        // prepare score values
                        this.phase = STATE_SCORE;
                        this.subPhase = 0;
                        this.sliding = true;
                        this.tickCount = 0;

                        // Seconds are elapsed milliseconds divided by 1024. Example: level index
                        // 2, 40 seconds and 15 moves give 2000 + (999 - 40 - 30) * 10 = 11290.
                        int secondsTaken = (int) (elapsedMs >> 10);
                        levelScore = (levelIndex * 1000) + ((999 - secondsTaken - (moveCount * 2)) * 10);

                        this.scoreRemaining = levelScore;
                        // The tally shows levelScore in countTicks equal steps: 11290 / 40 = 282
                        // per tick. The remainder, 10 here, is dropped only from the animated
                        // figures, because totalScore receives the full amount on the next lines.
                        this.scoreStep = levelScore / countTicks;
                        this.displayedTotal = totalScore;
                        totalScore += levelScore;
                        // The bonus depends on moves over par. With par 13 for index 2, 15 moves
                        // is 2 over and earns 2500; at or under par earns 10000, and 5 or more
                        // over earns nothing. It is added to totalScore here, while STATE_SCORE
                        // works out the same amount again only to animate it.
                        int movesOverPar = moveCount - parMoves[levelIndex];
                        int bonusScore = 0;

                        // bonus points?
                        if (movesOverPar < 5) {
                            bonusRemaining = 0;
                            if (movesOverPar < 0) {
                                movesOverPar = 0;
                            }

                            switch (movesOverPar) {
                                case 0:
                                    bonusScore = 10000;
                                    break;
                                case 1:
                                    bonusScore = 5000;
                                    break;
                                case 2:
                                    bonusScore = 2500;
                                    break;
                                case 3:
                                    bonusScore = 1000;
                                    break;
                                case 4:
                                    bonusScore = 500;
                                    break;
                            }

                            totalScore += bonusScore;
                            bonusRemaining = bonusScore;
                        }

                        break;
                }

                break;
            case STATE_SCORE:
                switch (subPhase) {
                    // subPhase 0 falls to default and counts levelScore into displayedTotal for
                    // countTicks ticks. Afterwards it sets up the bonus tally in case 1, or, when
                    // no bonus applies, jumps to case 2.
                    default: {
                        // count the level score into the displayed total
                        if (tickCount <= countTicks) {
                            scoreRemaining -= scoreStep;
                            displayedTotal += scoreStep;
                            break;
                        }

                        int movesOverPar = moveCount - parMoves[levelIndex];
                        int bonusScore = 0;
                        if (movesOverPar < 5) {
                            ++subPhase;
                            bonusRemaining = 0;
                            if (movesOverPar < 0) {
                                movesOverPar = 0;
                            }

                            switch (movesOverPar) {
                                case 0:
                                    bonusScore = 10000;
                                    break;
                                case 1:
                                    bonusScore = 5000;
                                    break;
                                case 2:
                                    bonusScore = 2500;
                                    break;
                                case 3:
                                    bonusScore = 1000;
                                    break;
                                case 4:
                                    bonusScore = 500;
                                    break;
                            }

                            scoreStep = bonusScore / countTicks;
                            bonusRemaining = bonusScore;
                        } else {
                            // no bonus: skip its tally
                            subPhase += 2;
                        }
                        // Each tally restarts tickCount so the next step gets its own window;
                        // scoreRemaining is shown as 0 from here on.
                        tickCount = 0;
                        scoreRemaining = 0;
                        break;
                    }

                    case 1:
                        // Moves the bonus into displayedTotal in the same 40 equal steps; 2500
                        // gives 62 per tick.
                        if (tickCount <= countTicks) {
                            scoreRemaining = 0;
                            // move bonus points into the total each tick
                            bonusRemaining -= scoreStep;

                            displayedTotal += scoreStep;

                            break;
                        } else {
                            ++subPhase;
                            tickCount = 0;
                            bonusRemaining = 0;
                            break;
                        }
                    // After 10 ticks displayedTotal shrinks tenfold per tick, and after 20 ticks
                    // it is 0. The three popups are then replaced by ones built with a different
                    // argument, and case 3 waits for the first of them to report finished.
                    case 2:
                        // shrink the displayed total away
                        if (tickCount > 10) {
                            if (displayedTotal > 0) {
                                displayedTotal /= 10;
                            }
                        }

                        if (tickCount > 20) {
                            displayedTotal = 0;
                        }
                        if (tickCount > 20) {
                            this.messagePopup = new PageCurl(messageImages[2], (screenWidth - messageImages[2].getWidth()) / 2, 67, screenWidth, screenHeight, popupMargin, 1, 0, popupDuration);
                            this.detailPopup = new PageCurl(messageImages[3], (screenWidth - messageImages[3].getWidth()) / 2, 100, screenWidth, screenHeight, popupMargin, 1, 0, popupDuration);
                            this.totalPopup = new PageCurl(messageImages[4], (screenWidth - messageImages[4].getWidth()) / 2, 137, screenWidth, screenHeight, popupMargin, 1, 0, popupDuration);
                            ++subPhase;
                        }
                        break;

                    case 3: // hide popups

                        // Waits only on messagePopup; detailPopup and totalPopup are not checked.
                        if ((messagePopup == null || messagePopup.finished)) {
                            ++subPhase;
                        }
                        break;

                    case 4:
                        this.messagePopup = null; // free up RAM
                        this.detailPopup = null;
                        this.totalPopup = null;
                        // Advancing past the last level steps back, so levelIndex stays a valid
                        // index for paint's parMoves lookup and finishGame reports it plus one.
                        ++levelIndex; // next level

                        if (levelIndex >= levels.length) {
                            // all levels done: fade out
                            --levelIndex;
                            phase = STATE_END;
                            tickCount = 0;
                        } else {
                            // loadLevel switches the phase back to STATE_SETUP, so the next level
                            // begins with its start message.
                            loadLevel(levelIndex, levels[levelIndex], false);
                        }

                        break;
                }
                break;

            // Reached on timeout, with a slide prepared, or from the pause menu's quit. The board
            // slides out while tickCount is within animSteps. After that the quit message is
            // created once, since messagePopup then stays non-null.
            case STATE_CLEAR:
                // slide the board out, then show the message
                if (sliding && tickCount <= animSteps) {
                    animateX(true);
                } else if (messagePopup == null) {
                    sliding = false;
                    messagePopup = new PageCurl(messageImages[0], (screenWidth - messageImages[0].getWidth()) / 2, messageY, screenWidth, screenHeight, popupMargin, 2, 0, popupDuration);
                }

                // A message that ends in phase 0 is followed by a second one built with
                // different arguments. One that ends in phase 1 ends the game with completed
                // still false.
                if (messagePopup != null && messagePopup.finished && !sliding && messagePopup.phase == PageCurl.SIDE_FRONT) {
                    messagePopup = new PageCurl(messageImages[0], (screenWidth - messageImages[0].getWidth()) / 2, messageY, screenWidth, screenHeight, popupMargin, 1, 15, popupDuration);
                    break;
                }
                if (messagePopup != null && messagePopup.finished && !sliding && messagePopup.phase == PageCurl.SIDE_BACK) {
                    messagePopup = null;
                    finishGame();
                }
                break;

            case STATE_END:
                // finish the game after 30 ticks
                if (tickCount > 30) {
                    // The fade runs for 30 ticks, about 1.5 seconds at 50 ms each, before
                    // finishGame reports the game as completed.
                    completed = true;
                    finishGame();
                }

                // fade out
                fadeArgb += 0x11000000;
                if (fadeArgb > 0xFF000000) {
                    fadeArgb = 0xFF000000;
                }
                break;
        }
    } // end private void tick()
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="paint()">
    public void paint(Graphics canvasGraphics) {

        // Draws the frame for the current phase: background, the time, moves and par counters,
        // then phase content, and the pause overlay on top. The DirectGraphics wraps the same
        // Graphics and supplies alpha colours and rotated images.
        DirectGraphics g = DirectUtils.getDirectGraphics(canvasGraphics);

        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        if (background != null) {
            canvasGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        } // background
        else {
            // Without the background image, as after finishGame, a light grey screen with a darker
            // board rectangle stands in.
            canvasGraphics.setColor(backgroundColor);
            canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);

            canvasGraphics.setColor(0x606060);
            canvasGraphics.fillRect(boardLeft, boardTop, cellSize * boardWidth, cellSize * boardHeight);
        } // solid color background

        // draw time, moves and par
        drawNumber(g, digitImages, 14, (int) (elapsedMs >> 10), 43, 27, 3, true);
        // The time above shows elapsed milliseconds divided by 1024, forced to three digits; moves
        // and par drop leading zeros. drawNumber stops quietly for values past 999.
        drawNumber(g, digitImages, 14, moveCount, 133, 27, 3);
        drawNumber(g, digitImages, 14, parMoves[levelIndex], 133, 5, 3);

        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        switch (phase) {
            case STATE_SETUP:
                // start message
                if (messagePopup != null) {
                    messagePopup.draw(canvasGraphics);
                }

                // intro slide
                if (sliding) {
                    drawPieces(g, canvasGraphics);
                }

                break;

            case STATE_PLAY:  // draw vehicles if not paused
                if (!paused) {
                    // drawPieces has to run before the selection rectangle is drawn because it
                    // updates selectionX/Y and the selection size. The rectangle is hidden while a
                    // piece is moving.
                    drawPieces(g, canvasGraphics);

                    if (!pieceMoving) {
                        if (cursorOverPiece) {
                            if (pieceLocked) {
                                // fade in/out highlight
                                canvasGraphics.setColor(highlightColor);
                            } else {
                                canvasGraphics.setColor(0xFFFF00);
                            }
                        } // end if overPiece
                        else {
                            canvasGraphics.setColor(0xFFFF00);
                        }

                        // Yellow outline for an unlocked or empty selection; a locked piece uses
                        // the pulsing highlightColor that tick updates.
                        canvasGraphics.drawRect(selectionX, selectionY, selectionWidth, selectionHeight);
                    } // end if not pieceMoving
                }
                break;

            case STATE_SLIDE:
                // live piece animation
                if (sliding) {
                    drawPieces(g, canvasGraphics);
                }
                if (messagePopup != null) {
                    messagePopup.draw(canvasGraphics);
                }

                break;

            // The popups are drawn first, then the animated figures over them at y 84, 118 and
            // 155, up to six digits and the total up to seven, its last six under the others'.
            case STATE_SCORE:
                // popups
                if (messagePopup != null) {
                    messagePopup.draw(canvasGraphics);
                }
                if (detailPopup != null) {
                    detailPopup.draw(canvasGraphics);
                }
                if (totalPopup != null) {
                    totalPopup.draw(canvasGraphics);
                }

                // dynamic scores
                drawNumber(g, digitImages, 14, scoreRemaining, 65, 84, 6);
                drawNumber(g, digitImages, 14, bonusRemaining, 65, 118, 6);
                drawNumber(g, digitImages, 14, displayedTotal, 51, 155, 7);

                canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
                break;

            case STATE_CLEAR:
                if (messagePopup != null) {
                    messagePopup.draw(canvasGraphics);
                }
                if (sliding) {
                    drawPieces(g, canvasGraphics);
                }

                break;
            case STATE_END:
                // fade out
                g.setARGBColor(0xFFFFFF + fadeArgb);
                // Full-screen fill in RGB 0xFFFFFF with the alpha held in fadeArgb's top byte,
                // which tick raises each frame.
                canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
        }

        // pause effect
        if (paused) {
            // A translucent white wash covers the frame. Then five lines are drawn, each centred
            // near x 88, half of 176, and pushed sideways by MathUtil.sinFixed of its own phase
            // shifted right by 3.
            canvasGraphics.setFont(mediumFont);
            g.setARGBColor(0xBBFFFFFF);
            canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);

            for (int i = 0; i < 5; ++i) {
                int xOffset = 88 + (MathUtil.sinFixed(pauseOffsets[i]) >> 3);
                switch (i) {
                    case 0:
                        canvasGraphics.setColor(0x000000);
                        canvasGraphics.drawString("Paused", xOffset, 10, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 4:
                        g.setARGBColor(0xBB0000FF);
                        canvasGraphics.drawString("arcade.example", xOffset, 120, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 1:
                        canvasGraphics.setColor(0xFF0000);
                        canvasGraphics.drawString("0 = Continue", xOffset, 45, Graphics.TOP | Graphics.HCENTER);

                        break;
                    case 2:
                        canvasGraphics.setColor(0xFF0000);
                        canvasGraphics.drawString("5 = Reset Level", xOffset, 65, Graphics.TOP | Graphics.HCENTER);

                        break;
                    case 3:
                        canvasGraphics.setColor(0xFF0000);
                        canvasGraphics.drawString("1 = Quit", xOffset, 85, Graphics.TOP | Graphics.HCENTER);
                        break;
                }
                // paint still runs while paused because run repaints whenever the canvas is shown,
                // so advancing each phase by 10 here keeps the wobble moving during a pause.
                pauseOffsets[i] += 10;
                if (pauseOffsets[i] > 359) {
                    pauseOffsets[i] = 0;
                }
            } // end for(i)
        } // end if paused
    } // paint
    // </editor-fold>
}
