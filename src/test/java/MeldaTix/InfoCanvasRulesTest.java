package MeldaTix;

import static jammed.Phone.await;
import static jammed.Phone.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jammed.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.effects.ListNode;
import app.effects.NodeList;

/**
 * The rules of the Series 60 board, played on level 1: piece 2 stands upright in column 1 on rows
 * 0 to 2, piece 3 lies on row 0 over columns 2 to 4, and piece 4 stands in column 4 on rows 1 and
 * 2, between piece 3 above and piece 6 below. Cells are 25 pixels and the board starts at (6, 54).
 */
public class InfoCanvasRulesTest {
    private Phone phone;
    private InfoCanvas game;

    @Before
    public void startLevel1() throws Exception {
        phone = Phone.start("MeldaTix.Jammed_nok60MIDlet", 176, 208);
        phone.keys("FF");
        game = (InfoCanvas) phone.screen(InfoCanvas.class);
        await(game, "phase", Series60JobsTest.PLAY, 15000);
    }

    @After
    public void stop() throws Exception {
        phone.destroyApp();
    }

    private void play(String keys) throws Exception {
        phone.play(keys, "pieceMoving", "tickCount");
    }

    private int moves() throws Exception {
        return ((Integer) get(game, "moveCount")).intValue();
    }

    private String cell(String x, String y, Object of) throws Exception {
        return get(of, x) + "," + get(of, y);
    }

    private String cursor() throws Exception {
        return cell("cursorX", "cursorY", game);
    }

    private String piece(int id) throws Exception {
        NodeList pieces = (NodeList) get(game, "pieceList");
        ListNode piece = pieces.first();
        while (((Integer) get(piece, "pieceId")).intValue() != id) {
            piece = pieces.next(piece);
        }
        return cell("gridX", "gridY", piece);
    }

    @Test
    public void theCursorJumpsPastThePieceUnderItAndStaysOnTheBoard() throws Exception {
        play("42");
        assertEquals("6,54", cursor());
        play("6");
        assertEquals("31,54", cursor());
        play("6");
        assertEquals("56,54", cursor());
        play("66");
        assertEquals("131,54", cursor());
        play("888");
        assertEquals("131,129", cursor());
        play("8");
        assertEquals("131,179", cursor());
    }

    @Test
    public void aLockedPieceSlidesOneCellAlongItsAxisUntilBlocked() throws Exception {
        play("656");
        assertEquals("1,0", piece(2));
        assertEquals(0, moves());
        play("8");
        assertEquals("1,1", piece(2));
        assertEquals(1, moves());
        play("888");
        assertEquals("1,3", piece(2));
        assertEquals(3, moves());

        play("5266528");
        assertEquals("4,1", piece(4));
        assertEquals(3, moves());
    }

    @Test
    public void aMoveStraightBackTakesBothMovesOffTheCount() throws Exception {
        play("6582");
        assertEquals("1,0", piece(2));
        assertEquals(0, moves());
        play("882");
        assertEquals("1,1", piece(2));
        assertEquals(1, moves());
    }

    @Test
    public void theMoveBonusFallsWithMovesOverPar() throws Exception {
        play("66565445856625445685254848566");
        await(game, "phase", Series60JobsTest.SCORE, 5000);
        assertEquals(7, moves());
        int seconds = (int) (((Long) get(game, "elapsedMs")).longValue() >> 10);
        int levelScore = (999 - seconds - 2 * 7) * 10;
        assertEquals(levelScore, ((Integer) get(game, "levelScore")).intValue());
        assertEquals(levelScore + 2500, ((Integer) get(game, "totalScore")).intValue());
    }

    @Test
    public void restartingResetsTheBoardButKeepsTheClock() throws Exception {
        play("658");
        Thread.sleep(1200);
        long elapsed = ((Long) get(game, "elapsedMs")).longValue();
        phone.keys("05");
        assertEquals("1,0", piece(2));
        assertEquals(0, moves());
        await(game, "phase", Series60JobsTest.PLAY, 15000);
        assertTrue(((Long) get(game, "elapsedMs")).longValue() >= elapsed);
    }
}
