import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5 as a new player meets it: level 1 from a fresh store, through its tutorial, then level 2. */
public class WinTest {

    @Test
    public void winStoresStarsScoreAndUnlocksTheNextLevel() throws Exception {
        FlummoxCanvas canvas = Emu.startToMenu();
        assertFalse(ScoreStore.isLevelUnlocked(1));
        Emu.openLevel(0);
        Emu.play(canvas, Emu.LEVEL_1);
        assertTrue(canvas.levelWon);
        assertTrue(ScoreStore.isLevelUnlocked(1));
        assertEquals(3, ScoreStore.getStars(0));
        assertEquals(1500, ScoreStore.getBestScore(0));
        Emu.waitForResult(canvas);
        Emu.tap(200, 200);
        assertEquals(5, GameState.screenState);
        assertEquals(1, canvas.currentLevel);
    }
}
