/*
 * Checks what ending a turn does: cities change, computer nations act, and each stage's victory or
 * defeat rule applies. The victory test plays stage 1 through to the end in one game. Before each
 * endTurn, the helpers recruit and found add armies and cities straight into the game state. Each
 * test sets the static maxStage first, because the games it opens depend on it.
 */
package China;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: the end of a turn, the victory rule of each stage and defeat. */
public class TurnTest {
    @BeforeClass
    public static void start() throws Exception {
        Play.start();
    }

    @Test
    public void theTurnEndsWithCitiesAndTheComputerNationsAtWork() throws Exception {
        // maxStage 1 makes newGame skip the stage list.
        StrategyGame.maxStage = 1;
        StrategyGame game = Play.newGame(1);
        City han = game.getCity(2, false), xiongnu = game.getCity(1, false);
        Squad foot = game.getArmy(5, false), enemyLaborer = game.getArmy(3, false);
        Play.relation(0, 1, 1);
        // At war, the enemy army placed at (3,10) stands next to foot and attacks it during the
        // computer's turn.
        Play.place(game.getArmy(1, false), 3, 10);
        // A copy is needed because comparing against the live array would always be equal.
        int[] resources = (int[]) han.resources.clone();
        Play.endTurn();
        assertFalse(java.util.Arrays.equals(resources, han.resources));
        assertEquals(1, xiongnu.buildKind); // archers, at war
        assertTrue(enemyLaborer.onMission);
        assertTrue(foot.troops < 10000); // attacked by the enemy next to it
    }

    static void recruit(StrategyGame game, int type, int col, int row) throws Exception {
        // The test uses getArmy(-1, true) to take a new army slot; setup then gives it the type's
        // first stat and the player's city.
        Squad army = game.getArmy(-1, true);
        army.setup(Squad.unitStats[type][0], 0, type, game.findCityByOwner(0).id, 0);
        Play.place(army, col, row);
    }

    static void found(StrategyGame game, int col, int row) throws Exception {
        City city = game.getCity(-1, true);
        // City ids start at 1, so a city with id 5 takes names[4].
        city.initCity(((String[]) Play.get(game, "cityNames"))[city.id - 1], col, row, 0, 1, 0);
        // Marking the cell is what puts the new city on the map.
        game.setCityTile(col, row, city.id);
    }

    @Test
    public void eachStageIsWonByItsRuleAndTheNextOneStarts() throws Exception {
        StrategyGame.maxStage = 1;
        StrategyGame game = Play.newGame(1);
        game.findCityByOwner(0).resources[2] = 1000000; // 100万 people and 5 armies
        for (int col = 0; col < 3; col++) {
            recruit(game, 0, col, 2);
        }
        Play.endTurn();
        assertEquals(1, Play.get(game, "stage"));
        // Winning stage 1 moves to stage index 1 and raises maxStage to 2, which opens stage 2 in
        // the stage list.
        assertEquals(2, StrategyGame.maxStage);

        game.findCityByOwner(0).specialCounts[0] = 3; // 3 horses and 5 cavalry
        for (int col = 0; col < 5; col++) {
            recruit(game, 2, col, 6);
        }
        Play.endTurn();
        assertEquals(2, Play.get(game, "stage"));

        // Stage 3's goal is the alliance with nation 2, 大月氏.
        Play.relation(0, 2, 2); // allied with 大月氏
        Play.endTurn();
        assertEquals(3, Play.get(game, "stage"));

        found(game, 3, 3); // 4 cities
        found(game, 5, 3);
        Play.endTurn();
        assertEquals(4, Play.get(game, "stage"));

        // Columns 4, 6 and 8 on row 3 avoid the cities already founded at (3,3) and (5,3).
        for (int col = 4; col < 9; col += 2) { // 5 cities
            found(game, col, 3);
        }
        Play.endTurn();
        assertEquals(5, Play.get(game, "stage"));

        City[] cities = (City[]) Play.get(game, "cities");
        // Giving every city to nation 0 leaves no enemy nation standing, which wins the last
        // stage.
        for (City city : cities) { // every enemy city taken
            city.side = 0;
        }
        Play.endTurn();
        assertEquals("胜利", Play.get(game, "title"));
        // State 21 is the main menu state that Play.start waits for.
        assertEquals(21, Play.canvasState());
        assertEquals(6, StrategyGame.maxStage);
    }

    @Test
    public void losingEveryCityOrTheAllyEndsTheGame() throws Exception {
        StrategyGame.maxStage = 3;
        StrategyGame game = Play.newGame(1);
        // Handing the player's city to nation 1 triggers defeat at the end of the turn.
        game.findCityByOwner(0).side = 1;
        Play.endTurn();
        assertEquals("失败", Play.get(game, "title"));
        assertEquals(21, Play.canvasState());

        game = Play.newGame(3);
        // In stage 3, the ally 大月氏 losing its city also ends the game.
        game.findCityByOwner(2).side = 1;
        Play.endTurn();
        assertEquals("大月氏被消灭了，任务失败!", ((String[]) Play.get(game, "lines"))[0]);
        assertEquals(21, Play.canvasState());
    }
}
