/*
 * Holds one battle stack. Its stats are copied from BattleEngine tables plus a bonus at
 * construction, then changed in place by timed statuses that add their value when set and take it
 * back when removed. Each frame the battle calls update, which handles, in this order, the death
 * countdown, a flying shot, a queued counter, a step along GameScreen.pathCells, or the idle turn
 * logic. The shot, the counter and the path each end in BattleEngine.resolveAttack or in raising
 * nextUnitPending. draw reads the same timers to animate.
 */
import javax.microedition.lcdui.Graphics;

public final class Combatant extends Actor {

    public int type;
    public int count;
    public int startCount;
    public int totalHealth;
    public int slot;
    public boolean counted;
    public int meleeAttack;
    public int meleeDefense;
    public int rangedAttack;
    public int rangedDefense;
    public int minDamage;
    public int maxDamage;
    public int moveRange;
    public int shootRange;
    public int moveMode;
    public int damageType;
    public int initiative;
    public int skillState;
    public int dyingTimer;
    public boolean ready = true;
    public boolean canCounter = true;
    public boolean attacking;
    public boolean facingLeft;
    public Combatant counterTarget;
    private byte[] abilities;
    // statuses and buffs, 3 a entry: kind, rounds left, value
    private short[] statuses = new short[0];
    private int action;
    private int actionFrame;
    private int step;
    private Combatant shotTarget;
    private int shotTimer;

    /**
     * bonus needs at least six entries, added to stats 0 to 5 in order. A unit with no base ranged
     * attack keeps 0 whatever its bonus. Health is pooled as count times getUnitCost, and
     * initiative starts equal to moveRange.
     */
    public Combatant(int type, int count, int side, int col, int row, int[] bonus, boolean counted, int slot) {
        this.type = type;
        this.count = count;
        this.col = col;
        this.row = row;
        this.counted = counted;
        this.slot = slot;
        startCount = count;
        isPlayer = side == 0;
        facingLeft = side == 1;
        short[] stats = BattleEngine.getUnitStats(type);
        meleeAttack = stats[0] + bonus[0];
        meleeDefense = stats[1] + bonus[1];
        rangedAttack = stats[2] > 0 ? stats[2] + bonus[2] : 0;
        rangedDefense = stats[3] + bonus[3];
        minDamage = stats[4] + bonus[4];
        maxDamage = stats[5] + bonus[5];
        totalHealth = count * BattleEngine.getUnitCost(type);
        moveRange = BattleEngine.getUnitMoves(type);
        initiative = moveRange;
        shootRange = BattleEngine.getUnitRange(type);
        moveMode = BattleEngine.getUnitMoveType(type);
        damageType = BattleEngine.getUnitAttackType(type);
        abilities = BattleEngine.getUnitAbilities(type);
        kind = BattleEngine.getUnitValue(type, 0);
        screenX = BattleEngine.tileX(col, row);
        screenY = BattleEngine.tileY(row);
    }

    public boolean hasAbility(int ability) {
        return abilities != null && GameScreen.indexOf(ability, abilities) != -1;
    }

    /**
     * Returns the entry number, not the array offset; statusLevel and removeStatus multiply it by
     * 3.
     */
    public int findStatus(int kind) {
        for (int i = 0; i < statuses.length; i += 3) {
            if (statuses[i] == kind) {
                return i / 3;
            }
        }
        return -1;
    }

    public int statusLevel(int index) {
        return statuses[index * 3 + 2];
    }

    public void addStatus(int kind, int rounds) {
        addBuff(kind, rounds, 0);
    }

    // 3 attack, 4 defence, 5 and 9 initiative, 6 least damage, 8 healing a round; the others are marks
    public void addBuff(int kind, int rounds, int value) {
        // A kind is held at most once, and removing the old entry first takes its value back off
        // the stats. With meleeAttack 10, kind 3 value 4 gives 14; a new kind 3 value 2 then
        // leaves 12, not 16.
        int index = findStatus(kind);
        if (index != -1) {
            removeStatus(index);
        }
        statuses = GameScreen.spliceShorts(statuses, new short[] {(short) kind, (short) rounds, (short) value}, statuses.length, 0, 1);
        applyBuff(kind, value);
    }

    private void applyBuff(int kind, int value) {
        if (kind == 3) {
            meleeAttack += value;
            // While rangedAttack is 0 it stays 0, so an attack buff gives a melee-only stack no
            // ranged value.
            rangedAttack += rangedAttack > 0 ? value : 0;
        } else if (kind == 4) {
            meleeDefense += value;
            rangedDefense += value;
        } else if (kind == 5 || kind == 9) {
            initiative += value;
        } else if (kind == 6) {
            minDamage += value;
        }
    }

    public void removeStatus(int index) {
        // The value is undone before the triple is cut out.
        applyBuff(statuses[index * 3], -statuses[index * 3 + 2]);
        statuses = GameScreen.spliceShorts(statuses, new short[0], index * 3, 1, 3);
    }

    // lifts stun, sleep, weakness and every lowering buff
    public void cure() {
        // Walks from the last entry down, so a removal never shifts an entry still to be visited.
        for (int i = statuses.length / 3 - 1; i >= 0; i--) {
            if (statuses[i * 3] < 3 || statuses[i * 3 + 2] < 0) {
                removeStatus(i);
            }
        }
    }

    /**
     * A kind 8 entry heals by its value while the stack lives. Then every entry loses a round and
     * is dropped at 0, so one added with 1 round is gone after the first call.
     */
    public void resetRound() {
        for (int i = statuses.length / 3 - 1; i >= 0; i--) {
            if (statuses[i * 3] == 8 && alive) {
                changeHealth(statuses[i * 3 + 2]);
            }
            if (--statuses[i * 3 + 1] <= 0) {
                removeStatus(i);
            }
        }
    }

