/*
 * The rules the level end rests on: which levels a win unlocks, how a lost game enters the
 * highscores, and the order of the highscore table.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameRunner.startAtMainMenu();
    }

    @Test
    public void a_winningAnEarlierLevelKeepsTheHigherUnlockAndSavesIt() throws Exception {
        final GameScreen game = GameRunner.enterFirstLevel();
        GameScreen.highestLevel = 3;
        game.endLevel(true);
        assertEquals(3, GameScreen.highestLevel);
        assertEquals(3, Game.display.readRecordBytes("settings")[3]);
        assertSame(game.player, game.previous);
        Thread.sleep(1000);
        GameRunner.key(53);
        GameRunner.waitFor(GameRunner::onPlanetSelect);
    }

    @Test
    public void b_lostGameEntersItsScoreAndShowsTheHighscores() throws Exception {
        final GameScreen game = GameRunner.enterFirstLevel();
        game.player.score = 999;
        game.endLevel(false);
        assertEquals(-1, game.player.lives);
        Thread.sleep(1000);
        GameRunner.key(53);
        GameRunner.waitFor(() -> GameRunner.menu() == game.scoresMenu);
        assertEquals(999, GameScreen.highscores[0]);
        assertEquals("1. 999", game.scoresMenu.itemLabels[0]);
        assertNull(game.player);
    }

    @Test
    public void c_highscoresStayDescendingAndTiesGoBelow() {
        GameScreen.highscores = new int[] { 50, 40, 30, 20, 10 };
        assertEquals(2, GameScreen.addHighscore(35, 4, 1));
        assertArrayEquals(new int[] { 50, 40, 35, 30, 20 }, GameScreen.highscores);
        assertEquals(4, GameScreen.highscoreLevels[2]);
        assertEquals(1, GameScreen.highscorePlayers[2]);
        assertEquals(-1, GameScreen.addHighscore(20, 0, 0));
        assertEquals(0, GameScreen.addHighscore(60, 0, 0));
        assertEquals(40, GameScreen.highscores[2]);
    }
}
