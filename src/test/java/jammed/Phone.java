package jammed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import app.effects.Carousel;
import app.effects.RmsStorage;

/**
 * A phone for the tests: MicroEmulator's headless host runs one MIDlet with the record store in
 * memory, and the tests press its keys as a player does and read what its screens draw.
 */
public class Phone {
    /**
     * Keys that solve level 1 and level 50 from the cursor's starting cell, worked out beforehand
     * by a breadth-first search over the level table: 5 and 56 moves, each level's par.
     */
    public static final String LEVEL_1 = "658562545685254848566";
    public static final String LEVEL_50 = "58885625456852256854568522254448565425885442565485222568"
            + "68885654258562544456258544256665485254448565425888562545865665485222254488565485222"
            + "56668544456258562545858566525484885444562585425666";

    public final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * A new phone with an empty record store; the record stores that an earlier phone in this VM
     * left open are let go, as a new VM would start without them.
     */
    public static Phone start(String midletClass, int width, int height) throws Exception {
        for (String store : new String[] {"settingsStore", "hiScoreStore", "userStore"}) {
            field(RmsStorage.class, store).set(null, null);
        }
        Headless.main(new String[] {"--resizableDevice", String.valueOf(width),
                String.valueOf(height), "--propertiesjad", "Jammed.jad", "--appclassloader",
                "system", midletClass});
        return running(null);
    }

    /**
     * Starts the same MIDlet again on this phone, with the record store as it was left.
     */
    public Phone restart() throws Exception {
        Object host = field(Common.class, "instance").get(null);
        Common.class.getMethod("initMIDlet", boolean.class).invoke(host, Boolean.TRUE);
        return running(midlet);
    }

    private static Phone running(final MIDlet old) throws Exception {
        waitFor("the MIDlet on screen", new Callable<Boolean>() {
            public Boolean call() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m != null && m != old && !m.getClass().getName().startsWith("org.")
                        && Display.getDisplay(m).getCurrent() != null;
            }
        }, 10000);
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /**
     * True while this MIDlet is the one the host runs.
     */
    public boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * The screen on show, once it is of the given class.
     */
    public Object screen(final Class<?> type) throws Exception {
        waitFor(type.getSimpleName() + " on screen", new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(current());
            }
        }, 10000);
        return current();
    }

    /**
     * The texts that the screen on show draws in one frame, in the order it draws them.
     */
    public List<String> shown() throws Exception {
        return paint(new Frame(null, 0, 0, 0)).texts;
    }

    /**
     * The number that the screen on show draws in one frame with the images of digits (image i
     * showing the digit i), at y and from x to x + width.
     */
    public int number(Image[] digits, int x, int y, int width) throws Exception {
        Frame frame = paint(new Frame(digits, x, y, width));
        return Integer.parseInt(frame.number.toString());
    }

    private Frame paint(Frame frame) throws Exception {
        Displayable screen = current();
        screen.getClass().getMethod("paint", Graphics.class).invoke(screen, frame);
        return frame;
    }

    private static class Frame extends Graphics {
        final List<String> texts = new ArrayList<String>();
        final StringBuffer number = new StringBuffer();
        private final Image[] digits;
        private final int left;
        private final int top;
        private final int width;

        Frame(Image[] digits, int left, int top, int width) {
            this.digits = digits;
            this.left = left;
            this.top = top;
            this.width = width;
        }

        public void drawString(String text, int x, int y, int anchor) {
            texts.add(text);
        }

        // the rest draws nothing here
        public void setColor(int rgb) {
        }

        public int getColor() {
            return 0;
        }

        public void setFont(Font font) {
        }

        public void setClip(int x, int y, int width, int height) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void fillRoundRect(int x, int y, int width, int height, int arcW, int arcH) {
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        }

        public void drawRegion(Image image, int xSrc, int ySrc, int width, int height,
                int transform, int x, int y, int anchor) {
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            for (int i = 0; digits != null && i < digits.length; i++) {
                if (image == digits[i] && y == top && x >= left && x < left + width) {
                    number.append(i);
                }
            }
        }
    }

    /**
     * The labels of a menu, top to bottom, and the one selected.
     */
    public static List<String> labels(Carousel menu) throws Exception {
        List<String> labels = new ArrayList<String>();
        Vector items = (Vector) get(menu, "items");
        for (int i = 0; i < items.size(); i++) {
            labels.add((String) get(items.elementAt(i), "text"));
        }
        return labels;
    }

    public static String selected(Carousel menu) throws Exception {
        return labels(menu).get(((Integer) get(menu, "selectedIndex")).intValue());
    }

    /**
     * Presses and releases each key in turn: digits, * and # as written, and U, D, L, R, F for
     * the arrow keys and FIRE.
     */
    public void keys(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
            Thread.sleep(80);
        }
    }

    private void press(char key) {
        int keyCode;
        switch (key) {
        case 'U':
            keyCode = -1;
            break;
        case 'D':
            keyCode = -2;
            break;
        case 'L':
            keyCode = -3;
            break;
        case 'R':
            keyCode = -4;
            break;
        case 'F':
            keyCode = -5;
            break;
        default:
            keyCode = key;
        }
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    /**
     * Plays keys on a board as a player who watches it: after each key it waits until no piece
     * slides (the boolean field moving) and a frame has been drawn since (the frame counter
     * frames has gone up twice).
     */
    public void play(String keys, final String moving, final String frames) throws Exception {
        final Object game = current();
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
            Thread.sleep(30);
            waitFor("the piece to stop", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Boolean.FALSE.equals(get(game, moving));
                }
            }, 5000);
            final int start = number(game, frames);
            waitFor("a frame", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    int now = number(game, frames);
                    return now >= start + 2 || now < start;
                }
            }, 5000);
        }
    }

    /**
     * The phone interrupts the MIDlet, as for a call.
     */
    public void pauseApp() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    /**
     * The phone ends the MIDlet.
     */
    public void destroyApp() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    public static void waitFor(String what, Callable<Boolean> condition, long millis)
            throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /**
     * Waits until the number in the field of target is the value.
     */
    public static void await(final Object target, final String name, final int value,
            long millis) throws Exception {
        waitFor(name + " = " + value, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(number(target, name) == value);
            }
        }, millis);
    }

    /**
     * The number in the field of target, whatever its type.
     */
    public static int number(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
