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

    static StrategyGame game() throws Exception {
        return (StrategyGame) get(CatMID.canvas, "gameWorld");
    }

    static int state() throws Exception {
        return (Integer) get(game(), "state");
    }

    /** 新游戏 from the main menu; where the stage list comes first, picks the stage (1-based). */
    static StrategyGame newGame(int stage) throws Exception {
        press(DOWN);
        press(SELECT);
        if (StrategyGame.maxStage > 1) {
            waitUntil(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return state() == StrategyGame.STATE_SELECT_STAGE;
                }
            });
            for (int i = 1; i < stage; i++) {
                press(DOWN);
            }
            press(SELECT);
        }
        settle();
        return game();
    }

    /** Closes each dialog with Select until the game waits for the player on the map. */
    static void settle() throws Exception {
        int quiet = 0;
        for (int i = 0; i < 600 && quiet < 3; i++) {
            if ((Integer) get(game(), "lineCount") > 0) {
                press(SELECT);
                quiet = 0;
            } else {
                quiet = state() == StrategyGame.STATE_INPUT ? quiet + 1 : 0;
                Thread.sleep(100);
            }
        }
        if (quiet < 3) {
            throw new AssertionError("the game did not come back to the map");
        }
    }

    /** Key 3, then 回合结束 in the game menu. */
    static void endTurn() throws Exception {
        press('3');
        press(SELECT);
        settle();
    }

    /** Makes every roll of the game's dice come out as value. */
    static void fixDice(final int value) throws Exception {
        java.lang.reflect.Field field = StrategyGame.class.getDeclaredField("random");
        field.setAccessible(true);
        field.set(game(), new java.util.Random() {
            public int nextInt() {
                return value;
            }
        });
    }
}
