/*
 * With no trial starts left the game loop never runs: the trial-end screen is drawn and the right
 * soft key closes the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrialEndTest {
    @Test
    public void usedUpTrialShowsTheEndScreenAndRightSoftKeyExits() throws Exception {
        GameRunner.start(GameRunner.jadWithCredit(0));
        assertEquals(0, GameCanvasMain.trialCount);
        // the language menu is never updated, so confirming it starts no game
        GameRunner.key(53);
        Thread.sleep(1500);
        assertNull(GameObject.gameScreen);
        GameRunner.key(-7);
        GameRunner.waitFor(() -> GameMidlet.instance == null);
    }
}
