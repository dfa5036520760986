/*
 * Runs a single scene object whose state field picks what each frame does. advanceFrame does the
 * update and draw does the rendering. State 0 loads a level one step per frame and then switches
 * to state 6. State 1 steps every unit, the hero, the camera and the effects, then re-sorts. State
 * 3 runs the purchase and shop dialogs. States 2 and 7 hand over to MenuScreen, and state 4 waits
 * for a key before going to the title scene. The static units and enemies arrays are shared with
 * other classes; sortUnits orders them by depth and drawUnits consumes that order.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Only getInstance creates the object, because the constructor is private. tick starts a level
 * load by entering state 0, and step frees the level resources.
 */
public final class BattleScene implements Animatable {
    /**
     * Holds one of the values 0, 1, 2, 3, 4, 6 or 7, which draw and advanceFrame switch on. It is
     * normally written through setState, which also clears the key state.
     */
    public static byte state = 0;
    private byte stepIndex;
    /**
     * Slots 0 to unitCount-1 are live and the slots after them are null. removeUnit keeps this by
     * shifting the array down, so any index held across a removal can go stale.
     */
    public static AnimatedEntity[] units;
    public static int unitCount;
    /**
     * Holds up to 300 enemies; enemyCount of them are live. findTarget returns indices into this
     * array, and visibleEnemyIndices keeps them in array order rather than depth order.
     */
    public static Creature[] enemies = new Creature[300];
    public static int enemyCount;
    /**
     * Top-left of the 320x240 view in map pixels. clampCamera recomputes it from the hero, and the
     * shake code in draw adds a temporary offset on top of that.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * A permutation of 0..unitCount-1 that sortUnits keeps ordered by depth key. It is reset to
     * the identity whenever units are shifted, because the old indices no longer match the array.
     */
    public short[] unitOrder;
    /**
     * The on-screen subset of unitOrder, still in depth order, holding visibleUnitCount entries.
     */
    public short[] visibleUnitIndices;
    public static int visibleUnitCount;
    public static short[] visibleEnemyIndices = new short[300];
    public static int visibleEnemyCount;
    /**
     * A value of -1 (or any negative value) makes drawUnits draw the tile map. Any value of 0 or
     * more is used as a flat fill instead.
     */
    public int backgroundColor = -1;
    public int overlayColor = 0;
    /**
     * Counts down once per drawn frame in states 1 and 6 while the camera jitters.
     */
    public int shakeTimer = 0;
    public static boolean showOverlay = false;
    public static boolean paused = false;
    public static boolean dialogOpen = false;
    public static boolean hudHidden = false;
    public static int introFrames;
    public static boolean showSpecialPanel = false;
    public static boolean showAlert = false;
    public static boolean waitingResult = false;
    public static boolean skipRender = false;
    public static boolean showMenu = false;
    public static boolean inBoss = false;
    public static boolean showColorOverlay = false;
    /**
     * tipIndex picks one of these rows at random each time setState(0) begins a load.
     */
    public static final char[][] tips = {"主角在人界会持续掉血，3键技能能提供巨大帮助".toCharArray(), "回血点能够回复主角全部的生命与怒气！".toCharArray(), "强化主角身体能够获得大量的防御与生命加成".toCharArray(), "升级技能在提高技能效果的同时还能获得攻击力等属性加成".toCharArray(), "回血点有自动存档功能".toCharArray(), "装备是关键，装备等级越高，攻击与防御越高".toCharArray(), "身体强化最多可以获得350%的加成".toCharArray(), "升级技能可最多获得攻击力500%的加成".toCharArray(), "0键技能是一次击败大量敌人的利器".toCharArray(), "每个boss都有自己的攻击方式，找到诀窍才是制胜的关键".toCharArray()};
    /**
     * Set by requestRedraw. In the states that do not repaint the map every frame, the next draw
     * call then repaints it once.
     */
    private static boolean needsRedraw = false;
    public static byte tipIndex;
    /**
     * While this is positive, drawBars shows frame 1 of the top bar instead of frame 0, and it
     * counts down one per drawn bar.
     */
    public static byte flashFrames = 2;
    /**
     * Each row is a list of glyph ids passed to UiRenderer.drawGlyphs. The message type in
     * messageQueue entries selects the row, so types 0 to 7 each have one row.
     */
    private static final short[][] messageGlyphs = {{17, 18, 152, 153, 165}, {4, 5, 154, 155, 156, 165}, {157, 158, 159, 160}, {66, 14}, {161, 77}, {161, 77, 162, 163}, {164, 89, 152, 153, 165}, {166, 167, 168, 152, 5, 96, 38, 4, 5}};
    /**
     * Sets up 10 floating-effect slots of 7 ints, 5 dialog lines, 2 option labels and a 40-slot
     * message ring. queueTimer starts at 25, the reset value used by the message playback in draw.
     */
    private BattleScene() {
        effects = new int[10][7];
        progressUpdated = false;
        progressChanged = false;
        pickupCount = 0;
        pickupTimer = 0;
        menuY = 0;
        panelY = 240;
        insufficientFunds = false;
        purchasePending = false;
        confirmed = false;
        lineCount = 0;
        showDialog = false;
        dialogLines = new char[5][];
        dialogOptions = new String[2];
        playIndex = 0;
        queueTail = 0;
        queueLength = 0;
        queueTimer = 25;
        messageQueue = new short[40][];
        manager = GameDataLoader.getInstance();
    }
    /**
     * A positive value counts down once per drawn frame and frees the particles on reaching 0. A
     * value of -1 keeps the effect running with no end.
     */
    private int effectTimer = 0;
    /**
     * One row per particle; what each column means depends on effectType, as set up in setEffect
     * and in the particle loops in draw.
     */
    private short[][] particles;
    private byte effectType;
    private int effectParam;
    private int shakeDx;
    private int shakeDy;
    private byte selectedOption;
    private static BattleScene instance;
    public static short[][] tileTable = new short[5][4];
    /**
     * Loaded once during load step 8 and placed at (308, 237). After that it is drawn and updated
     * each frame in state 1.
     */
    private ResourceCache monsterView;
    /**
     * tick allocates it with 576 entries and step drops it.
     */
    private int[] pixelBuffer;
    /**
     * For a layer-1 entity, scans every live enemy that passes noLayerOverlap against layer 1 and
     * canAct, and keeps the smallest distance. It returns that enemy's index, or -1 if none was
     * closer than 30000. For example, enemies at distances 400 and 250 give the index of the one
     * at 250. Any other layer falls through and returns -1.
     */
    public static int findTarget(Creature entity) {
        int nearestDist = 30000;
        int nearestIdx = -1;
        switch (entity.layer) {
        case 1:
            for (int target = 0; target < enemyCount; target++) {
                if (Creature.noLayerOverlap((byte)1, enemies[target].layer) && enemies[target].canAct()) {
                    int dist = entity.distanceTo(enemies[target]);
                    if (dist < nearestDist) {
                            nearestIdx = target;
                            nearestDist = dist;
                    }
                }
            }
            break;
        case 2:
            // A layer-2 entity gets the hero's own enemyIndex as its result, and only when the hero
            // is closer than the sentinel.
            if (entity.distanceTo(GameData.hero) < 30000) {
                nearestIdx = GameData.hero.enemyIndex;
            }
            break;
        }
        return nearestIdx;
    }
    /**
     * Horizontally there is a dead zone: the camera moves only when the target leaves screen x 152
     * to 168. It then puts the target back at that edge, so x=300 with cameraX=100 gives
     * 300+8-160=148, placing the target at 152. Vertically the target is put back at screen y 112
     * whenever it differs.
     */
    public static void clampCamera(int x, int y) {
        if (x - cameraX < 152) {
            cameraX = x + 8 - 320 / 2;
        } else if (x - cameraX > 168) {
            cameraX = x - 8 - 320 / 2;
        }
        if (y - cameraY < 112) {
            cameraY = y + 8 - 240 / 2;
        } else if (y - cameraY > 112) {
            cameraY = y - 8 - 240 / 2;
        }
        // Clamps the camera to the range from 0 to the map size minus the screen. A map smaller
        // than the screen pins the camera at 0, so a target at x=100 from cameraX=0 first gives
        // -52 and then 0.
        cameraX = cameraX < 0 ? 0 : cameraX;
        cameraX = cameraX > TileMap.getInstance().pixelWidth - 320 ? TileMap.getInstance().pixelWidth - 320 > 0 ? TileMap.getInstance().pixelWidth - 320 : 0 : cameraX;
        cameraY = cameraY < 0 ? 0 : cameraY;
        cameraY = cameraY > TileMap.getInstance().pixelHeight - 240 ? TileMap.getInstance().pixelHeight - 240 > 0 ? TileMap.getInstance().pixelHeight - 240 : 0 : cameraY;
    }
    // Draws units and effects merged by depth
    private void drawUnits(Graphics g) {
        // Both lists are already sorted by depth, so this is a single merge pass. Units are keyed
        // by posY plus extraFlag shifted by 10, which lifts flagged units 1024 depth units later.
        // Effects are keyed by y + z. On a tie the effect is drawn first.
        int effectRef = 0;
        // A non-negative backgroundColor fills the whole screen with that colour and skips the tile
        // map entirely.
        if (backgroundColor >= 0) {
            UiRenderer.fillColorRect(g, backgroundColor, 0, 0, 320, 240);
        } else {
            UiRenderer.fillColorRect(g, 0, 0, 0, 320, 240);
            TileMap.getInstance().scrollTo(cameraX, cameraY);
            TileMap.getInstance().drawBackground(g, 0, 0);
        }
        // Effects.order lists pool indices in depth order. The merge below reads it as-is, so it
        // relies on sortAndCull having ordered it earlier.
        int totalEffects = Effects.getInstance().count;
        Effects fx = Effects.getInstance();
        int spriteIndex = 0;
        while (spriteIndex < visibleUnitCount && effectRef < totalEffects) {
            if (units[visibleUnitIndices[spriteIndex]].posY + (units[visibleUnitIndices[spriteIndex]].extraFlag <<
                    10) < fx.pool[fx.order[effectRef]].y + fx.pool[fx.order[effectRef]].z) {
                units[visibleUnitIndices[spriteIndex]].drawScrolled(g);
                spriteIndex++;
            } else {
                fx.pool[fx.order[effectRef]].draw(g);
                effectRef++;
            }
        }
        // Once either list runs out, the rest of the other is drawn unchanged, because it is
        // already sorted.
        for (; spriteIndex < visibleUnitCount; spriteIndex++) {
            units[visibleUnitIndices[spriteIndex]].drawScrolled(g);
        }
        for (; effectRef < totalEffects; effectRef++) {
            fx.pool[fx.order[effectRef]].draw(g);
        }
    }
    private short menuY = 0;
    private short panelY = 240;
    /**
     * The top bar slides up 6 px a frame, down to -48, while the hero is within 80 px of the
     * screen top and 205 px of its left edge. Otherwise it slides back down to 0, so it moves out
     * of the hero's way.
     */
    private void drawBars(Graphics g) {
        if (GameData.hero.posY - cameraY < 80 && GameData.hero.posX - cameraX < 205) {
            menuY -= 6;
            menuY = menuY < -48 ? -48 : menuY;
        } else {
            menuY += 6;
            menuY = menuY > 0 ? 0 : menuY;
        }
        if (flashFrames > 0) {
            GameDataLoader.uiCache.drawAt(g, 1, 96, menuY);
            flashFrames--;
        } else {
            GameDataLoader.uiCache.drawAt(g, 0, 96, menuY);
        }
        // The fill sprite is clipped to a width of hp*114/max HP, with the maximum read as stat 7.
        // For example, 50 of 200 HP shows 28 of the 114 px. The clip is switched off again right
        // after, so later drawing is not cut.
        UiRenderer.setClipEnabled(true);
        UiRenderer.setClipRect(52, menuY, GameData.hero.hp * 114 /
                GameData.hero.getStat((byte)7), 16);
        GameDataLoader.uiCache.drawAt(g, 2, 96, menuY);
        UiRenderer.setClipEnabled(false);
        UiRenderer.setClipEnabled(true);
        // The experience fill uses the same scheme, exp*114/expForNextLevel, drawn from sprite 32.
        UiRenderer.setClipRect(52, menuY, GameData.exp * 114 /
                GameData.expForNextLevel(), 32);
        GameDataLoader.uiCache.drawAt(g, 32, 96, menuY);
        UiRenderer.setClipEnabled(false);
    }
    public static void requestRedraw() {
        needsRedraw = true;
    }
    // Insertion sort of units by depth, then collects the visible ones
    private void sortUnits() {
        // One pass over neighbours. When a pair is out of order, the later index is taken out and
        // the scan walks back to the first slot whose key is not greater than it. The slots
        // between are shifted right and the index is dropped in after that slot. Because the order
        // barely changes between frames, this is close to linear. For example, keys [10,30,20]
        // give i=1, find 10 at j=0, shift 30 right and give [10,20,30]. Equal keys stay in their
        // current order.
        for (short i = 0; i < unitCount - 1; i++) {
            if (units[unitOrder[i]].posY + (units[unitOrder[i]].extraFlag << 10) >
                    units[unitOrder[i + 1]].posY + (units[unitOrder[i + 1]].extraFlag << 10)) {
                short tempIdx = unitOrder[i + 1];
                for (int j = i; j >= 0; j--) {
                    if (units[tempIdx].posY + (units[tempIdx].extraFlag << 10) >=
                            units[unitOrder[j]].posY + (units[unitOrder[j]].extraFlag << 10)) {
                        System.arraycopy(unitOrder, j + 1, unitOrder, j + 2, i - j);
                        unitOrder[j + 1] = tempIdx;
                        break;
                    } else if (j == 0) {
                        System.arraycopy(unitOrder, j, unitOrder, j + 1, i - j +
                                1);
                        unitOrder[j] = tempIdx;
                    }
                }
            }
        }
        visibleUnitCount = 0;
        for (short k = 0; k < unitCount; k++) {
            if (units[unitOrder[k]].isOnScreen()) {
                visibleUnitIndices[visibleUnitCount] = unitOrder[k];
                visibleUnitCount++;
            }
        }
        // Enemy visibility is kept in array order and is not depth-sorted.
        visibleEnemyCount = 0;
        for (short m = 0; m < enemyCount; m++) {
            if (enemies[m].isOnScreen()) {
                visibleEnemyIndices[visibleEnemyCount] =  m;
                visibleEnemyCount++;
            }
        }
    }
    /**
     * While introFrames is positive, only the intro animation is drawn: anim 0 in a boss fight,
     * otherwise anim 1. Its frame restarts when the anim changes, and the method returns before
     * the panel.
     */
    private void drawPanel(Graphics g) {
        int panelFrame = 1;
        int panelSprite = 3;
        SpriteBank s = GameDataLoader.uiCache;
        if (introFrames > 0) {
            panelFrame = inBoss ? 0 : 1;
            s.posX = 160;
            s.posY = 240;
            if (s.animIndex != panelFrame) {
                s.animFrame = 0;
                s.animIndex = panelFrame;
            }
            s.draw(g);
            s.advanceFrame();
            introFrames--;
            return;
        }
        // The panel slides down to 270 while the hero is in the bottom 30 px of the screen, and
        // back up to 240 otherwise.
        if (GameData.hero.posY - cameraY > 210) {
            panelY += 6;
            panelY = panelY > 270 ? 270 : panelY;
        } else {
            panelY -= 6;
            panelY = panelY < 240 ? 240 : panelY;
        }
        if (inBoss) {
            panelSprite = 4;
        }
        GameDataLoader.uiCache.drawAt(g, panelSprite, 160, panelY);
        // The energy gauge is split into bands of 25, 20 and 10 out of 55 parts of maxEnergy.
        // Below the first band, sprite 5 shows through a window that rises by
        // energy*25/(maxEnergy*25/55) px. For example, with maxEnergy 110 and energy 20, the band
        // limit is 50 and the window rises by 10 px.
        if (GameData.energy < GameData.maxEnergy * 25 / 55) {
            UiRenderer.setClipEnabled(true);
            UiRenderer.setClipRect(0, panelY - 42 + 25 - GameData.energy *
                    25 / (GameData.maxEnergy * 25 / 55), 320, 25);
            GameDataLoader.uiCache.drawAt(g, 5, 160, panelY);
            UiRenderer.setClipEnabled(false);
        } else if (GameData.energy < GameData.maxEnergy * 45 / 55) {
            GameDataLoader.uiCache.drawAt(g, 5, 160, panelY);
            UiRenderer.setClipEnabled(true);
            UiRenderer.setClipRect(0, panelY - 42, 320, (GameData.energy - GameData.maxEnergy * 25 / 55)
                    * 20 / (GameData.maxEnergy * 20 / 55));
            GameDataLoader.uiCache.drawAt(g, 6, 160, panelY);
            UiRenderer.setClipEnabled(false);
        } else if (GameData.energy < GameData.maxEnergy) {
            GameDataLoader.uiCache.drawAt(g, 5, 160, panelY);
            GameDataLoader.uiCache.drawAt(g, 6, 160, panelY);
            UiRenderer.setClipEnabled(true);
            UiRenderer.setClipRect(0, panelY - 34 + 10 - (GameData.energy - GameData.maxEnergy * 45 / 55) *
                    10 / (GameData.maxEnergy * 10 / 55), 320, 10);
            GameDataLoader.uiCache.drawAt(g, 7, 160, panelY);
            UiRenderer.setClipEnabled(false);
        } else {
            GameDataLoader.uiCache.drawAt(g, 8, 160, panelY);
        }
    }
    /**
     * Creates the scene on first use and returns the same object after that.
     */
    public static BattleScene getInstance() {
        if (instance == null) {
            instance = new BattleScene();
        }
        return instance;
    }
    /**
     * Text lines are centred at x 160, one every fontHeight+2 px from y 36; anchor 17 is
     * HCENTER|TOP. The two options sit 34 px apart, and the selected one uses panel style 5 while
     * the other uses style 6.
     */
    private void drawDialog(Graphics g) {
        MenuScreen.getInstance().drawPanelShape(g, 7, 72, 18, 176, 204);
        MenuScreen.getInstance().drawPanelShape(g, 1, 80, 34, 160, 105);
        g.setColor(16777215);
        for (byte i = 0; i < lineCount; i++) {
            g.drawChars(dialogLines[i], 0, dialogLines[i].length, 160,
                    (ColorCodes.fontHeight + 2) * i + 36, 17);
        }
        for (byte i = 0; i < 2; i++) {
            MenuScreen.getInstance().drawPanelShape(g, i == selectedOption ? 5 : 6,
                    80, i * 34 + 145, 160, 24);
            g.setColor(16777215);
            g.drawString(dialogOptions[i], 160, 157 - ColorCodes.halfHeight + i * 34, 17);
        }
    }
    /**
     * Passing -1 stops any effect and frees its particles. Types 0 and 1 start with empty
     * particles that draw respawns. Type 2 seeds all 80 so the screen starts full.
     */
    public final void setEffect(byte eff, int duration) {
        if (eff == -1) {
            effectTimer = 0;
            particles = null;
            return;
        }
        effectTimer = duration;
        effectType = eff;
        switch (effectType) {
        case 0:
            particles = new short[80][4];
            effectParam = 6;
            break;
        case 1:
            particles = new short[80][5];
            break;
        case 2:
            particles = new short[80][5];
            effectParam = 6;
            for (int i = 0; i < particles.length; i++) {
                // Long lives of 300 to 500 frames. A spawn value r from 0 to 560 is mapped onto
                // the top edge when r is below 320, otherwise onto the right edge at y=r-320; for
                // example, r=400 gives x=320 and y=80.
                particles[i][0] = (short)ByteUtils.randomInRange(300, 500);
                particles[i][1] = (short)ByteUtils.randomInRange(1, 5);
                particles[i][2] = (short)ByteUtils.randomInRange(0, 320 *
                        2 - 80);
                // The y value must be taken from the unclamped r before the next line caps x at
                // 320. Both are then jittered by up to 30 px.
                particles[i][3] = particles[i][2] < 320 ? (short)0 : (short)(particles[i][2] - 320);
                particles[i][2] = particles[i][2] > 320 ? 320 : particles[i][2];
                particles[i][3] += ByteUtils.randomInRange(-30, 30);
                particles[i][2] += ByteUtils.randomInRange(-30, 30);
                particles[i][4] =  particles[i][1];
            }
            break;
        }
    }
    private int[][] effects;
    private boolean hasEffects = false;
    private boolean progressUpdated = false;
    private int progressValue;
    private int progressMax;
    private boolean progressChanged = false;
    private int pickupCount = 0;
    private int pickupTimer = 0;
    /**
     * Case 0 restarts the load sequence at step 0 and picks a tip. Case 6 first calls
     * GameData.setState(0) when stepState is 1 or 3, then falls into the common tail. Every path
     * zeroes GameMain.keyState and stores the new state.
     */
    public final void setState(int s) {
        switch (s) {
        case 0:
            stepIndex = 0;
            tipIndex = (byte)ByteUtils.randomInRange(0, tips.length - 1);
            break;
        case 2:
            MenuScreen.getInstance().resetAll();
            break;
        case 6:
            switch (GameData.stepState) {
            case 1:
            case 3:
                GameData.getInstance().setState((byte)0);
            default:
                GameMain.keyState = 0;
                state = (byte)s;
                return;
            }
        }
        GameMain.keyState = 0;
        state = (byte)s;
    }
    private boolean insufficientFunds = false;
    private boolean purchasePending = false;
    private TriggerEntity pendingItem;
    private int cost;
    /**
     * The price adds up, for each row of the item's stage data, the item base value from itemInfo
     * column 2 times 20 times the row's count. For example, one row with base 15 and count 2 costs
     * 600. The yes/no dialog then opens in state 3.
     */
    public final void startPurchase(TriggerEntity item) {
        purchasePending = true;
        pendingItem = item;
        cost = 0;
        for (int i = 0; i < GameDataLoader.stageData[item.kind].length; i++) {
            cost += MapData.itemInfo[GameDataLoader.stageData[item.kind][i][0]][GameDataLoader.stageData[item.kind][i][1]][2] * 20 * GameDataLoader.stageData[item.kind][i][2];
        }
        showDialogText(new StringBuffer().append("是否花费").append(cost).append("金钱开启神秘宝箱，获取强力隐藏装备").toString(), "是", "否");
        setState(3);
    }
    private boolean confirmed = false;
    private byte lineCount;
    private boolean showDialog;
    private char[][] dialogLines;
    private String[] dialogOptions;

