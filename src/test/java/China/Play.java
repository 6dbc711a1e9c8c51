package China;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Starts the real MIDlet in MicroEmulator's headless mode and presses its keys, as a player does. */
class Play {
    /**
     * Negative codes are the arrows, Select and the soft keys; digit keys are pressed as their
     * chars, e.g. '3'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts CatMID, skips the splash with a key and waits for the main menu. */
    static MainCanvas start() throws Exception {
        // The emulator runs on its own thread so that start() can go on and wait for the canvas.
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
        // Lets the splash come up before the key that skips it.
        Thread.sleep(200);
        press(SELECT);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Canvas state 21 is the main menu; 22, used in newGame() and settle(), is a
                // running game.
                return canvasState() == 21;
            }
        });
        return CatMID.canvas;
    }

    static void press(int key) throws Exception {
        CatMID.canvas.keyPressed(key);
        // The pauses give the game loop time to handle the press and the release before the next
        // key.
        Thread.sleep(150);
        CatMID.canvas.keyReleased(key);
        Thread.sleep(350);
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls for at most 300 × 50 ms = 15 s.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        // Checks once more after the last sleep, so a condition met just in time still passes.
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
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

    static int canvasState() throws Exception {
        return (Integer) get(CatMID.canvas, "state");
    }

    static StrategyGame game() throws Exception {
        return (StrategyGame) get(CatMID.canvas, "gameWorld");
    }

    static int state() throws Exception {
        return (Integer) get(game(), "state");
    }

    static int lineCount() throws Exception {
        return (Integer) get(game(), "lineCount");
    }

    /** 新游戏 from the main menu (opened with the left soft key during a game); picks the stage (1-based) where the list comes first. */
    static StrategyGame newGame(int stage) throws Exception {
        if (canvasState() == 22) {
            press(SOFT_LEFT);
        }
        // Index 1 is 新游戏. Five presses cover every start in the five-entry menu.
        for (int i = 0; i < 5 && (Integer) get(get(CatMID.canvas, "menu"), "selected") != 1; i++) {
            press(DOWN);
        }
        press(SELECT);
        // The stage list appears only when more than one stage is open; otherwise Select starts
        // stage 1 at once.
        if (StrategyGame.maxStage > 1) {
            waitUntil(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return state() == StrategyGame.STATE_SELECT_STAGE;
                }
            });
            // Stages are 1-based, so stage n takes n - 1 presses down.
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
            // A dialog line on screen is closed with Select, and the quiet count restarts.
            if (canvasState() == 22 && lineCount() > 0) {
                press(SELECT);
                quiet = 0;
            } else {
                // A tick counts as quiet on the map when the loop is idle, or outside the game,
                // e.g. back at the main menu after a victory. Three quiet ticks in a row end the
                // wait.
                quiet = canvasState() != 22 || state() == StrategyGame.STATE_INPUT && idle() ? quiet + 1 : 0;
                Thread.sleep(100);
            }
        }
        // 600 ticks of 100 ms or more without three quiet ones in a row fail the test.
        if (quiet < 3) {
            throw new AssertionError("the game did not come back to the map");
        }
    }

    /** Whether the game loop waits for its next tick, in no move, fight or dialog of the game. */
    static boolean idle() throws Exception {
        for (StackTraceElement frame : ((Thread) get(CatMID.canvas, "loopThread")).getStackTrace()) {
            // Any frame of game code below run() means the loop is busy moving, fighting or
            // showing a dialog.
            if (frame.getClassName().startsWith("China.") && !frame.getMethodName().equals("run")) {
                return false;
            }
        }
        return true;
    }

    /** Key 3, then 回合结束 in the game menu. */
    static void endTurn() throws Exception {
        press('3');
        press(SELECT);
        settle();
    }

    /** Waits for a dialog with buttons, closing those without. */
    static void waitForQuestion() throws Exception {
        // Ends once buttonMode is nonzero with a line shown, closing plain messages on the way.
        // After 400 tries it returns without failing.
        for (int i = 0; i < 400 && ((Integer) get(game(), "buttonMode") == 0 || lineCount() == 0); i++) {
            if (lineCount() > 0) {
                press(SELECT);
            }
            Thread.sleep(50);
        }
    }

    /** Moves the cursor with the arrow keys to a cell of the map. */
    static void cursorTo(int col, int row) throws Exception {
        StrategyGame game = game();
        // Column first, then row, one cell per press. A cursor that cannot reach the cell loops
        // forever.
        while ((Integer) get(game, "cursorCol") != col) {
            press((Integer) get(game, "cursorCol") < col ? RIGHT : LEFT);
        }
        while ((Integer) get(game, "cursorRow") != row) {
            press((Integer) get(game, "cursorRow") < row ? DOWN : UP);
        }
    }

    /** Puts an army on a cell, as the game does when a city raises one. */
    static Squad place(Squad army, int col, int row) throws Exception {
        // The old cell is cleared only when it still holds this army, so an army that replaced it
        // is kept.
        if (game().getArmyIdAt(army.X, army.Y) == army.id) {
            game().setArmyIdAt(army.X, army.Y, 0);
        }
        army.X = col;
        army.Y = row;
        game().setArmyIdAt(col, row, army.id);
        return army;
    }

    /** Sets the status (0 normal, 1 war, 2 alliance) between two nations, both ways. */
    static void relation(int a, int b, int status) throws Exception {
        int[][] relations = (int[][]) get(game(), "relations");
        // The low byte is kept and the status goes in bits 8 and up: low byte 50 with war gives 50
        // | 1 << 8 = 306.
        relations[a][b] = relations[a][b] & 0xFF | status << 8;
        relations[b][a] = relations[b][a] & 0xFF | status << 8;
    }

    /** Makes every roll of the game's dice come out as value. */
    static void fixDice(final int value) throws Exception {
        set(game(), "random", new Random() {
            // Only the no-argument nextInt() is replaced; the other Random methods stay random.
            public int nextInt() {
                return value;
            }
        });
    }

    /** The strings the game draws on its screen now. */
    static String screen() throws Exception {
        final StringBuilder text = new StringBuilder();
        // Records each drawString as one line and drops all other drawing. getFont returns the
        // default font so that code measuring text still runs.
        game().paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }
            public Font getFont() {
                return Font.getDefaultFont();
            }
            public void setColor(int rgb) {
            }
            public void fillRect(int x, int y, int w, int h) {
            }
            public void drawRect(int x, int y, int w, int h) {
            }
            public void drawLine(int x1, int y1, int x2, int y2) {
            }
            public void setClip(int x, int y, int w, int h) {
            }
            public void drawImage(Image img, int x, int y, int anchor) {
            }
            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
            }
            public void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) {
            }
        });
        return text.toString();
    }
}
