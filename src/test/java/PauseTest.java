/*
 * Opens level 0, makes one move, and drives the pause panel through its items at x 200 and y 37,
 * 87, 137 and 187. In between, it shows another Displayable and then the canvas again. That leads
 * to state 13, and the test waits for sidePanelOpen to be false before tapping.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 9: the board's help button or the canvas shown again opens the pause panel and its items. */
public class PauseTest {

    @Test
    public void pausePanelResumesRestartsAndLeaves() throws Exception {
        final FlummoxCanvas canvas = Emu.startToMenu();
        Emu.openLevel(0);
        Emu.move(canvas, 1, 2, 1);
        Emu.pause(canvas);
        Emu.tap(200, 37);
        assertEquals(5, GameState.screenState);
        // Resume keeps the move already made, leaving 3 moves.
        assertEquals(3, Emu.get(canvas, "movesLeft"));
        Emu.display().setCurrent(new Form("elsewhere"));
        Emu.display().setCurrent(canvas);
        Emu.waitForScreen(13);
        Emu.waitFor(new Emu.Condition() {
            public boolean holds() throws Exception {
                return !Emu.flag(canvas, "sidePanelOpen");
            }
        }, 3000);
        Emu.tap(200, 87);
        assertEquals(5, GameState.screenState);
        // Restart brings movesLeft back to 4.
        assertEquals(4, Emu.get(canvas, "movesLeft"));
        Emu.pause(canvas);
        Emu.tap(200, 137);
        // The item at y 137 leaves for the level select; (80, 55) there starts level 0 again in
        // state 5.
        assertEquals(4, GameState.screenState);
        Emu.tap(80, 55);
        Emu.waitForScreen(5);
        Emu.pause(canvas);
        Emu.tap(200, 187);
        assertEquals(3, GameState.screenState);
    }
}
