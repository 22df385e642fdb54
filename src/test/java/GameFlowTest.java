/*
 * One run of the game through its jobs, in order, by key codes: start, language and main menu,
 * settings, highscores, help, about, a level with its dialog, pause and boss, and exit.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each test continues from the screen the previous one left, and all share the single game started
 * once below, so the a_ to e_ prefixes fix the run order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameRunner.start("game.jad");
    }

    @Test
    public void a_startReadsTrialCountAndOpensLanguageThenMainMenu() throws Exception {
        // The game exits at the end of e_, which expects this count to drop by one, from 5 to 4.
        assertEquals(5, GameCanvasMain.trialCount);
        final MenuScreen languages = GameRunner.waitForMenu(GameCanvasMain.localeNames[0]);
        assertArrayEquals(GameCanvasMain.localeNames, languages.itemLabels);
        // Key 53 is the keypad 5 code, used as select throughout.
        GameRunner.key(53);
        final MenuScreen main = GameRunner.waitForMenu(Game.getText(0));
        assertSame(GameObject.gameScreen, main.listener);
        assertEquals(6, main.itemCount);
        assertFalse(Game.getText(0).startsWith("?"));
    }

    @Test
    public void b_settingsToggleIsSavedAndStopsMusic() throws Exception {
        final GameScreen game = GameObject.gameScreen;
        // The main menu cursor starts on row 0, so one press of 8 (code 56) selects row 1, the
        // settings.
        GameRunner.key(56);
        GameRunner.key(53);
        GameRunner.waitForMenu(Game.getText(9));
        GameRunner.key(53);
        assertFalse(GameScreen.isSettingOn(0));
        assertNull(GameCanvasMain.currentPlayer);
        // save writes settings[0] first with writeBoolean, so the record's first byte is 0 once
        // sound is off.
        assertEquals(0, Game.display.readRecordBytes("settings")[0]);
        GameRunner.key(53);
        assertTrue(GameScreen.isSettingOn(0));
        assertTrue(Game.display.readRecordBytes("settings")[0] != 0);
        GameRunner.key(-7);
        assertSame(game.mainMenu, GameRunner.waitForMenu(Game.getText(0)));
    }

    @Test
    public void c_highscoresHelpAndAboutOpenAndGoBack() throws Exception {
        final GameScreen game = GameObject.gameScreen;
        // The main menu object is reused (see b_), so its cursor is still on row 1 and one step
        // down reaches the highscores.
        GameRunner.key(56);
        GameRunner.key(53);
        GameRunner.waitFor(() -> GameRunner.menu() == game.scoresMenu);
        assertEquals(5, game.scoresMenu.itemLabels.length);
        // No score has been added yet, so the top row is rank 1 with score 0.
        assertEquals("1. 0", game.scoresMenu.itemLabels[0]);
        GameRunner.key(-7);
        GameRunner.waitFor(() -> GameRunner.menu() == game.mainMenu);
        for (int row = 3; row <= 4; row++) {
            // Resetting the cursor lets row presses of 8 reach help (3) and about (4).
            game.mainMenu.cursorIndex = 0;
            for (int i = 0; i < row; i++) {
                GameRunner.key(56);
            }
            GameRunner.key(53);
            GameRunner.waitFor(() -> GameRunner.menu() != game.mainMenu);
            assertTrue(GameRunner.menu().itemLabels.length > 0);
            GameRunner.key(-7);
            GameRunner.waitFor(() -> GameRunner.menu() == game.mainMenu);
        }
        game.mainMenu.cursorIndex = 0;
    }

    @Test
    public void d_levelPlaysPausesAndEndsWithTheBoss() throws Exception {
        final GameScreen game = GameRunner.enterFirstLevel();
        assertTrue(game.tutorialMode);
        GameRunner.waitFor(() -> game.layers[2].size() > 0 && game.tooltip != null);
        GameRunner.key(-6);
        GameRunner.waitFor(() -> GameRunner.menu() == game.pauseMenu);
        final int pausedTick = game.tick;
        Thread.sleep(500);
        // The tick must not advance while the pause menu is shown.
        assertEquals(pausedTick, game.tick);
        // With a map loaded, the first pause entry returns to the level.
        GameRunner.key(53);
        GameRunner.waitFor(() -> game.tick > pausedTick + 5);
        // skip ahead to the boss and let its breakable parts be shot through
        game.player.lives = 50;
        // updateLevel's event loop then fires every event due up to this tick in one update.
        game.tick = 415;
        GameRunner.waitFor(() -> game.boss != null);
        for (int i = 0; i < 6; i++) {
            game.boss.bodies[i].hp = 0;
        }
        GameRunner.waitFor(() -> game.state == 3 && GameRunner.menu() == game.endMenu);
        // Level 0 was won with highestLevel 0, so endLevel raised it to 0 + 1.
        assertEquals(1, GameScreen.highestLevel);
        Thread.sleep(1000);
        // The level was neither lost nor the last, so confirming leads to the planet select.
        GameRunner.key(53);
        GameRunner.waitFor(GameRunner::onPlanetSelect);
    }

    @Test
    public void e_exitStopsTheGameAndCountsDownTheTrial() throws Exception {
        final GameScreen game = GameObject.gameScreen;
        GameRunner.key(-7);
        GameRunner.waitFor(() -> GameRunner.menu() == game.mainMenu);
        for (int i = 0; i < 5; i++) {
            // Five steps down from row 0 reach row 5, whose default case stops the game.
            GameRunner.key(56);
        }
        GameRunner.key(53);
        GameRunner.waitFor(() -> GameMidlet.instance == null);
        assertEquals(4, GameCanvasMain.trialCount);
    }
}
