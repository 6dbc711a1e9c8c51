package China;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6's 外交 tab, and the diplomacy of the computer nations at the end of a turn. */
public class DiplomacyTest {
    @BeforeClass
    public static void start() throws Exception {
        Play.start();
    }

    @Test
    public void giftAndAcceptedTributeMoveGoldFromPayerToReceiver() throws Exception {
        StrategyGame.maxStage = 1;
        StrategyGame game = Play.newGame(1);
        City han = game.findCityByOwner(0);
        City xiongnu = game.findCityByOwner(1);
        Play.fixDice(149);
        int hanGold = han.resources[6], xiongnuGold = xiongnu.resources[6];
        Play.press(Play.SELECT);
        // Three tabs to the right of 制造 is 外交, the same walk openDiplomacy() does.
        for (int tab = 0; tab < 3; tab++) {
            Play.press(Play.RIGHT);
        }
        Play.press(Play.SELECT); // 送礼 to 匈奴
        Play.settle();
        assertEquals(hanGold - 100, han.resources[6]);
        assertEquals(xiongnuGold + 100, xiongnu.resources[6]);

        // 匈奴 demands tribute at the end of the turn, and the player agrees
        ((int[][]) Play.get(game, "relations"))[1][0] = 10;
        // relations[1][0] was just set to low byte 10 with status byte 0 (normal). The end of turn
        // below then brings 匈奴's demand.
        Play.fixDice(50);
        // Key 3 opens the game menu and Select ends the turn.
        Play.press('3');
        Play.press(Play.SELECT);
        // Stops at the tribute question, so the gold read next excludes the turn's other changes.
        // The Select in settle() agrees.
        Play.waitForQuestion();
        hanGold = han.resources[6];
        xiongnuGold = xiongnu.resources[6];
        Play.settle();
        assertEquals(hanGold - 100, han.resources[6]);
        assertEquals(xiongnuGold + 100, xiongnu.resources[6]);
    }

    static void openDiplomacy() throws Exception {
        Play.press(Play.SELECT);
        for (int tab = 0; tab < 3; tab++) {
            Play.press(Play.RIGHT);
        }
    }

    @Test
    public void theDiplomacyTabActsOnceATurnAsItsRulesAllow() throws Exception {
        StrategyGame.maxStage = 3;
        StrategyGame game = Play.newGame(3);
        City han = game.findCityByOwner(0);
        openDiplomacy();
        String screen = Play.screen();
        assertTrue(screen, screen.contains("匈奴") && screen.contains("大月氏") && screen.contains("正常") && screen.contains("50"));
        Play.press(Play.DOWN); // 大月氏
        for (int i = 0; i < 3; i++) {
            Play.press(Play.SOFT_RIGHT);
        }
        // 毁约 needs an alliance; without one nothing happens and the panel stays open.
        Play.press(Play.SELECT); // 毁约 without an alliance: not allowed
        assertEquals(StrategyGame.STATE_CITY_MENU, Play.state());
        for (int i = 0; i < 4; i++) {
            Play.press(Play.SOFT_RIGHT);
        }
        Play.press(Play.SELECT); // 结盟: refused while 大月氏 is not friendly enough
        assertEquals("外交信息", Play.get(game, "title"));
        Play.settle();
        // Status stays 0 (normal) after the refusal.
        assertEquals(98, game.getRelation(0, 2, 0));
        assertEquals(0, game.getRelation(0, 2, 1));

        int gold = han.resources[6];
        openDiplomacy();
        // One diplomatic action per turn: a second Select just closes the panel, and no gold
        // moves.
        Play.press(Play.SELECT); // a second action in the same turn: the panel closes
        assertEquals(StrategyGame.STATE_INPUT, Play.state());
        assertEquals(gold, han.resources[6]);

        Play.fixDice(0); // no nation acts on its own
        Play.endTurn();
        openDiplomacy();
        for (int i = 0; i < 4; i++) {
            Play.press(Play.SOFT_RIGHT);
        }
        // With 匈奴 and 大月氏 allied, war on 匈奴 also brings war from 大月氏. Both pairs become status 1
        // both ways, while their own alliance (2) holds.
        Play.relation(1, 2, 2); // 大月氏 stands by its ally 匈奴
        Play.press(Play.SELECT); // 宣战 on 匈奴
        assertEquals("陛下,大月氏向我们宣战了!", ((String[]) Play.get(game, "lines"))[0]);
        Play.press(Play.SELECT);
        assertEquals("我们对匈奴宣战了！", ((String[]) Play.get(game, "lines"))[0]);
        Play.settle();
        assertEquals(1, game.getRelation(0, 1, 1));
        assertEquals(1, game.getRelation(1, 0, 1));
        assertEquals(1, game.getRelation(0, 2, 1));
        assertEquals(1, game.getRelation(2, 0, 1));
        assertEquals(2, game.getRelation(1, 2, 1));
    }

    @Test
    public void computerNationsBreakAnAllianceThenDeclareWar() throws Exception {
        StrategyGame.maxStage = 5;
        StrategyGame game = Play.newGame(5);
        int[][] relations = (int[][]) Play.get(game, "relations");
        // Status 2 (alliance) in bits 8 and up, low byte 0, set on 大月氏's side only. One end of
        // turn breaks the alliance to 0, the next declares war both ways.
        relations[2][0] = 2 << 8; // allied with 大月氏, which no longer likes us
        Play.fixDice(1);
        Play.endTurn();
        assertEquals(0, game.getRelation(0, 2, 1));
        Play.endTurn();
        assertEquals(1, game.getRelation(0, 2, 1));
        assertEquals(1, game.getRelation(2, 0, 1));
    }
}
