/*
 * Plays level index 2 with its first two star slots already saved, so the winning run completes
 * star group 0. It checks that the banner shows before the group is stored and that the group is
 * stored once the result appears. On the objectives screen it then checks the lock colour and page
 * bounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** Job 13 and the star-group banner of job 5: a complete group shows its banner once and is collected. */
public class ObjectivesTest {

    /**
     * Seven moves for level index 2, played in order by Emu.play.
     */
    static final int[][] LEVEL_3 = {{5, 2, 1}, {5, 5, 1}, {8, 5, -1}, {9, 5, -1}, {8, 2, -1}, {5, 3, 1}, {8, 3, -1}};


    @Test
    public void aCompleteStarGroupShowsItsBannerOnceAndIsCollected() throws Exception {
        final FlummoxCanvas canvas = Emu.startToMenu();
        ScoreStore.saveStars(3, 0);
        ScoreStore.saveStars(3, 1);
        ScoreStore.unlockLevel(2, true);
        Emu.openLevel(2);
        Emu.play(canvas, LEVEL_3);
        // isGroupDone(0) is still false while the banner shows and turns true only once the result
        // screen is reached.
        assertTrue(Emu.flag(canvas, "showingBanner"));
        assertFalse(ScoreStore.isGroupDone(0));
        Emu.waitForResult(canvas);
        assertTrue(ScoreStore.isGroupDone(0));
        Emu.tap(165, 200);
        Emu.waitForScreen(3);
        Emu.tap(325, 157);
        Emu.waitForScreen(9);
        // The colour at (127, 127) is the reference: (127, 82) must differ from it and (127, 172)
        // must match it.
        int lock = Emu.pixel(canvas, 127, 127);
        assertNotEquals(lock, Emu.pixel(canvas, 127, 82));
        assertEquals(lock, Emu.pixel(canvas, 127, 172));
        // Eight next-page taps stop objectivePage at 7, and one previous-page tap brings it to 6.
        for (int page = 1; page <= 8; page++) {
            Emu.tap(340, 180);
        }
        assertEquals(7, Emu.get(canvas, "objectivePage"));
        Emu.tap(340, 60);
        assertEquals(6, Emu.get(canvas, "objectivePage"));
        Emu.tap(60, 120);
        Emu.waitForScreen(3);
    }
}
