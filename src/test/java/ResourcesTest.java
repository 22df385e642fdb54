/*
 * Every resource set the game ships loads through the game's own loaders: each locale's text
 * table, each level with its map and events, each boss, and each music track.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The single test shares one GameScreen, reached through the first level, whose loadMap, map,
 * eventTypes and levelSprites every loop below reuses.
 */
public class ResourcesTest {
    @Test
    public void everyTextTableLevelBossAndTrackLoads() throws Exception {
        GameRunner.startAtMainMenu();
        final GameScreen game = GameRunner.enterFirstLevel();
        GameRunner.key(-6);
        // The loads below run only once the pause menu has become the current menu.
        GameRunner.waitFor(() -> GameRunner.menu() == game.pauseMenu);
        // The entry count of this table is the reference; each other locale table must return the
        // same count, so one with missing or extra entries fails.
        final int entries = Game.loadTextTable("/lang.dat");
        // The loop starts at index 1, so the first locale code is not loaded here.
        for (int i = 1; i < GameCanvasMain.localeCodes.length; i++) {
            assertEquals(entries, Game.loadTextTable(GameCanvasMain.localeCodes[i] + ".dat"));
            // Text 0 is read from whichever table was loaded last and must be non-empty.
            assertTrue(Game.getText(0).length() > 0);
        }
        // Levels 0 to 8 are loaded by file name, and each must contain every event type from 0 to
        // 3 at least once in eventTypes.
        for (int level = 0; level < 9; level++) {
            game.loadMap("level" + level + ".map", level);
            assertNotNull(game.map);
            for (int type = 0; type < 4; type++) {
                boolean found = false;
                for (int e = 0; e < game.eventTypes.length; e++) {
                    found |= game.eventTypes[e] == type;
                }
                assertTrue("level " + level + " event " + type, found);
            }
        }
        for (int kind = 0; kind < 3; kind++) {
            // Boss maps load with level -1; the Boss is then built from the levelSprites that this
            // load leaves behind and must get a sprite.
            game.loadMap("boss" + kind + ".map", -1);
            assertNotNull(new Boss((byte) kind, game.levelSprites).sprite);
        }
        // This only checks that a stream opens for each track name with the .mid suffix; no music
        // is played.
        for (int track = 0; track < GameCanvasMain.musicNames.length; track++) {
            assertNotNull(Game.openStream(GameCanvasMain.musicNames[track] + ".mid"));
        }
    }
}
