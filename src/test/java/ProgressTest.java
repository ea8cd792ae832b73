/*
 * Checks that progress saved through the file-backed store is read back by a fresh JVM. The test
 * points user.home at a new temp folder, wins level index 1 and enters a name in the submit form.
 * It then starts this class's main in a second java process on the same folder and classpath. main
 * waits for the canvas, reads the store and prints one "loaded" line, which the test picks out of
 * the child's merged output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 15: what a won level and the name form store in RMS is there again at the next start. */
public class ProgressTest {

    /** The second start: runs the game in its own JVM on the same RMS folder and prints what it loaded. */
    public static void main(String[] args) throws Exception {
        Emu.start("file");
        Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                return Emu.current() instanceof FlummoxCanvas;
            }
        }, 10000);
        ScoreStore.open();
        System.out.println("loaded " + ScoreStore.isLevelUnlocked(2) + " " + ScoreStore.getStars(1) + " "
                + ScoreStore.getBestScore(1) + " " + ScoreStore.getName() + " " + ScoreStore.getId().length());
        // System.exit ends the child even if game threads are still running; its status 0 is what
        // the parent asserts.
        System.exit(0);
    }

    @Test
    public void progressAndPlayerSurviveARestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        // Set before the game starts; the child gets the same folder through -Duser.home.
        System.setProperty("user.home", home.getPath());
        final FlummoxCanvas canvas = Emu.startToMenu("file");
        ScoreStore.unlockLevel(1, true);
        Emu.openLevel(1);
        Emu.play(canvas, Emu.LEVEL_2);
        Emu.waitForResult(canvas);
        Emu.tap(250, 72);
        Form form = (Form) Emu.waitForCurrent(null);
        ((TextField) form.get(0)).setString("Alice");
        Emu.display().commandAction((Command) Emu.get(canvas, "okCommand"), form);
        Process second = new ProcessBuilder("java", "-Duser.home=" + home.getPath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "ProgressTest").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream()));
        String line;
        String loaded = null;
        // Reads until the child's output closes, keeping the last "loaded" line;
        // redirectErrorStream merges stderr into this one stream.
        while ((line = out.readLine()) != null) {
            if (line.startsWith("loaded ")) {
                loaded = line;
            }
        }
        assertEquals(0, second.waitFor());
        // Expects level index 2 unlocked, 3 stars and a best of 1500 for level index 1, and the
        // name Alice; the id length is printed but not compared.
        assertTrue(loaded, loaded.startsWith("loaded true 3 1500 Alice "));
    }
}
