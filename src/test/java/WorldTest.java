import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest {

    static Unit hero() {
        return GameState.units[GameState.currentUnitIndex];
    }

    // moves the map cursor by keys to (col, row), from the hero
    static void aim(int col, int row) {
        // The axes are crossed: cursorY follows col and cursorX follows row, so each loop compares
        // them that way.
        while (col != GameScreen.cursorY) {
            Phone.key(col > GameScreen.cursorY ? 5 : 2);
        }
        while (row != GameScreen.cursorX) {
            Phone.key(row > GameScreen.cursorX ? 6 : 1);
        }
    }

    static void walk(int col, int row) {
        aim(col, row);
        // The first fire plans the route, the second sets off.
        Phone.key(8);
        Phone.key(8);
        // Up to 40 frames while the map is shown and the hero moves or a unit is still selected.
        for (int i = 0; i < 40 && GameScreen.screenState == -4 && (hero().moving || GameState.selectedId != -1); i++) {
            Phone.frames(1);
        }
    }

    @Test
    public void aLongRouteTakesTwoTurns() throws Exception {
        Phone.newGame();
        assertEquals(-4, GameScreen.screenState);
        aim(3, 9);
        Phone.key(8);
        // 12 entries are 6 cells of col, row pairs.
        assertEquals(12, GameScreen.pathCells.length);
        Phone.key(8);
        Phone.frames(12);
        // four moves a turn: the hero stops at (3, 7), the turn goes round, the rest of the route waits
        assertEquals(7, hero().row);
        assertEquals(-1, GameState.pendingX);
        // The 4 entries left are the two cells from row 7 to row 9.
        assertEquals(4, GameScreen.pathCells.length);
        assertEquals(9, GameScreen.cursorX);
        Phone.key(8);
        Phone.frames(6);
        assertEquals(3, hero().col);
        assertEquals(9, hero().row);
        // The hero's quest row follows where he stands.
        assertEquals(9, GameState.getQuestRow(0));
    }

    @Test
    public void aRouteMayEndOnAUnitButNotOnWaterOrMountain() throws Exception {
        Phone.newGame();
        // (1, 3) is sea beside the shore, (9, 5) a mountain; the king stands on (5, 2)
        aim(1, 3);
        Phone.key(8);
        // A null route means the cell cannot be reached.
        assertNull(GameScreen.pathCells);
        aim(9, 5);
        Phone.key(8);
        assertNull(GameScreen.pathCells);
        aim(5, 2);
        Phone.key(8);
        // The route onto the king's cell is 3 cells long.
        assertEquals(6, GameScreen.pathCells.length);
    }

    @Test
    public void meetingAUnitRunsItsEvent() throws Exception {
        Phone.newGame();
        walk(5, 2);
        Phone.frames(1);
        assertEquals(1, BattleEngine.encounter.id);
        assertEquals(12, GameScreen.screenState);
    }

    @Test
    public void aMonsterInReachWalksToTheHeroAndFights() throws Exception {
        Phone.newGame();
        walk(6, 4);
        // Ten frames let the monster come to the hero; a screen state of -1 is the battle.
        Phone.frames(10);
        assertEquals(44, BattleEngine.encounter.id);
        assertEquals(-1, GameScreen.screenState);
    }

    @Test
    public void aNewGameStartsWithNoRouteOfTheLastOne() throws Exception {
        Phone.newGame();
        // the hero stopped short of (12, 8), and a battle ended the game before his next turn
        GameState.pendingX = 12;
        GameState.pendingY = 8;
        GameScreen.pathCells = null;
        Phone.newGame();
        assertNull(GameScreen.pathCells);
    }

    @Test
    public void theLootPanelComesBeforeTheLevelUp() throws Exception {
        Phone.newGame();
        // The queued item packs 1 in its high byte and 19 in its low byte.
        GameState.queuedItem = 1 << 8 | 19;
        GameState.progress = 600;
        // a victory's loot and a level-up in one update: the loot's panel first, then the level-up's
        Phone.frames(1);
        assertEquals('S', GameScreen.messageText[0]);
        Phone.key(8);
        assertEquals(12, GameScreen.screenState);
        assertEquals('+', GameScreen.messageText[1]);
        // a loot's prefix comes from the record's tier mask, its low byte unsigned: mask 0x0080 gives prefix 8 or none
        int last = GameState.recordData.length;
        // The last two bytes of recordData are the last record's tier mask, high byte first; both
        // are restored before the assertion.
        byte high = GameState.recordData[last - 2], low = GameState.recordData[last - 1];
        GameState.recordData[last - 2] = 0;
        GameState.recordData[last - 1] = (byte) 0x80;
        int other = 0;
        // Fifty draws, so that any tier other than 0 or 8 would show up.
        for (int i = 0; i < 50; i++) {
            int tier = GameState.findRecordTier(GameState.recordOffsets.length - 1);
            other += tier == 0 || tier == 8 ? 0 : 1;
        }
        GameState.recordData[last - 2] = high;
        GameState.recordData[last - 1] = low;
        assertEquals(0, other);
    }

    @Test
    public void progressLevelsUpWithAndWithoutAChoice() throws Exception {
        Phone.newGame();
        // Progress of 2500 is enough for several levels, taken one panel at a time.
        GameState.progress = 2500;
        Phone.frames(1);
        // level 2 needs no choice: it is taken before its panel
        assertEquals(12, GameScreen.screenState);
        assertEquals(2, GameState.getLevel());
        Phone.key(8);
        Phone.frames(1);
        Phone.key(8);
        Phone.frames(1);
        assertEquals(3, GameState.getLevel());
        // the next one asks for a skill
        assertEquals(8, GameScreen.returnState);
        Phone.key(8);
        Phone.frames(1);
        assertEquals(8, GameScreen.lastMenu);
        Phone.key(6);
        Phone.key(8);
        assertEquals(4, GameState.getLevel());
        assertTrue(GameState.isFlagSet(1));
        assertEquals(-4, GameScreen.screenState);
    }
}
