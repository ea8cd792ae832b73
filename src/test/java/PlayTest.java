/*
 * Plays level indexes 1 and 0 on one shared canvas, reading the board by reflection: grid,
 * blockPositions, movesLeft, seconds and resultMessage. Each test goes back to state 3, through
 * the pause panel or toMenu, so the next one can open a level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 4 and 6: moves on the board, the two losses. */
public class PlayTest {

    static FlummoxCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Emu.startToMenu();
        ScoreStore.unlockLevel(1, true);
    }

    private static int blocksLeft() throws Exception {
        int left = 0;
        int[][] positions = (int[][]) Emu.get(canvas, "blockPositions");
        for (int i = 0; i < positions.length; i++) {
            // Entries whose first value is 0 are left out of the count.
            if (positions[i][0] != 0) {
                left++;
            }
        }
        return left;
    }

    private static void toMenu() throws Exception {
        Emu.waitForResult(canvas);
        Emu.tap(165, 200);
        Emu.waitForScreen(3);
    }

    @Test
    public void swipesMoveBlocksThatFallAndBlast() throws Exception {
        Emu.openLevel(1);
        int[][] grid = (int[][]) Emu.get(canvas, "grid");
        // A swipe from (198, 54) that ends only 10 pixels to the right, at x 208, leaves movesLeft
        // at 4, so it does not count as a move.
        Emu.swipe(5 * 36 + 18, 36 + 18, 5 * 36 + 28);
        assertEquals(4, Emu.get(canvas, "movesLeft"));
        // After this move, cells [1][6] and [1][5] hold 3 and 4, [0][5] holds 0, and 11 blocks are
        // counted.
        Emu.move(canvas, 6, 2, 1);
        assertEquals(3, Emu.get(canvas, "movesLeft"));
        grid = (int[][]) Emu.get(canvas, "grid");
        assertEquals(3, grid[1][6]);
        assertEquals(4, grid[1][5]);
        assertEquals(0, grid[0][5]);
        assertEquals(11, blocksLeft());
        // The next move takes the count from 11 to 5, and by then the clock has started.
        Emu.move(canvas, 7, 2, 1);
        assertEquals(2, Emu.get(canvas, "movesLeft"));
        assertEquals(5, blocksLeft());
        assertTrue(((Integer) Emu.get(canvas, "seconds")).intValue() > 0);
        Emu.pause(canvas);
        Emu.tap(200, 187);
        Emu.waitForScreen(3);
    }

    @Test
    public void aLoneColourOrNoMovesLeftLoses() throws Exception {
        Emu.openLevel(1);
        // On level index 1, the single move at (4, 4) ends with "NO MORE PAIR" and no win.
        Emu.move(canvas, 4, 4, 1);
        assertEquals("NO MORE PAIR", Emu.get(canvas, "resultMessage"));
        assertFalse(canvas.levelWon);
        toMenu();
        Emu.openLevel(0);
        Emu.move(canvas, 1, 2, 1);
        Emu.move(canvas, 2, 4, -1);
        Emu.move(canvas, 2, 5, -1);
        Emu.move(canvas, 1, 5, 1);
        // Four moves use up level 0's four moves; the fifth attempt then gives "NO MORE MOVES".
        assertEquals(0, Emu.get(canvas, "movesLeft"));
        Emu.move(canvas, 2, 5, 1);
        assertEquals("NO MORE MOVES", Emu.get(canvas, "resultMessage"));
        toMenu();
    }
}
