/*
 * Tests hero features through keys and the game's static state. It covers saving then continuing
 * from the title, equipping an artifact, lining up unit info labels with their values, and the
 * regions the region map can reach.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HeroTest {

    @Test
    public void aSavedGameComesBackByContinue() throws Exception {
        Phone.newGame();
        // Event 528 moves the hero to world 1 before saving. The left soft key opens the menu, and
        // two downs and fire choose the save entry, confirmed by the message panel.
        EventTest.run(528);
        Phone.frames(2);
        GameState.gold = 1234;
        GameState.addInventory(0, 2, 3, 0);
        Phone.key(-6);
        Phone.key(6);
        Phone.key(6);
        Phone.key(8);
        assertEquals(12, GameScreen.screenState);
        Phone.key(8);
        // Gold and stack 5 are changed after saving, so the checks below can only pass if Continue
        // restores the saved values.
        GameState.gold = 0;
        GameState.removeInventory(0, 5);
        // back at the title, Continue
        GameScreen.screenState = 0;
        Phone.frames(1);
        Phone.key(6);
        Phone.key(8);
        Phone.frames(2);
        assertEquals(-4, GameScreen.screenState);
        assertEquals(1234, GameState.gold);
        assertEquals(6, GameState.getStat(0));
        assertEquals(2, GameState.getInventoryCount(0, 5));
        assertEquals(1, GameState.currentWorld);
        assertEquals(3, GameState.units[GameState.currentUnitIndex].col);
    }

    @Test
    public void anEquippedArtifactAddsItsStats() throws Exception {
        Phone.newGame();
        // Event 523 gives the artifact that is equipped below through the menus 4 and 21, raising
        // the power by 2.
        EventTest.run(523);
        int power = GameState.getPower();
        Phone.key(-6);
        Phone.key(6);
        Phone.key(8);
        assertEquals(4, GameScreen.lastMenu);
        Phone.key(8);
        assertEquals(21, GameScreen.lastMenu);
        Phone.key(8);
        assertEquals(power + 2, GameState.getPower());
        assertEquals(-237, GameState.equipped[0]);
        // the army's info shows the raised attack: footmen 5, 5 + power
        Phone.key(-7);
        Phone.key(-6);
        Phone.key(8);
        Phone.key(8);
        assertEquals(20, GameScreen.lastMenu);
        // Entry 4 of the record holds the attack in its bits from 7 up.
        assertEquals(5 + power + 2, BattleEngine.buildUnitRecord(3, 8, new int[] {GameState.getPower(), 0, 0, 0}, 3)[4] >> 7);
        // an artifact given away is taken off
        GameState.removeInventory(1, 0);
        assertEquals(-1, GameState.equipped[0]);
        assertEquals(power, GameState.getPower());
    }

    @Test
    public void unitInfoLabelsLineUpWithTheirValues() throws Exception {
        Phone.newGame();
        short[] record = BattleEngine.buildUnitRecord(1, 10, null, 3);
        // record[3 + i] stands beside label line i: a value has a label, a -1 an empty line
        for (int i = 1; 3 + i < record.length - 1; i++) {
            assertEquals("line " + i, record[3 + i] == -1, GameScreen.messageLines[i + 1] - GameScreen.messageLines[i] == 1);
        }
    }

    @Test
    public void theRegionMapShowsWhatCanBeReached() throws Exception {
        Phone.newGame();
        // The right soft key opens the region map, menu 30.
        Phone.key(-7);
        assertEquals(30, GameScreen.lastMenu);
        // from region 0: right to 1, 1 right to 2, 2 down to 6 and on, never to 4 or 5
        GameState.neighborMask = new byte[] {2, 3, 8, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        short[] reached = GameState.collectReachable(new short[0], 0, 4);
        assertEquals(4, reached.length);
        assertTrue(GameScreen.indexOf(6, reached) != -1);
        assertEquals(-1, GameScreen.indexOf(4, reached));
    }
}
