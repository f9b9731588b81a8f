package app.effects;

import static org.junit.Assert.assertEquals;

import jammed.Phone;

import org.junit.Test;

/**
 * Rules of the classes that both MIDlets share.
 */
public class SharedRulesTest {

    private static String row(ScoreTable table, int i) {
        ScoreTable.ScoreEntry entry = (ScoreTable.ScoreEntry) table.entries.elementAt(i);
        return entry.time + ":" + entry.score;
    }

    @Test
    public void theScoreTableKeepsTheBestScoresInTheRecordStore() throws Exception {
        Phone phone = Phone.start("ZenreRio.Jammed_nok40MIDlet", 128, 128);
        ScoreTable table = new ScoreTable(3);
        assertEquals(0, table.getEntryCount());
        table.insert(500, 2);
        table.insert(900, 5);
        table.insert(500, 3);
        table.insert(100, 1);
        assertEquals("5:900", row(table, 0));
        assertEquals("2:500", row(table, 1));
        assertEquals("3:500", row(table, 2));
        assertEquals(3, table.getEntryCount());
        table.save();

        ScoreTable loaded = new ScoreTable(3);
        loaded.load();
        assertEquals("3:500", row(loaded, 2));
        assertEquals(900, loaded.getHighestScore());
        assertEquals(5, loaded.getHighestTime());
        phone.destroyApp();
    }

    @Test
    public void changeTakesDigitsUpToEachFieldsLength() throws Exception {
        Phone phone = Phone.start("ZenreRio.Jammed_nok40MIDlet", 128, 128);
        phone.keys("DDF");
        HiScoreCanvas online = (HiScoreCanvas) phone.screen(HiScoreCanvas.class);
        phone.keys("DF123456789");
        assertEquals("12345678", online.user);
        assertEquals("9", online.code);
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
    public void sinFixedCoversTheWholeTurn() {
        assertEquals(0, MathUtil.sinFixed(0));
        assertEquals(128, MathUtil.sinFixed(30));
        assertEquals(255, MathUtil.sinFixed(90));
        assertEquals(128, MathUtil.sinFixed(150));
        assertEquals(-128, MathUtil.sinFixed(210));
        assertEquals(-255, MathUtil.sinFixed(270));
        assertEquals(-128, MathUtil.sinFixed(330));
        assertEquals(0, MathUtil.cosFixed(90));
    }
}
