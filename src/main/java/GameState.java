/*
 * Keeps the game's shared state in static fields: the quest table, the item records, the spell and
 * side tables, the player's stats with their inventory lists, the equipped items and the units on
 * the current map. loadSave fills the read-only tables from a bundled resource, and newGame or
 * loadState then fills the per-game arrays. Each tick, updateWorld picks the acting unit, updates
 * the units on screen, moves the camera and shows queued item or level-up panels; render then
 * draws the battlefield, units, path and cursor. saveState and loadState write and read the same
 * field order in the record store "GRS".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameState {
  /**
   * World whose units are loaded; enterWorld takes it from quest 0, and render passes the second
   * soft key only while it is below 16.
   */
  public static byte currentWorld = -1;
  /**
   * Index into units of the acting unit; sorting or removing units moves entries, so it is
   * re-derived from the selected flag afterwards.
   */
  public static int currentUnitIndex = -1;
  public static Unit[] units = null;
  public static Actor[] otherUnits = null;
  /**
   * Cell rectangle {x, y, width, height} queued by setHudOverlay; render redraws it once and then
   * empties it, so an empty array means nothing is pending.
   */
  public static int[] hudOverlay = new int[0];
  /**
   * Target cell for the next player selection; selectUnit consumes it, and -1 in either coordinate
   * means no target.
   */
  public static int pendingX = -1;
  public static int pendingY= -1;
  /**
   * Id of the unit whose turn has just ended; selectNextUnit does nothing while this is -1 and
   * sets it back to -1 after choosing.
   */
  public static int selectedId = -1;
  public static boolean loaded = false;
  /**
   * First byte of a save; loadState(true) reads only this byte.
   */
  public static int saveVersion = 1;
  public static int mode = 1;
  public static int pendingAction = -1;
  /**
   * Six shorts per quest: column, row, world/status, packed moves and unit type, sprite, event.
   */
  public static short[] quests;
  /**
   * Layout follows newGame: entries 0-3 are slot counts of four lists, entries 4-10 are single
   * values, and the lists follow from 11 as (item, amount) pairs.
   */
  private static short[] stats = null;
  /**
   * Six slots, where -1 means empty; each entry packs two record indexes, one in the low byte and
   * one in the high byte.
   */
  public static short[] equipped = null;
  public static int gold = 0;
  public static int progress = 0;
  public static int unlockFlags = 0;
  /**
   * Start of each variable-length record inside recordData.
   */
  public static int[] recordOffsets;
  /**
   * Each record has 8 fixed bytes: 0-1 text start, 2-3 packed value, 4 level and cost nibbles, 5
   * duration, 6 icon and 7 a mask. One optional stat byte follows for each set mask bit, then a
   * 2-byte tier mask.
   */
  public static byte[] recordData;
  /**
   * Subtracted from the record count by getVisibleCount.
   */
  public static byte skipCount;
  /**
   * Per-tile exit bits: 1 left, 2 right, 4 up, 8 down, as read by collectReachable.
   */
  public static byte[] neighborMask;
  private static short[] spellData;
  private static short[] sideData;
  public static short[] bonuses;
  /**
   * Item granted at the next idle tick, or -1 for none; when bits 14-15 hold 1 it is a spell whose
   * index is the low byte, otherwise it is a record reference.
   */
  public static short queuedItem = -1;
  
  /**
   * Reads a count byte, then six values per quest; the first three are stored as bytes and the
   * last three as shorts. A read error is swallowed and leaves the table partly filled.
   */
  private static void loadQuests() 
  { 
    try 
    {
      DataInputStream s = GameScreen.openResource("quest");
      // For example, a count of 44 gives 264 entries.
      quests = new short[s.readByte() * 6];

      for (int i = 0; i < quests.length; i++)
        quests[i] = (short)(i%6 < 3 ? s.readByte() : s.readShort());

      s.close();
    }
    catch (Exception e) { }
  }

  public static int getQuestCount() {
    return quests.length/6;
  }

  /**
   * Goal and reward are written only when positive, and status and moment only when not -1, so
   * passing -1 leaves a field as it is. Status -125 flips the sign instead: 5 becomes -5, -5
   * becomes 5. Ids outside the table are ignored.
   */
  public static void setQuest(int id, int goal, int reward, int status, int moment) {
    if (id < 0 || id >= getQuestCount()) return;

    if (goal > 0) { quests[id * 6 + 0] = (short)goal; }
    if (reward > 0) { quests[id * 6 + 1] = (short)reward; }
    if (status != -1) {
      if (status == (byte)-125) // Negate the status (0 becomes -100)
        quests[id * 6 + 2] = (short)-(quests[id * 6 + 2] == 0 ? 100 : quests[id * 6 + 2]);
      else
        quests[id * 6 + 2] = (short)status;
    }
    if (moment != -1) { quests[id * 6 + 5] = (short)moment; } 
  }

  public static int getQuestColumn(int id) { return quests[id * 6 + 0]; }
  public static int getQuestRow(int id) { return quests[id * 6 + 1]; }
  public static int getQuestWorld(int id) { return quests[id * 6 + 2]; }
  public static int getQuestEvent(int id) { return quests[id * 6 + 5]; }

  /**
   * Word 3 packs two fields: 0x35 gives 5 moves and unit type 3.
   */
  public static int getQuestMoves(int id) { return quests[id * 6 + 3] & 0x0F; }
  public static int getQuestUnitType(int id) { return quests[id * 6 + 3] >> 4; }
  public static int getQuestSprite(int id) { return quests[id * 6 + 4]; }

  /**
   * Grows recordData one record at a time: 8 fixed bytes, then one byte per set bit of byte 7,
   * then two tier-mask bytes. The running total keeps each record's start offset equal to the
   * array length at that moment.
   */
  private static void loadRecords(DataInputStream s) 
  { 
    try 
    {
      skipCount = s.readByte();
      byte records = s.readByte();

      recordData = new byte[0];
      recordOffsets = new int[records];

      for (int i = 0, total = 0; i < records; i++) 
      {
        recordOffsets[i] = total;
        // The array is widened to hold 8 more bytes, which the loop below fills at the record's
        // start offset.
        recordData = GameScreen.truncate(recordData, recordData.length + 8);

        for (int b = 0; b < 8; b++) 
          recordData[recordOffsets[i] + b] = s.readByte();
        total += 8;

        // Mask 0x05 has two set bits, so two optional bytes follow and the record takes 8+2+2 = 12
        // bytes.
        for (int b = 0; b < 8; b++) 
          if (((recordData[(recordOffsets[i] + 7)] >> b)&1) == 1) {
            total++;
            recordData = GameScreen.spliceBytes(recordData, new byte[]{ s.readByte() }, recordData.length, 0, 1);
          }

        // These two bytes close the record; findRecordTier reads them back just before the next
        // record's offset.
        recordData = GameScreen.spliceBytes(recordData, new byte[]{ s.readByte(), s.readByte() }, recordData.length, 0, 1);
        total += 2;
      }
    }
    catch (Exception e) { }
  }

  /**
   * Spreads the optional bytes into eight slots by mask bit, and unset slots stay 0. With mask
   * 0x05, s[0] gets the byte at +8 and s[2] the byte at +9. Masking with 0xFF keeps r in 0..255,
   * and an index past the table gives all zeros.
   */
  private static short[] readRecordStats(int r) {
    r &= 0xFF;
    short[] s = new short[8];
    if (r < 0 || r >= recordOffsets.length) return s;

    short fxFlag = (short)recordData[(recordOffsets[r] + 7)];

    for (int i = 0, pos = 0; i < 8; i++) {
      if (((fxFlag >> i)&1) == 1) {
        pos++;
        s[i] = (short)recordData[(recordOffsets[r] + 7 + pos)];
      }
    }

    return s;
  }

  /**
   * Bytes 2-3 as a signed big-endian value; getRecordOffset keeps the low 13 bits and
   * getRecordFlags the top three, so 0x2005 gives offset 5 and flags 1.
   */
  public static int getRecordValue(int r) { r &= 0xFF; return (recordData[(recordOffsets[r] + 2)] << 8) | ((recordData[(recordOffsets[r] + 3)])&0x00FF); }
  public static int getRecordOffset(int r) { return getRecordValue(r)&0x1FFF; }
  public static int getRecordFlags(int r) { return (getRecordValue(r)) >> 13; }
  /**
   * Bytes 0-1 give the record's text index; -1 passes through unchanged.
   */
  public static int getRecordStart(int r) { 
    if (r == -1) return -1;
    r &= 0xFF;
    return (recordData[(recordOffsets[r])] << 8) | ((recordData[(recordOffsets[r] + 1)])&0x00FF); 
  }
  /**
   * r packs two records: the text of the high byte's record, with the low byte's text appended. A
   * reference below 256 therefore takes its prefix from record 0.
   */
  public static byte[] getRecordBytes(int r) { return GameScreen.appendText(GameScreen.getText(getRecordStart(r >> 8)), getRecordStart(r & 0xFF), (byte)-1); }
  /**
   * Adds the optional stats of both records slot by slot; equipped entries and sumSkillBonus use
   * this to combine the two packed records.
   */
  public static short[] sumRecordStats(int a, int b) 
  { 
    short[] result = readRecordStats(a&0xFF);
    short[] add = readRecordStats(b&0xFF);

    for (int i = 0; i < result.length; i++)
      result[i] += add[i];

    return result;
  }

  /**
   * Upper nibble of byte 4; getRecordCost reads the lower nibble of the same byte.
   */
  public static int getRecordLevel(int r) { 
    if (r == -1) return -1;
    r &= 0xFF;
    return ((int)recordData[(recordOffsets[r] + 4)]&0x00F0) >> 4; 
  }
  /**
   * Reads the 2-byte tier mask that ends the record: just before the next record's offset, or at
   * the end of recordData for the last record. Bits are scanned from low to high, and a set bit is
   * taken only when GameScreen.random(3) returns 0. The result is the bit number plus 1, or 0 if
   * no bit was taken; with mask 0x0006 it can return 2 or 3.
   */
  public static int findRecordTier(int r) {
    if (r == -1) return 0;
    short data, index = (short)(r&0xFF);
    if (index+1 < recordOffsets.length) data = (short)((recordData[(recordOffsets[index+1]-2)] << 8) | (recordData[(recordOffsets[index+1]-1)]&0x00FF));
    else data = (short)((recordData[(recordData.length-2)] << 8) | (recordData[(recordData.length-1)]&0x00FF));

    for (int i = 0; i < 16; i++)
      if (GameScreen.random(3) == 0 && ((data >> i)&1) == 1) return i+1;

    return 0;
  }
  public static int getRecordCost(int r) { 
    if (r == -1) return 0;
    return ((int)recordData[(recordOffsets[(r&0xFF)] + 4)])&0x000F; 
  }
  public static int getRecordDuration(int r) { 
    if (r == -1) return 0;
    return ((int)recordData[(recordOffsets[(r&0xFF)] + 5)])&0x00FF; 
  }
  public static int getVisibleCount() { return (recordOffsets.length-skipCount); }
  public static int getRecordIcon(int r) { return (r == -1 ? r : ((int)recordData[(recordOffsets[(r&0xFF)] + 6)])); }

  /**
   * Reads a count byte, then six shorts per spell.
   */
  private static void loadSpells(DataInputStream s) 
  { 
    try 
    {
      spellData = new short[s.readByte() * 6];

      for (int i = 0; i < spellData.length; i++)
        spellData[i] = s.readShort();
    }
    catch (Exception e) { }
  }

  public static int getSpellCount() { return spellData.length/6;}

  public static short getSpellName(int l) { return spellData[l*6+0]; }
  public static short getSpellSprite(int l) { return (short)(spellData[l*6+1]&0x1FFF); }
  /**
   * Cost is the high byte of word 2; when unlock flag 13 is set it drops by stars*2-1. For word
   * 0x0A20 that is cost 10 and 2 stars, so 10-3 = 7 with the flag.
   */
  public static final int getSpellCost(int l) { return (spellData[l*6+2] >> 8) - (isFlagSet(13) ? getSpellStars(l)*2-1 : 0); }
  public static int getSpellStars(int l) { return (spellData[l*6+2] >> 4)&0x000F; }
  /**
   * Low nibble of word 2; values above 3 are returned as -1, and getSpellScale treats its nibble
   * the same way.
   */
  public static int getSpellDuration(int l) { int e; return (e = spellData[l*6+2]&0x000F) > 3 ? -1 : e; }
  public static int getSpellKind(int l) { return (spellData[l*6+3] >> 12)&0x000F; }
  public static int getSpellScale(int l) { int e; return (e = (spellData[l*6+3] >> 8)&0x000F) > 3 ? -1 : e; }
  public static int getSpellAttack(int l) { return (spellData[l*6+3] >> 4)&0x000F; }
  public static int getSpellDefense(int l) { return spellData[l*6+3]&0x000F; }
  public static int getSpellSpeed(int l) { return spellData[l*6+4]>>8; }
  /**
   * Low byte of word 4 scaled by 10, so 7 heals 70.
   */
  public static int getSpellHeal(int l) { return (spellData[l*6+4]&0x00FF) * 10; }
  public static int getSpellStun(int l) { return spellData[l*6+5]; }
  /**
   * Spells 0-8 are tier 0, 9-11 tier 1, 12-14 tier 2, and so on; updateWorld gives tier 6 (indexes
   * 24-26) its own sprite.
   */
  public static int getSpellTier(int l) { return l < 9 ? 0 : (l-9)/3 + 1; }

  /**
   * Reads a count byte, then three shorts per entry.
   */
  private static void loadSideData(DataInputStream s) 
  { 
    try 
    {
      sideData = new short[s.readByte() * 3];
      for (int i = 0; i < sideData.length; i++) sideData[i] = s.readShort();
    }
    catch (Exception e) { }
  }

  public static short getSideKind(int l) { return sideData[l*3+0]; }
  public static int getSideValue(int l) { return sideData[l*3+1]; }
  public static int getSideExtra(int l) { return sideData[l*3+2]; }

  /**
   * Runs only while the acting unit is idle and the screen is not busy. A fresh press stamps
   * lastActionTime once; while the key stays held, the cursor then steps on every call that comes
   * 250 ms or more after that stamp.
   */
  private static void scrollCamera() 
  {
    if (!units[currentUnitIndex].moving && !GameScreen.isBusy) {
      if (GameScreen.heldKey != 0 && System.currentTimeMillis() - GameScreen.lastActionTime >= 250) {
        if (GameScreen.keyJustPressed) { GameScreen.lastActionTime = System.currentTimeMillis(); GameScreen.keyJustPressed = false; }

        // Keys 1 and 6 move cursorX within the map width, and keys 2 and 5 move cursorY within the
        // map height.
        if (GameScreen.heldKey == 1 && GameScreen.cursorX > 0) GameScreen.cursorX--;
        else if (GameScreen.heldKey == 6 && GameScreen.cursorX < GameScreen.mapWidth()-1) GameScreen.cursorX++;
        else if (GameScreen.heldKey == 2 && GameScreen.cursorY > 0) GameScreen.cursorY--;
        else if (GameScreen.heldKey == 5 && GameScreen.cursorY < GameScreen.mapHeight()-1) GameScreen.cursorY++;

        // cursorY is compared with cameraX in cells and cursorX with cameraY. The camera shifts
        // one cell when the cursor leaves the view, with a one-cell margin at the far edges, and
        // only one shift happens per call.
        if (GameScreen.cursorY - GameScreen.cameraX/GameScreen.cellWidth < 0) { GameScreen.shiftCamera(-GameScreen.cellWidth, 0); return; }
        else if (GameScreen.cursorX - GameScreen.cameraY/GameScreen.cellHeight < 0) { GameScreen.shiftCamera(0, -GameScreen.cellHeight); return; }
        else if (GameScreen.cursorY - GameScreen.cameraX/GameScreen.cellWidth > GameScreen.viewColumns-2) { GameScreen.shiftCamera(GameScreen.cellWidth, 0); return; }
        else if (GameScreen.cursorX - GameScreen.cameraY/GameScreen.cellHeight > GameScreen.viewRows-2) { GameScreen.shiftCamera(0, GameScreen.cellHeight); return; }
      }
    }
  }

  /**
   * Works like a two-step confirm: the first call previews a path to the cursor, and a call with
   * the cursor still on that path's last pair starts the move and queues a redraw around the unit.
   */
  public static void planRoute() 
  {
    if (units[currentUnitIndex].isPlayer && !units[currentUnitIndex].moving) {
      // pathCells holds (column, row) pairs, so the last two bytes are the destination.
      if (GameScreen.pathCells != null && GameScreen.cursorY == GameScreen.pathCells[GameScreen.pathCells.length-2] && GameScreen.cursorX == GameScreen.pathCells[GameScreen.pathCells.length-1]) {
        units[currentUnitIndex].moving = true;
        setHudOverlay(units[currentUnitIndex].col, units[currentUnitIndex].row);
      }
      else GameScreen.pathCells = GameScreen.findPath(units[currentUnitIndex].col, units[currentUnitIndex].row, GameScreen.cursorY, GameScreen.cursorX, 0, 0);
    }
  }

  /**
   * Order of each tick: choose the acting unit, update units near the view, move the camera,
   * redraw the background, then run the idle-only item and level-up panels.
   */
  public static void updateWorld() 
  {
    selectNextUnit();

    for (int i = 0; i < units.length; i++) { 
      // Only update units that will be displayed on screen
      if (units[i].screenX - GameScreen.cameraX > -GameScreen.cellWidth && units[i].screenX - GameScreen.cameraX < (GameScreen.viewColumns+1)*GameScreen.cellWidth) {
        if (units[i].screenY - GameScreen.cameraY > -GameScreen.cellHeight && units[i].screenY - GameScreen.cameraY < (GameScreen.viewRows+1)*GameScreen.cellHeight)
         units[i].update(); 
      }
    }

    if (units[currentUnitIndex].moving) { 
      GameScreen.pause(200);
      GameScreen.centerOn(units[currentUnitIndex].screenX, units[currentUnitIndex].screenY);
    }
    else scrollCamera();

    // Addition binds tighter than the shift, so this is 2<<(mode+1); mode 1 gives 8.
    GameScreen.setZoom(2<<mode+1);
    GameScreen.renderBackground(true);

    // Only when no script, menu or event is pending
    if (BattleEngine.chainLength == 0 && GameScreen.lastMenu == -1 && BattleEngine.pairedEvent == -1) {
      if (queuedItem != -1) {
        int itemType = 0;

        // Spells go to list 2 by their low-byte index; any other value goes whole to list 1.
        if (((queuedItem >> 14)&3) == 1) {
          itemType = 1;
          GameState.addInventory(2, queuedItem&0xFF, 1, 0);
        } else GameState.addInventory(1, queuedItem, 1, 0);

        byte[] defaultInfo = itemType != 0 ? GameScreen.getText(getSpellName(queuedItem&0xFF)) : getRecordBytes(queuedItem);

        // Show info panel
        byte[] info = GameScreen.appendBytes(defaultInfo, new byte[]{ -2, (byte)-(itemType != 0 ? ((getSpellTier(queuedItem&0xFF) == 6 ? getSpellSprite(queuedItem&0xFF) : 56)) : GameState.getRecordOffset(queuedItem)), (byte)-2 }, (byte)-1);
        GameScreen.showMessage(info, 79, false, -4);
        queuedItem = -1;
      }

      // Level 20 is the cap. When getNextLevelInfo is null the level is raised here and the panel
      // uses image -4; otherwise this code leaves the stats unchanged and only shows the panel
      // with image 8.
      if (progress >= GameState.getExperienceForLevel(getLevel()) && GameState.getLevel() < 20) 
      {
        int imgType = 8;

        byte[] info = buildMessage(-1);
        if (GameState.getLevel() == 19) info = GameScreen.appendText(info, 494, (byte)-2);

        if (getNextLevelInfo() == null) {
          tryLevelUp(-1);
          imgType = -4;
        }

        // Show panel
        GameScreen.showMessage(info, 490, false, imgType);
      }
    }
  }

  /**
   * Cubic experience curve: level 1 needs 500, 2 needs 1000, 3 needs 2000 and 4 needs 500+3000+750
   * = 4250.
   */
  public static int getExperienceForLevel(int l) 
  {
    return 500 + 250*(l-1)*(l) + 125*(l-3)*(l-2)*(l-1);
  }

  /**
   * Picks the unit with the smallest id above selectedId and clears the selection of the previous
   * unit. If none is found, it falls back to the last player unit in the array, wrapping the turn
   * order. 250 serves as the "none found" value.
   */
  public static void selectNextUnit() { if (selectedId == -1) return;
    int next = 250, nextOrder = 250, ally = 250, orderId = GameState.identity(selectedId);

    for (int i = 0, order; i < units.length; i++) {
      if ((order = GameState.identity(units[i].id)) > orderId && order < nextOrder) { nextOrder = order; next = i; }
      if (units[i].id == selectedId) units[i].selected = false;
      if (units[i].isPlayer) ally = i;
    }

    if (next == 250) next = ally;

    currentUnitIndex = next;
    selectedId = units[next].id;

    // Non-friendly unit: path towards quest 0's position, skip it if out of range
    if (!units[currentUnitIndex].isPlayer) {
      // A non-player unit with no range is skipped; the recursion starts from its id because
      // selectedId was just set to it.
      if (units[currentUnitIndex].moveRange <= 0) { selectNextUnit(); return; }

      // Non-player units path to quest 0's column and row.
      GameScreen.pathCells = GameScreen.findPath(units[currentUnitIndex].col, units[currentUnitIndex].row, getQuestColumn(0), getQuestRow(0), 0, 0);

      // The path length in cells is half the byte count; a path longer than the unit's range skips
      // that unit as well.
      if (((GameScreen.pathCells.length / 2)) > units[currentUnitIndex].moveRange) {
        GameScreen.pathCells = null;
        selectNextUnit(); return;
      }
    }

    selectUnit(currentUnitIndex, true);
    GameScreen.centerOn(GameScreen.cursorY*GameScreen.cellWidth, GameScreen.cursorX*GameScreen.cellHeight);
    // Back to -1, so the following ticks keep this unit until its turn ends again.
    selectedId = -1;
  }

  /**
   * Places the cursor on the unit, or on the pending target whose path is computed first, and
   * marks the unit selected. refresh restores the full move range for a new turn.
   */
  public static void selectUnit(int index, boolean refresh) 
  {
    // Use a pending target if one was set
    if (units[index].isPlayer && pendingX != -1 && pendingY != -1) {
      GameScreen.pathCells = GameScreen.findPath(units[index].col, units[index].row, GameState.pendingX, GameState.pendingY, 0, 0);
      // Throughout this class, cursorY holds the column and cursorX the row.
      GameScreen.cursorY = GameState.pendingX; GameScreen.cursorX = GameState.pendingY;
      GameState.pendingX = -1; GameState.pendingY = -1;
    }
    else {
      GameScreen.cursorY = units[index].col;
      GameScreen.cursorX = units[index].row;
    }

    units[index].selected = true;
    if (refresh) units[index].movesLeft = units[index].moveRange;
  }

  /**
   * Draw order: queued overlay, battlefield, units, then path and cursor only while idle. The
   * indicator is drawn while a non-player acts or a selection is pending. The frame sprite 40 and
   * the stats are drawn over the full clip only when dirty, otherwise only over the view clip.
   */
  public static void render(Graphics g2) {
    if (hudOverlay.length > 0) { GameScreen.redrawCells(hudOverlay, true); hudOverlay = new int[0]; }

    // Draw environment
    GameScreen.drawBattlefield(g2, GameScreen.viewClip);
    renderUnits(g2);

    if (!units[currentUnitIndex].moving) {
      if (GameScreen.pathCells != null) renderPath(g2, GameScreen.pathCells, GameScreen.viewClip);
      if (!GameScreen.cursorHidden) renderCursor(g2, GameScreen.viewClip);
    } 

    if (!units[currentUnitIndex].isPlayer || selectedId != -1)
      GameScreen.drawImage(g2, 17, 98, 40, 3, GameScreen.fullClip, false);

    if (GameScreen.dirty) {
      GameScreen.dirty = false;
      GameScreen.drawSprite(g2, 40, 0, 0, false, GameScreen.fullClip);
      renderStats(g2);
    }
    else GameScreen.drawSprite(g2, 40, 0, 0, false, GameScreen.viewClip);

    GameScreen.drawSoftKeys(g2, 22, 
      currentWorld < 16 ? 20 : -1);
  }

  public static void renderStats(Graphics g2) {
    GameScreen.drawTextBox(g2, GameScreen.encode("" + getMana()), GameScreen.statsBoxes, 0, GameScreen.fullClip, 0);
    GameScreen.drawTextBox(g2, GameScreen.encode("" + gold), GameScreen.statsBoxes, 1, GameScreen.fullClip, 0);
  }

  /**
   * Chooses the cursor image by the flag of the tile under the cursor: 4 or more gives 11, 3 gives
   * 13, anything else 10, which is drawn with anchor 20 instead of 3.
   */
  private static void renderCursor(Graphics g2, int[] filter) {
    int posX = -GameScreen.cameraX + GameScreen.gridOffsetX + GameScreen.cursorY * GameScreen.cellWidth;
    int posY = -GameScreen.cameraY + GameScreen.gridOffsetY + GameScreen.cursorX * GameScreen.cellHeight;
    int type = GameScreen.tileFlag(GameScreen.findTile(GameScreen.currentMap(), GameScreen.cursorY, GameScreen.cursorX));
    int img = type >= 4 ? 11 : (type == 3 ? 13 : 10);

    // Draw cursor sprite
    GameScreen.drawImage(g2, img, 
      posX + GameScreen.cellWidth/2, posY + GameScreen.cellHeight/2,
      img == 10 ? 20 : 3, 
      filter, false);
  }

  private static void renderPath(Graphics g2, byte[] path, int[] filter) {
    if (path == null || path.length == 0) return;

    for (int i = 0; i < path.length/2; i++)
      renderPathNode(g2, path, i, units[currentUnitIndex].movesLeft, units[currentUnitIndex].moveRange, filter);
  }

  /**
   * Skips nodes outside the 128x160 screen. Nodes within this turn's moves use image base 0 and
   * later nodes base 5. The direction to the next node adds 2 for up, 3 for down, 1 for left and
   * nothing for right.
   */
  private static void renderPathNode(Graphics g2, byte[] path, int i, int movesLeft, int moveRange, int[] filter) {
    int posX = path[i*2]*GameScreen.cellWidth + GameScreen.cellWidth/2 - GameScreen.cameraX + GameScreen.gridOffsetX;
    int posY = path[i*2+1]*GameScreen.cellHeight + GameScreen.cellHeight/2 - GameScreen.cameraY + GameScreen.gridOffsetY;

    if (posX < 0 || posY < 0 || posX > 128 || posY > 160) return;

    int img = i < movesLeft ? 0 : 5;

    if (path.length/2-1 == i) {
      GameScreen.drawImage(g2, img+4, posX, posY, 3, filter, false);
      // Number of turns the path needs: with 7 cells, 3 moves left and a range of 4, (7-3+4-1)/4+1
      // = 2.
      GameScreen.drawText(g2, GameScreen.encode("" + ((((path.length / 2)-movesLeft+moveRange-1)/moveRange) + 1)), posX+10, posY+10, 0, filter, 0);
    }
    else {
      if (path[i*2] == path[i*2+2] && path[i*2+1] > path[i*2+3]) { img += 2; } // Dest. up
      else if (path[i*2] == path[i*2+2] && path[i*2+1] < path[i*2+3]) { img += 3; } // Dest. down
      else if (path[i*2] > path[i*2+2] && path[i*2+1] == path[i*2+3]) { img += 1; } // Dest. left
      GameScreen.drawImage(g2, img, posX, posY, 3, filter, false);
    }
  }

  /**
   * Builds units from every quest whose world equals index, with room for up to 100 ids; the last
   * player unit found becomes the current, selected unit.
   */
  private static void loadUnits(int index) 
  {
    int count = 0;
    int ids[] = new int[100];

    // Get all unit IDs
    for (int i = 0; i < getQuestCount(); i++)
      if (getQuestWorld(i) == index) { ids[count] = i; count++; }

    // Create each unit
    units = new Unit[count];

    for (int i = 0; i < count; i++) 
    {
      units[i] = new Unit(ids[i]);

      if (units[i].isPlayer) {
        units[i].selected = true;
        currentUnitIndex = i;
      }
    }
  }

  public static void playTrack(int index) {
    Sound.play(index);
  }

  /**
   * Rectangle around a unit: for a unit at (5,5) on a large map it is {4, 4, 3, 2}. The width is
   * clamped with mapHeight and the height counts back up to two rows.
   */
  public static void setHudOverlay(int unitX, int unitY) {
    hudOverlay = new int[]{ 
      GameScreen.max(0, unitX-1), 
      GameScreen.max(0, unitY-1), 
      GameScreen.min(unitX+2, GameScreen.mapHeight()-1) - GameScreen.max(0, unitX-1),
      unitY - GameScreen.max(0, unitY-2) };
  }

  /**
   * Quest 0's world sets which units are loaded; the units are then sorted by screen y and
   * currentUnitIndex is re-derived.
   */
  public static void enterWorld() {
    currentWorld  = (byte)GameState.getQuestWorld(0);
    GameState.loadUnits(currentWorld);
    GameState.sortUnits(units);
  }

  /**
   * Merges units and otherUnits by screenY, so that actors lower on the screen are drawn later and
   * overlap correctly. render 1 takes from units and 2 from otherUnits; on equal y the other actor
   * goes first.
   */
  private static void renderUnits(Graphics g2) {
    int playerX = units[currentUnitIndex].screenX;
    int playerY = units[currentUnitIndex].screenY;
    int playerTX = playerX/GameScreen.cellWidth;
    int playerTY = playerY/GameScreen.cellHeight;
    int i = 0, u = 0, render, surfaceX, surfaceY, finalX, finalY;

    // Optimization: only units on screen are rendered
    // Units are sorted by their position
    // Other units are rendered as well

    while (i < otherUnits.length || u < units.length) {
      if (i < otherUnits.length && u < units.length) {
        if (otherUnits[i].screenY > units[u].screenY) render = 1;
        else render = 2;
      } else {
        if (i >= otherUnits.length) render = 1;
        else render = 2;
      }

      Actor render_unit = render == 1 ? units[u] : otherUnits[i];
      if (render_unit.kind != -1) {
        int tileX = render_unit.col;
        int tileY = render_unit.row;

        // Actors that are not visible are drawn only while the acting unit moves and only if they
        // lie 2 columns to either side, 1 row above or 4 rows below it.
        if ((units[currentUnitIndex].moving && tileX >= playerTX-2 && tileX <= playerTX+2 && tileY >= playerTY-1 && tileY <= playerTY+4) 
        || render_unit.visible) {
          surfaceX = render_unit.screenX - GameScreen.cameraX + GameScreen.gridOffsetX;
          surfaceY = render_unit.screenY - GameScreen.cameraY + GameScreen.gridOffsetY;

          // Two-cell margin around the 128x160 screen.
          if (surfaceX > -2*GameScreen.cellWidth && surfaceX < 128+2*GameScreen.cellWidth && surfaceY > -2*GameScreen.cellHeight && surfaceY < 160+2*GameScreen.cellHeight) {
            if (render_unit.visible) render_unit.draw(g2, surfaceX, surfaceY, GameScreen.viewClip);
            else { 
              finalX = (playerX - GameScreen.cameraX + GameScreen.gridOffsetX);
              finalY = (playerY - GameScreen.cameraY + GameScreen.gridOffsetY);
              // Clips hidden actors to a box 64 wide, from 64 above to 16 below the acting unit's
              // screen position.
              render_unit.draw(g2, surfaceX, surfaceY, GameScreen.clipRect(new int[]{ 
                  finalX-32, finalY-64, finalX+32, finalY+16 }, 
                GameScreen.viewClip)); 
            }
          }
        }
      }

      if (render == 2) i++;
      else u++;
    }
  }

  /**
   * Depth-first flood fill over neighborMask: it appends start, then recurses into each neighbour
   * whose bit is set and that is not yet listed. The result keeps the input entries, and recursion
   * depth grows with the size of the region.
   */
  public static short[] collectReachable(short[] record, int start, int width) {
    short[] recipe = GameScreen.resize(record, record.length+1);
    recipe[recipe.length-1] = (short)start;

    // Left tile
    if ((neighborMask[start]&1) > 0)
      if (GameScreen.indexOf(start-1, recipe) == -1) recipe = collectReachable(recipe, start-1, width);

    // Right tile
    if ((neighborMask[start]&2) > 0)
      if (GameScreen.indexOf(start+1, recipe) == -1) recipe = collectReachable(recipe, start+1, width);

    // Top tile
    if ((neighborMask[start]&4) > 0)
      if (GameScreen.indexOf(start-width, recipe) == -1) recipe = collectReachable(recipe, start-width, width);

    // Bottom tile
    if ((neighborMask[start]&8) > 0)
      if (GameScreen.indexOf(start+width, recipe) == -1) recipe = collectReachable(recipe, start+width, width);

    return recipe;
  }

  public static int getStat(int stat) { return (int)stats[stat]; }
  /**
   * Base stats 4-6 plus the equipment bonus in slots 0, 1 and 5; wisdom adds slot 4 except on
   * difficulty 0.
   */
  public static int getPower() { return (getStat(4) + sumSkillBonus(0)); }
  public static int getDefense() { return (getStat(5) + sumSkillBonus(1)); }
  public static int getSpeed() { return (getStat(6) + sumSkillBonus(5)); }
  public static int getMoves() { return GameState.getQuestMoves(0); }
  /**
   * Carrying capacity is speed times 200, for example 600 at speed 3.
   */
  public static int getCapacity() { return GameState.getSpeed()*200; }
  public static int getWisdom() { return (getStat(7) + (getDifficulty() == 0 ? 0 : sumSkillBonus(4))); }
  public static int getMana() { return getStat(8); }
  /**
   * Zero on difficulty 0, (level+1)*5 on difficulty 1 and level*5 otherwise, plus bonus slot 6;
   * level 3 on difficulty 1 gives 20 before the bonus.
   */
  private static int getMaxMana() { return getDifficulty() == 0 ? 0 : ((getDifficulty() == 1 ? 1 : 0) + getLevel()) * 5 + sumSkillBonus(6); }
  /**
   * Adds the missing amount so that mana ends at its maximum.
   */
  public static void refillMana() { addStats(0, 0, 0, 0, getMaxMana() - getMana(), 0); }

  /**
   * Each non-empty equipped entry adds the stat slot of both packed records.
   */
  public static int sumSkillBonus(int statIndex) {
    int total = 0;
    for (int i = 0; i < equipped.length; i++) {
      if (equipped[i] != -1) {
        short[] skill = sumRecordStats(equipped[i]&0xFF, equipped[i] >> 8);
        total += skill[statIndex];
      }
    }
    return total;
  }

  /**
   * Returns 1 if reading stat 9 throws, for example while stats is null before a game exists.
   */
  public static int getDifficulty() { try { return getStat(9); } catch (Exception e) { return 1; }}
  public static int getLevel() { return getStat(10); }
  /**
   * Levels 0-6 give tier 1, 7-13 tier 2 and 14-20 tier 3.
   */
  public static int getLevelTier() { return 1 + getLevel() / 7; }

  public static void addStats(int modPower, int modDefense, int modSpeed, int modWisdom, int modMana, int modLevel) {
    stats[4] += modPower; stats[5] += modDefense; stats[6] += modSpeed; stats[7] += modWisdom; stats[8] += modMana; stats[10] += modLevel;
  }

  /**
   * With newGame's counts of 5, 0, 0, 0, list 0 starts at 11 and lists 1-3 start at 21.
   */
  private static int getStatOffset(int index)
  {
    // Offset by all preceding lists
    // (Start at 11, the first inventory value)
    int offset = 11;
    for (int i = 0; i < index; i++)
      offset += getStat(i)*2; // Each inventory entry is 2 values

    return offset;
  }

  public static int getInventoryCount(int index, int slot) { 
    return stats[getStatOffset(index)+slot*2]; }
  public static int getInventoryValue(int index, int slot) { 
    return stats[getStatOffset(index)+slot*2+1]; }
  public static void setInventoryValue(int index, int slot, int val) { 
    stats[getStatOffset(index)+slot*2+1] = (short)val; }

  /**
   * A non-zero price caps amount at gold/price. Existing slots holding the item grow first: list 0
   * is bounded by capacity over the item's unit cost, and other lists are unbounded. What is left
   * goes to buyInventory as new slots, and the total added is returned.
   */
  public static int addInventory(int index, int itemIndex, int amount, int price) { if (price != 0) amount = GameScreen.min(amount, gold/price);

    int bought = 0;
    int slots = stats[index];
    int offset = getStatOffset(index);

    // First, search inventory for existing items
    for (int slot = 0; slot < slots; slot++) {
      if (stats[offset+slot*2] == itemIndex) // Item found, add instead
      {
        if (index != 0) {
          stats[offset+slot*2+1] += amount; 
          bought += amount;
          amount = 0;
        }
        else {
          // Amount of the item currently held
          short currentAmount = stats[offset+slot*2+1];
          int maxSpace = GameState.getCapacity();
          int width = BattleEngine.getUnitCost(itemIndex);

          // If capable of carrying more...
          if (GameState.getCapacity() >= (currentAmount+amount) * width) {
            stats[offset+slot*2+1] += amount; 
            bought += amount;
            amount = 0;
          } 
          else { // Add as much as fits
            // For example, capacity 400, cost 50 and 5 held: 8-5 = 3 more fit.
            int overflow = maxSpace/width - currentAmount;
            stats[offset+slot*2+1] += overflow;
            amount -= overflow;
            bought += overflow;
          }
        }
      }

      if (amount <= 0) break;
    }

    return (bought + buyInventory(index, itemIndex, amount, price)); // specify how much was bought/added
  }

  /**
   * Appends new (item, amount) slots at the end of the list. The count is raised right after the
   * splice, so getStatOffset moves every later list by two. List 0 stops at 6 slots and puts at
   * most capacity/cost into each slot; other lists take the whole amount in one slot.
   */
  public static int buyInventory(int index, int itemIndex, int amount, int price) { if (price != 0) amount = GameScreen.min(amount, gold/price);
    int bought = 0;

    while (amount > 0 && (index != 0 || stats[index] < 6))
    {
      // A new slot has to be added
      int targetAmount = amount;

      if (index == 0) 
        targetAmount = GameScreen.min(GameState.getCapacity()/BattleEngine.getUnitCost(itemIndex), amount);

      stats = GameScreen.spliceShorts(stats, new short[]{ (short)itemIndex, (short)targetAmount }, getStatOffset(index) + getStat(index)*2, 0, 1);

      stats[index]++;
      amount -= targetAmount;
      bought += targetAmount;
    }

    return bought;
  }

  /**
   * Removes the pair and lowers the count; for list 1 it also clears the first equipped entry
   * equal to the removed item.
   */
  public static void removeInventory(int index, int slot) {
    short itemIndex = stats[getStatOffset(index) + slot*2];
    stats = GameScreen.spliceShorts(stats, new short[0], getStatOffset(index) + slot*2, 1, 2);
    stats[index]--;

    if (index == 1) {
      for (int i = 0; i < equipped.length; i++) 
        if (equipped[i] == itemIndex)
        {
          sumRecordStats(itemIndex&0xFF, itemIndex >> 8);
          equipped[i] = -1;
          return;
        }
    }
  }

  /**
   * Returns its input unchanged, so the turn order in selectNextUnit follows the raw unit ids.
   */
  public static int identity(int original) {
    return original + 0;
  }

  /**
   * Tiles with a flag below 4 get 100 and the others 0; in screen state -4, each unit's cell is
   * set to 0 as well.
   */
  public static byte[] buildAccessMap(byte[] tiles) {
    int h = GameScreen.mapHeight();
    byte[] map = new byte[h*GameScreen.mapWidth()];
    int type;

    for (int i = 0; i < map.length; i++) {
      type = GameScreen.tileFlag(GameScreen.tileAt(tiles, i));
      map[i] = (byte)(type < 4 ? 100 : 0);
    }

    // In map mode -4, mark units as blocked tiles
    if (GameScreen.screenState == -4)
      for (int i = 0; i < units.length; i++)
        map[units[i].col + units[i].row * h] = 0;

    return map;
  }

  /**
   * Sorts the actors by screenY, then stores the new index of the selected one, or 0 if none is
   * selected, in currentUnitIndex or BattleEngine.current depending on which list was passed.
   */
  public static void sortUnits(Actor[] list) {
    int[] orderedRefs = new int[list.length];
    for (int i = 0; i < orderedRefs.length; i++) 
      orderedRefs[i] = list[i].screenY;

    GameScreen.sortUnits(list, orderedRefs);

    int typeHit = 0;

    // Update new index of current unit
    for (int i = 0; i < list.length; i++)
      if (list[i].selected) { typeHit = i; break; }

    if (list == units) currentUnitIndex = typeHit;
    else BattleEngine.current = typeHit;
  }

  /**
   * Returns the first living actor on the tile, or -1 if there is none.
   */
  public static int findUnitAt(Actor[] list, int tileX, int tileY)
  {
    for (int i = 0; i < list.length; i++)
      if (list[i].alive && list[i].col == tileX && list[i].row == tileY)
        return i;

    return -1;
  }

  /**
   * Reads defData.sav in a fixed order: unit table, records, spells, unit type ids, side data.
   * This order must match the resource layout. Errors are swallowed and can leave later tables
   * unset.
   */
  public static void loadSave() 
  {
    try
    {
      DataInputStream s = GameScreen.openResource("defData.sav");
      
      BattleEngine.loadUnitTable(s);
      loadRecords(s);

      loadSpells(s);

      byte size = s.readByte();
      BattleEngine.unitTypeIds = GameScreen.readBytes(s, size);

      loadSideData(s);

      s.close();
    }
    catch (Exception e) {  }
  }

  /**
   * quests must be loaded before the setQuest calls, and stats (with the difficulty) must exist
   * before tryLevelUp, which reads the level and difficulty from it.
   */
  public static final void newGame(int diff)
  { 
    loadQuests();

    // 0-3: list sizes, 4-8: base stats, 9: difficulty, 10: level, 11+: list entries
    stats = new short[]{
      5, 0, 0, 0, 0, 0, 0, 0, 0, (short)diff, 0,
      3,8,  1,18,  0,18,  3,8,  0,18};

    equipped = new short[]{ -1, -1, -1, -1, -1, -1 };

    BattleEngine.loadScript();
    BattleEngine.flags = new byte[31];
    BattleEngine.flags[0] = 1;
    BattleEngine.flags[1] = 1;
    BattleEngine.flags[2] = 1;
    bonuses = new short[20];

    // Level up once
    tryLevelUp(-1);

    gold = 25000;
    progress = 0;
    unlockFlags = 0;


    // Quest setup
    setQuest(26, -1, -1, -1, 7);
    setQuest(27, -1, -1, -1, 8);
    setQuest(28, -1, -1, -1, 9);
    setQuest(29, -1, -1, -1, 11);
    setQuest(30, -1, -1, -1, 12);
    setQuest(31, -1, -1, -1, 10);

    // -125 flips the status sign, and a status of 0 becomes -100.
    setQuest(14, -1, -1, -125, 19);

    setQuest(21, -1, -1, -125, 13);
    setQuest(20, -1, -1, -125, 14);
    setQuest(17, -1, -1, -1, 15);
    setQuest(19, -1, -1, -125, 16);
    setQuest(13, -1, -1, -125, 17);
    setQuest(18, -1, -1, -125, 18);
    setQuest(16, -1, -1, -125, 21);
    // Only the status is flipped here; this quest's event is set further down.
    setQuest(15, -1, -1, -125, -1);

    setQuest(7, -1, -1, -1, 23);
    setQuest(9, -1, -1, -1, 27);
    setQuest(32, -1, -1, -1, 33);
    setQuest(6, -1, -1, -1, 37);
    setQuest(10, -1, -1, -1, 85);
    setQuest(3, -1, -1, -1, 105);

    setQuest(22, -1, -1, -1, 112);
    setQuest(35, -1, -1, -1, 120);
    setQuest(33, -1, -1, -1, 132);
    setQuest(38, -1, -1, -1, 139);
    setQuest(39, -1, -1, -1, 145);
    setQuest(40, -1, -1, -1, 147);
    setQuest(41, -1, -1, -1, 149);
    setQuest(36, -1, -1, -1, 166);
    setQuest(11, -1, -1, -1, 174);
    setQuest(15, -1, -1, -1, 184);
    setQuest(2, -1, -1, -1, 194);
    setQuest(24, -1, -1, -1, 196);
    setQuest(37, -1, -1, -1, 201);
    setQuest(12, -1, -1, -1, 219);
    setQuest(25, -1, -1, -1, 221);
    setQuest(1, -1, -1, -1, 223);
    setQuest(4, -1, -1, -1, 266);
    setQuest(8, -1, -1, -1, 280);
    setQuest(5, -1, -1, -1, 285);
    setQuest(34, -1, -1, -1, 291);
    setQuest(43, -1, -1, -1, 305);
    setQuest(42, -1, -1, -1, 47);

    GameScreen.lastMenu = -1;
    GameState.units = null;

    BattleEngine.flags[0] = 1;
    GameState.queuedItem = -1;

    // Until pairedEvent returns to -1, updateWorld shows no item or level-up panels.
    BattleEngine.pairedEvent = 22;
  }

  /**
   * Clears only per-game data; the tables from loadSave and the quest table remain.
   */
  public static void resetState() 
  {
    loaded = false;

    // Game stats
    stats = null;
    equipped = null;
    bonuses = null;

    gold = 0;
    progress = 0;
    unlockFlags = 0;

    // Update lists
    units = null;
    otherUnits = null;
    GameScreen.lastMenu = -1;
    GameScreen.pathCells = null;

    // Reset script
    BattleEngine.flags = null;
    BattleEngine.chainLength = 0;
    BattleEngine.chainOffset = 0;
    BattleEngine.chainPosition = 0;
  }

  /**
   * Flips the sign of the quest status for the id, unless the id is -1, then removes the first
   * unit with that id.
   */
  public static void removeUnitById(int id) {
    if (id != -1) {
      setQuest(id, -1, -1, -125, -1);
    }

    for (int i = 0; i < units.length; i++) 
    {
      if (units[i].id == id) {
        removeUnit(units[i]);
        break;
      }
    }
  }

  /**
   * Matches the unit by reference. If it was selected, selectedId takes the current unit's id so
   * that the turn order continues from there. Afterwards currentUnitIndex follows the first
   * selected unit and stays unchanged if none is selected.
   */
  public static void removeUnit(Unit u) {
    for (int i = 0; i < units.length; i++) {
      if (units[i] == u) {
        if (u.selected) {
          selectedId = units[currentUnitIndex].id;
        }
  
        // The old unit array is replaced by a new one
        // It contains all the unit references minus the unit to remove
        Unit[] oldUnits = new Unit[units.length - 1];
  
        System.arraycopy(units, 0, oldUnits, 0, i);
        System.arraycopy(units, i + 1, oldUnits, i, units.length - i - 1);
        units = new Unit[oldUnits.length];
        System.arraycopy(oldUnits, 0, units, 0, oldUnits.length);
        break;
      }
    }
  
    // Update new index of current unit
    for (int i = 0; i < units.length; i++)
      if (units[i].selected) { currentUnitIndex = i; break; }
  }

  /**
   * Reads 16 bytes; the last three entries of the array stay 0.
   */
  public static void loadWalkMask(DataInputStream ds) {
    try {
      neighborMask = new byte[19];
      for (int i = 0; i < 16; i++) neighborMask[i] = ds.readByte();
    }
    catch (Exception e) { }
  }

  /**
   * Layout: version byte, gold, unlock flags and progress as ints, then length-prefixed short
   * arrays and the script flags. Lengths written with writeByte are read back with the signed
   * readByte, so those arrays must stay below 128 entries; quests use a short length.
   */
  public static boolean saveState() {
    try {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(byteStream);

      data.writeByte(saveVersion);
      data.writeInt(gold); 
      data.writeInt(unlockFlags);
      data.writeInt(progress);

      // Stats (including inventory lists)
      data.writeByte(stats.length);
      for (int i = 0; i < stats.length; i++) data.writeShort(stats[i]);

      // Equipped items
      data.writeByte(equipped.length);
      for (int i = 0; i < equipped.length; i++) data.writeShort(equipped[i]);

      data.writeShort(quests.length);
      for (int i = 0; i < quests.length; i++) data.writeShort(quests[i]);

      data.writeByte(bonuses.length);
      for (int i = 0; i < bonuses.length; i++) data.writeShort(bonuses[i]);

      data.writeByte(BattleEngine.flags.length);
      data.write(BattleEngine.flags);

      return GameScreen.saveStore(byteStream, "GRS");
    }
    catch (Exception e) { return false; }
  }

  /**
   * A full load of an existing save first reloads the tables and the script, because the save
   * holds only per-game arrays. headerOnly reads just the version, and the record read is id 1.
   */
  public static void loadState(boolean headerOnly) {
    if (GameScreen.storeExists("GRS") && !headerOnly) {
      // Load defaults before reading the save
      loadSave(); 
      BattleEngine.loadScript();
    }

    try {
      RecordStore store = RecordStore.openRecordStore("GRS", false);
      DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

      saveVersion = data.readByte();

      if (headerOnly) { store.closeRecordStore(); return; }

      gold = data.readInt();
      unlockFlags = data.readInt();
      progress = data.readInt();

      stats = GameScreen.readShorts(data, data.readByte());
      equipped = GameScreen.readShorts(data, data.readByte());
      quests = GameScreen.readShorts(data, data.readShort());
      bonuses = GameScreen.readShorts(data, data.readByte());
      BattleEngine.flags = GameScreen.readBytes(data, data.readByte());

      data.close();
      store.closeRecordStore();

      // Reset script
      BattleEngine.chainOffset = 0;
      BattleEngine.chainLength = 0;
      BattleEngine.chainPosition = 0;
    }
    catch (Exception e) { }
  }

  /**
   * lvlUp holds a length byte, one growth byte per level and then one byte per record id. Each
   * byte packs four 2-bit gains for power, defense, speed and wisdom, so 0x9B gives 2, 1, 2, 3.
   */
  public static boolean tryLevelUp(int recordId) {
    int level = GameState.getLevel();
    DataInputStream ds = GameScreen.openResource("lvlUp");
    try {
      int length = ds.readByte();
      // No growth byte for this level: nothing changes and false is returned.
      if (length <= level) return false;
      ds.skip(level);

      int flags = ds.readByte(), power = (flags >> 6)&3, def = (flags >> 4)&3, spd = (flags >> 2)&3, wis = flags&3; // Up to +3 each
      // Moves past the rest of the level table; the following skip lands on the same record byte
      // that buildMessage reads for that id.
      ds.skip(length - level - 1);

      // Extra bonus for the given record
      if (recordId >= 0) {
        ds.skip(recordId + 1);

        int record = ds.readByte();
        power += (record >> 6)&3;
        def += (record >> 4)&3;
        spd += (record >> 2)&3;
        wis += record&3;

        GameState.applyUnlock(recordId);
      }

      ds.close();

      // Adds the gains, 5 mana unless on difficulty 0, and one level, then fills mana to the new
      // maximum.
      GameState.addStats(power, def, spd, wis, GameState.getDifficulty() == 0 ? 0 : 5, 1);
      refillMana();
    }
    catch (Exception e) { e.printStackTrace(); }

    // After a completed level-up the level has changed, so false is returned; true comes only when
    // reading failed before addStats.
    if (level == GameState.getLevel()) return true; // True if the level didn't change
    return false;
  }

  /**
   * When unlockFlags is exactly 1 beforehand, quest 0's packed moves word gains 2 and each player
   * unit gets 2 more moves left. The bit for mode is then set.
   */
  private static void applyUnlock(int mode) {
    if (GameState.unlockFlags == 1) { GameState.quests[3] += 2;
      if (GameState.units != null) {
        for (int i = 0; i < GameState.units.length; i++) 
          if (GameState.units[i].isPlayer) GameState.units[i].movesLeft += 2;
      }}

    // Remember the unlocked bonus
    unlockFlags |= (1 << mode);
  }

  public static boolean isFlagSet(int index) { if ((unlockFlags&(1 << index)) > 0) return true; return false; }

  /**
   * Non-null only when the next level is 1, 4, 7 and so on. At level 3 on difficulty 1 the next
   * level is 4, giving tier 0 and level 0+6*2 = 12.
   */
  public static int[] getNextLevelInfo() {
    int nextTurn = getLevel() + 1;

    if ((nextTurn - 1) % 3 == 0) {
      int tier = (nextTurn-4)/3;
      int level = tier + 6 * (getDifficulty() + 1);
      return new int[]{ tier, level };
    }

    return null;
  }

  /**
   * Ids 0-7, 12 and 13 map to fixed texts from 531. Any other id reads a growth byte: -1 reads the
   * byte for the current level, the one tryLevelUp applies next, and any other id reads the record
   * byte.
   */
  public static byte[] buildMessage(int id) {
    byte[] msg = new byte[0];
    int typeId = id == 13 ? 9 : (id == 12 ? 8 : (id < 8 ? id : -1));

    if (typeId != -1) {
      msg = GameScreen.getText(531 + typeId);
    }
    else {
      try
      {
        DataInputStream ds = GameScreen.openResource("lvlUp");
        if (id == -1) ds.skip(GameState.getLevel()+1);
        else {
          int length = ds.readByte();
          ds.skip(length + id + 1);
        }

        byte data = ds.readByte();
        int[] growth = new int[]{ (data >> 6)&3, (data >> 4)&3, (data >> 2)&3, data&3 };


        // Zero gains are left out; the texts for gains 2 and 3 come from 481 and 480 respectively.
        for (int i = 0; i < 4; i++) { if (growth[i] == 0) continue;
          msg = GameScreen.appendBytes(msg, GameScreen.getText(470), (byte)0);
          msg = GameScreen.appendBytes(msg, GameScreen.encode("" + growth[i]), (byte)-1);
          msg = GameScreen.appendText(msg, 478 + (i == 2 ? 3 : (i == 3 ? 2 : i)), (byte)-1);
          msg = GameScreen.appendText(msg, -1, (byte)-1); }
        
        ds.close();
      }
      catch (Exception e) { }
    }

    return msg;
  }
}
