/*
 * Stand-in for the Nokia UI API, which no package registry serves: only the members that Jammed
 * calls, so the game builds and runs in MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole display. A Nokia phone also reads the keys 2, 4, 6, 8 and 5 as
 * the game actions UP, LEFT, RIGHT, DOWN and FIRE, which MicroEmulator's devices leave out.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }

    public int getGameAction(int keyCode) {
        switch (keyCode) {
        case KEY_NUM2:
            return UP;
        case KEY_NUM4:
            return LEFT;
        case KEY_NUM6:
            return RIGHT;
        case KEY_NUM8:
            return DOWN;
        case KEY_NUM5:
            return FIRE;
        default:
            return super.getGameAction(keyCode);
        }
    }
}
