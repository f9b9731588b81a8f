/*
 * Runs the application lifecycle and moves the display between three screens: a ParkingGameCanvas
 * for menus and the completion screen, an InfoCanvas built with a level number and started with
 * startGame, and a HiScoreCanvas for name entry. The constructor reads the saved user name, code
 * and two option flags, loads the score table and derives how many levels are unlocked. Leaving
 * the menu canvas stops its thread, drops the reference and calls System.gc before the next screen
 * is built. The callbacks onGameOver, onCancel and onProgress bring control back to a menu canvas,
 * and destroyApp writes scores and flags back to storage.
 */
package MeldaTix;

import app.effects.Callback;
import app.effects.GraphicsUtil;
import app.effects.HiScoreCanvas;
import app.effects.RmsStorage;
import app.effects.ScoreTable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Jammed_nok60MIDlet extends MIDlet implements Callback {
  
  private Display display;
  private ParkingGameCanvas gameCanvas;
  private InfoCanvas infoCanvas = null;
  public ScoreTable scores = null;
  private HiScoreCanvas nameEntry = null;
  private int reserved = 0;
  private int reserved2 = 0;
  private Image logoImage = null;
  private static final String gameId = "720345";
  private static final String gameKey = "02";
  private String userName;
  private String userCode;
  /**
   * Music and vibrate settings; destroyApp stores them as flag one and flag two, and both are
   * handed to every InfoCanvas.
   */
  public boolean musicOn = true;
  public boolean vibrateOn = true;
  public String versionText = "v";
  /**
   * How many levels the level menu offers; it starts at the highest saved level and onGameOver
   * only ever raises it.
   */
  public int levelCount = 1;

  public Jammed_nok60MIDlet() {
    display = Display.getDisplay(this);
    try {
      userName = RmsStorage.loadUserName();
      userCode = RmsStorage.loadUserCode();
      this.musicOn = RmsStorage.isFlagOneSet();
      this.vibrateOn = RmsStorage.isFlagTwoSet();
    }
    catch (Exception e) {
      userName = "";
      userCode = "";
      this.musicOn = true;
      this.vibrateOn = true;
    }
    scores = new ScoreTable(3);
    scores.load();
    levelCount = scores.getHighestLevel();
    // A highest level below 1, such as 0, would leave the level menu with only Exit, so the count
    // is kept at least 1.
    if (levelCount < 1)
      levelCount = 1;
    this.versionText = this.versionText + getAppProperty("MIDlet-Version");
    gameCanvas = new ParkingGameCanvas(this, 0, this.levelCount);
  }

  public void startApp() {
    // The canvas is null after destroyApp, showInfoScreen or showLevel, so it is rebuilt at state
    // 0, the main menu
    if (gameCanvas == null) {
      gameCanvas = new ParkingGameCanvas(this, 0, this.levelCount);
    }
    gameCanvas.startThread();
    Display.getDisplay(this).setCurrent(gameCanvas);
  }

  public void pauseApp() {
    if (infoCanvas != null)
      infoCanvas.pause();
  }

  public void destroyApp(boolean unconditional) {
    scores.save();
    RmsStorage.setFlagTwo(this.vibrateOn);
    RmsStorage.setFlagOne(this.musicOn);
    // Later screen changes call Display.getDisplay(this) instead of using this field, so clearing
    // it here does not affect them.
    display = null;
    if (gameCanvas != null) {
      gameCanvas.stopThread();
    }
    gameCanvas = null;
    if (infoCanvas != null) {
      infoCanvas.release();
    }
    infoCanvas = null;
  }

  void showMenu() {
    if (gameCanvas == null) {
      gameCanvas = new ParkingGameCanvas(this, 0, this.levelCount);
    }
    gameCanvas.startThread();
    Display.getDisplay(this).setCurrent(gameCanvas);
  }

  void showInfoScreen() {
    if (gameCanvas != null) {
      gameCanvas.stopThread();
      gameCanvas = null;
    }
    // Runs once the menu canvas is unreferenced, so its images can be reclaimed before InfoCanvas
    // allocates its own.
    System.gc();
    infoCanvas = new InfoCanvas(this, 1, this.vibrateOn, this.musicOn);
    infoCanvas.startGame();
    Display.getDisplay(this).setCurrent(infoCanvas);
  }

  public void quit() {
    // The platform does not call destroyApp after notifyDestroyed, so scores and flags are saved
    // here first.
    destroyApp(false);
    notifyDestroyed();
  }

  public void stopGame() {
    if (gameCanvas != null) {
      gameCanvas.stopThread();
    }
  }

  public void resumeGame() {
    if (gameCanvas == null) {
      gameCanvas = new ParkingGameCanvas(this, 0, this.levelCount);
    }
    gameCanvas.startThread();
    Display.getDisplay(this).setCurrent(gameCanvas);
  }

  public void newGame() {
    if (gameCanvas != null) {
      gameCanvas.stopThread();
    }
    gameCanvas = new ParkingGameCanvas(this, 0, this.levelCount);
    gameCanvas.startThread();
    Display.getDisplay(this).setCurrent(gameCanvas);
  }

  /**
   * Called from the level menu with the chosen level number
   */
  public void showLevel(final int level) {
    if (gameCanvas != null) {
      gameCanvas.stopThread();
    }
    gameCanvas = null;
    System.gc();
    infoCanvas = new InfoCanvas(this, level, this.vibrateOn, this.musicOn);
    infoCanvas.startGame();
    Display.getDisplay(this).setCurrent(infoCanvas);
  }

  void showNameEntry() {
    if (gameCanvas != null) {
      gameCanvas.stopThread();
    }
    try {
      logoImage = Image.createImage("/MeldaTix/g4mes_logo.png");
    }
    catch (Exception e) {
    }
    if (nameEntry == null) {
      // Created once and reused until onCancel clears it
      nameEntry = new HiScoreCanvas(this, userName, userCode, gameId, gameKey, logoImage, 2);
    }
    // Passes the table's highest score, highest level, number of entries and lowest score, each
    // through padNumber with widths 10, 4, 4 and 4.
    nameEntry.startSession(GraphicsUtil.padNumber(scores.getHighestScore(), 10), GraphicsUtil.padNumber(scores.getHighestLevel(), 4), GraphicsUtil.padNumber(scores.getEntryCount(), 4), GraphicsUtil.padNumber(scores.getLowestScore(), 4));
    Display.getDisplay(this).setCurrent(nameEntry);
    // Cleared so onCancel builds a fresh canvas
    gameCanvas = null;
  }

  public void onCancel() {
    if (nameEntry != null) {
      nameEntry.stopSession();
    }
    logoImage = null;
    // Reads back the name and code the player may have edited and saves them; a storage failure is
    // ignored, so the values then live only in memory.
    userName = nameEntry.user;
    userCode = nameEntry.code;
    try {
      RmsStorage.saveUser(userName, userCode);
    }
    catch (Exception e) {
    }
    nameEntry = null;
    System.gc();
    if (gameCanvas == null) {
      gameCanvas = new ParkingGameCanvas(this, 0, this.levelCount);
    }
    Display.getDisplay(this).setCurrent(gameCanvas);
    gameCanvas.startThread();
  }

  public void onGameOver(int score, int level) {
    onGameOver(score, level, false);
  }

  public void onGameOver(int score, int level, boolean completed) {
    int state = 0;
    // Only a positive score is recorded, and the table is saved at once rather than waiting for
    // destroyApp.
    if (score > 0) {
      scores.insert(score, level);
      scores.save();
    }
    // Reaching a higher level unlocks it: a game ending on level 3 with levelCount 2 adds Level 3
    // to the level menu.
    if (level > levelCount) {
      levelCount = level;
    }
    infoCanvas = null;
    System.gc();
    if (completed) {
      state = 4;
    }
    // The completion screen, state 4, appears only when a new canvas is built; an existing canvas
    // keeps its screen and only takes the new level count.
    if (gameCanvas == null) {
      gameCanvas = new ParkingGameCanvas(this, state, levelCount);
    } else {
      gameCanvas.levelCount = levelCount;
    }
    gameCanvas.startThread();
    Display.getDisplay(this).setCurrent(gameCanvas);
  }

  public void onSelect(int ignoredValue) {}

  public void onProgress(final int menuState) {
    // The argument is ignored; a fresh canvas at the main menu replaces the current one, which is
    // how the completion screen is left.
    if (gameCanvas != null) {
      gameCanvas.stopThread();
    }
    gameCanvas = null;
    System.gc();
    gameCanvas = new ParkingGameCanvas(this, 0, this.levelCount);
    gameCanvas.startThread();
    Display.getDisplay(this).setCurrent(gameCanvas);
  }
}
