/*
 * The rules the level end rests on: which levels a win unlocks, how a lost game enters the
 * highscores, the order of the highscore table, script commands that change speed, and the
 * drawing of copied text labels and of lists without row icons.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The methods run in name order and share the game started once in startGame, along with static
 * fields such as highscores, so the letter prefixes fix which state each test sees.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameRunner.startAtMainMenu();
    }

    @Test
    public void a_winningAnEarlierLevelKeepsTheHigherUnlockAndSavesIt() throws Exception {
        final GameScreen game = GameRunner.enterFirstLevel();
        // The unlock is set above the first level, so winning the first level must not lower it.
        GameScreen.highestLevel = 3;
        game.endLevel(true);
        assertEquals(3, GameScreen.highestLevel);
        // Byte 3 of the settings record must hold the saved unlock.
        assertEquals(3, Game.display.readRecordBytes("settings")[3]);
        // After the win, previous refers to the same player object.
        assertSame(game.player, game.previous);
        Thread.sleep(1000);
        GameRunner.key(53);
        GameRunner.waitFor(GameRunner::onPlanetSelect);
        // The first planet's centre y scales with screen height as 85 of 208: it is 85 on a
        // 208-high screen and, with integer division, 130 on a 320-high one.
        assertEquals(85 * GameCanvasMain.screenHeight / 208, ((PlanetScreen) GameRunner.menu().subScreen).centers[0][1]);
    }

    @Test
    public void b_lostGameEntersItsScoreAndShowsTheHighscores() throws Exception {
        final GameScreen game = GameRunner.enterFirstLevel();
        game.player.score = 999;
        game.endLevel(false);
        // A lost game leaves lives at -1.
        assertEquals(-1, game.player.lives);
        Thread.sleep(1000);
        GameRunner.key(53);
        GameRunner.waitFor(() -> GameRunner.menu() == game.scoresMenu);
        assertEquals(999, GameScreen.highscores[0]);
        // The first row label is built as rank, a dot, a space, then the score.
        assertEquals("1. 999", game.scoresMenu.itemLabels[0]);
        // Once the scores menu is showing, player has been cleared to null.
        assertNull(game.player);
    }

    @Test
    public void c_highscoresStayDescendingAndTiesGoBelow() {
        // A full five-entry table is set directly, so earlier tests' scores do not matter.
        GameScreen.highscores = new int[] { 50, 40, 30, 20, 10 };
        // 35 beats 30 but not 40, so it takes index 2, the lower entries shift down and 10 drops
        // off; the level and player arguments are stored at that same index.
        assertEquals(2, GameScreen.addHighscore(35, 4, 1));
        assertArrayEquals(new int[] { 50, 40, 35, 30, 20 }, GameScreen.highscores);
        assertEquals(4, GameScreen.highscoreLevels[2]);
        assertEquals(1, GameScreen.highscorePlayers[2]);
        // 20 only ties the last entry, and ties go below, so with no room left the call returns
        // -1.
        assertEquals(-1, GameScreen.addHighscore(20, 0, 0));
        // 60 beats every entry and takes index 0, which pushes 40 down to index 2.
        assertEquals(0, GameScreen.addHighscore(60, 0, 0));
        assertEquals(40, GameScreen.highscores[2]);
    }

    @Test
    public void d_commandsReachTargetsSmallerThanTheirTickCount() throws Exception {
        final GameObject owner = new GameObject();
        owner.sprite = Sprite.createText("x", (byte) 1);
        // kind 0: x velocity 0 to 2 over 4 ticks; kind 1: speed 2 to 0 over 4 ticks at angle 0
        for (final byte[] data : new byte[][] { { 0, 0, 2, 0, 0, 4, 0 }, { 1, 0, 0, 0, 0, 0, 0, 4 } }) {
            // readCommand is called once before the four updates.
            final Command2 command = Command2.create(owner, data);
            command.readCommand();
            for (int i = 0; i < 4; i++) {
                command.update();
            }
            // Each target change of 2 is smaller than the 4 ticks, half a unit per tick, and done
            // must still be 1 after four updates.
            assertEquals(1, command.done);
        }
        // Speed is checked once, after both commands; the second command runs speed from 2 down to
        // 0.
        assertEquals(0, owner.speed);
    }

    @Test
    public void e_copyOfATextLabelDrawsItsText() {
        final Sprite copy = new Sprite(Sprite.createText("25", (byte) 1));
        // The copy constructor must carry over the imageName of a text sprite.
        assertEquals("25", copy.imageName);
        // There is no assertion: the test passes if drawing the copy throws nothing.
        copy.drawFrame(Image.createImage(40, 20).getGraphics(), 0, 0);
    }

    @Test
    public void f_headerListWithoutRowIconsDraws() throws Exception {
        final MenuScreen list = new MenuScreen();
        // The first tile of the hs_icons sprite is passed in as the key image.
        final Sprite2 key = new Sprite("hs_icons").tiles[0][0];
        // The two null arguments are the case under test, and the paint call below must cope with
        // them.
        list.setupHeaderMenu("t", "h", new String[] { "a", "b" }, new String[] { "1", "2" }, null, null, key, true, 0, GameObject.gameScreen);
        final Graphics g = Image.createImage(GameCanvasMain.screenWidth, GameCanvasMain.screenHeight).getGraphics();
        // Painting onto a full-screen image passes if it throws nothing.
        list.paint(g);
    }
}
