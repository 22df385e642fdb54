/*
 * A start that fails before the canvas is shown still puts the fatal-error form on the display.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class StartErrorTest {
    @Test
    public void nonNumericSoftKeySettingShowsTheFatalErrorForm() throws Exception {
        GameRunner.launch(GameRunner.jadWith("ms-skPos", "x"));
        GameRunner.waitFor(() -> GameMidlet.instance != null && Display.getDisplay(GameMidlet.instance).getCurrent() instanceof Form);
        assertEquals("Fatal error!", Display.getDisplay(GameMidlet.instance).getCurrent().getTitle());
    }
}
