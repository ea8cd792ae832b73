import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The star and score rule of a win: time against the level's target time. */
public class RulesTest {

    static FlummoxCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Emu.startToMenu();
        ScoreStore.unlockLevel(1, true);
    }

    /** Wins level 2 with the clock set to the given seconds before the last move. */
    private static void winAt(int seconds, int stars, int score) throws Exception {
        for (int i = 0; i < 3; i++) {
            Emu.move(canvas, Emu.LEVEL_2[i][0], Emu.LEVEL_2[i][1], Emu.LEVEL_2[i][2]);
        }
        Emu.set(canvas, "lastTickTime", new Long(System.currentTimeMillis()));
        Emu.set(canvas, "seconds", new Integer(seconds));
        Emu.move(canvas, 4, 5, 1);
        assertEquals(stars, Emu.get(canvas, "starRating"));
        assertEquals(score, Emu.get(canvas, "totalScore"));
        Emu.waitForResult(canvas);
    }

    @Test
    public void starsAndScoreFollowTheTargetTime() throws Exception {
        assertEquals(12, GameState.levelTimes[1]);
        Emu.openLevel(1);
        winAt(19, 1, 1000);
        assertEquals(1, ScoreStore.getStars(1));
        Emu.tap(130, 200);
        winAt(18, 2, 1200);
        Emu.tap(130, 200);
        winAt(12, 3, 1500);
        Emu.tap(130, 200);
        winAt(19, 1, 1000);
        assertEquals(3, ScoreStore.getStars(1));
        assertEquals(1500, ScoreStore.getBestScore(1));
    }
}