    @Override
    public final void draw(Graphics g) {
        switch (state) {
        case 0:
            MenuScreen.getInstance();
            MenuScreen.drawLoading(g, stepIndex);
            break;
        case 1:
        case 6:
            // In states 1 and 6, a pending redraw repaints units first. paused, hudHidden and
            // showMenu each hand the frame to a MenuScreen view and skip the rest of this branch.
            if (needsRedraw) {
                drawUnits(g);
                needsRedraw = false;
            }
            if (paused) {
                MenuScreen.getInstance().drawCurrentScreen(g);
                break;
            }
            if (hudHidden) {
                MenuScreen.getInstance().drawShop(g);
                break;
            }
            if (showMenu) {
                MenuScreen.getInstance().drawMap(g);
                break;
            }
            // Shake is applied in draw. The last offset is undone first, then a new one is picked
            // on odd frames and mirrored on even frames, so the camera swings around its base
            // position.
            if (shakeTimer > 0) {
                cameraX -= shakeDx;
                cameraY -= shakeDy;
                if ((GameMain.frameCount & 1) == 1) {
                    shakeDx = ByteUtils.randomInRange(-1, 1);
                    shakeDy = ByteUtils.randomInRange(3, 4);
                } else {
                    shakeDx = -shakeDx;
                    shakeDy = -shakeDy;
                }
                cameraX += shakeDx;
                cameraY += shakeDy;
                shakeTimer--;
            }
            if (MenuScreen.busy) {
                MenuScreen.getInstance().drawPagedText(g);
                break;
            }
            if (showSpecialPanel) {
                MenuScreen.getInstance().drawStatusScreen(g);
            } else {
                UiRenderer.fillColorRect(g, 0, 0, 0, 320, 240);
                drawUnits(g);
                // Each effects slot holds remaining frames, status, value, world x and y, and x
                // and y speed. A live slot is drawn relative to the camera, moved by its speed and
                // counted down. hasEffects stays true only while some slot is alive.
                if (hasEffects) {
                    hasEffects = false;
                    for (int effectIndex = 0; effectIndex < effects.length; effectIndex++) {
                        if (effects[effectIndex][0] > 0) {
                            UiRenderer.drawStatus(g, effects[effectIndex][1],
                                    effects[effectIndex][2], effects[effectIndex][3] - cameraX,
                                    effects[effectIndex][4] - cameraY);
                            effects[effectIndex][3] += effects[effectIndex][5];
                            effects[effectIndex][4] += effects[effectIndex][6];
                            effects[effectIndex][0]--;
                            hasEffects = true;
                        }
                    }
                }
                // Effect type 0 columns are life, x, y and length. A dead particle respawns on the
                // top or right edge the same way as type 2: y is max(0, r-320) and x is r-y, so
                // r=500 gives x=320 and y=180.
                if (effectTimer > 0 || effectTimer == -1) {
                    switch (effectType) {
                    case 0:
                        g.setColor(16777215);
                        for (byte i = 0; i < particles.length; i++) {
                            if (particles[i][0] == 0) {
                                particles[i][0] = (short)ByteUtils.randomInRange(13,
                                        17);
                                particles[i][1] = (short)(ByteUtils.randomInRange(0, 320 *
                                        2 - 80));
                                particles[i][2] = (short)(particles[i][1] - 320);
                                particles[i][2] = particles[i][2] < 0 ? 0 : particles[i][2];
                                particles[i][1] -= particles[i][2];
                                particles[i][3] = (short)ByteUtils.randomInRange(4, 20);
                            } else if (particles[i][2] <= 240 && particles[i][1] >= 0) {
                                if (particles[i][0] < 5) {
                                    g.drawArc(particles[i][1] -
                                            (particles[i][3] >> particles[i][0]),
                                            particles[i][2] -
                                            (particles[i][3] >>
                                            particles[i][0] >> 1),
                                            particles[i][3] >>
                                            particles[i][0] << 1,
                                            particles[i][3] >>
                                            particles[i][0], 0, 360);
                                } else {
                                    g.drawLine(particles[i][1], particles[i][2],
                                            particles[i][1] +
                                            (particles[i][3] *
                                            effectParam >> 4),
                                            particles[i][2] - particles[i][3]);
                                    particles[i][1] -= particles[i][3] *
                                            effectParam >> 3;
                                    particles[i][2] += particles[i][3] << 1;
                                }
                                particles[i][0]--;
                            } else {
                                particles[i][0] = 0;
                            }
                        }
                        break;
                    case 1:
                        // Effect type 1 columns are life 45, size 4 to 8 (also its fall speed), x,
                        // y and a counter. Every fourth frame x jumps by up to twice the size.
                        // effectParam is reused here as the inner disc size, size-2-size/8, so
                        // size 8 gives 5.
                        for (byte i = 0; i < particles.length; i++) {
                            if (particles[i][0] == 0) {
                                particles[i][0] = 45;
                                particles[i][1] = (short)ByteUtils.randomInRange(4, 8);
                                particles[i][2] = (short)ByteUtils.randomInRange(-40, 360);
                                particles[i][3] = (short)ByteUtils.randomInRange(-60, 0);
                                particles[i][4] =  particles[i][1];
                            } else {
                                particles[i][3] += particles[i][1];
                                if (particles[i][4] > 2) {
                                    particles[i][2] += ByteUtils.randomInRange(-particles[i][1] <<
                                            1, particles[i][1] << 1);
                                    particles[i][4] = 0;
                                } else {
                                    particles[i][4]++;
                                }
                                g.setColor(5592575);
                                g.fillArc(particles[i][2] -
                                        (particles[i][1] >> 1),
                                        particles[i][3] -
                                        (particles[i][1] >> 1),
                                        particles[i][1], particles[i][1], 0,
                                        360);
                                g.setColor(16777215);
                                effectParam = (byte)(particles[i][1] - 2 -
                                        (particles[i][1] >> 3));
                                g.fillArc(particles[i][2] - (effectParam >> 1),
                                        particles[i][3] - (effectParam >> 1), effectParam, effectParam, 0, 360);
                                particles[i][0]--;
                                if (particles[i][3] > 240 || particles[i][2] < 0
                                        || particles[i][2] > 320) {
                                    particles[i][0] = 0;
                                }
                            }
                        }
                        break;
                    case 2:
                        // Effect type 2 drifts each particle left by size*3/8 and down by size/2
                        // per frame; size 4 gives 1 and 2 px. Every fourth frame x jitters by up
                        // to size*6/8, and a random one of three colours is picked per draw. The
                        // particle ends past x -20 or y 255.
                        for (byte i = 0; i < particles.length; i++) {
                            if (particles[i][0] == 0) {
                                particles[i][0] = (short)ByteUtils.randomInRange(300, 500);
                                particles[i][1] = (short)ByteUtils.randomInRange(1, 5);
                                particles[i][2] = (short)ByteUtils.randomInRange(0, 560);
                                particles[i][3] = particles[i][2] < 320 ? (short)0 : (short)(particles[i][2] - 320);
                                particles[i][2] = particles[i][2] > 320 ? 320 : particles[i][2];
                                particles[i][4] = particles[i][1];
                            } else {
                                if (particles[i][4] > 2) {
                                    particles[i][2] += ByteUtils.randomInRange(-(particles[i][1] *
                                            6 >> 3), particles[i][1] * 6 >> 3);
                                    particles[i][4] = 0;
                                } else {
                                    particles[i][4]++;
                                }
                                particles[i][2] -= particles[i][1] * 3 >> 3;
                                particles[i][3] += particles[i][1] >> 1;
                                particles[i][0]--;
                                switch (ByteUtils.randomInRange(0, 2)) {
                                case 0:
                                    g.setColor(12679365);
                                    break;
                                case 1:
                                    g.setColor(7035029);
                                    break;
                                case 2:
                                    g.setColor(9004471);
                                    break;
                                }
                                g.fillRect(particles[i][2] +
                                        (particles[i][1] >> 2), particles[i][3],
                                        particles[i][1] >> 1, particles[i][1]);
                                g.fillRect(particles[i][2], particles[i][3] +
                                        (particles[i][1] >> 2), particles[i][1],
                                        particles[i][1] >> 1);
                                if (particles[i][2] < -20 ||
                                        particles[i][3] > 255) {
                                    particles[i][0] = 0;
                                }
                            }
                        }
                        break;
                    }
                    // Only a positive timer counts down, and reaching 0 frees the particles. A
                    // timer of -1 leaves the effect running until setEffect(-1).
                    if (effectTimer > 0 && --effectTimer == 0) {
                        particles = null;
                    }
                }
                if (state == 1 && monsterView != null) {
                    monsterView.draw(g);
                    monsterView.update();
                }
            }
            switch (state) {
            case 1:
                // The progress bar is drawn only on the frame after setProgress, because the flag
                // is cleared here. Its fill is value*286/max, so 50 of 100 fills 143 px.
                if (progressChanged) {
                    progressChanged = false;
                    g.setColor(0);
                    g.drawRect(16, 192, 287, 4);
                    g.setColor(4473924);
                    g.fillRect(16 + 1, 192 + 1, 287 - 1, 4 - 1);
                    g.setColor(15874591);
                    g.fillRect(17, 193, progressValue * 286 /
                            progressMax, 1);
                    g.setColor(10299161);
                    g.fillRect(17, 194, progressValue * 286 /
                            progressMax, 2);
                }
                if (pickupCount > 0) {
                    // addPickup sets pickupTimer to 38, so sprite 11 shows for the first 5 frames
                    // after each pickup and sprite 12 after that.
                    GameDataLoader.uiCache.drawAt(g, pickupTimer > 33 ? 11 : 12, 327, 77);
                    UiRenderer.drawNumber(g, pickupCount, 270, 44, 6, 24);
                }
                drawBars(g);
                drawPanel(g);
                break;
            case 6:
                MapScript.getInstance().drawDialogs(g);
                break;
            }
            if (showOverlay) {
                TextDialog.getInstance().renderNotice(g);
            }
            if (showColorOverlay) {
                UiRenderer.fillColorRect(g, overlayColor, 0, 0, 320, 240);
            }
            if (showDialog) {
                drawDialog(g);
            }
            // A message is shown while the ring is not empty. Type 4 reads an item category, item
            // id and number, and places the icon and number after the name at 12 px per character.
            // Type 5 reads a single number.
            if (queueTail != playIndex) {
                MenuScreen.getInstance().drawPanelShape(g, 7, 100, 184, 120, 20);
                switch (messageQueue[playIndex][0]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 6:
                case 7:
                    // For these types, the type code is used directly as the row of messageGlyphs.
                    UiRenderer.drawGlyphs(g, messageGlyphs[messageQueue[playIndex][0]], 0, 160, 194, 2);
                    break;
                case 4:
                    UiRenderer.drawGlyphs(g, messageGlyphs[4], 0, 110, 194, 1);
                    MenuScreen.getInstance();
                    MenuScreen.drawItemName(g, messageQueue[playIndex][1], messageQueue[playIndex][2], 146, 194, 1);
                    UiRenderer.drawIcon(g, 3, MapData.itemNames[messageQueue[playIndex][1]][messageQueue[playIndex][2]].length * 12 + 146, 194, 1, 6);
                    UiRenderer.drawNumber(g, messageQueue[playIndex][3], MapData.itemNames[messageQueue[playIndex][1]][messageQueue[playIndex][2]].length * 12 + 153, 194, 1, 6);
                    break;
                case 5:
                    UiRenderer.drawGlyphs(g, messageGlyphs[5], 0, 110, 194, 1);
                    UiRenderer.drawNumber(g, messageQueue[playIndex][1], 170, 194, 1, 6);
                    break;
                }
                if (queueTail > playIndex) {
                    queueLength = queueTail - playIndex;
                } else {
                    queueLength = queueTail + messageQueue.length - playIndex;
                }
                // Timer runs faster the more messages are waiting
                queueTimer -= queueLength > 25 ? 25 : queueLength;
                if (queueTimer < 0) {
                    playIndex = ++playIndex < messageQueue.length ? playIndex : 0;
                    queueTimer = 25;
                }
            }
            break;
        case 2:
            if (needsRedraw) {
                drawUnits(g);
                drawBars(g);
                drawPanel(g);
                needsRedraw = false;
            }
            MenuScreen.getInstance().drawCurrentScreen(g);
            break;
        case 3:
            // States 3 and 4 repaint the map only when a redraw was requested, which leaves the
            // last frame on screen behind any dialog.
            if (needsRedraw) {
                drawUnits(g);
                needsRedraw = false;
            }
            if (showDialog) {
                drawDialog(g);
            }
            break;
        case 4:
            if (needsRedraw) {
                drawUnits(g);
                needsRedraw = false;
            }
            break;
        case 7:
            if (needsRedraw) {
                drawUnits(g);
                drawBars(g);
                drawPanel(g);
                needsRedraw = false;
            }
            MenuScreen.getInstance().drawCurrent(g);
            break;
        }
        // These two overlays are drawn last in every state, so they sit on top of everything else.
        if (dialogOpen) {
            TextDialog.getInstance().render(g);
        }
        if (showAlert) {
            ShopMenu.getInstance().render(g);
        }
    }
    /**
     * A solid unit is also taken out of enemies by identity, and the tail slot is nulled. The unit
     * is then released and removed from units. unitOrder is rebuilt as the identity because the
     * shift made its old indices wrong, and sortUnits restores depth order and the visible lists.
     * A unit not found in units is not released.
     */
    public final void removeUnit(AnimatedEntity unit) {
        if (unit.solid) {
            for (short i = 0; i < enemyCount; i++) {
                if (enemies[i] == unit) {
                    System.arraycopy(enemies, i + 1, enemies, i, enemyCount -
                            i - 1);
                    enemyCount--;
                    enemies[enemyCount] = null;
                    break;
                }
            }
        }
        for (short i = 0; i < unitCount; i++) {
            if (unit == units[i]) {
                unit.release();
                System.arraycopy(units, i + 1, units, i, unitCount - i - 1);
                unitCount--;
                units[unitCount] = null;
                for (short j = 0; j < unitCount; j++) {
                    unitOrder[j] = j;
                }
                sortUnits();
                return;
            }
        }
    }
    // Wraps the text into lines; on failure falls back to a default text
    public final void showDialogText(String text, String opt1, String opt2) {
        // Greedy wrapping at 152 px. When a character pushes the width past the limit, the line
        // ends before it and the next line starts with it. If every character were 12 px, a line
        // would hold 12, since the 13th reaches 156. The last character flushes the rest. Empty
        // text leaves lineCount 0 and still opens the dialog.
        do {
            char[] ch = null;
            int lineStart = 0;
            try {
                ch = text.toCharArray();
                lineCount = 0;
                for (int i = 0, width = 0; i < ch.length; i++) {
                    width += ColorCodes.font.charWidth(ch[i]);
                    if (width > 152) {
                        dialogLines[lineCount] = new char[i - lineStart];
                        for (int j = 0; j < dialogLines[lineCount].length; j++) {
                            dialogLines[lineCount][j] = ch[lineStart + j];
                        }
                        width = ColorCodes.font.charWidth(ch[i]);
                        lineCount++;
                        lineStart = i;
                    }
                    if (i == ch.length - 1) {
                        dialogLines[lineCount] = new char[i - lineStart + 1];
                        for (int j = 0; j < dialogLines[lineCount].length; j++) {
                            dialogLines[lineCount][j] = ch[lineStart + j];
                        }
                        lineCount++;
                    }
                }
                dialogOptions[0] = opt1;
                dialogOptions[1] = opt2;
                selectedOption = 0;
                showDialog = true;
                return;
            } catch (Exception ignored) {
                text = "支付三千银两,我就可以替你易容";
                opt1 = "同意";
                opt2 = "不同意";
            }
        } while (true);
    }
    private short[][] messageQueue;
    private byte playIndex;
    private byte queueTail;
    /**
     * The ring keeps one slot empty so that equal head and tail mean empty. With equal indices the
     * count computes as 40, not 39, so the message is accepted. At 39 pending, a new message is
     * dropped. The array itself is stored, not a copy.
     */
    public final void queueMessage(short[] data) {
        if (queueTail > playIndex) {
            queueLength = queueTail - playIndex;
        } else {
            queueLength = queueTail + messageQueue.length - playIndex;
        }
        if (queueLength != messageQueue.length - 1) {
            messageQueue[queueTail] = data;
            queueTail = ++queueTail >= messageQueue.length ? 0 : queueTail;
        }
    }
    private int queueLength;
    private byte queueTimer;
    private GameDataLoader manager;
    @Override
    public final void step() {
        pixelBuffer = null;
        GameDataLoader.getInstance().releaseLevel();
        TileMap.getInstance().release();
    }
    /**
     * Uses the first slot whose frame count is not positive. If the last slot is busy too, the
     * table grows by 5, the old rows are carried over and the first new slot (index 10 for a full
     * table of 10) is filled. hasEffects is set so that draw starts scanning.
     */
    public final void addEffect(int duration, int status, int value, int x, int y, int speedX, int speedY) {
        hasEffects = true;
        for (int e = 0; e < effects.length; e++) {
            if (effects[e][0] > 0) {
                if (e == effects.length - 1) {
                    int[][] newEffects = new int[effects.length + 5][7];
                    for (int j = 0; j < effects.length; j++) {
                        newEffects[j] = effects[j];
                    }
                    effects = newEffects;
                    e++;
                    effects[e][0] = duration;
                    effects[e][1] = status;
                    effects[e][2] = value;
                    effects[e][3] = x;
                    effects[e][4] = y;
                    effects[e][5] = speedX;
                    effects[e][6] = speedY;
                    break;
                }
            } else {
                effects[e][0] = duration;
                effects[e][1] = status;
                effects[e][2] = value;
                effects[e][3] = x;
                effects[e][4] = y;
                effects[e][5] = speedX;
                effects[e][6] = speedY;
                break;
            }
        }
    }
    @Override
    public final void advanceFrame() {
        switch (state) {
        case 0:
            // Level loading runs one step per frame
            switch (stepIndex) {
            case 0:
                GameMain.setNoFrameDelay(true);
                setEffect((byte)-1, 0);
                BgmPlayer.pause();
                GameDataLoader.clearStage();
                manager.releaseLevel();
                GameMain.keyState = 0;
                shakeTimer = 0;
                break;
            case 1:
                GameMain.getInstance().collectGarbage();
                break;
            case 2:
                GameDataLoader.setLevel(GameDataLoader.nextLevel);
                manager.loadAllTables();
                backgroundColor = -1;
                break;
            case 3:
                manager.loadWorld(GameDataLoader.nextLevel);
                break;
            case 4:
                GameDataLoader.notifyStage(GameDataLoader.nextLevel);
                // visibleUnitCount is set to every unit for now; sortUnits, called in step 10,
                // recomputes the real on-screen subset.
                visibleUnitCount = unitCount;
                unitOrder = new short[units.length];
                visibleUnitIndices = new short[units.length];
                for (short i = 0; i < unitCount; i++) {
                    unitOrder[i] =  i;
                }
                GameDataLoader.ensureEffects();
                GameDataLoader.ensureUi();
                break;
            case 5:
                GameData.hero.setPosition(GameDataLoader.heroX, GameDataLoader.heroY);
                GameData.hero.setDirection((byte)GameDataLoader.heroDirection);
                GameData.hero.setAnimation(GameData.hero.toFrame(0));
                clampCamera(GameDataLoader.heroX, GameDataLoader.heroY);
                GameData.hero.loadLevelStats();
                break;
            case 6:
                MapScript.getInstance().checkLocation();
                break;
            case 7:
                TileMap.getInstance().clearBuffer();
                TileMap.getInstance().rebuild(cameraX, cameraY);
                break;
            case 8:
                if (GameData.getInstance().moveAction == null) {
                    GameData.getInstance().startExploration();
                }
                Effects.getInstance().clear();
                if (monsterView == null) {
                    monsterView = ResourceCache.load("/u/mon");
                    monsterView.setPosition(308, 237);
                }
                break;
            case 9:
                hasEffects = false;
                for (int i = 0; i < effects.length; i++) {
                    effects[i][0] = 0;
                }
                pickupCount = 0;
                GameMain.getInstance().collectGarbage();
                GameData.stepState = 0;
                break;
            case 10:
                GameMain.setNoFrameDelay(false);
                BgmPlayer.play(GameDataLoader.mapType);
                stepIndex = 0;
                TextDialog.getInstance().showNotice(new StringBuffer().append(GameDataLoader.mapName).append("").toString(),
                        40);
                setState(6);
                MapScript.getInstance().update();
                sortUnits();
                stepIndex = 0;
                return;
            }
            stepIndex++;
            break;
        case 1:
            // A unit's step can remove units, which shifts the array down. When slot i then holds
            // a different unit, the same index is run again so that the unit moved into it is not
            // skipped.
            for (int i = 0; i < unitCount; i++) {
                AnimatedEntity unit = units[i];
                units[i].step();
                if (units[i] != unit) { i--; continue; }
                units[i].update();
            }
            GameData.getInstance().updateHero();
            clampCamera(GameData.hero.posX, GameData.hero.posY);
            if (MapScript.runsDuringPlay) {
                MapScript.getInstance().update();
            }
            // Pickups pay out as energy once pickupTimer runs down to 0. If setProgress was called
            // this frame, each pickup gives 3; otherwise the total is pickupCount*2/3 rounded
            // down, so 4 pickups give 12 or 2. progressUpdated lasts only one frame because it is
            // cleared just after.
            if (pickupTimer > 0) {
                pickupTimer--;
            } else {
                GameData.addEnergy(progressUpdated ? pickupCount * 3 :
                        (pickupCount << 1) / 3);
                pickupCount = 0;
            }
            progressUpdated = false;
            Effects.getInstance().stepAll();
            Effects.getInstance().sortAndCull();
            sortUnits();
            break;
        case 2:
            MenuScreen.getInstance().handleInput();
            break;
        case 3:
            // State 3 handles, in order: a text dialog that then opens the shop with flagCodes,
            // the open shop menu, the purchase prompt, and a plain dialog that returns to state 1
            // when closed.
            if (waitingResult) {
                TextDialog.getInstance().advance();
                if (!dialogOpen) {
                    waitingResult = false;
                    ShopMenu.getInstance().open(ShopMenu.flagCodes, 2);
                    showAlert = true;
                }
                return;
            }
            if (showAlert) {
                if (!ShopMenu.getInstance().handleInput()) {
                    showAlert = false;
                    ShopMenu.getInstance();
                    switch (ShopMenu.currentMenuId()) {
                    case 3:
                        // Closing menu 3 with the hero at 0 HP refills HP from stat 7. If the
                        // active slot's first save value is 0, the scene restarts from loadArgs
                        // with fresh GameData. Otherwise the slot's save file is loaded. Both
                        // paths restart loading in state 0.
                        if (GameData.hero.hp <= 0) {
                            GameData.hero.hp = GameData.hero.getStat((byte)7);
                            if (GameDataLoader.saveData[GameDataLoader.activeSlot][0] == 0) {
                                GameDataLoader.getInstance().loadArgs();
                                GameData.resetInstance();
                                GameMain.getInstance().setNextScene(getInstance());
                                getInstance().setState(0);
                            } else {
                                switch (GameDataLoader.activeSlot) {
                                case 0:
                                    GameDataLoader.getInstance().loadSaveFile("smz_1");
                                    break;
                                case 1:
                                    GameDataLoader.getInstance().loadSaveFile("smz_2");
                                    break;
                                }
                                getInstance().setState(0);
                            }
                        } else {
                            setState(1);
                        }
                        break;
                    default:
                        setState(1);
                        break;
                    }
                }
                return;
            }
            if (purchasePending) {
                // While the text box is up, the confirm key closes the prompt. If money is still
                // short and the last choice set insufficientFunds, the shop opens with altCodes;
                // otherwise the game returns to state 1.
                if (dialogOpen) {
                    if (GameMain.consumeKey(12304)) {
                        purchasePending = false;
                        dialogOpen = false;
                        showDialog = false;
                        if (GameData.money < cost) {
                            if (insufficientFunds) {
                                ShopMenu.getInstance().open(ShopMenu.altCodes, 2);
                                showAlert = true;
                                return;
                            }
                            setState(1);
                            return;
                        }
                        setState(1);
                    }
                    return;
                }
                if (GameMain.consumeKey(8192)) {
                    setState(1);
                    purchasePending = false;
                    showDialog = false;
                } else {
                    // Option 0 buys the item when money covers the cost: it deducts the money,
                    // spawns the drops and effect, and marks unlocked at the item's moveSpeed
                    // index. When money is short it shows a message and sets insufficientFunds.
                    // Option 1 lists the items and clears that flag, so closing afterwards goes
                    // back to play.
                    switch (pollInput()) {
                    case 0:
                        if (GameData.money >= cost) {
                            GameData.getInstance();
                            GameData.addMoney(-cost);
                            MapData.spawnDrops(pendingItem.kind,
                                    pendingItem);
                            Effects.getInstance().spawn(pendingItem, 6);
                            GameDataLoader.unlocked[pendingItem.moveSpeed] = true;
                            setState(1);
                            purchasePending = false;
                        } else {
                            TextDialog.getInstance().showText(5, "金钱不足!".toCharArray());
                            insufficientFunds = true;
                        }
                        break;
                    case 1:
                        TextDialog.getInstance().showItems(pendingItem.kind);
                        insufficientFunds = false;
                        break;
                    }
                }
                return;
            }
            if (dialogOpen) {
                TextDialog.getInstance().advance();
                if (!dialogOpen) {
                    setState(1);
                }
            }
            break;
        case 4:
            // State 4 waits for an open dialog and the confirm key, then switches to the title
            // scene in its state 1 with music restart flagged.
            if (dialogOpen && GameMain.consumeKey(12304)) {
                dialogOpen = false;
                GameMain.getInstance().setNextScene(TitleScene.getInstance());
                TitleScene.restartMusic = true;
                TitleScene.getInstance().active = true;
                TitleScene.getInstance().setState(1);
            }
            break;
        case 6:
            // State 6 runs scripts and dialogs, and only calls update on units, not step. The hero
            // and camera are not advanced here, unlike in state 1.
            MapScript.getInstance().update();
            MenuScreen.getInstance();
            if (dialogOpen) {
                TextDialog.getInstance().advance();
            }
            MapScript.getInstance().checkDialogKeys();
            Effects.getInstance().sortAndCull();
            sortUnits();
            for (int i = 0; i < unitCount; i++) {
                units[i].update();
            }
            break;
        case 7:
            MenuScreen.getInstance().handleMenuInput();
            break;
        }
    }
    /**
     * Two keys move the selection to option 0 or 1, and the confirm key hides the dialog and
     * returns the selected index. Every other frame returns -1, which matches no case in the
     * purchase switch.
     */
    public final int pollInput() {
        if (GameMain.consumeKey(8)) {
            selectedOption = 0;
        } else if (GameMain.consumeKey(4)) {
            selectedOption = 1;
        } else if (GameMain.consumeKey(4112)) {
            showDialog = false;
            return selectedOption;
        }
        return -1;
    }
    /**
     * Also sets progressUpdated, which makes a pickup payout on this frame use the higher rate of
     * 3 per pickup.
     */
    public final void setProgress(int value, int maxValue) {
        progressValue = value;
        progressMax = maxValue;
        progressChanged = true;
        progressUpdated = true;
    }
    /**
     * Each pickup restarts the 38-frame window, so a chain of pickups is paid out together once
     * none has arrived for 38 frames.
     */
    public final void addPickup() {
        pickupCount++;
        pickupTimer = 38;
    }
    @Override
    public final void tick() {
        // Allocates a fresh 576-entry buffer filled with one constant, then enters state 0 so the
        // next frames load the level.
        pixelBuffer = new int[576];
        for (int i = 0; i < pixelBuffer.length; i++) {
            pixelBuffer[i] = -1728053248;
        }
        setState(0);
    }
}
