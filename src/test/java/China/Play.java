package China;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Starts the real MIDlet in MicroEmulator's headless mode and presses its keys, as a player does. */
class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts CatMID, skips the splash with a key and waits for the main menu. */
    static MainCanvas start() throws Exception {
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "China.CatMID"});
            }
        }).start();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return CatMID.canvas != null;
            }
        });
        Thread.sleep(200);
        press(SELECT);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) get(CatMID.canvas, "state") == 21;
            }
        });
        return CatMID.canvas;
    }

    static void press(int key) throws Exception {
        CatMID.canvas.keyPressed(key);
        Thread.sleep(120);
        CatMID.canvas.keyReleased(key);
        Thread.sleep(250);
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
