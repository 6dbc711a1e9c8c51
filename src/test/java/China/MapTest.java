package China;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 2, 3 and 8: a new game, the cursor with its status bar and quick keys, the game menu. */
public class MapTest {
    @Test
    public void newGameCursorStatusBarQuickKeysAndGameMenu() throws Exception {
        Play.start();
        Play.press(Play.DOWN);
        // With maxStage at 1 the stage list is skipped and stage index 0 starts.
        Play.press(Play.SELECT); // 新游戏, highest stage 1: no stage list
        StrategyGame game = Play.game();
        assertEquals("一.修养生息", Play.get(game, "title"));
        assertTrue(Play.lineCount() > 0);
        Play.settle();
        assertEquals(0, Play.get(game, "stage"));

        // the cursor starts on the player's city; arrows walk it over the land around it
        assertTrue(Play.screen().contains("长安(汉朝)20万人"));
        // Each key moves the cursor one cell; names[i] is the land the cursor reaches after
        // keys[i].
        String[] names = {"树木", "树桩", "平地", "中药(+60金,医疗)", "山丘", "巨石", "湖泊"};
        int[] keys = {Play.LEFT, Play.LEFT, Play.UP, Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.RIGHT};
        for (int i = 0; i < keys.length; i++) {
            Play.press(keys[i]);
            assertTrue(names[i], Play.screen().contains(names[i]));
        }
        Play.press('1'); // the next own city
        assertTrue(Play.screen().contains("长安(汉朝)"));
        Play.press('4'); // the next city, of any nation
        assertTrue(Play.screen().contains("龙城(匈奴)"));
        Play.press('2'); // the next own army that can act
        assertTrue(Play.screen().contains("民工(长安)5千人"));
        assertEquals(4, Play.get(game, "cursorCol"));
        Squad laborer = game.findIdleArmy(2);
        // With its moves at 0 no army can act, so key 2 offers to end the turn instead.
        laborer.movesLeft = 0;
        Play.press('2'); // none can act: end the turn?
        assertEquals("结束本回合？", ((String[]) Play.get(game, "lines"))[0]);
        // Soft right declines, leaving the turn running.
        Play.press(Play.SOFT_RIGHT);
        Play.press(Play.UP);
        Play.press(Play.SELECT); // nothing to do on free land: the game menu
        assertEquals(StrategyGame.STATE_GAME_MENU, Play.state());
        String menu = Play.screen();
        assertTrue(menu, menu.contains("回合结束") && menu.contains("指挥战斗") && menu.contains("关闭音效") && menu.contains("任务描述"));
        // The second entry switches 指挥战斗 off.
        Play.press(Play.DOWN);
        Play.press(Play.SELECT);
        assertFalse(StrategyGame.manualBattle);
        Play.press('3');
        // Third entry: 关闭音效.
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.SELECT);
        assertFalse(MainCanvas.soundOn);
        Play.press('3');
        menu = Play.screen();
        // Both labels now show the opposite choice.
        assertTrue(menu, menu.contains("自动战斗") && menu.contains("开启音效"));
        Play.press(Play.UP);
        Play.press(Play.SELECT);
        assertEquals("一.修养生息", Play.get(game, "title"));
        Play.settle();
        Play.press('3');
        Play.press(Play.SELECT); // 回合结束
        Play.settle();
        // The end of turn restores the laborer's 3 moves.
        assertEquals(3, laborer.movesLeft);
    }
}
