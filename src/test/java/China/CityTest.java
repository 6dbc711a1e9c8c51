package China;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 5 and 6: building with laborers and the city panel; the rules of a city's turn. */
public class CityTest {
    @BeforeClass
    public static void start() throws Exception {
        Play.start();
    }

    @Test
    public void aLaborerBuildsExploresAndStopsOnlyWhenAsked() throws Exception {
        StrategyGame game = Play.newGame(1);
        City city = game.getCity(2, false);
        Squad laborer = game.getArmy(4, false);
        Play.cursorTo(5, 8);
        Play.press(Play.SELECT); // own land: the build list
        assertEquals(8, Play.get(game, "menuCount"));
        Play.press(Play.SELECT); // 农田
        Play.settle();
        // A field under construction is tile 50; once finished it is 14.
        assertEquals(50, game.getTileType(5, 8));
        assertEquals(980, city.resources[6]);
        assertTrue(Play.screen().contains("民工(长安)农田(2)"));
        Play.endTurn();
        Play.press(Play.SELECT); // a working laborer: stop?
        assertEquals("指挥确认", Play.get(game, "title"));
        // Soft right declines the stop, so the work goes on and completes at the next end of turn.
        Play.press(Play.SOFT_RIGHT);
        Play.endTurn();
        assertFalse(laborer.onMission);
        assertEquals(14, game.getTileType(5, 8));
        assertEquals(1, city.buildingCounts[0]);

        Play.press(Play.SELECT);
        Play.press(Play.UP); // off the field, onto the lake
        Play.press(Play.SELECT);
        Play.press(Play.DOWN);
        assertTrue(Play.screen().contains("农田(+200食物)"));
        int gold = city.resources[6];
        Play.press(Play.SELECT); // a building: the list without it, 探索 last
        // One fewer than the 8 on bare land, because the field already standing is left out.
        assertEquals(7, Play.get(game, "menuCount"));
        Play.press(Play.UP);
        Play.press(Play.SELECT);
        Play.settle();
        assertEquals(7, laborer.mission);
        assertEquals(gold - 800, city.resources[6]);
        // Leaves one unit of work, so exploring finishes at this end of turn. With the dice at 1
        // it turns up 金, tile 7.
        laborer.missionWork = 1;
        Play.fixDice(1);
        Play.endTurn();
        assertEquals(7, game.getTileType(5, 8)); // 金 found
        assertEquals(1, city.specialCounts[1]);

        // With no gold the next order is refused with the shortage message.
        city.resources[6] = 0;
        Play.press(Play.DOWN);
        Play.press(Play.SELECT);
        assertEquals("缺少足够的资金!", ((String[]) Play.get(game, "lines"))[0]);
        Play.settle();

        city.resources[6] = 1000;
        Play.press(Play.SELECT);
        Play.press(Play.SELECT); // the laborer works on (5,9)
        Play.settle();
        Play.endTurn();
        // These four cells are the neighbours of (5,9). Own armies 5 and 6 and 匈奴's 1 and 2 fill
        // them, so the laborer cannot move and asks to stop.
        int[][] around = {{4, 9}, {6, 9}, {5, 8}, {5, 10}};
        for (int i = 0; i < 4; i++) {
            Play.place(game.getArmy(new int[] {5, 6, 1, 2}[i], false), around[i][0], around[i][1]);
        }
        Play.press(Play.SELECT); // walled in by own armies and 匈奴's at peace: stop?
        // The first Select opens the question and the second confirms it.
        Play.press(Play.SELECT);
        assertFalse(laborer.onMission);
        assertEquals(StrategyGame.STATE_INPUT, Play.state());
        // The cursor stepping from 5 to 6 shows the map takes input again.
        Play.press(Play.RIGHT);
        assertEquals(6, Play.get(game, "cursorCol"));
    }

