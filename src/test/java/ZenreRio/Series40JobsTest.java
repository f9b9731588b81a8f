package ZenreRio;

import static jammed.Phone.await;
import static jammed.Phone.get;
import static jammed.Phone.labels;
import static jammed.Phone.selected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import jammed.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.effects.Carousel;
import app.effects.HiScoreCanvas;
import app.effects.ListNode;
import app.effects.NodeList;
import app.effects.ParticleEmitter;
import app.effects.RmsStorage;

/**
 * The jobs of the Series 40 MIDlet, each played with the phone's keys.
 */
public class Series40JobsTest {
    static final Short PLAY = Short.valueOf((short) 1);
    static final Short TALLY = Short.valueOf((short) 3);

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start("ZenreRio.Jammed_nok40MIDlet", 128, 128);
    }

    @After
    public void stop() throws Exception {
        if (phone.running()) {
            phone.destroyApp();
        }
    }

    private GameCanvas menu() throws Exception {
        return (GameCanvas) phone.screen(GameCanvas.class);
    }

    private Carousel carousel() throws Exception {
        return (Carousel) get(menu(), "menu");
    }

    /**
     * Starts the level selected in the level menu and waits until it can be played.
     */
    private GameScreen play(String keys) throws Exception {
        phone.keys(keys);
        GameScreen game = (GameScreen) phone.screen(GameScreen.class);
        await(game, "state", PLAY, 15000);
        return game;
    }

    private Phone restartWith(int score, int level) throws Exception {
        phone.destroyApp();
        RmsStorage.saveHiscore(1, score, level);
        return phone.restart();
    }

    @Test
    public void startShowsTheMenuOverCarsWithTheVersion() throws Exception {
        final GameCanvas menu = menu();
        List<String> shown = phone.shown();
        assertEquals(Arrays.asList("Instructions", "Start", "High scores"), shown.subList(0, 3));
        assertTrue(shown.get(3), shown.get(3).endsWith(" v1.0.0"));
        phone.keys("U");
        assertEquals("Instructions", selected(carousel()));
        phone.keys("DD");
        assertEquals("High scores", selected(carousel()));
        phone.keys("8888");
        assertEquals("Start", selected(carousel()));

        final ListNode car = ((NodeList) get(menu, "sprites")).first();
        final int x = ((Integer) get(car, "posX")).intValue();
        Phone.waitFor("a car driving", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) get(car, "posX")).intValue() != x;
            }
        }, 10000);
    }

    @Test
    public void instructionsShowTheHelpAndSelectGoesBack() throws Exception {
        phone.keys("UF");
        assertEquals(3, menu().state);
        assertTrue(phone.shown().contains("Use 2, 4, 6, 8 to move"));
        phone.keys("5");
        assertEquals(0, menu().state);
        assertTrue(phone.shown().contains("Start"));
    }

    @Test
    public void highScoresShowTheStoredRows() throws Exception {
        phone = restartWith(4500, 12);
        phone.keys("DF");
        assertEquals(2, menu().state);
        List<String> shown = phone.shown();
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("High Scores", "1:", "4500",
                "Lvl 12", "2:", "0", "Lvl 00", "3:")));
        assertFalse(shown.contains("4:"));
    }

    @Test
    public void levelSelectListsExitAndTheUnlockedLevels() throws Exception {
        phone = restartWith(100, 3);
        phone.keys("F");
        assertEquals(Arrays.asList("Exit", "Level 1", "Level 2", "Level 3"), labels(carousel()));
        assertEquals("Level 3", selected(carousel()));
        phone.keys("UUUF");
        assertEquals(0, menu().state);
        assertEquals("Start", labels(carousel()).get(0));
    }

    @Test
    public void playALevel() throws Exception {
        GameScreen game = play("FF");
        assertEquals(Short.valueOf((short) 34), get(game, "boardOriginY"));
        phone.play("65", "animating", "frameCounter");
        assertEquals(Short.valueOf((short) 19), get(game, "cursorX"));
        assertEquals(Boolean.TRUE, get(game, "pieceGrabbed"));
        phone.play("86", "animating", "frameCounter");
        Image[] digits = (Image[]) get(game, "digitImages");
        assertEquals(1, phone.number(digits, 39, 11, 27));
        assertEquals(5, phone.number(digits, 74, 11, 27));
        Thread.sleep(1100);
        assertTrue(phone.number(digits, 4, 11, 27) >= 1);
    }

    @Test
    public void clearALevelTalliesAndGoesOn() throws Exception {
        GameScreen game = play("FF");
        phone.play(Phone.LEVEL_1, "animating", "frameCounter");
        await(game, "state", TALLY, 5000);
        ListNode striped = ((NodeList) get(game, "vehicles")).first();
        assertTrue(((Short) get(striped, "pixelX")).shortValue() > 128);
        int levelScore = ((Integer) get(game, "levelScore")).intValue();
        assertEquals(levelScore + 10000, ((Integer) get(game, "totalScore")).intValue());
        await(game, "levelIndex", Short.valueOf((short) 1), 20000);
        await(game, "state", PLAY, 15000);
    }

    @Test
    public void pauseRestartAndQuitRecordTheScore() throws Exception {
        GameScreen game = play("FF");
        phone.play(Phone.LEVEL_1, "animating", "frameCounter");
        await(game, "levelIndex", Short.valueOf((short) 1), 25000);
        await(game, "state", PLAY, 15000);
        int total = ((Integer) get(game, "totalScore")).intValue();

        phone.keys("0");
        assertEquals(Boolean.TRUE, get(game, "paused"));
        assertTrue(phone.shown().contains("1 = Quit"));
        phone.keys("0");
        assertEquals(Boolean.FALSE, get(game, "paused"));
        phone.play("65", "animating", "frameCounter");
        phone.keys("05");
        assertEquals(Boolean.FALSE, get(game, "paused"));
        assertEquals(Integer.valueOf(0), get(game, "moveCount"));
        await(game, "state", PLAY, 15000);
        phone.keys("01");

        assertEquals(0, menu().state);
        Jammed_nok40MIDlet midlet = (Jammed_nok40MIDlet) phone.midlet;
        assertEquals(total, midlet.scores.getHighestScore());
        assertEquals("2:" + total, RmsStorage.getHiscore(1));
        phone.keys("F");
        assertEquals(Arrays.asList("Exit", "Level 1", "Level 2"), labels(carousel()));
    }

    @Test
    public void timeOutLosesTheLevel() throws Exception {
        GameScreen game = play("FF");
        Phone.set(game, "levelStartMs", Long.valueOf(System.currentTimeMillis() - 1025000));
        await(game, "state", Short.valueOf((short) 4), 2000);
        assertEquals(0, menu().state);
        assertEquals(0, ((Jammed_nok40MIDlet) phone.midlet).scores.getHighestScore());
    }

    @Test
    public void clearingTheLastLevelShowsTheCompletionScreen() throws Exception {
        phone = restartWith(100, 50);
        GameScreen game = play("FF");
        assertEquals(Short.valueOf((short) 49), get(game, "levelIndex"));
        phone.play(Phone.LEVEL_50, "animating", "frameCounter");
        Phone.waitFor("the completion screen", new Callable<Boolean>() {
            public Boolean call() {
                return phone.current() instanceof GameCanvas && ((GameCanvas) phone.current()).state == 4;
            }
        }, 40000);
        final ParticleEmitter confetti = (ParticleEmitter) get(phone.current(), "particles");
        Phone.waitFor("confetti", new Callable<Boolean>() {
            public Boolean call() {
                return confetti.getCount() > 0;
            }
        }, 10000);
        assertEquals(50, ((Jammed_nok40MIDlet) phone.midlet).scores.getHighestTime());
        phone.keys("F");
        assertEquals(0, menu().state);
    }

    @Test
    public void onlineScoreScreen() throws Exception {
        phone.keys("DDF");
        HiScoreCanvas online = (HiScoreCanvas) phone.screen(HiScoreCanvas.class);
        phone.keys("DF1234*56#7*UF");
        assertTrue(phone.shown().containsAll(Arrays.asList("User: 1234", "Code: 57")));
        phone.keys("FDDF");
        List<String> shown = phone.shown();
        assertTrue(shown.toString(), shown.contains("A timeout occurred")
                || shown.contains("There has been"));
        phone.keys("FUF");
        assertTrue(phone.shown().contains("For more info on"));
        phone.keys("FDF");
        assertEquals(0, menu().state);
        assertEquals("1234", RmsStorage.loadUserName());
        assertEquals("57", RmsStorage.loadUserCode());
        assertEquals("1234", online.user);
    }

    @Test
    public void exitSavesScoresAndSettingsForTheNextStart() throws Exception {
        Jammed_nok40MIDlet midlet = (Jammed_nok40MIDlet) phone.midlet;
        midlet.scores.insert(3000, 4);
        midlet.musicOn = false;
        phone.keys("DDDF");
        assertFalse(phone.running());
        assertEquals("4:3000", RmsStorage.getHiscore(1));

        phone = phone.restart();
        midlet = (Jammed_nok40MIDlet) phone.midlet;
        assertFalse(midlet.musicOn);
        assertEquals(4, midlet.levelCount);
        phone.keys("DF");
        assertTrue(phone.shown().contains("3000"));
    }

    @Test
    public void thePhonePausesThenEndsTheGame() throws Exception {
        GameScreen game = play("FF");
        phone.pauseApp();
        assertEquals(Boolean.TRUE, get(game, "paused"));
        assertTrue(phone.shown().contains("Paused"));
        Object elapsed = get(game, "elapsedMs");
        Thread.sleep(1100);
        assertEquals(elapsed, get(game, "elapsedMs"));

        Thread thread = (Thread) get(game, "gameThread");
        phone.destroyApp();
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertNull(get(game, "vehicleImages"));
        assertNull(get(game, "digitImages"));
        assertNull(get(game, "popup"));
    }
}
