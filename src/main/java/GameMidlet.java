/*
 * Entry point that builds one GameCanvasMain on the first startApp and publishes it and the MIDlet
 * through static fields. destroyApp stops that canvas and clears both fields, and invokeUrl passes
 * a URL to the platform and then shuts the application down.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static GameCanvasMain canvas;
    public static GameMidlet instance;

    protected final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stopRunning();
        }
        canvas = null;
        instance = null;
    }

    public final void invokeUrl(String url) {
        try {
            boolean exitJavaAP = platformRequest(url);
            System.out.println(new StringBuffer().append("exitJavaAP = ").append(exitJavaAP).toString());

            System.out.println("Exiting Java Client...");
            System.out.println("Done...");
            // Reached only when platformRequest returns without throwing; if it throws, the error
            // is printed and the MIDlet keeps running.
            destroyApp(true);
            notifyDestroyed();
        } catch (Throwable e) {
            System.out.println(new StringBuffer().append("invokeURL(").append(url).append(") ERROR: ").append(e.toString()).toString());
        }
    }

    protected final void pauseApp() {
    }

    protected final void startApp() {
        // startApp runs again after every resume, so this guard keeps a second canvas from being
        // built.
        if (instance == null) {
            instance = this;
            canvas = new GameCanvasMain(this);
        }
    }
}
