package app.effects;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {
    public static final int ANCHOR_TOP_LEFT = 20;
    public static final int ANCHOR_TOP_RIGHT = 24;
    public static final int ANCHOR_BOTTOM_LEFT = 36;
    public static final int ANCHOR_BOTTOM_RIGHT = 40;
    public static final int ANCHOR_TOP_CENTER = 17;
    public static final int ANCHOR_BOTTOM_CENTER = 33;
    private static int[] digitPlaces = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000};

    public GraphicsUtil() {
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y,
            int fgColor, int bgColor, int outlineStyle) {
        drawOutlinedTextStyled(g, text, x, y, fgColor, bgColor, outlineStyle,
                ANCHOR_TOP_CENTER);
    }

    public static void drawOutlinedTextStyled(Graphics g, String text, int x,
            int y, int fgColor, int bgColor, int outlineStyle, int anchor) {
        int i;
        int j;
        if (outlineStyle == 0) {
            g.setColor(bgColor);
            for (i = -1; i <= 1; ++i) {
                for (j = -1; j <= 1; ++j) {
                    g.drawString(text, x + i, y + j, anchor);
                }
            }
        } else if (outlineStyle == 1) {
            g.setColor(bgColor);
            for (i = -2; i < 3; ++i)
                g.drawString(text, x + i, y, anchor);
        } else if (outlineStyle == 2) {
            g.setColor(bgColor);
            g.drawString(text, x + 1, y + 1, anchor);
        }

        g.setColor(fgColor);
        g.drawString(text, x, y, anchor);
    }

    public static String padNumber(int n, int totalLength) {
        String str = "0000000000000" + String.valueOf(n);
        return str.substring(str.length() - totalLength, str.length());
    }

    public static void drawDigits(Graphics g, Image[] digitImages,
            int alignment, int number, int xPos, int yPos, int maxDigits) {
        drawDigitsPadded(g, digitImages, alignment, number, xPos, yPos,
                maxDigits, false);
    }

    public static void drawDigitsPadded(Graphics g, Image[] digitImages,
            int alignment, int number, int xPos, int yPos, int maxDigits,
            boolean padWithZero) {
        int[] digits = new int[maxDigits];
        boolean nonZeroFound = false;

        if (digitImages != null) {
            try {
                for (int i = 0; i < maxDigits; ++i) {
                    digits[i] = number / digitPlaces[maxDigits - i - 1];
                    number -= digits[i] * digitPlaces[maxDigits - i - 1];
                    if (padWithZero || nonZeroFound || digits[i] != 0
                            || i == maxDigits - 1) {
                        nonZeroFound = true;
                        g.drawImage(digitImages[digits[i]], xPos + i * alignment,
                                yPos, 20);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                return;
            }
        }
    }
}
