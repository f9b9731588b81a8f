package MeldaTix;

import jammed.BoardRulesTest;

/**
 * The board rules of InfoCanvas.
 */
public class InfoCanvasRulesTest extends BoardRulesTest {
    public InfoCanvasRulesTest() {
        super(Series60JobsTest.S60);
    }
}
