/*
 * Starts the game with the in-memory store and waits until the canvas is current. It then expects
 * states 1, 2 and 3 in order, with more than 2 seconds between entering state 1 and reaching state
 * 2. In state 3, startingLevel is true at first and turns false within 10 seconds, after which
 * itemY entries 0 and 3 rest at 20 and 140.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** Job 1: start ad, logo, loading 0 to 100 %, then the main menu whose items drop in. */
public class StartTest {

    @Test
    public void startGoesThroughAdLogoAndLoadingToTheMenu() throws Exception {
        Emu.start("memory");
        Emu.waitForCurrent(null);
        Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                return Emu.current() instanceof FlummoxCanvas;
            }
        }, 5000);
        assertEquals(1, GameState.screenState);
        long logoStart = System.currentTimeMillis();
        Emu.waitForScreen(2);
        assertTrue(System.currentTimeMillis() - logoStart > 2000);
        Emu.waitForScreen(3);
        FlummoxCanvas canvas = (FlummoxCanvas) Emu.current();
        assertEquals(Boolean.TRUE, Emu.get(canvas, "startingLevel"));
        Emu.waitFor(new Emu.Condition() {
            public boolean holds() throws Exception {
                // Reads the flag from whatever is current at each poll, not from the canvas
                // fetched earlier.
                return !((Boolean) Emu.get(Emu.current(), "startingLevel")).booleanValue();
            }
        }, 10000);
        int[] itemY = (int[]) Emu.get(canvas, "itemY");
        assertEquals(20, itemY[0]);
        assertEquals(140, itemY[3]);
    }
}
