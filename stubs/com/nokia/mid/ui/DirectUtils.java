/*
 * Stand-in for the Nokia UI API, which no package registry serves: only the members that Jammed
 * calls, so the game builds and runs in MicroEmulator. MIDP's Graphics has no alpha, so an ARGB
 * colour is drawn in its RGB part.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    /**
     * A mutable image of the given size filled with the RGB part of argb.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }

    private static class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void setARGBColor(int argbColor) {
            g.setColor(argbColor & 0xFFFFFF);
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            if (manipulation == ROTATE_90) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT270, x,
                        y, anchor);
            } else {
                g.drawImage(img, x, y, anchor);
            }
        }

        /**
         * Fills the polygon as a fan of triangles from its first point, which covers any convex
         * polygon.
         */
        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset,
                int nPoints, int argbColor) {
            int color = g.getColor();
            setARGBColor(argbColor);
            for (int i = 1; i + 1 < nPoints; i++) {
                g.fillTriangle(xPoints[0] + xOffset, yPoints[0] + yOffset,
                        xPoints[i] + xOffset, yPoints[i] + yOffset,
                        xPoints[i + 1] + xOffset, yPoints[i + 1] + yOffset);
            }
            g.setColor(color);
        }
    }
}
