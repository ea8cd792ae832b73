import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real Start MIDlet in MicroEmulator without a display, taps its screen
 * through the emulator's display and records the URLs handed to the host by platformRequest.
 */
final class Emu {

    static final Vector requests = new Vector();

    interface Condition {
        boolean holds() throws Exception;
    }

    static void start(String rms) throws Exception {
        Headless.main(new String[]{"--resizableDevice", "400", "240", "--rms", rms, "--appclassloader", "system", "Start"});
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Emu.class.getClassLoader(),
                new Class[]{MicroEmulator.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("platformRequest")) {
                    requests.addElement(args[0]);
                }
                return method.invoke(host, args);
            }
        }));
    }

    /** Starts the game and waits until the main menu's items have dropped in. */
    static FlummoxCanvas startToMenu() throws Exception {
        return startToMenu("memory");
    }

    static FlummoxCanvas startToMenu(String rms) throws Exception {
        start(rms);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return current() instanceof FlummoxCanvas && GameState.screenState == 3
                        && !((Boolean) get(current(), "startingLevel")).booleanValue();
            }
        }, 20000);
        return (FlummoxCanvas) current();
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + GameState.screenState);
            }
            Thread.sleep(20);
        }
    }

    static void waitForScreen(final int screen) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return GameState.screenState == screen;
            }
        }, 10000);
    }

    /** Waits until the current displayable is the given one, or a Form when it is null. */
    static Displayable waitForCurrent(final Displayable displayable) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return displayable == null ? current() instanceof Form : current() == displayable;
            }
        }, 5000);
        return current();
    }

    /** Paints the canvas into an image and returns the colour at x, y. */
    static int pixel(FlummoxCanvas canvas, int x, int y) {
        Image image = Image.createImage(400, 240);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        Thread.sleep(120);
    }

    static void swipe(int x, int y, int toX) throws Exception {
        display().pointerPressed(x, y);
        display().pointerReleased(toX, y);
        Thread.sleep(120);
    }

    static boolean flag(Object target, String name) throws Exception {
        return ((Boolean) get(target, name)).booleanValue();
    }

    /** From the main menu: opens the level through the level select, passing the tutorial. */
    static void openLevel(int level) throws Exception {
        tap(280, 37);
        waitForScreen(4);
        turnPage(level < 15 ? 1 : 2);
        int cell = level % 15;
        tap(80 + (60 * (cell % 5)), 55 + (60 * (cell / 5)));
        if (GameState.screenState == 15) {
            tap(40, 24);
        }
        waitForScreen(5);
    }

    /** On the level select: slides to the page (1 or 2) unless it is shown already. */
    static void turnPage(final int page) throws Exception {
        if (((Integer) get(current(), "pageIndex")).intValue() != page) {
            tap(page == 2 ? 385 : 18, 120);
            waitFor(new Condition() {
                public boolean holds() throws Exception {
                    return ((Integer) get(current(), "pageIndex")).intValue() == page;
                }
            }, 3000);
        }
    }

    /** Waits until no block slides, falls or blasts. */
    static void idle(final Object canvas) throws Exception {
        Condition still = new Condition() {
            public boolean holds() throws Exception {
                return !flag(canvas, "movingLeft") && !flag(canvas, "movingRight")
                        && !flag(canvas, "fallingBlock") && !flag(canvas, "clearingBlocks");
            }
        };
        do {
            waitFor(still, 10000);
            Thread.sleep(100);
        } while (!still.holds());
    }

    /** Swipes the block at the 1-based cell one column in direction dir and lets the board settle. */
    static void move(Object canvas, int column, int row, int dir) throws Exception {
        idle(canvas);
        swipe(((column - 1) * 36) + 18, ((row - 1) * 36) + 18, ((column - 1) * 36) + 18 + (30 * dir));
        idle(canvas);
    }

    /** Plays the moves, each a 1-based column, row and direction. */
    static void play(Object canvas, int[][] moves) throws Exception {
        for (int i = 0; i < moves.length; i++) {
            move(canvas, moves[i][0], moves[i][1], moves[i][2]);
        }
    }

    /** A win of level 1 (index 0) within its four moves. */
    static final int[][] LEVEL_1 = {{4, 3, -1}, {3, 4, -1}, {1, 2, 1}, {8, 2, -1}};

    /** A win of level 2 (index 1) within its four moves. */
    static final int[][] LEVEL_2 = {{6, 2, 1}, {7, 2, 1}, {6, 2, -1}, {4, 5, 1}};

    /** A win of level 30 (index 29) within its 22 moves. */
    static final int[][] LEVEL_30 = {{1, 1, 1}, {3, 1, -1}, {1, 5, 1}, {6, 1, 1}, {9, 1, -1}, {1, 3, 1}, {4, 1, -1},
        {4, 5, -1}, {3, 1, -1}, {5, 3, 1}, {4, 3, 1}, {5, 3, 1}, {10, 5, -1}, {6, 5, 1}, {7, 6, 1}, {6, 6, 1}, {9, 3, 1},
        {10, 1, -1}, {10, 5, -1}, {9, 1, -1}};

    /** A win of level 15 (index 14) within its 17 moves. */
    static final int[][] LEVEL_15 = {{3, 4, 1}, {1, 4, 1}, {8, 4, 1}, {10, 3, -1}, {4, 6, 1}, {5, 6, 1}, {7, 2, -1},
        {5, 2, 1}, {8, 2, -1}, {7, 2, -1}, {2, 2, 1}, {8, 2, -1}, {7, 2, -1}, {6, 6, -1}, {5, 6, -1}, {5, 2, -1}};

    /** Taps the board's help button and waits until the pause panel takes input. */
    static void pause(final Object canvas) throws Exception {
        tap(380, 222);
        waitForScreen(13);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return !flag(canvas, "sidePanelOpen");
            }
        }, 3000);
    }

    /** Waits for the result screen and until its buttons take input. */
    static void waitForResult(final Object canvas) throws Exception {
        waitForScreen(6);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return !flag(canvas, "panelOpening") && !flag(canvas, "starsAnimating");
            }
        }, 5000);
        Thread.sleep(100);
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
