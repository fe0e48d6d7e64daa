/**
 * A unit on the world map, built from the quest tables under its id; id 0 is the hero.
 */
public final class Unit extends Actor {

    public int id;
    public int unitType;
    public int questStage;
    public int moveRange;
    public int movesLeft;
    private int step;

    public Unit(int id) {
        this.id = id;
        isPlayer = id == 0;
        col = GameState.getQuestColumn(id);
        row = GameState.getQuestRow(id);
        moveRange = GameState.getQuestMoves(id);
        questStage = GameState.getQuestEvent(id);
        unitType = GameState.getQuestUnitType(id);
        kind = GameState.getQuestSprite(id);
        // Screen position is the cell times the cell size, e.g. column 3 with 16-wide cells gives
        // x 48.
        screenX = col * GameScreen.cellWidth;
        screenY = row * GameScreen.cellHeight;
    }

    // walks the selected unit one cell a call along GameScreen.pathCells
    public void update() {
        // A set selectedId means a turn was passed, so nobody walks until it is reset to -1.
        if (!selected || GameState.selectedId != -1) {
            return;
        }
        if (!moving) {
            // Only other units start walking here; the hero's walk must already be marked as
            // moving.
            if (isPlayer || GameScreen.pathCells == null) {
                return;
            }
            moving = true;
        }
        byte[] path = GameScreen.pathCells;
        // The path holds column and row byte pairs, so step * 2 points at the next pair.
        if (path == null || step * 2 >= path.length || movesLeft <= 0) {
            // The hero ran out of moves before the end, so the last cell of the path is kept as
            // his pending goal.
            if (isPlayer && path != null && step * 2 < path.length) {
                GameState.pendingX = path[path.length - 2];
                GameState.pendingY = path[path.length - 1];
            }
            stop(true);
            return;
        }
        int c = path[step * 2];
        int r = path[step * 2 + 1];
        // A meeting with a unit is only a battle when one side is the hero; the encounter is
        // always the unit that is not the hero.
        for (int i = 0; i < GameState.units.length; i++) {
            Unit other = GameState.units[i];
            if (other != this && other.col == c && other.row == r) {
                if (isPlayer || other.isPlayer) {
                    BattleEngine.encounter = isPlayer ? other : this;
                    BattleEngine.pairedEvent = BattleEngine.encounter.questStage;
                }
                // a meeting stops the walk; the hero keeps his turn and the moves he has left
                stop(!isPlayer);
                return;
            }
        }
        col = c;
        row = r;
        screenX = c * GameScreen.cellWidth;
        screenY = r * GameScreen.cellHeight;
        // The move goes into the quest table, so the table agrees with col and row.
        GameState.setQuest(id, c, r, -1, -1);
        step++;
        movesLeft--;
    }

    // ends the walk; passing the turn is the end of a walk
    private void stop(boolean pass) {
        moving = false;
        step = 0;
        // The path is shared, so it is cleared for whichever unit walks next.
        GameScreen.pathCells = null;
        // a walk that reached its end leaves the hero his own moves (focusUnit lends him 25 for one walk)
        if (isPlayer && GameState.pendingX == -1) {
            moveRange = GameState.getQuestMoves(0);
            movesLeft = GameScreen.min(movesLeft, moveRange);
        }
        if (pass) {
            GameState.selectedId = id;
        }
    }
}
