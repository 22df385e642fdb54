/*
 * Test helper: runs GameMidlet under MicroEmulator's headless host in this JVM (Surefire forks one
 * JVM per test class) and drives it by key codes, as a player's keypad does.
 */
import java.io.FileWriter;
import java.util.concurrent.Callable;

public final class GameRunner {
    public static void start(final String jad) throws Exception {
        launch(jad);
        waitFor(() -> Game.display != null && Game.display.gameState != null);
    }

    public static void launch(final String jad) {
        final Thread host = new Thread(() -> {
            try {
                org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "GameMidlet" });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        host.setDaemon(true);
        host.start();
    }

    /** Starts the game and chooses the first language, as a player does, up to the main menu. */
    public static void startAtMainMenu() throws Exception {
        start("game.jad");
        waitForMenu(GameCanvasMain.localeNames[0]);
        key(53);
        waitForMenu(Game.getText(0));
    }

    /** Writes game.jad with another trial count to target/ and returns its path. */
    public static String jadWithCredit(final int credit) throws Exception {
        return jadWith("AGES-CREDIT", "" + credit);
    }

    /** Writes game.jad with another value for one property to target/ and returns its path. */
    public static String jadWith(final String property, final String value) throws Exception {
        final String text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("game.jad")), "UTF-8");
        final String path = "target/" + property + value + ".jad";
        try (FileWriter out = new FileWriter(path)) {
            out.write(text.replaceAll(property + ": .*", property + ": " + value));
        }
        return path;
    }

    public static void key(final int code) throws Exception {
        Game.display.keyPressed(code);
        Thread.sleep(150);
        Game.display.keyReleased(code);
        Thread.sleep(250);
    }

    public static void waitFor(final Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    public static MenuScreen menu() {
        return Game.display.gameState instanceof MenuScreen ? (MenuScreen) Game.display.gameState : null;
    }

    public static boolean onPlanetSelect() {
        return menu() != null && menu().subScreen instanceof PlanetScreen;
    }

    /** Waits for a menu whose first row is the given label. */
    public static MenuScreen waitForMenu(final String firstLabel) throws Exception {
        waitFor(() -> menu() != null && menu().itemLabels != null && menu().itemLabels.length > 0 && firstLabel.equals(menu().itemLabels[0]));
        Thread.sleep(300);
        return menu();
    }

    /** From the main menu or planet select through the ship select and the pause menu into level 0. */
    public static GameScreen enterFirstLevel() throws Exception {
        final GameScreen game = GameObject.gameScreen;
        if (menu() == game.mainMenu) {
            key(53);
        }
        waitFor(GameRunner::onPlanetSelect);
        Thread.sleep(1000);
        key(53);
        Thread.sleep(1000);
        key(53);
        waitForMenu(Game.getText(7));
        key(53);
        waitFor(() -> game.state == 2);
        // the opening dialog pages turn on the left soft key
        for (int i = 0; i < 20 && Game.display.gameState != game; i++) {
            key(-6);
            Thread.sleep(300);
        }
        return game;
    }
}
