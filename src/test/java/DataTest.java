import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A single test, so every resource is checked against one new game.
 */
public class DataTest {

    @Test
    public void everyResourceLoadsThroughItsLoader() throws Exception {
        Phone.newGame();
        // quest
        assertEquals(50, GameState.getQuestCount());
        assertEquals(5, GameState.getQuestUnitType(44));
        // defData.sav: units, records, spells, unit groups, side data
        assertEquals(40, BattleEngine.getUnitCost(2));
        assertEquals(19, GameState.skipCount);
        assertEquals(2, GameState.getRecordCost(21));
        assertEquals(5, GameState.getSpellKind(8));
        assertEquals(4, BattleEngine.unitTypeIds[15]);
        assertEquals(-237, GameState.getSideValue(4));
        // lvlUp: the first level's growth
        assertEquals(1, GameState.getStat(4));
        // q: the intro ran, and event 194 is a shop
        BattleEngine.pairedEvent = 194;
        // The event is run directly rather than through a frame, so the state read next is the one
        // it set.
        BattleEngine.runPairedEvent();
        assertEquals(14, GameScreen.screenState);
        // text, the world map and its tile flags, the regions
        assertArrayEquals(GameScreen.encode("HexQuest"), GameScreen.getText(599));
        assertEquals(20, GameScreen.mapHeight());
        assertEquals(4, GameScreen.tileFlag(GameScreen.findTile(GameScreen.currentMap(), 0, 0)));
        // The walk mask is loaded straight from the "regions" resource, so neighborMask reflects
        // that file alone.
        GameState.loadWalkMask(GameScreen.openResource("regions"));
        assertEquals(2, GameState.neighborMask[0]);
    }
}
