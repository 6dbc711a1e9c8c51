package China;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 10: saved at the end of each turn, restored by 继续游戏 with the settings of the record store. */
public class SaveTest {
    /**
     * Serializes the game in memory, so two states can be compared byte for byte.
     */
    static byte[] saved(StrategyGame game) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.saveState(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void continueRestoresTheGameOfTheLastEndOfTurn() throws Exception {
        Play.start();
        // With an empty record store 继续游戏 starts a new game.
        Play.press(Play.SELECT); // 继续游戏 with nothing saved: a new game
        StrategyGame game = Play.game();
        assertEquals("一.修养生息", Play.get(game, "title"));
        Play.settle();
        Play.press('3');
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        // Sound off, the cursor on column 5 and maxStage 2 all precede the save, so the restore
        // must bring each of them back.
        Play.press(Play.SELECT); // 关闭音效
        Play.cursorTo(5, 9);
        StrategyGame.maxStage = 2;
        byte[] atTheEndOfTheTurn = saved(game);
        Play.endTurn();
        // The save is written before the turn's own changes: this snapshot is what 继续游戏 restores
        // later.
        assertFalse(java.util.Arrays.equals(atTheEndOfTheTurn, saved(game)));

        Play.press(Play.SOFT_LEFT);
        Play.press(Play.DOWN);
        // Soft right backs out of the stage list without starting a game, so the record is not
        // overwritten.
        Play.press(Play.SELECT); // 新游戏, then back out of the stage list: the main menu, nothing saved
        Play.press(Play.SOFT_RIGHT);
        Play.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Play.canvasState() == 21;
            }
        });
        // Changed after the save, so the asserts below prove they come back from the record store.
        MainCanvas.soundOn = true;
        StrategyGame.maxStage = 1;
        Play.press(Play.UP);
        Play.press(Play.SELECT); // 继续游戏
        Play.settle();
        assertArrayEquals(atTheEndOfTheTurn, saved(game));
        assertFalse(MainCanvas.soundOn);
        assertEquals(2, StrategyGame.maxStage);
        assertEquals(5, Play.get(game, "cursorCol"));
    }
}
