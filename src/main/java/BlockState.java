/**
 * One block of BlockPuzzleCanvas's board: its 1-based cell, its colour type, its drawn position
 * at 24 px a cell (y without the board's offset) and frame, the tiles.AF animation of its colour.
 */
public final class BlockState {

    /**
     * tiles.AF animation for each type; types 2 to 6 are the colours.
     */
    private static final int[] FRAMES = new int[]{0, 0, 0, 3, 4, 1, 2};

    int col;
    int row;
    int type;
    int x;
    int y;
    int frame;
    boolean matched;
    boolean cleared;

    public BlockState(int col, int row, int type) {
        this.col = col;
        this.row = row;
        this.type = type;
        x = (col - 1) * 24;
        y = (row - 1) * 24;
        frame = type < FRAMES.length ? FRAMES[type] : 0;
    }
}
