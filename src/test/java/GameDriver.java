/*
 * Drives one shared GameScreen for the tests. start boots the emulator once and keeps the canvas
 * in a static field, and every other helper reads or writes that canvas's fields and private
 * methods by reflection, so start must run before them. Timing rests on polling: waitFor checks a
 * condition every 20 ms until a deadline, and frames and waitPhase build on it by watching the
 * frameCounter and phase fields that the game loop updates. toMainMenu and startMission chain key
 * presses and waits to reach a known screen from whatever state the last caller left.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;

/**
 * Starts CApp once in MicroEmulator (headless, in this JVM) and plays GameScreen as the phone does:
 * keys go through the canvas's own keyPressed and keyReleased.
 */
class GameDriver {
    /**
     * Key codes handed straight to keyPressed; STAR is the character code of '*', and type passes
     * digit keys as their characters in the same way.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

    static GameScreen game;

    static GameScreen start() throws Exception {
        if (game == null) {
            // Set before the emulator starts so that AWT opens no window.
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "CApp"});
            // The canvas exists only once the MIDlet has started, so this polls up to 20 s for
            // both before caching it.
            waitFor(new Check() { public boolean ok() { return CApp.app != null && CApp.app.canvas != null; } }, 20000);
            game = CApp.app.canvas;
        }
        return game;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                // Failing with an AssertionError stops a test that would otherwise hang on a
                // condition that never comes true.
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void waitPhase(final int phase, long millis) throws Exception {
        waitFor(new Check() { public boolean ok() throws Exception { return phase() == phase; } }, millis);
    }

    /** Presses and releases a key, each held for one frame of the game loop. */
    static void press(int key) throws Exception {
        game.keyPressed(key);
        frames(1);
        game.keyReleased(key);
        frames(1);
    }

    static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    static void frames(int n) throws Exception {
        // The extra frame covers one already under way when the counter is read, so at least n
        // whole frames pass: with the counter at 10 and n = 1, this waits for 12. The timeout
        // grows by 300 ms a frame.
        final int target = (Integer) get("frameCounter") + n + 1;
        waitFor(new Check() { public boolean ok() throws Exception { return (Integer) get("frameCounter") >= target; } }, 5000 + n * 300L);
    }

    static int phase() throws Exception {
        return (Integer) get("phase");
    }

    static Object get(String name) throws Exception {
        return field(name).get(game);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(game, value);
    }

    static Object call(String name) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(game);
    }

    private static Field field(String name) throws Exception {
        Class<?> c = GameScreen.class;
        // Walks up from GameScreen through its superclasses so inherited fields are found too, and
        // rethrows the last NoSuchFieldException once the top is passed.
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /** The colour of one pixel of what the phone shows. */
    static int pixel(int x, int y) throws Exception {
        Image screen = (Image) get("offscreenBuffer");
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** Brings the game to the main menu, as the in-game menu's quit does. */
    static void toMainMenu() throws Exception {
        start();
        // Phase 2 is the main menu. From phase 1 the game reaches it by itself; from any later
        // phase returnToTitle is called first.
        waitFor(new Check() { public boolean ok() throws Exception { return phase() >= 1; } }, 60000);
        if (phase() != 2) {
            if (phase() != 1) {
                call("returnToTitle");
            }
            waitPhase(2, 20000);
        }
        frames(1);
        // Brings the cursor to the first entry, so callers can count presses from there.
        while (getInt("menuIndex") != 0) {
            press(UP);
        }
    }

    /** From the main menu: Start, the body, then the mission's first frames. */
    static void startMission(int body) throws Exception {
        toMainMenu();
        press(SOFT_LEFT);
        // Start leads to the body choice (phase 6), where RIGHT steps through the bodies.
        waitPhase(6, 5000);
        while (getInt("body") != body) {
            press(RIGHT);
        }
        press(SOFT_LEFT);
        // The mission has started once either phase 3 or phase 12 is reached.
        waitFor(new Check() { public boolean ok() throws Exception { return phase() == 3 || phase() == 12; } }, 20000);
    }
}
