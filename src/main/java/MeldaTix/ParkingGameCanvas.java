/*
 * Draws full-screen menus, a high-score list, instructions, a loading message and a completion
 * screen, over a background of car and truck sprites driving right along four lanes. A thread
 * running run calls update and then repaints about ten times a second, while paint also moves
 * every vehicle, so traffic advances once per painted frame. screenState decides what update,
 * paint and keyPressed do; key handling either changes that state or calls back into the MIDlet to
 * start a level, open name entry, quit or leave the completion screen. stopThread and
 * releaseImages drop images and the sprite list so memory can be reclaimed before the next screen
 * is built.
 */
package MeldaTix;

import app.effects.Carousel;
import app.effects.GraphicsUtil;
import app.effects.ListNode;
import app.effects.MathUtil;
import app.effects.NodeList;
import app.effects.ParticleEmitter;
import app.effects.ScoreTable;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ParkingGameCanvas extends FullCanvas implements Runnable {
  private Jammed_nok60MIDlet midlet;
  private Carousel menu;
  static final Font mediumFont;
  static final Font smallFont;
  private String versionText = "";
  static final int maxObjects = 100;
  /**
   * run keeps looping only while this field refers to its own thread, so clearing or replacing it
   * ends the loop after the current frame.
   */
  private volatile Thread gameThread = null;
  private ParticleEmitter explosion;
  // 0 main menu, 1 level select, 2 high scores, 3 instructions, 4 completion screen, 5 loading
  public int screenState = 0;
  /**
   * Counts update calls since construction; the completion screen uses it to time the white wipe
   * (below 40) and the particles (above 40 and 50).
   */
  private int frameCounter = 0;
  public int levelCount = 0;
  /**
   * Lanes sit laneHeight + 2 = 27 pixels apart, at y 27, 54, 81 and 108.
   */
  private int laneHeight = 25;
  private static final int carCount = 22;
  private static final int truckCount = 8;
  private Image headerImage = null;
  private Image[] carImages = new Image[carCount];
  private Image[] truckImages = new Image[truckCount];
  private NodeList sprites;

  static {
    mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  public ParkingGameCanvas(Jammed_nok60MIDlet midlet, int initialState, int numLevels) {
    this.midlet = midlet;
    screenState = initialState;
    this.levelCount = numLevels;
    this.versionText = this.versionText + midlet.getAppProperty("MIDlet-Version");
    this.menu = new Carousel(20, 75, getWidth() - 40, getHeight() - 40, 40);
    menu.showNext = true;
    buildMenu(screenState);
    // States 0 to 3 load the logo and all vehicle images and start five vehicles; state 4 has no
    // traffic and shows the completion image with a full-screen particle emitter; any other state
    // loads nothing.
    switch (screenState) {
      default:
        break;
      case 0:
      case 1:
      case 2:
      case 3:
        try {
          headerImage = Image.createImage("/MeldaTix/logo.png");
          for (int i=0; i<carCount; i++) {
            carImages[i] = Image.createImage("/MeldaTix/car_" + (i+1) + ".png");
          }
          for (int i=0; i<truckCount; i++) {
            truckImages[i] = Image.createImage("/MeldaTix/truck_" + (i+1) + ".png");
          }
          System.gc();
        } catch (Exception e) {
          System.out.println("Error loading sprites..." + e.getMessage());
          e.printStackTrace();
        }
        MathUtil.seedFromClock();
        sprites = new NodeList();
        for (int i = 0; i < 5; i++) {
          Vehicle v = new Vehicle(i);
          sprites.addLast(v);
        }
        break;
      case 4:
        carImages = null;
        truckImages = null;
        sprites = null;
        try {
          headerImage = Image.createImage("/MeldaTix/complete_screen.png");
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        explosion = new ParticleEmitter(0, 0, getWidth(), getHeight());
        explosion.running = true;
        break;
    }
    frameCounter = 0;
  }

  /**
   * Item ids are what handleSelect dispatches on: 1, 2, 3, 4, 6 on the main menu, 0 for Exit and
   * 1..levelCount for levels
   */
  void buildMenu(final int state) {
    menu.clearItems();
    switch (state) {
      default:
        return;
      case 0:
        menu.addItem("Start", 1);
        menu.addItem("High scores", 2);
        menu.addItem("games.example", 3);
        menu.addItem("Exit", 4);
        menu.addItem("Instructions", 6);
        menu.dimColor = 0xD0D0D0;
        menu.selectedColor = 0xFFFFFF;
        menu.setSelectedIndex(0);
        break;
      case 1:
        // Exit carries id 0 and each level its own number, so levelCount 3 gives Exit, Level 1,
        // Level 2, Level 3.
        menu.addItem("Exit", 0);
        for (int i=1; i<=levelCount; i++) {
          menu.addItem("Level "+i, i);
        }
        menu.dimColor = 0xD0D0D0;
        menu.selectedColor = 0xFFFFFF;
        menu.setSelectedIndex(999);
        break;
      // The loading state shows one item and asks for a repaint so the screen changes before the
      // level is built.
      case 5:
        menu.addItem("Loading", 0);
        menu.setSelectedIndex(0);
        repaint();
        break;
    }
  }

  public void paint(final Graphics g) {
    final DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    if (screenState==4) {
      g.setColor(0);
    } else {
      g.setColor(0xB0B0B0);
    }
    g.fillRect(0, 0, getWidth(), getHeight());
    // Vehicles are drawn in two passes, all shadows first, so no shadow is painted over a vehicle
    // drawn earlier.
    if (sprites!=null && !sprites.isEmpty()) {
    try {
      Vehicle v = (Vehicle)sprites.first();
      while (v!=null) {
        dg.setARGBColor(0xaa808080);
        // shadow offset depends on the sprite's artwork
        int shadowMod = 0;
        if (v.kind==1) {
          shadowMod = -1;
        } else if (v.imageIndex<4) {
          shadowMod = 0;
        } else if (v.imageIndex<9) {
          shadowMod = -1;
        } else if (v.imageIndex<13) {
          shadowMod = 3;
        } else if (v.imageIndex<18) {
          shadowMod = -1;
        } else {
          shadowMod = -3;
        }
        // Trucks get a 74 by laneHeight shadow shifted up-left by 3, cars a 49 by laneHeight-2 one
        // shifted by 1, then both coordinates add shadowMod; a car with imageIndex 10 has
        // shadowMod 3, so its shadow starts at xPos + 2, yPos + 2.
        g.fillRoundRect(v.xPos-(v.kind==1?3:1)+shadowMod,v.yPos-(v.kind==1?3:1)+shadowMod,v.kind==1?74:49,v.kind==1?laneHeight:laneHeight-2,4,4);
        v = (Vehicle)sprites.next(v);
      }
    }
    catch (Exception e) {
    }
    try {
      Vehicle v = (Vehicle)sprites.first();
      while (v!=null) {
        if (carImages!=null && truckImages!=null) {
          if (v.kind==1) {
            dg.drawImage(truckImages[v.imageIndex], v.xPos, v.yPos, Graphics.TOP|Graphics.LEFT, 0);
          } else {
            dg.drawImage(carImages[v.imageIndex], v.xPos, v.yPos, Graphics.TOP|Graphics.LEFT, 0);
          }
        }
        // Movement happens here rather than in update, so vehicles stand still whenever the canvas
        // is not shown and nothing is painted.
        v.move();
        v = (Vehicle)sprites.next(v);
      }
    }
    catch (Exception e) {
    }
    }
    g.setClip(0,0,getWidth(),getHeight());
    int y = 0;
    switch (screenState) {
      default:
        break;
      case 0:
      case 1:
        if (menu != null) {
          menu.draw(g);
        }
        break;
      case 2:
        y = 30;
        g.setFont(ParkingGameCanvas.mediumFont);
        GraphicsUtil.drawOutlinedText(g, "High Scores", getWidth() / 2, y, 0xFFFFFF, 0, 2);
        y += 20;
        g.setFont(ParkingGameCanvas.smallFont);
        for (int i = 0; i < midlet.scores.count; ++i) {
          final ScoreTable.ScoreEntry entry = (ScoreTable.ScoreEntry) midlet.scores.entries.elementAt(i);
          // Two-digit level: "0" is prefixed and the last two characters kept, so 7 gives "07" and
          // 12 gives "12".
          String lvl = "0"+String.valueOf(entry.level);
          lvl = lvl.substring(lvl.length()-2,lvl.length());
          if (entry != null) {
            // Rows are 12 pixels apart; rank is right-aligned at x 12, score at width - 45 and
            // level at width - 10.
            GraphicsUtil.drawOutlinedTextStyled(g, "" + (i + 1) + ":",12, y + i * 12, 0xFFFF00, 0, 2, Graphics.TOP | Graphics.RIGHT);
            GraphicsUtil.drawOutlinedTextStyled(g, "" + entry.score, getWidth() - 45, y + i * 12, 0xFFFF00, 0, 2, Graphics.TOP | Graphics.RIGHT);
            GraphicsUtil.drawOutlinedTextStyled(g, "Lvl "+ lvl, getWidth() - 10, y + i * 12, 0xFFFF00, 0, 2, Graphics.TOP | Graphics.RIGHT);
          }
        }
        break;
      case 3:
        g.setColor(0xFFFFFF);
        g.setFont(ParkingGameCanvas.smallFont);
        int line = 35;
        int x = getWidth() / 2;
        g.drawString("Move the cars around to",x,line,Graphics.TOP|Graphics.HCENTER);
        line=line+11;
        g.drawString("get your striped car out",x,line,Graphics.TOP|Graphics.HCENTER);
        line=line+11;
        g.drawString("of the car park.",x,line,Graphics.TOP|Graphics.HCENTER);
        line=line+15;
        g.drawString("Use 2, 4, 6, 8 to move the",x,line,Graphics.TOP|Graphics.HCENTER);
        line=line+11;
        g.drawString("cursor and 5 to select/unselect.",x,line,Graphics.TOP|Graphics.HCENTER);
        line=line+11;
        g.drawString("",x,line,Graphics.TOP|Graphics.HCENTER);
        line=line+15;
        g.drawString("Use 0 to pause, 5 to reset",x,line,Graphics.TOP|Graphics.HCENTER);
        line=line+11;
        g.drawString("and 1 to quit in pause mode.",x,line,Graphics.TOP|Graphics.HCENTER);
        line=line+41;
        g.drawString("For more games visit:",x,line,Graphics.TOP|Graphics.HCENTER);
        line=line+15;
        g.drawString("http://games.example",x,line,Graphics.TOP|Graphics.HCENTER);
        break;
      case 4:
        // Particles start being emitted after frame 40 but are drawn only from frame 51.
        if (frameCounter > 50 && explosion.getCount() > 0) {
          explosion.drawAll(g);
        }
        break;
    }
    if (headerImage!=null) {
      dg.drawImage(headerImage,getWidth()/2,4,Graphics.TOP|Graphics.HCENTER,0);
    }
    if (screenState!=3 && screenState!=4) {
      g.setFont(ParkingGameCanvas.smallFont);
      g.setColor(0);
      g.drawString("©2004 games.example "+midlet.versionText, getWidth() / 2, getHeight()-12, Graphics.TOP | Graphics.HCENTER);
    }
    if (screenState==4 && frameCounter < 40) {
      final int barCount = 40;
      // Forty white bars shrink by one pixel per frame; on a 208-pixel-high screen each bar is 5
      // pixels, so at frame 3 they are 2 pixels high and from frame 5 their height is zero or less
      // and nothing is drawn.
      final int barHeight = getHeight() / barCount;
      g.setColor(0xFFFFFF);
      for (int i = 0; i < barCount; ++i) {
        g.fillRect(0, i * barHeight, getWidth(), barHeight - frameCounter);
      }
    }
    if (screenState==5) {
      g.setFont(ParkingGameCanvas.mediumFont);
      g.setColor(0xFFFFFF);
      g.drawString("Loading...", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }
  }

  public void update() {
    ++frameCounter;
    switch (screenState) {
      default:
        return;
      case 0:
      case 1:
        menu.animate();
        break;
      case 4:
        // New particles are added only after the wipe and while fewer than 100 exist.
        if (frameCounter > 40 && explosion.getCount() < 100) {
          // range is half the screen width in 8-bit fixed point and x is range / 2 plus a random
          // value below range: on a 176-pixel-wide screen range is 22528, so x falls between pixel
          // 44 and just under 132; y is random within the top half.
          final int range = (getWidth() << 8) / 2;
          explosion.emitStream(range / 2 + MathUtil.randomBelow(range), MathUtil.randomBelow(getHeight() / 2 << 8), MathUtil.randomBelow(10) + 5);
        }
        if (explosion.getCount() > 0) {
          explosion.updateAll();
          break;
        }
        break;
    }
  }

  protected void keyPressed(final int keyCode) {
    final int action = getGameAction(keyCode);
    if (action == UP && (screenState == 0||screenState == 1)) {
      menu.selectPrevious();
    }
    else if (action == DOWN&& (screenState == 0||screenState == 1)) {
      menu.selectNext();
    }
    else if (action == FIRE || action==LEFT || action==RIGHT) {
      switch (screenState) {
        case 0:
        case 1: {
          handleSelect();
          break;
        }
        case 2:
        case 3: {
          // FIRE, LEFT and RIGHT all select; the high-score and instruction screens are only
          // reached from the main menu, which still holds its items, so the menu is not rebuilt.
          screenState = 0;
          break;
        }
        case 4: {
          midlet.onProgress(0);
          break;
        }
      }
    }
  }

  private void handleSelect() {
    if (screenState==0) {
      switch (menu.getSelectedId()) {
        case 1: {
          screenState = 1;
          buildMenu(screenState);
          break;
        }
        case 2: {
          screenState = 2;
          break;
        }
        case 3: {
          releaseImages();
          midlet.showNameEntry();
          break;
        }
        case 4: {
          releaseImages();
          midlet.quit();
          break;
        }
        case 6: {
          screenState = 3;
          break;
        }
      }
    } else {
      if (menu.getSelectedId()==0) {
        screenState = 0;
        buildMenu(screenState);
      } else {
        final int level = menu.getSelectedId();
        // Switches to the loading screen, and serviceRepaints waits for it to be painted before
        // the images are dropped and the level is built.
        screenState = 5;
        buildMenu(screenState);
        serviceRepaints();
        releaseImages();
        midlet.showLevel(level);
      }
    }
  }

  protected void keyReleased(final int keyCode) {}

  protected void keyRepeated(final int keyCode) {}

  public void run() {
    final Thread thisThread = Thread.currentThread();
    try {
      while (thisThread == gameThread) {
        final long startTime = System.currentTimeMillis();
        update();
        if (isShown()) {
          repaint();
          serviceRepaints();
        }
        final long elapsed = System.currentTimeMillis() - startTime;
        // Frames are paced to 100 ms: a 30 ms frame waits 70 ms, and a frame of 100 ms or more
        // only yields.
        if (elapsed < 100L) {
          synchronized (this) {
            this.wait(100L - elapsed);
          }
        }
        else {
          Thread.yield();
        }
      }
    }
    catch (InterruptedException ex) {}
  }

  /**
   * Each call starts a new thread; replacing gameThread makes any earlier loop stop at its next
   * check.
   */
  public synchronized void startThread() {
    (gameThread = new Thread(this)).start();
  }

  public synchronized void stopThread() {
    // Clearing gameThread ends run after its current frame; the other fields are dropped so their
    // memory can be reclaimed.
    gameThread = null;
    menu = null;
    explosion = null;
    headerImage = null;
    carImages = null;
    truckImages = null;
    sprites = null;
  }
  
  /**
   * Unlike stopThread this keeps the menu and header image, so the loading screen can still be
   * painted.
   */
  private void releaseImages() {
    sprites = null;
    carImages = null;
    truckImages = null;
  }
  
  /**
   * A sprite node in the sprites list; kind 0 is a car and 1 a truck, and imageIndex selects
   * within the matching image array.
   */
  class Vehicle extends ListNode {

    public int carIndex;
    public int xPos;
    public int yPos;
    // speeds are fixed-point with 8 fractional bits
    public int maxSpeed;
    public int speed;
    public int kind;
    public int imageIndex;
    
    public Vehicle(int carIndex) {
      this.carIndex = carIndex;
      placeRandomly();
    }
    
    public void placeRandomly() {
    // Up to 10 attempts; if every one collides, maxSpeed stays 0 and move tries again on the next
    // frame.
    int safetyCount = 10;
    boolean collision = true;
    maxSpeed = 0;
      while (safetyCount-- > 0 && collision) {
        kind = MathUtil.randomBelow(2); // 2 kinds
        // The image is picked with the kind, so even a vehicle left unplaced draws from its own
        // set
        if (kind==0) {
          imageIndex = MathUtil.randomBelow(carCount);
        } else if (kind==1) {
          imageIndex = MathUtil.randomBelow(truckCount);
        }
        // Starts off-screen left, x between -179 and -80, in one of four lanes.
        xPos = -80-MathUtil.randomBelow(100);
        yPos = (laneHeight+2)*(MathUtil.randomBelow(4)+1);
        collision = false;          
        if (sprites!=null && !sprites.isEmpty()) {
        try {
          Vehicle v = (Vehicle)sprites.first();
          while (v!=null) {
            // A spot is rejected when another vehicle in the same lane is less than 70 pixels away
            // on either side.
            if (v.carIndex!=carIndex && yPos==v.yPos) {
              if (Math.abs(xPos-v.xPos)<70) {
                collision = true;
              }
            }
            v = (Vehicle)sprites.next(v);
          }
        }
        catch (Exception e) {
        }
        }
        if (collision==false) {
          // Cars get 1 to 4 pixels per frame and trucks 1 to 3, in fixed point, such as 3 << 8 =
          // 768; speed restarts at 0.
          maxSpeed = (MathUtil.randomBelow(4-kind)+1)<<8;
          speed = 0;
        }
      }
    }
    
    public void move() {
      if (maxSpeed==0) {
        placeRandomly();
      } else {
        // Only the whole-pixel part of speed moves the vehicle: a speed of 384 moves 1 pixel.
        xPos = xPos + (speed>>8);
        if (xPos>getWidth()) {
          placeRandomly();
        }
        try {
        Vehicle v = (Vehicle)sprites.first();
          while (v!=null) {
            if (v.carIndex!=carIndex && yPos==v.yPos) {
              // Each vehicle ahead in the lane closer than 55 pixels (car) or 80 (truck) halves
              // speed, so two such vehicles quarter it.
              if (xPos<v.xPos) {
                int distance = (v.xPos-xPos);
                int limit = kind==0?55:80;
                if (distance<limit) {
                  if (speed>=0) {
                    speed = speed / 2;
                  }
                }
              }
            }
            v = (Vehicle)sprites.next(v);
          }
        }
        catch (Exception e) {
        }
        // Accelerates by 16, a sixteenth of a pixel per frame; from rest it reaches 256, one pixel
        // per frame, after 16 frames.
        if (speed < maxSpeed) {
          speed = speed + 16;
        }
      }
    }
  }
}