    public int changeHealth(int amount) {
        int cost = BattleEngine.getUnitCost(type);
        int before = totalHealth;
        // Health stays between 0 and the full starting stack, and count rounds up. With cost 10
        // and 3 units, 12 damage from 30 leaves 18 health and count 2.
        totalHealth = GameScreen.max(0, GameScreen.min(totalHealth + amount, cost * startCount));
        count = (totalHealth + cost - 1) / cost;
        if (totalHealth == 0 && alive) {
            alive = false;
            dyingTimer = 8;
        }
        // The change after clamping, so overkill or overhealing reports less than asked.
        return GameScreen.abs(totalHealth - before);
    }

    public void setAction(int action, int frame) {
        this.action = action;
        actionFrame = frame;
        if (action == 1) {
            step = 0;
        }
    }

    public void attack(Combatant target) {
        attacking = true;
        shotTarget = target;
        // shotTimer is the missile's flight in frames; with autoPlay the hit lands on the next
        // update.
        shotTimer = BattleEngine.autoPlay ? 0 : 6;
        facingLeft = target.screenX < screenX;
    }

    public void update() {
        // Nothing else runs during the death countdown, and a dead stack does nothing after it.
        if (dyingTimer > 0) {
            dyingTimer--;
            return;
        }
        if (!alive) {
            return;
        }
        if (attacking) {
            // Post-decrement, so from 6 the attack resolves on the seventh call. Mode 2 is used
            // when tileRange of the target's cell is at most shootRange, mode 3 otherwise.
            if (shotTimer-- <= 0) {
                attacking = false;
                BattleEngine.resolveAttack(this, shotTarget,
                        BattleEngine.tileRange(shotTarget.col, shotTarget.row) <= shootRange ? 2 : 3);
            }
            return;
        }
        if (counterTarget != null) {
            // Cleared before resolveAttack, so a counter set during that call waits for a later
            // frame.
            Combatant target = counterTarget;
            counterTarget = null;
            BattleEngine.resolveAttack(this, target, 1);
            return;
        }
        if (moving) {
            walk();
            return;
        }
        // Idle logic runs only for the selected stack of the computer's side, or for any side
        // under autoPlay, while the battle is free. If neither a skill nor a next action starts,
        // the turn passes on.
        if (selected && !BattleEngine.busy && !BattleEngine.nextUnitPending && (!isPlayer || BattleEngine.autoPlay)
                && (BattleEngine.turnState & 0xf) != 3 && !BattleEngine.tryStartSkill() && !BattleEngine.chooseNextAction(null)) {
            BattleEngine.nextUnitPending = true;
        }
    }

    // one step along GameScreen.pathCells; the cell ahead holding an enemy is the melee hit
    private void walk() {
        byte[] path = GameScreen.pathCells;
        if (path == null || step * 2 >= path.length) {
            moving = false;
            GameScreen.pathCells = null;
            BattleEngine.nextUnitPending = true;
            return;
        }
        int c = path[step * 2];
        int r = path[step * 2 + 1];
        int other = GameState.findUnitAt(BattleEngine.allUnits, c, r);
        // Another stack on the next cell stops the walk outside it: an enemy is hit in melee with
        // mode 0, and a friend ends the turn.
        if (other != -1 && BattleEngine.allUnits[other] != this) {
            moving = false;
            GameScreen.pathCells = null;
            if (BattleEngine.allUnits[other].isPlayer != isPlayer) {
                BattleEngine.resolveAttack(this, BattleEngine.allUnits[other], 0);
            } else {
                BattleEngine.nextUnitPending = true;
            }
            return;
        }
        int x = BattleEngine.tileX(c, r);
        int y = BattleEngine.tileY(r);
        facingLeft = x < screenX || x == screenX && facingLeft;
        // Snaps to the cell in autoPlay or while actionFrame is not -1. Otherwise it glides at
        // most 4 pixels per axis a frame, so a 16-pixel step takes 4 frames.
        if (BattleEngine.autoPlay || actionFrame != -1) {
            screenX = x;
            screenY = y;
        } else {
            screenX += GameScreen.max(-4, GameScreen.min(4, x - screenX));
            screenY += GameScreen.max(-4, GameScreen.min(4, y - screenY));
        }
        // col, row and step advance only once the sprite sits exactly on the cell.
        if (screenX == x && screenY == y) {
            col = c;
            row = r;
            step++;
        }
    }

    public void draw(Graphics graphics, int x, int y, int[] clip) {
        int shift = GameScreen.frameCount - actionFrame < 3 && action == 2 ? (facingLeft ? -3 : 3) : 0;
        // Odd dyingTimer values skip drawing, so the dying stack blinks; action 3 hides it for its
        // first 2 frames.
        if (dyingTimer % 2 == 1 || action == 3 && GameScreen.frameCount - actionFrame < 2) {
            return;
        }
        GameScreen.drawImage(graphics, kind, screenX + x + shift, screenY + y + 4, 33, clip, facingLeft);
        if (alive) {
            GameScreen.drawText(graphics, GameScreen.encode("" + count), screenX + x, screenY + y + 4, 1, clip, isPlayer ? 1 : 0);
        }
        if (attacking) {
            // t rises from 0 to 6 as shotTimer falls, so the missile moves straight from 8 pixels
            // above this stack toward the target. At t 3 it is halfway.
            int t = 6 - shotTimer;
            GameScreen.drawImage(graphics, BattleEngine.missileSprite, screenX + x + (shotTarget.screenX - screenX) * t / 6,
                    screenY + y - 8 + (shotTarget.screenY - screenY) * t / 6, 3, clip, facingLeft);
        }
    }
}
