/*
 * Starts the game and checks that the unit data is loaded, that the title shows menu 0, and that
 * event 1's script opens a message with text 100.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startLoadsTheDataAndShowsTheTitle() throws Exception {
        Phone.start();
        assertEquals(21, BattleEngine.getUnitCount());
        GameScreen.screenState = 0;
        GameScreen.lastMenu = -1;
        Phone.frames(1);
        assertEquals(0, GameScreen.lastMenu);
        // the script is loaded: event 1 shows its message
        BattleEngine.pairedEvent = 1;
        BattleEngine.runPairedEvent();
        assertEquals(12, GameScreen.screenState);
        assertArrayEquals(GameScreen.getText(100), GameScreen.messageText);
    }
}
