import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Runs the real MIDlet in MicroEmulator without a display. MicroEmulator loads the game's classes
 * afresh for each start, so the game's state is read and keys are sent through reflection.
 */
final class Emulator {
    /**
     * These are the canvas key codes the game reads for each key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    // starts the game with its record stores in files under home, which outlive the start
    static void start(String home) throws Exception {
        System.setProperty("user.home", home);
        // Records are kept in files, so a second start with the same home reads what the first one
        // saved.
        Headless.main(new String[] {"--rms", "file", "BoxALMidlet"});
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static boolean running() {
        MIDlet midlet = midlet();
        // The class is compared by name because the game's classes come from another loader. The
        // MIDlet is null between starts.
        return midlet != null && midlet.getClass().getName().equals("BoxALMidlet");
    }

    static Class<?> game(String name) throws Exception {
        // The MIDlet's loader must be used; the test's own loader would give another copy of the
        // class, with its own statics.
        return midlet().getClass().getClassLoader().loadClass(name);
    }

    static Object get(String className, String field) throws Exception {
        return get(game(className), null, field);
    }

    static Object get(Class<?> type, Object owner, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Class<?> type, Object owner, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static int getInt(String className, String field) throws Exception {
        return ((Number) get(className, field)).intValue();
    }

    static Object call(String className, String method) throws Exception {
        Method m = game(className).getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    // a key held down through three frames of the game, then let go for five; a key that ends the game ends the wait
    static void key(int code) throws Exception {
        Class<?> screen = game("GameScreen");
        hold(code, true);
        frames(screen, 3);
        if (running()) {
            hold(code, false);
            frames(screen, 5);
        }
    }

    private static void frames(Class<?> screen, int count) throws Exception {
        // This counts the game's frames, not time, so slow machines still get whole frames. It
        // fails after 60 s.
        int last = ((Number) get(screen, null, "frameCount")).intValue() + count;
        long end = System.currentTimeMillis() + 60000;
        while (running() && ((Number) get(screen, null, "frameCount")).intValue() < last) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(count + " frames not run");
            }
            Thread.sleep(10);
        }
    }

    static void hold(int code, boolean down) throws Exception {
        // Keys go to the displayable shown now, through the handlers declared in Platform.
        canvasMethod(down ? "keyPressed" : "keyReleased").invoke(Display.getDisplay(midlet()).getCurrent(), code);
    }

    private static Method canvasMethod(String name) throws Exception {
        Method m = game("Platform").getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return m;
    }

    // waits until the menu has shown, done fading, through a whole frame of the game
    static void waitMenu(int menu) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        int shownAt = -1;
        while (true) {
            if (running() && getInt("GameScreen", "gameState") == 5 && getInt("GameMenu", "menuState") == menu
                    && !(Boolean) get("GameMenu", "fadeIn") && !(Boolean) get("GameMenu", "fadeOut")) {
                int frame = getInt("GameScreen", "frameCount");
                if (shownAt < 0) {
                    shownAt = frame;
                } else if (frame >= shownAt + 2) {
                    return;
                }
            } else {
                // Any other state or a fade starts the count again.
                shownAt = -1;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("menu " + menu + " not reached");
            }
            Thread.sleep(10);
        }
    }

    static void waitState(int state) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!(running() && getInt("GameScreen", "gameState") == state)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " not reached");
            }
            Thread.sleep(50);
        }
    }

    // from the start through the language and the sound question (no sound) to the main menu
    static void toMainMenu() throws Exception {
        waitMenu(21);
        // Fire picks the language; the right soft key answers no to sound.
        key(FIRE);
        waitMenu(15);
        key(RIGHT_SOFT);
        waitMenu(1);
    }

    // the main menu's quit question, answered yes
    static void quit() throws Exception {
        key(RIGHT_SOFT);
        key(LEFT_SOFT);
        long end = System.currentTimeMillis() + 10000;
        // Waits at most 10 s for the game to end, and doesn't fail if it is still running.
        while (running() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }
}
