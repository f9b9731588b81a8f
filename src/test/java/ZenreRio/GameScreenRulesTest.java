package ZenreRio;

import jammed.BoardRulesTest;

/**
 * The board rules of GameScreen.
 */
public class GameScreenRulesTest extends BoardRulesTest {
    public GameScreenRulesTest() {
        super(Series40JobsTest.S40);
    }
}
