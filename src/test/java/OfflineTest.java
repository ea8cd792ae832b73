/*
 * Points the JVM's HTTP proxy at a port that was free and then closed, so both the submit request
 * and the leaderboard request fail. Each must raise commError within 5 seconds. Between the two,
 * tapping (80, 60) clears commError while connected stays true.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

/** The error path of jobs 10 and 12: with the score center down, both show COMMUNICATION ERROR. */
public class OfflineTest {

    @Test
    public void leaderboardAndSubmitShowCommunicationError() throws Exception {
        // Opened only to learn a free port; closing it leaves nothing listening there for the
        // proxy setting.
        ServerSocket free = new ServerSocket(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(free.getLocalPort()));
        free.close();
        final FlummoxCanvas canvas = Emu.startToMenu();
        ScoreStore.unlockLevel(1, true);
        Emu.openLevel(1);
        Emu.play(canvas, Emu.LEVEL_2);
        Emu.waitForResult(canvas);
        // A name is in the store before the submit tap, which is then expected to end in
        // commError.
        ScoreStore.open();
        ScoreStore.saveName("Alice");
        ScoreStore.close();
        Emu.tap(250, 72);
        Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                return GameState.commError;
            }
        }, 5000);
        Emu.tap(80, 60);
        assertFalse(GameState.commError);
        assertTrue(GameState.connected);
        Emu.tap(165, 200);
        Emu.waitForScreen(3);
        Emu.tap(325, 77);
        Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                return GameState.commError;
            }
        }, 5000);
        // After the failed leaderboard load, connected stays true and dataLoading is false.
        assertTrue(GameState.connected && !GameState.dataLoading);
        Emu.tap(60, 120);
        Emu.waitForScreen(3);
    }
}
