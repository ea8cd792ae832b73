/*
 * Drives the main menu from one canvas started once in startGame, so each test must end with the
 * game back in state 3 for the next. openAndBack taps an item, waits for its screen and checks
 * that menuSprite reports width 0 there while the item's own sheet has a width. It then taps back
 * and expects menuSprite at 400 and menuObjectSprite loaded again. The link test reads the URLs
 * collected in Emu.requests instead of leaving the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2, 14 and 16: the main menu's items, the help, about and credits screens, the links. */
public class MenuTest {

    static FlummoxCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = Emu.startToMenu();
    }

    /** Opens the screen under the item, checks its sheet is loaded, then its back button. */
    private static void openAndBack(int itemX, int itemY, int screen, String sheet, int backX, int backY) throws Exception {
        Emu.tap(itemX, itemY);
        Emu.waitForScreen(screen);
        assertEquals(0, ((SpriteSheet) Emu.get(canvas, "menuSprite")).frameWidth(0));
        // A null sheet skips the load check, as for screens 8 and 14.
        if (sheet != null) {
            assertTrue(((SpriteSheet) Emu.get(canvas, sheet)).frameWidth(0) > 0);
        }
        Thread.sleep(200);
        Emu.tap(backX, backY);
        Emu.waitForScreen(3);
        assertEquals(400, ((SpriteSheet) Emu.get(canvas, "menuSprite")).frameWidth(0));
        assertTrue(((SpriteSheet) Emu.get(canvas, "menuObjectSprite")).frameWidth(0) > 0);
    }

    @Test
    public void everyMenuItemOpensItsScreenAndBackReturns() throws Exception {
        openAndBack(280, 37, 4, "levelSelectSprite", 18, 120);
        openAndBack(325, 77, 8, null, 60, 120);
        openAndBack(280, 117, 7, "helpSprite", 380, 20);
        openAndBack(325, 157, 9, "objectiveSprite", 60, 120);
        openAndBack(111, 223, 10, "aboutSprite", 380, 20);
        openAndBack(151, 223, 14, null, 380, 20);
        // The tap at (378, 223) takes the display away from the canvas. The first wait is for the
        // canvas to leave, the second for it to return, after which the state is 3 again.
        Emu.tap(378, 223);
        Emu.waitForCurrent(null);
        Emu.waitForCurrent(canvas);
        assertEquals(3, GameState.screenState);
    }


    @Test
    public void helpAboutAndCreditsDrawTheirContent() throws Exception {
        // Each screen must draw something other than this colour at its sampled point; the credits
        // screen is checked for an exact colour instead.
        int background = 0x281e46;
        Emu.tap(280, 117);
        Emu.waitForScreen(7);
        assertNotEquals(background, Emu.pixel(canvas, 270, 135));
        Emu.tap(380, 20);
        Emu.tap(111, 223);
        Emu.waitForScreen(10);
        assertNotEquals(background, Emu.pixel(canvas, 200, 150));
        Emu.tap(380, 20);
        Emu.tap(151, 223);
        Emu.waitForScreen(14);
        assertEquals(0xfafafa, Emu.pixel(canvas, 170, 34));
        Emu.tap(380, 20);
        Emu.waitForScreen(3);
    }

    @Test
    public void linkItemsGoToThePlatform() throws Exception {
        // Cleared first so that indexes 0 and 1 hold the two taps' URLs in tap order.
        Emu.requests.removeAllElements();
        Emu.tap(31, 223);
        Emu.tap(71, 223);
        assertEquals("http://www.facebook.com/pages/Example-Studio/100000000000000", Emu.requests.elementAt(0));
        assertEquals("http://store.example/moregames", Emu.requests.elementAt(1));
        // Neither link tap leaves the menu state.
        assertEquals(3, GameState.screenState);
    }
}
