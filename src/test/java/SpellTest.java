/*
 * Tests spells and skills in a battle against wolves. Each test waits for the first turn of a
 * player's stack, chooses a spell from the left soft key's menu, aims by setting the cursor and
 * casts with fire. turnState packs the step in its low four bits (2 aiming, 3 casting), the source
 * from bit 4 (1 a scroll, 2 a unit's skill, 0 the hero's mana) and the spell from bit 8. The tests
 * check the mana or charges paid, the damage done, the cells each kind of spell reaches, and the
 * status a buff, a summon or a skill leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpellTest {

    /**
     * Returns the first live stack of the given side in allUnits, or null when that side has none.
     */
    static Combatant first(boolean players) {
        for (int i = 0; i < BattleEngine.allUnits.length; i++) {
            if (BattleEngine.allUnits[i].isPlayer == players && BattleEngine.allUnits[i].alive) {
                return BattleEngine.allUnits[i];
            }
        }
        return null;
    }

    // a battle on its first turn of a player's stack
    static void meetWolves() throws Exception {
        BattleTest.meetWolves();
        // Waits up to 500 frames for a player's stack to be current and the engine to be idle.
        for (int i = 0; i < 500 && !(BattleEngine.allUnits[BattleEngine.current].isPlayer && !BattleEngine.busy); i++) {
            Phone.frames(1);
        }
    }

    // chooses the spell in the left soft key's list, then aims at the unit
    static void choose(int index, Combatant target) {
        Phone.key(-6);
        assertEquals(6, GameScreen.lastMenu);
        for (int i = 0; i < index; i++) {
            Phone.key(6);
        }
        Phone.key(8);
        // Sets the cursor directly instead of moving it by keys. dirty and busy are reset so the
        // next frame takes the aim at once.
        GameScreen.cursorX = target.col;
        GameScreen.cursorY = target.row;
        GameScreen.dirty = true;
        BattleEngine.busy = false;
        Phone.frames(1);
    }

    static void cast() {
        Phone.key(8);
        // Fire starts the cast; it waits up to 12 frames while the step is still 3, casting.
        for (int i = 0; i < 12 && (BattleEngine.turnState & 0xf) == 3; i++) {
            Phone.frames(1);
        }
    }

    @Test
    public void aSpellPaidFromManaHurtsAnEnemy() throws Exception {
        meetWolves();
        Combatant enemy = first(false);
        int health = enemy.totalHealth;
        int mana = GameState.getMana();
        choose(2, enemy);
        // Spell 2 paid from mana is being aimed: step 2, source 0.
        assertEquals(2 | 2 << 8, BattleEngine.turnState);
        cast();
        assertEquals(0, BattleEngine.turnState);
        assertEquals(mana - 4, GameState.getMana());
        // The damage is 20 per point of wisdom, capped by the stack's health; wisdom 2 on 30
        // health does 30, not 40.
        assertEquals(Math.min(health, 20 * GameState.getWisdom()), health - enemy.totalHealth);
    }

    @Test
    public void aScrollSpendsACharge() throws Exception {
        meetWolves();
        GameState.addInventory(2, 2, 2, 0);
        Combatant enemy = first(false);
        int health = enemy.totalHealth;
        int mana = GameState.getMana();
        choose(12, enemy);
        assertEquals(2 | 1 << 4 | 2 << 8, BattleEngine.turnState);
        cast();
        // Two charges were added, and the cast leaves one; the mana is untouched and the damage
        // uses a fixed 5 in place of wisdom.
        assertEquals(1, GameState.getInventoryValue(2, 0));
        assertEquals(mana, GameState.getMana());
        assertEquals(Math.min(health, 20 * 5), health - enemy.totalHealth);
    }

    @Test
    public void whoEachKindOfSpellReaches() throws Exception {
        meetWolves();
        Combatant friend = first(true);
        Combatant enemy = first(false);
        // a friend's spell (haste) on an enemy is refused
        choose(0, enemy);
        // Fire on an enemy with haste is refused: the step stays at aiming.
        Phone.key(8);
        assertEquals(2, BattleEngine.turnState & 0xf);
        Phone.key(-6);
        // the shield wall reaches every friend, the curse every enemy
        choose(4, enemy);
        int friends = 0;
        int alive = 0;
        for (int i = 0; i < BattleEngine.allUnits.length; i++) {
            friends += BattleEngine.allUnits[i].isPlayer && BattleEngine.allUnits[i].alive ? 1 : 0;
            alive += BattleEngine.allUnits[i].alive ? 1 : 0;
        }
        // pathCells holds x, y pairs, so each reached stack adds two entries.
        assertEquals(friends * 2, GameScreen.pathCells.length);
        Phone.key(-6);
        choose(5, friend);
        assertEquals((alive - friends) * 2, GameScreen.pathCells.length);
        Phone.key(-6);
        // the fireball reaches the cell and its neighbours on the field
        choose(8, friend);
        // Counts the aimed cell plus each neighbour that lies inside the 7 by 7 field.
        int cells = 1;
        byte[] around = GameScreen.neighborOffsets(GameScreen.cursorY, 1);
        for (int i = 0; i < around.length; i += 2) {
            cells += GameScreen.inBounds(GameScreen.cursorX + around[i], GameScreen.cursorY + around[i + 1], 7, 7) ? 1 : 0;
        }
        assertEquals(cells * 2, GameScreen.pathCells.length);
        Phone.key(-6);
        // a buff on a friend raises its defence for its rounds
        int defence = friend.meleeDefense;
        choose(4, friend);
        cast();
        // The shield wall on a friend raises its melee defence by 2.
        assertEquals(defence + 2, friend.meleeDefense);
    }

    @Test
    public void theSummonAddsAStack() throws Exception {
        meetWolves();
        int stacks = BattleEngine.allUnits.length;
        choose(7, first(true));
        cast();
        // The summon appends one stack at the end of allUnits, type 20, on the player's side.
        assertEquals(stacks + 1, BattleEngine.allUnits.length);
        Combatant spirits = BattleEngine.allUnits[stacks];
        assertEquals(20, spirits.type);
        assertTrue(spirits.isPlayer);
    }

    @Test
    public void aCasterCastsItsSkillOnItsOwnSide() throws Exception {
        meetWolves();
        int k = BattleEngine.allUnits.length - 1;
        // Puts a new stack in the last slot, makes it current and clears the engine's turn flags,
        // so that tryStartSkill can begin its skill.
        Combatant shamans = new Combatant(7, 5, 1, 6, 6, new int[6], true, -1);
        BattleEngine.allUnits[BattleEngine.current].selected = false;
        BattleEngine.allUnits[k] = shamans;
        BattleEngine.current = k;
        shamans.selected = true;
        BattleEngine.busy = false;
        BattleEngine.nextUnitPending = false;
        BattleEngine.turnState = 0;
        assertTrue(BattleEngine.tryStartSkill());
        // The skill casts at once: step 3, source 2, spell 15.
        assertEquals(3 | 2 << 4 | 15 << 8, BattleEngine.turnState);
        Phone.frames(10);
        int stoneskinned = 0;
        for (int i = 0; i < BattleEngine.allUnits.length; i++) {
            Combatant unit = BattleEngine.allUnits[i];
            // After ten frames, exactly one non-player stack has status 4 and no player stack has
            // it.
            stoneskinned += !unit.isPlayer && unit.findStatus(4) != -1 ? 1 : 0;
            assertEquals(-1, unit.isPlayer ? unit.findStatus(4) : -1);
        }
        assertEquals(1, stoneskinned);
        // a skill is cast once a turn
        assertTrue(!BattleEngine.tryStartSkill() || BattleEngine.current != k);
    }
}
