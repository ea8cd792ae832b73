/*
 * Opens the level select from the menu and checks that saving stars for level index 1 changes the
 * pixel sampled at (65, 70). It then taps levels across pages: on page 2 a tap at (80, 55) leaves
 * state 4, while the same tap on page 1 reaches state 15. There, (40, 24) starts level 0 in state
 * 5.
 */
import static org.junit.Assert.assertEquals;


import org.junit.Test;

/** Job 3: the level select's pages, locked and unlocked levels, and the tutorial before level 1. */
public class LevelSelectTest {


    @Test
    public void pagesLocksStarsAndTutorial() throws Exception {
        FlummoxCanvas canvas = Emu.startToMenu();
        Emu.tap(280, 37);
        Emu.waitForScreen(4);
        assertEquals(0x3c3c3c, Emu.pixel(canvas, 65, 70));
        ScoreStore.saveStars(1, 0);
        assertEquals(0xfad228, Emu.pixel(canvas, 65, 70));
        Emu.tap(140, 55);
        assertEquals(4, GameState.screenState);
        Emu.turnPage(2);
        Emu.tap(80, 55);
        assertEquals(4, GameState.screenState);
        Emu.turnPage(1);
        Emu.tap(80, 55);
        assertEquals(15, GameState.screenState);
        Emu.tap(151, 223);
        assertEquals(15, GameState.screenState);
        Emu.tap(40, 24);
        assertEquals(5, GameState.screenState);
        assertEquals(0, canvas.currentLevel);
    }
}
