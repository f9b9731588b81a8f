/*
 * Runs each job of one build from the keypad: the menus, high scores, playing, pausing, losing and
 * finishing levels, and the online score screen. A subclass hands in its Build, whose names let
 * these tests read each build's differently named fields by reflection. Each test gets a new phone
 * with an empty record store in start. restartWith swaps it for a restarted phone with a stored
 * score, and stop ends the MIDlet only while it is still running, since the exit test ends its
 * own.
 */
package jammed;

import static jammed.Phone.await;
import static jammed.Phone.get;
import static jammed.Phone.labels;
import static jammed.Phone.number;
import static jammed.Phone.selected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.effects.Carousel;
import app.effects.HiScoreCanvas;
import app.effects.ListNode;
import app.effects.NodeList;
import app.effects.ParticleEmitter;
import app.effects.RmsStorage;
import app.effects.ScoreTable;

/**
 * The jobs of one MIDlet, each played with the phone's keys.
 */
public abstract class JobsTest {
    /**
     * Phase values that both builds share; the time-out test waits for the lost phase, 4,
     * directly.
     */
    public static final int PLAY = 1;
    public static final int TALLY = 3;

    private final Build b;
    private Phone phone;

    protected JobsTest(Build build) {
        this.b = build;
    }

    @Before
    public void start() throws Exception {
        phone = b.start();
    }

    @After
    public void stop() throws Exception {
        if (phone.running()) {
            phone.destroyApp();
        }
    }

    /**
     * Waits up to ten seconds for the build's menu canvas on each call, so it fails if another
     * screen stays up.
     */
    private Object menu() throws Exception {
        return phone.screen(b.menu);
    }

    private int menuState() throws Exception {
        return number(menu(), b.menuState);
    }

    private Carousel carousel() throws Exception {
        return (Carousel) get(menu(), "menu");
    }

    private ScoreTable scores() throws Exception {
        return (ScoreTable) get(phone.midlet, "scores");
    }

    /**
     * Presses the keys that start a level and waits until it can be played.
     */
    private Object play(String keys) throws Exception {
        phone.keys(keys);
        Object game = phone.screen(b.game);
        await(game, b.phase, PLAY, 15000);
        return game;
    }

    /**
     * The row is written after destroyApp and before the restart, so the new MIDlet loads it. Its
     * level also sets how many levels are unlocked, as the level-list and last-level tests show.
     */
    private Phone restartWith(int score, int level) throws Exception {
        phone.destroyApp();
        RmsStorage.saveHiscore(1, score, level);
        return phone.restart();
    }

