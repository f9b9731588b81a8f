/*
 * Animates an image by cutting it into equal horizontal strips and moving alternate strips in
 * opposite directions, either easing the picture in to its place or speeding it off screen. The
 * constructor picks each strip's start point, travel and curve from the style. Each draw call
 * moves every unfinished strip to its position for the current frame, paints it and then advances
 * the shared frame counter, so draw must run once per displayed frame. Once startFrame frames of
 * motion and holdFrames more have passed, finished is set.
 */
package app.effects;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PageCurl {
    public static final byte STYLE_SLIDE_UP    = 0;
    public static final byte STYLE_SLIDE_DOWN  = 1;
    public static final byte STYLE_SLIDE_LEFT  = 2;
    public static final byte STYLE_SLIDE_RIGHT = 3;
    
    public static final byte SIDE_FRONT = 0;
    public static final byte SIDE_BACK  = 1;
    
    public static final byte STATE_IDLE   = 0;
    public static final byte STATE_ACTIVE = 1;
    
    public int style;
    public int phase;
    
    /**
     * Frames the strips stay at rest after their motion before finished is set.
     */
    private int holdFrames;
    private int startFrame;
    /**
     * Frame counter shared by all strips; only draw advances it, by one per call.
     */
    private int frame;
    
    /**
     * Whole pixels: originX and top place the image's top-left at rest, and screenRight and bottom
     * are the edges that strips leave through or enter from.
     */
    private int originX, top, sheetHeight, screenRight, bottom;
    
    public boolean finished = false;
    
    private NodeList strips;
    
    public PageCurl(Image image, int originX, int top, int screenRight, int bottom, int startFrame, int style, int holdFrames, int stripCount) {
        this.style = style;
        this.startFrame = startFrame;
        this.holdFrames = holdFrames;
        // Even style values give SIDE_FRONT and odd ones give SIDE_BACK, so UP and LEFT map to
        // front and DOWN and RIGHT map to back.
        this.phase = (style % 2 == 0 ? SIDE_FRONT : SIDE_BACK);
        this.frame = 0;
        this.screenRight = screenRight;
        this.bottom = bottom;
        this.finished = false;
        
        this.originX = originX;
        this.top = top;
        
        strips = new NodeList();
        Strip strip;
        
        // strip coordinates are fixed point with 8 fractional bits
        switch (style) {
            case PageCurl.STYLE_SLIDE_DOWN:
                
                // Integer division, so an image 100 pixels high cut into 3 strips gives 33-pixel
                // strips, and the last row falls in no strip.
                sheetHeight = image.getHeight() / stripCount;
                
                for (int i = 0; i < stripCount; i++) {
                    strip = new Strip();
                    strip.index = i;
                    strip.frame = 0;
                    strip.startFrame = this.startFrame;
                    // Even strips travel left by the image width and odd ones travel right until
                    // their left edge reaches screenRight; mode 0 speeds them up, so the picture
                    // splits and leaves sideways.
                    if (i % 2 == 0) {
                        strip.mode = 0;
                        strip.startX = originX << 8;
                        strip.startY = (this.top + (i * sheetHeight)) << 8;
                        strip.deltaX = (originX - image.getWidth() - originX) << 8;
                        strip.deltaY = 0;
                    } else {
                        strip.mode = 0;
                        strip.startX = originX << 8;
                        strip.startY = (this.top + (i * sheetHeight)) << 8;
                        strip.deltaX = (this.screenRight - originX) << 8;
                        strip.deltaY = 0;
                    }
                    // The strip image is filled with 0xffffff, and then the source is drawn
                    // shifted up by i * sheetHeight, so only strip i's rows fall inside it.
                    strip.image = DirectUtils.createImage(image.getWidth(), sheetHeight, 0xffffff);
                    strip.image.getGraphics().drawImage(image, 0, 0 - (i * sheetHeight), Graphics.LEFT | Graphics.TOP);
                    strip.x = strip.startX;
                    strip.y = strip.startY;
                    strips.addLast(strip);
                }
                break;
                
            case PageCurl.STYLE_SLIDE_LEFT:
                
                sheetHeight = image.getHeight() / stripCount;
                
                for (int i = 0; i < stripCount; i++) {
                    strip = new Strip();
                    strip.index = i;
                    strip.frame = 0;
                    strip.startFrame = this.startFrame;
                    // Even strips start above the screen and odd ones start below bottom, both
                    // offset by i * sheetHeight, and mode 1 eases each into its row at top + i *
                    // sheetHeight.
                    if (i % 2 == 0) {
                        strip.mode = 1;
                        strip.startX = originX << 8;
                        strip.startY = (0 - image.getHeight() - (i * sheetHeight)) << 8;
                        strip.deltaY = ((this.top + (i * sheetHeight)) << 8) - strip.startY;
                        strip.deltaX = 0;
                    } else {
                        strip.mode = 1;
                        strip.startX = originX << 8;
                        strip.startY = (this.bottom + (i * sheetHeight)) << 8;
                        strip.deltaY = ((this.top + (i * sheetHeight)) << 8) - strip.startY;
                        strip.deltaX = 0;
                    }
                    strip.image = DirectUtils.createImage(image.getWidth(), sheetHeight, 0xffffff);
                    strip.image.getGraphics().drawImage(image, 0, 0 - (i * sheetHeight), Graphics.LEFT | Graphics.TOP);
                    strip.x = strip.startX;
                    strip.y = strip.startY;
                    strips.addLast(strip);
                }
                break;
                
            case PageCurl.STYLE_SLIDE_RIGHT:
                
                sheetHeight = image.getHeight() / stripCount;
                
                for (int i = 0; i < stripCount; i++) {
                    strip = new Strip();
                    strip.index = i;
                    strip.frame = 0;
                    strip.startFrame = this.startFrame;
                    // Strips start in place; even ones rise to i * sheetHeight minus the image
                    // height, measured from y 0 rather than from top, and odd ones sink to bottom
                    // + i * sheetHeight.
                    if (i % 2 == 0) {
                        strip.mode = 0;
                        strip.startX = originX << 8;
                        strip.startY = (this.top + (i * sheetHeight)) << 8;
                        strip.deltaX = 0;
                        strip.deltaY = (((0 + (i * sheetHeight)) - image.getHeight()) << 8) - strip.startY;
                    } else {
                        strip.mode = 0;
                        strip.startX = originX << 8;
                        strip.startY = (this.top + (i * sheetHeight)) << 8;
                        strip.deltaX = 0;
                        strip.deltaY = ((this.bottom + (i * sheetHeight)) << 8) - strip.startY;
                    }
                    strip.image = DirectUtils.createImage(image.getWidth(), sheetHeight, 0xffffff);
                    strip.image.getGraphics().drawImage(image, 0, 0 - (i * sheetHeight), Graphics.LEFT | Graphics.TOP);
                    strip.x = strip.startX;
                    strip.y = strip.startY;
                    strips.addLast(strip);
                }
                
                break;
                
            default:
            
                sheetHeight = image.getHeight() / stripCount;
                
                for (int i = 0; i < stripCount; i++) {
                    strip = new Strip();
                    strip.index = i;
                    strip.frame = 0;
                    strip.startFrame = this.startFrame;
                    // Used for SLIDE_UP and any other value: even strips start one image width
                    // left of originX and odd ones start at screenRight, and both ease
                    // horizontally to originX.
                    if (i % 2 == 0) {
                        strip.mode = 1;
                        strip.startX = (originX - image.getWidth()) << 8;
                        strip.startY = (this.top + (i * sheetHeight)) << 8;
                        strip.deltaX = (originX - (strip.startX >> 8)) << 8;
                        strip.deltaY = 0;
                    } else {
                        strip.mode = 1;
                        strip.startX = this.screenRight << 8;
                        strip.startY = (this.top + (i * sheetHeight)) << 8;
                        strip.deltaX = (0 - ((strip.startX >> 8) - originX)) << 8;
                        strip.deltaY = 0;
                    }
                    strip.image = DirectUtils.createImage(image.getWidth(), sheetHeight, 0xffffff);
                    strip.image.getGraphics().drawImage(image, 0, 0 - (i * sheetHeight), Graphics.LEFT | Graphics.TOP);
                    strip.x = strip.startX;
                    strip.y = strip.startY;
                    strips.addLast(strip);
                }
                
                break;
        }
    }
    
    private class Strip extends ListNode {
        public int index;
        public byte mode;
        public Image image;
        public int x, y;
        public int frame, startFrame;
        public int startX, startY;
        public int deltaX, deltaY;
        public boolean visible = false;
        
        public void update(int frame) {
            this.frame = frame;
            // f is frame over startFrame in 8-bit fixed point, so it runs from 0 to 256 (1.0); at
            // frame 5 of 10 it is 128.
            int f = MathUtil.fixedDiv(this.frame << 8, this.startFrame << 8);
            switch (this.mode) {
                case 0:
                    // Mode 0 moves by f squared times delta and so accelerates; at f = 128 a strip
                    // has covered a quarter of its travel.
                    this.x = startX + MathUtil.fixedMul(MathUtil.fixedMul(f, f), deltaX);
                    this.y = startY + MathUtil.fixedMul(MathUtil.fixedMul(f, f), deltaY);
                    break;
                case 1:
                    // Here 512 is 2.0, so the offset is f(f - 2) times the negated delta, which is
                    // (2f - f squared) times delta; this decelerates, and at f = 128 three
                    // quarters of the travel is covered.
                    this.x = startX + MathUtil.fixedMul(MathUtil.fixedMul(f, f - 512), 0 - deltaX);
                    this.y = startY + MathUtil.fixedMul(MathUtil.fixedMul(f, f - 512), 0 - deltaY);
                    break;
                
            }
        }
    }
    
    public void draw(Graphics g) {
        Strip strip;
        DirectGraphics graphics = DirectUtils.getDirectGraphics(g);

        switch (style) {
            case STYLE_SLIDE_DOWN:
            case STYLE_SLIDE_UP:
            case STYLE_SLIDE_LEFT:
            case STYLE_SLIDE_RIGHT:
                if (!strips.isEmpty()) {
                    // Any exception in the loop stops painting the remaining strips for this call,
                    // and the frame still advances.
                    try {
                        strip = (Strip)strips.first();
                        while (strip != null) {
                            // The last update runs with frame equal to startFrame, leaving the
                            // strip exactly at start plus delta for the rest of the effect.
                            if (strip.frame < strip.startFrame) {
                                strip.update(frame);
                            }
                            // Shifting right by 8 drops the fraction, and manipulation 0 draws the
                            // strip untransformed.
                            graphics.drawImage(strip.image, strip.x >> 8, strip.y >> 8, Graphics.LEFT | Graphics.TOP, 0);
                            strip = (Strip)strips.next(strip);
                        }
                    } catch (Exception err) {
                    }
                }
                break;
        }

        // With startFrame 10 and holdFrames 5, frame first exceeds 15 on the 17th call, so that
        // call still paints and then marks the effect finished.
        if (frame > (startFrame + holdFrames)) {
            finished = true;
        }
        frame++;
    }
}
