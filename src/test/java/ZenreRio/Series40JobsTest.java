/*
 * Describes the 128×128 build to the shared JobsTest and BoardRulesTest. The static block fills
 * the one Build with this build's field names and layout, and the constructor passes it to every
 * inherited test.
 */
package ZenreRio;

import jammed.Build;
import jammed.JobsTest;

/**
 * The jobs of the Series 40 MIDlet at 128×128.
 */
public class Series40JobsTest extends JobsTest {
    static final Build S40 = new Build("ZenreRio.Jammed_nok40MIDlet", 128, 128);

    static {
        S40.menu = GameCanvas.class;
        S40.menuState = "state";
        S40.carX = "posX";
        S40.confetti = "particles";
        S40.helpLine = "Use 2, 4, 6, 8 to move";
        S40.setting = "musicOn";
        S40.game = GameScreen.class;
        // Same field name as menuState, but here it is read on GameScreen rather than on
        // GameCanvas.
        S40.phase = "state";
        S40.moving = "animating";
        S40.frames = "frameCounter";
        S40.pieces = "vehicles";
        S40.locked = "pieceGrabbed";
        S40.boardTop = "boardOriginY";
        S40.clockStart = "levelStartMs";
        S40.carImages = "vehicleImages";
        S40.popup = "popup";
        S40.left = 4;
        S40.top = 34;
        S40.cell = 15;
        S40.clock = new int[] {4, 11};
        S40.moves = new int[] {39, 11};
        S40.par = new int[] {74, 11};
        S40.digitWidth = 9;
    }

    public Series40JobsTest() {
        super(S40);
    }
}
