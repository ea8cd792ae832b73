import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 3: the level select's pages, locked and unlocked levels, and the tutorial before level 1. */
public class LevelSelectTest {

    private static int pixel(FlummoxCanvas canvas, int x, int y) {
        Image image = Image.createImage(400, 240);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void pagesLocksStarsAndTutorial() throws Exception {
        final FlummoxCanvas canvas = Emu.startToMenu();
        Emu.tap(280, 37);
        Emu.waitForScreen(4);
        assertEquals(0x3c3c3c, pixel(canvas, 65, 70));
        ScoreStore.saveStars(1, 0);
        assertEquals(0xfad228, pixel(canvas, 65, 70));
        Emu.tap(140, 55);
        assertEquals(4, GameState.screenState);
        Emu.tap(385, 120);
        Emu.waitFor(new Emu.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Emu.get(canvas, "pageIndex")).intValue() == 2;
            }
        }, 3000);
        Emu.tap(80, 55);
        assertEquals(4, GameState.screenState);
        Emu.tap(18, 120);
        Emu.waitFor(new Emu.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Emu.get(canvas, "pageIndex")).intValue() == 1;
            }
        }, 3000);
        Emu.tap(80, 55);
        assertEquals(15, GameState.screenState);
        Emu.tap(40, 24);
        assertEquals(5, GameState.screenState);
        assertEquals(0, canvas.currentLevel);
    }
}
