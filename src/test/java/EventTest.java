import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EventTest {

    static void run(int event) {
        BattleEngine.pairedEvent = event;
        Phone.frames(1);
    }

    static boolean has(int kind, int item) {
        for (int i = 0; i < GameState.getStat(kind); i++) {
            if (GameState.getInventoryCount(kind, i) == item) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anEndingShowsItsTextThenTheTitle() throws Exception {
        Phone.newGame();
        run(166);
        assertEquals(12, GameScreen.screenState);
        assertArrayEquals(GameScreen.getText(198), GameScreen.messageText);
        assertNull(GameState.units);
        Phone.key(8);
        assertEquals(0, GameScreen.screenState);
        assertEquals(0, GameScreen.lastMenu);
    }

    @Test
    public void goldAndTheSpecialEventsThatBranchOnIt() throws Exception {
        Phone.newGame();
        run(519);
        assertEquals(25500, GameState.gold);
        run(37);
        assertEquals(88, BattleEngine.pairedEvent);
        Phone.frames(1);
        assertArrayEquals(GameScreen.getText(105), GameScreen.messageText);
        Phone.key(8);
        GameState.gold = 999;
        run(37);
        assertEquals(93, BattleEngine.pairedEvent);
        // special event 12 counts to four
        for (int i = 0; i < 3; i++) {
            run(27);
            assertEquals(-1, BattleEngine.pairedEvent);
        }
        run(27);
        assertEquals(151, BattleEngine.pairedEvent);
    }

    @Test
    public void aMetUnitJoinsTheArmyForGold() throws Exception {
        Phone.newGame();
        BattleEngine.encounter = new Unit(35);
        run(120);
        // archers cost 8 a creature: the archers' stack fills up to the capacity, then a sixth stack
        int full = GameState.getCapacity() / 8;
        assertEquals(25000 - 8 * (full - 18 + full), GameState.gold);
        assertEquals(full, GameState.getInventoryValue(0, 1));
        assertEquals(6, GameState.getStat(0));
    }

    @Test
    public void questStagesMovesAndTravel() throws Exception {
        Phone.newGame();
        BattleEngine.encounter = GameState.units[1];
        run(521);
        assertEquals(224, GameState.getQuestUnlock(BattleEngine.encounter.id));
        assertEquals(224, BattleEngine.encounter.questStage);
        run(520);
        assertEquals(0, GameState.getQuestStatus(13));
        assertEquals(7, GameState.getQuestGoal(13));
        run(528);
        Phone.frames(2);
        assertEquals(-4, GameScreen.screenState);
        assertEquals(1, GameState.currentWorld);
        assertEquals(3, GameState.units[GameState.currentUnitIndex].col);
        assertEquals(16, GameScreen.mapHeight());
        // special event 3 walks the hero to unit 6, and meets it
        run(11);
        assertEquals(25, GameState.units[GameState.currentUnitIndex].moveRange);
        Phone.frames(2);
        assertEquals(6, BattleEngine.encounter.id);
    }

    @Test
    public void itemsFlagsAndRemovalsInAChain() throws Exception {
        Phone.newGame();
        BattleEngine.encounter = GameState.units[4];
        run(266);
        // the chain runs one event a call: the message comes last
        for (int i = 0; i < 6 && GameScreen.screenState == -4; i++) {
            Phone.frames(1);
        }
        assertEquals(12, GameScreen.screenState);
        assertEquals(0, BattleEngine.tileMapLength);
        assertEquals(true, has(2, 2) && has(1, -237) && has(3, 0));
        assertEquals(1, BattleEngine.flags[5]);
        Phone.key(8);
        run(516);
        run(514);
        assertEquals(false, has(3, 3));
        run(145);
        assertEquals(2, BattleEngine.flags[3]);
        assertEquals(100, GameState.progress);
        int count = GameState.units.length;
        run(513);
        assertEquals(count - 1, GameState.units.length);
        assertEquals(-100, GameState.getQuestStatus(BattleEngine.encounter.id));
    }

    @Test
    public void theShopSellsFromTheSideData() throws Exception {
        Phone.newGame();
        run(194);
        Phone.frames(1);
        assertEquals(7, GameScreen.lastMenu);
        Phone.key(8);
        assertEquals(25000 - 10 * 10, GameState.gold);
        assertEquals(28, GameState.getInventoryValue(0, 2));
        Phone.key(-7);
        assertEquals(-4, GameScreen.screenState);
    }

    @Test
    public void theMapSceneMarksItsCells() throws Exception {
        Phone.newGame();
        run(105);
        assertEquals(11, GameScreen.screenState);
        assertEquals(2, GameScreen.overlayData[3]);
        assertEquals(15, GameScreen.overlayData[6]);
        Phone.key(8);
        assertEquals(-4, GameScreen.screenState);
    }
}
