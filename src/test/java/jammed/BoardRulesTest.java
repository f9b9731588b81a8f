/*
 * Plays each build's level 1 from the keypad and checks cursor jumps, sliding, move counting,
 * scoring and restart against the layout in the class comment. Each test gets a fresh phone in
 * startLevel1, which waits for the play phase, and stop ends it. Keys go through Phone.play, so
 * each slide and redraw finishes before the next assertion.
 */
package jammed;

import static jammed.Phone.await;
import static jammed.Phone.get;
import static jammed.Phone.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.effects.ListNode;
import app.effects.NodeList;

/**
 * The rules of one build's board, played on level 1: piece 2 stands upright in column 1 on rows
 * 0 to 2, piece 3 lies on row 0 over columns 2 to 4, and piece 4 stands in column 4 on rows 1 and
 * 2, between piece 3 above and piece 6 below.
 */
public abstract class BoardRulesTest {
    private final Build b;
    private Phone phone;
    private Object game;

    protected BoardRulesTest(Build build) {
        this.b = build;
    }

    @Before
    public void startLevel1() throws Exception {
        phone = b.start();
        // The first F opens the level list and the second starts the level selected there, which
        // on an empty store is level 1.
        phone.keys("FF");
        game = phone.screen(b.game);
        await(game, b.phase, JobsTest.PLAY, 15000);
    }

    @After
    public void stop() throws Exception {
        phone.destroyApp();
    }

    private void play(String keys) throws Exception {
        phone.play(keys, b.moving, b.frames);
    }

    private int moves() throws Exception {
        return number(game, "moveCount");
    }

    private String cursor() throws Exception {
        return number(game, "cursorX") + "," + number(game, "cursorY");
    }

    /**
     * Walks the piece list from its first node to the one with this id, which must be on the
     * board, and gives its grid column and row.
     */
    private String piece(int id) throws Exception {
        NodeList pieces = (NodeList) get(game, b.pieces);
        ListNode piece = pieces.first();
        while (number(piece, "pieceId") != id) {
            piece = pieces.next(piece);
        }
        return number(piece, "gridX") + "," + number(piece, "gridY");
    }

    @Test
    public void theCursorJumpsPastThePieceUnderItAndStaysOnTheBoard() throws Exception {
        play("42");
        assertEquals(b.cell(0, 0), cursor());
        play("6");
        assertEquals(b.cell(1, 0), cursor());
        play("6");
        assertEquals(b.cell(2, 0), cursor());
        // From column 2 on piece 3 (columns 2 to 4), one 6 jumps straight to column 5, and the
        // next leaves the cursor there.
        play("66");
        assertEquals(b.cell(5, 0), cursor());
        play("888");
        assertEquals(b.cell(5, 3), cursor());
        play("8");
        assertEquals(b.cell(5, 5), cursor());
    }

    @Test
    public void aLockedPieceSlidesOneCellAlongItsAxisUntilBlocked() throws Exception {
        // 6 moves to piece 2 and 5 locks it; the sideways 6 leaves the upright piece where it was,
        // and no move is counted.
        play("656");
        assertEquals("1,0", piece(2));
        assertEquals(0, moves());
        play("8");
        assertEquals("1,1", piece(2));
        assertEquals(1, moves());
        // Only two of these three slides happen, so piece 2 stops on row 3 and the blocked press
        // adds no move.
        play("888");
        assertEquals("1,3", piece(2));
        assertEquals(3, moves());

        play("5266528");
        assertEquals("4,1", piece(4));
        assertEquals(3, moves());
    }

    @Test
    public void aMoveStraightBackTakesBothMovesOffTheCount() throws Exception {
        // A move back undoes the move before it and is not counted itself: the count falls from 1
        // to 0 here, and after 882 it falls from 2 to 1.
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
        await(game, b.phase, JobsTest.TALLY, 5000);
        assertEquals(7, moves());
        // The game's seconds are 1024 ms. With 20 of them and 7 moves, the level scores (999 − 20
        // − 14) × 10 = 9650, and two moves over par leave a bonus of 2500.
        int seconds = (int) (((Long) get(game, "elapsedMs")).longValue() >> 10);
        int levelScore = (999 - seconds - 2 * 7) * 10;
        assertEquals(levelScore, number(game, "levelScore"));
        assertEquals(levelScore + 2500, number(game, "totalScore"));
    }

    @Test
    public void restartingResetsTheBoardButKeepsTheClock() throws Exception {
        play("658");
        Thread.sleep(1200);
        long elapsed = ((Long) get(game, "elapsedMs")).longValue();
        // 0 then 5 restarts the level; the clock is only checked not to go back.
        phone.keys("05");
        assertEquals("1,0", piece(2));
        assertEquals(0, moves());
        await(game, b.phase, JobsTest.PLAY, 15000);
        assertTrue(((Long) get(game, "elapsedMs")).longValue() >= elapsed);
    }
}
