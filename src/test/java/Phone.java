import javax.microedition.lcdui.Display;

// Starts the game once as the phone does (MicroEmulator, headless, the MIDlet on the system class loader),
// then stops its loop so that tests play it frame by frame with keys.
public final class Phone {

    private static GameScreen screen;

    public static void start() throws Exception {
        if (screen == null) {
            // --usesystemclassloader puts the MIDlet on the tests' class loader, so the static
            // fields the tests read are the running game's.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
            // Waits up to 100 * 50 ms for the MIDlet to exist and draw two frames.
            for (int i = 0; i < 100 && (GameMidlet.instance == null || GameScreen.frameCount < 2); i++) {
                Thread.sleep(50);
            }
            screen = (GameScreen) Display.getDisplay(GameMidlet.instance).getCurrent();
            // Stops the game's own loop; the sleep lets its last frame finish before the tests
            // drive frames themselves.
            GameScreen.running = false;
            Thread.sleep(200);
        }
    }

    // keys: game actions 1 up, 6 down, 2 left, 5 right, 8 fire; -6 and -7 the soft keys
    public static void key(int action) {
        // Game actions map to the key codes -1 to -5; any other value is passed through as a key
        // code.
        int code = action == 1 ? -1 : action == 6 ? -2 : action == 2 ? -3 : action == 5 ? -4 : action == 8 ? -5 : action;
        screen.keyPressed(code);
        screen.keyReleased(code);
        // One frame after each key so the press is handled before the caller reads state.
        GameScreen.frame();
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameScreen.frame();
        }
    }

    // a new game of difficulty 1 past its intro, in world 0
    public static void newGame() throws Exception {
        start();
        // panels the last test left open are closed first, as the player closes them
        for (int i = 0; i < 5 && GameScreen.screenState == 12; i++) {
            key(8);
        }
        // Reset so the title's frame reports its menu afresh.
        GameScreen.lastMenu = -1;
        GameScreen.screenState = 0;
        frames(1);
        key(8);
        key(6);
        key(8);
        // Up to five fire presses to get past the intro to the map state -4.
        for (int i = 0; i < 5 && GameScreen.screenState != -4; i++) {
            key(8);
            frames(1);
        }
    }
}
