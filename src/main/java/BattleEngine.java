/*
 * Runs a turn-based stack battle on a 7 by 7 hex field and a table-driven event script, with all
 * state held in static fields shared with GameScreen and GameState. loadScript and loadUnitTable
 * must run first: they fill the script arrays and the unit table, 13 shorts per unit type, which
 * the getUnit accessors decode. runPairedEvent takes the queued pairedEvent, runs one script
 * opcode, and may queue a follow-up through runEvent; opcode 2 calls startBattle, which builds
 * allUnits, obstacles and the first acting unit. Each frame updateTurn resolves a pending spell,
 * passes turns through selectNextUnit, moves the cursor, and when one side is gone calls
 * settleBattle and sets allUnits to null. paint draws the field, and redrawField rebuilds the
 * distanceMap that tileRange and the move and shoot checks read.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BattleEngine {

    /**
     * When true, redrawField draws label 0 on every one of the 49 tiles into the background buffer
     * before any move or shoot markers.
     */
    public static boolean showGrid = true;
    /**
     * Battle without a human player: updateTurn pauses 200 ms per call and can loop itself, paint
     * shows only the wait screen, resolveAttack adds no floating numbers, and cast delays are
     * skipped.
     */
    public static boolean autoPlay = false;
    /**
     * Holds 49 bytes indexed col + row * 7, seeded by buildTileMap and filled by fillDistances
     * from the acting unit; tileRange reads abs(value) - 1 as the step count.
     */
    private static byte[] distanceMap;
    /**
     * Tile width in pixels: a column is 16 px wide and odd rows shift right by half of it, 8 px
     * (see tileX).
     */
    public static int hexWidth = 16;
    /**
     * Tile height in pixels; rows step by hexHeight / 2 + hexHeight / 4, which is 9 + 4 = 13 px
     * for 19, so the hexes overlap vertically.
     */
    public static int hexHeight = 19;
    /**
     * Set by resolveAttack when no counter-attack is pending; the next updateTurn clears it and
     * calls selectNextUnit, so the turn passes one frame after the hit.
     */
    public static boolean nextUnitPending = false;
    /**
     * Flat triples of column, row and image variant, one to two of them per battle; tileStatus
     * treats each cell as blocked and redrawField draws image 149 + variant there.
     */
    private static byte[] obstacles = null;
    /**
     * Set by moveUnitTo to field 12 of the shooter's type after a ranged attack; -1 until then.
     */
    public static int missileSprite = -1;

    /**
     * Every stack in the running battle: startBattle puts the player stacks first, then the enemy
     * stacks; spell 7 appends summons. updateTurn sets it to null when the battle ends.
     */
    public static Combatant[] allUnits;
    /**
     * Index into allUnits of the acting stack; selectNextUnit sets it to -1 for a moment while it
     * starts a new round.
     */
    public static int current;
    /**
     * Group id per unit type; startBattle fills the enemy army with random types that share the
     * encounter type's group.
     */
    public static byte[] unitTypeIds;
    /**
     * Packed turn phase. The low 4 bits hold the phase: 0 or 1 is normal play, 2 is choosing a
     * spell target, 3 is a cast waiting to resolve. Bits 4 to 7 hold where the spell came from: 0
     * mana, 1 scroll charges, 2 or 3 a unit skill. Bits 8 and up hold the spell id.
     */
    public static int turnState = 0;
    /**
     * frameCount when the current cast or skill started; updateTurn waits until half the frame
     * difference reaches 4, and drawUnitMarkers animates from it.
     */
    public static int turnStartTick;
    /**
     * True while a move, attack or cast is in progress; it blocks cursor updates, unit info and
     * taps until selectNextUnit or the spell resolution clears it.
     */
    public static boolean busy = false;
    /**
     * Wall-clock milliseconds at which selectNextUnit handed the turn to the current stack.
     */
    public static long turnStartTime = 0L;

    /**
     * Flat script: each entry starts with an opcode short followed by its operands, read by
     * runPairedEvent at an offset from scriptOffsets.
     */
    private static short[] scriptData;
    /**
     * Maps an event id to its entry position in scriptData, or -1 when the event has no entry.
     */
    private static short[] scriptOffsets;

    /**
     * Id of the event runPairedEvent will run next, -1 for none; runEvent writes it to branch the
     * story.
     */
    public static int pairedEvent = -1;
    /**
     * World unit that raised the current event; the script uses its unitType for battles, and its
     * id wherever an operand is -1.
     */
    public static Unit encounter = null;
    /**
     * Position in scriptData of an active opcode-13 chain; the event ids start two shorts after
     * it.
     */
    public static int chainOffset = 0;
    /**
     * Number of event ids in the active chain, 0 when no chain is running.
     */
    public static int chainLength = 0;
    /**
     * Index of the next chained event id; once it reaches chainLength, all three chain fields
     * return to 0.
     */
    public static int chainPosition = 0;
    /**
     * Story flags indexed by the script and by runEvent; the values used are 0, 1 and 2, and
     * indices 27, 28 and 30 serve as counters.
     */
    public static byte[] flags = new byte[31];
    // 13 shorts per unit type
    private static short[] unitData;

    /**
     * The resource holds two blocks, each a short count followed by that many shorts: offsets
     * first, then script data. Any read failure is swallowed and leaves the arrays unset.
     */
    public static void loadScript() {
        try {
            DataInputStream stream = GameScreen.openResource("q");
            scriptOffsets = GameScreen.readShorts(stream, stream.readShort());
            scriptData = GameScreen.readShorts(stream, stream.readShort());
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Runs one queued event per call. An active chain supplies the id first and overrides anything
     * already queued. Then the screen state is set, the id is resolved through scriptOffsets, and
     * the opcode at that position decides the effect.
     */
    public static final void runPairedEvent() {
        // Chain example: with chainLength 3, the call that found opcode 13 runs the first id at
        // chainOffset + 2, and the next two calls run the ids at + 3 and + 4. After the third,
        // chainPosition reaches 3 and the chain resets.
        if (chainLength != 0) {
            pairedEvent = GameState.identity(scriptData[chainOffset + 2 + chainPosition]);
            chainPosition++;
            if (chainPosition >= chainLength) {
                chainOffset = 0;
                chainLength = 0;
                chainPosition = 0;
            }
        }
        if (pairedEvent == -1) {
            return;
        }
        // Leaves the screen alone when returnState is -4; otherwise it picks -4 when world units
        // exist and -8 when they don't.
        if (GameScreen.returnState != -4) {
            if (GameState.units != null) {
                GameScreen.screenState = -4;
            } else {
                GameScreen.screenState = -8;
            }
        }
        // Event 4 is replaced by event 0 once flag 29 is set (runEvent cases 7 and 8 set it) and
        // the current world is 0, 4 or 5.
        if (pairedEvent == 4 && flags[29] == 1 && GameScreen.indexOf(GameState.currentWorld, new short[] {0, 4, 5}) != -1) {
            pairedEvent = 0;
        }
        short pos = scriptOffsets[GameState.identity(pairedEvent)];
        // Clearing the queue before dispatch means a follow-up only runs if an opcode or runEvent
        // queues a new id.
        pairedEvent = -1;
        // opcode 13 starts a chain of events run one per call
        if (pos != -1 && scriptData[pos] == 13) {
            // The chain's first id runs in this same call, which is why chainPosition starts at 1
            // and not 0.
            chainOffset = pos;
            chainLength = scriptData[pos + 1];
            pos = scriptOffsets[GameState.identity(scriptData[chainOffset + 2])];
            chainPosition = 1;
        }
        // When versionTag ends with a space, which runEvent case 2 can append, every dispatched
        // event has a chance (random(100) below 10) of setting gold to 0 and forcing a redraw.
        if (GameMidlet.versionTag.charAt(GameMidlet.versionTag.length() - 1) == ' ' && GameScreen.random(100) < 10) {
            GameState.gold = 0;
            GameScreen.dirty = true;
        }
        if (pos == -1) {
            return;
        }
        // Script unit operands of -1 stand for the encounter; without an encounter they resolve to
        // -1.
        int encounterId = encounter != null ? encounter.id : -1;
        switch (scriptData[pos]) {
            // Opcode 2 starts a battle against the encounter's unit type, so encounter must be
            // set. The battle sound plays, and the early return skips nothing outside autoPlay.
            case 2:
                startBattle(encounter.unitType);
                GameScreen.screenState = -5;
                if (!autoPlay) {
                    Sound.play(1);
                    return;
                }
                break;
            case 3: {
                // Operand 2 is the unit id and operand 1 the new quest stage; matching units
                // already in the current world get the stage directly as well.
                int unitId = scriptData[pos + 2] == -1 ? encounterId : (int) scriptData[pos + 2];
                GameState.setQuest(unitId, -1, -1, -1, scriptData[pos + 1]);
                if (GameState.units != null) {
                    for (int i = 0; i < GameState.units.length; i++) {
                        if (GameState.units[i].id == unitId) {
                            GameState.units[i].questStage = scriptData[pos + 1];
                        }
                    }
                }
                break;
            }
            case 4: {
                short amount = scriptData[pos + 1];
                // Amounts from -20 to -1 are not gold: they call coded event -amount, so -7 runs
                // runEvent(7). Other values add to gold, so -50 takes 50 away.
                if (amount < 0 && amount >= -20) {
                    runEvent(-amount);
                    return;
                }
                GameState.gold += amount;
                GameScreen.dirty = true;
                return;
            }
            // Operands: unit id, action, then target column and row. The unit is taken out of the
            // current world if its quest world is the current one, then its quest target is set.
            case 5: {
                short action = scriptData[pos + 2];
                short targetCol = scriptData[pos + 3];
                short targetRow = scriptData[pos + 4];
                int unitId = scriptData[pos + 1] == -1 ? encounterId : (int) scriptData[pos + 1];
                if (GameState.getQuestWorld(unitId) == GameState.currentWorld) {
                    GameState.removeUnitById(unitId);
                }
                GameState.setQuest(unitId, targetCol, targetRow, action, -1);
                // Unit 0 is special: action 16 switches both screen and return state to -8, and
                // any other action is handed to GameState.pendingAction.
                if (unitId == 0) {
                    if (action == 16) {
                        GameScreen.screenState = -8;
                        GameScreen.returnState = -8;
                        return;
                    }
                    GameState.pendingAction = action;
                    return;
                }
                break;
            }
            case 6: {
                if (GameState.units != null) {
                    // Scrolls the camera so the current world unit sits about half a view across
                    // and 4 rows down, clamped at 0. For example, column 3 with 8 view columns
                    // gives x = 0.
                    GameScreen.cameraX = GameScreen.max(0, (GameState.units[GameState.currentUnitIndex].col - GameScreen.viewColumns / 2) * GameScreen.cellWidth);
                    GameScreen.cameraY = GameScreen.max(0, (GameState.units[GameState.currentUnitIndex].row - 4) * GameScreen.cellHeight);
                }
                GameScreen.renderBackground(GameState.units != null);
                short first = scriptData[pos + 1];
                short second = scriptData[pos + 2];
                short count = scriptData[pos + 3];
                // Overlay layout: slot 0 is left 0, slots 1 to 3 hold the first, second and count
                // operands, then count pairs follow. For example, count 2 gives 8 shorts.
                GameScreen.overlayData = new short[4 + count * 2];
                GameScreen.overlayData[1] = first;
                GameScreen.overlayData[2] = second;
                GameScreen.overlayData[3] = count;
                for (int i = 0; i < count; i++) {
                    GameScreen.overlayData[4 + i * 2] = scriptData[pos + 4 + i * 2];
                    GameScreen.overlayData[4 + i * 2 + 1] = scriptData[pos + 4 + i * 2 + 1];
                }
                GameScreen.screenState = 11;
                GameScreen.dirty = true;
                return;
            }
            case 7: {
                // Only the low 2 bits of the operand are used as the side; screen 14 reads it with
                // the level tier.
                int side = scriptData[pos + 1] & 3;
                GameScreen.overlayData = new short[] {(short) side, (short) GameState.getLevelTier()};
                GameScreen.screenState = 14;
                return;
            }
            // The operand packs the inventory kind in its low 2 bits and the value above them; for
            // example, 13 adds one of kind 1, value 3.
            case 8:
                GameState.addInventory(scriptData[pos + 1] & 3, scriptData[pos + 1] >> 2, 1, 0);
                return;
            // Removes the unit, then returns to the world screen -4, or to -8 when no world units
            // remain.
            case 9: {
                int unitId = scriptData[pos + 1] == -1 ? encounterId : (int) scriptData[pos + 1];
                GameState.removeUnitById(unitId);
                GameScreen.screenState = GameState.units == null ? -8 : -4;
                return;
            }
            // One-shot gate: a flag at 0 becomes 1 and the event ends. A flag already set falls
            // through and does nothing more.
            case 10:
                if (flags[scriptData[pos + 1]] == 0) {
                    flags[scriptData[pos + 1]] = 1;
                    return;
                }
                break;
            // Flags below 23 are marked 2, and flags 23 and above are reset to 0; either way
            // progress grows by 100.
            case 11: {
                short flag = scriptData[pos + 1];
                flags[flag] = (byte) (flag < 23 ? 2 : 0);
                GameState.progress += 100;
                return;
            }
            // Shows a text message; the screen returns to -8 if that was the return state,
            // otherwise to -4.
            case 12:
                GameScreen.showMessage(GameState.identity(scriptData[pos + 1]), 79, false, GameScreen.returnState == -8 ? -8 : -4);
                return;
            // Removes the first kind-3 inventory slot whose stored type equals the operand; at
            // most one slot goes, and nothing happens if none match.
            case 14: {
                short itemType = scriptData[pos + 1];
                for (int i = 0; i < GameState.getStat(3); i++) {
                    if (GameState.getInventoryCount(3, i) == itemType) {
                        GameState.removeInventory(3, i);
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Coded events reached through negative gold amounts. Most of them only queue a follow-up
     * pairedEvent chosen by gold, inventory or a counter flag. Cases 7 and 8 break instead of
     * returning, so only they reach the flag 29 assignment at the end.
     */
    private static final void runEvent(int event) {
        switch (event) {
            // Recruits the encounter's unit type, offering 1000 / cost of them at that cost; for
            // example, cost 50 offers 20.
            case 1: {
                int unitType = encounter.unitType;
                int cost = getUnitCost(unitType);
                int refund = GameState.addInventory(0, unitType, 1000 / cost, cost);
                // A nonzero result from addInventory is charged as result * cost gold and removes
                // the encounter from the world; zero shows message 491 instead.
                if (refund != 0) {
                    GameState.gold -= refund * cost;
                    GameScreen.dirty = true;
                    GameState.removeUnit(encounter);
                    return;
                }
                // If the encounter was the selected world unit, selection moves back to the
                // current world unit.
                if (((Actor) encounter).selected) {
                    GameState.selectedId = GameState.units[GameState.currentUnitIndex].id;
                }
                GameScreen.showMessage(491, 79, false, -4);
                return;
            }
            case 2:
                // integrity check on the packaged manifest
                try {
                    byte[] path = {47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 70};
                    DataInputStream stream = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(new String(path)));
                    // If the read returns any count but 225 bytes into the 250-byte buffer, a
                    // space is appended to versionTag, which runPairedEvent then checks. An
                    // exception skips this and leaves the tag as it is.
                    if (stream.read(new byte[250]) != 225) {
                        GameMidlet.versionTag = GameMidlet.versionTag + " ";
                    }
                } catch (Exception ex) {
                }
                // Whatever the check found, event 1 is queued next.
                pairedEvent = 1;
                return;
            case 3:
                runUnitEvent(6);
                return;
            case 4:
                GameState.progress += 1000;
                GameState.addInventory(0, 4, 20, 0);
                return;
            case 5:
                if (GameState.gold >= 1000) {
                    pairedEvent = 88;
                    return;
                }
                pairedEvent = 93;
                return;
            case 6:
                GameScreen.showMessage(198, 501, true, 0);
                GameState.resetState();
                return;
            // Sends the player unit toward column 10, row 0, then empties the army. Slots are
            // removed from the last index down so that earlier indices do not shift mid-loop.
            case 7:
                focusUnit(10, 0);
                for (int i = GameState.getStat(0) - 1; i >= 0; i--) {
                    GameState.removeInventory(0, i);
                }
                GameState.addInventory(0, 2, 1, 0);
                break;
            case 8:
                break;
            // Moves the story from flag 9 to flag 10, then branches on 2000 gold.
            case 9:
                flags[9] = 2;
                flags[10] = 1;
                if (GameState.gold < 2000) {
                    pairedEvent = 113;
                    return;
                }
                pairedEvent = 116;
                return;
            case 10:
                GameState.progress += 2500;
                GameState.addInventory(0, 8, 36, 0);
                flags[10] = 2;
                flags[11] = 1;
                flags[12] = 1;
                return;
            case 11:
                if (hasInventoryItem(3, 3)) {
                    pairedEvent = 133;
                    return;
                }
                pairedEvent = 134;
                return;
            // Counts visits in flag 28; the fourth visit and every later one queue event 151.
            case 12:
                flags[28]++;
                if (flags[28] >= 4) {
                    pairedEvent = 151;
                }
                return;
            case 13:
                runUnitEvent(11);
                return;
            case 14:
                flags[27]++;
                if (flags[27] >= 4) {
                    pairedEvent = 243;
                }
                return;
            // Three-way branch on gold: 4999 queues 209, 5000 to 9999 queue 211, and 10000 or more
            // queue 53. Case 16 below uses the same thresholds with other ids.
            case 15:
                if (GameState.gold < 5000) {
                    pairedEvent = 209;
                    return;
                }
                if (GameState.gold < 10000) {
                    pairedEvent = 211;
                    return;
                }
                pairedEvent = 53;
                return;
            case 16:
                if (GameState.gold < 5000) {
                    pairedEvent = 214;
                    return;
                }
                if (GameState.gold < 10000) {
                    pairedEvent = 213;
                    return;
                }
                pairedEvent = 208;
                return;
            // A kind-3 item of type 3 takes priority over type 0; with neither, event 231 runs.
            case 17:
                if (hasInventoryItem(3, 3)) {
                    pairedEvent = 226;
                    return;
                }
                if (hasInventoryItem(3, 0)) {
                    pairedEvent = 228;
                    return;
                }
                pairedEvent = 231;
                return;
            case 18:
                GameScreen.showMessage(347, 501, true, 0);
                GameState.resetState();
                return;
            case 19:
                GameScreen.showMessage(359, 500, true, 0);
                GameState.resetState();
                return;
            // Flag 30 counts visits, but event 298 fires only from the sixth visit on and only
            // while flag 24 is 1.
            case 20:
                flags[30]++;
                if (flags[30] >= 6 && flags[24] == 1) {
                    pairedEvent = 298;
                }
                return;
            default:
                return;
        }
        // Only cases 7 and 8 get here; this flag later makes runPairedEvent turn event 4 into
        // event 0 in worlds 0, 4 and 5.
        flags[29] = 1;
    }

    /**
     * Makes a player-controlled world unit walk to (col, row). If the current unit is not a player
     * unit, it is deselected and the first player unit found becomes current; if none is found,
     * the current one is used anyway.
     */
    private static void focusUnit(int col, int row) {
        if (!((Actor) GameState.units[GameState.currentUnitIndex]).isPlayer) {
            GameState.selectedId = -1;
            ((Actor) GameState.units[GameState.currentUnitIndex]).selected = false;
            ((Actor) GameState.units[GameState.currentUnitIndex]).moving = false;
            for (int i = 0; i < GameState.units.length; i++) {
                if (((Actor) GameState.units[i]).isPlayer) {
                    GameState.currentUnitIndex = i;
                    ((Actor) GameState.units[GameState.currentUnitIndex]).selected = true;
                    break;
                }
            }
        }
        // Gives the walker 25 moves and marks it moving before the path is built, so the trip is
        // not stopped by its normal move allowance.
        GameState.units[GameState.currentUnitIndex].moveRange = 25;
        GameState.units[GameState.currentUnitIndex].movesLeft = 25;
        ((Actor) GameState.units[GameState.currentUnitIndex]).moving = true;
        GameScreen.pathCells = GameScreen.findPath(GameState.units[GameState.currentUnitIndex].col,
                GameState.units[GameState.currentUnitIndex].row, col, row, 0, 0);
        GameState.setHudOverlay(GameState.units[GameState.currentUnitIndex].col, GameState.units[GameState.currentUnitIndex].row);
    }

    /**
     * Does nothing unless the quest unit lives in the current world; otherwise the player walks to
     * that unit's quest column and row.
     */
    private static void runUnitEvent(int unitId) {
        if (GameState.currentWorld != GameState.getQuestWorld(unitId)) {
            return;
        }
        focusUnit(GameState.getQuestColumn(unitId), GameState.getQuestRow(unitId));
    }

    /**
     * Linear scan of the getStat(kind) slots of one inventory kind; true on the first slot whose
     * stored type equals value.
     */
    private static boolean hasInventoryItem(int kind, int value) {
        int count = GameState.getStat(kind);
        for (int i = 0; i < count; i++) {
            if (GameState.getInventoryCount(kind, i) == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Carries out the acting stack's order at (col, row): a ranged shot when possible, otherwise a
     * walk along a found path. The return value reports whether anything started, which
     * chooseNextAction uses to try another target.
     */
    private static boolean moveUnitTo(int col, int row) {
        int distance = tileRange(col, row);
        int target = GameState.findUnitAt(allUnits, col, row);
        int shootRange = allUnits[current].shootRange;
        // Shooting needs a target over one step away, a stack on that tile, a shoot range above 1,
        // and no opposing stack adjacent to the shooter.
        if (distance > 1 && target != -1 && shootRange > 1 && hasOnlyFriends(allUnits[current])) {
            allUnits[current].attack(allUnits[target]);
            missileSprite = getUnitMissile(allUnits[current].type);
        } else {
            int mode = allUnits[current].moveMode;
            int range = allUnits[current].moveRange;
            GameScreen.pathCells = GameScreen.findPath(allUnits[current].col, allUnits[current].row, col, row, mode, 1);
            // pathCells holds column and row bytes, so length / 2 is the cell count. For example,
            // range 3 and a 5-cell path keep the first 6 bytes.
            if (GameScreen.pathCells != null && GameScreen.pathCells.length / 2 > range) {
                GameScreen.pathCells = GameScreen.truncate(GameScreen.pathCells, range * 2);
            }
            // For move modes 1 and 2, an empty last cell is dropped. If the last cell is occupied
            // and more than two cells remain, the last two are dropped so the stack stops short of
            // the occupant.
            if ((mode == 1 || mode == 2) && GameScreen.pathCells != null) {
                if (GameState.findUnitAt(allUnits, GameScreen.pathCells[GameScreen.pathCells.length - 2],
                        GameScreen.pathCells[GameScreen.pathCells.length - 1]) == -1) {
                    GameScreen.pathCells = GameScreen.removeRange(GameScreen.pathCells, GameScreen.pathCells.length - 2, 2);
                } else if (GameScreen.pathCells.length > 4) {
                    GameScreen.pathCells = GameScreen.removeRange(GameScreen.pathCells, GameScreen.pathCells.length - 4, 4);
                }
            }
            // setAction gets the current frame only for mode 2 and -1 otherwise; a null path
            // leaves the stack idle, and the method then returns false.
            if (GameScreen.pathCells != null) {
                allUnits[current].setAction(1, mode == 2 ? GameScreen.frameCount : -1);
                ((Actor) allUnits[current]).moving = true;
            }
        }
        if (!((Actor) allUnits[current]).moving && !allUnits[current].attacking) {
            return false;
        }
        return true;
    }

    /**
     * Lets a stack with ability 2 cast its type's spell on a random living stack of its own side.
     * The cast goes into turnState phase 3, and updateTurn resolves it later. Returns false when
     * the ability is missing or its use is exhausted.
     */
    public static boolean tryStartSkill() {
        if (allUnits[current].hasAbility(2)) {
            int state;
            // skillState keeps a use count in its low 2 bits and a used-this-turn mark in bit 2; a
            // cast needs fewer than 2 uses and no mark. selectNextUnit clears the mark.
            if (((state = allUnits[current].skillState) & 3) < 2 && state >> 2 != 1) {
                int type = allUnits[current].type;
                int spell = 1;
                if (type == 7) {
                    spell = 15;
                } else if (type == 16) {
                    spell = 12;
                } else if (type == 18) {
                    spell = 18;
                }
                byte[] candidates = new byte[allUnits.length];
                int count = 0;
                for (int i = 0; i < allUnits.length; i++) {
                    if (((Actor) allUnits[i]).alive && ((Actor) allUnits[i]).isPlayer == ((Actor) allUnits[current]).isPlayer) {
                        candidates[count++] = (byte) i;
                    }
                }
                // The cursor is moved onto the chosen ally so that findTargets aims there.
                byte chosen = candidates[GameScreen.random(count - 1)];
                GameScreen.cursorX = allUnits[chosen].col;
                GameScreen.cursorY = allUnits[chosen].row;
                // Source 2 is used from phase 0 and source 3 otherwise; neither spends mana or
                // scroll charges. For example, spell 15 from phase 0 packs to 3 + (2 << 4) + (15
                // << 8) = 3875.
                turnState = 3 | (turnState == 0 ? 2 : 3) << 4 | spell << 8;
                GameScreen.pathCells = findTargets(spell);
                turnStartTick = GameScreen.frameCount;
                busy = true;
                // For example, state 0 becomes 5: one use counted, plus the this-turn mark.
                allUnits[current].skillState = (state & 3) + 1 | 4;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * AI target choice for the acting stack. It scores every living opposing stack that has no
     * status 1 and is not listed in skipped, then orders a move or shot at the best one. If that
     * order starts nothing, it recurses with the target added to skipped, until no target scores
     * above 0.
     */
    public static boolean chooseNextAction(short[] skipped) {
        int best = -1;
        int bestScore = 0;
        Combatant unit = allUnits[current];
        int range = unit.moveRange;
        int shootRange = unit.shootRange;
        boolean canShoot = hasOnlyFriends(unit);
        for (int i = 0; i < allUnits.length; i++) {
            if ((skipped == null || GameScreen.indexOf(i, skipped) == -1) && allUnits[i].findStatus(1) == -1
                    && ((Actor) allUnits[i]).alive && ((Actor) allUnits[i]).isPlayer != ((Actor) unit).isPlayer) {
                int score;
                // Shooters score by maximum ranged damage, halved (mode 3) when out of range.
                // Others score by maximum melee damage plus 1000 when the target is within move
                // range, so reachable targets always beat unreachable ones.
                if (shootRange > 1 && canShoot) {
                    score = computeDamage(unit, allUnits[i], tileRange(allUnits[i].col, allUnits[i].row) <= shootRange ? 2 : 3, 1);
                } else {
                    score = computeDamage(unit, allUnits[i], 0, 1);
                    if (tileRange(allUnits[i].col, allUnits[i].row) <= range) {
                        score += 1000;
                    }
                }
                // A strict comparison keeps the first of equal scores, and a target scoring 0 is
                // never chosen because bestScore starts at 0.
                if (score > bestScore) {
                    bestScore = score;
                    best = i;
                }
            }
        }
        if (best != -1) {
            // busy records whether the order started, so a failed order leaves the battle free for
            // the next attempt.
            if (busy = moveUnitTo(allUnits[best].col, allUnits[best].row)) {
                return true;
            }
            short[] next;
            if (skipped == null) {
                next = new short[] {(short) best};
            } else {
                next = GameScreen.spliceShorts(skipped, new short[] {(short) best}, skipped.length, 0, 1);
            }
            return chooseNextAction(next);
        }
        return false;
    }

    /**
     * The stream gives a type count followed by 13 shorts per type. A read error leaves the table
     * partly filled, or null if the count itself failed.
     */
    public static void loadUnitTable(DataInputStream stream) {
        try {
            unitData = new short[stream.readShort() * 13];
            for (int i = 0; i < unitData.length; i++) {
                unitData[i] = stream.readShort();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Low 13 bits of a field, 0 to 8191; buildUnitRecord uses field 0 this way.
     */
    public static int getUnitValue(int type, int field) {
        return unitData[type * 13 + field] & 0x1fff;
    }

    /**
     * Top 3 bits by arithmetic shift, so they come out signed: a field of 0xA005 is the short
     * -24571, and it yields -3, not 5.
     */
    public static int getUnitFlag(int type, int field) {
        return unitData[type * 13 + field] >> 13;
    }

    public static int getUnitSprite(int type) {
        return unitData[type * 13 + 4];
    }

    /**
     * High byte of field 5, 0 to 255; battles divide strength by it and rewards multiply by it.
     */
    public static int getUnitCost(int type) {
        return unitData[type * 13 + 5] >> 8 & 0xff;
    }

    /**
     * High byte of field 6, kept signed; the low byte of the same field is stat 0 in getUnitStats.
     */
    public static short getUnitRange(int type) {
        return (short) (unitData[type * 13 + 6] >> 8);
    }

    /**
     * Low nibble of field 5; the attack type uses bits 4 to 7 of the same field.
     */
    public static int getUnitMoveType(int type) {
        return (short) (unitData[type * 13 + 5] & 0xf);
    }

    public static int getUnitAttackType(int type) {
        return (short) (unitData[type * 13 + 5] >> 4 & 0xf);
    }

    /**
     * Tier comes from the two lowest bits of field 10, which land at bits 16 and 17 of the
     * combined value. Bit 17 wins: field 10 = 3 gives 2, and 1 gives 1.
     */
    public static int getUnitTier(int type) {
        int bits = unitData[type * 13 + 10] << 16 | unitData[type * 13 + 11] & 0xffff;
        int tier = 0;
        if ((bits & 0x10000) > 0) {
            tier = 1;
        }
        if ((bits & 0x20000) > 0) {
            tier = 2;
        }
        return tier;
    }

    /**
     * Bits 4 to 7 of field 8; the low nibble of the same field is getUnitMoves.
     */
    public static int getUnitSize(int type) {
        return (unitData[type * 13 + 8] & 0xf0) >> 4;
    }

    /**
     * Six stats in order: low bytes of fields 6 and 7, the signed high bytes of fields 7 and 8,
     * field 9 shifted right 7, and the low byte of field 9 doubled. For example, field 9 = 0x0105
     * gives 2 and 10.
     */
    public static short[] getUnitStats(int type) {
        return new short[] {
            (short) (unitData[type * 13 + 6] & 0xff),
            (short) (unitData[type * 13 + 7] & 0xff),
            (short) (unitData[type * 13 + 7] >> 8),
            (short) (unitData[type * 13 + 8] >> 8),
            (short) (unitData[type * 13 + 9] >> 7),
            (short) ((unitData[type * 13 + 9] & 0xff) << 1)
        };
    }

    /**
     * Field 10 gives the high half and field 11 the low half of a 32-bit mask; the result lists
     * the set bit positions in ascending order. For example, fields 0 and 0x0005 give {0, 2}, and
     * no set bits give null.
     */
    public static byte[] getUnitAbilities(int id) {
        int bits = (unitData[id * 13 + 10] & 0xffff) << 16 | unitData[id * 13 + 11] & 0xffff;
        byte[] abilities = new byte[32];
        int count = 0;
        for (int i = 0; i < 32; i++) {
            if ((bits >> i & 1) == 1) {
                abilities[count] = (byte) i;
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        return GameScreen.truncate(abilities, count);
    }

    private static int getUnitMissile(int type) {
        return unitData[type * 13 + 12];
    }

    public static int getUnitMoves(int type) {
        return unitData[type * 13 + 8] & 0xf;
    }

    public static int getUnitCount() {
        return unitData.length / 13;
    }

    /**
     * One battle step, called per frame. It resolves a ready cast, passes a pending turn, updates
     * every stack, handles cursor feedback for a human turn, and checks whether one side is gone.
     * In that case it settles rewards and loot and leaves the battle.
     */
    public static void updateTurn(boolean fastForward) {
        if (autoPlay) {
            GameScreen.pause(200);
        }
        // With autoPlay, a fast-forward call runs plain steps back to back while screenState stays
        // -1, as it does until the battle ends. A pending redraw makes it return first so the
        // frame can be painted.
        if (autoPlay && fastForward) {
            if (GameScreen.dirty) {
                return;
            }
            while (GameScreen.screenState == -1) {
                updateTurn(false);
            }
            return;
        }
        // A cast in phase 3 resolves once abs(frame difference) / 2 reaches 4, or at once under
        // autoPlay or for spells of tier 6.
        if ((turnState & 0xf) == 3) {
            int spell = turnState >> 8;
            if (GameScreen.abs(GameScreen.frameCount - turnStartTick) / 2 >= 4 || autoPlay || GameState.getSpellTier(spell) == 6) {
                // Skill and scroll casts (source above 0) use a fixed power of 5; mana casts use
                // the hero's wisdom.
                int power = (turnState >> 4 & 0xf) > 0 ? 5 : GameState.getWisdom();
                // Spell 7 summons type 20 on a random free tile; retries continue until findUnitAt
                // reports the tile empty.
                if (spell == 7) {
                    int col;
                    int row;
                    do {
                        col = GameScreen.random(6);
                        row = GameScreen.random(6);
                    } while (GameState.findUnitAt(allUnits, col, row) != -1);
                    // Count is power * 100 divided by the type cost, rounded up: power 5 and cost
                    // 30 give (500 + 29) / 30 = 17.
                    Combatant summoned = new Combatant(20, (100 * power + getUnitCost(20) - 1) / getUnitCost(20), 0, col, row,
                            new int[] {GameState.getPower(), GameState.getDefense(), GameState.getPower(), GameState.getDefense(), 0, 0},
                            false, -1);
                    // allUnits is replaced by a copy one longer with the summon at the end, so
                    // existing indices, current included, stay valid.
                    Combatant[] grown = new Combatant[allUnits.length + 1];
                    System.arraycopy(allUnits, 0, grown, 0, allUnits.length);
                    System.arraycopy(new Combatant[] {summoned}, 0, grown, allUnits.length, 1);
                    allUnits = grown;
                } else if (spell == 24) {
                    GameState.refillMana();
                } else {
                    // Every cell in pathCells (from findTargets) that holds a stack is affected.
                    // Spell kinds 5 and 6 skip stacks of the caster's own side.
                    for (int i = 0; i < GameScreen.pathCells.length / 2; i++) {
                        int target;
                        int kind;
                        if ((target = GameState.findUnitAt(allUnits, GameScreen.pathCells[i * 2], GameScreen.pathCells[i * 2 + 1])) != -1
                                && ((kind = GameState.getSpellKind(spell)) != 5 && kind != 6
                                || ((Actor) allUnits[target]).isPlayer != ((Actor) allUnits[current]).isPlayer)) {
                            // Scale links power to strength: a positive scale multiplies amounts
                            // by power / scale, and a negative one multiplies durations by power /
                            // -scale. For example, power 6 with scale 3 doubles amounts, and scale
                            // -2 triples durations.
                            int scale = GameState.getSpellScale(spell);
                            int attackBonus = GameState.getSpellAttack(spell);
                            int defenseBonus = GameState.getSpellDefense(spell);
                            int speedBonus = GameState.getSpellSpeed(spell);
                            int duration = GameState.getSpellDuration(spell);
                            int statusChance = GameState.getSpellStun(spell);
                            int heal = GameState.getSpellHeal(spell);
                            // Buffs are added as given to the caster's side and negated for the
                            // other side, so one spell table entry serves as both blessing and
                            // curse.
                            int sign = ((Actor) allUnits[target]).isPlayer == ((Actor) allUnits[current]).isPlayer ? 1 : -1;
                            if (attackBonus != 0) {
                                allUnits[target].addBuff(3, duration * (scale < 0 ? power / -scale : 1), attackBonus * (scale > 0 ? power / scale : 1) * sign);
                            }
                            if (defenseBonus != 0) {
                                allUnits[target].addBuff(4, duration * (scale < 0 ? power / -scale : 1), defenseBonus * (scale > 0 ? power / scale : 1) * sign);
                            }
                            if (speedBonus != 0) {
                                allUnits[target].addBuff(5, duration * (scale < 0 ? power / -scale : 1), speedBonus * (scale > 0 ? power / scale : 1) * sign);
                            }
                            // Any status value of 0 or more gives the target status 0 for 2 when
                            // random(1) is 0.
                            if (statusChance >= 0 && GameScreen.random(1) == 0) {
                                allUnits[target].addStatus(0, 2);
                            }
                            // Spell 6 is left to its own case below. For other spells, heal points
                            // damage opposing stacks and heal friendly ones; for example, heal 10
                            // at scale 2 and power 6 is 30.
                            if (heal > 0 && spell != 6) {
                                int amount = heal * (scale > 0 ? power / scale : 1);
                                // On opponents, ability 13 raises spells 2 and 8 by half (30
                                // becomes 45), ability 12 cancels spells 9, 11 and 17, and ability
                                // 11 cancels spell 19. The number shown is what changeHealth
                                // reports.
                                if (((Actor) allUnits[target]).isPlayer != ((Actor) allUnits[current]).isPlayer) {
                                    if ((spell == 2 || spell == 8) && allUnits[target].hasAbility(13)) {
                                        amount += amount / 2;
                                    } else if ((spell == 9 || spell == 11 || spell == 17) && allUnits[target].hasAbility(12)) {
                                        amount = 0;
                                    } else if (spell == 19 && allUnits[target].hasAbility(11)) {
                                        amount = 0;
                                    }
                                    allUnits[target].setAction(3, GameScreen.frameCount);
                                    int dealt = allUnits[target].changeHealth(-amount);
                                    addEffect(allUnits[target].screenX, allUnits[target].screenY, ((Actor) allUnits[target]).isPlayer ? 1 : 0, -dealt);
                                } else {
                                    int healed = allUnits[target].changeHealth(amount);
                                    addEffect(allUnits[target].screenX, allUnits[target].screenY, ((Actor) allUnits[target]).isPlayer ? 1 : 0, healed);
                                }
                            }
                            // Per-spell extras, applied after the generic buffs and healing.
                            switch (spell) {
                                case 1:
                                    allUnits[target].addBuff(6, duration, allUnits[target].maxDamage - allUnits[target].minDamage);
                                    break;
                                // These spells cure. Spell 23 also burns a type-20 target for 20 *
                                // power, the type spell 7 summons.
                                case 3:
                                case 12:
                                case 21:
                                case 23:
                                    allUnits[target].cure();
                                    if (spell == 23 && allUnits[target].type == 20) {
                                        allUnits[target].setAction(3, GameScreen.frameCount);
                                        int dealt = allUnits[target].changeHealth(-20 * power);
                                        addEffect(allUnits[target].screenX, allUnits[target].screenY, ((Actor) allUnits[target]).isPlayer ? 1 : 0, -dealt);
                                    }
                                    break;
                                // Restores lost members. For example, cost 10, startCount 20 and
                                // totalHealth 150 plus 25 gives 175, so count becomes (175 + 9) /
                                // 10 = 18; health never passes cost * startCount.
                                case 6: {
                                    int cost = getUnitCost(allUnits[target].type);
                                    allUnits[target].totalHealth = GameScreen.min(allUnits[target].totalHealth + heal * power / scale,
                                            cost * allUnits[target].startCount);
                                    allUnits[target].count = (allUnits[target].totalHealth + cost - 1) / cost;
                                    break;
                                }
                                // Buff 9 amount is -5 * power / scale; for example, power 6 at
                                // scale 3 gives -10.
                                case 10:
                                    allUnits[target].addBuff(9, duration, -5 * power / scale);
                                    break;
                                // Buff 8 lasts duration * power / -scale turns and carries the raw
                                // heal value, so this spell needs a negative scale.
                                case 13:
                                    allUnits[target].addBuff(8, duration * power / -scale, heal);
                                    break;
                                case 20:
                                    allUnits[target].addBuff(7, duration, 0);
                                    break;
                                case 22:
                                    allUnits[target].addBuff(10, duration, 0);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // The field is redrawn after effects so markers and distances match new positions
                // and any summon.
                redrawField();
                GameScreen.dirty = true;
                busy = false;
                int source;
                // Source 0 pays the spell's mana cost. Source 1 uses one charge from each scroll
                // slot holding the spell, and a slot with one charge left is removed. Sources 2
                // and 3 cost nothing.
                if ((source = turnState >> 4 & 0xf) == 0) {
                    GameState.addStats(0, 0, 0, 0, -GameState.getSpellCost(spell), 0);
                } else if (source == 1) {
                    for (int i = 0; i < GameState.getStat(2); i++) {
                        if (GameState.getInventoryCount(2, i) == spell) {
                            int charges;
                            if ((charges = GameState.getInventoryValue(2, i)) > 1) {
                                GameState.setInventoryValue(2, i, charges - 1);
                            } else {
                                GameState.removeInventory(2, i);
                            }
                        }
                    }
                }
                // Sources 0 to 2 return to phase 0; source 3 goes back to phase 1.
                if (source < 3) {
                    turnState = 0;
                } else {
                    turnState = 1;
                }
            }
        }
        // Passing the turn here, after a hit set the flag, lets the hit's animations start before
        // the next stack is selected.
        if (nextUnitPending) {
            nextUnitPending = false;
            selectNextUnit();
        }
        for (int i = 0; i < allUnits.length; i++) {
            allUnits[i].update();
        }
        // Cursor feedback runs only on a human turn while the acting stack stands still; a move or
        // autoPlay clears the held key instead, so input does not queue up.
        if (!((Actor) allUnits[current]).moving && !autoPlay) {
            if (!busy && (moveCursor() || GameScreen.dirty)) {
                showUnitInfo();
                int distance = tileRange(GameScreen.cursorX, GameScreen.cursorY);
                int target = GameState.findUnitAt(allUnits, GameScreen.cursorX, GameScreen.cursorY);
                // Cursor icons: 1 for out of reach or the acting stack's own tile, 0 for a
                // reachable empty tile, 2 for a reachable occupied tile, 4 for a target in
                // shooting range and 6 for one beyond it. Phase 2 forces icon 5. drawCursor shows
                // image 10 + icon, and handleTap ignores icon 1.
                int cursor = 1;
                if (distance > 0) {
                    int shootRange;
                    if ((shootRange = allUnits[current].shootRange) > 1 && hasOnlyFriends(allUnits[current]) && target != -1) {
                        if (distance <= shootRange) {
                            cursor = 4;
                        } else {
                            cursor = 6;
                        }
                    }
                    if (cursor == 1 && distance <= allUnits[current].moveRange) {
                        cursor = target != -1 ? 2 : 0;
                    }
                }
                GameScreen.overlayData[0] = (short) ((turnState & 0xf) == 2 ? 5 : cursor);
                // Bit 1 is set in phases 2 and 3, so the affected cells follow the cursor while a
                // spell is aimed.
                if ((turnState & 2) == 2) {
                    GameScreen.pathCells = findTargets(turnState >> 8);
                }
            }
        } else {
            GameScreen.heldKey = 0;
        }
        // A stack still playing its death animation keeps its side alive, so the result waits for
        // the animation to end.
        boolean enemiesDefeated = true;
        boolean playersDefeated = true;
        for (int i = 0; i < allUnits.length; i++) {
            if (((Actor) allUnits[i]).alive || allUnits[i].dyingTimer != 0) {
                if (((Actor) allUnits[i]).isPlayer) {
                    playersDefeated = false;
                } else {
                    enemiesDefeated = false;
                }
            }
        }
        // settleBattle(false) writes survivors back and builds the loss summary; a victory also
        // appends the reward.
        if (playersDefeated || enemiesDefeated) {
            GameScreen.pause(500);
            busy = true;
            int reward = settleBattle(false);
            if (enemiesDefeated && reward > 0) {
                GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, 489, (byte) -1);
                GameScreen.messageText = GameScreen.spliceBytes(GameScreen.messageText, GameScreen.encode("" + reward),
                        GameScreen.messageText.length, 1, 0);
            }
            if (playersDefeated) {
                GameState.loaded = false;
                GameScreen.screenState = 16;
            } else {
                // Loot roll: 15 in 100, plus 20 with flag 4. A second roll above 50 asks for cost
                // tier 1, above 15 tier 2, else tier 3, and random visible records from skipCount
                // are drawn until one has that cost.
                if (GameScreen.random(100) < 15 + (GameState.isFlagSet(4) ? 20 : 0)) {
                    int roll;
                    int tier = (roll = GameScreen.random(100)) > 50 ? 1 : roll > 15 ? 2 : 3;
                    int record;
                    while (GameState.getRecordCost(record = GameState.skipCount + GameScreen.random(GameState.getVisibleCount() - 1)) != tier) {
                    }
                    // queuedItem keeps the record id in its low byte and findRecordTier - 1 in its
                    // high byte.
                    GameState.queuedItem = (short) record;
                    GameState.queuedItem |= (GameState.findRecordTier(GameState.queuedItem) - 1 & 0xff) << 8;
                } else if (GameScreen.random(100) > 80) {
                    GameState.queuedItem = (short) (GameState.getSpellCount() - 1);
                    GameState.queuedItem |= 0x4000;
                }
                int encounterId;
                // Encounters with id 44 or above, or -100 or below, leave the world after a win;
                // other ids stay.
                if ((encounterId = encounter.id) >= 44 || encounterId <= -100) {
                    GameState.removeUnit(encounter);
                }
                // For example, a reward of 300 with saveVersion 1 and no flags gives 360 progress
                // and 300 - 1 * 20 = 280 gold.
                GameState.progress += reward * 6 / 5 + (GameState.isFlagSet(18) ? reward / 5 : 0);
                GameState.gold += reward + (GameState.isFlagSet(3) ? reward / 10 : 0) - GameState.saveVersion * (reward / 15);
                GameScreen.screenState = 15;
            }
            // Clearing allUnits marks that no battle is running; paint and tileStatus dereference
            // it.
            GameScreen.lastActionTime = 0L;
            GameScreen.pathCells = null;
            allUnits = null;
            Sound.stop();
        }
    }

    /**
     * Applies losses after a battle or a retreat. Player stacks with an army slot write their
     * survivors back or lose the slot, and every other counted stack adds to the reward. Both
     * sides' losses are merged by type into messageText, and the method returns the reward.
     */
    public static int settleBattle(boolean retreat) {
        int reward = 0;
        byte[] playerLosses = new byte[2 * allUnits.length];
        byte[] enemyLosses = new byte[2 * allUnits.length];
        int playerCount = 0;
        int enemyCount = 0;
        // Stacks are ordered by their slot values with sortUnits, then walked from the end, so
        // each removal only shifts slots above the current stack.
        int[] slots = new int[allUnits.length];
        for (int i = 0; i < allUnits.length; i++) {
            slots[i] = allUnits[i].slot;
        }
        GameScreen.sortUnits(allUnits, slots);
        for (int i = allUnits.length - 1; i >= 0; i--) {
            if (allUnits[i].counted && (allUnits[i].startCount - allUnits[i].count > 0 || retreat)) {
                if (((Actor) allUnits[i]).isPlayer && allUnits[i].slot >= 0) {
                    int survivors;
                    // Survivors are the living count, or half of it on retreat (9 becomes 4). With
                    // none left, the slot is removed unless flag 0 would return at least one
                    // member.
                    if ((survivors = allUnits[i].count > 0 ? retreat ? allUnits[i].count / 2 : allUnits[i].count : 0) <= 0
                            && (!GameState.isFlagSet(0) || (allUnits[i].startCount - survivors) / 5 <= 0)) {
                        int slot = allUnits[i].slot;
                        GameState.removeInventory(0, slot);
                        for (int k = 0; k < allUnits.length; k++) {
                            if (allUnits[k].slot > slot) {
                                allUnits[k].slot--;
                            }
                        }
                    } else {
                        // Flag 0 returns a fifth of the losses. For example, startCount 20 with 5
                        // survivors becomes 5 + 3 = 8, and a wiped stack of 12 comes back as 2.
                        survivors += GameState.isFlagSet(0) ? (allUnits[i].startCount - survivors) / 5 : 0;
                        GameState.setInventoryValue(0, allUnits[i].slot, survivors);
                    }
                    // Losses are stored as type and count byte pairs after any returned members
                    // are added back.
                    playerLosses[playerCount * 2] = (byte) allUnits[i].type;
                    playerLosses[playerCount * 2 + 1] = (byte) (allUnits[i].startCount - survivors);
                    playerCount++;
                } else {
                    // This branch takes enemy stacks and any counted stack without an army slot
                    // (slot below 0).
                    enemyLosses[enemyCount * 2] = (byte) allUnits[i].type;
                    enemyLosses[enemyCount * 2 + 1] = (byte) (allUnits[i].startCount - allUnits[i].count);
                    enemyCount++;
                    // For example, 10 members of cost 30 with 4 moves add 10 * 30 * 4 / 6 = 200.
                    reward += allUnits[i].startCount * getUnitCost(allUnits[i].type) * getUnitMoves(allUnits[i].type) / 6;
                }
            }
        }
        // Merge pass: each pair absorbs the counts of later pairs of the same type, and those
        // pairs are zeroed. Only pairs with a nonzero total are copied, so duplicates collapse
        // into the first occurrence.
        byte[] mergedPlayer = new byte[playerLosses.length];
        byte[] mergedEnemy = new byte[enemyLosses.length];
        int playerKinds = 0;
        for (int i = 0; i < playerLosses.length / 2 - 1; i++) {
            for (int k = i + 1; k < playerLosses.length / 2; k++) {
                if (playerLosses[i * 2] == playerLosses[k * 2]) {
                    playerLosses[i * 2 + 1] += playerLosses[k * 2 + 1];
                    playerLosses[k * 2 + 1] = 0;
                }
            }
            if (playerLosses[i * 2 + 1] != 0) {
                mergedPlayer[playerKinds * 2] = playerLosses[i * 2];
                mergedPlayer[playerKinds * 2 + 1] = playerLosses[i * 2 + 1];
                playerKinds++;
            }
        }
        int enemyKinds = 0;
        for (int i = 0; i < enemyLosses.length / 2 - 1; i++) {
            for (int k = i + 1; k < enemyLosses.length / 2; k++) {
                if (enemyLosses[i * 2] == enemyLosses[k * 2]) {
                    enemyLosses[i * 2 + 1] += enemyLosses[k * 2 + 1];
                    enemyLosses[k * 2 + 1] = 0;
                }
            }
            if (enemyLosses[i * 2 + 1] != 0) {
                mergedEnemy[enemyKinds * 2] = enemyLosses[i * 2];
                mergedEnemy[enemyKinds * 2 + 1] = enemyLosses[i * 2 + 1];
                enemyKinds++;
            }
        }
        // With no kinds, the unmerged arrays stay as they are, and the text below does not read
        // them.
        if (playerKinds > 0) {
            playerLosses = GameScreen.truncate(mergedPlayer, playerKinds * 2);
        }
        if (enemyKinds > 0) {
            enemyLosses = GameScreen.truncate(mergedEnemy, enemyKinds * 2);
        }
        // Text 487 opens the summary. Player losses, or text 71 when there are none, come before
        // text 488 and the enemy losses. Each line is the type's name text, text 471, then the
        // count.
        GameScreen.messageText = GameScreen.getText(487);
        if (playerKinds > 0) {
            GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, -1, (byte) -2);
            for (int i = 0; i < playerLosses.length / 2; i++) {
                GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, getUnitSprite(playerLosses[i * 2]), (byte) -1);
                GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, 471, (byte) -1);
                GameScreen.messageText = GameScreen.spliceBytes(GameScreen.messageText, GameScreen.encode("" + playerLosses[i * 2 + 1]),
                        GameScreen.messageText.length, 1, 0);
                GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, -1, (byte) -2);
            }
        } else {
            GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, 71, (byte) -2);
        }
        if (enemyKinds > 0) {
            GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, 488, (byte) -2);
            for (int i = 0; i < enemyLosses.length / 2; i++) {
                GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, getUnitSprite(enemyLosses[i * 2]), (byte) -1);
                GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, 471, (byte) -1);
                GameScreen.messageText = GameScreen.spliceBytes(GameScreen.messageText, GameScreen.encode("" + enemyLosses[i * 2 + 1]),
                        GameScreen.messageText.length, 1, 0);
                // No separator follows the last enemy line.
                if (i < enemyLosses.length / 2 - 1) {
                    GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, -1, (byte) -2);
                }
            }
        }
        return reward;
    }

    /**
     * Moves the cursor one tile with held key 2, 5, 1 or 6 (left, right, up, down), within columns
     * and rows 0 to 6. Nothing moves until 500 ms after lastActionTime, and only a fresh press
     * restamps the time. Returns true only when the cursor actually moved.
     */
    private static boolean moveCursor() {
        if (GameScreen.heldKey != 0 && System.currentTimeMillis() - GameScreen.lastActionTime >= 500L) {
            if (GameScreen.keyJustPressed) {
                GameScreen.lastActionTime = System.currentTimeMillis();
                GameScreen.keyJustPressed = false;
            }
            if (GameScreen.heldKey == 2 && GameScreen.cursorX > 0) {
                GameScreen.cursorX--;
            } else if (GameScreen.heldKey == 5 && GameScreen.cursorX < 6) {
                GameScreen.cursorX++;
            } else if (GameScreen.heldKey == 1 && GameScreen.cursorY > 0) {
                GameScreen.cursorY--;
            } else {
                if (GameScreen.heldKey != 6 || GameScreen.cursorY >= 6) {
                    return false;
                }
                GameScreen.cursorY++;
            }
            return true;
        }
        return false;
    }

    /**
     * Fills messageText for the stack under the cursor. An opponent in reach shows a min and max
     * damage preview; any other stack shows its melee and ranged attack and defense. Stamping
     * lastActionTime keeps the text on screen for 1500 ms in drawMessage.
     */
    private static void showUnitInfo() {
        int index;
        if ((index = GameState.findUnitAt(allUnits, GameScreen.cursorX, GameScreen.cursorY)) != -1) {
            GameScreen.lastActionTime = System.currentTimeMillis();
            Combatant target = allUnits[index];
            Combatant attacker = allUnits[current];
            if (((Actor) target).isPlayer != ((Actor) attacker).isPlayer) {
                int shootRange = attacker.shootRange;
                int range = attacker.moveRange;
                int distance = tileRange(GameScreen.cursorX, GameScreen.cursorY);
                // Melee preview (mode 0) needs the target within move range, and -1 means no
                // preview. A free shooter always previews, with mode 2 in range and mode 3 beyond
                // it.
                int mode = range >= distance ? 0 : -1;
                if (shootRange > 1 && hasOnlyFriends(attacker)) {
                    mode = shootRange >= distance ? 2 : 3;
                }
                if (mode != -1) {
                    GameScreen.messageText = GameScreen.appendText(GameScreen.encode("" + computeDamage(attacker, target, mode, 0)), 471, (byte) 0);
                    GameScreen.messageText = GameScreen.appendBytes(GameScreen.messageText,
                            GameScreen.encode("" + computeDamage(attacker, target, mode, 1)), (byte) 0);
                    return;
                }
            }
            GameScreen.messageText = GameScreen.appendBytes(GameScreen.getText(81), GameScreen.encode("" + target.meleeAttack), (byte) 0);
            GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, 579, (byte) 0);
            GameScreen.messageText = GameScreen.appendBytes(GameScreen.messageText, GameScreen.encode("" + target.meleeDefense), (byte) 0);
            GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, 82, (byte) 0);
            GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, 81, (byte) 0);
            GameScreen.messageText = GameScreen.appendBytes(GameScreen.messageText, GameScreen.encode("" + target.rangedAttack), (byte) 0);
            GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, 579, (byte) 0);
            GameScreen.messageText = GameScreen.appendBytes(GameScreen.messageText, GameScreen.encode("" + target.rangedDefense), (byte) 0);
            GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, 82, (byte) 0);
        }
    }

    /**
     * Collects the allUnits indices of stacks on tiles given by neighborOffsets for the row, up to
     * 20; returns null when there are none.
     */
    private static byte[] findNeighbors(int col, int row) {
        byte[] found = new byte[20];
        int count = 0;
        byte[] offsets = GameScreen.neighborOffsets(row, 1);
        for (int i = 0; i < offsets.length / 2; i++) {
            int index;
            if ((index = GameState.findUnitAt(allUnits, col + offsets[i * 2], row + offsets[i * 2 + 1])) != -1) {
                found[count++] = (byte) index;
            }
        }
        if (count > 0) {
            return GameScreen.truncate(found, count);
        }
        return null;
    }

    /**
     * A stack counts as free to shoot only when none of its neighbours belong to the other side.
     */
    private static boolean hasOnlyFriends(Combatant unit) {
        byte[] neighbors;
        if ((neighbors = findNeighbors(unit.col, unit.row)) != null) {
            for (int i = 0; i < neighbors.length; i++) {
                if (((Actor) unit).isPlayer != ((Actor) allUnits[neighbors[i]]).isPlayer) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The message stays up for 1500 ms after lastActionTime; after that it is cleared only during
     * battle play (screenState -1), so other screens keep their text.
     */
    private static void drawMessage(Graphics graphics, int[] clip) {
        if (GameScreen.messageText != null) {
            if (System.currentTimeMillis() - GameScreen.lastActionTime < 1500L) {
                GameScreen.drawTextBox(graphics, GameScreen.messageText, GameScreen.layout, 1, clip, 0);
                return;
            }
            if (GameScreen.screenState == -1) {
                GameScreen.messageText = null;
            }
        }
    }

    /**
     * overlayData[0] is the cursor icon, followed by 5-short records of x, y, time left, side and
     * value. Each paint lifts the number 2 px per frame, 15 frames in all. For example, time 15
     * draws at y and time 5 at y - 20.
     */
    private static void drawEffects(Graphics graphics, int[] clip) {
        if (GameScreen.overlayData != null && GameScreen.screenState == -1) {
            for (int i = 0; i < GameScreen.overlayData.length / 5; i++) {
                short x = GameScreen.overlayData[1 + i * 5];
                short y = GameScreen.overlayData[1 + i * 5 + 1];
                short ttl = GameScreen.overlayData[1 + i * 5 + 2];
                short side = GameScreen.overlayData[1 + i * 5 + 3];
                short value = GameScreen.overlayData[1 + i * 5 + 4];
                GameScreen.drawText(graphics, GameScreen.encode("" + value), x, y - 2 * (15 - ttl), 5, clip, side);
                // An expired record is spliced out, and i steps back so the record that moved into
                // its place is drawn this frame too.
                if (ttl - 1 == 0) {
                    GameScreen.overlayData = GameScreen.spliceShorts(GameScreen.overlayData, new short[0], 1 + i * 5, 1, 5);
                    i--;
                } else {
                    GameScreen.overlayData[1 + i * 5 + 2]--;
                }
            }
        }
    }

    /**
     * Adds a floating number half a tile right of the given point with 15 frames to live. A
     * missing overlay first gets a one-short header, the slot drawCursor reads as the icon.
     */
    public static void addEffect(int x, int y, int side, int value) {
        if (GameScreen.overlayData == null) {
            GameScreen.overlayData = new short[] {0};
        }
        GameScreen.overlayData = GameScreen.spliceShorts(GameScreen.overlayData,
                new short[] {(short) (x + hexWidth / 2), (short) y, 15, (short) side, (short) value},
                GameScreen.overlayData.length, 0, 1);
    }

    /**
     * Draws one battle frame: units alive or dying, the cursor on a human turn while the acting
     * stack stands still, spell markers in phases above 1, then the message, the floating numbers
     * and the frame sprite 41.
     */
    public static void paint(Graphics graphics) {
        if (autoPlay) {
            GameScreen.drawWaitScreen(graphics);
            GameScreen.dirty = false;
            return;
        }
        GameScreen.drawBattlefield(graphics, GameScreen.viewClip);
        if (allUnits != null) {
            for (int i = 0; i < allUnits.length; i++) {
                if (((Actor) allUnits[i]).alive || allUnits[i].dyingTimer != 0) {
                    // Units are drawn from half a hex right and two thirds of a hex down from the
                    // grid origin: 8 and 12 px for 16 by 19 tiles.
                    allUnits[i].draw(graphics, GameScreen.gridOffsetX + hexWidth / 2, GameScreen.gridOffsetY + 2 * hexHeight / 3,
                            GameScreen.viewClip);
                }
            }
            if (!((Actor) allUnits[current]).moving && ((Actor) allUnits[current]).isPlayer) {
                drawCursor(graphics);
            }
        }
        // Phase 2 shows only the target cells; the animated effect sprites appear once the cast is
        // in phase 3.
        if ((turnState & 0xf) > 1) {
            drawUnitMarkers(graphics, turnState >> 8, (turnState & 0xf) != 2, GameScreen.viewClip);
        }
        drawMessage(graphics, GameScreen.viewClip);
        drawEffects(graphics, GameScreen.viewClip);
        // A pending redraw paints the frame over the full screen with caption 502, then clears the
        // flag; otherwise only the view area is repainted.
        if (GameScreen.dirty) {
            GameScreen.drawSprite(graphics, 41, 0, 0, false, GameScreen.fullClip);
            GameScreen.drawCaption(graphics, 502, -1, -1);
            GameScreen.dirty = false;
        } else {
            GameScreen.drawSprite(graphics, 41, 0, 0, false, GameScreen.viewClip);
        }
        // The left soft key is hidden (-1) while turnState is 0.
        GameScreen.drawSoftKeys(graphics, turnState == 0 ? -1 : 23, 22);
    }

    /**
     * Draws the cursor on its tile: label 1 as the frame, and cursor image 10 + overlayData[0]
     * centred in the hex.
     */
    private static void drawCursor(Graphics graphics) {
        int x = tileX(GameScreen.cursorX, GameScreen.cursorY) + GameScreen.gridOffsetX;
        int y = tileY(GameScreen.cursorY) + GameScreen.gridOffsetY;
        drawLabel(graphics, x, y, 1, GameScreen.viewClip);
        GameScreen.drawImage(graphics, 10 + GameScreen.overlayData[0], x + hexWidth / 2, y + hexHeight / 2, 3, GameScreen.viewClip, false);
    }

    /**
     * For example, column 2 on row 1 gives 3 + 32 + 8 = 43.
     */
    public static int tileX(int col, int row) {
        return 3 + col * hexWidth + (row % 2 != 0 ? hexWidth / 2 : 0);
    }

    /**
     * For example, row 0 sits at 13 and row 3 at 52 with hexHeight 19.
     */
    public static int tileY(int row) {
        return 0 + (row + 1) * (hexHeight / 2 + hexHeight / 4);
    }

    /**
     * Label images start at 25: kind 0 is the grid outline, 1 the cursor frame, 2 a move marker
     * and 3 a shoot or target marker.
     */
    private static void drawLabel(Graphics graphics, int x, int y, int kind, int[] clip) {
        GameScreen.drawImage(graphics, 25 + kind, x, y, 0, clip, false);
    }

    /**
     * Confirms a tap. In phase 2 it checks the aimed spell and moves to phase 3. Otherwise it
     * orders the acting human stack to the cursor unless busy or the cursor shows icon 1.
     */
    public static void handleTap() {
        if ((turnState & 0xf) == 2) {
            int kind = GameState.getSpellKind(turnState >> 8);
            int target;
            // Spell kinds 0 and 1 need a stack under the cursor: kind 0 one of the caster's side,
            // kind 1 one of the other side. Higher kinds accept any tile.
            if ((target = GameState.findUnitAt(allUnits, GameScreen.cursorX, GameScreen.cursorY)) == -1 && kind < 2) {
                return;
            }
            if (kind == 0 && ((Actor) allUnits[target]).isPlayer != ((Actor) allUnits[current]).isPlayer) {
                return;
            }
            if (kind == 1 && ((Actor) allUnits[target]).isPlayer == ((Actor) allUnits[current]).isPlayer) {
                return;
            }
            turnState |= 1;
            turnStartTick = GameScreen.frameCount;
            busy = true;
            return;
        }
        // A started move or shot sets busy, and selectNextUnit clears it after the turn passes.
        if (!busy && GameScreen.overlayData[0] != 1 && ((Actor) allUnits[current]).isPlayer) {
            busy = moveUnitTo(GameScreen.cursorX, GameScreen.cursorY);
        }
    }

    /**
     * Applies one hit: damage is drawn between the min and max of computeDamage. The defender
     * loses status 1 and may gain statuses from the attacker's abilities. Then the code decides
     * whether a counter-attack follows or the turn passes.
     */
    public static void resolveAttack(Combatant attacker, Combatant defender, int mode) {
        int minDamage = computeDamage(attacker, defender, mode, 0);
        int damage = minDamage + GameScreen.random(computeDamage(attacker, defender, mode, 1) - minDamage);
        defender.changeHealth(-damage);
        if (!autoPlay) {
            addEffect(defender.screenX, defender.screenY, ((Actor) defender).isPlayer ? 1 : 0, -damage);
        }
        // Modes 0 and 1 are melee and play the attack animation; a ranged attacker's own action
        // came from moveUnitTo.
        if (mode < 2) {
            attacker.setAction(2, GameScreen.frameCount);
        }
        defender.setAction(3, GameScreen.frameCount);
        int status;
        if ((status = defender.findStatus(1)) != -1) {
            defender.removeStatus(status);
        }
        // Stun needs ability 4 or 23, random(1) equal to 1, and no ability 10 on the defender;
        // sleep and weaken need their abilities and random(2) equal to 1.
        boolean stun = (attacker.hasAbility(4) || attacker.hasAbility(23)) && GameScreen.random(1) == 1 && !defender.hasAbility(10);
        boolean sleep = attacker.hasAbility(6) && GameScreen.random(2) == 1;
        boolean weaken = attacker.hasAbility(5) && GameScreen.random(2) == 1;
        if (weaken) {
            defender.addStatus(2, 2);
        }
        // A stunned or sleeping defender cannot strike back. Otherwise a living defender without
        // status 0 that still has its counter this round answers melee (mode 0) only, and only
        // once per round.
        if (!stun && !sleep) {
            if (mode == 0 && ((Actor) defender).alive && defender.canCounter && defender.findStatus(0) == -1) {
                defender.counterTarget = attacker;
                defender.canCounter = false;
            }
        } else {
            if (stun) {
                defender.addStatus(0, 1);
            }
            if (sleep) {
                defender.addStatus(1, 2);
            }
        }
        // When no counter is waiting, the turn passes on the next updateTurn; otherwise the
        // counter runs first.
        if (defender.counterTarget == null) {
            nextUnitPending = true;
        }
        // Both stacks turn to face each other; equal x leaves facing unchanged.
        if (attacker.screenX > defender.screenX) {
            attacker.facingLeft = true;
            defender.facingLeft = false;
            return;
        }
        if (attacker.screenX < defender.screenX) {
            attacker.facingLeft = false;
            defender.facingLeft = true;
        }
    }

    /**
     * Modes: 0 melee, 1 halved melee, 2 ranged, 3 ranged out of range. which picks min (0) or max
     * (1) damage. The result is base damage per member times count, scaled by attack against
     * defense, then adjusted by damage type, hero flags and defender statuses.
     */
    private static int computeDamage(Combatant attacker, Combatant defender, int mode, int which) {
        int count = attacker.count;
        int base = (which == 0 ? attacker.minDamage : attacker.maxDamage) * count;
        // Status 2 halves a value and rounds the remainder up, so attack 7 becomes 4.
        int attack = mode > 1 ? attacker.rangedAttack : attacker.meleeAttack;
        if (attacker.findStatus(2) != -1) {
            attack -= attack / 2;
        }
        int defense = mode > 1 ? defender.rangedDefense : defender.meleeDefense;
        if (defender.findStatus(2) != -1) {
            defense -= defense / 2;
        }
        // Each point of difference moves damage by 5% in the winner's favour, up to triple. For
        // example, base 40 at attack 12 against defense 8 gives factor 120 and 48 damage;
        // reversed, it gives 40 * 100 / 120 = 33.
        int factor = GameScreen.min(300, GameScreen.max(10, 100 + GameScreen.abs(attack - defense) * 5));
        int damage;
        if (attack > defense) {
            damage = base * factor / 100;
        } else {
            damage = base * 100 / factor;
        }
        // Halved modes still deal at least 1.
        if (mode == 1 || mode == 3) {
            damage = GameScreen.max(1, damage / 2);
        }
        // Damage type 0 is halved by ability 19. Type 1 rises by half with ability 16 and is
        // halved by ability 8. Type 2 is blocked by ability 12, type 3 rises by half with ability
        // 13, and type 4 is blocked by ability 11.
        switch (attacker.damageType) {
            case 0:
                if (defender.hasAbility(19)) {
                    damage = GameScreen.max(1, damage / 2);
                }
                break;
            case 1:
                if (defender.hasAbility(16)) {
                    damage += damage / 2;
                }
                if (defender.hasAbility(8)) {
                    damage = GameScreen.max(1, damage / 2);
                }
                break;
            case 2:
                if (defender.hasAbility(12)) {
                    damage = 0;
                }
                break;
            case 3:
                if (defender.hasAbility(13)) {
                    damage += damage / 2;
                }
                break;
            case 4:
                if (defender.hasAbility(11)) {
                    damage = 0;
                }
                break;
            default:
                break;
        }
        // Hero flag 6 adds 20% to player melee and flag 7 adds 20% to player ranged damage.
        if (((Actor) attacker).isPlayer) {
            if (mode < 2 && GameState.isFlagSet(6)) {
                damage += damage / 5;
            }
            if (mode >= 2 && GameState.isFlagSet(7)) {
                damage += damage / 5;
            }
        }
        // Status 7 blocks ranged damage entirely; status 11 cuts ranged damage by 5% per level.
        if (defender.findStatus(7) != -1 && mode >= 2) {
            damage = 0;
        }
        int shield;
        if ((shield = defender.findStatus(11)) != -1 && mode >= 2) {
            damage -= damage * (defender.statusLevel(shield) * 5) / 100;
        }
        return damage;
    }

    /**
     * Picks the next stack: among ready, living stacks other than the current one and without
     * status 0 or 1, those with the highest initiative, one of them at random. When none
     * qualifies, every stack is reset for a new round and the choice is made again.
     */
    private static void selectNextUnit() {
        int bestInitiative = -100;
        int[] candidates = new int[0];
        for (int i = 0; i < allUnits.length; i++) {
            // Initiatives of -100 or lower are never picked.
            if (allUnits[i].ready && ((Actor) allUnits[i]).alive && i != current && allUnits[i].findStatus(0) == -1
                    && allUnits[i].findStatus(1) == -1) {
                if (allUnits[i].initiative > bestInitiative) {
                    candidates = new int[] {i};
                    bestInitiative = allUnits[i].initiative;
                } else if (allUnits[i].initiative == bestInitiative) {
                    candidates = GameScreen.resize(candidates, candidates.length + 1);
                    candidates[candidates.length - 1] = i;
                }
            }
        }
        // No candidate means everyone has acted or is disabled.
        if (bestInitiative == -100) {
            // everyone has acted: start a new round
            for (int i = 0; i < allUnits.length; i++) {
                allUnits[i].resetRound();
                allUnits[i].ready = true;
                allUnits[i].canCounter = true;
                ((Actor) allUnits[i]).selected = false;
            }
            // current is -1 so the recursive call does not un-ready a stack it has just reset.
            current = -1;
            selectNextUnit();
            // Phase 0 is used when the hero has no wisdom and no scrolls (kind 2), phase 1
            // otherwise.
            turnState = GameState.getWisdom() == 0 && GameState.getStat(2) <= 0 ? 0 : 1;
            return;
        }
        // The finished stack loses ready, so it cannot be picked again this round.
        if (current != -1) {
            ((Actor) allUnits[current]).selected = false;
            allUnits[current].ready = false;
        }
        current = candidates[GameScreen.random(candidates.length - 1)];
        ((Actor) allUnits[current]).selected = true;
        ((Actor) allUnits[current]).moving = false;
        // Clears the used-this-turn mark (bit 2) and keeps the skill use count.
        allUnits[current].skillState = allUnits[current].skillState & 3;
        redrawField();
        busy = false;
        turnStartTime = System.currentTimeMillis();
    }

    /**
     * Builds a battle against enemyType. It places random obstacles and sizes the enemy army from
     * the player's army strength and the hero's capacity. Then it creates player stacks in column
     * 0 and enemy stacks in column 6, one per row from row 1, and gives the first turn to the
     * stack with the highest initiative.
     */
    private static void startBattle(int enemyType) {
        int obstacleCount;
        // One or more obstacles in columns and rows from 1 up, clear of the starting columns 0 and
        // 6; the variant depends on a roll against terrainVariety().
        obstacles = new byte[(obstacleCount = 1 + GameScreen.random(2)) * 3];
        for (int i = 0; i < obstacleCount; i++) {
            obstacles[i * 3] = (byte) (1 + GameScreen.random(4));
            obstacles[i * 3 + 1] = (byte) (1 + GameScreen.random(4));
            obstacles[i * 3 + 2] = (byte) (GameScreen.random(GameScreen.terrainVariety()) == 1 ? 0 : 1);
        }
        // Enemy types are drawn from every unit type sharing enemyType's group id in unitTypeIds.
        byte group = unitTypeIds[enemyType];
        byte[] sameGroup = new byte[20];
        int groupSize = 0;
        for (byte type = 0; type < unitTypeIds.length; type++) {
            if (unitTypeIds[type] == group) {
                sameGroup[groupSize++] = type;
            }
        }
        byte[] groupTypes = GameScreen.truncate(sameGroup, groupSize);
        // Army strength is the sum of member count times unit cost over all army slots.
        int armySize = GameState.getStat(0);
        int armyStrength = 0;
        for (int i = 0; i < armySize; i++) {
            armyStrength += GameState.getInventoryValue(0, i) * getUnitCost(GameState.getInventoryCount(0, i));
        }
        int enemyStacks = 3 + GameScreen.random(3);
        int capacity = GameState.getCapacity() * 6;
        // Enemy strength scales with the army, grows with saveVersion and varies with the spare
        // capacity (capacity * 6 - army); it is never below the capacity itself. For example,
        // saveVersion 1, army 600 and capacity 200 give 400 plus up to 300 minus up to 150.
        int enemyStrength = GameScreen.max(GameState.getCapacity(), (GameState.saveVersion - 1) * (armyStrength / 5) + armyStrength * 2 / 3
                + GameScreen.random(capacity - armyStrength) / 2 - GameScreen.random(capacity - armyStrength) / 4);
        int[] counts = new int[enemyStacks];
        int[] types = new int[enemyStacks];
        types[0] = enemyType;
        int sameTypeCount = 1;
        for (int i = 1; i < types.length; i++) {
            types[i] = groupTypes[GameScreen.random(groupTypes.length - 1)];
            if (types[i] == enemyType) {
                sameTypeCount++;
            }
        }
        for (int i = 0; i < counts.length; i++) {
            int cost = getUnitCost(types[i]);
            // Half of enemyStrength is split among stacks of the encounter type and the other half
            // among the rest, then rounded up to members. For example, 800 strength with 2 of 4
            // stacks of the type and cost 25 gives each 200 / 25 = 8.
            counts[i] = (enemyStrength / 2 / (types[i] == enemyType ? sameTypeCount : counts.length - sameTypeCount) + cost - 1) / cost;
        }
        allUnits = new Combatant[armySize + types.length];
        int bestInitiative = 0;
        int first = 0;
        // Player stacks get the hero's power and defense as bonuses and keep their army slot;
        // enemy stacks get half of each plus a random share of the other half.
        for (int i = 0; i < armySize; i++) {
            allUnits[i] = new Combatant(GameState.getInventoryCount(0, i), GameState.getInventoryValue(0, i), 0, 0, 1 + i,
                    new int[] {GameState.getPower(), GameState.getDefense(), GameState.getPower(), GameState.getDefense(), 0, 0}, true, i);
            if (bestInitiative < allUnits[i].initiative) {
                first = i;
                bestInitiative = allUnits[i].initiative;
            }
        }
        int index = armySize;
        for (int i = 0; i < counts.length; i++) {
            allUnits[index] = new Combatant(types[i], counts[i], 1, 6, 1 + index - armySize,
                    new int[] {GameState.getPower() / 2 + GameScreen.random(GameState.getPower() / 2),
                        GameState.getDefense() / 2 + GameScreen.random(GameState.getDefense() / 2),
                        GameState.getPower() / 2 + GameScreen.random(GameState.getPower() / 2),
                        GameState.getDefense() / 2 + GameScreen.random(GameState.getDefense() / 2), 0, 0}, true, -1);
            if (bestInitiative < allUnits[index].initiative) {
                first = index;
                bestInitiative = allUnits[index].initiative;
            }
            index++;
        }
        ((Actor) allUnits[first]).selected = true;
        // Ties on initiative keep the earlier stack, so the player side moves first among equals;
        // phase selection matches selectNextUnit.
        current = first;
        turnState = GameState.getWisdom() == 0 && GameState.getStat(2) <= 0 ? 0 : 1;
    }

    /**
     * Repaints the static battle layer for the acting stack: background, obstacles, and for human
     * turns the grid and reach markers. It also rebuilds distanceMap from the acting stack and
     * puts the cursor on it.
     */
    public static void redrawField() {
        GameScreen.renderBackground(false);
        for (int i = 0; i < obstacles.length / 3; i++) {
            // Obstacles are drawn half a tile right of and one tile height below the tile origin.
            int x = tileX(obstacles[i * 3], obstacles[i * 3 + 1]) + hexWidth / 2;
            int y = tileY(obstacles[i * 3 + 1]) + hexHeight;
            GameScreen.drawImage(GameScreen.bufferGraphics, 149 + obstacles[i * 3 + 2], x, y, 33, GameScreen.bufferClip, false);
        }
        distanceMap = buildTileMap();
        GameScreen.cursorX = allUnits[current].col;
        GameScreen.cursorY = allUnits[current].row;
        // Distances fill the 7 by 7 map from the acting stack's tile, starting from the tile
        // states buildTileMap produced.
        GameScreen.fillDistances(distanceMap, 7, -1, -1, GameScreen.cursorX, GameScreen.cursorY, 0, 1);
        if (((Actor) allUnits[current]).isPlayer) {
            boolean canShoot = hasOnlyFriends(allUnits[current]);
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 7; col++) {
                    int distance;
                    // Tiles within move range get marker 2; tiles beyond that but within shoot
                    // range get marker 3 when the stack may shoot.
                    int marker = (distance = GameScreen.abs(distanceMap[col + row * 7]) - 1) > 0 && distance <= allUnits[current].moveRange ? 2
                            : distance > 0 && distance <= allUnits[current].shootRange && canShoot ? 3 : -1;
                    if (showGrid) {
                        drawLabel(GameScreen.bufferGraphics, tileX(col, row), tileY(row), 0, GameScreen.fullClip);
                    }
                    if (marker != -1) {
                        drawLabel(GameScreen.bufferGraphics, tileX(col, row) + 1, tileY(row) + 2, marker, GameScreen.fullClip);
                    }
                }
            }
        }
    }

    /**
     * Row-major 7 by 7 seed map: index 10 is column 3, row 1.
     */
    public static byte[] buildTileMap() {
        byte[] map = new byte[49];
        for (int i = 0; i < map.length; i++) {
            map[i] = (byte) tileStatus(i % 7, i / 7);
        }
        return map;
    }

    /**
     * Tile state as seen by the acting stack: 0 for an obstacle or a living stack of its own side,
     * -100 for a living opposing stack, 100 for open ground.
     */
    private static int tileStatus(int col, int row) {
        for (int i = 0; i < obstacles.length / 3; i++) {
            if (obstacles[i * 3] == col && obstacles[i * 3 + 1] == row) {
                return 0;
            }
        }
        for (int i = 0; i < allUnits.length; i++) {
            if (((Actor) allUnits[i]).alive && allUnits[i].col == col && allUnits[i].row == row) {
                if (((Actor) allUnits[i]).isPlayer == ((Actor) allUnits[current]).isPlayer) {
                    return 0;
                }
                return -100;
            }
        }
        return 100;
    }

    /**
     * Steps from the acting stack to (col, row) as filled into distanceMap; valid only after
     * redrawField has rebuilt it for the current stack.
     */
    public static int tileRange(int col, int row) {
        return GameScreen.abs(distanceMap[col + row * 7]) - 1;
    }

    /**
     * Same record without an explicit ability list, so the type's own abilities are listed.
     */
    public static short[] buildUnitRecord(int type, int count, int[] bonus, int box) {
        return buildUnitRecord(type, count, bonus, box, null);
    }

    public static short[] buildUnitRecord(int type, int count, int[] bonus, int box, byte[] abilities) {
        if (bonus == null) {
            bonus = new int[4];
        }
        int name = getUnitValue(type, 0);
        short[] stats = getUnitStats(type);
        // Stat entries pack the base in the low 7 bits and base + bonus above them. For example,
        // base 5 with bonus 3 is 5 | 8 << 7 = 1029. Entries of -1 are skipped by drawUnitList,
        // bonus[2] applies only when its base is above 0, and bit 0x2000 is set on the name field.
        short[] record = {(short) (name | 0x2000), (short) getUnitSprite(type), (short) count, -1,
            (short) (stats[0] | stats[0] + bonus[0] << 7),
            (short) (stats[1] | stats[1] + bonus[1] << 7), -1, -1,
            (short) (stats[2] | stats[2] + (stats[2] > 0 ? bonus[2] : 0) << 7),
            (short) (stats[3] | stats[3] + bonus[3] << 7), (short) getUnitSize(type), -1, -1, stats[4], stats[5],
            (short) getUnitAttackType(type), -1, (short) getUnitCost(type), (short) getUnitMoves(type),
            (short) getUnitMoveType(type), getUnitRange(type), (short) GameScreen.returnState};
        // A null bonus has been replaced by four zeros, so an unmodified type shows base values
        // twice.
        GameScreen.messageText = GameScreen.getText(505);
        byte[] list;
        if ((list = abilities != null ? abilities : getUnitAbilities(type)) != null) {
            GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, 506, (byte) -2);
            for (int i = 0; i < list.length; i++) {
                int textId = 22 + list[i];
                GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, textId, (byte) -2);
            }
        }
        GameScreen.messageLines = GameScreen.wrapText(GameScreen.messageText, GameScreen.boxWidth(GameScreen.layout, box));
        // titleLines first records where the title starts, then is replaced by the wrap of the
        // text from there.
        GameScreen.titleLines = new short[] {(short) GameScreen.messageText.length};
        GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, getUnitSprite(type), (byte) -1);
        GameScreen.titleLines = GameScreen.wrapRange(GameScreen.messageText, GameScreen.titleLines[0], GameScreen.messageText.length,
                GameScreen.boxWidth(GameScreen.layout, 2));
        return record;
    }

    /**
     * Draws the record's scrolled text, with values from record index 3 on shown one per line.
     * Index 15 is shown as text 559 + value, other non-negative values as a pair from the low 7
     * bits and the bits above. The last entry is never drawn.
     */
    public static void drawUnitList(Graphics graphics, short[] record, int box, int style) {
        int[] bounds;
        int x = (bounds = GameScreen.boxBounds(GameScreen.layout, box))[2];
        int y = bounds[1];
        // rows is how many lines fit in the box; for example, a 60 px box with 12 px lines shows 5
        // values.
        int rows = (bounds[3] - y) / GameScreen.lineHeight();
        GameScreen.scrollLine = GameScreen.drawScrolledText(graphics, GameScreen.messageText, GameScreen.messageLines, GameScreen.scrollLine,
                bounds, 0, style, 0);
        // Value row i shows record[3 + i + scrollLine]; for example, scrollLine 2 starts at
        // record[5].
        if (GameScreen.scrollLine < record.length - 3) {
            for (int i = 0; i < rows; i++) {
                if (3 + i + GameScreen.scrollLine < record.length - 1) {
                    short value = record[3 + i + GameScreen.scrollLine];
                    if (3 + i + GameScreen.scrollLine == 15) {
                        GameScreen.drawTextById(graphics, value + 559, x, y + i * GameScreen.lineHeight(), 2, bounds, 1);
                    } else if (value >= 0) {
                        GameScreen.drawText(graphics, GameScreen.formatPair(value & 0x7f, value >> 7), x, y + i * GameScreen.lineHeight(), 2, bounds, 1);
                    }
                }
            }
        }
    }

    /**
     * Marks a spell's target cells. With more than one cell, each gets label 3. When showEffect is
     * set, an animated sprite cycles through 4 frames, one step every 2 frames.
     */
    private static void drawUnitMarkers(Graphics graphics, int spell, boolean showEffect, int[] clip) {
        if (GameScreen.pathCells != null && GameScreen.pathCells.length >= 1) {
            int kind = GameState.getSpellKind(spell);
            short sprite = GameState.getSpellSprite(spell);
            int frame = (GameScreen.frameCount - turnStartTick) / 2 % 4;
            for (int i = 0; i < GameScreen.pathCells.length / 2; i++) {
                byte col = GameScreen.pathCells[i * 2];
                byte row = GameScreen.pathCells[i * 2 + 1];
                if (GameScreen.pathCells.length / 2 > 1) {
                    drawLabel(graphics, tileX(col, row) + GameScreen.gridOffsetX, tileY(row) + GameScreen.gridOffsetY, 3, GameScreen.viewClip);
                }
                // Kinds below 5 animate every cell, kind 5 only occupied cells, and kind 6 only
                // the last cell, the centre findTargets appends.
                if (showEffect && (kind < 5 || kind == 5 && GameState.findUnitAt(allUnits, col, row) != -1
                        || kind == 6 && i == GameScreen.pathCells.length / 2 - 1)) {
                    GameScreen.drawSprite(graphics, sprite + frame, tileX(col, row) + GameScreen.gridOffsetX + hexWidth / 2,
                            tileY(row) + GameScreen.gridOffsetY + hexHeight, false, clip);
                }
            }
            // Kinds above 6 show one sprite at a fixed point instead of per cell.
            if (showEffect && kind > 6) {
                GameScreen.drawSprite(graphics, sprite + frame, 64, 80, false, clip);
            }
        }
    }

    /**
     * Cells a spell will hit, from the cursor position. Kinds 0 and 1 hit one valid stack under
     * the cursor, or nothing. Kinds 2 and 7 hit all living stacks of the caster's side, kind 3 all
     * opposing ones, and kinds 4 and 8 every living stack. Kinds 5 and 6 hit the cursor tile and
     * its in-bounds neighbours.
     */
    private static byte[] findTargets(int spell) {
        int col = GameScreen.cursorX;
        int row = GameScreen.cursorY;
        int kind = GameState.getSpellKind(spell);
        int index;
        // A single valid stack under the cursor returns just its tile; kinds above 1 never pass
        // this test.
        if ((index = GameState.findUnitAt(allUnits, col, row)) != -1
                && (kind == 0 && ((Actor) allUnits[index]).isPlayer == ((Actor) allUnits[current]).isPlayer
                || kind == 1 && ((Actor) allUnits[index]).isPlayer != ((Actor) allUnits[current]).isPlayer)) {
            return new byte[] {(byte) col, (byte) row};
        }
        byte[] cells = new byte[100];
        int count = 0;
        if (kind != 5 && kind != 6) {
            if (kind > 1) {
                for (int i = 0; i < allUnits.length; i++) {
                    if (((Actor) allUnits[i]).alive
                            && ((kind == 2 || kind == 7) && ((Actor) allUnits[i]).isPlayer == ((Actor) allUnits[current]).isPlayer
                            || kind == 3 && ((Actor) allUnits[i]).isPlayer != ((Actor) allUnits[current]).isPlayer
                            || kind == 4 || kind == 8)) {
                        cells[count * 2] = (byte) allUnits[i].col;
                        cells[count * 2 + 1] = (byte) allUnits[i].row;
                        count++;
                    }
                }
                return GameScreen.truncate(cells, count * 2);
            }
            // Kinds 0 and 1 with no valid stack under the cursor give an empty list, and handleTap
            // then refuses the tap.
            return new byte[0];
        }
        // The centre is added after its neighbours, so it is always the last cell.
        byte[] offsets = GameScreen.neighborOffsets(GameScreen.cursorY, 1);
        for (int i = 0; i < offsets.length / 2; i++) {
            int x = col + offsets[i * 2];
            int y = row + offsets[i * 2 + 1];
            if (GameScreen.inBounds(x, y, 7, 7)) {
                cells[count * 2] = (byte) x;
                cells[count * 2 + 1] = (byte) y;
                count++;
            }
        }
        cells[count * 2] = (byte) col;
        cells[count * 2 + 1] = (byte) row;
        return GameScreen.truncate(cells, count * 2 + 2);
    }

    public static short[] buildMenuItems(int itemType, int record, int box) {
        short[] stats = GameState.sumRecordStats(itemType, record);
        GameScreen.messageText = new byte[0];
        for (int i = 0; i < stats.length; i++) {
            if (stats[i] != 0) {
                GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, 541 + i, (byte) -2);
            }
        }
        int icon;
        // The icon uses the same 506 heading and 22 + id text range as unit abilities in
        // buildUnitRecord.
        if ((icon = GameState.getRecordIcon(record)) != -1) {
            GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, 506, (byte) -2);
            GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, 22 + icon, (byte) -2);
        }
        if (itemType == 26) {
            GameScreen.messageText = GameScreen.appendText(GameScreen.messageText, 549, (byte) -2);
        }
        GameScreen.messageLines = GameScreen.wrapText(GameScreen.messageText, GameScreen.boxWidth(GameScreen.layout, box));
        return stats;
    }

    /**
     * Draws the item text, then each nonzero stat value right-aligned on the line of its label, so
     * lines stay in step with buildMenuItems.
     */
    public static void drawMenuItems(Graphics graphics, short[] values, int box, int style) {
        GameScreen.scrollLine = GameScreen.drawScrolledText(graphics, GameScreen.messageText, GameScreen.messageLines, GameScreen.scrollLine,
                GameScreen.boxBounds(GameScreen.layout, box), 0, style, 0);
        // x is the right edge of the box, where values are drawn right-aligned.
        int x = GameScreen.boxX(GameScreen.layout, box) + GameScreen.boxWidth(GameScreen.layout, box);
        short top = GameScreen.layout[box * 4 + 1];
        int line = 1;
        for (int i = 0; i < values.length; i++) {
            short value;
            // Lines count from 1, so a value is drawn only once scrolling has not passed its line.
            if ((value = values[i]) != 0 && line >= GameScreen.scrollLine) {
                byte[] text = GameScreen.appendBytes(value > 0 ? GameScreen.getText(470) : new byte[0], GameScreen.encode("" + value), (byte) -1);
                // Positive values get the prefix text 470. Stats 2 and 3 also get the suffix 472,
                // because i & 0xfe equals 2 only for those two.
                if ((i & 0xfe) == 2) {
                    text = GameScreen.appendText(text, 472, (byte) -1);
                }
                GameScreen.drawText(graphics, text, x, top + (line - GameScreen.scrollLine) * GameScreen.lineHeight(), 2,
                        GameScreen.boxBounds(GameScreen.layout, box), 1);
                line++;
            }
        }
    }
}