    @Test
    public void theCityPanelProducesBuysTradesFoodAndJumpsToCities() throws Exception {
        StrategyGame game = Play.newGame(1);
        City city = game.getCity(2, false), enemy = game.getCity(1, false);
        Play.press(Play.SELECT); // the own city: 制造
        assertEquals(StrategyGame.STATE_CITY_MENU, Play.state());
        int[] menu = (int[]) Play.get(game, "menuIds");
        assertArrayEquals(new int[] {8, 0, 1, 3, 4, 5}, java.util.Arrays.copyOf(menu, (Integer) Play.get(game, "menuCount")));
        // menuIds[3] is 3, the kind the city is producing, so the panel opens with it selected.
        assertEquals(3, Play.get(game, "menuSel")); // 民工, being produced
        Play.press(Play.SELECT); // buys the rest of it
        assertEquals(700, city.resources[6]);
        assertEquals(60, city.buildProgress);

        Play.press(Play.RIGHT); // 信息
        // 100 food is sold for 23 gold: 2000 to 1900 food, 700 to 723 gold.
        Play.press(Play.SELECT); // sells 100 food
        assertEquals(1900, city.resources[3]);
        assertEquals(723, city.resources[6]);
        // After the sale 24 gold buys 95 food: 723 - 24 = 699.
        Play.press(Play.SOFT_RIGHT); // buys 95 food at the lowered price
        assertEquals(1995, city.resources[3]);
        assertEquals(699, city.resources[6]);

        Play.press(Play.RIGHT); // 城市
        Play.press(Play.UP);
        Play.press(Play.SELECT);
        assertEquals(9, Play.get(game, "cursorCol"));
        Play.press(Play.SELECT); // an enemy city: read-only
        assertEquals(StrategyGame.STATE_ENEMY_CITY, Play.state());
        Play.press(Play.DOWN);
        // Leaving the enemy panel changes neither its production nor its gold.
        Play.press(Play.SELECT);
        assertEquals(StrategyGame.STATE_INPUT, Play.state());
        assertEquals(3, enemy.buildKind);
        assertEquals(1500, enemy.resources[6]);

        int population = city.resources[2];
        Play.endTurn(); // the bought laborer comes out of the city, its men taken from the people
        assertEquals(2, game.countArmiesKind(2, 3));
        assertEquals(3, game.getArmy(game.getArmyIdAt(3, 8), false).type);
        // 10000 people leave the city over this turn, counted as two 5000s.
        assertEquals(population - 5000 - 5000, city.resources[2]);
    }

    @Test
    public void aCityGrowsStarvesRunsOutOfGoldAndWidensItsLand() throws Exception {
        StrategyGame game = Play.newGame(1);
        Play.fixDice(0); // no tribute demanded
        City city = game.getCity(2, false);
        city.resources[2] = 50000;
        city.resources[3] = 0;
        city.resources[4] = 100000;
        city.resources[6] = -1000;
        Play.endTurn();
        // 400 born, then 430 flee the hunger: 50000 + 400 - 430 = 49970.
        assertEquals(50000 + 400 - 430, city.resources[2]); // grows, then people flee the hunger
        assertEquals(0, city.resources[3]);
        assertEquals(100, city.resources[6]);
        assertNull(game.getArmy(4, false)); // the first army of the city is disbanded

        city.resources[2] = 160000;
        // (4,10) is the third ring; at this size it loses its owner and with it the 铁 counted
        // there.
        Play.endTurn(); // 15万 people hold only 2 cells of land around the city
        assertEquals(0, game.getTileOwner(4, 10));
        assertEquals(0, city.specialCounts[2]);
        city.resources[0] = 50;
        city.resources[2] = 200000;
        // Raising culture to 51 wins the third ring back. The cell belongs to city 2 again and 铁
        // counts once more.
        Play.endTurn(); // culture 51 with 19万 people: 3 cells again, and 铁 is found again
        assertEquals(2, game.getTileOwner(4, 10));
        assertEquals(1, city.specialCounts[2]);
    }
}
