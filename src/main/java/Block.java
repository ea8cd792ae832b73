/**
 * One block on the board: its 1-based cell, its colour type and its drawn position at 36 px a
 * cell. tileIndex is the tiles.AF animation of its colour.
 */
public final class Block {

    /**
     * tiles.AF animation for each type; types 2 to 6 are the colours.
     */
    private static final int[] TILES = new int[]{0, 0, 0, 3, 4, 1, 2};

    int column;
    int row;
    int type;
    int pixelX;
    int pixelY;
    int tileIndex;
    boolean matched;
    boolean cleared;

    public Block(int column, int row, int type) {
        this.column = column;
        this.row = row;
        this.type = type;
        pixelX = (column - 1) * 36;
        pixelY = (row - 1) * 36;
        tileIndex = type < TILES.length ? TILES[type] : 0;
    }
}
