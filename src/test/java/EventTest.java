/*
 * Tests that game events change the game as expected when run from their scripts. Each test starts
 * a new game through Phone, hands an event number to BattleEngine.pairedEvent and advances frames
 * or presses keys. It then checks gold, inventory, flags, quest stages, the screen state or the
 * message shown. All game state is static and shared between tests, so every test begins with
 * Phone.newGame. Where a test patches BattleEngine's arrays through reflection, it puts the old
 * value back before asserting, so a failing check leaves the data intact for later tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventTest {

    /**
     * Queues the event and advances one frame, so the game's own loop picks it up rather than the
     * test calling runPairedEvent directly.
     */
    static void run(int event) {
        BattleEngine.pairedEvent = event;
        Phone.frames(1);
    }

    /**
     * Treats getStat(kind) as the number of entries of that kind and scans them for one equal to
     * item. It returns true at the first match, and false when the kind has no entries.
     */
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
        // Event 166 is an ending: it opens the message panel (state 12) with text 198 and clears
        // the unit list; fire then goes back to the title, state 0 with menu 0.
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
        // Starting from 25000, the gold after event 519 is 25500.
        run(519);
        assertEquals(25500, GameState.gold);
        // Event 37 branches on gold: with 25500 it chains to event 88, whose message is text 105,
        // and with 999 it chains to 93.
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
        // For example, a capacity of 400 gives full = 50: the archers' stack of 18 takes 32 more
        // and a new stack takes 50, so the cost is 8 * 82 = 656 and the gold left is 24344.
        assertEquals(25000 - 8 * (full - 18 + full), GameState.gold);
        assertEquals(full, GameState.getInventoryValue(0, 1));
        assertEquals(6, GameState.getStat(0));
    }

    @Test
    public void questStagesMovesAndTravel() throws Exception {
        Phone.newGame();
        BattleEngine.encounter = GameState.units[1];
        // Event 521 sets the quest event of the met unit's id to 224, and the unit's questStage
        // follows it.
        run(521);
        assertEquals(224, GameState.getQuestEvent(BattleEngine.encounter.id));
        assertEquals(224, BattleEngine.encounter.questStage);
        // Events 520 and 528 send the hero into world 1; the two extra frames finish the move back
        // to the map state -4.
        run(520);
        run(528);
        Phone.frames(2);
        assertEquals(-4, GameScreen.screenState);
        assertEquals(1, GameState.currentWorld);
        assertEquals(3, GameState.units[GameState.currentUnitIndex].col);
        // unit 13, sent on by event 520, stands in the world the hero enters
        assertEquals(13, GameState.units[GameState.findUnitAt(GameState.units, 6, 3)].id);
        assertEquals(16, GameScreen.mapHeight());
        // special event 13 walks the hero to unit 11 on lent moves, whatever moves he has left, and meets it
        WorldTest.hero().movesLeft = 1;
        run(12);
        // Up to 60 frames, stopping as soon as the hero is no longer moving.
        for (int i = 0; i < 60 && WorldTest.hero().moving; i++) {
            Phone.frames(1);
        }
        assertEquals(11, BattleEngine.encounter.id);
        // the walk over, the hero has his own moves a turn again
        assertEquals(GameState.getQuestMoves(0), GameState.units[GameState.currentUnitIndex].moveRange);
    }

    @Test
    public void itemsFlagsAndRemovalsInAChain() throws Exception {
        Phone.newGame();
        BattleEngine.encounter = GameState.units[4];
        run(266);
        // the chain runs one event a call: the message, then, the panel closed, the stage
        for (int i = 0; i < 7 && GameScreen.screenState == -4; i++) {
            Phone.frames(1);
        }
        assertEquals(12, GameScreen.screenState);
        // Entries of kinds 2, 1 and 3 were given by the chain, and flags 5 and 24 were set.
        assertEquals(true, has(2, 2) && has(1, -237) && has(3, 0));
        assertEquals(1, BattleEngine.flags[5]);
        assertEquals(1, BattleEngine.flags[24]);
        Phone.key(8);
        // Closing the last panel leaves no chain pending.
        assertEquals(0, BattleEngine.chainLength);
        run(516);
        run(514);
        // After events 516 and 514, no kind-3 entry is 3.
        assertEquals(false, has(3, 3));
        run(145);
        assertEquals(2, BattleEngine.flags[3]);
        assertEquals(100, GameState.progress);
        int count = GameState.units.length;
        // Event 513 takes the met unit out of the unit array, one entry shorter, and sets its
        // quest world to -100.
        run(513);
        assertEquals(count - 1, GameState.units.length);
        assertEquals(-100, GameState.getQuestWorld(BattleEngine.encounter.id));
    }

    @Test
    public void theShopSellsFromTheSideData() throws Exception {
        Phone.newGame();
        run(194);
        // One more frame opens the shop's menu 7; fire then buys 10 creatures at 10 gold each,
        // from 25000 to 24900.
        Phone.frames(1);
        assertEquals(7, GameScreen.lastMenu);
        Phone.key(8);
        assertEquals(25000 - 10 * 10, GameState.gold);
        assertEquals(28, GameState.getInventoryValue(0, 2));
        Phone.key(-7);
        assertEquals(-4, GameScreen.screenState);
        // a unit's tier reads its ability words unsigned: ability 15 leaves peasants at tier 0, and on sale
        short[] units = (short[]) field("unitData");
        short abilities = units[11];
        units[11] |= (short) 0x8000;
        int tier = BattleEngine.getUnitTier(0);
        units[11] = abilities;
        assertEquals(0, tier);
    }

    /**
     * Reads a private static field of BattleEngine by reflection. For arrays it returns the game's
     * live array, so writes to it change the running game.
     */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field f = BattleEngine.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void anEventWithNoScriptDoesNothing() throws Exception {
        Phone.newGame();
        short[] offsets = (short[]) field("scriptOffsets");
        short shop = offsets[194];
        // An offset of -1 marks event 194 as having no script; the map state -4 stays, and no shop
        // opens.
        offsets[194] = -1;
        run(194);
        offsets[194] = shop;
        assertEquals(-4, GameScreen.screenState);
    }

    @Test
    public void aQuestRewardIsGivenOnce() throws Exception {
        Phone.newGame();
        // the meetings' chains: the rewards, then the stage that wishes good luck
        int[] givers = {4, 41, 28};
        for (int k = 0; k < givers.length; k++) {
            BattleEngine.encounter = new Unit(givers[k]);
            BattleEngine.pairedEvent = GameState.getQuestEvent(givers[k]);
            // Runs each event of a meeting's chain in turn, at least once, until no chain is
            // pending.
            do {
                BattleEngine.runPairedEvent();
            } while (BattleEngine.chainLength != 0);
            assertEquals(224, GameState.getQuestEvent(givers[k]));
        }
        int progress = GameState.progress;
        int griffins = GameState.getInventoryValue(0, 5);
        // Event 28's quest event is now 224; running it again must change neither progress nor the
        // griffins in stack 5.
        BattleEngine.pairedEvent = GameState.getQuestEvent(28);
        BattleEngine.runPairedEvent();
        assertEquals(progress, GameState.progress);
        assertEquals(griffins, GameState.getInventoryValue(0, 5));
    }

    @Test
    public void theMapSceneMarksItsCells() throws Exception {
        Phone.newGame();
        WorldTest.walk(2, 6);
        Phone.frames(1);
        // Walking onto (2, 6) meets unit 3 and opens the map scene, state 11, with two marks in
        // overlayData[3].
        assertEquals(3, BattleEngine.encounter.id);
        assertEquals(11, GameScreen.screenState);
        assertEquals(2, GameScreen.overlayData[3]);
        // each mark is drawn inside the view, between the caption and the text box
        for (int i = 0; i < 2; i++) {
            // Each mark's pixel centre is its cell times the cell size, less the camera, plus half
            // a cell; y also adds the grid's offset.
            int x = GameScreen.overlayData[4 + i * 2] * GameScreen.cellWidth - GameScreen.cameraX + GameScreen.cellWidth / 2;
            int y = GameScreen.overlayData[5 + i * 2] * GameScreen.cellHeight - GameScreen.cameraY + GameScreen.gridOffsetY + GameScreen.cellHeight / 2;
            assertTrue(x > 0 && x < 128 && y > 12 && y < 112);
        }
        Phone.key(8);
        assertEquals(-4, GameScreen.screenState);
    }
}