    @Test
    public void startShowsTheMenuOverCarsWithTheVersion() throws Exception {
        Object menu = menu();
        List<String> shown = phone.shown();
        assertEquals(Arrays.asList("Instructions", "Start", "High scores"), shown.subList(0, 3));
        assertTrue(shown.get(3), shown.get(3).endsWith(" v1.0.0"));
        phone.keys("U");
        assertEquals("Instructions", selected(carousel()));
        phone.keys("DD");
        assertEquals("High scores", selected(carousel()));
        // 8 moves the menu selection as well: four presses from High scores end on Start.
        phone.keys("8888");
        assertEquals("Start", selected(carousel()));

        // The first sprite is a car; its x changing within ten seconds shows that the cars are
        // moving.
        final ListNode car = ((NodeList) get(menu, "sprites")).first();
        final int x = number(car, b.carX);
        Phone.waitFor("a car driving", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return number(car, b.carX) != x;
            }
        }, 10000);
    }

    @Test
    public void instructionsShowTheHelpAndSelectGoesBack() throws Exception {
        phone.keys("UF");
        assertEquals(3, menuState());
        assertTrue(phone.shown().contains(b.helpLine));
        phone.keys("5");
        assertEquals(0, menuState());
        assertTrue(phone.shown().contains("Start"));
    }

    @Test
    public void highScoresShowTheStoredRows() throws Exception {
        // Rank 1 shows the stored score and level, the empty ranks show 0 and Lvl 00, and the
        // table stops at three ranks.
        phone = restartWith(4500, 12);
        phone.keys("DF");
        assertEquals(2, menuState());
        List<String> shown = phone.shown();
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("High Scores", "1:", "4500",
                "Lvl 12", "2:", "0", "Lvl 00", "3:")));
        assertFalse(shown.contains("4:"));
    }

    @Test
    public void levelSelectListsExitAndTheUnlockedLevels() throws Exception {
        phone = restartWith(100, 3);
        phone.keys("F");
        // A stored level of 3 unlocks three levels, listed after Exit with the highest one
        // selected; three ups reach Exit.
        assertEquals(Arrays.asList("Exit", "Level 1", "Level 2", "Level 3"), labels(carousel()));
        assertEquals("Level 3", selected(carousel()));
        phone.keys("UUUF");
        assertEquals(0, menuState());
        assertEquals("Start", labels(carousel()).get(0));
    }

    @Test
    public void playALevel() throws Exception {
        Object game = play("FF");
        assertEquals(b.top, number(game, b.boardTop));
        // 6 moves the cursor one cell to piece 2 and 5 locks it. Then 8 slides the piece one row
        // and the 6 is refused, leaving one move.
        phone.play("65", b.moving, b.frames);
        assertEquals(b.left + b.cell, number(game, "cursorX"));
        assertEquals(Boolean.TRUE, get(game, b.locked));
        phone.play("86", b.moving, b.frames);
        Image[] digits = (Image[]) get(game, "digitImages");
        // The digits are read over three digit images' width: moves reads 1, and par for level 1
        // reads 5.
        int width = 3 * b.digitWidth;
        assertEquals(1, phone.number(digits, b.moves[0], b.moves[1], width));
        assertEquals(5, phone.number(digits, b.par[0], b.par[1], width));
        Thread.sleep(1100);
        assertTrue(phone.number(digits, b.clock[0], b.clock[1], width) >= 1);
    }

    @Test
    public void clearALevelTalliesAndGoesOn() throws Exception {
        Object game = play("FF");
        phone.play(Phone.LEVEL_1, b.moving, b.frames);
        await(game, b.phase, TALLY, 5000);
        ListNode striped = ((NodeList) get(game, b.pieces)).first();
        // The first piece in the list is driven out past the right edge of the screen.
        assertTrue(number(striped, "pixelX") > b.width);
        // Solving level 1 at par adds 10000 to its level score, and the total started at 0.
        assertEquals(number(game, "levelScore") + 10000, number(game, "totalScore"));
        await(game, "levelIndex", 1, 20000);
        await(game, b.phase, PLAY, 15000);
    }

    @Test
    public void pauseRestartAndQuitRecordTheScore() throws Exception {
        Object game = play("FF");
        phone.play(Phone.LEVEL_1, b.moving, b.frames);
        await(game, "levelIndex", 1, 25000);
        await(game, b.phase, PLAY, 15000);
        int total = number(game, "totalScore");

        // 0 toggles the pause menu, which offers 1 to quit.
        phone.keys("0");
        assertEquals(Boolean.TRUE, get(game, "paused"));
        assertTrue(phone.shown().contains("1 = Quit"));
        phone.keys("0");
        assertEquals(Boolean.FALSE, get(game, "paused"));
        phone.play("65", b.moving, b.frames);
        // 0 then 5 restarts the level from the pause menu, which unpauses it and clears the move
        // count.
        phone.keys("05");
        assertEquals(Boolean.FALSE, get(game, "paused"));
        assertEquals(0, number(game, "moveCount"));
        await(game, b.phase, PLAY, 15000);
        // 0 then 1 quits to the menu and records the total with level 2, the level that was being
        // played.
        phone.keys("01");

        assertEquals(0, menuState());
        assertEquals(total, scores().getHighestScore());
        assertEquals("2:" + total, RmsStorage.getHiscore(1));
        phone.keys("F");
        assertEquals(Arrays.asList("Exit", "Level 1", "Level 2"), labels(carousel()));
    }

    @Test
    public void timeOutLosesTheLevel() throws Exception {
        Object game = play("FF");
        // Moves the level's start 1025000 ms back, which is 1000 of the game's 1024 ms seconds.
        // The phase answers with 4, the lost phase, and the lost level records no score.
        Phone.set(game, b.clockStart, Long.valueOf(System.currentTimeMillis() - 1025000));
        await(game, b.phase, 4, 2000);
        assertEquals(0, menuState());
        assertEquals(0, scores().getHighestScore());
    }

    @Test
    public void clearingTheLastLevelShowsTheCompletionScreen() throws Exception {
        phone = restartWith(100, 50);
        Object game = play("FF");
        // A stored level of 50 starts play at levelIndex 49, counted from 0.
        assertEquals(49, number(game, "levelIndex"));
        phone.play(Phone.LEVEL_50, b.moving, b.frames);
        Phone.waitFor("the completion screen", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Menu state 4 is the completion screen; its confetti emitter must then hold
                // particles.
                return b.menu.isInstance(phone.current())
                        && number(phone.current(), b.menuState) == 4;
            }
        }, 40000);
        final ParticleEmitter confetti = (ParticleEmitter) get(phone.current(), b.confetti);
        Phone.waitFor("confetti", new Callable<Boolean>() {
            public Boolean call() {
                return confetti.getCount() > 0;
            }
        }, 10000);
        assertEquals(50, scores().getHighestLevel());
        phone.keys("F");
        assertEquals(0, menuState());
    }

    @Test
    public void onlineScoreScreen() throws Exception {
        phone.keys("DDF");
        HiScoreCanvas online = (HiScoreCanvas) phone.screen(HiScoreCanvas.class);
        // 1234 then * fills the user field, and 56#7 ends as the code 57, as the next assertion
        // shows.
        phone.keys("DF1234*56#7*UF");
        assertTrue(phone.shown().containsAll(Arrays.asList("User: 1234", "Code: 57")));
        // Either the timeout text or the error text is accepted as the upload's outcome.
        phone.keys("FDDF");
        List<String> shown = phone.shown();
        assertTrue(shown.toString(), shown.contains("A timeout occurred")
                || shown.contains("There has been"));
        phone.keys("FUF");
        assertTrue(phone.shown().contains("For more info on"));
        phone.keys("FDF");
        assertEquals(0, menuState());
        // Leaving stores the user and code in the record store, and the canvas keeps the user.
        assertEquals("1234", RmsStorage.loadUserName());
        assertEquals("57", RmsStorage.loadUserCode());
        assertEquals("1234", online.user);
    }

    @Test
    public void exitSavesScoresAndSettingsForTheNextStart() throws Exception {
        // The score is inserted straight into the MIDlet's table and its first stored setting is
        // turned off, so both can be checked after exit and restart.
        scores().insert(3000, 4);
        Phone.set(phone.midlet, b.setting, Boolean.FALSE);
        phone.keys("DDDF");
        assertFalse(phone.running());
        assertEquals("4:3000", RmsStorage.getHiscore(1));

        phone = phone.restart();
        assertEquals(Boolean.FALSE, get(phone.midlet, b.setting));
        // The stored level 4 gives four unlocked levels after the restart.
        assertEquals(4, number(phone.midlet, "levelCount"));
        phone.keys("DF");
        assertTrue(phone.shown().contains("3000"));
    }

    @Test
    public void thePhonePausesThenEndsTheGame() throws Exception {
        Object game = play("FF");
        // The host's pause pauses the game, draws Paused and stops elapsedMs from growing.
        phone.pauseApp();
        assertEquals(Boolean.TRUE, get(game, "paused"));
        assertTrue(phone.shown().contains("Paused"));
        Object elapsed = get(game, "elapsedMs");
        Thread.sleep(1100);
        assertEquals(elapsed, get(game, "elapsedMs"));

        Thread thread = (Thread) get(game, "gameThread");
        // Ending the MIDlet stops the game thread within two seconds and clears its images and
        // popup.
        phone.destroyApp();
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertNull(get(game, b.carImages));
        assertNull(get(game, "digitImages"));
        assertNull(get(game, b.popup));
    }
}
