/*
 * Keeps a fixed number of score and level pairs, with RmsStorage records 1 to count mirroring
 * slots 0 to count - 1. insert places a new result above the first lower score and pushes the
 * later entries down, so a table that starts ordered stays in descending score order. save and
 * load copy every slot to and from storage. The remaining queries scan each slot and skip nulls.
 */
package app.effects;

import java.util.Vector;

public class ScoreTable {
    public int count;
    public Vector entries;

    public ScoreTable(int count) {
        this.entries = new Vector();
        this.count = count;
        this.entries.removeAllElements();
        // The slots at indexes 0 to count - 1 are filled below, all pointing at one shared zero
        // entry, so slots must be replaced rather than edited in place.
        this.entries.setSize(this.count);
        ScoreEntry entry = new ScoreEntry(0, 0);
        for (int i = 0; i < this.count; i++) {
            this.entries.insertElementAt(entry, i);
        }
    }
    
    public class ScoreEntry {
        public int score;
        public int level;
        public ScoreEntry(int score, int level) {
            this.score = score;
            this.level = level;
        }
    }
    
    public void insert(int score, int level) {
        ScoreEntry current = null;
        ScoreEntry previous = new ScoreEntry(score, level);
        for (int i = 0; i < count; i++) {
            // The comparison is strict, so a score equal to a stored one goes below it, and a
            // score lower than every stored one is not inserted.
            if (((ScoreEntry)entries.elementAt(i)).score < previous.score) {
                // shift lower entries down one slot, dropping the last
                for (int j = count - 1; j > i; j--) {
                    current = (ScoreEntry)entries.elementAt(j - 1);
                    entries.setElementAt(current, j);
                }
                // With scores 500, 300, 100 and inserting 400, the shift copies 300 into the last
                // slot and 400 takes slot 1, giving 500, 400, 300.
                entries.setElementAt(previous, i);
                break;
            }
        }
    }
    
    public void save() {
        ScoreEntry entry = null;
        for (int i = 0; i < count; i++) {
            entry = (ScoreEntry)entries.elementAt(i);
            // A failing write for one slot is ignored, and the loop goes on to the next slot.
            if (entry != null) {
                try {
                    RmsStorage.saveHiscore((i + 1), entry.score, entry.level);
                } catch (Exception err) {

                }
            }
        }
    }
    
    public void load() {
        ScoreEntry entry = null;
        String record = null;
        int level = 0, score = 0;
        for (int i = 0; i < count; i++) {
            // A record without a colon, or with a part that is not a number, throws here, and that
            // slot keeps its earlier entry.
            try {
                // records are stored as "level:score"
                record = RmsStorage.getHiscore((i + 1));
                if (record != null && record.length() > 0) {
                    // For "12:4500" this gives level 12 and score 4500.
                    level = Integer.parseInt(record.substring(0, record.indexOf(":")));
                    score = Integer.parseInt(record.substring(record.indexOf(":") + 1));
                    entry = new ScoreEntry(score, level);
                } else {
                    // A missing or empty record resets its slot to a zero entry.
                    entry = new ScoreEntry(0, 0);
                }
                if (entry != null) {
                    entries.setElementAt(entry, i);
                }
            } catch (Exception err) {
                
            }
        }
    }
    
    public int getHighestScore() {
        // Starting at 0 means a table with no positive scores reports 0.
        int max = 0;
        ScoreEntry entry = (ScoreEntry)entries.elementAt(0);        
        for (int i = 0; i < count; i++) {
            entry = (ScoreEntry)entries.elementAt(i);
            if (entry != null) {
                if (entry.score > max) {
                    max = entry.score;
                }
            }
        }
        return max;
    }
    
    public int getHighestLevel() {
        int max = 0;
        ScoreEntry entry = (ScoreEntry)entries.elementAt(0);  
        for (int i = 0; i < count; i++) {
            entry = (ScoreEntry)entries.elementAt(i);
            if (entry != null) {
                if (entry.level > max) {
                    max = entry.level;
                }
            }
        }
        return max;
    }
    
    /**
     * How many of the count slots hold a score above 0.
     */
    public int getEntryCount() {
        int entryCount = 0;
        for (int i = 0; i < count; i++) {
            ScoreEntry entry = (ScoreEntry)entries.elementAt(i);
            if (entry != null && entry.score > 0) {
                entryCount++;
            }
        }
        return entryCount;
    }

    public int getLowestScore() { return 0; }
    public int getLowestLevel() { return 0; }
}
