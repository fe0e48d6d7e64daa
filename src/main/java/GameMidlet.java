/*
 * Entry point that builds one GameScreen, runs it on its own thread and shows it; pausing or
 * destroying stops the music, and destroying also clears GameScreen.running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    public static String versionTag = "1.0";
    private static GameScreen screen;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after each resume, so the screen and its thread are created only
        // once.
        if (screen == null) {
            screen = new GameScreen();
            screen.setFullScreenMode(true);
            new Thread(screen).start();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
        Sound.stop();
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.running = false;
        Sound.stop();
    }

    /**
     * Lets game code end the app; it relies on instance, which the constructor sets.
     */
    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
