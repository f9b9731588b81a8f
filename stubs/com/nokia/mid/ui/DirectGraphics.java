/*
 * Stand-in for the Nokia UI API, which no package registry serves: only the members that Jammed
 * calls, so the game builds and runs in MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Drawing operations beyond MIDP's Graphics; DirectUtils.getDirectGraphics supplies one.
 */
public interface DirectGraphics {
    /** Turns an image a quarter counter-clockwise. */
    int ROTATE_90 = 90;

    void setARGBColor(int argbColor);

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
            int argbColor);
}
