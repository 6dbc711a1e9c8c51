/*
 * Plays the army scenes of three fresh games the way a player would, by moving the cursor,
 * pressing keys and checking the armies' troops, moves and cities afterwards. Each test changes
 * the game's state directly before acting: it sets relations, fixes the dice and places armies, so
 * each outcome is fixed. After each action that opens dialogs, Play.settle closes them, so the
 * game is back on the map before the next check or key.
 */
package China;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 4 and 7: commanding armies, combat, conquest, founding a city. */
public class ArmyTest {
    @BeforeClass
    public static void start() throws Exception {
        // The emulator starts once for the whole class; each test opens its own game from the main
        // menu.
        Play.start();
    }

    @Test
    public void armiesMoveAttackShootShowInfoAndDisband() throws Exception {
        StrategyGame game = Play.newGame(1);
        // Putting nations 0 and 1 at war both ways makes moving into an enemy cell an attack.
        Play.relation(0, 1, 1);
        // With every roll fixed at 0, the troop counts asserted after the fight are always the
        // same.
        Play.fixDice(0);
        Squad foot = game.getArmy(5, false), archer = game.getArmy(6, false), laborer = game.getArmy(4, false);
        // enemyFoot lands one row below (3,9), where foot stands, and enemyHorse two rows below
        // the archers' cell (4,9).
        Squad enemyFoot = Play.place(game.getArmy(1, false), 3, 10), enemyHorse = Play.place(game.getArmy(2, false), 4, 11);

        Play.cursorTo(3, 9);
        Play.press(Play.SELECT);
        assertEquals(StrategyGame.STATE_ARMY_MENU, Play.state());
        Play.press(Play.DOWN); // into the enemy: the attack, and its counter-attack
        Play.settle();
        assertEquals(9691, enemyFoot.troops);
        assertEquals(9907, foot.troops);
        assertEquals(3000, foot.veterans);
        assertEquals(0, foot.movesLeft);

        Play.cursorTo(4, 11);
        Play.press(Play.SELECT); // an enemy army: its info
        assertEquals("匈奴骑兵", Play.get(game, "title"));
        Play.settle();

        // Cutting the horsemen down to 10 troops and no veterans lets one volley from the archers
        // remove them.
        enemyHorse.troops = 10;
        enemyHorse.veterans = 0;
        Play.cursorTo(4, 9);
        Play.press(Play.SELECT);
        // Key 5 shows the selected army's info; the troop count is its third line.
        Play.press('5');
        assertEquals("汉朝弓兵", Play.get(game, "title"));
        assertEquals("兵员:6000", ((String[]) Play.get(game, "lines"))[2]);
        Play.press(Play.SELECT);
        Play.press(Play.SELECT); // ends the move: shoot at the enemy two cells away?
        assertEquals("指挥", Play.get(game, "title"));
        Play.settle();
        // The test reads a negative cityId as the army being gone, and its cell no longer holds an
        // army id.
        assertTrue(enemyHorse.cityId < 0);
        assertEquals(0, game.getArmyIdAt(4, 11));
        assertEquals(6000, archer.troops);

        Play.cursorTo(4, 8);
        Play.press(Play.SELECT);
        // Walking the laborer into its own city disbands it, as the cityId check below shows.
        Play.press(Play.LEFT); // into the own city
        assertEquals("部队", Play.get(game, "title"));
        Play.settle();
        assertTrue(laborer.cityId < 0);
    }

    @Test
    public void anArmyTakesACityWithNoDefenceOrSoldiersLeft() throws Exception {
        StrategyGame game = Play.newGame(1);
        Play.relation(0, 1, 1);
        StrategyGame.manualBattle = false;
        City dragonCity = game.getCity(1, false);
        // Zeroing these two resources of 龙城 is what leaves it open to capture here.
        dragonCity.resources[1] = 0;
        dragonCity.resources[4] = 0;
        Squad foot = Play.place(game.getArmy(5, false), 9, 3);
        // Key 2 jumps to the next own army that can act; the second press lands on foot, which the
        // column check confirms.
        Play.press('2');
        Play.press('2');
        assertEquals(9, Play.get(game, "cursorCol"));
        Play.press(Play.SELECT);
        Play.press(Play.UP);
        Play.settle();
        assertEquals(0, dragonCity.side);
        assertEquals(1, foot.cityId);
        assertEquals(1, game.countArmiesKind(1, -1));
    }

    @Test
    public void aSettlerFoundsACityOnFreeLandAndBecomesItsLaborer() throws Exception {
        // With maxStage above 1, newGame goes through the stage list and picks stage 4.
        StrategyGame.maxStage = 4;
        StrategyGame game = Play.newGame(4);
        Squad settler = game.getArmy(game.getArmyIdAt(4, 9), false);
        assertEquals(4, settler.type);
        Play.cursorTo(4, 9);
        Play.press(Play.SELECT);
        Play.press(Play.RIGHT);
        Play.press(Play.SELECT); // ends the move on free land
        assertEquals("建造城市", Play.get(game, "title"));
        Play.settle();
        City city = game.getCity(game.getCityIdAt(5, 9), false);
        assertEquals("朔方", city.cityName);
        assertEquals(0, city.side);
        // Type 4 turns into type 3 once the city stands, and the settler is then owned by the new
        // city.
        assertEquals(3, settler.type);
        assertEquals(city.id, settler.cityId);
    }
}
