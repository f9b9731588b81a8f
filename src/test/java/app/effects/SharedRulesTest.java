/*
 * Checks the shared app.effects classes by calling them directly, not through a board. Most tests
 * first start a Phone and end it with destroyApp; Phone.start lets go of the record stores left
 * open by an earlier phone, so each of these tests begins on an empty store. The sound, hex and
 * sine checks need no phone.
 */
package app.effects;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import jammed.Phone;

import org.junit.Test;

/**
 * Rules of the classes that both MIDlets share.
 */
public class SharedRulesTest {

    /**
     * Reads the entries Vector directly and formats rank i as level:score.
     */
    private static String row(ScoreTable table, int i) {
        ScoreTable.ScoreEntry entry = (ScoreTable.ScoreEntry) table.entries.elementAt(i);
        return entry.level + ":" + entry.score;
    }

    @Test
    public void theScoreTableKeepsTheBestScoresInTheRecordStore() throws Exception {
        Phone phone = Phone.start("ZenreRio.Jammed_nok40MIDlet", 128, 128);
        ScoreTable table = new ScoreTable(3);
        assertEquals(0, table.getEntryCount());
        // With room for three rows, the 100 falls off. Of the two 500s, the level 2 row, inserted
        // first, stays ahead of level 3.
        table.insert(500, 2);
        table.insert(900, 5);
        table.insert(500, 3);
        table.insert(100, 1);
        assertEquals("5:900", row(table, 0));
        assertEquals("2:500", row(table, 1));
        assertEquals("3:500", row(table, 2));
        assertEquals(3, table.getEntryCount());
        table.save();

        // A second table that loads the saved store gets back the same rows, best score and best
        // level.
        ScoreTable loaded = new ScoreTable(3);
        loaded.load();
        assertEquals("3:500", row(loaded, 2));
        assertEquals(900, loaded.getHighestScore());
        assertEquals(5, loaded.getHighestLevel());
        phone.destroyApp();
    }

    @Test
    public void changeTakesDigitsUpToEachFieldsLength() throws Exception {
        Phone phone = Phone.start("ZenreRio.Jammed_nok40MIDlet", 128, 128);
        phone.keys("DDF");
        HiScoreCanvas online = (HiScoreCanvas) phone.screen(HiScoreCanvas.class);
        // The user field stops at eight digits, so the ninth goes to the code.
        phone.keys("DF123456789");
        assertEquals("12345678", online.user);
        assertEquals("9", online.code);
        // After the two # presses the code ends as 1234, so it holds at most four digits; * then
        // leaves, with screen back at 0.
        phone.keys("##12345");
        assertEquals("1234", online.code);
        phone.keys("*");
        assertEquals(0, ((Integer) Phone.get(online, "screen")).intValue());
        phone.destroyApp();
    }

    @Test
    public void uploadWithoutAUserEndsOnTheErrorScreen() throws Exception {
        Phone phone = Phone.start("ZenreRio.Jammed_nok40MIDlet", 128, 128);
        phone.keys("DDF");
        phone.screen(HiScoreCanvas.class);
        phone.keys("DDF");
        assertEquals("There has been", phone.shown().get(0));
        phone.destroyApp();
    }

    @Test
    public void aRemovedMenuItemIsGoneFromTheMenu() throws Exception {
        Phone phone = Phone.start("ZenreRio.Jammed_nok40MIDlet", 128, 128);
        Carousel menu = new Carousel(0, 0, 128, 100, 30);
        menu.addItem("Start", 1);
        menu.addItem("Exit", 4);
        menu.addItem("Instructions", 6);
        // The list becomes Start, Exit, Level 1: two selectNext calls from Exit pass Level 1 and
        // wrap round to Start.
        menu.removeLastItem();
        menu.addItem("Level 1", 7);
        menu.selectPrevious();
        assertEquals(4, menu.getSelectedId());
        menu.selectNext();
        menu.selectNext();
        assertEquals(1, menu.getSelectedId());
        phone.destroyApp();
    }

    @Test
    public void aPlayingSoundIsNotCutOffByALowerOne() throws Exception {
        SoundPlayer sound = new SoundPlayer();
        byte[] tone = new byte[] {2, 74, 58, 64};
        sound.play(5, tone);
        // The lower-priority call leaves lastPriority at 5.
        sound.play(1, tone);
        assertEquals(5, Phone.number(sound, "lastPriority"));
    }

    @Test
    public void toHexGivesTwoDigitsForEveryByte() {
        // Bytes are read as unsigned and padded to two digits: 15 gives 0f, -128 gives 80 and -1
        // gives ff.
        assertEquals("000f107f80ff", RmsStorage.toHex(new byte[] {0, 15, 16, 127, -128, -1}));
    }

    @Test
    public void sinFixedCoversTheWholeTurn() {
        // Takes degrees and gives the sine scaled to 255: 30 degrees gives half of 255, rounded to
        // 128. The third and fourth quarters mirror the first two with the sign flipped.
        assertEquals(0, MathUtil.sinFixed(0));
        assertEquals(128, MathUtil.sinFixed(30));
        assertEquals(255, MathUtil.sinFixed(90));
        assertEquals(128, MathUtil.sinFixed(150));
        assertEquals(-128, MathUtil.sinFixed(210));
        assertEquals(-255, MathUtil.sinFixed(270));
        assertEquals(-128, MathUtil.sinFixed(330));
        assertEquals(0, MathUtil.cosFixed(90));
    }

    @Test
    public void aRefusedUploadAnswersWithTheStatusCode() throws Exception {
        Phone phone = Phone.start("MeldaTix.Jammed_nok60MIDlet", 176, 208);
        // Port 0 picks a free port on the loopback address; the thread below answers one request
        // with a 404 and an empty body.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                try (Socket client = server.accept()) {
                    BufferedReader request = new BufferedReader(
                            new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
                    while (!request.readLine().isEmpty()) {
                        // the request's lines up to the blank one
                    }
                    OutputStream answer = client.getOutputStream();
                    answer.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n"
                            .getBytes("ISO-8859-1"));
                    answer.flush();
                } catch (Exception e) {
                    // the test sees no answer
                }
            }
        }.start();
        // httpGet takes its address as data for xorDecode with the key 3439
        String address = "http://" + server.getInetAddress().getHostAddress() + ":"
                + server.getLocalPort() + "/";
        // XOR with the same key undoes itself, so httpGet's decoding gives the plain address back.
        char[] data = new char[address.length()];
        for (int i = 0; i < data.length; i++) {
            data[i] = (char) (address.charAt(i) ^ 3439);
        }
        try {
            // The 404 answer comes back from httpGet as the text of its status code.
            assertEquals("404", MathUtil.httpGet("", "", data));
        } finally {
            // Closed in finally, so the socket and the MIDlet are let go even when the assertion
            // fails.
            server.close();
            phone.destroyApp();
        }
    }
}
