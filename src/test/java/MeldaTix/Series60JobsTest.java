/*
 * Describes the 176×208 build to the shared JobsTest and BoardRulesTest. The static block fills
 * the one Build with the field names those tests read by reflection and with the board's layout.
 * The constructor then hands that Build to every inherited test.
 */
package MeldaTix;

import jammed.Build;
import jammed.JobsTest;

/**
 * The jobs of the Series 60 MIDlet at 176×208.
 */
public class Series60JobsTest extends JobsTest {
    static final Build S60 = new Build("MeldaTix.Jammed_nok60MIDlet", 176, 208);

    static {
        S60.menu = ParkingGameCanvas.class;
        S60.menuState = "screenState";
        S60.carX = "xPos";
        S60.confetti = "explosion";
        S60.helpLine = "Use 2, 4, 6, 8 to move the";
        S60.setting = "musicOn";
        S60.game = InfoCanvas.class;
        S60.phase = "phase";
        S60.moving = "pieceMoving";
        S60.frames = "tickCount";
        S60.pieces = "pieceList";
        S60.locked = "pieceLocked";
        S60.boardTop = "originY";
        S60.clockStart = "phaseStart";
        S60.carImages = "carImages";
        S60.popup = "messagePopup";
        // With left 6, top 54 and cell 25, cell(1, 0) gives the cursor corner "31,54", and the
        // digits of each number are read over 3 × 14 = 42 pixels.
        S60.left = 6;
        S60.top = 54;
        S60.cell = 25;
        S60.clock = new int[] {43, 27};
        S60.moves = new int[] {133, 27};
        S60.par = new int[] {133, 5};
        S60.digitWidth = 14;
    }

    public Series60JobsTest() {
        super(S60);
    }
}
