package China;

import static org.junit.Assert.*;

import org.junit.Test;

public class DiplomacyTest {
    @Test
    public void giftAndAcceptedTributeMoveGoldFromPayerToReceiver() throws Exception {
        Play.start();
        StrategyGame game = Play.newGame(1);
        City han = game.findCityByOwner(0);
        City xiongnu = game.findCityByOwner(1);
        Play.fixDice(149);
        int hanGold = han.resources[6], xiongnuGold = xiongnu.resources[6];
        Play.press(Play.SELECT);
        for (int tab = 0; tab < 3; tab++) {
            Play.press(Play.RIGHT);
        }
        Play.press(Play.SELECT); // 送礼 to 匈奴
        Play.settle();
        assertEquals(hanGold - 100, han.resources[6]);
        assertEquals(xiongnuGold + 100, xiongnu.resources[6]);

        // 匈奴 demands tribute at the end of the turn, and the player agrees
        ((int[][]) Play.get(game, "territory"))[1][0] = 10;
        Play.fixDice(50);
        Play.press('3');
        Play.press(Play.SELECT);
        for (int i = 0; i < 400 && ((Integer) Play.get(game, "buttonMode") != 2 || (Integer) Play.get(game, "lineCount") == 0); i++) {
            if ((Integer) Play.get(game, "lineCount") > 0) {
                Play.press(Play.SELECT);
            }
            Thread.sleep(50);
        }
        hanGold = han.resources[6];
        xiongnuGold = xiongnu.resources[6];
        Play.settle();
        assertEquals(hanGold - 100, han.resources[6]);
        assertEquals(xiongnuGold + 100, xiongnu.resources[6]);
    }
}
