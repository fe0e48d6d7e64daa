/*
 * Runs the whole game from one canvas. run calls frame about every 60 ms. Each frame passes the
 * last key to either the open menu or the current screenState, advances that state, and redraws
 * everything into an offscreen 128x160 image that paint copies out. screenState, returnState and
 * lastMenu are shared static switches that GameState and BattleEngine also read or set, and an
 * open menu holds back the state's step. Static helpers cover text encoding and wrapping,
 * placeholder sprites, the world map and camera, grid path finding, array splicing and the record
 * store.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {

    public static boolean running = true;
    public static int screenState = 0;
    public static int returnState = 0;
    public static int frameCount;
    public static int heldKey;
    public static boolean keyJustPressed;
    public static long lastActionTime;
    public static boolean dirty = true;
    public static int lastMenu = -1;
    public static boolean isBusy;
    public static boolean cursorHidden;

    public static int cursorX;
    public static int cursorY;
    public static int cameraX;
    public static int cameraY;
    private static int targetX;
    private static int targetY;
    private static int zoom = 8;
    public static int cellWidth = 16;
    public static int cellHeight = 16;
    public static int viewColumns = 8;
    public static int viewRows = 8;
    public static int gridOffsetX = 0;
    /**
     * The map view starts 12 pixels down, under the caption bar, matching viewClip and the
     * 136-pixel buffer.
     */
    public static int gridOffsetY = 12;

    public static byte[] pathCells;
    public static short[] overlayData;
    public static byte[] messageText;
    public static short[] messageLines;
    public static short[] titleLines;
    public static int scrollLine;
    // boxes, 4 a box: x, y, width, height (0 panel text, 1 battle strip, 2 title, 3 info list)
    public static short[] layout = {6, 28, 116, 106, 2, 134, 124, 12, 4, 14, 120, 12, 6, 40, 116, 94};
    public static short[] statsBoxes = {2, 1, 60, 10, 66, 1, 60, 10};
    // clips are corners: x1, y1, x2, y2
    public static int[] fullClip = {0, 0, 128, 160};
    public static int[] viewClip = {0, 12, 128, 148};
    public static int[] bufferClip = {0, 0, 128, 136};
    public static Image bufferImage;
    public static Graphics bufferGraphics;

    private static Image screenImage;
    private static Graphics screenGraphics;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static byte[][] texts = new byte[0][];
    private static byte[] mapTiles;
    private static byte[] tileFlags;
    private static int mapColumns;
    private static int mapRows;
    /**
     * pressed is consumed by the next update, while heldKey lasts until the release is seen after
     * an update.
     */
    private static int pressed;
    private static boolean released;
    private static int messageTitle;
    private static boolean messageFull;
    // a panel asked for while another is up (a level-up after the loot of a victory; never a full one) follows it
    private static byte[] nextText;
    private static int nextTitle;
    private static int nextReturn;
    private static byte[][] menuItems;
    private static int[] menuValues;
    private static int menuSelection;
    private static short[] infoRecord;
    private static short[] regions;

    /**
     * The save and the battle script are read before the texts. An existing GRS store is then
     * loaded with true, while the title's continue loads it with false.
     */
    public GameScreen() {
        screenImage = Image.createImage(128, 160);
        screenGraphics = screenImage.getGraphics();
        bufferImage = Image.createImage(128, 136);
        bufferGraphics = bufferImage.getGraphics();
        GameState.loadSave();
        BattleEngine.loadScript();
        loadText();
        if (storeExists("GRS")) {
            GameState.loadState(true);
        }
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            try {
                frame();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            repaint();
            serviceRepaints();
            try {
                // Sleeps what is left of a 60 ms frame, but never less than 10 ms.
                Thread.sleep(max(10, 60 - (int) (System.currentTimeMillis() - start)));
            } catch (InterruptedException ex) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        // -6 and -7 pass through raw, and every other key becomes its Canvas game action. The
        // handlers test UP 1, DOWN 6 and FIRE 8.
        int action = keyCode == -6 || keyCode == -7 ? keyCode : getGameAction(keyCode);
        pressed = action;
        heldKey = action;
        keyJustPressed = true;
        lastActionTime = 0L;
        released = false;
    }

    protected void keyReleased(int keyCode) {
        released = true;
    }

    // ---- the loop ----

    public static void frame() {
        update();
        render(screenGraphics);
        frameCount++;
    }

    /**
     * A key goes to the open menu or to the screen state, never both.
     */
    private static void update() {
        int key = pressed;
        pressed = 0;
        if (lastMenu != -1) {
            menuKey(key);
        } else {
            stateKey(key);
        }
        // step is skipped while any menu is open, even one the key just opened.
        if (lastMenu == -1) {
            step();
        }
        // The release is applied only after the frame has used heldKey, so a tap shorter than a
        // frame still counts as held once.
        if (released) {
            heldKey = 0;
            released = false;
        }
    }

    private static void step() {
        switch (screenState) {
            case 0:
                if (lastMenu == -1) {
                    GameState.playTrack(0);
                    // The continue entry, 601, is offered only when a GRS save exists.
                    openMenu(0, storeExists("GRS") ? new int[] {600, 601, 602} : new int[] {600, 602});
                }
                break;
            case -8:
                // A pending paired event or chain runs first with returnState -8, so the world is
                // built once it is over; units is cleared meanwhile.
                if (BattleEngine.pairedEvent != -1 || BattleEngine.chainLength != 0) {
                    GameState.units = null;
                    returnState = -8;
                    BattleEngine.runPairedEvent();
                    break;
                }
                GameState.enterWorld();
                loadMap(GameState.currentWorld);
                GameState.otherUnits = new Actor[0];
                GameState.playTrack(2 + GameState.currentWorld);
                GameState.selectUnit(GameState.currentUnitIndex, true);
                centerOn(GameState.units[GameState.currentUnitIndex].screenX, GameState.units[GameState.currentUnitIndex].screenY);
                // The camera jumps to its target at once, with no glide.
                cameraX = targetX;
                cameraY = targetY;
                screenState = -4;
                returnState = -4;
                dirty = true;
                break;
            case -4:
                if (BattleEngine.pairedEvent != -1 || BattleEngine.chainLength != 0) {
                    returnState = -4;
                    BattleEngine.runPairedEvent();
                }
                // A pending action rebuilds the world by going back through -8.
                if (GameState.pendingAction != -1) {
                    GameState.pendingAction = -1;
                    screenState = -8;
                }
                if (screenState != -4) {
                    break;
                }
                // The cursor blinks, hidden for 4 frames out of every 8.
                cursorHidden = frameCount / 4 % 2 == 1;
                stepCamera();
                GameState.updateWorld();
                break;
            case -5:
                BattleEngine.busy = false;
                // A one-entry overlay and a single field redraw come before the battle loop in
                // state -1.
                overlayData = new short[1];
                BattleEngine.redrawField();
                screenState = -1;
                dirty = true;
                break;
            case -1:
                BattleEngine.updateTurn(BattleEngine.autoPlay);
                // Leaving the battle state always turns autoPlay off.
                if (screenState != -1) {
                    BattleEngine.autoPlay = false;
                    dirty = true;
                }
                break;
            case 11:
                targetX = cameraX;
                targetY = cameraY;
                break;
            case 14:
                if (lastMenu == -1) {
                    openShop();
                }
                break;
            case 8:
                if (lastMenu == -1) {
                    openSkills();
                }
                break;
            default:
                break;
        }
    }

    private static void stateKey(int key) {
        if (key == 0) {
            return;
        }
        switch (screenState) {
            case -4:
                // FIRE plans a route, and -6 opens the world menu. -7 opens the region map, but
                // only below world 16, after collecting the regions reachable from the current
                // one.
                if (key == 8) {
                    GameState.planRoute();
                } else if (key == -6) {
                    openMenu(2, new int[] {606, 607, 608});
                } else if (key == -7 && GameState.currentWorld < 16) {
                    GameState.loadWalkMask(openResource("regions"));
                    regions = GameState.collectReachable(new short[0], GameState.currentWorld, 4);
                    openMenu(30, new int[0]);
                }
                break;
            case -1:
                // Keys are ignored while the battle plays itself.
                if (BattleEngine.autoPlay) {
                    break;
                }
                if (key == 8) {
                    BattleEngine.handleTap();
                } else if (key == -7) {
                    openMenu(5, new int[] {609, 610});
                } else if (key == -6 && (BattleEngine.turnState & 0xf) == 2) {
                    BattleEngine.turnState = 1;
                    pathCells = null;
                    dirty = true;
                } else if (key == -6 && BattleEngine.turnState == 1 && BattleEngine.allUnits[BattleEngine.current].isPlayer && !BattleEngine.busy) {
                    openSpells();
                }
                break;
            case 12:
            case 15:
            case 16:
                if (key == 1 || key == 6) {
                    // drawPanel clamps scrollLine on the next draw, so stepping past either end is
                    // harmless.
                    scrollLine += key == 1 ? -1 : 1;
                } else if (key == 8 || key == -7) {
                    // the map comes back after a battle (victory, retreat): its music too
                    if (screenState == 15 || screenState == 12 && messageTitle == 610) {
                        GameState.playTrack(2 + GameState.currentWorld);
                        // in the hero's own turn the cursor, which the battle moved, stands on him again
                        if (GameState.selectedId == -1) {
                            GameState.selectUnit(GameState.currentUnitIndex, false);
                        }
                    }
                    // State 12 returns to returnState, 15 to the world and 16 to the title;
                    // returnState is reset to 0 for the title.
                    screenState = screenState == 12 ? returnState : screenState == 15 ? -4 : 0;
                    returnState = screenState == 0 ? 0 : returnState;
                    scrollLine = 0;
                    dirty = true;
                    // screenState is no longer 12 here, so the queued panel opens instead of being
                    // queued again.
                    if (nextText != null) {
                        showMessage(nextText, nextTitle, false, nextReturn);
                        nextText = null;
                    }
                }
                break;
            case 11:
                if (key == 8 || key == -7) {
                    // Back to the world when it is loaded, otherwise through -8 to build it.
                    screenState = GameState.units != null ? -4 : -8;
                    dirty = true;
                }
                break;
            default:
                break;
        }
    }

    // ---- menus: lastMenu is the open one (0 title, 1 difficulty, 2 world, 3 army, 4 artifacts, 5 battle, 6 spells,
    // 7 shop, 8 skills, 20 unit info, 21 artifact info, 30 region map) ----

    private static void openMenu(int id, int[] textIds) {
        // The text ids double as the values choose receives.
        byte[][] items = new byte[textIds.length][];
        for (int i = 0; i < items.length; i++) {
            items[i] = getText(textIds[i]);
        }
        openMenu(id, items, textIds);
    }

    // the first count items are shown
    private static void openMenu(int id, byte[][] items, int[] values, int count) {
        // Only the first count items are kept, while values keeps its full length. Selection wraps
        // on menuItems.length, so the extra values are never chosen.
        menuItems = new byte[count][];
        System.arraycopy(items, 0, menuItems, 0, count);
        openMenu(id, menuItems, values);
    }

    private static void openMenu(int id, byte[][] items, int[] values) {
        lastMenu = id;
        menuItems = items;
        menuValues = values;
        menuSelection = 0;
        scrollLine = 0;
    }

    private static void closeMenu() {
        lastMenu = -1;
        dirty = true;
    }

    private static void menuKey(int key) {
        if (key == 1 || key == 6) {
            // Menus 20 and up are info pages, where up and down scroll instead of moving a
            // selection.
            if (lastMenu >= 20) {
                scrollLine += key == 1 ? -1 : 1;
            } else if (menuItems.length > 0) {
                // Adding length - 1 modulo length is one step back, so with 3 items, up from 0
                // gives 2.
                menuSelection = (menuSelection + (key == 1 ? menuItems.length - 1 : 1)) % menuItems.length;
            }
        } else if ((key == 8 || key == -6) && (lastMenu >= 20 || menuItems.length > 0)) {
            choose(lastMenu, lastMenu >= 20 ? -1 : menuValues[menuSelection]);
        } else if (key == -7 && lastMenu > 0 && lastMenu != 8) {
            if (lastMenu == 20) {
                openArmy();
            } else if (lastMenu == 21) {
                openArtifacts();
            } else {
                closeMenu();
                screenState = screenState == 14 ? -4 : screenState;
            }
        }
    }

    private static void choose(int menu, int value) {
        switch (menu) {
            case 0:
                // a new or continued game starts with no route of the last one
                GameState.pendingX = GameState.pendingY = -1;
                if (value == 600) {
                    openMenu(1, new int[] {603, 604, 605});
                } else if (value == 601) {
                    closeMenu();
                    GameState.loadState(false);
                    screenState = -8;
                } else {
                    GameMidlet.exit();
                }
                break;
            case 1:
                closeMenu();
                // Difficulty is the offset from the first entry: 603 gives 0 and 605 gives 2.
                GameState.newGame(value - 603);
                returnState = -8;
                screenState = -8;
                break;
            case 2:
                if (value == 606) {
                    openArmy();
                } else if (value == 607) {
                    openArtifacts();
                } else {
                    closeMenu();
                    // The save result picks which of two texts the panel shows, and the panel
                    // returns to the world.
                    showMessage(GameState.saveState() ? 611 : 612, 608, false, -4);
                }
                break;
            case 3: {
                // Entry value of inventory 0 gives the type and the count. The hero's power and
                // defence are passed as four bonus values, each twice.
                int type = GameState.getInventoryCount(0, value);
                infoRecord = BattleEngine.buildUnitRecord(type, GameState.getInventoryValue(0, value),
                        new int[] {GameState.getPower(), GameState.getDefense(), GameState.getPower(), GameState.getDefense()}, 3);
                openMenu(20, new byte[0][], new int[0]);
                break;
            }
            case 4: {
                short item = (short) GameState.getInventoryCount(1, value);
                // The artifact short is split into its high and low bytes. The low byte is also
                // what case 21 passes to getRecordLevel.
                infoRecord = BattleEngine.buildMenuItems(item >> 8, item & 0xFF, 3);
                openMenu(21, new byte[0][], new int[] {item});
                break;
            }
            case 21: {
                short item = (short) menuValues[0];
                // The slot is the record level modulo the number of slots. Choosing the artifact
                // already in that slot empties it; otherwise it replaces whatever was there.
                int slot = GameState.getRecordLevel(item & 0xFF) % GameState.equipped.length;
                GameState.equipped[slot] = GameState.equipped[slot] == item ? -1 : item;
                openArtifacts();
                break;
            }
            case 5:
                closeMenu();
                if (value == 609) {
                    BattleEngine.autoPlay = true;
                } else {
                    // Retreat settles the battle at once, clears the field and stops the sound,
                    // then shows messageText in a panel that returns to the world.
                    BattleEngine.settleBattle(true);
                    BattleEngine.allUnits = null;
                    pathCells = null;
                    Sound.stop();
                    showMessage(messageText, 610, false, -4);
                }
                break;
            case 6:
                closeMenu();
                // 2 | value keeps the aiming mark in the low 4 bits, with the source at bit 4 and
                // the spell from bit 8.
                BattleEngine.turnState = 2 | value;
                dirty = true;
                break;
            case 7: {
                int price = GameState.getSideExtra(value);
                int kind = GameState.getSideKind(value);
                // Units are bought in tens and other goods singly; gold drops by the returned
                // count times the price.
                int bought = GameState.addInventory(kind, GameState.getSideValue(value), kind == 0 ? 10 : 1, price);
                GameState.gold -= bought * price;
                dirty = true;
                break;
            }
            case 8:
                closeMenu();
                // Skills lead back to the world whether or not the level-up takes place.
                GameState.tryLevelUp(value);
                screenState = -4;
                returnState = -4;
                break;
            default:
                closeMenu();
                break;
        }
    }

    private static void openArmy() {
        int count = GameState.getStat(0);
        byte[][] items = new byte[count][];
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            // Each line is the unit's name text, a space, then its count; the value is the
            // inventory index.
            items[i] = appendBytes(getText(BattleEngine.getUnitSprite(GameState.getInventoryCount(0, i))),
                    encode("" + GameState.getInventoryValue(0, i)), (byte) 0);
            values[i] = i;
        }
        openMenu(3, items, values);
    }

    private static void openArtifacts() {
        int count = GameState.getStat(1);
        byte[][] items = new byte[count][];
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            short item = (short) GameState.getInventoryCount(1, i);
            items[i] = GameState.getRecordBytes(item);
            // An equipped artifact is marked with a trailing '*'.
            if (indexOf(item, GameState.equipped) != -1) {
                items[i] = appendBytes(items[i], encode("*"), (byte) 0);
            }
            values[i] = i;
        }
        openMenu(4, items, values);
    }

    // the hero's spells paid from mana, then the scrolls of inventory 2; the value is source << 4 | spell << 8
    private static void openSpells() {
        byte[][] items = new byte[GameState.getSpellCount() + GameState.getStat(2)][];
        int[] values = new int[items.length];
        int count = 0;
        for (int spell = 0; spell < GameState.getSpellCount(); spell++) {
            int cost = GameState.getSpellCost(spell);
            // A spell is listed only within the hero's tier, with a positive cost that the mana
            // covers, so the array may end up partly filled.
            if (GameState.getSpellTier(spell) <= GameState.getLevelTier() && cost > 0 && cost <= GameState.getMana()) {
                items[count] = appendBytes(getText(GameState.getSpellName(spell)), encode("" + cost), (byte) 0);
                values[count++] = spell << 8;
            }
        }
        for (int i = 0; i < GameState.getStat(2); i++) {
            int spell = GameState.getInventoryCount(2, i);
            items[count] = appendBytes(getText(GameState.getSpellName(spell)), encode("x" + GameState.getInventoryValue(2, i)), (byte) 0);
            values[count++] = 1 << 4 | spell << 8;
        }
        openMenu(6, items, values, count);
    }

    // the side data entries of kind overlayData[0] whose tier is at most overlayData[1]
    private static void openShop() {
        int count = 0;
        // The number of side entries is found by probing until the lookup throws.
        for (int i = 0; sideExists(i); i++) {
            count++;
        }
        byte[][] items = new byte[count][];
        int[] values = new int[count];
        int shown = 0;
        for (int i = 0; i < count; i++) {
            int kind = GameState.getSideKind(i);
            int item = GameState.getSideValue(i);
            // Each kind takes its tier from its own table: unit tier, record cost or spell tier.
            int tier = kind == 0 ? BattleEngine.getUnitTier(item) : kind == 1 ? GameState.getRecordCost(item) : GameState.getSpellTier(item);
            if (kind == overlayData[0] && tier <= overlayData[1]) {
                byte[] name = kind == 0 ? getText(BattleEngine.getUnitSprite(item)) : kind == 1 ? GameState.getRecordBytes(item)
                        : getText(GameState.getSpellName(item));
                items[shown] = appendBytes(name, encode("" + GameState.getSideExtra(i)), (byte) 0);
                values[shown++] = i;
            }
        }
        openMenu(7, items, values, shown);
    }

    private static boolean sideExists(int i) {
        try {
            GameState.getSideKind(i);
            return true;
        } catch (ArrayIndexOutOfBoundsException ex) {
            return false;
        }
    }

    // the skill records below skipCount not yet unlocked
    private static void openSkills() {
        byte[][] items = new byte[GameState.skipCount][];
        int[] values = new int[items.length];
        int count = 0;
        for (int r = 0; r < GameState.skipCount; r++) {
            if (!GameState.isFlagSet(r)) {
                // Values are record numbers, which drawMenu passes to buildMessage for the text
                // under the list.
                items[count] = getText(GameState.getRecordStart(r));
                values[count++] = r;
            }
        }
        openMenu(8, items, values, count);
    }

    // ---- drawing ----

    private static void render(Graphics g) {
        switch (screenState) {
            case -4:
            case 14:
            case 8:
                if (GameState.units != null) {
                    GameState.render(g);
                }
                break;
            case -1:
                if (BattleEngine.allUnits != null) {
                    BattleEngine.paint(g);
                }
                break;
            case 11:
                drawScene(g);
                break;
            case 12:
            case 15:
            case 16:
                // The whole screen is cleared only for a full panel, when no world lies behind, or
                // once after a change. Otherwise the panel is drawn over the last frame.
                if (messageFull || GameState.units == null || dirty) {
                    fill(g, fullClip, 0);
                    dirty = false;
                }
                drawPanel(g, screenState == 12 ? messageTitle : screenState == 15 ? 596 : 597);
                break;
            default:
                // Every other state shows a plain screen with caption 599, such as the title
                // behind its menu.
                fill(g, fullClip, 0x102040);
                drawCaption(g, 599, -1, -1);
                break;
        }
        if (lastMenu != -1) {
            drawMenu(g);
        }
    }

    private static void drawScene(Graphics g) {
        drawBattlefield(g, viewClip);
        // overlayData[3] counts markers whose column and row pairs follow from index 4. Each is
        // centred on its cell relative to the camera; index 1 is the caption and 2 the text of the
        // lower box.
        for (int i = 0; i < overlayData[3]; i++) {
            drawImage(g, 13, overlayData[4 + i * 2] * cellWidth - cameraX + gridOffsetX + cellWidth / 2,
                    overlayData[5 + i * 2] * cellHeight - cameraY + gridOffsetY + cellHeight / 2, 3, viewClip, false);
        }
        drawSprite(g, 40, 0, 0, false, fullClip);
        drawCaption(g, overlayData[1], -1, -1);
        fill(g, new int[] {2, 112, 126, 146}, 0x000000);
        drawTextBox(g, getText(overlayData[2]), new short[] {4, 113, 120, 33}, 0, fullClip, 0);
        drawSoftKeys(g, -1, 616);
    }

    private static void drawPanel(Graphics g, int title) {
        drawFrame(g, title);
        // The text is rewrapped to box 0 each frame, and the clamped scroll is kept.
        messageLines = wrapText(messageText, boxWidth(layout, 0));
        scrollLine = drawScrolledText(g, messageText, messageLines, scrollLine, boxBounds(layout, 0), 0, 0, 0);
    }

    private static void drawFrame(Graphics g, int title) {
        fill(g, new int[] {2, 12, 126, 148}, 0x203050);
        g.setColor(0xc0c0ff);
        g.drawRect(2, 12, 123, 135);
        drawTextBox(g, getText(title), layout, 2, fullClip, 1);
        drawSoftKeys(g, -1, 616);
    }

    private static void drawMenu(Graphics g) {
        if (lastMenu == 20) {
            drawFrame(g, -1);
            drawScrolledText(g, messageText, titleLines, 0, boxBounds(layout, 2), 0, 1, 0);
            drawText(g, encode("" + infoRecord[2]), 64, 28, 1, fullClip, 1);
            BattleEngine.drawUnitList(g, infoRecord, 3, 0);
            return;
        }
        if (lastMenu == 21) {
            drawFrame(g, -1);
            drawText(g, GameState.getRecordBytes(menuValues[0]), 64, 14, 1, fullClip, 1);
            BattleEngine.drawMenuItems(g, infoRecord, 3, 0);
            drawSoftKeys(g, 613, 617);
            return;
        }
        if (lastMenu == 30) {
            fill(g, fullClip, 0x000000);
            drawCaption(g, 20, -1, -1);
            // Sixteen 22-pixel squares on a 24-pixel pitch, 4 by 4, coloured as current world,
            // reachable region or neither.
            for (int i = 0; i < 16; i++) {
                int color = i == GameState.currentWorld ? 0xffff00 : indexOf(i, regions) != -1 ? 0x40a040 : 0x303030;
                fill(g, new int[] {16 + i % 4 * 24, 30 + i / 4 * 24, 38 + i % 4 * 24, 52 + i / 4 * 24}, color);
            }
            drawSoftKeys(g, -1, 617);
            return;
        }
        int lh = lineHeight();
        // At most 8 rows are visible at once.
        int rows = min(menuItems.length, 8);
        // the skill menu stays above its description (y 120)
        int top = (lastMenu == 8 ? 64 : 80) - rows * lh / 2;
        fill(g, new int[] {8, top - 4, 120, top + rows * lh + 4}, 0x000040);
        g.setColor(0xffffff);
        g.drawRect(8, top - 4, 111, rows * lh + 7);
        // The window moves only once the selection passes the last row: with 12 items and
        // selection 10, rows 3 to 10 are shown.
        int first = max(0, menuSelection - rows + 1);
        for (int i = 0; i < rows; i++) {
            if (first + i == menuSelection) {
                fill(g, new int[] {10, top + i * lh, 118, top + (i + 1) * lh}, 0x4060c0);
            }
            drawText(g, menuItems[first + i], 12, top + i * lh, 0, fullClip, 0);
        }
        if (lastMenu == 8 && menuItems.length > 0) {
            fill(g, new int[] {0, 120, 128, 148}, 0x000000);
            drawTextBox(g, GameState.buildMessage(menuValues[menuSelection]), new short[] {2, 121, 124, 27}, 0, fullClip, 1);
        }
        // The shop gets a left label, and every menu -7 can close gets a right one.
        drawSoftKeys(g, lastMenu == 7 ? 614 : -1, lastMenu > 0 && lastMenu != 8 ? 617 : -1);
    }

    /**
     * rect holds corners, not a size. The clip is reset to the full screen first, so a fill
     * ignores any earlier clip.
     */
    private static void fill(Graphics g, int[] rect, int color) {
        g.setClip(0, 0, 128, 160);
        g.setColor(color);
        g.fillRect(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
    }

    private static void setClip(Graphics g, int[] clip) {
        if (clip == null) {
            clip = fullClip;
        }
        g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
    }

    /**
     * Intersection of two corner rectangles; when they do not overlap, x2 falls below x1 or y2
     * below y1.
     */
    public static int[] clipRect(int[] a, int[] b) {
        return new int[] {max(a[0], b[0]), max(a[1], b[1]), min(a[2], b[2]), min(a[3], b[3])};
    }

    private static final int[] COLORS = {0xe04040, 0x40c0e0, 0xe0c040, 0xc040e0, 0x40e080, 0xe08040, 0x8080ff, 0xffffff};

    // placeholder art: every sprite is a flat shape in a colour of its own
    public static void drawImage(Graphics g, int id, int x, int y, int anchor, int[] clip, boolean flip) {
        if (id < 0) {
            return;
        }
        setClip(g, clip);
        int w = 12;
        int h = 14;
        int color = COLORS[id % COLORS.length];
        boolean outline = false;
        // Ids below 10 are small squares, 6 pixels for ids ending in 4 or 9 and 4 otherwise; 0 to
        // 4 are green and 5 to 9 red.
        if (id < 10) {
            w = id % 5 == 4 ? 6 : 4;
            h = w;
            color = id < 5 ? 0x60ff60 : 0xff6060;
        } else if (id == 10) {
            // the cursor: a cell's frame around the point it is placed at (the map places its top-left corner on the cell's centre)
            g.setColor(0xffffff);
            g.drawRect(x - cellWidth / 2, y - cellHeight / 2, cellWidth - 1, cellHeight - 1);
            g.drawRect(x - cellWidth / 2 + 1, y - cellHeight / 2 + 1, cellWidth - 3, cellHeight - 3);
            return;
        } else if (id < 17) {
            w = 14;
            h = 14;
            outline = true;
            color = id == 11 || id == 16 ? 0xff4040 : id == 12 || id == 14 ? 0xffa020 : id == 13 || id == 15 ? 0xffff40 : 0xffffff;
        } else if (id < 30 && id >= 25) {
            g.setColor(id == 25 ? 0x305030 : id == 26 ? 0xffffff : id == 27 ? 0x60c060 : 0xe0c040);
            int hw = BattleEngine.hexWidth;
            int hh = BattleEngine.hexHeight;
            // Hexagon corners in a hexWidth by hexHeight box, clockwise from the top, measured
            // from x, y as the top-left, whatever the anchor.
            int[] px = {hw / 2, hw - 1, hw - 1, hw / 2, 0, 0};
            int[] py = {0, hh / 4, hh * 3 / 4, hh - 1, hh * 3 / 4, hh / 4};
            // Id 25 draws the full outline, and 26 to 29 draw 2 pixels inside it: the side corners
            // move in and the top and bottom corners toward the middle.
            int shrink = id == 25 ? 0 : 2;
            for (int i = 0; i < 6; i++) {
                int k = (i + 1) % 6;
                g.drawLine(x + px[i] + (px[i] < hw / 2 ? shrink : -shrink) * (px[i] == hw / 2 ? 0 : 1), y + py[i] + (i == 0 ? shrink : i == 3 ? -shrink : 0),
                        x + px[k] + (px[k] < hw / 2 ? shrink : -shrink) * (px[k] == hw / 2 ? 0 : 1), y + py[k] + (k == 0 ? shrink : k == 3 ? -shrink : 0));
            }
            return;
        } else if (id == 40 || id == 41) {
            // Ids 40 and 41 ignore x and y and paint the top and bottom bars.
            g.setColor(0x202060);
            g.fillRect(0, 0, 128, 12);
            g.fillRect(0, 148, 128, 12);
            return;
        } else if (id >= 100 && id < 149) {
            // Ids 100 to 148 are squares of 6, 8, 10 or 12 pixels, picked by id modulo 4.
            w = 6 + id % 4 * 2;
            h = w;
        } else if (id == 149 || id == 150) {
            color = id == 149 ? 0x808080 : 0x206020;
        }
        // The anchor uses the Graphics bits: 1 centres across and 8 aligns the right edge, 2
        // centres down and 32 aligns the bottom. So 3 centres the shape on x, y.
        x -= (anchor & 1) != 0 ? w / 2 : (anchor & 8) != 0 ? w : 0;
        y -= (anchor & 2) != 0 ? h / 2 : (anchor & 32) != 0 ? h : 0;
        g.setColor(color);
        if (outline) {
            g.drawRect(x, y, w - 1, h - 1);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        } else {
            g.fillRect(x, y, w, h);
            // Ids 50 to 99 get a 3-pixel dark mark near one side, the right, or the left when
            // flipped.
            if (id >= 50 && id < 100) {
                g.setColor(0);
                g.fillRect(flip ? x + 1 : x + w - 4, y + 3, 3, 3);
            }
        }
    }

    public static void drawSprite(Graphics g, int id, int x, int y, boolean flip, int[] clip) {
        drawImage(g, id, x, y, 0, clip, flip);
    }

    public static void drawBattlefield(Graphics g, int[] clip) {
        setClip(g, clip);
        // Copies the background buffer into the view under the caption, limited by the clip.
        g.drawImage(bufferImage, gridOffsetX, gridOffsetY, Graphics.TOP | Graphics.LEFT);
    }

    private static final int[] TILE_COLORS = {0x50a040, 0xc0a060, 0xe0d090, 0xa05030, 0x3050c0, 0x707070, 0x206020};

    // the background buffer: the world map under the camera, or the empty battlefield
    public static void renderBackground(boolean world) {
        bufferGraphics.setClip(0, 0, 128, 136);
        bufferGraphics.setColor(world ? 0 : 0x406030);
        bufferGraphics.fillRect(0, 0, 128, 136);
        if (world && mapTiles != null) {
            // One extra column and two extra rows cover a camera standing between cell borders.
            redrawCells(new int[] {cameraX / cellWidth, cameraY / cellHeight, viewColumns + 1, viewRows + 2}, world);
        }
    }

    // redraws the map cells of a rectangle (col, row, columns, rows) into the buffer
    public static void redrawCells(int[] rect, boolean world) {
        // Cells past the map's edge are skipped. Each colour is the tile value modulo the palette,
        // placed relative to the camera.
        for (int r = rect[1]; r < rect[1] + rect[3] && r < mapRows; r++) {
            for (int c = rect[0]; c < rect[0] + rect[2] && c < mapColumns; c++) {
                bufferGraphics.setColor(TILE_COLORS[findTile(mapTiles, c, r) % TILE_COLORS.length]);
                bufferGraphics.fillRect(c * cellWidth - cameraX, r * cellHeight - cameraY, cellWidth, cellHeight);
            }
        }
    }

    public static void drawWaitScreen(Graphics g) {
        fill(g, fullClip, 0);
        drawText(g, getText(615), 64, 70, 1, fullClip, 0);
        drawText(g, encode("" + frameCount), 64, 86, 1, fullClip, 1);
    }

    public static void drawCaption(Graphics g, int textId, int x, int y) {
        fill(g, new int[] {0, 0, 128, 12}, 0x202060);
        // A negative x centres the caption at 64, and a negative y puts it at 1.
        drawText(g, getText(textId), x < 0 ? 64 : x, y < 0 ? 1 : y, 1, fullClip, 1);
    }

    public static void drawSoftKeys(Graphics g, int left, int right) {
        fill(g, new int[] {0, 148, 128, 160}, 0x202060);
        // Id -1 gives an empty text, so a side without a label draws nothing.
        drawText(g, getText(left), 2, 149, 0, fullClip, 0);
        drawText(g, getText(right), 126, 149, 2, fullClip, 0);
    }

    // ---- text: a byte a character, 0 a space, -1 nothing, -2 a line break, -b an inline sprite b ----

    private static void loadText() {
        // Reads /text as UTF-8, one "id text" pair a line, skipping lines that start with "#" or
        // have no space after a leading part. A line that fails to parse ends the loading, since
        // the exception is swallowed and texts keeps what was read.
        try {
            InputStream in = GameScreen.class.getResourceAsStream("/text");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            String all = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end == -1) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                int space = line.indexOf(' ');
                if (space > 0 && line.charAt(0) != '#') {
                    int id = Integer.parseInt(line.substring(0, space));
                    if (id >= texts.length) {
                        // Grows to id + 50, so that nearby ids do not regrow the table each line.
                        byte[][] grown = new byte[id + 50][];
                        System.arraycopy(texts, 0, grown, 0, texts.length);
                        texts = grown;
                    }
                    texts[id] = encode(line.substring(space + 1));
                }
                start = end + 1;
            }
        } catch (Exception ex) {
        }
    }

    public static byte[] getText(int id) {
        if (id < 0 || id >= texts.length || texts[id] == null) {
            // Unknown ids give an empty array rather than null, so callers can draw or append the
            // result directly.
            return new byte[0];
        }
        return texts[id];
    }

    public static byte[] encode(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            char c = s.charAt(i);
            // Other characters are cast straight to a byte.
            b[i] = (byte) (c == ' ' ? 0 : c == '|' ? -2 : c);
        }
        return b;
    }

    public static byte[] appendBytes(byte[] a, byte[] b, byte separator) {
        // "AB", separator 0 and "5" give A, B, 0, 5, drawn as "AB 5".
        return spliceBytes(spliceBytes(a, new byte[] {separator}, a.length, 0, 0), b, a.length + 1, 0, 0);
    }

    public static byte[] appendText(byte[] a, int id, byte separator) {
        return appendBytes(a, getText(id), separator);
    }

    public static byte[] formatPair(int base, int total) {
        // 3 and 5 give "3(5)"; equal values, or a total of 0, give "3".
        return encode(base == total || total == 0 ? "" + base : base + "(" + total + ")");
    }

    public static int lineHeight() {
        return font.getHeight();
    }

    private static int charWidth(byte b) {
        // -1 and -2 take no width, while inline sprites, -3 and below, take 10 pixels.
        return b > 0 ? font.charWidth((char) b) : b == 0 ? font.charWidth(' ') : b <= -3 ? 10 : 0;
    }

    private static int textWidth(byte[] t, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += charWidth(t[i]);
        }
        return w;
    }

    private static void drawRun(Graphics g, byte[] t, int from, int to, int x, int y, int anchor, int style) {
        int w = textWidth(t, from, to);
        // Here 1 centres and 2 right-aligns, unlike the Graphics bits of drawImage.
        x -= (anchor & 1) != 0 ? w / 2 : (anchor & 2) != 0 ? w : 0;
        g.setFont(font);
        for (int i = from; i < to; i++) {
            if (t[i] <= -3) {
                int[] clip = {g.getClipX(), g.getClipY(), g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight()};
                // The sprite is centred in its 10-pixel slot and on the line's middle, using the
                // current clip as corners.
                drawImage(g, -t[i], x + 5, y + lineHeight() / 2, 3, clip, false);
            } else if (t[i] >= 0) {
                g.setColor(style == 1 ? 0xffff80 : 0xffffff);
                g.drawChar(t[i] == 0 ? ' ' : (char) t[i], x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth(t[i]);
        }
    }

    // anchor: 0 left, 1 centre, 2 right; the lines of a text go down from y
    public static void drawText(Graphics g, byte[] text, int x, int y, int anchor, int[] clip, int style) {
        setClip(g, clip);
        // A width of 1000 leaves the -2 bytes as the only breaks for any line narrower than that.
        short[] lines = wrapRange(text, 0, text.length, 1000);
        for (int i = 0; i < lines.length - 1; i++) {
            drawRun(g, text, lines[i], lines[i + 1], x, y + i * lineHeight(), anchor, style);
        }
    }

    public static void drawTextById(Graphics g, int id, int x, int y, int anchor, int[] clip, int style) {
        drawText(g, getText(id), x, y, anchor, clip, style);
    }

    public static void drawTextBox(Graphics g, byte[] text, short[] boxes, int box, int[] clip, int style) {
        int[] bounds = clipRect(boxBounds(boxes, box), clip);
        drawScrolledText(g, text, wrapText(text, boxWidth(boxes, box)), 0, bounds, 0, style, 0);
    }

    // draws the lines from scroll on that fit the bounds; returns the scroll kept within the text
    public static int drawScrolledText(Graphics g, byte[] text, short[] lines, int scroll, int[] bounds, int anchor, int style, int indent) {
        // Rows are at least 1, and scroll is clamped so the last page is full: 10 lines in a 4-row
        // box allow scrolls 0 to 6.
        int rows = max(1, (bounds[3] - bounds[1]) / lineHeight());
        scroll = max(0, min(scroll, lines.length - 1 - rows));
        // The clip is at least one line tall, so a box shorter than a line still shows its first
        // row.
        setClip(g, new int[] {bounds[0], bounds[1], bounds[2], max(bounds[3], bounds[1] + lineHeight())});
        for (int i = 0; i < rows && scroll + i < lines.length - 1; i++) {
            drawRun(g, text, lines[scroll + i], lines[scroll + i + 1], bounds[0] + indent, bounds[1] + i * lineHeight(), anchor, style);
        }
        return scroll;
    }

    public static short[] wrapText(byte[] text, int width) {
        return wrapRange(text, 0, text.length, width);
    }

    // the starts of the lines of text[from..to) at most width wide, then to
    public static short[] wrapRange(byte[] text, int from, int to, int width) {
        short[] lines = {(short) from};
        int start = from;
        int space = -1;
        for (int i = from; i < to; i++) {
            // The break byte stays at the end of the earlier line, where it draws nothing.
            if (text[i] == -2) {
                start = i + 1;
                lines = spliceShorts(lines, new short[] {(short) start}, lines.length, 0, 1);
                space = -1;
                continue;
            }
            if (text[i] == 0) {
                space = i;
            }
            // An overflowing line breaks after its last space, otherwise before the overflowing
            // character; a single character never breaks.
            if (textWidth(text, start, i + 1) > width && i > start) {
                start = space > start ? space + 1 : i;
                lines = spliceShorts(lines, new short[] {(short) start}, lines.length, 0, 1);
                space = -1;
            }
        }
        // to closes the last line unless the text ended on a break. "ab|cd" gives {0, 3, 5}, and
        // an empty text gives {from, from}, one empty line.
        if (lines[lines.length - 1] != to || lines.length == 1) {
            lines = spliceShorts(lines, new short[] {(short) to}, lines.length, 0, 1);
        }
        return lines;
    }

    public static int boxX(short[] boxes, int box) {
        return boxes[box * 4];
    }

    public static int boxWidth(short[] boxes, int box) {
        return boxes[box * 4 + 2];
    }

    public static int[] boxBounds(short[] boxes, int box) {
        // x, y, width and height become corners.
        return new int[] {boxes[box * 4], boxes[box * 4 + 1], boxes[box * 4] + boxes[box * 4 + 2], boxes[box * 4 + 1] + boxes[box * 4 + 3]};
    }

    public static void showMessage(int textId, int title, boolean full, int returnTo) {
        showMessage(getText(textId), title, full, returnTo);
    }

    // a panel with its title and scrolled text; FIRE returns to returnTo
    public static void showMessage(byte[] text, int title, boolean full, int returnTo) {
        // Only one panel waits; a later call replaces it.
        if (screenState == 12) {
            nextText = text;
            nextTitle = title;
            nextReturn = returnTo;
            return;
        }
        messageText = text;
        messageTitle = title;
        messageFull = full;
        // returnState is the state stateKey returns to when the panel closes.
        returnState = returnTo;
        screenState = 12;
        scrollLine = 0;
        dirty = true;
    }

    // ---- world map and camera ----

    // the resource "map" + world: a line of tile flags, then a line of tile digits a row; lines from "#" are comments
    private static void loadMap(int world) {
        try {
            InputStream in = GameScreen.class.getResourceAsStream("/map" + world);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            int rows = 0;
            int columns = 0;
            int line = 0;
            boolean fresh = true;
            boolean comment = false;
            while ((b = in.read()) != -1) {
                // A "#" counts only at the start of a line, and a comment's own newline ends it
                // without counting as a line.
                comment |= fresh && b == '#';
                fresh = b == '\n';
                if (comment) {
                    comment = !fresh;
                } else if (b == '\n') {
                    // The first line becomes tileFlags, and every later newline ends a map row, so
                    // the last row must end with one to count.
                    if (line > 0) {
                        rows++;
                    } else {
                        tileFlags = out.toByteArray();
                        out.reset();
                    }
                    line++;
                } else if (b >= '0' && b <= '9') {
                    // Digits are stored as 0 to 9 and other characters ignored; columns are
                    // counted on the first map row only.
                    out.write(b - '0');
                    columns += rows == 0 && line > 0 ? 1 : 0;
                }
            }
            in.close();
            mapTiles = out.toByteArray();
            mapColumns = columns;
            mapRows = rows;
        } catch (Exception ex) {
        }
    }

    public static byte[] currentMap() {
        return mapTiles;
    }

    // the number of rows
    public static int mapWidth() {
        return mapRows;
    }

    // the number of columns (the length of a row)
    public static int mapHeight() {
        return mapColumns;
    }

    public static int tileAt(byte[] tiles, int index) {
        return tiles[index];
    }

    public static int findTile(byte[] tiles, int col, int row) {
        // Outside the map the tile is 4.
        return col < 0 || row < 0 || col >= mapColumns || row >= mapRows ? 4 : tiles[col + row * mapColumns];
    }

    // below 4 walkable, 3 a special tile, 4 and up blocked
    public static int tileFlag(int tile) {
        return tileFlags[tile];
    }

    public static void centerOn(int x, int y) {
        // Puts the point's cell centre at the middle of the 128 by 136 view, clamped to the map: x
        // 200 gives 200 + 8 - 64 = 144 when the map is wide enough.
        targetX = max(0, min(x + cellWidth / 2 - 64, mapColumns * cellWidth - 128));
        targetY = max(0, min(y + cellHeight / 2 - 68, mapRows * cellHeight - 136));
    }

    public static void shiftCamera(int dx, int dy) {
        // the view stays within the map; at its right edge, which scrollCamera checks before the rows, the rows still follow
        if (dx > 0 && cameraX + dx > mapColumns * cellWidth - 128 && cursorX - cameraY / cellHeight > viewRows - 2) {
            dy = cellHeight;
        }
        cameraX = max(0, min(cameraX + dx, mapColumns * cellWidth - 128));
        // going up, the cursor's row tops the view whole (at the bottom edge the view is off the rows' grid)
        cameraY = max(0, min(dy < 0 ? (cameraY + dy) / cellHeight * cellHeight : cameraY + dy, mapRows * cellHeight - 136));
        targetX = cameraX;
        targetY = cameraY;
    }

    // the camera glides to its target by zoom pixels a frame
    public static void setZoom(int step) {
        zoom = step;
    }

    private static void stepCamera() {
        // Each axis moves at most zoom pixels a frame: from 90 toward 100 with zoom 8 it goes 98,
        // then 100. isBusy stays true until both arrive.
        cameraX += max(-zoom, min(zoom, targetX - cameraX));
        cameraY += max(-zoom, min(zoom, targetY - cameraY));
        isBusy = cameraX != targetX || cameraY != targetY;
    }

    // ---- paths: maps of distances, 100 a free cell, -100 an enemy's, 0 blocked ----

    public static byte[] neighborOffsets(int row, int hex) {
        if (hex == 0) {
            // Column and row offset pairs: left, right, up and down.
            return new byte[] {-1, 0, 1, 0, 0, -1, 0, 1};
        }
        // On a hex grid the diagonal neighbours of an even row lie in columns c - 1 and c, and
        // those of an odd row in c and c + 1.
        int shift = row % 2 != 0 ? 0 : -1;
        return new byte[] {-1, 0, 1, 0, (byte) shift, -1, (byte) (shift + 1), -1, (byte) shift, 1, (byte) (shift + 1), 1};
    }

    public static boolean inBounds(int x, int y, int width, int height) {
        return x >= 0 && y >= 0 && x < width && y < height;
    }

    // stores distance + 1 from (x, y) in the free cells it reaches and -(distance + 1) in the enemy cells next to them
    public static void fillDistances(byte[] map, int width, int targetCol, int targetRow, int x, int y, int mode, int hex) {
        // Breadth-first by whole sweeps: each pass gives the free neighbours of cells holding d
        // the value d + 1. Enemy cells get the negative value but never spread. It stops when a
        // pass adds nothing or the target, if any, is reached, and d stays below 99, so a distance
        // never equals the free mark 100.
        int height = map.length / width;
        map[x + y * width] = 1;
        for (int d = 1; d < 99; d++) {
            boolean grew = false;
            for (int i = 0; i < map.length; i++) {
                if (map[i] != d) {
                    continue;
                }
                byte[] offsets = neighborOffsets(i / width, hex);
                for (int k = 0; k < offsets.length; k += 2) {
                    int c = i % width + offsets[k];
                    int r = i / width + offsets[k + 1];
                    if (inBounds(c, r, width, height)) {
                        byte cell = map[c + r * width];
                        if (cell == 100) {
                            map[c + r * width] = (byte) (d + 1);
                            grew = true;
                        } else if (cell == -100) {
                            map[c + r * width] = (byte) -(d + 1);
                        }
                    }
                }
            }
            if (!grew || targetCol != -1 && map[targetCol + targetRow * width] != 100 && map[targetCol + targetRow * width] != -100) {
                return;
            }
        }
    }

    // the cells from (x0, y0), not included, to (x1, y1), which may hold a unit; null where none leads there
    public static byte[] findPath(int x0, int y0, int x1, int y1, int mode, int hex) {
        // The battlefield is 7 columns wide, while the world uses its map's column count.
        int width = hex == 1 ? 7 : mapHeight();
        byte[] map = hex == 1 ? BattleEngine.buildTileMap() : GameState.buildAccessMap(currentMap());
        if (!inBounds(x1, y1, width, map.length / width) || x0 == x1 && y0 == y1) {
            return null;
        }
        for (int i = 0; i < map.length; i++) {
            // Any mode but 0 treats every cell as free.
            if (mode != 0) {
                map[i] = 100;
            }
        }
        // The goal is made free so that a unit standing on it can be reached.
        if (hex == 1 || GameState.findUnitAt(GameState.units, x1, y1) != -1) {
            map[x1 + y1 * width] = 100;
        }
        fillDistances(map, width, x1, y1, x0, y0, mode, hex);
        int d = map[x1 + y1 * width];
        // 100 means the goal was never reached, and 1 or less means it is the start or was not
        // entered.
        if (d == 100 || d <= 1) {
            return null;
        }
        // A goal holding d is d - 1 steps away, so a value of 4 gives 3 cells. They are filled
        // from the goal backward, each time moving to the first neighbour one lower.
        byte[] path = new byte[(d - 1) * 2];
        int c = x1;
        int r = y1;
        while (d > 1) {
            path[(d - 2) * 2] = (byte) c;
            path[(d - 2) * 2 + 1] = (byte) r;
            byte[] offsets = neighborOffsets(r, hex);
            for (int k = 0; k < offsets.length; k += 2) {
                int nc = c + offsets[k];
                int nr = r + offsets[k + 1];
                if (inBounds(nc, nr, width, map.length / width) && map[nc + nr * width] == d - 1) {
                    c = nc;
                    r = nr;
                    break;
                }
            }
            d--;
        }
        return path;
    }

    public static void sortUnits(Actor[] list, int[] keys) {
        // Insertion sort ascending by key, moving each key and its actor together; equal keys keep
        // their order.
        for (int i = 1; i < list.length; i++) {
            for (int k = i; k > 0 && keys[k - 1] > keys[k]; k--) {
                int key = keys[k];
                keys[k] = keys[k - 1];
                keys[k - 1] = key;
                Actor actor = list[k];
                list[k] = list[k - 1];
                list[k - 1] = actor;
            }
        }
    }

    // ---- arrays and numbers ----

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    private static java.util.Random randomizer = new java.util.Random();

    // 0 to n, both included; 0 for n <= 0
    public static int random(int n) {
        // random(2) returns 0, 1 or 2.
        return n <= 0 ? 0 : randomizer.nextInt(n + 1);
    }

    public static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

    public static int terrainVariety() {
        return 1;
    }

    public static int indexOf(int value, short[] list) {
        // A null list counts as not found.
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOf(int value, byte[] list) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == value) {
                return i;
            }
        }
        return -1;
    }

    // removes k * n items at pos, then inserts ins at pos
    public static short[] spliceShorts(short[] a, short[] ins, int pos, int k, int n) {
        // a = {1, 2, 3, 4}, ins = {9}, pos 1, k 1 and n 2 give {1, 9, 4}. Appending uses pos =
        // length with k 0, and removing uses an empty ins.
        short[] out = new short[a.length - k * n + ins.length];
        System.arraycopy(a, 0, out, 0, pos);
        System.arraycopy(ins, 0, out, pos, ins.length);
        System.arraycopy(a, pos + k * n, out, pos + ins.length, a.length - pos - k * n);
        return out;
    }

    public static byte[] spliceBytes(byte[] a, byte[] ins, int pos, int k, int n) {
        byte[] out = new byte[a.length - k * n + ins.length];
        System.arraycopy(a, 0, out, 0, pos);
        System.arraycopy(ins, 0, out, pos, ins.length);
        System.arraycopy(a, pos + k * n, out, pos + ins.length, a.length - pos - k * n);
        return out;
    }

    public static byte[] removeRange(byte[] a, int start, int n) {
        // A new array of the n items from start.
        byte[] out = new byte[n];
        System.arraycopy(a, start, out, 0, n);
        return out;
    }

    public static byte[] truncate(byte[] a, int n) {
        byte[] out = new byte[n];
        // A longer length pads with zeros.
        System.arraycopy(a, 0, out, 0, min(n, a.length));
        return out;
    }

    public static short[] resize(short[] a, int n) {
        short[] out = new short[n];
        System.arraycopy(a, 0, out, 0, min(n, a.length));
        return out;
    }

    public static int[] resize(int[] a, int n) {
        int[] out = new int[n];
        System.arraycopy(a, 0, out, 0, min(n, a.length));
        return out;
    }

    // ---- resources and the record store ----

    public static DataInputStream openResource(String name) {
        InputStream in = GameScreen.class.getResourceAsStream("/" + name);
        // null when the resource is absent.
        return in == null ? null : new DataInputStream(in);
    }

    public static short[] readShorts(DataInputStream in, int n) throws java.io.IOException {
        short[] out = new short[n];
        for (int i = 0; i < n; i++) {
            out[i] = in.readShort();
        }
        return out;
    }

    public static byte[] readBytes(DataInputStream in, int n) throws java.io.IOException {
        byte[] out = new byte[n];
        in.readFully(out);
        return out;
    }

    public static boolean storeExists(String name) {
        // listRecordStores returns null when no store exists, which counts as absent.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean saveStore(ByteArrayOutputStream data, String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] bytes = data.toByteArray();
            // The data is one record, added the first time and overwritten as record 1 after that.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            // Any failure reports false.
            return false;
        }
    }
}
