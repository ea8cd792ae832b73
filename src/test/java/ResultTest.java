/*
 * Uses one canvas with level indexes 1 and 29 unlocked up front. The first test wins level index
 * 1, presses the result screen's link, restart and next buttons, then loses a level to see the
 * same next position open a URL instead. The other two check two next presses: after winning level
 * index 14, a Form is shown before level 15 starts; after winning level index 29, the game passes
 * through state 12 and a Form back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 7 and 8: the result screen's buttons, the congratulations after level 30, the mid ad. */
public class ResultTest {

    static FlummoxCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Emu.startToMenu();
        ScoreStore.unlockLevel(1, true);
        ScoreStore.unlockLevel(29, true);
    }

    @Test
    public void resultButtonsRestartLeaveGoOnAndLink() throws Exception {
        Emu.openLevel(1);
        Emu.play(canvas, Emu.LEVEL_2);
        Emu.waitForResult(canvas);
        // Cleared so the three link taps land at indexes 0 to 2.
        Emu.requests.removeAllElements();
        Emu.tap(95, 200);
        Emu.tap(320, 25);
        Emu.tap(320, 215);
        assertEquals(GameState.facebookUrl, Emu.requests.elementAt(0));
        assertEquals("http://store.example/sparky", Emu.requests.elementAt(1));
        assertEquals("http://store.example/greedy", Emu.requests.elementAt(2));
        // (130, 200) restarts: still state 5, with 4 moves again.
        Emu.tap(130, 200);
        assertEquals(5, GameState.screenState);
        assertEquals(4, Emu.get(canvas, "movesLeft"));
        Emu.play(canvas, Emu.LEVEL_2);
        Emu.waitForResult(canvas);
        // After a win, (200, 200) moves on to level index 2.
        Emu.tap(200, 200);
        assertEquals(5, GameState.screenState);
        assertEquals(2, canvas.currentLevel);
        Emu.pause(canvas);
        Emu.tap(200, 137);
        Emu.waitForScreen(4);
        Emu.tap(140, 55);
        Emu.move(canvas, 4, 4, 1);
        Emu.waitForResult(canvas);
        assertFalse(canvas.levelWon);
        // After a loss, the same (200, 200) records the more-games URL, and (165, 200) then
        // returns to the menu.
        Emu.tap(200, 200);
        assertEquals("http://store.example/moregames", Emu.requests.lastElement());
        Emu.tap(165, 200);
        assertEquals(3, GameState.screenState);
    }

    @Test
    public void nextAfterEveryFifthWonLevelShowsTheAdThenAdvancesOnce() throws Exception {
        ScoreStore.unlockLevel(14, true);
        Emu.openLevel(14);
        Emu.play(canvas, Emu.LEVEL_15);
        Emu.waitForResult(canvas);
        Emu.tap(200, 200);
        // A Form is shown at once; when the canvas returns, level index 15 is playing and
        // skipResume is false.
        assertTrue(Emu.current() instanceof Form);
        Emu.waitForCurrent(canvas);
        Thread.sleep(300);
        assertEquals(5, GameState.screenState);
        assertEquals(15, canvas.currentLevel);
        assertFalse(GameState.skipResume);
        Emu.pause(canvas);
        Emu.tap(200, 187);
        Emu.waitForScreen(3);
    }

    @Test
    public void levelThirtyGoesThroughCongratulationsAndItsAdBackToTheMenu() throws Exception {
        Emu.openLevel(29);
        Emu.play(canvas, Emu.LEVEL_30);
        Emu.waitForScreen(12);
        // Waits for showingTrophy to be false before the (380, 20) tap that leads on to the result
        // screen.
        Emu.waitFor(new Emu.Condition() {
            public boolean holds() throws Exception {
                return !Emu.flag(canvas, "showingTrophy");
            }
        }, 3000);
        Emu.tap(380, 20);
        Emu.waitForResult(canvas);
        assertTrue(canvas.levelWon);
        Emu.tap(200, 200);
        assertTrue(Emu.current() instanceof Form);
        Emu.waitForCurrent(canvas);
        assertEquals(3, GameState.screenState);
        // The state returns to 3 while currentLevel stays 29.
        assertEquals(29, canvas.currentLevel);
    }
}
