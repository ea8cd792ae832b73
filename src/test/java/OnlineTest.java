/*
 * Runs the game against a ScoreCenter on a free local port, reached through the JVM proxy
 * properties. The feedback file and the country are fixed by system properties, so answers can be
 * compared exactly. The tests share one canvas: each wins level index 1 or taps the leaderboard,
 * steps through the form checks with ok(), and waits in waitForPanel for the flags the request
 * leaves. fetch queries the same center directly, to check what it stored or to add players.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 10 to 12 against the score center stand-in: submit score, feedback and the leaderboard. */
public class OnlineTest {

    /**
     * The double "&&" separators leave empty pairs, which ScoreCenter skips because they have no
     * name before an "=".
     */
    static final String CENTER = "http://scorecenter.example/scorecenter2/index.php?gamename=Flummox&&";
    static FlummoxCanvas canvas;
    static File feedback;

    @BeforeClass
    public static void startGame() throws Exception {
        // Binds port 0 only to learn a free port, then releases it so ScoreCenter can bind it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        feedback = File.createTempFile("feedback", ".txt");
        // ScoreCenter reads feedback.file and country on every request, so these values hold for
        // every answer in this class.
        System.setProperty("feedback.file", feedback.getPath());
        System.setProperty("country", "NZ");
        new ScoreCenter(port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        canvas = Emu.startToMenu();
        ScoreStore.unlockLevel(1, true);
    }

    private static String fetch(String query) throws Exception {
        InputStream in = new URL(CENTER + query).openStream();
        // The "\\A" delimiter makes next() return the whole body as one token.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** Presses the form's OK; returns the alert's text, or null when the canvas came back. */
    private static String ok(Form form) throws Exception {
        // Fires the canvas's okCommand on the form as a press would; the sleep lets the game show
        // an alert or bring back the canvas before current() is read.
        Emu.display().commandAction((Command) Emu.get(canvas, "okCommand"), form);
        Thread.sleep(200);
        return Emu.current() instanceof Alert ? ((Alert) Emu.current()).getString().trim() : null;
    }

    private static void waitForPanel(final boolean feedbackPanel) throws Exception {
        Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                // The panel counts as ready once submitDone is set, connected is cleared and the
                // flag of the chosen panel is set.
                return GameState.submitDone && !GameState.connected && (feedbackPanel ? GameState.feedbackSent : GameState.submitted);
            }
        }, 5000);
        // Tapping (80, 60) closes the panel: connected returns to true and all three flags are
        // cleared.
        Emu.tap(80, 60);
        assertTrue(GameState.connected);
        assertFalse(GameState.submitted || GameState.feedbackSent || GameState.submitDone);
    }

    private static void winLevelTwo() throws Exception {
        Emu.openLevel(1);
        Emu.play(canvas, Emu.LEVEL_2);
        Emu.waitForResult(canvas);
    }

    @Test
    public void submitAsksForANameOnceAndTheCenterKeepsTheScore() throws Exception {
        winLevelTwo();
        Emu.tap(250, 72);
        Form form = (Form) Emu.waitForCurrent(null);
        TextField name = (TextField) form.get(0);
        // Checked in this order: empty, fewer than 3 characters, more than 7 ("abcdefgh" has 8).
        // "Al Ice", six characters with a space, passes.
        assertEquals("PLEASE ENTER YOUR NAME", ok(form));
        name.setString("ab");
        assertEquals("PLEASE ENTER ATLEAST 3  CHARACTERS", ok(form));
        name.setString("abcdefgh");
        assertEquals("CHARACTER LIMIT EXCEEDED MAX 7 CHARACTERS ALLOWED", ok(form));
        name.setString("Al Ice");
        assertEquals(null, ok(form));
        waitForPanel(false);
        // 1500 outranks the 100 to 700 that the leaderboard test submits, so rank 1 holds
        // whichever test runs first.
        assertTrue(fetch("data=list").contains("#name1:Al Ice#score1:1500#country1:NZ#rank1:1#"));
        // A second submit goes straight to the panel with no name form, and the canvas stays
        // current.
        Emu.tap(250, 72);
        waitForPanel(false);
        assertTrue(Emu.current() == canvas);
        Emu.tap(165, 200);
        Emu.waitForScreen(3);
    }

    @Test
    public void feedbackFormChecksEachFieldAndReachesTheCenter() throws Exception {
        winLevelTwo();
        Emu.tap(250, 168);
        Form form = (Form) Emu.waitForCurrent(null);
        TextField name = (TextField) form.get(0);
        TextField text = (TextField) form.get(1);
        TextField email = (TextField) form.get(2);
        assertEquals("PLEASE ENTER YOUR NAME", ok(form));
        name.setString("Bo");
        // The feedback name allows up to 15 characters; "Bob the Builder!" has 16.
        assertEquals("PLEASE ENTER ATLEAST 3 CHARACTERS", ok(form));
        name.setString("Bob the Builder!");
        assertEquals("CHARACTER LIMIT EXCEEDED MAX 15 CHARACTERS ALLOWED", ok(form));
        name.setString("Bob Smith");
        assertEquals("YOU CANT LEAVE FEEDBACK  FIELD EMPTY", ok(form));
        text.setString("good game");
        email.setString("bob@example");
        assertEquals("ENTER A VALID EMAIL ADDRESS", ok(form));
        email.setString("bob@example.com");
        assertEquals(null, ok(form));
        waitForPanel(true);
        // The center writes player, email and message, tab-separated, in that order.
        assertEquals("Bob Smith\tbob@example.com\tgood game\n", new String(Files.readAllBytes(feedback.toPath()), "UTF-8"));
        Emu.tap(165, 200);
        Emu.waitForScreen(3);
    }

    @Test
    public void leaderboardShowsTheCenterRanksFiveAtATime() throws Exception {
        // Submits p1 to p7 with scores 100 to 700 under their own uids, so each stays a separate
        // row.
        for (int i = 1; i <= 7; i++) {
            fetch("player=p" + i + "&&score=" + (i * 100) + "&&data=submit&&uid=p" + i + "&&store=local&&res=240x400");
        }
        Emu.tap(325, 77);
        Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                return !GameState.connected;
            }
        }, 5000);
        // rankCount may exceed 7 if the submit test ran first, so the checks count from the end.
        // The last seven rows are P7 down to P1, with P1's 100 and rank equal to rankCount last.
        assertTrue(GameState.rankCount >= 7);
        assertEquals("P7", GameState.names[GameState.rankCount - 7]);
        assertEquals("100", GameState.scores[GameState.rankCount - 1]);
        assertEquals(GameState.rankCount, GameState.ranks[GameState.rankCount - 1]);
        // Paging forward more times than there are rows stops menuPage at rankCount - 4; one
        // previous-page tap lowers it by one.
        for (int i = 0; i < GameState.rankCount; i++) {
            Emu.tap(340, 180);
        }
        assertEquals(GameState.rankCount - 4, Emu.get(canvas, "menuPage"));
        Emu.tap(340, 60);
        assertEquals(GameState.rankCount - 5, Emu.get(canvas, "menuPage"));
        Emu.tap(60, 120);
        Emu.waitForScreen(3);
    }
}
