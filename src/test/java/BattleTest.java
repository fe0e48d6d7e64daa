/*
 * Drives the battle engine through whole-game JUnit scenarios and through direct attack calls,
 * checking results by screen state, gold, progress and inventory. meetWolves starts each battle
 * test in screen state -1 with unit 44 as the encounter; killSide and stack then shape the fight,
 * and hit measures damage as the drop in a defender's total health. Tests that resolve attacks
 * directly start the phone, turn autoPlay on, and set it back to false at the end, since the flag
 * is static and shared by every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    // a new game whose hero meets the wolves: the battle is on
    static void meetWolves() throws Exception {
        // autoPlay is static, so a quick combat left on by an earlier test is cleared before the
        // new game.
        BattleEngine.autoPlay = false;
        Phone.newGame();
        for (int i = 0; i < GameState.units.length; i++) {
            if (GameState.units[i].id == 44) {
                BattleEngine.encounter = GameState.units[i];
            }
        }
        // This copies what Unit.update records when the hero meets a unit, so the next frames open
        // the battle.
        BattleEngine.pairedEvent = BattleEngine.encounter.questStage;
        Phone.frames(2);
        assertEquals(-1, GameScreen.screenState);
    }

    /**
     * With all false each stack of the chosen side is left at 1 health: a stack at 50 gets a
     * change of -49.
     */
    static void killSide(boolean players, boolean all) {
        for (int i = 0; i < BattleEngine.allUnits.length; i++) {
            Combatant unit = BattleEngine.allUnits[i];
            if (unit.isPlayer == players) {
                unit.changeHealth(all ? -10000 : -unit.totalHealth + 1);
            }
        }
    }

    /**
     * Damage is pinned at 2 so every hit the damage test measures comes out exact; the stack
     * stands at 3,3.
     */
    static Combatant stack(int type, int count, int side) {
        Combatant unit = new Combatant(type, count, side, 3, 3, new int[6], true, -1);
        unit.minDamage = 2;
        unit.maxDamage = 2;
        return unit;
    }

    @Test
    public void aQuickCombatWonEndsWithTheRewardAndTheArmyCounted() throws Exception {
        meetWolves();
        // Each enemy stack keeps 1 health, so the quick combat can finish them within the frames
        // allowed below.
        killSide(false, false);
        int gold = GameState.gold;
        // These two keys switch the battle to quick combat, as the assertion shows.
        Phone.key(-7);
        Phone.key(8);
        assertTrue(BattleEngine.autoPlay);
        // At most five frames, stopping as soon as the screen leaves the battle state.
        for (int i = 0; i < 5 && GameScreen.screenState == -1; i++) {
            Phone.frames(1);
        }
        assertEquals(15, GameScreen.screenState);
        assertTrue(GameState.gold > gold);
        assertTrue(GameState.progress > 0);
        // The beaten encounter must be gone from the world's units.
        for (int i = 0; i < GameState.units.length; i++) {
            assertTrue(GameState.units[i] != BattleEngine.encounter);
        }
        assertNull(BattleEngine.allUnits);
        // back to the world, where the loot or a level-up may show its panel
        Phone.key(8);
        assertTrue(GameScreen.screenState == -4 || GameScreen.screenState == 12);
    }

    @Test
    public void aLostBattleLeadsToTheTitle() throws Exception {
        meetWolves();
        killSide(true, true);
        Phone.frames(12);
        assertEquals(16, GameScreen.screenState);
        Phone.key(8);
        assertEquals(0, GameScreen.screenState);
    }

    @Test
    public void aRetreatKeepsHalfOfEachStack() throws Exception {
        meetWolves();
        // Integer halving: a stack of 7 would keep 3.
        int count = GameState.getInventoryValue(0, 1);
        // battle and map share the cursor
        GameScreen.cursorX = 6;
        GameScreen.cursorY = 0;
        Phone.key(-7);
        Phone.key(6);
        Phone.key(8);
        assertEquals(count / 2, GameState.getInventoryValue(0, 1));
        assertEquals(12, GameScreen.screenState);
        Phone.key(8);
        assertEquals(-4, GameScreen.screenState);
        // in the hero's turn, the map's cursor stands on him
        assertEquals(WorldTest.hero().col, GameScreen.cursorY);
        assertEquals(WorldTest.hero().row, GameScreen.cursorX);
    }

    @Test
    public void settlingCountsTheFallenAndDropsAStackWithNoneLeft() throws Exception {
        meetWolves();
        int stacks = GameState.getStat(0);
        for (int i = 0; i < BattleEngine.allUnits.length; i++) {
            Combatant unit = BattleEngine.allUnits[i];
            if (unit.slot == 0) {
                unit.changeHealth(-10000);
            } else if (unit.slot == 1) {
                // Three times the cost is taken as three creatures' health, so this stack loses
                // three; once slot 0 is dropped it moves down to index 0, which the last assertion
                // reads.
                unit.changeHealth(-BattleEngine.getUnitCost(unit.type) * 3);
            }
        }
        int archers = GameState.getInventoryValue(0, 1);
        BattleEngine.settleBattle(false);
        assertEquals(stacks - 1, GameState.getStat(0));
        assertEquals(archers - 3, GameState.getInventoryValue(0, 0));
    }

    @Test
    public void theDamageRules() throws Exception {
        Phone.start();
        BattleEngine.autoPlay = true;
        // peasants (attack 2) on footmen (defence 6): 10 x 2 damage, times 100 / 120, halved by the footmen's shields (19)
        Combatant footmen = stack(3, 10, 1);
        assertEquals(8, hit(stack(0, 10, 0), footmen, 0));
        // weakened, the footmen's defence halves: attack 2 against 3
        footmen.addStatus(2, 1);
        assertEquals(9, hit(stack(0, 10, 0), footmen, 0));
        // a shot out of range does half (archers: ranged attack 6 on wolves' 2)
        assertEquals(24, hit(stack(1, 10, 0), stack(5, 10, 1), 2));
        assertEquals(12, hit(stack(1, 10, 0), stack(5, 10, 1), 3));
        // the arrow ward stops shots
        Combatant warded = stack(5, 10, 1);
        warded.addBuff(7, 1, 0);
        assertEquals(0, hit(stack(1, 10, 0), warded, 2));
        // ghosts are cold-proof (12); trolls take half more from arrows (16), then half (8)
        Combatant ghosts = stack(10, 10, 0);
        assertEquals(0, hit(ghosts, stack(10, 10, 1), 0));
        assertEquals(15, hit(stack(1, 10, 0), stack(9, 10, 1), 2));
        BattleEngine.autoPlay = false;
    }

    /**
     * Mode 0 is a melee hit, 2 a shot in range and 3 a shot out of range.
     */
    static int hit(Combatant attacker, Combatant defender, int mode) {
        int before = defender.totalHealth;
        BattleEngine.resolveAttack(attacker, defender, mode);
        return before - defender.totalHealth;
    }

    @Test
    public void aMeleeHitIsAnsweredOnceARound() throws Exception {
        Phone.start();
        BattleEngine.autoPlay = true;
        Combatant peasants = stack(0, 10, 0);
        Combatant wolves = stack(5, 10, 1);
        // Cleared first, so the test can see that a melee hit leaves it unset until the answer
        // runs.
        BattleEngine.nextUnitPending = false;
        BattleEngine.resolveAttack(peasants, wolves, 0);
        assertEquals(peasants, wolves.counterTarget);
        assertTrue(!BattleEngine.nextUnitPending);
        int health = peasants.totalHealth;
        // The wolves' update carries out the answer: it clears the target, hurts the peasants and
        // flags the next unit.
        wolves.update();
        assertNull(wolves.counterTarget);
        assertTrue(peasants.totalHealth < health);
        assertTrue(BattleEngine.nextUnitPending);
        // A second melee hit in the same round sets no new answer.
        BattleEngine.resolveAttack(peasants, wolves, 0);
        assertNull(wolves.counterTarget);
        // a shot is not answered
        wolves = stack(5, 10, 1);
        BattleEngine.resolveAttack(stack(1, 10, 0), wolves, 2);
        assertNull(wolves.counterTarget);
        BattleEngine.autoPlay = false;
    }
}
