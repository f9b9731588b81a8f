package MeldaTix;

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
 * The jobs of the Series 60 MIDlet, each played with the phone's keys.
 */
public class Series60JobsTest {
    static final Integer PLAY = Integer.valueOf(1);
    static final Integer SCORE = Integer.valueOf(3);

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start("MeldaTix.Jammed_nok60MIDlet", 176, 208);
    }

    @After
    public void stop() throws Exception {
        if (phone.running()) {
            phone.destroyApp();
        }
    }

    private ParkingGameCanvas menu() throws Exception {
        return (ParkingGameCanvas) phone.screen(ParkingGameCanvas.class);
    }

    private Carousel carousel() throws Exception {
        return (Carousel) get(menu(), "menu");
    }

    /**
     * Starts the level selected in the level menu and waits until it can be played.
     */
    private InfoCanvas play(String keys) throws Exception {
        phone.keys(keys);
        InfoCanvas game = (InfoCanvas) phone.screen(InfoCanvas.class);
        await(game, "phase", PLAY, 15000);
        return game;
    }

    private Phone restartWith(int score, int level) throws Exception {
        phone.destroyApp();
        RmsStorage.saveHiscore(1, score, level);
        return phone.restart();
    }

    @Test
    public void startShowsTheMenuOverCarsWithTheVersion() throws Exception {
        final ParkingGameCanvas menu = menu();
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
        final int x = ((Integer) get(car, "xPos")).intValue();
        Phone.waitFor("a car driving", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) get(car, "xPos")).intValue() != x;
            }
        }, 10000);
    }

    @Test
    public void instructionsShowTheHelpAndSelectGoesBack() throws Exception {
        phone.keys("UF");
        assertEquals(3, menu().screenState);
        assertTrue(phone.shown().contains("Use 2, 4, 6, 8 to move the"));
        phone.keys("5");
        assertEquals(0, menu().screenState);
        assertTrue(phone.shown().contains("Start"));
    }

    @Test
    public void highScoresShowTheStoredRows() throws Exception {
        phone = restartWith(4500, 12);
        phone.keys("DF");
        assertEquals(2, menu().screenState);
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
        assertEquals(0, menu().screenState);
        assertEquals("Start", labels(carousel()).get(0));
    }

    @Test
    public void playALevel() throws Exception {
        InfoCanvas game = play("FF");
        assertEquals(Integer.valueOf(54), get(game, "originY"));
        phone.play("65", "pieceMoving", "tickCount");
        assertEquals(Integer.valueOf(31), get(game, "cursorX"));
        assertEquals(Boolean.TRUE, get(game, "pieceLocked"));
        phone.play("86", "pieceMoving", "tickCount");
        Image[] digits = (Image[]) get(game, "digitImages");
        assertEquals(1, phone.number(digits, 133, 27, 42));
        assertEquals(5, phone.number(digits, 133, 5, 42));
        Thread.sleep(1100);
        assertTrue(phone.number(digits, 43, 27, 42) >= 1);
    }

    @Test
    public void clearALevelTalliesAndGoesOn() throws Exception {
        InfoCanvas game = play("FF");
        phone.play(Phone.LEVEL_1, "pieceMoving", "tickCount");
        await(game, "phase", SCORE, 5000);
        ListNode striped = ((NodeList) get(game, "pieceList")).first();
        assertTrue(((Integer) get(striped, "pixelX")).intValue() > 176);
        int levelScore = ((Integer) get(game, "levelScore")).intValue();
        assertEquals(levelScore + 10000, ((Integer) get(game, "totalScore")).intValue());
        await(game, "levelIndex", Integer.valueOf(1), 20000);
        await(game, "phase", PLAY, 15000);
    }

    @Test
    public void pauseRestartAndQuitRecordTheScore() throws Exception {
        InfoCanvas game = play("FF");
        phone.play(Phone.LEVEL_1, "pieceMoving", "tickCount");
        await(game, "levelIndex", Integer.valueOf(1), 25000);
        await(game, "phase", PLAY, 15000);
        int total = ((Integer) get(game, "totalScore")).intValue();

        phone.keys("0");
        assertEquals(Boolean.TRUE, get(game, "paused"));
        assertTrue(phone.shown().contains("1 = Quit"));
        phone.keys("0");
        assertEquals(Boolean.FALSE, get(game, "paused"));
        phone.play("65", "pieceMoving", "tickCount");
        phone.keys("05");
        assertEquals(Boolean.FALSE, get(game, "paused"));
        assertEquals(Integer.valueOf(0), get(game, "moveCount"));
        await(game, "phase", PLAY, 15000);
        phone.keys("01");

        assertEquals(0, menu().screenState);
        Jammed_nok60MIDlet midlet = (Jammed_nok60MIDlet) phone.midlet;
        assertEquals(total, midlet.scores.getHighestScore());
        assertEquals("2:" + total, RmsStorage.getHiscore(1));
        phone.keys("F");
        assertEquals(Arrays.asList("Exit", "Level 1", "Level 2"), labels(carousel()));
    }

    @Test
    public void timeOutLosesTheLevel() throws Exception {
        InfoCanvas game = play("FF");
        Phone.set(game, "phaseStart", Long.valueOf(System.currentTimeMillis() - 1025000));
        await(game, "phase", Integer.valueOf(4), 2000);
        assertEquals(0, menu().screenState);
        assertEquals(0, ((Jammed_nok60MIDlet) phone.midlet).scores.getHighestScore());
    }

    @Test
    public void clearingTheLastLevelShowsTheCompletionScreen() throws Exception {
        phone = restartWith(100, 50);
        InfoCanvas game = play("FF");
        assertEquals(Integer.valueOf(49), get(game, "levelIndex"));
        phone.play(Phone.LEVEL_50, "pieceMoving", "tickCount");
        Phone.waitFor("the completion screen", new Callable<Boolean>() {
            public Boolean call() {
                return phone.current() instanceof ParkingGameCanvas
                        && ((ParkingGameCanvas) phone.current()).screenState == 4;
            }
        }, 40000);
        final ParticleEmitter confetti = (ParticleEmitter) get(phone.current(), "explosion");
        Phone.waitFor("confetti", new Callable<Boolean>() {
            public Boolean call() {
                return confetti.getCount() > 0;
            }
        }, 10000);
        assertEquals(50, ((Jammed_nok60MIDlet) phone.midlet).scores.getHighestTime());
        phone.keys("F");
        assertEquals(0, menu().screenState);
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
        assertEquals(0, menu().screenState);
        assertEquals("1234", RmsStorage.loadUserName());
        assertEquals("57", RmsStorage.loadUserCode());
        assertEquals("1234", online.user);
    }

    @Test
    public void exitSavesScoresAndSettingsForTheNextStart() throws Exception {
        Jammed_nok60MIDlet midlet = (Jammed_nok60MIDlet) phone.midlet;
        midlet.scores.insert(3000, 4);
        midlet.settingOne = false;
        phone.keys("DDDF");
        assertFalse(phone.running());
        assertEquals("4:3000", RmsStorage.getHiscore(1));

        phone = phone.restart();
        midlet = (Jammed_nok60MIDlet) phone.midlet;
        assertFalse(midlet.settingOne);
        assertEquals(4, midlet.levelCount);
        phone.keys("DF");
        assertTrue(phone.shown().contains("3000"));
    }

    @Test
    public void thePhonePausesThenEndsTheGame() throws Exception {
        InfoCanvas game = play("FF");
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
        assertNull(get(game, "carImages"));
        assertNull(get(game, "digitImages"));
        assertNull(get(game, "messagePopup"));
    }
}
