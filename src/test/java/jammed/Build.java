package jammed;

/**
 * How one build of the game names and lays out what the tests look at; the two builds share the
 * rules and the phase numbers (1 play, 3 tally, 4 lost).
 */
public class Build {
    public final String midlet;
    public final int width;
    public final int height;

    /** The menus' canvas and its fields. */
    public Class<?> menu;
    public String menuState;
    public String carX;
    public String confetti;
    public String helpLine;
    /** The MIDlet's first stored setting. */
    public String setting;

    /** The board's canvas and its fields. */
    public Class<?> game;
    public String phase;
    public String moving;
    public String frames;
    public String pieces;
    public String locked;
    public String boardTop;
    public String clockStart;
    public String carImages;
    public String popup;

    /** The board's corner and cell size, and where the clock, moves and par are drawn. */
    public int left;
    public int top;
    public int cell;
    public int[] clock;
    public int[] moves;
    public int[] par;
    public int digitWidth;

    public Build(String midlet, int width, int height) {
        this.midlet = midlet;
        this.width = width;
        this.height = height;
    }

    public Phone start() throws Exception {
        return Phone.start(midlet, width, height);
    }

    /**
     * The cursor's pixel corner on the cell at column x, row y, as "x,y".
     */
    public String cell(int x, int y) {
        return (left + x * cell) + "," + (top + y * cell);
    }
}
