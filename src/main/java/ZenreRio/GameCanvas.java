/*
 * Runs the title, level-select, high-score, instructions and level-complete screens on one
 * full-screen canvas, picked by the integer state. A background thread in run() calls update() and
 * then repaints roughly ten times a second. Painting also moves the decorative cars, so the cars
 * advance only on frames that are actually painted. Key presses change the state or call back into
 * the MIDlet to switch screens. release() and releaseImages() null the shared fields while the
 * loop may still be running, so paint checks them before use.
 */
package ZenreRio;

import app.effects.Carousel;
import app.effects.GraphicsUtil;
import app.effects.ListNode;
import app.effects.MathUtil;
import app.effects.NodeList;
import app.effects.ParticleEmitter;
import app.effects.ScoreTable;
import app.effects.SoundPlayer;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
   private Jammed_nok40MIDlet midlet;
   private Carousel menu;
   static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private String versionText = "";

   static final int spriteCap = 100;

   /**
    * The run loop keeps going only while this field still refers to its own thread, so nulling or
    * replacing it ends that loop at its next check.
    */
   private volatile Thread gameThread = null;

   private SoundPlayer soundPlayer = null;
   private ParticleEmitter particles;

   // 0 menu, 1 level menu, 2 high scores, 3 instructions, 4 level complete
   public int state = 0;
   /**
    * Counts update() calls since construction; the level-complete screen uses it to time the white
    * fade (first 40 frames) and the particles (after 40 and 50).
    */
   private int frameCount = 0;

   public int levelCount = 0;

   /**
    * Row height of the sprite sheet; small car frames are twice as wide (30x15) and big ones three
    * times as wide (45x15).
    */
   private int spriteHeight = 15;


   private static final int spriteCount = 14;
   private static final int carFrames = 4;

   private Image logoImage = null;
   private Image[] spriteImages = new Image[spriteCount];
   private Image[] bigSpriteImages = new Image[carFrames];

   /**
    * Holds the five CarSprite objects; paint walks the list, and each car walks it too, to find
    * others in its lane.
    */
   private NodeList sprites;


   public GameCanvas(Jammed_nok40MIDlet midlet, int type, int levelCount) {
      super();

      this.midlet = midlet;
      this.state = type;
      this.levelCount = levelCount;

      soundPlayer = new SoundPlayer();


      versionText += midlet.getAppProperty("MIDlet-Version");

      int top = 60;

      menu = new Carousel(0, top, getWidth(), getHeight() - top, 30);
      menu.showNext = true;
      // Runs for every state, but only states 0 and 1 add items, so for the other states it just
      // empties the menu.
      buildMenu(state);

      // States 0 to 3 share the logo, sprite slices and cars, and state 4 swaps them for the
      // completion image and particles.
      switch (this.state) {
         case 2:
         case 3:
         case 0:
         case 1:

            try {
               logoImage = Image.createImage("/ZenreRio/logo.png");

               Image sheet = Image.createImage("/ZenreRio/sprites_01.png");
               int x = 0;
               int y = 0;
               // Each frame is cut by drawing the whole sheet at a negative y offset into a small
               // image, so sheet row i lands at its top; for example, frame 3 takes sheet rows 45
               // to 59.
               for (int i = 0; i < spriteCount; i++) {
                  spriteImages[i] = DirectUtils.createImage(spriteHeight * 2, spriteHeight, 0x00000000);
                  spriteImages[i].getGraphics().drawImage(sheet, 0 - x, 0 - y, Graphics.TOP | Graphics.LEFT);
                  y += spriteHeight;
               }

               // Big frames start right below the 14 small rows, at y = 210, so big frame 2 takes
               // rows 240 to 254.
               y = spriteHeight * spriteCount;

               for (int i = 0; i < carFrames; i++) {
                  bigSpriteImages[i] = DirectUtils.createImage(spriteHeight * 3, spriteHeight, 0x00000000);
                  bigSpriteImages[i].getGraphics().drawImage(sheet, 0 - x, 0 - y, Graphics.TOP | Graphics.LEFT);
                  y += spriteHeight;
               }

               // The full sheet is dropped and a collection is requested so that only the slices
               // stay in memory.
               sheet = null;
               System.gc();

            } catch (Exception e) {
               System.out.println("Error loading sprites..." + e.getMessage());
               e.printStackTrace();
            }

            // Seeded before the cars are built, because each car's reset() draws random kinds,
            // frames and positions.
            MathUtil.seedFromClock();

            sprites = new NodeList();
            // Cars are added one at a time, so each new car's overlap check sees only the cars
            // already in the list.
            for (int i = 0; i < 5; i++) {
               GameCanvas.CarSprite sprite = new GameCanvas.CarSprite(i);
               // add it to the linked list
               sprites.addLast(sprite);
            }

            break;

         case 4:
            // The completion screen shows no cars; with sprites null, paint skips the car passes
            // entirely.
            spriteImages = null;
            bigSpriteImages = null;

            sprites = null;

            try {
               logoImage = Image.createImage("/ZenreRio/complete_screen.png");
            } catch (Exception e) {
              e.printStackTrace();
            }


            particles = new ParticleEmitter(0, 0, getWidth(), getHeight());
            particles.running = true;

            break;
      }
      frameCount = 0;

   }


   /**
    * Items carry ids that handleSelect switches on, not their list positions; for example,
    * "Instructions" is the fifth item but has id 6.
    */
   void buildMenu(int type) {
      menu.clearItems();

      switch (type) {
         case 0:
            menu.addItem("Start", 1);
            menu.addItem("High scores", 2);
            menu.addItem("arcade.example", 3);
            menu.addItem("Exit", 4);
            menu.addItem("Instructions", 6);

            menu.dimColor = 0x00d0d0d0;
            menu.selectedColor = 0x00ffffff;


            menu.setSelectedIndex(0);
            break;

         case 1:
            menu.addItem("Exit", 0);
            // Exit has id 0 and each level's id is its number, so a levelCount of 3 gives ids 0,
            // 1, 2 and 3.
            for (int i = 1; i <= this.levelCount; i++) {
               menu.addItem("Level " + i, i);
            }

            menu.dimColor = 0x00d0d0d0;
            menu.selectedColor = 0x00ffffff;
            menu.setSelectedIndex(999);
            break;


      }

   }

   /**
    * Besides drawing, this advances every car by calling move(), so the car animation is tied to
    * painted frames.
    */
   public void paint(Graphics g) {

      DirectGraphics dg = DirectUtils.getDirectGraphics(g);

      // clear the canvas
      if (state == 4)
         g.setColor(0x00000000);
      else
         g.setColor(0x00b0b0b0);
      g.fillRect(0, 0, getWidth(), getHeight()); // clear the backbuffer

      if (sprites != null && !sprites.isEmpty()) {

         // Shadows are drawn in a pass of their own before any car, so no shadow covers a
         // neighbouring car.
         try {
            for (GameCanvas.CarSprite spr = (GameCanvas.CarSprite) sprites.first();
                 spr != null;
                 spr = (GameCanvas.CarSprite) sprites.next(spr)) {
               dg.setARGBColor(0xaa606060);
               // The shadow sits 2 px left of and 1 px above the car, with its width matching the
               // car kind (45 for big, 30 for small).
               g.fillRect(spr.posX - 2, spr.posY - 1, (spr.kind == 1) ? 45 : 30, 15);
            }

         } catch (Exception e) {
            // oops, had a null pointer or something
         }

         try {
            for (GameCanvas.CarSprite spr = (GameCanvas.CarSprite) sprites.first();
                 spr != null;
                 spr = (GameCanvas.CarSprite) sprites.next(spr)) {

               // The image arrays are cleared by release() and releaseImages() while the thread
               // may still run, so each frame checks them.
               if (spriteImages != null && bigSpriteImages != null) {

                  if (spr.kind == 1)
                     dg.drawImage(bigSpriteImages[spr.frame], spr.posX, spr.posY, Graphics.TOP | Graphics.LEFT, 0);
                  else
                     dg.drawImage(spriteImages[spr.frame], spr.posX, spr.posY, Graphics.TOP | Graphics.LEFT, 0);
               }

               // A car moves after it is drawn, so its new position shows on the next frame.
               spr.move();
            }

         } catch (Exception e) {
            // oops, had a null pointer or something
         }

      }

      int centerX = getWidth() / 2;
      int bottom = getHeight();

      switch (state) {
         case 0:
         case 1:
            if (menu != null)
               menu.draw(g);

            break;

         case 2:

            int y = 30;
            g.setFont(largeFont);
            GraphicsUtil.drawOutlinedText(g, "High Scores", centerX, y, 0x00ffffff, 0x00000000, 2);
            y += 20;
            g.setFont(smallFont);

            String lvl, levelText;

            // Rows start at y = 50 and are 12 px apart, with the rank, score and level
            // right-aligned in three columns.
            for (int i = 0; i < midlet.scores.count; i++) {
               ScoreTable.ScoreEntry rec = (ScoreTable.ScoreEntry) midlet.scores.entries.elementAt(i);

               StringBuffer sb = new StringBuffer();
               // The level is padded to two digits by prefixing "0" and keeping the last two
               // characters: level 7 gives "07" and level 12 gives "012", which becomes "12".
               sb.append("0").append(String.valueOf(rec.level));

               lvl = sb.toString();
               levelText = lvl.substring(lvl.length() - 2, lvl.length());

               if (rec != null) {
                  GraphicsUtil.drawOutlinedTextStyled(g, "" + (i + 1) + ":", 12, y + (i * 12), 0x00ffff00, 0x00000000, 2, Graphics.TOP | Graphics.RIGHT);
                  GraphicsUtil.drawOutlinedTextStyled(g, "" + rec.score, getWidth() - 45, y + (i * 12), 0x00ffff00, 0x00000000, 2, Graphics.TOP | Graphics.RIGHT);
                  GraphicsUtil.drawOutlinedTextStyled(g, "Lvl " + levelText, getWidth() - 10, y + (i * 12), 0x00ffff00, 0x00000000, 2, Graphics.TOP | Graphics.RIGHT);

               }
            }

            break;


         case 3:
            g.setColor(0x00ffffff);
            g.setFont(smallFont);

            int lineY = 25;
            g.drawString("Move the cars around", centerX, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += 11;

            g.drawString("to get your striped", centerX, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += 11;

            g.drawString("car out of the car park.", centerX, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += 15;

            g.drawString("Use 2, 4, 6, 8 to move", centerX, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += 11;

            g.drawString("the cursor and 5 to", centerX, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += 11;

            g.drawString("select/unselect.", centerX, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += 15;

            g.drawString("Use 0 to pause, and 1", centerX, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += 11;

            g.drawString("to quit in pause mode.", centerX, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += 11;

            break;

         case 4:
            // Particles are drawn only after frame 50, although update() starts emitting them
            // after frame 40.
            if (frameCount > 50) {

                if (particles.getCount() > 0) {
                   particles.drawAll(g);
                }

            }


            break;
      }

      // Logo
      if (logoImage != null) {
         g.drawImage(logoImage, getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
      }

      if (state != 3 && state != 4) {
         // Messages
         g.setFont(smallFont);
         g.setColor(0x00000000);
         g.drawString("\u00a92004 arcade.example " + midlet.versionText, centerX, bottom - 9, Graphics.TOP | Graphics.HCENTER);
      }

      if (state == 4) { // fade out the white
         if (frameCount < 40) {

             // The screen is split into 40 bands, and each white bar is ydiv - frameCount tall, so
             // the bars thin by one pixel per frame. With a height of 200, the bars start 5 px
             // tall and draw nothing once frameCount reaches 5, because MIDP fills nothing for a
             // height of zero or less.
             int divs = 40;
             int ydiv = getHeight() / divs;
             g.setColor(0x00ffffff);
             for ( int k=0;k<divs;k++ ) {
                 g.fillRect(0,k * ydiv, getWidth(),ydiv - frameCount);
             }
         }
      }

   }

   /**
    * Called once per loop by run(), before the repaint, so frameCount already counts the frame
    * being painted.
    */
   public void update() {
      frameCount++;

      switch (state) {
         case 0:
         case 1:
            menu.animate();
            break;

         case 4:

            // Emission waits for the fade to finish and stops adding streams while 100 or more
            // particles are alive.
            if (frameCount > 40) {
               if (particles.getCount() < 100) {
                  // Positions are 8.8 fixed point. For a width of 128, centerX is 16384 (64 px)
                  // and minX is 8192 (32 px), so streams start between 32 and 96 px across and in
                  // the top half of the screen, with 5 to 14 particles each.
                  int centerX = ((getWidth() << 8) / 2);
                  int minX = centerX / 2;
                  int dist = centerX;
                  int xpos = minX + MathUtil.randomBelow(dist);

                  particles.emitStream(xpos, MathUtil.randomBelow((getHeight() / 2) << 8), MathUtil.randomBelow(10) + 5);

                  soundPlayer.vibrate(50, 10);
               }
            }

            if (particles.getCount() > 0)
                particles.updateAll();

            break;
      }

   }


   protected void keyPressed(int keyCode) {
      int action = getGameAction(keyCode);

      if (action == UP && (state == 0 || state == 1)) {
         menu.selectPrevious();

      } else if (action == DOWN && (state == 0 || state == 1)) {
         menu.selectNext();

      } else if (action == FIRE || action == LEFT || action == RIGHT) {


         switch (state) {
            case 0:
            case 1:
               handleSelect();
               break;
            case 2:
            case 3:
               state = 0;
               break;
            case 4:


               // Leaving the completion screen stops the sound first; onProgress then releases
               // this canvas and builds a fresh menu canvas.
               if (soundPlayer != null)
                  soundPlayer.stopPlaying();

               midlet.onProgress(0);
               break;
         }
      }
   }

   /**
    * In the main menu the selected id picks the target screen, and ids 3 and 4 free the car images
    * before the MIDlet moves away from this canvas.
    */
   private void handleSelect() {
      if (state == 0) {

         switch (menu.getSelectedId()) {
            case 2:
               state = 2;
               break;

            case 1:
               state = 1;
               buildMenu(state);
               break;
            case 6:
               state = 3;
               break;

            case 3:
               releaseImages();
               midlet.showEntryScreen();
               break;
            case 4:
               releaseImages();
               midlet.quit();
               break;

         }

      } else {
         // In the level menu, id 0 returns to the main menu, and any other id is the level number
         // that is handed to showLevel.
         if (menu.getSelectedId() == 0) {
            state = 0;
            buildMenu(state);
         } else {
            releaseImages();
            midlet.showLevel(menu.getSelectedId());
         }
      }

   }

   protected void keyReleased(int keyCode) {
   }

   protected void keyRepeated(int keyCode) {
   }

   /**
    * Caps the loop at one pass per 100 ms, about ten frames a second.
    */
   public void run() {
      Thread me = Thread.currentThread();
      try {
         while (me == gameThread) {
            long startTime = System.currentTimeMillis();

            update(); // update the display

            // When the canvas is hidden, only update() runs; serviceRepaints makes the paint
            // finish before the frame time is measured.
            if (isShown()) {
               repaint(); // update the screen
               serviceRepaints(); // update it now
            }

            long endTime = System.currentTimeMillis();
            long timeDif = endTime - startTime;
            long maxTime = 100;
            // For example, if a frame takes 30 ms, the thread waits 70 ms; at 100 ms or more it
            // only yields.
            if (timeDif < maxTime) {
               // wait() needs this object's monitor; the same monitor is held by startThread and
               // release.
               synchronized (this) {
                  this.wait(maxTime - timeDif);
               }
            } else
               Thread.yield();
         }
      } catch (InterruptedException e) {
      }
   }

   /**
    * Replacing gameThread makes any earlier loop fail its identity check and exit, so only the
    * newest thread keeps running.
    */
   public synchronized void startThread() {
      gameThread = new Thread(this);
      gameThread.start();
   }

   /**
    * Stops the sound, ends the run loop by nulling gameThread, and drops every image, the menu and
    * the particles.
    */
   public synchronized void release() {

        if (soundPlayer != null)
            soundPlayer.stopPlaying();


      gameThread = null;
      menu = null;
      soundPlayer = null;
      particles = null;

      logoImage = null;
      spriteImages = null;
      bigSpriteImages = null;

      sprites = null;
   }

   /**
    * Frees only the cars and their images; the loop keeps running, and paint skips the cars
    * because sprites is null.
    */
   private void releaseImages() {

      sprites = null;
      spriteImages = null;
      bigSpriteImages = null;
   }

   /**
    * A decorative car that drives left to right in one of four lanes; it is placed by reset() and
    * advanced by move() from paint.
    */
   class CarSprite extends ListNode {
      public int index;
      public int posX;
      public int posY;
      public int speed;
      /**
       * Current pixels per frame in 8.8 fixed point; it climbs toward speed and is halved when the
       * car closes on another car.
       */
      public int velocity;
      public int kind;
      public int frame;

      public CarSprite(int id) {
         index = id;
         reset();
      }

      /**
       * Makes up to 10 placement attempts, ending at the first one that doesn't overlap. If all 10
       * overlap, speed stays 0, and move() calls reset() again on the next frame.
       */
      public void reset() {

         int maxAttempts = 10;
         boolean overlaps = true;
         speed = 0;

         while (maxAttempts-- > 0 && overlaps) {
            overlaps = false;
            kind = MathUtil.randomBelow(2);
            // The frame is picked with the kind, so even a car left unplaced draws from its own
            // set.
            if (kind == 0)
               frame = MathUtil.randomBelow(spriteCount);
            else if (kind == 1) {
               frame = MathUtil.randomBelow(carFrames);
            }
            // Cars start off screen to the left, between -45 and -144 px.
            posX = -45 - MathUtil.randomBelow(100);
            // The lane is one of y = 20, 40, 60 or 80.
            posY = (20) * (MathUtil.randomBelow(4) + 1);

            try {
               if (sprites != null && !sprites.isEmpty()) {
                  for (GameCanvas.CarSprite spr = (GameCanvas.CarSprite) sprites.first();
                       spr != null;
                       spr = (GameCanvas.CarSprite) sprites.next(spr)) {

                     // An attempt fails when another car in the same lane is less than 50 px away
                     // horizontally.
                     if (spr.index != index && posY == spr.posY)
                        if (Math.abs(posX - spr.posX) < 50)
                           overlaps = true;
                  }
               }

            } catch (Exception e) {}

            if (!overlaps) {
               // The top speed is 1 to 4 px per frame for small cars (kind 0) and 1 to 3 px for
               // big cars, stored shifted left by 8.
               speed = (MathUtil.randomBelow((4 - kind)) + 1) << 8;
               velocity = 0;
            }

         }
      }

      public void move() {

         // A car left unplaced by reset() tries to place itself again each frame instead of
         // moving.
         if (speed == 0) {
            reset();

         } else {

            posX += velocity >> 8;

            // Once the car passes the right edge, it is sent back to the left as a new random car.
            if (posX > getWidth()) {
               reset();
            }

            try {
               for (GameCanvas.CarSprite spr = (GameCanvas.CarSprite) sprites.first();
                    spr != null;
                    spr = (GameCanvas.CarSprite) sprites.next(spr)) {

                  // Braking: if a car in the same lane is ahead and closer than 35 px (small) or
                  // 50 px (big), velocity is halved.
                  if (spr.index != index && posY == spr.posY) {
                     if (posX < spr.posX
                         && (spr.posX - posX < ((kind == 0) ? 35 : 50)
                             && velocity >= 0)) {
                        velocity /= 2;
                     }
                  }
               }

            } catch (Exception e) {}

            // Each frame adds 1/16 px of speed, so going from 0 to a speed of 512 (2 px) takes 32
            // frames.
            if (velocity < speed)
               velocity += 16;
         }
      }
   }


}
