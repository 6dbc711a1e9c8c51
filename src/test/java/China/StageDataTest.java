/*
 * Starts each of the six stages in turn through the stage list in one emulator session, and checks
 * the loaded data. The checks cover the nation count, a city for each nation, city names, the goal
 * text and the starting armies. It then ends one turn to show that the stage plays without
 * advancing.
 */
package China;

import static org.junit.Assert.*;

import org.junit.Test;

/** Each of the six stages of /data.png, started from 选择起始关 as a player starts it. */
public class StageDataTest {
    /**
     * The entry for stage s is at index s-1 and gives the number of rows expected in the relations
     * table.
     */
    static final int[] NATIONS = {2, 2, 3, 2, 3, 5};
    /**
     * Words that the stage's second mission text must contain.
     */
    static final String[][] GOALS = {{"100万", "5支军队"}, {"3处马", "5支骑兵"}, {"与大月氏结盟"}, {"4座城市"}, {"5座城市"}, {"所有敌国"}};

    @Test
    public void everyStageLoadsItsNationsCitiesAndTextsAndPlaysATurn() throws Exception {
        Play.start();
        // This is set after start, so that each newGame shows a list of all six stages.
        StrategyGame.maxStage = 6;
        for (int stage = 1; stage <= 6; stage++) {
            StrategyGame game = Play.newGame(stage);
            assertEquals(stage - 1, Play.get(game, "stage"));
            int[][] relations = (int[][]) Play.get(game, "relations");
            assertEquals(NATIONS[stage - 1], relations.length);
            for (int nation = 0; nation < relations.length; nation++) {
                assertNotNull("stage " + stage + " nation " + nation, game.findCityByOwner(nation));
            }
            City[] cities = (City[]) Play.get(game, "cities");
            String[] names = (String[]) Play.get(game, "cityNames");
            int cityCount = (Integer) Play.get(game, "cityCount");
            // The name table holds more names than cities, which leaves names free for cities
            // founded later.
            assertTrue(names.length <= 8 && names.length > cityCount);
            for (int i = 0; i < cityCount; i++) {
                assertEquals(names[i], cities[i].cityName);
                assertTrue(cities[i].side < relations.length);
            }
            String goal = ((String[]) Play.get(game, "missionTexts"))[1];
            for (String word : GOALS[stage - 1]) {
                assertTrue(goal, goal.contains(word));
            }
            assertTrue(game.countArmiesKind(game.findCityByOwner(0).id, 3) > 0);
            assertTrue(game.countArmies(0, -1) > 0);
            if (stage == 2) {
                assertTrue(game.findCityByOwner(0).specialCounts[0] > 0);
            }
            if (stage == 4 || stage == 5) {
                assertTrue(game.countArmies(0, 4) > 0);
            }
            Play.endTurn();
            // A single turn never finishes a stage, so the stage index stays the same.
            assertEquals(stage - 1, Play.get(game, "stage"));
        }
    }
}
