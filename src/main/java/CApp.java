/*
 * Starts the game once: the first startApp stores this MIDlet statically, shows a new GameScreen
 * and runs it on its own thread, while exitApp ends the MIDlet and clears that reference.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CApp extends MIDlet {
    public static CApp app;
    public GameScreen canvas;

    /**
     * Initializes and starts the game.
     */
    public final void startApp() {
        // The null check keeps repeated startApp calls, as after a pause, from creating a second
        // screen and thread.
        if (app == null) {
            app = this;
            canvas = new GameScreen();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    public static void exitApp() {
        app.notifyDestroyed();
        app = null;
    }
}
