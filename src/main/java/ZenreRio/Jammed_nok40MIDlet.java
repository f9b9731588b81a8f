/*
 * Runs the MIDlet lifecycle and moves the display between the menu canvas, the in-game screen and
 * the online high-score screen, building each screen when needed and releasing the previous one.
 * It loads the player name, code, music and vibration flags and the score table at start, and
 * writes them back on exit or after entry. The game screen and the high-score screen report back
 * through onGameOver and onCancel, which raise the unlocked level count and rebuild the menu
 * canvas.
 */
package ZenreRio;

import app.effects.Callback;
import app.effects.GraphicsUtil;
import app.effects.HiScoreCanvas;
import app.effects.RmsStorage;
import app.effects.ScoreTable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Jammed_nok40MIDlet extends MIDlet implements Callback {
   private Display display;
   private GameCanvas gameCanvas;
   private GameScreen gameScreen = null;
   /**
    * Also read by GameCanvas to draw the high-score list.
    */
   public ScoreTable scores = null;

   private HiScoreCanvas entryScreen = null;
   private int counter = 0;
   private int pending = 0;
   private Image logo = null;

   private static final String gameId = "YOUR_GAME_ID";
   private static final String gameKey = "01";

   private String userName;
   private String userCode;
   public boolean musicOn = true;
   public boolean vibrateOn = true;

   /**
    * The menu canvas footer shows this text, which is "v" followed by the MIDlet-Version property.
    */
   public String versionText = "v";

   public int levelCount = 1;

   public Jammed_nok40MIDlet()
   {
      display = Display.getDisplay(this);
      // If any stored value fails to load, all four settings fall back to an empty name and code
      // with music and vibration on.
      try {
         userName = RmsStorage.loadUserName();
         userCode = RmsStorage.loadUserCode();
         musicOn = RmsStorage.isFlagOneSet();
         vibrateOn = RmsStorage.isFlagTwoSet();
      } catch (Exception e) {
         userName = "";
         userCode = "";
         musicOn = true;
         vibrateOn = true;
      }

      scores = new ScoreTable(3);
      scores.load();

      // The highest stored level is the highest unlocked one, so the level menu lists at least
      // one level.
      levelCount = scores.getHighestLevel();
      if (levelCount < 1)
         levelCount = 1;

      versionText += getAppProperty("MIDlet-Version");
      gameCanvas = new GameCanvas(this, 0, levelCount);
   }

   /**
    * Also runs on resume; startThread replaces any earlier loop thread, so the canvas never runs
    * two loops.
    */
   public void startApp() {

      if (gameCanvas==null)
         gameCanvas = new GameCanvas(this, 0, levelCount);

      gameCanvas.startThread();
      Display.getDisplay(this).setCurrent(gameCanvas);


   }

   /**
    * Only a running game is paused; the menu canvas loop keeps going.
    */
   public void pauseApp() {
      if (gameScreen != null)
         gameScreen.pause();
   }

   /**
    * Scores and the two flags are written before the canvas and game screen are released, so
    * settings persist even when shutdown is forced.
    */
   public void destroyApp(boolean unconditional) {
      scores.save();

      RmsStorage.setFlagTwo(vibrateOn);
      RmsStorage.setFlagOne(musicOn);

      display = null;
      if (gameCanvas != null)
         gameCanvas.release();
      gameCanvas = null;
      if (gameScreen != null)
         gameScreen.dispose();
      gameScreen = null;
   }

   void showGameCanvas() {
      if (gameCanvas == null)
         gameCanvas = new GameCanvas(this, 0, levelCount);

      gameCanvas.startThread();
      Display.getDisplay(this).setCurrent(gameCanvas);



   }

   /**
    * The game canvas and its sprite images are dropped and collected before the game screen is
    * built, keeping only one screen's images in memory at a time.
    */
   void showGameScreen() {
      if (gameCanvas != null)
         gameCanvas.release();
      gameCanvas = null;
      System.gc();

      gameScreen = new GameScreen(this, 1, vibrateOn, musicOn);
      gameScreen.startThread();

      Display.getDisplay(this).setCurrent(gameScreen);
   }

   /**
    * Saves and releases everything through destroyApp before telling the platform that the MIDlet
    * has ended.
    */
   public void quit() {
      destroyApp(false);
      notifyDestroyed();
   }

   public void stopCanvas() {
      if (gameCanvas != null)
         gameCanvas.release();
   }

   public void showCanvas() {

      if (gameCanvas == null) {
         gameCanvas = new GameCanvas(this, 0, levelCount);
      }

      gameCanvas.startThread();
      Display.getDisplay(this).setCurrent(gameCanvas);
   }

   public void restartGame() {
      if (gameCanvas != null)
         gameCanvas.release();

      gameCanvas = new GameCanvas(this, 0, levelCount);

      gameCanvas.startThread();
      Display.getDisplay(this).setCurrent(gameCanvas);
   }

   /**
    * Same as showGameScreen but opens the chosen level rather than level 1.
    */
   public void showLevel(int level) {
      if (gameCanvas != null)
         gameCanvas.release();
      gameCanvas = null;
      System.gc();



      gameScreen = new GameScreen(this, level, vibrateOn, musicOn);
      gameScreen.startThread();

      Display.getDisplay(this).setCurrent(gameScreen);



   }

   void showEntryScreen() {
      if (gameCanvas != null)
         gameCanvas.release();


      try {
         logo = Image.createImage("/ZenreRio/g4mes_logo.png");
      } catch (Exception e) {
      }

      if (entryScreen == null)
         entryScreen = new HiScoreCanvas(this, userName, userCode, gameId, gameKey, logo, 1);

      // The best score is padded to 10 digits, while the highest level, the number of entries and
      // the lowest score are each padded to 4.
      entryScreen.startSession(GraphicsUtil.padNumber(scores.getHighestScore(), 10), GraphicsUtil.padNumber(scores.getHighestLevel(), 4), GraphicsUtil.padNumber(scores.getEntryCount(), 4), GraphicsUtil.padNumber(scores.getLowestScore(), 4));
      Display.getDisplay(this).setCurrent(entryScreen);
      gameCanvas = null;

   }

   /**
    * Keeps the name and code typed on the entry screen and stores them, ignoring any storage
    * failure, before returning to the menu canvas.
    */
   public void onCancel() {
      if (entryScreen != null)
         entryScreen.stopSession();

      logo = null;
      userName = entryScreen.user;
      userCode = entryScreen.code;

      try {
         RmsStorage.saveUser(userName, userCode);
      } catch (Exception e) {}

      entryScreen = null;
      System.gc();

      if (gameCanvas == null) {
         gameCanvas = new GameCanvas(this, 0, levelCount);
      }
      Display.getDisplay(this).setCurrent(gameCanvas);
      gameCanvas.startThread();

   }

   public void onGameOver(int score, int level) {
      onGameOver(score, level, false);
   }

   /**
    * Only a positive score is recorded, and reaching a level higher than levelCount unlocks it for
    * the level menu.
    */
   public void onGameOver(int score, int level, boolean completed ) {

      if (score > 0) {
         scores.insert(score, level);
         scores.save();
      }

      if (level > levelCount)
         levelCount = level;

      gameScreen = null;
      System.gc();

      // state 4 opens the level-complete screen
      int state = 0;
      if (completed)
         state = 4;

      // State 4 applies only to a newly built canvas; an existing canvas keeps its current state
      // and just gets the new level count.
      if (gameCanvas == null)
         gameCanvas = new GameCanvas(this, state, levelCount);
      else
         gameCanvas.levelCount = levelCount;

      gameCanvas.startThread();
      Display.getDisplay(this).setCurrent(gameCanvas);

   }

   public void onSelect(int i) {
   }

   /**
    * Always throws away the current canvas and builds a fresh main-menu canvas; the completion
    * screen calls this to go back to the menu.
    */
   public void onProgress ( int progress ) {
      if (gameCanvas!=null)
         gameCanvas.release();
      gameCanvas = null;
      System.gc();


      gameCanvas = new GameCanvas(this, 0, levelCount);

      gameCanvas.startThread();
      Display.getDisplay(this).setCurrent(gameCanvas);
   }

}
