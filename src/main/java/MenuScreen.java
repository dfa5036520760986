/*
 * Draws and drives the in-game menu pages (status, bag with equip, use, upgrade, socket, gem and
 * sell actions, stat upgrades, skills, the money shop, the quest log and a level map), the system
 * menu, script-opened NPC shops, a warp-point picker and full-screen paged text. One lazily built
 * instance holds all cursor state: screenMode picks the page, menuState its sub-state, and
 * selectedIndex, rowIndex, colIndex, choiceIndex and dialogChoice are reused with a different
 * meaning on each page. Input methods such as handleInput, handleMenuInput, handleMapInput,
 * selectSceneEntry and updatePaging change that state, and handleInput and selectSceneEntry also
 * set needsRedraw on any key activity. drawCurrentScreen and drawMap repaint their panels only
 * while needsRedraw is set, then clear it. Payments go through GameData and report through
 * TextDialog, and dialogChoice records the result so that closing the dialog either opens ShopMenu
 * or returns to the list.
 */
import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;

// 菜单界面（状态、背包、强化、技能、商店、日志、系统菜单等页面）
public final class MenuScreen {

    /**
     * Built by the first getInstance call and never replaced in this class, so every caller shares
     * one set of cursors.
     */
    private static MenuScreen instance; // 菜单界面单例实例

    // 图片资源
    public static SpriteBank sprites; // 精灵图资源
    /**
     * Each row is a level rectangle: fields 0..3 are x, y, width and height (halved when drawn on
     * the map) and field 4 equal to -1 picks a different fill. Rows are indexed by
     * GameDataLoader.currentLevel, by warp-point level and by field 0 of BattleScene.tileTable
     * entries.
     */
    private static short[][] dataTable; // /s/h.hy 数据表
    public static ResourceCache tileSet; // 物品图标资源
    public static SpriteBank frameSprite;
    /**
     * Maps each system-menu row to the mode passed to setMode. Row 0 opens mode 5 and is the only
     * label drawn with glyph style 0. Its length of 5 also sets the row spacing of 171/5 in
     * drawCurrent.
     */
    private static final byte[] menuOrder = {5, 1, 2, 3, 4};
    /**
     * Glyph-index strings grouped by page, passed to UiRenderer.drawGlyphs or drawGlyph. Group 1
     * entry 10 holds the two glyphs drawn before level numbers, group 2 is indexed by the
     * attribute code stored in itemInfo, group 5 by a bag action code minus 3, and group 7 by
     * menuOrder values and system labels.
     */
    public static final short[][][] spriteIndex = {
            {{0, 1}, {2, 3}, {39, 36}, {4, 5}, {12, 13}, {8, 9}, {10, 11}, {12, 13}},
            {{14}, {24, 14}, {15, 16}, {54, 55}, {59, 60}, {19, 20}, {24, 14}, {16}, {54}, {59}, {171, 172},
                    {}, {39, 36, 37, 38}, {39, 36, 40, 41}, {42, 38, 24, 14}},
            {{43, 17}, {44, 45}, {46, 47}, {48, 49}, {50, 51}, {52, 47}, {53, 17}, {15, 16}, {54, 55}, {56, 54},
                    {57, 58}, {59, 60}, {63, 62}, {61, 62}, {52, 62}, {53, 62}, {15, 16}},
            {{64, 65}, {66, 14}, {67, 68}, {41, 55}, {69, 70}, {64, 65, 71, 58, 30}, {42, 38, 24, 14}, {72, 73},
                    {74, 75}, {76, 77, 24, 14}, {66, 14, 37, 38}, {78, 43}, {79}, {80, 81}, {39, 36}},
            {{82, 83}, {84, 85}, {86, 87}, {88, 89}, {90, 136}},
            {{39, 36}, {92, 93}, {94, 95}, {2, 3}, {96, 38}, {71, 58, 30}, {67, 68}},
            {{39, 36, 40, 41}, {39, 36, 37, 38}, {80, 81, 41, 55}, {92, 93, 37, 38}},
            {{97, 98, 10, 11}, {99, 100}, {64, 65}, {101, 102}, {103, 67}, {104, 105, 12, 13}, {106, 107, 108, 109},
                    {101, 102}, {110, 111, 99, 100, 112}, {110}, {111}, {113, 55, 64, 65}, {110, 111, 103, 67, 25, 26, 112}},
            {{114, 115, 25, 26}, {116, 117, 99, 100}, {118, 25, 26}, {116, 117, 99, 100, 112}, {119, 120}},
            {{}, {121, 122, 123, 124}, {125, 126, 127}, {128, 129, 130, 131}, {134, 134, 137, 109}}};

    /**
     * Static so input handlers, changeScreen and getInstance can request a repaint.
     * drawCurrentScreen and drawMap clear it after painting, so a frame with no input keeps the
     * previous panel on screen.
     */
    public static boolean needsRedraw = true; // 是否需要重新绘制视图
    /**
     * Action lists for the bag popup, chosen by choiceIndex. Each value is an action code in
     * handleInput (6 equip, 7 use, any other becomes the menuState, such as 9 for selling) and,
     * minus 3, the index of its label in spriteIndex[5].
     */
    private static final byte[][] subMenuItems = {{6, 9}, {7, 9}}; // 物品操作子菜单
    /**
     * Style table for drawPanelShape, indexed by style number. How a row is read depends on that
     * style's case; in the nested styles the first value is another style number, not a color.
     */
    private static final int[][] colorTable; // 面板样式颜色表
    /**
     * Set by loadPage and cleared by clearPending.
     */
    public static boolean busy; // 是否正在播放分页文字
    /**
     * Loaded by loadPage when backgroundId is zero or more, and drawn centered behind the text by
     * drawPagedText.
     */
    private javax.microedition.lcdui.Image backdrop; // 背景图像
    /**
     * Incremented on every drawListRows call; its parity picks which 24-pixel-high strip of
     * reelImage is shown.
     */
    private int reelFrame;
    /**
     * Bag page 5 cell indexes of items whose itemInfo field 4 is 1; built when the socket action
     * is chosen and dropped after a gem is set.
     */
    private short[] gemSlots;
    /**
     * Index into pageData of the line being typed out; drawPagedText shows lines in blocks of five
     * starting at pageIndex / 5 * 5.
     */
    private byte pageIndex; // 当前文字行
    /**
     * Reset to 0 by updatePaging each time a line completes, so it always stays below the current
     * line length.
     */
    private byte pageFrame; // 当前行已显示的字数
    /**
     * Main cursor with a per-page meaning: system-menu row, equip slot and bag page, stat or skill
     * row, grid row in shops, quest index or warp-list entry.
     */
    private int selectedIndex;
    /**
     * In handleInput 0 is the tab bar (subMode picks the tab) and other values name a page; in
     * handleMenuInput 0 is the root list and 1..5 its sub-screens. changeScreen resets the cursors
     * along with it, setMode does not.
     */
    public int screenMode; // 当前画面模式
    /**
     * Set by setArea and initFromArea. In NPC shops 0 means paying money at 20 per price unit and
     * 1 means paying with item (5, 0) at 1 per unit; drawStatusScreen draws only for 0.
     */
    private int areaId; // 区域ID
    /**
     * Index of the shopData table used by the NPC shop.
     */
    private int subId; // 子区域ID
    /**
     * Highlighted tab while screenMode is 0. It wraps over 0..5, and subMode + 1 is the page mode
     * that the tab opens and prepares.
     */
    public int subMode; // 子级画面模式
    /**
     * Reused per page: the skill id list, quest ids in display order, warp-point indexes for the
     * scene list, or in the bag a reference to the selected entry array itself, so writes through
     * it change GameData directly.
     */
    private short[] itemList;
    /**
     * One row of glyph codes per line, read from /s/tt<n>.hy.
     */
    private short[][] pageData; // 分页文字数据
    /**
     * Number of valid cells in gemSlots. The gem grid is four columns wide, so the cell subCursor
     * * 4 + subColumn must stay below this count.
     */
    private short gemCount;
    /**
     * Bag grid row (six cells each), shop grid column, or the row or scroll line on the system
     * confirm and help screens.
     */
    private int rowIndex; // 行索引
    /**
     * Bag grid column, buy quantity (1..100) in shops, or hotkey slot 0..3 on the skill page.
     */
    private int colIndex; // 列索引
    /**
     * Yes/no row in confirm popups, the subMenuItems list for the bag popup, or the purchase total
     * in shops.
     */
    private int choiceIndex; // 选择选项
    /**
     * Highlighted action in the bag popup; elsewhere the result of the last payment, read when
     * TextDialog closes: 1 means it failed and ShopMenu is opened, 2 means it succeeded.
     */
    private int dialogChoice; // 对话选择选项
    /**
     * Row in the gem grid, hotkey slot 0..3 in bag state 8, or sale quantity in bag state 9.
     */
    private int subCursor;
    /**
     * Column 0..3 in the gem grid.
     */
    private int subColumn;
    /**
     * Map view origin subtracted from map coordinates; the shop page and the bag also store the
     * shown item's type here.
     */
    private int cursorX;
    /**
     * Calls to tickIdle since its last step; a step happens when it passes 20.
     */
    private int idleTicks;
    /**
     * Index of the idleCounters entry that tickIdle is advancing; moves on once that counter
     * reaches its cap of 2.
     */
    private int idleLevel;
    /**
     * Map view origin on the y axis; the shop page and the bag also store the shown item's id
     * here.
     */
    private int cursorY;
    /**
     * Values 13 to 15 mean ShopMenu is layered over the bag sub-state equal to the value minus 10.
     */
    private int menuState; // 分页状态
    /**
     * Scratch values shared across draw methods: in the bag they hold entry fields 3 and 4, on
     * maps the marker position relative to the clip window; tempValue holds an attribute code or
     * an angle.
     */
    private int tempX;
    private int tempY;
    private int tempValue;
    /**
     * Entries in the current list: bag cells up to the last nonempty one, shop entries, stat or
     * skill rows, quests or warp entries. drawPagedText also reuses it as the line within the
     * current block.
     */
    private int itemCount = 0; // 物品数量
    /**
     * First visible row of the bag, log and scene list; drawPagedText reuses it as the first line
     * of the current five-line block.
     */
    private int scrollOffset = 0; // 滚动起始索引
    /**
     * Lines of the controls screen. Five are shown at a time, so with 22 lines the scroll row
     * ranges from 0 to 17.
     */
    public final String[] helpText = {"<操作", "说明>", "", "方向键：", "上下左右", "数字键", "2,4,6,8", "控制方向", "", "中心键：", "数字键5：", "攻击/对话", "", "快捷栏：", "数字键", "1,3,7,9,0", "使用技能", "", "左软键", "确定/菜单", "右软键", "返回/系统"};

    /**
     * One-shot flag read by drawBagMenu: outside sub-states 0 and 1 the bag body is drawn only
     * while it is set, and drawing clears it, so a popup paints over a body drawn just once.
     */
    private boolean skipRedraw = false;
    public boolean flagH;
    /**
     * Loaded by the first drawListRows call and kept afterwards.
     */
    private javax.microedition.lcdui.Image reelImage;
    /**
     * Frame rectangles per panel type as x, y, width, height; drawPanelBase shifts them by +72 and
     * +16.
     */
    private int[][][] panelRects;
    /**
     * One-shot: while set, the next drawBorder skips its left corner piece and clears the flag.
     */
    private boolean skipBorder;
    /**
     * Frames added to frameAcc per updatePaging call; holding key code 16 adds four times as much.
     */
    private byte scrollStep;
    /**
     * Length of a paged-text run: five frames per glyph over all lines, or 60 when only a backdrop
     * is shown.
     */
    private short totalFrames;
    /**
     * Frames elapsed in the current paged-text run; updatePaging ends the run once this exceeds
     * totalFrames.
     */
    private short frameAcc;
    /**
     * Five counters stepped by tickIdle, each capped at 2; drawStatusScreen adds counter * 5 to
     * the sprite index of each of five sprites.
     */
    private int[] idleCounters;
    private short[][] levelTable;

    static {
        byte[] panelOrder = {8, 10, 9, 11, 6, 4, 3, 5, 15, 13, 12, 14};
        byte[] panelOrderFull = {8, 10, 9, 11, 2, 1, 6, 4, 3, 5, 15, 13, 12, 14};
        // Rows are read per drawPanelShape case. Row 4 is {1, 0, 7034414, 0}, so style 4 fills
        // three rectangles inset 0, 1 and 2 pixels with the last three values and then draws style
        // 1 inset by 3.
        colorTable = new int[][]{{6629906, 9000244, 12424296, 14794634, 15914139},
                {2165765, 2889999, 4008735, 4732969, 5127726}, {987146, 1318687, 1783613, 2115154, 2313820},
                {6316906, 9339775, 11246738, 13024168}, {1, 0, 7034414, 0}, {2, 0, 7034414, 0},
                {0, 11510399, 7034414, 0, 2889999, 4008735, 4732969, 5127726}, {14, 16777215, 15914139, 0},
                {8939581, 13742458, 16777215}, {3823706, 6651771, 14931887},
                {6621456, 15642240, 14507264, 11278080, 6621456}, {6621456, 16706433, 16635651, 14507264, 6621456},
                {80480, 8437998, 32989, 89249, 80480}, {3, 0, 7034414, 0},
                {5579535, 7683613, 9129767, 9129767, 9852972}, {20, 0, 7034414, 0}, {20, 0, 7034414, 0},
                {20, 0, 8158332, 0}, {269110, 402499, 602712, 736101, 802924}, {24, 0, 0, 0},
                {13277014, 11224610, 8468579, 4926052, 13277014}, {7680013, 9914628, 12083200, 13859584, 15111170},
                {21, 0, 8158332, 0}, {18, 0, 8158332, 0}, {0, 0, 0, 0, 0}, {24, 0, 8158332, 0}, {25, 0, 8158332, 0}};
        busy = false;
    }

    // 构造函数（单例模式，确保全局唯一实例）
    private MenuScreen() {
        int[][][] iconRects = {{{43, 180, 72, 25}}, {{54, 204, 24, 28}, {90, 208, 33, 17}},
                {{36, 206, 23, 33}, {73, 205, 23, 33}, {86, 226, 28, 20}}, {{46, 231, 38, 43}, {89, 247, 32, 20}},
                {{38, 271, 74, 19}}};
        flagH = false;
        reelImage = null;
        // Types 4 and 5 share the same layout.
        panelRects = new int[][][]{
                // TYPE0
                {{4, 29, 168, 114}, {4, 143, 168, 38}, {22, 182, 132, 20}},
                // TYPE1
                {{4, 29, 168, 28}, {4, 60, 168, 36}, {4, 96, 168, 55}, {4, 153, 168, 32}},
                // TYPE2
                {{4, 29, 168, 113}, {4, 143, 168, 43}},
                // TYPE3
                {{4, 29, 168, 118}, {4, 148, 168, 40}},
                // TYPE4
                {{4, 29, 168, 105}, {4, 135, 168, 49}},
                // TYPE5
                {{4, 29, 168, 105}, {4, 135, 168, 49}},
        };
        skipBorder = false;
        scrollStep = 1;
        totalFrames = 0;
        frameAcc = 0;
        idleCounters = new int[5];
        // Field 0 of each of the five rows starts at -1; the other fields stay 0.
        levelTable = new short[5][4];
        for (int slot = 0; slot < levelTable.length; slot++) {
            levelTable[slot][0] = -1;
        }
    }

    // 绘制状态条
    private void drawStatBar(javax.microedition.lcdui.Graphics graphics, int type, int x, int y) {
        // Type 0 draws the hero hp bar, type 1 energy, type 2 experience; other types draw
        // nothing. Each shows current and maximum as numbers and scales the fill to a fixed width:
        // 64 pixels for hp, 59 for energy, 105 for experience.
        switch (type) {
            case 0:
                sprites.drawPart(graphics, 29, x, y + 2, 0);
                UiRenderer.drawPanel(graphics, GameData.hero.hp, GameData.hero.getStat((byte) 7), x + 34, y + 1);
                // Clipping is enabled only around the fill sprite and switched off right after, so
                // later drawing is not cut. The fill width is hp * 64 / max: 30 hp of 120 gives a
                // 16-pixel clip.
                UiRenderer.setClipEnabled(true);
                UiRenderer.setClipRect(x, y + 2, GameData.hero.hp * 64 / GameData.hero.getStat((byte) 7), 10);
                sprites.drawPart(graphics, 31, x, y + 2, 0);
                UiRenderer.setClipEnabled(false);
                break;
            case 1:
                sprites.drawPart(graphics, 25, x, y, 0);
                UiRenderer.drawPanel(graphics, GameData.energy, GameData.maxEnergy, x + 36, y + 2);
                // Energy uses the slanted panel style 11 instead of a clipped sprite; with zero
                // energy the width is 0 and that style draws nothing.
                drawPanelShape(graphics, 11, x + 4, y + 1, GameData.energy * 59 / GameData.maxEnergy, 5);
                break;
            case 2:
                sprites.drawPart(graphics, 30, x, y, 0);
                UiRenderer.drawPanel(graphics, GameData.exp, GameData.expForNextLevel(), x + 34, y + 1);
                UiRenderer.setClipEnabled(true);
                // Experience fills 105 pixels at the level threshold: 50 of 200 gives a 26-pixel
                // clip.
                UiRenderer.setClipRect(x, y + 2, GameData.exp * 105 / GameData.expForNextLevel(), 10);
                sprites.drawPart(graphics, 32, x, y, 0);
                UiRenderer.setClipEnabled(false);
                break;
            default:
                break;
        }
    }

    // 绘制列表滚动条
    private void drawListScrollBar(javax.microedition.lcdui.Graphics graphics, int type, boolean focused, int selected, int top, int last, int width, int rows, int x, int y) {
        // Only selected, last, rows and the position reach the gauge: the track is rows * 26
        // pixels tall and sits 15 pixels left of and 3 below the given point.
        drawGauge(graphics, rows * 26, selected, last, x - 15, y + 3);
    }

    // 绘制物品ICON
    private static void drawItemIcon(javax.microedition.lcdui.Graphics graphics, int type, int index, int x, int y) {
        // Type 0 is an empty slot and draws nothing. Type 8 takes its icon from
        // strengthTable[index][5], every other type from itemInfo field 0.
        switch (type) {
            case 0:
                return;
            case 8:
                tileSet.drawAt(graphics, GameDataLoader.strengthTable[index][5], x, y);
                break;
            default:
                tileSet.drawAt(graphics, MapData.itemInfo[type][index][0], x, y);
                break;
        }
    }

    // 按物品颜色绘制物品名称
    public static void drawItemName(javax.microedition.lcdui.Graphics graphics, int type, int index, int x, int y, int anchor) {
        // Type 0 has no name, so nothing is drawn and the graphics color is left unchanged.
        if (type == 0) {
            return;
        }
        // The color comes from MapData.getColor per item, so names are tinted by item; the anchor
        // is passed through to drawGlyphs.
        graphics.setColor(MapData.getColor(type, index));
        UiRenderer.drawGlyphs(graphics, MapData.itemNames[type][index], -1, x, y, anchor);
    }

    // 绘制通用菜单界面（背景+选项框）
    private void drawPanelBase(javax.microedition.lcdui.Graphics graphics, int panelType) {
        // Two background sprites centered at (160, 127), a header sprite picked by panelType + 1,
        // then every rectangle of panelRects[panelType] framed after the +72, +16 shift.
        sprites.drawAt(graphics, 0, 160, 127);
        sprites.drawAt(graphics, 38, 160, 127);
        sprites.drawAt(graphics, panelType + 1, 160, 44);
        for (int i = 0; i < panelRects[panelType].length; i++) {
            UiRenderer.drawFrame(graphics, panelRects[panelType][i][0] + 72, panelRects[panelType][i][1] + 16, panelRects[panelType][i][2], panelRects[panelType][i][3]);
        }
    }

    // 绘制方格内物品
    private void drawSlotIcon(javax.microedition.lcdui.Graphics graphics, int type, int index, int count, int x, int y) {
        // A count of zero or less draws as an empty slot so a stale type and id are not shown. The
        // count is drawn 9 pixels up and left of the icon's point.
        if (count > 0) {
            drawItemIcon(graphics, type, index, x, y);
            UiRenderer.drawNumber(graphics, count, x - 9, y - 9, 5, 0);
        } else {
            drawItemIcon(graphics, 0, 0, x, y);
        }
    }

    // 切换系统菜单页面
    private void setMode(int mode) {
        // Unlike changeScreen this keeps selectedIndex and needsRedraw as they are. Modes 1..4
        // start at row 0; mode 5 opens ShopMenu with pageCodes, and handleMenuInput then passes
        // input to it until its handleInput returns false.
        this.screenMode = mode;
        switch (mode) {
            case 1:
            case 2:
            case 3:
            case 4:
                rowIndex = 0;
                break;
            case 5:
                ShopMenu.getInstance().open(ShopMenu.pageCodes, 0);
                break;
            default:
                break;
        }
    }

    // 绘制场景加载界面（支持加载进度显示）
    public static void drawLoading(javax.microedition.lcdui.Graphics graphics, int progress) {
        // Fills the whole 320 by 240 screen before the title, so nothing of the previous scene
        // shows.
        UiRenderer.fillColorRect(graphics, 0, 0, 0, 320, 240);
        UiRenderer.drawColoredText(graphics, "弑魂-异界神兵", 160, 5, 17, 16439945);
        graphics.setColor(16777215);
        // Characters per line come from a 310-pixel text width; with a 12-pixel glyph that would
        // be 25.
        byte maxCharsPerLine = (byte) (310 / ColorCodes.glyphWidth);
        for (byte i = 0; i < BattleScene.tips[BattleScene.tipIndex].length; i++) {
            // Character i goes to column i % perLine and row i / perLine, 5 pixels from the left
            // and starting one font height plus 10 below the top.
            graphics.drawChar(BattleScene.tips[BattleScene.tipIndex][i], ColorCodes.glyphWidth * (i % maxCharsPerLine) + 5, ColorCodes.fontHeight + 10 + ColorCodes.fontHeight * (i / maxCharsPerLine), 20);
        }
        // Progress counts tenths: 7 prints 70%.
        UiRenderer.drawColoredText(graphics, "加载中     " + progress * 10 + "%", 315, 237 - ColorCodes.fontHeight, 24, 3689850);
    }

    // 绘制竖向滚动条
    private static void drawGauge(javax.microedition.lcdui.Graphics graphics, int height, int value, int max, int x, int y) {
        // The track is three nested rectangles height - 18 tall, starting 9 pixels below y.
        graphics.setColor(4274735);
        graphics.drawRect(x + 3, y + 9, 6, height - 18);
        graphics.setColor(10851705);
        graphics.drawRect(x + 4, y + 9, 4, height - 18);
        graphics.setColor(723979);
        graphics.fillRect(x + 5, y + 9, 3, height - 18);
        // The thumb moves over height - 24 pixels in proportion to value / max; on the controls
        // screen (height 140, max 17) row 17 puts it 116 pixels below y + 8. With max 0 or 1 no
        // thumb is drawn, which also avoids a division by zero.
        if (max > 1) {
            sprites.drawPart(graphics, 28, x + 2, (height - 24) * value / max + (y + 8), 0);
        }
    }

    // 音量调节（左右键）
    public static void adjustVolume() {
        // Key code 1 raises BgmPlayer.playState up to 8 and key code 2 lowers it down to 0,
        // replaying trackId after each change; pressing at a limit changes nothing.
        if (GameMain.consumeKey(1)) {
            if (BgmPlayer.playState < 8) {
                BgmPlayer.playState++;
                BgmPlayer.play(BgmPlayer.trackId);
            }
        } else if (GameMain.consumeKey(2) && BgmPlayer.playState > 0) {
            BgmPlayer.playState--;
            BgmPlayer.play(BgmPlayer.trackId);
        }
    }

    // 切换背包页面的子状态
    private void setState(int state) {
        // The loop exists only so state 1 can fall back to state 0: entering the bag grid with no
        // items selects the equip row instead. Every path ends by calling loadLevelStats on the
        // hero.
        while (true) {
            menuState = state;
            switch (state) {
                case 1:
                    // The grid cell is rowIndex * 6 + colIndex; with 7 items, cell (1, 3) is 9,
                    // past the end, so the cursor returns to (0, 0).
                    if (rowIndex * 6 + colIndex >= itemCount) {
                        rowIndex = 0;
                        colIndex = 0;
                    }
                    if (itemCount <= 0) {
                        state = 0;
                        continue;
                    }
                    break;
                case 2:
                    // State 2 starts on the first popup action; states 5 and 8 start the gem grid
                    // or hotkey slot at 0; state 9 starts the sale quantity at 1.
                    dialogChoice = 0;
                    break;
                case 5:
                case 8:
                    subCursor = 0;
                    subColumn = 0;
                    break;
                case 9:
                    subCursor = 1;
                    break;
                default:
                    break;
            }
            GameData.hero.loadLevelStats();
            return;
        }
    }

    // 绘制属性强化页面
    private void drawAttributeMenu(javax.microedition.lcdui.Graphics graphics) {
        // State 0 lists five upgradable stats whose value sits in shopItems at column unlockFlags
        // * 3; state 1 is the confirm popup showing the cost at column unlockFlags * 3 + 2.
        switch (menuState) {
            case 0:
                drawPanelBase(graphics, 2);
                for (int i = 0; i < 5; i++) {
                    // Sprite index is (value - 1) * 5 + i + 44, so stat i with value 2 uses sprite
                    // 49 + i.
                    sprites.drawAt(graphics, (GameData.shopItems[i][GameData.unlockFlags[i] * 3] - 1) * 5 + i + 44, 104, 145);
                }
                for (byte i = 0; i < 5; i++) {
                    UiRenderer.drawLine(graphics, 135, i * 22 + 63, 68, true);
                    // Rows are highlighted only while this page owns input (screenMode 3); in the
                    // tab preview none is.
                    sprites.drawAt(graphics, selectedIndex == i && screenMode == 3 ? 34 : 7, 212, i * 22 + 68);
                    UiRenderer.drawNumber(graphics, GameData.shopItems[i][GameData.unlockFlags[i] * 3], 160, i * 22 + 51, 1, 20);
                    graphics.setColor(6043685);
                    UiRenderer.drawGlyph(graphics, spriteIndex[1][10][0], -1, 148, i * 22 + 51 - 2);
                    UiRenderer.drawGlyph(graphics, spriteIndex[1][10][1], -1, 154, i * 22 + 51 - 2);
                    UiRenderer.drawGlyphs(graphics, spriteIndex[0][2], selectedIndex == i && screenMode == 3 ? 0 : 1, 212, i * 22 + 68 - 5, 3);
                }
                // While the page is active the description follows selectedIndex from the odd rows
                // of bodyStrength; in the preview it always shows row 1. Text wraps at 13 glyphs
                // of 12 pixels.
                if (screenMode == 3) {
                    graphics.setColor(6043685);
                    for (int i = 0; i < GameDataLoader.bodyStrength[selectedIndex * 2 + 1].length; i++) {
                        UiRenderer.drawGlyph(graphics, GameDataLoader.bodyStrength[selectedIndex * 2 + 1][i], -1, i % 13 * 12 + 82, i / 13 * 12 + 154 + 10);
                    }
                    break;
                }
                graphics.setColor(6043685);
                for (int i = 0; i < GameDataLoader.bodyStrength[1].length; i++) {
                    UiRenderer.drawGlyph(graphics, GameDataLoader.bodyStrength[1][i], -1, i % 13 * 12 + 82, i / 13 * 12 + 154 + 10);
                }
                break;
            case 1:
                drawPanelShape(graphics, 13, 96, 65, 128, 116);
                drawBorder(graphics, 96, 65, 128, 116);
                graphics.setColor(16705972);
                UiRenderer.drawGlyphs(graphics, spriteIndex[1][12], -1, 113, 82, 0);
                UiRenderer.drawNumber(graphics, GameData.shopItems[selectedIndex][GameData.unlockFlags[selectedIndex] * 3 + 2], 173, 83, 1, 0);
                // Two rows 24 pixels apart; the label of row i is spriteIndex[3][14 - i * 3], so
                // rows 0 and 1 use entries 14 and 11.
                for (byte i = 0; i < 2; i++) {
                    if (i == choiceIndex) {
                        sprites.drawAt(graphics, 34, 160, i * 24 + 116 + 10);
                        graphics.setColor(16705972);
                    } else {
                        sprites.drawAt(graphics, 7, 160, i * 24 + 116 + 10);
                        graphics.setColor(10385735);
                    }
                    UiRenderer.drawGlyphs(graphics, spriteIndex[3][14 - i * 3], -1, 160, i * 24 + 116, 2);
                }
                break;
            default:
                break;
        }
        drawFooter(graphics);
    }

    // 绘制商店页面
    private void drawShopMenu(javax.microedition.lcdui.Graphics graphics) {
        // State 0 draws the grid and, while the page is active, the cursor and item info priced at
        // 20 per unit; state 1 draws only the amount box over the previous frame.
        switch (menuState) {
            case 0:
                drawShopGrid(graphics, 0);
                if (screenMode == 5) {
                    // The cursor cell is column rowIndex at 27 pixels and row selectedIndex at 25
                    // pixels, matching drawShopGrid.
                    sprites.drawAt(graphics, 14, rowIndex * 27 + 92, selectedIndex * 25 + 72 + 2);
                    // The shown item's type and id are kept in cursorX and cursorY.
                    cursorX = GameDataLoader.shopData[0][selectedIndex * 6 + rowIndex][0];
                    cursorY = GameDataLoader.shopData[0][selectedIndex * 6 + rowIndex][1];
                    drawItemInfo(graphics, cursorX, cursorY, 20);
                }
                drawFooter(graphics);
                break;
            case 1:
                drawAmountBox(graphics, GameDataLoader.shopData[0][selectedIndex * 6 + rowIndex][0], GameDataLoader.shopData[0][selectedIndex * 6 + rowIndex][1]);
                break;
            default:
                break;
        }
    }

    // 绘制NPC商店（脚本打开，输入见 handleMapInput；状态 2 的充值界面由 ShopMenu 叠加绘制）
    public final void drawShop(javax.microedition.lcdui.Graphics graphics) {
        // The grid is redrawn on every call under the quantity box. Shop type 0 prices at 20 money
        // per unit and shows the money footer; any other type prices at 1 of item (5, 0) and
        // shows how many of that item the hero holds.
        int type = GameDataLoader.shopData[subId][selectedIndex * 6 + rowIndex][0];
        int id = GameDataLoader.shopData[subId][selectedIndex * 6 + rowIndex][1];
        drawShopGrid(graphics, subId);
        sprites.drawAt(graphics, 14, rowIndex * 27 + 92, selectedIndex * 25 + 72 + 2);
        drawItemInfo(graphics, type, id, areaId != 0 ? 1 : 20);
        if (areaId == 0) {
            drawFooter(graphics);
        } else {
            drawItemNameAndCount(graphics, 5, 0, 112, 205, GameData.getItemValue(5, 0), 0);
        }
        // The amount box is drawn last so it covers the grid while menuState is 1.
        if (menuState == 1) {
            drawAmountBox(graphics, type, id);
        }
    }

    // The shop panel with the icons of shopData[shop] in its 6 x 4 grid.
    private void drawShopGrid(javax.microedition.lcdui.Graphics graphics, int shop) {
        // All 24 empty cells are drawn, then the first itemCount entries of shopData[shop]; entry
        // i goes to column i % 6 and row i / 6, so entry 8 sits at column 2, row 1.
        drawPanelBase(graphics, 4);
        for (byte column = 0; column < 6; column++) {
            for (byte row = 0; row < 4; row++) {
                sprites.drawAt(graphics, 15, column * 27 + 92, row * 25 + 72);
            }
        }
        for (byte i = 0; i < itemCount; i++) {
            drawItemIcon(graphics, GameDataLoader.shopData[shop][i][0], GameDataLoader.shopData[shop][i][1], i % 6 * 27 + 92, i / 6 * 25 + 62);
        }
    }

    // Name, level, price (priceUnit per unit of itemInfo [2]) and stats of a shop item.
    private void drawItemInfo(javax.microedition.lcdui.Graphics graphics, int type, int id, int priceUnit) {
        // Shows item level (field 1), price as field 2 times priceUnit, and field 5 attribute
        // pairs with the code at 6 + 2i and the value at 7 + 2i, 80 pixels apart. A field 2 of 4
        // with unit 20 shows 80.
        drawItemName(graphics, type, id, 85, 155, 0);
        UiRenderer.drawNumber(graphics, MapData.itemInfo[type][id][1], 150, 171, 1, 24);
        graphics.setColor(6043685);
        UiRenderer.drawGlyphs(graphics, spriteIndex[3][6], -1, 85, 169, 0);
        UiRenderer.drawGlyphs(graphics, spriteIndex[1][0], -1, 152, 169, 0);
        UiRenderer.drawGlyphs(graphics, spriteIndex[3][8], -1, 178, 169, 0);
        UiRenderer.drawNumber(graphics, MapData.itemInfo[type][id][2] * priceUnit, 202, 171, 1, 20);
        for (byte i = 0; i < MapData.itemInfo[type][id][5]; i++) {
            graphics.setColor(6043685);
            UiRenderer.drawGlyphs(graphics, spriteIndex[2][MapData.itemInfo[type][id][(i << 1) + 6]], -1, i * 80 + 85, 183, 0);
            UiRenderer.drawNumber(graphics, MapData.itemInfo[type][id][(i << 1) + 7], i * 80 + 110, 185, 1, 0);
        }
    }

    // The amount box of a purchase: the item, the amount (colIndex) and the total (choiceIndex).
    private void drawAmountBox(javax.microedition.lcdui.Graphics graphics, int type, int id) {
        // The two sprite-2 parts at x 156 and 199 use transforms 0 and 1 around the amount.
        drawPanelShape(graphics, 13, 96, 66, 128, 111);
        drawBorder(graphics, 96, 66, 128, 111);
        graphics.setColor(6043685);
        UiRenderer.drawGlyphs(graphics, spriteIndex[3][7], -1, 160, 96, 3);
        drawItemName(graphics, type, id, 160, 110, 3);
        graphics.setColor(6043685);
        UiRenderer.drawGlyphs(graphics, spriteIndex[3][3], -1, 122, 116, 0);
        UiRenderer.drawGlyphs(graphics, spriteIndex[3][4], -1, 122, 132, 0);
        sprites.drawPart(graphics, 2, 156, 115, 0);
        sprites.drawPart(graphics, 2, 199, 115, 1);
        UiRenderer.drawNumber(graphics, colIndex, 184, 122, 1, 3);
        UiRenderer.drawNumber(graphics, choiceIndex, 194, 137, 1, 3);
    }

    // 绘制日志页面
    private void drawLogMenu(javax.microedition.lcdui.Graphics graphics) {
        skipBorder = true;
        drawPanelBase(graphics, 5);
        // The gauge gets itemCount - 1 as its maximum, so with two or fewer quests no thumb is
        // drawn.
        drawListScrollBar(graphics, 1, screenMode == 6, selectedIndex, scrollOffset, itemCount - 1, 188, 4, 237, 45);
        for (byte i = 0; i < 4; i++) {
            if (i < 3) {
                UiRenderer.drawLine(graphics, 86, i * 26 + 68, 132, true);
            }
            // The selection mark appears only while this page owns input (screenMode 6).
            if (scrollOffset + i == selectedIndex && screenMode == 6) {
                sprites.drawPart(graphics, 28, 99, i * 26 + 57, 0);
            }
            if (itemCount > 0) {
                if (scrollOffset + i < itemCount) {
                    // Quests whose flag is -1 are drawn in one color and others in another; rows
                    // past the end show the spriteIndex[3][12] placeholder.
                    if (GameDataLoader.flags[itemList[scrollOffset + i]] == -1) {
                        graphics.setColor(6118749);
                    } else {
                        graphics.setColor(16711680);
                    }
                    UiRenderer.drawGlyphs(graphics, GameDataLoader.questTitles[itemList[scrollOffset + i]], -1, 140, i * 26 + 62, 2);
                } else {
                    graphics.setColor(16777215);
                    UiRenderer.drawGlyphs(graphics, spriteIndex[3][12], -1, 140, i * 26 + 62, 2);
                }
            } else {
                graphics.setColor(16777215);
                UiRenderer.drawGlyphs(graphics, spriteIndex[3][12], -1, 140, i * 26 + 62, 2);
            }
        }
        // The selected quest's text is drawn below the list, 13 glyphs per line, only while the
        // page is active and the selection exists.
        if (screenMode == 6 && selectedIndex < itemCount) {
            graphics.setColor(6043685);
            for (int i = 0; i < GameDataLoader.questTexts[itemList[selectedIndex]].length; i++) {
                UiRenderer.drawGlyph(graphics, GameDataLoader.questTexts[itemList[selectedIndex]][i], -1, i % 13 * 12 + 82, i / 13 * 12 + 147 + 10);
            }
        }
    }

    // 绘制技能页面
    private void drawSkillMenu(javax.microedition.lcdui.Graphics graphics) {
        // Five skills from itemList are laid out in three rows: even index on the left of row i,
        // odd on the right, and row 2 has only its left entry. selectedIndex / 2 picks the row and
        // selectedIndex % 2 the side, so index 4 is row 2, left.
        switch (menuState) {
            case 0:
                drawPanelBase(graphics, 3);
                sprites.drawAt(graphics, 9, 99, 105);
                for (byte i = 0; i < 3; i++) {
                    UiRenderer.drawLine(graphics, 115, i * 40 + 64, 70, true);
                    sprites.drawAt(graphics, screenMode == 4 && selectedIndex / 2 == i && selectedIndex % 2 == 0 ? 34 : 7, 208, i * 44 + 70);
                    UiRenderer.drawGlyphs(graphics, spriteIndex[3][1], screenMode == 4 && selectedIndex / 2 == i && selectedIndex % 2 == 0 ? 0 : 1, 206, i * 44 + 70 - 4, 3);
                    graphics.setColor(6043685);
                    UiRenderer.drawGlyph(graphics, spriteIndex[1][10][0], -1, 141, i * 40 + 53);
                    UiRenderer.drawGlyph(graphics, spriteIndex[1][10][1], -1, 147, i * 40 + 53);
                    // itemList[i << 1] is row i's left skill; the number shown is its level in
                    // GameData.itemLevels.
                    UiRenderer.drawNumber(graphics, GameData.itemLevels[itemList[i << 1]], 155, i * 40 + 53 + 2, 1, 20);
                    if (i != 2) {
                        UiRenderer.drawLine(graphics, 129, i * 40 + 84, 70, true);
                        sprites.drawAt(graphics, screenMode == 4 && selectedIndex / 2 == i && selectedIndex % 2 == 1 ? 34 : 7, 216, i * 44 + 92);
                        UiRenderer.drawGlyphs(graphics, spriteIndex[3][1], screenMode == 4 && selectedIndex / 2 == i && selectedIndex % 2 == 1 ? 0 : 1, 214, i * 44 + 92 - 4, 3);
                        graphics.setColor(6043685);
                        UiRenderer.drawGlyph(graphics, spriteIndex[1][10][0], -1, 151, i * 40 + 72);
                        UiRenderer.drawGlyph(graphics, spriteIndex[1][10][1], -1, 157, i * 40 + 72);
                        UiRenderer.drawNumber(graphics, GameData.itemLevels[itemList[(i << 1) + 1]], 165, i * 40 + 72 + 2, 1, 20);
                    }
                }
                // The description follows the selected skill while the page is active, otherwise
                // the first skill's.
                if (screenMode == 4) {
                    graphics.setColor(6043685);
                    for (int i = 0; i < GameDataLoader.heroGrowth[itemList[selectedIndex]].length; i++) {
                        UiRenderer.drawGlyph(graphics, GameDataLoader.heroGrowth[itemList[selectedIndex]][i], -1, i % 13 * 12 + 82, i / 13 * 12 + 154 + 13);
                    }
                    break;
                }
                for (int i = 0; i < GameDataLoader.heroGrowth[itemList[0]].length; i++) {
                    UiRenderer.drawGlyph(graphics, GameDataLoader.heroGrowth[itemList[0]][i], -1, i % 13 * 12 + 82, i / 13 * 12 + 154 + 13);
                }
                break;
            case 1: {
                // State 1 shows the four hotkey slots; colIndex is the highlighted one.
                int slot = this.colIndex;
                drawPanelShape(graphics, 16, 80, 50, 160, 100);
                drawBorder(graphics, 80, 50, 160, 100);
                graphics.setColor(16705972);
                UiRenderer.drawGlyphs(graphics, spriteIndex[3][5], -1, 160, 83, 3);
                for (int i = 0; i < 4; i++) {
                    sprites.drawAt(graphics, 15, (i << 5) + 112, 105);
                    // Types 0 and 8 are drawn without a count; others show the count from
                    // getItemValue.
                    switch (GameData.inventory[i][0]) {
                        case 0:
                        case 8:
                            drawItemIcon(graphics, GameData.inventory[i][0], GameData.inventory[i][1], (i << 5) + 112, 105);
                            break;
                        default:
                            drawSlotIcon(graphics, GameData.inventory[i][0], GameData.inventory[i][1], GameData.getItemValue(GameData.inventory[i][0], GameData.inventory[i][1]), (i << 5) + 112, 105);
                            break;
                    }
                    if (slot == i) {
                        graphics.setColor(16777215);
                        graphics.drawRect((i << 5) + 97, 90, 29, 29);
                        graphics.setColor(15914139);
                        graphics.drawRect((i << 5) + 98, 91, 27, 27);
                    }
                    GameDataLoader.uiCache.drawAt(graphics, 13, 160, 120);
                }
                break;
            }
            case 2: {
                drawPanelShape(graphics, 13, 96, 65, 128, 116);
                drawBorder(graphics, 96, 65, 128, 116);
                graphics.setColor(16705972);
                UiRenderer.drawGlyphs(graphics, spriteIndex[3][10], -1, 113, 82, 0);
                // Upgrade cost is strengthTable field 7 times the current level, the same value
                // handleInput charges: level 3 with field 7 equal to 100 shows 300.
                byte level = GameData.itemLevels[itemList[selectedIndex]];
                UiRenderer.drawNumber(graphics, GameDataLoader.strengthTable[itemList[selectedIndex]][7] * level, 173, 83, 1, 0);
                for (byte i = 0; i < 2; i++) {
                    if (i == choiceIndex) {
                        sprites.drawAt(graphics, 34, 160, i * 24 + 116 + 10);
                        graphics.setColor(16705972);
                    } else {
                        sprites.drawAt(graphics, 7, 160, i * 24 + 116 + 10);
                        graphics.setColor(10385735);
                    }
                    // Labels are spriteIndex[3][1] and [3][11] for rows 0 and 1.
                    UiRenderer.drawGlyphs(graphics, spriteIndex[3][i * 10 + 1], -1, 160, i * 24 + 116, 2);
                }
                break;
            }
            default:
                break;
        }
        drawFooter(graphics);
    }

    // 绘制背包页面
    private void drawBagMenu(javax.microedition.lcdui.Graphics graphics) {
        // States 0 and 1 always redraw the body; popup states redraw it only once, when skipRedraw
        // was set, so the popup paints over a stable body.
        boolean drawBody;
        switch (menuState) {
            case 0:
            case 1:
                drawBody = true;
                break;
            default:
                drawBody = skipRedraw;
                skipRedraw = false;
                break;
        }
        if (drawBody) {
            drawPanelBase(graphics, 1);
            // Two visible rows of six cells from bag page selectedIndex + 1, starting at
            // scrollOffset; each cell entry holds type, id and count in fields 0..2.
            for (byte row = 0; row < 2; row++) {
                for (byte col = 0; col < 6; col++) {
                    sprites.drawAt(graphics, 15, col * 28 + 91, row * 24 + 118 + 20);
                    if ((scrollOffset + row) * 6 + col < itemCount) {
                        drawSlotIcon(graphics, GameData.itemStacks[selectedIndex + 1][(scrollOffset + row) * 6 + col][0], GameData.itemStacks[selectedIndex + 1][(scrollOffset + row) * 6 + col][1],
                                GameData.itemStacks[selectedIndex + 1][(scrollOffset + row) * 6 + col][2], col * 28 + 98 - 7, row * 24 + 118 + 8);
                    }
                }
            }
            graphics.setColor(6043685);
            UiRenderer.drawGlyphs(graphics, spriteIndex[1][6], -1, 80, 80, 0);
            UiRenderer.drawGlyphs(graphics, spriteIndex[1][7], -1, 135, 80, 0);
            UiRenderer.drawGlyphs(graphics, spriteIndex[1][8], -1, 80, 95, 0);
            UiRenderer.drawGlyphs(graphics, spriteIndex[1][9], -1, 160, 95, 0);
            UiRenderer.drawNumber(graphics, GameData.level, 105, 82, 1, 0);
            UiRenderer.drawNumber(graphics, GameData.hero.getStat((byte) 7), 150, 82, 1, 0);
            UiRenderer.drawNumber(graphics, GameData.hero.getStat((byte) 8), 93, 97, 1, 0);
            UiRenderer.drawNumber(graphics, GameData.hero.getStat((byte) 11), 177, 97, 1, 0);
            // The six equipped items come from itemSlots[1..6].
            for (byte i = 0; i < 6; i++) {
                sprites.drawAt(graphics, 15, i * 28 + 91, 71);
                drawItemIcon(graphics, GameData.itemSlots[i + 1][0], GameData.itemSlots[i + 1][1], i * 28 + 91, 59);
            }
            // The cursor sits on equip slot selectedIndex in state 0 and on the grid cell in state
            // 1.
            if (screenMode == 2) {
                switch (menuState) {
                    case 0:
                        sprites.drawAt(graphics, 14, selectedIndex * 28 + 91, 73);
                        break;
                    case 1:
                        sprites.drawAt(graphics, 14, colIndex * 28 + 91, rowIndex * 24 + 118 + 20 + 2);
                        break;
                    default:
                        break;
                }
            }
            // The described entry is the equip slot, the grid cell, or for popups the item in
            // itemList. Fields 3 and 4 are the upgrade and socket counts that handleInput checks.
            if (screenMode == 2) {
                short[] entry;
                switch (menuState) {
                    case 0:
                        entry = GameData.itemSlots[selectedIndex + 1];
                        break;
                    case 1:
                        entry = GameData.itemStacks[selectedIndex + 1][rowIndex * 6 + colIndex];
                        break;
                    default:
                        entry = itemList;
                        break;
                }
                cursorX = entry[0];
                cursorY = entry[1];
                tempX = entry[3];
                tempY = entry[4];
                if (cursorX != 0) {
                    drawItemName(graphics, cursorX, cursorY, 80, 174, 0);
                    graphics.setColor(6043685);
                    for (int i = 0; i < MapData.itemInfo[cursorX][cursorY][5]; i++) {
                        tempValue = MapData.itemInfo[cursorX][cursorY][(i << 1) + 6];
                        UiRenderer.drawGlyphs(graphics, spriteIndex[2][tempValue], -1, i * 50 + 80, 186, 0);
                        // Values pass through MapData.calcOffset with the upgrade count, so the
                        // shown number may differ from the raw field.
                        UiRenderer.drawNumber(graphics, MapData.calcOffset(tempValue, MapData.itemInfo[cursorX][cursorY][(i << 1) + 7], tempX), i * 50 + 80 + 27, 188, 1, 0);
                        // Item type doubles as equip slot index here, so a grid item is compared
                        // with whatever itemSlots[type] holds, attribute by attribute.
                        if (menuState == 1 && GameData.itemSlots[cursorX][0] != 0) {
                            // 与当前装备比较属性差值
                            int diff = MapData.itemInfo[cursorX][cursorY][(i << 1) + 7] - MapData.itemInfo[GameData.itemSlots[cursorX][0]][GameData.itemSlots[cursorX][1]][(i << 1) + 7];
                            // Sprite 40, 42 or 41 marks better, equal or worse, placed per
                            // attribute code (7, 8 and 11 are shifted); the difference is drawn
                            // without its sign.
                            sprites.drawAt(graphics, diff > 0 ? 40 : diff == 0 ? 42 : 41, (tempValue == 8 ? -68 : tempValue == 11 ? 10 : 0) + 200, (tempValue == 7 ? -17 : 0) + 105);
                            if (diff > 0) {
                                UiRenderer.drawNumber(graphics, diff, (tempValue == 8 ? -70 : tempValue == 11 ? 10 : 0) + 210, (tempValue == 7 ? -17 : 0) + 98, 2, 0);
                            } else {
                                UiRenderer.drawNumber(graphics, -diff, (tempValue == 8 ? -70 : tempValue == 11 ? 10 : 0) + 210, (tempValue == 7 ? -17 : 0) + 98, 2, 0);
                            }
                        }
                    }
                }
            }
        }
        drawFooter(graphics);
        switch (menuState) {
            case 2:
                // Popup height is 24 per action plus 44, centered on y 120: two actions give 92
                // pixels starting at y 74.
                drawPanelShape(graphics, 13, 96, 120 - (subMenuItems[choiceIndex].length * 24 + 44 >> 1), 128, subMenuItems[choiceIndex].length * 24 + 44);
                drawBorder(graphics, 96, 120 - (subMenuItems[choiceIndex].length * 24 + 44 >> 1), 128, subMenuItems[choiceIndex].length * 24 + 44);
                for (byte i = 0; i < subMenuItems[choiceIndex].length; i++) {
                    sprites.drawAt(graphics, i == dialogChoice ? 34 : 7, 160, 110 - ((subMenuItems[choiceIndex].length - 1) * 24 >> 1) + i * 24 + 20);
                    graphics.setColor(i == dialogChoice ? 16705972 : 10385735);
                    // The label index is the action code minus 3, so codes 6 and 9 use entries 3
                    // and 6.
                    UiRenderer.drawGlyphs(graphics, spriteIndex[5][subMenuItems[choiceIndex][i] - 3], -1, 160, 120 - ((subMenuItems[choiceIndex].length - 1) * 24 >> 1) + i * 24, 2);
                }
                break;
            case 9:
                // The sale popup is hidden while a TextDialog is shown. Arrows appear only when
                // more than one unit can be sold.
                if (!BattleScene.dialogOpen) {
                    drawPanelShape(graphics, 13, 96, 66, 128, 111);
                    drawBorder(graphics, 96, 66, 128, 111);
                    graphics.setColor(6043685);
                    UiRenderer.drawGlyphs(graphics, spriteIndex[3][2], -1, 160, 96, 3);
                    drawItemName(graphics, itemList[0], itemList[1], 160, 110, 3);
                    graphics.setColor(6043685);
                    UiRenderer.drawGlyphs(graphics, spriteIndex[3][3], -1, 122, 116, 0);
                    UiRenderer.drawGlyphs(graphics, spriteIndex[3][4], -1, 122, 132, 0);
                    if (itemList[2] > 1) {
                        sprites.drawPart(graphics, 2, 156, 115, 0);
                        sprites.drawPart(graphics, 2, 199, 115, 1);
                    }
                    UiRenderer.drawNumber(graphics, subCursor, 184, 122, 1, 3);
                    // Sale total is quantity times itemInfo field 2 times 5: 3 units of price 4
                    // give 60.
                    int unitPrice = MapData.itemInfo[itemList[0]][itemList[1]][2] * 5;
                    UiRenderer.drawNumber(graphics, subCursor * unitPrice, 194, 137, 1, 3);
                }
                break;
            default:
                break;
        }
    }

    // 加载 /s/h.hy 数据表（仅加载一次）
    private void loadData() {
        // Read once; on failure the exception is printed and dataTable stays null.
        if (dataTable == null) {
            DataInputStream dis = new DataInputStream(MIDPHelper.getResourceAsStream(getClass(), "/s/h.hy"));
            try {
                dataTable = ByteUtils.readShortMatrix(dis);
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 绘制钱数底栏
    private static void drawFooter(javax.microedition.lcdui.Graphics graphics) {
        // Money footer shared by most pages.
        sprites.drawPart(graphics, 16, 137, 205, 0);
        UiRenderer.drawNumber(graphics, GameData.money, 160, 215, 1, 6);
    }

    // 统计当前背包页的物品数量并重置光标
    private void refreshItemCount() {
        // itemCount becomes one past the last cell with a nonzero count, so empty cells before it
        // stay selectable; counts {3, 0, 5, 0, 0} give 3, and an empty page gives 0.
        itemCount = 0;
        for (int i = GameData.itemStacks[selectedIndex + 1].length - 1; i >= 0; i--) {
            if (GameData.itemStacks[selectedIndex + 1][i][2] != 0) {
                itemCount = i + 1;
                break;
            }
        }
        // The page changed, so cursor and scroll return to the first cell.
        scrollOffset = 0;
        rowIndex = 0;
        colIndex = 0;
    }

    // 绘制人物状态页面
    private void drawStatusMenu(javax.microedition.lcdui.Graphics graphics) {
        // Same layout as drawStatusScreen with areaId 0, except the five sprites come from
        // shopItems values and sit at y 145.
        skipBorder = true;
        drawPanelBase(graphics, 0);
        for (int i = 0; i < 5; i++) {
            sprites.drawAt(graphics, (GameData.shopItems[i][GameData.unlockFlags[i] * 3] - 1) * 5 + i + 44, 104, 145);
        }
        sprites.drawAt(graphics, 9, 168, 102);
        for (byte i = 0; i < 3; i++) {
            UiRenderer.drawLine(graphics, 184, i * 42 + 61, 42, true);
            if (i != 2) {
                UiRenderer.drawLine(graphics, 195, i * 42 + 83, 42, true);
            }
        }
        graphics.setColor(6043685);
        UiRenderer.drawGlyphs(graphics, spriteIndex[1][1], -1, 84, 164, 0);
        UiRenderer.drawGlyphs(graphics, spriteIndex[1][2], -1, 136, 164, 0);
        UiRenderer.drawGlyphs(graphics, spriteIndex[1][3], -1, 84, 181, 0);
        UiRenderer.drawGlyphs(graphics, spriteIndex[1][4], -1, 160, 181, 0);
        UiRenderer.drawGlyphs(graphics, spriteIndex[1][5], -1, 98, 204, 0);
        UiRenderer.drawNumber(graphics, GameData.level, 122, 166, 1, 17);
        drawStatBar(graphics, 0, 162, 169);
        UiRenderer.drawNumber(graphics, GameData.hero.getStat((byte) 8), 132, 183, 1, 17);
        UiRenderer.drawNumber(graphics, GameData.hero.getStat((byte) 11), 208, 183, 1, 17);
        drawStatBar(graphics, 2, 120, 208);
        graphics.setColor(6043685);
        // One row per shopItems entry, 21 pixels apart with odd rows shifted 10 right: itemLevels
        // on the right, the current stat value on the left.
        for (int i = 0; i < GameData.shopItems.length; i++) {
            UiRenderer.drawGlyph(graphics, spriteIndex[1][10][0], -1, (i % 2 == 1 ? 10 : 0) + 194, i * 21 + 51);
            UiRenderer.drawGlyph(graphics, spriteIndex[1][10][1], -1, (i % 2 == 1 ? 10 : 0) + 200, i * 21 + 51);
            UiRenderer.drawNumber(graphics, GameData.itemLevels[i], (i % 2 == 1 ? 10 : 0) + 208, i * 21 + 53, 1, 20);
            UiRenderer.drawGlyph(graphics, spriteIndex[1][10][0], -1, (i % 2 == 1 ? 10 : 0) + 126, i * 21 + 51);
            UiRenderer.drawGlyph(graphics, spriteIndex[1][10][1], -1, (i % 2 == 1 ? 10 : 0) + 132, i * 21 + 51);
            UiRenderer.drawNumber(graphics, GameData.shopItems[i][GameData.unlockFlags[i] * 3], (i % 2 == 1 ? 10 : 0) + 140, i * 21 + 53, 1, 20);
        }
    }

    // 获取单例实例（确保场景唯一）
    public static MenuScreen getInstance() {
        // The first call builds the instance, reads the map table, loads the static sprite banks
        // and GameDataLoader, and resets cursors; the draw methods use sprites and tileSet, so
        // getInstance must run before them.
        if (instance == null) {
            instance = new MenuScreen();
            instance.loadData();
            needsRedraw = true;
            ByteUtils.loadImage("/u/heroPic");
            sprites = SpriteBank.load("/u/ut");
            tileSet = ResourceCache.load("/u/p");
            GameDataLoader.getInstance();
            GameDataLoader.ensureUnitSprites();
            instance.resetCursor(); // 初始化菜单状态
        }
        return instance;
    }

    // 清理分页数据和背景图像
    private void clearPending() {
        // Ends paged text: busy goes false and the backdrop and lines are released.
        busy = false;
        backdrop = null;
        pageData = null;
    }

    // 重置菜单索引
    private void resetCursor() {
        // Leaves scrollOffset and itemCount as they are.
        screenMode = 0;
        menuState = 0;
        subMode = 0;
        selectedIndex = 0;
        rowIndex = 0;
        colIndex = 0;
        choiceIndex = 0;
        dialogChoice = 0;
    }

    /**
     * Prepares the data of tab mode subMode + 1 before it is previewed or opened; modes without a
     * case keep the previous data.
     */
    public final void setSubState(int mode) {
        switch (mode) {
            case 2:
                refreshItemCount();
                break;
            case 3:
                // The stat page always has five rows and starts its view origin at zero.
                itemCount = 5;
                cursorX = 0;
                cursorY = 0;
                break;
            case 4:
                itemCount = 5;
                // The skill list is simply the ids 0..4 in order.
                itemList = new short[itemCount];
                for (short i = 0; i < itemList.length; i++) {
                    itemList[i] = i;
                }
                cursorX = 0;
                cursorY = 0;
                break;
            case 5:
                itemCount = GameDataLoader.shopData[0].length;
                break;
            case 6: {
                itemCount = 0;
                // Index 0 is skipped. A quest counts when its flag is 1..98 or -1; && binds
                // tighter than ||, so the test reads (flag > 0 and flag < 99) or flag == -1.
                for (byte i = 1; i < GameDataLoader.questTitles.length; i++) {
                    if (GameDataLoader.flags[i] > 0 && GameDataLoader.flags[i] < 99 || GameDataLoader.flags[i] == -1) {
                        itemCount++;
                    }
                }
                itemList = new short[itemCount];
                byte last = (byte) (GameDataLoader.questTitles.length - 1);
                int currentCount = 0;
                // Flags 1..98 are listed first from the highest index down, then flags of -1 in
                // the same order; flags 3, -1 and 5 at indexes 1..3 give {3, 1, 2}.
                for (byte i = last; i > 0; i--) {
                    if (GameDataLoader.flags[i] > 0 && GameDataLoader.flags[i] < 99) {
                        itemList[currentCount] = i;
                        currentCount++;
                    }
                }
                for (byte i = (byte) (GameDataLoader.questTitles.length - 1); i > 0; i--) {
                    if (GameDataLoader.flags[i] == -1) {
                        itemList[currentCount] = i;
                        currentCount++;
                    }
                }
                break;
            }
            case 7:
                // Centers the view on the hero: level origin plus position * 3 / 64, minus 160 and
                // 136; a posX of 1280 adds 60.
                cursorX = dataTable[GameDataLoader.currentLevel][0] - 160 + (GameData.hero.posX * 3 >> 6);
                cursorY = dataTable[GameDataLoader.currentLevel][1] - 136 + (GameData.hero.posY * 3 >> 6);
                break;
            default:
                break;
        }
    }

    public final void setArea(int menuMode, int actionMode) {
        // Opens an NPC shop whose input runs through handleMapInput; BattleScene.hudHidden stays
        // set until key code 8192 in the grid clears it.
        areaId = menuMode;
        subId = actionMode;
        itemCount = GameDataLoader.shopData[actionMode].length;
        resetCursor();
        BattleScene.hudHidden = true;
        menuState = 0;
    }

    // 绘制系统菜单
    public final void drawCurrent(javax.microedition.lcdui.Graphics graphics) {
        // Mode 0 is the root list; 1 and 4 are yes/no prompts, 2 volume, 3 controls, and 5 is
        // drawn by ShopMenu.
        switch (screenMode) {
            case 0: {
                int currentIndex = selectedIndex;
                drawPanelShape(graphics, 17, 72, 16, 176, 208);
                drawBorder(graphics, 72, 16, 176, 208);
                // Rows are placed at i * 171 / 5 + 35, giving y 35, 69, 103, 137 and 171.
                for (byte i = 0; i < menuOrder.length; i++) {
                    if (i == currentIndex) {
                        sprites.drawAt(graphics, 36, 160, i * 171 / menuOrder.length + 35);
                    } else {
                        sprites.drawAt(graphics, 35, 160, i * 171 / menuOrder.length + 35);
                    }
                    if (menuOrder[i] == 5) {
                        UiRenderer.drawGlyphs(graphics, spriteIndex[7][menuOrder[i]], 0, 160, i * 171 / menuOrder.length + 45, 2);
                    } else {
                        UiRenderer.drawGlyphs(graphics, spriteIndex[7][menuOrder[i]], 1, 160, i * 171 / menuOrder.length + 45, 2);
                    }
                }
                break;
            }
            case 1: {
                int currentIndex = rowIndex;
                // Two choices 30 pixels apart with the title spriteIndex[7][8]; rowIndex picks the
                // highlighted one.
                drawPanelShape(graphics, 13, 98, 78, 124, 96);
                UiRenderer.drawGlyphs(graphics, spriteIndex[7][8], 0, 160, 99, 2);
                for (byte i = 0; i < 2; i++) {
                    if (currentIndex == i) {
                        sprites.drawAt(graphics, 34, 160, i * 30 + 130);
                    } else {
                        sprites.drawAt(graphics, 7, 160, i * 30 + 130);
                    }
                    graphics.setColor(currentIndex == i ? 16705972 : 10385735);
                    UiRenderer.drawGlyphs(graphics, spriteIndex[7][i + 9], -1, 160, i * 30 + 120, 2);
                }
                break;
            }
            case 2:
                drawVolumeScreen(graphics);
                break;
            case 3:
                drawControlsScreen(graphics, rowIndex);
                break;
            case 4: {
                int currentIndex = rowIndex;
                // Same prompt as mode 1 with title spriteIndex[7][12].
                drawPanelShape(graphics, 13, 98, 78, 124, 96);
                UiRenderer.drawGlyphs(graphics, spriteIndex[7][12], 0, 160, 99, 2);
                for (byte i = 0; i < 2; i++) {
                    if (currentIndex == i) {
                        sprites.drawAt(graphics, 34, 160, i * 30 + 130);
                    } else {
                        sprites.drawAt(graphics, 7, 160, i * 30 + 130);
                    }
                    graphics.setColor(currentIndex == i ? 16705972 : 10385735);
                    UiRenderer.drawGlyphs(graphics, spriteIndex[7][i + 9], -1, 160, i * 30 + 120, 2);
                }
                break;
            }
            case 5:
                ShopMenu.getInstance().render(graphics);
                break;
            default:
                break;
        }
    }

    // 绘制操作说明界面
    public final void drawControlsScreen(javax.microedition.lcdui.Graphics graphics, int selectedRow) {
        // Shows five helpText lines from selectedRow, 25 pixels apart, with a gauge whose maximum
        // is length - 5.
        skipBorder = true;
        drawPanelShape(graphics, 17, 72, 16, 176, 208);
        drawBorder(graphics, 72, 16, 176, 208);
        sprites.drawAt(graphics, 35, 160, 35);
        drawPanelShape(graphics, 13, 94, 60, 130, 135);
        drawGauge(graphics, 140, selectedRow, helpText.length - 5, 77, 57);
        UiRenderer.drawGlyphs(graphics, spriteIndex[7][7], 1, 147, 39, 0);
        graphics.setColor(0);
        for (byte i = 0; i < 5; i++) {
            if (i + selectedRow < helpText.length) {
                graphics.drawString(helpText[i + selectedRow], 160, i * 25 + 68, 17);
            }
        }
    }

    // 绘制面板角饰
    public final void drawBorder(javax.microedition.lcdui.Graphics graphics, int x, int y, int width, int height) {
        // The right corner piece is always drawn; the left one is skipped once after skipBorder
        // was set.
        if (!skipBorder) {
            sprites.drawPart(graphics, 9, x + 4, y + height - 29, 0);
        } else {
            skipBorder = false;
        }
        sprites.drawPart(graphics, 10, x + width - 23, y + height - 27, 0);
    }

    // 按样式编号绘制面板
    public final void drawPanelShape(javax.microedition.lcdui.Graphics graphics, int frameIndex, int startX, int startY, int width, int height) {
        // Styles form groups: flat fills with a two-line top, nested frames that recurse into
        // another style, a bevel style, horizontal gradients, slanted bars, an alias (26) and
        // centered outlines (100, 101); any other number draws nothing.
        switch (frameIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 14:
            case 18:
            case 21:
            case 24:
                graphics.setColor(colorTable[frameIndex][0]);
                graphics.fillRect(startX, startY, width, 1);
                graphics.setColor(colorTable[frameIndex][1]);
                graphics.fillRect(startX, startY + 1, width, 1);
                for (int i = 2; i < colorTable[frameIndex].length; i++) {
                    graphics.setColor(colorTable[frameIndex][i]);
                    // Color i (from 2) fills a rectangle starting at x + i - 2, y + i, narrowed by
                    // 2(i - 2) and shortened by i; for five colors the last fill starts at (x + 2,
                    // y + 4).
                    graphics.fillRect(i - 2 + startX, startY + i, width - (i - 2) * 2, height - i);
                }
                break;
            case 4:
            case 5:
            case 7:
            case 13:
            case 20:
            case 22:
            case 23:
            case 25:
                // Each color after the first fills a rectangle inset i pixels; style 13 is {3, 0,
                // 7034414, 0}, so three fills are drawn and style 3 fills the area inset by 3.
                for (int i = 0; i < colorTable[frameIndex].length - 1; i++) {
                    graphics.setColor(colorTable[frameIndex][i + 1]);
                    graphics.fillRect(startX + i, startY + i, width - (i << 1), height - (i << 1));
                }
                // 内层再按第一个颜色值指定的样式绘制
                drawPanelShape(graphics, colorTable[frameIndex][0], startX + (colorTable[frameIndex].length - 1), startY + (colorTable[frameIndex].length - 1), width - (colorTable[frameIndex].length - 1) * 2, height - (colorTable[frameIndex].length - 1) * 2);
                break;
            case 6:
                graphics.setColor(colorTable[frameIndex][0]);
                graphics.fillRect(startX, startY, width, height);
                graphics.setColor(colorTable[frameIndex][1]);
                graphics.fillRect(startX + 1, startY + 1, width - 2, 1);
                graphics.fillRect(startX + 1, startY + 1, 1, height - 2);
                graphics.setColor(colorTable[frameIndex][2]);
                graphics.fillRect(startX + 2, startY + height - 2, width - 3, 1);
                graphics.fillRect(startX + width - 2, startY + 2, 1, height - 3);
                graphics.setColor(colorTable[frameIndex][3]);
                graphics.fillRect(startX + 3, startY + 3, width - 6, height - 6);
                graphics.setColor(colorTable[frameIndex][4]);
                graphics.fillRect(startX + 4, startY + 4, width - 8, 1);
                for (int i = 5; i < colorTable[frameIndex].length; i++) {
                    graphics.setColor(colorTable[frameIndex][i]);
                    graphics.fillRect(startX + 3 + (i - 5), startY + 3 + (i - 5), width - (i - 5) * 2 - 6, height - 6 - (i - 5));
                }
                break;
            case 8:
            case 9:
                // One horizontal line per color, giving a band as many pixels tall as the row has
                // colors.
                for (int i = 0; i < colorTable[frameIndex].length; i++) {
                    graphics.setColor(colorTable[frameIndex][i]);
                    graphics.fillRect(startX, startY + i, width, 1);
                }
                break;
            case 10:
            case 11:
            case 12:
                // Zero or negative width draws nothing. Each lower line starts one pixel further
                // left, so the bar is slanted.
                if (width <= 0) {
                    break;
                }
                for (int i = 0; i < colorTable[frameIndex].length; i++) {
                    graphics.setColor(colorTable[frameIndex][i]);
                    graphics.drawLine(startX + 5 - i, startY + i, startX + 4 - i + width, startY + i);
                }
                break;
            case 15:
            case 16:
            case 17:
            case 19:
                // Same as the nested group but the area is first moved 7 down and shortened by 13:
                // a 208-tall panel at y 16 is framed from y 23 with height 195.
                startY += 7;
                height -= 13;
                for (int i = 0; i < colorTable[frameIndex].length - 1; i++) {
                    graphics.setColor(colorTable[frameIndex][i + 1]);
                    graphics.fillRect(startX + i, startY + i, width - (i << 1), height - (i << 1));
                }
                drawPanelShape(graphics, colorTable[frameIndex][0], startX + (colorTable[frameIndex].length - 1), startY + (colorTable[frameIndex].length - 1), width - (colorTable[frameIndex].length - 1) * 2, height - (colorTable[frameIndex].length - 1) * 2);
                break;
            case 26:
                // Style 26 draws whatever style its first value names, with the same rectangle.
                drawPanelShape(graphics, colorTable[frameIndex][0], startX, startY, width, height);
                break;
            case 100:
                graphics.setColor(16777215);
                // Outlines are centered on (startX, startY): width 30 at x 100 draws from x 85.
                graphics.drawRect(startX - (width >> 1), startY - (height >> 1), width - 1, height - 1);
                graphics.setColor(15914139);
                graphics.drawRect(startX - (width >> 1) + 1, startY - (height >> 1) + 1, width - 3, height - 3);
                break;
            case 101:
                graphics.setColor(38539);
                graphics.drawRect(startX - (width >> 1), startY - (height >> 1), width - 1, height - 1);
                graphics.setColor(7077876);
                graphics.drawRect(startX - (width >> 1) + 1, startY - (height >> 1) + 1, width - 3, height - 3);
                break;
            default:
                break;
        }
    }

    // 绘制物品名称及其后的数量
    public final void drawItemNameAndCount(javax.microedition.lcdui.Graphics graphics, int type, int index, int x, int y, int count, int layout) {
        drawItemName(graphics, type, index, x, y, 0);
        // The count assumes 12-pixel glyphs: a three-glyph name at x 112 ends at 148, and the icon
        // and number start at 160.
        int nameEnd = MapData.itemNames[type][index].length * 12 + x;
        int textY = y + 6;
        int numberX = nameEnd + 12;
        UiRenderer.drawIcon(graphics, 3, numberX, textY, 1, 10);
        UiRenderer.drawNumber(graphics, count, numberX, textY, 1, 6);
    }

    /**
     * Every 21st call steps the counter at idleLevel; when a counter would pass 2 it is held at 2
     * and the next one starts. It returns false once all five are full, after 3 steps, or 63
     * calls, per counter.
     */
    public final boolean tickIdle() {
        idleTicks++;
        if (idleTicks > 20) {
            idleCounters[idleLevel]++;
            idleTicks = 0;
            if (idleCounters[idleLevel] > 2) {
                idleCounters[idleLevel] = 2;
                idleLevel++;
            }
        }
        return idleLevel != idleCounters.length;
    }

    public final void drawCurrentScreen(javax.microedition.lcdui.Graphics graphics) {
        // Page panels are repainted only on request; the map markers below are drawn on every call
        // because they blink with frameCount.
        if (needsRedraw) {
            switch (screenMode) {
                case 0:
                    // In the tab bar the page of tab subMode + 1 is drawn as a preview.
                    switch (subMode + 1) {
                        case 1:
                            drawStatusMenu(graphics);
                            break;
                        case 2:
                            drawBagMenu(graphics);
                            break;
                        case 3:
                            drawAttributeMenu(graphics);
                            break;
                        case 4:
                            drawSkillMenu(graphics);
                            break;
                        case 5:
                            drawShopMenu(graphics);
                            break;
                        case 6:
                            drawLogMenu(graphics);
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    drawStatusMenu(graphics);
                    break;
                case 2:
                    drawBagMenu(graphics);
                    break;
                case 3:
                    drawAttributeMenu(graphics);
                    break;
                case 4:
                    drawSkillMenu(graphics);
                    break;
                case 5:
                    drawShopMenu(graphics);
                    break;
                case 6:
                    drawLogMenu(graphics);
                    break;
                default:
                    break;
            }
            needsRedraw = false;
        }
        // The hero and every tileTable entry with field 1 equal to 1 are placed at level origin
        // plus position * 3 / 64 minus the view origin. Inside the window a marker alternating
        // every 8 frames is drawn; outside, an edge arrow is chosen by angle: 45..134 bottom,
        // 135..224 left, 225..314 top, otherwise right.
        if (screenMode == 7 || screenMode == 0 && subMode == 6) {
            // First pass uses the 144 by 118 window at (88, 71); both the Graphics clip and
            // UiRenderer's own clip are set.
            graphics.setClip(88, 71, 144, 118);
            UiRenderer.setClipEnabled(true);
            UiRenderer.setClipRect(88, 71, 144, 118);
            // A posX of 1280 adds 1280 * 3 >> 6 = 60 to the level origin.
            tempX = dataTable[GameDataLoader.currentLevel][0] + (GameData.hero.posX * 3 >> 6) - cursorX - 88;
            tempY = dataTable[GameDataLoader.currentLevel][1] + (GameData.hero.posY * 3 >> 6) - cursorY - 71;
            // The visibility range is tested in window coordinates and the marker is shifted by
            // +82, +65 to screen position.
            if (tempX >= 80 && tempX <= 210 && tempY >= 20 && tempY <= 138) {
                sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 52 : 53, tempX + 160 - 78, tempY + 120 - 55, 0);
            } else {
                // The angle is measured from (72, 59), near the window center.
                tempValue = ByteUtils.angleDegreesApprox(tempX - 72, tempY - 59);
                if (tempValue >= 45 && tempValue < 315) {
                    if (tempValue < 135) {
                        // Edge arrows slide along the edge with the position clamped to 4..140
                        // horizontally or 4..114 vertically.
                        sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 56 : 57, (tempX < 4 ? 4 : tempX > 140 ? 140 : tempX) + 84, 178, 7);
                    } else if (tempValue < 225) {
                        sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 56 : 57, 88, (tempY < 4 ? 4 : tempY > 114 ? 114 : tempY) + 66, 0);
                    } else {
                        sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 56 : 57, (tempX < 4 ? 4 : tempX > 140 ? 140 : tempX) + 84, 73, 4);
                    }
                } else {
                    sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 56 : 57, 221, (tempY < 4 ? 4 : tempY > 114 ? 114 : tempY) + 66, 1);
                }
            }
            for (int i = 0; i < BattleScene.tileTable.length; i++) {
                switch (BattleScene.tileTable[i][1]) {
                    case 1:
                        tempX = dataTable[GameDataLoader.currentLevel][0] + (BattleScene.tileTable[i][2] * 3 >> 6) - cursorX - 88;
                        tempY = dataTable[GameDataLoader.currentLevel][1] + (BattleScene.tileTable[i][3] * 3 >> 6) - cursorY - 71;
                        tempValue = ByteUtils.angleDegreesApprox(tempX - 72, tempY - 59);
                        if (tempX >= 80 && tempX <= 210 && tempY >= 20 && tempY <= 138) {
                            sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 50 : 51, tempX + 160 - 78, tempY + 120 - 55, 0);
                            break;
                        }
                        if (tempValue >= 45 && tempValue < 315) {
                            if (tempValue < 135) {
                                sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 54 : 55, (tempX < 4 ? 4 : tempX > 140 ? 140 : tempX) + 84, 178, 7);
                            } else if (tempValue < 225) {
                                sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 54 : 55, 88, (tempY < 4 ? 4 : tempY > 114 ? 114 : tempY) + 66, 0);
                            } else {
                                sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 54 : 55, (tempX < 4 ? 4 : tempX > 140 ? 140 : tempX) + 84, 73, 4);
                            }
                        } else {
                            sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 54 : 55, 221, (tempY < 4 ? 4 : tempY > 114 ? 114 : tempY) + 66, 1);
                        }
                        break;
                    default:
                        break;
                }
            }
            UiRenderer.setClipEnabled(false);
            // Second pass repeats the placement for the 200 by 172 window at (60, 50), with its
            // center at (100, 86) and clamps of 4..196 and 4..168.
            graphics.setClip(60, 50, 200, 172);
            UiRenderer.setClipEnabled(true);
            UiRenderer.setClipRect(60, 50, 200, 172);
            tempX = dataTable[GameDataLoader.currentLevel][0] + (GameData.hero.posX * 3 >> 6) - cursorX - 60;
            tempY = dataTable[GameDataLoader.currentLevel][1] + (GameData.hero.posY * 3 >> 6) - cursorY - 50;
            if (tempX >= 0 && tempX <= 200 && tempY >= 0 && tempY <= 172) {
                sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 52 : 53, tempX + 160 - 106, tempY + 120 - 76, 0);
            } else {
                tempValue = ByteUtils.angleDegreesApprox(tempX - 100, tempY - 86);
                if (tempValue >= 45 && tempValue < 315) {
                    if (tempValue < 135) {
                        sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 56 : 57, (tempX < 4 ? 4 : tempX > 196 ? 196 : tempX) + 56, 211, 7);
                    } else if (tempValue < 225) {
                        sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 56 : 57, 60, (tempY < 4 ? 4 : tempY > 168 ? 168 : tempY) + 46, 0);
                    } else {
                        sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 56 : 57, (tempX < 4 ? 4 : tempX > 196 ? 196 : tempX) + 56, 50, 4);
                    }
                } else {
                    sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 56 : 57, 249, (tempY < 4 ? 4 : tempY > 168 ? 168 : tempY) + 46, 1);
                }
            }
            for (int i = 0; i < BattleScene.tileTable.length; i++) {
                switch (BattleScene.tileTable[i][1]) {
                    case 1:
                        tempX = dataTable[GameDataLoader.currentLevel][0] + (BattleScene.tileTable[i][2] * 3 >> 6) - cursorX - 60;
                        tempY = dataTable[GameDataLoader.currentLevel][1] + (BattleScene.tileTable[i][3] * 3 >> 6) - cursorY - 50;
                        if (tempX >= 0 && tempX <= 200 && tempY >= 0 && tempY <= 172) {
                            sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 50 : 51, tempX + 160 - 102, tempY + 120 - 78, 0);
                            break;
                        }
                        tempValue = ByteUtils.angleDegreesApprox(tempX - 100, tempY - 86);
                        if (tempValue >= 45 && tempValue < 315) {
                            if (tempValue < 135) {
                                sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 54 : 55, (tempX < 4 ? 4 : tempX > 196 ? 196 : tempX) + 56, 211, 7);
                            } else if (tempValue < 225) {
                                sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 54 : 55, 60, (tempY < 4 ? 4 : tempY > 168 ? 168 : tempY) + 46, 0);
                            } else {
                                sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 54 : 55, (tempX < 4 ? 4 : tempX > 196 ? 196 : tempX) + 56, 50, 4);
                            }
                        } else {
                            sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 54 : 55, 249, (tempY < 4 ? 4 : tempY > 168 ? 168 : tempY) + 46, 1);
                        }
                        break;
                    default:
                        break;
                }
            }
            UiRenderer.setClipEnabled(false);
        }
    }

    /**
     * Same layout as drawControlsScreen but with lines from TitleScene.helpLines and the title
     * from titleGlyphs[4]; the parameter hides the scrollOffset field.
     */
    public final void drawHelpScreen(javax.microedition.lcdui.Graphics graphics, int scrollOffset) {
        skipBorder = true;
        drawPanelShape(graphics, 17, 72, 16, 176, 208);
        drawBorder(graphics, 72, 16, 176, 208);
        sprites.drawAt(graphics, 35, 160, 35);
        drawPanelShape(graphics, 13, 94, 60, 130, 135);
        drawGauge(graphics, 140, scrollOffset, TitleScene.helpLines.length - 5, 77, 57);
        UiRenderer.drawGlyphs(graphics, TitleScene.titleGlyphs[4], 1, 160, 45, 2);
        graphics.setColor(0);
        for (byte i = 0; i < 5; i++) {
            if (i + scrollOffset < TitleScene.helpLines.length) {
                graphics.drawString(TitleScene.helpLines[i + scrollOffset], 160, i * 25 + 68, 17);
            }
        }
    }

    /**
     * The parameters hide the screenMode and selectedIndex fields, so this draws any option state
     * without touching the menu cursor.
     */
    public final void drawOptionScreen(javax.microedition.lcdui.Graphics graphics, int screenMode, int selectedIndex) {
        switch (screenMode) {
            case 0: // 存档槽选择
                drawPanelShape(graphics, 17, 72, 16, 176, 208);
                drawBorder(graphics, 72, 16, 176, 208);
                sprites.drawAt(graphics, 35, 160, 35);
                UiRenderer.drawGlyphs(graphics, spriteIndex[7][1], 1, 160, 51, 3);
                for (byte i = 0; i < 2; i++) {
                    // Two slots 65 pixels apart; the selected one is redrawn with style 22 over
                    // style 23 and outlined.
                    drawPanelShape(graphics, 23, 85, i * 65 + 70, 150, 60);
                    if (i == selectedIndex) {
                        drawPanelShape(graphics, 22, 85, i * 65 + 70, 150, 60);
                        graphics.setColor(16252764);
                        graphics.drawRect(84, i * 65 + 69, 151, 61);
                    }
                    graphics.setColor(selectedIndex == i ? 16705972 : 8164493);
                    // A slot whose saveData field 0 is 0 shows the spriteIndex[8][2] label with
                    // its number; otherwise the number, saveData field 2 and the level name from
                    // field 1.
                    if (GameDataLoader.saveData[i][0] == 0) {
                        UiRenderer.drawGlyphs(graphics, spriteIndex[8][2], -1, 160, i * 65 + 98, 2);
                        UiRenderer.drawNumber(graphics, i + 1, 180, i * 65 + 98, 1, 6);
                    } else {
                        UiRenderer.drawGlyphs(graphics, spriteIndex[7][1], -1, 90, i * 65 + 75, 0);
                        UiRenderer.drawNumber(graphics, i + 1, 115, i * 65 + 77, 1, 0);
                        UiRenderer.drawNumber(graphics, GameDataLoader.saveData[i][2], 210, i * 65 + 101, 1, 10);
                        UiRenderer.drawGlyphs(graphics, spriteIndex[1][0], -1, 213, i * 65 + 95, 0);
                        UiRenderer.drawGlyphs(graphics, GameDataLoader.levelNames[GameDataLoader.saveData[i][1]], -1, 120, i * 65 + 95, 0);
                    }
                }
                break;
            case 1:
                drawPanelShape(graphics, 13, 110, 78, 100, 96);
                for (byte i = 0; i < 2; i++) {
                    if (selectedIndex == i) {
                        // Only the selected row gets the sprite-23 mark.
                        sprites.drawPart(graphics, 23, 190, i * 30 + 105, 0);
                    }
                    graphics.setColor(selectedIndex == i ? 16705972 : 10385735);
                    UiRenderer.drawGlyphs(graphics, spriteIndex[8][i], -1, 160, i * 30 + 110, 2);
                }
                break;
            case 2:
                drawPanelShape(graphics, 13, 110, 78, 100, 96);
                // A prompt with two choices 20 pixels apart.
                UiRenderer.drawGlyphs(graphics, spriteIndex[8][3], 0, 160, 99, 2);
                for (byte i = 0; i < 2; i++) {
                    if (selectedIndex == i) {
                        sprites.drawAt(graphics, 34, 160, i * 20 + 130);
                    } else {
                        sprites.drawAt(graphics, 7, 160, i * 20 + 130);
                    }
                    graphics.setColor(selectedIndex == i ? 16705972 : 10385735);
                    UiRenderer.drawGlyphs(graphics, spriteIndex[7][i + 9], -1, 160, i * 20 + 120, 2);
                }
                break;
            default:
                break;
        }
    }

    public final void loadPage(byte pageIndex, byte backgroundId) {
        busy = true;
        if (pageIndex >= 0) {
            DataInputStream dis = new DataInputStream(MIDPHelper.getResourceAsStream(getClass(), "/s/tt" + pageIndex + ".hy"));
            try {
                pageData = ByteUtils.readShortMatrix(dis);
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            totalFrames = 0;
            // Five frames per glyph over all lines: lines of 10 and 6 glyphs give 80.
            for (int i = 0; i < pageData.length; i++) {
                totalFrames += pageData[i].length * 5;
            }
            this.pageIndex = 0;
            pageFrame = 0;
        } else {
            // A negative page index loads no text and shows only the backdrop for 60 frames.
            totalFrames = 60;
        }
        frameAcc = 0;
        if (backgroundId >= 0) {
            backdrop = ByteUtils.loadImage("/u/tt" + backgroundId);
        }
    }

    // 切换画面并重置光标
    public final void changeScreen(int mode) {
        // Every cursor, including scrollOffset, goes back to 0 and a repaint is requested;
        // returning to mode 0 also asks BattleScene for a redraw.
        screenMode = (byte) mode;
        menuState = 0;
        selectedIndex = 0;
        rowIndex = 0;
        colIndex = 0;
        choiceIndex = 0;
        dialogChoice = 0;
        scrollOffset = 0;
        switch (mode) {
            case 0:
                BattleScene.requestRedraw();
                break;
            default:
                break;
        }
        needsRedraw = true;
    }

    // 绘制音量设置界面
    public final void drawVolumeScreen(javax.microedition.lcdui.Graphics graphics) {
        // Eight bars, bar i being 2(i + 1) pixels tall with its bottom at y 122; bars below
        // playState use the fill color, the rest color 0. Arrows hide at the limits 0 and 8.
        skipBorder = true;
        drawPanelShape(graphics, 17, 72, 16, 176, 208);
        drawBorder(graphics, 72, 16, 176, 208);
        sprites.drawAt(graphics, 35, 160, 32);
        UiRenderer.drawGlyphs(graphics, spriteIndex[7][11], 1, 136, 36, 0);
        for (int i = 0; i < 8; i++) {
            UiRenderer.fillColorRect(graphics, i < BgmPlayer.playState ? 16776960 : 0, i * 10 + 120 + 4, (7 - i << 1) + 106, 9, i + 1 << 1);
        }
        if (BgmPlayer.playState != 0) {
            sprites.drawPart(graphics, 2, 106, 110, 0);
        }
        if (BgmPlayer.playState != 8) {
            sprites.drawPart(graphics, 2, 209, 109, 1);
        }
    }

    public final void drawListRows(javax.microedition.lcdui.Graphics graphics, int viewSize, int selectedRow) {
        drawPanelShape(graphics, 17, 72, 16, 176, 208);
        drawBorder(graphics, 72, 16, 176, 208);
        // With viewSize 3 the rows start at y 40, 90 and 140.
        for (byte i = 0; i < viewSize; i++) {
            if (i == selectedRow) {
                // Rows share 150 pixels; the row at selectedRow uses the highlighted style.
                drawPanelShape(graphics, 7, 102, i * 150 / viewSize + 40, 116, 26);
            } else {
                drawPanelShape(graphics, 6, 102, i * 150 / viewSize + 40, 116, 26);
            }
        }
        if (reelImage == null) {
            reelImage = ByteUtils.loadImage("/u/re");
        }
        // Two frames of 24 pixels alternate on each call.
        reelFrame++;
        UiRenderer.drawClippedImage(graphics, reelImage, 0, reelFrame % 2 * 24, 36, 24, 0, 192, 35);
    }

    public final void resetMode() {
        // Keeps menuState, choiceIndex and dialogChoice.
        screenMode = 0;
        selectedIndex = 0;
        rowIndex = 0;
        colIndex = 0;
    }

    // 游戏内菜单按键处理
    public final void handleInput() {
        // Any key activity forces a repaint next frame; some pages also force it themselves.
        if (GameMain.keyState != 0) {
            needsRedraw = true;
        }
        switch (screenMode) {
            case 0: {
                // The bag preview (tab 1) is repainted every frame.
                if (subMode == 1) {
                    needsRedraw = true;
                }
                // Keys 2 and 1 step through the six tabs with wraparound and prepare the new tab's
                // data; 8192 hands control back with BattleScene.setState(1); key 4 or 4112 opens
                // the page, except tab 0, which opens none.
                if (GameMain.consumeKey(2)) {
                    subMode = subMode - 1 >= 0 ? subMode - 1 : 5;
                    setSubState(subMode + 1);
                } else if (GameMain.consumeKey(1)) {
                    subMode = subMode + 1 > 5 ? 0 : subMode + 1;
                    setSubState(subMode + 1);
                } else if (GameMain.consumeKey(8192)) {
                    BattleScene.getInstance().setState(1);
                } else if (GameMain.consumeKey(4112 | 4)) {
                    if (subMode + 1 != 1) {
                        changeScreen(subMode + 1);
                    }
                }
                break;
            }
            case 2: {
                // The bag always repaints because its markers and popups depend on many cursors.
                needsRedraw = true;
                switch (menuState) {
                    case 0:
                        // While a TextDialog is open only a close key (12304 = 8192 | 4096 | 16)
                        // is taken.
                        if (BattleScene.dialogOpen) {
                            if (GameMain.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                            }
                            break;
                        }
                        // Key 8 or 8192 leaves to the tab bar; keys 2 and 1 pick slot and page
                        // 0..5 without wrapping and recount; key 4 or confirm enters the grid,
                        // which setState turns back to state 0 when the page is empty.
                        if (GameMain.consumeKey(8)) {
                            selectedIndex = 0;
                            changeScreen(0);
                            refreshItemCount();
                        } else if (GameMain.consumeKey(2)) {
                            selectedIndex = selectedIndex - 1 >= 0 ? selectedIndex - 1 : 0;
                            refreshItemCount();
                        } else if (GameMain.consumeKey(1)) {
                            selectedIndex = selectedIndex + 1 <= 5 ? selectedIndex + 1 : 5;
                            refreshItemCount();
                        } else if (GameMain.consumeKey(4)) {
                            setState(1);
                        } else if (GameMain.consumeKey(8192)) {
                            selectedIndex = 0;
                            refreshItemCount();
                            changeScreen(0);
                        } else if (GameMain.consumeKey(4096 | 16)) {
                            setState(1);
                        }
                        break;
                    case 1:
                        if (BattleScene.dialogOpen) {
                            if (GameMain.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                                skipRedraw = true;
                            }
                            break;
                        }
                        // Key 8 on row 0 returns to the equip row. Key 4 moves down, or onto the
                        // last item of the next row when the cell below is empty: 9 items at (0,
                        // 5) go to (1, 2).
                        if (GameMain.consumeKey(8)) {
                            if (rowIndex != 0) {
                                rowIndex = rowIndex - 1;
                            } else {
                                setState(0);
                            }
                        } else if (GameMain.consumeKey(4)) {
                            if ((rowIndex + 1) * 6 + colIndex < itemCount) {
                                rowIndex = rowIndex + 1;
                            } else if ((rowIndex + 1) * 6 < itemCount) {
                                rowIndex = rowIndex + 1;
                                colIndex = itemCount - rowIndex * 6 - 1;
                            }
                        } else if (GameMain.consumeKey(2)) {
                            if (colIndex > 0) colIndex = colIndex - 1;
                        } else if (GameMain.consumeKey(1)) {
                            // Moving right needs a later item to exist.
                            if (rowIndex * 6 + colIndex < itemCount - 1) {
                                colIndex = colIndex + 1 <= 5 ? colIndex + 1 : 5;
                            }
                        } else if (GameMain.consumeKey(4096 | 16) && rowIndex * 6 + colIndex < itemCount) {
                            choiceIndex = 0;
                            itemList = GameData.itemStacks[selectedIndex + 1][rowIndex * 6 + colIndex];
                            setState(2);
                        } else if (GameMain.consumeKey(8192)) {
                            setState(0);
                        }
                        break;
                    case 2:
                        if (BattleScene.dialogOpen) {
                            if (GameMain.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                                skipRedraw = true;
                            }
                            break;
                        }
                        if (GameMain.consumeKey(8)) {
                            // The popup cursor wraps in both directions.
                            dialogChoice = dialogChoice - 1 < 0 ? subMenuItems[choiceIndex].length - 1 : dialogChoice - 1;
                        } else if (GameMain.consumeKey(4)) {
                            dialogChoice = dialogChoice + 1 < subMenuItems[choiceIndex].length ? dialogChoice + 1 : 0;
                        } else if (GameMain.consumeKey(4096 | 16)) {
                            switch (subMenuItems[choiceIndex][dialogChoice]) {
                                case 3: // 强化武器
                                    // Upgrading is allowed while field 3 is below 3, socketing
                                    // while field 4 is below 6.
                                    if (itemList[3] < 3) {
                                        setState(3);
                                    } else {
                                        TextDialog.getInstance().showText(5, "不可继续强化!".toCharArray());
                                    }
                                    break;
                                case 4: // 武器打孔
                                    if (itemList[4] < 6) {
                                        setState(4);
                                    } else {
                                        TextDialog.getInstance().showText(5, "不可继续打孔!".toCharArray());
                                    }
                                    break;
                                case 5: // 镶嵌宝石
                                    boolean full = true;
                                    // Sockets are fields 5 onward, and the first field 4 of them
                                    // are checked for a zero.
                                    for (byte i = 0; i < itemList[4]; i++) {
                                        if (itemList[i + 5] == 0) {
                                            full = false;
                                            break;
                                        }
                                    }
                                    if (full) {
                                        TextDialog.getInstance().showText(5, "无空闲凹槽!".toCharArray());
                                    } else {
                                        // Restarted before the two counting passes.
                                        gemCount = 0;
                                        // Two passes over bag page 5: the first counts items whose
                                        // itemInfo field 4 is 1, the second stores their cell
                                        // indexes. gemSlots is sized exactly and indexes the gem
                                        // grid in order.
                                        for (short i = 0; i < GameData.itemStacks[5].length; i++) {
                                            if (GameData.itemStacks[5][i][0] != 0 && MapData.itemInfo[GameData.itemStacks[5][i][0]][GameData.itemStacks[5][i][1]][4] == 1) {
                                                gemCount++;
                                            }
                                        }
                                        gemSlots = new short[gemCount];
                                        gemCount = 0;
                                        for (short i = 0; i < GameData.itemStacks[5].length; i++) {
                                            if (GameData.itemStacks[5][i][0] != 0 && MapData.itemInfo[GameData.itemStacks[5][i][0]][GameData.itemStacks[5][i][1]][4] == 1) {
                                                gemSlots[gemCount] = i;
                                                gemCount++;
                                            }
                                        }
                                        // With no usable gem on page 5 a message is shown and the
                                        // popup stays.
                                        if (gemCount > 0) {
                                            setState(5);
                                        } else {
                                            TextDialog.getInstance().showText(5, "无可用宝石!".toCharArray());
                                        }
                                    }
                                    break;
                                case 6: // 装备
                                    // Equipping needs item level (field 1) at most the hero's
                                    // level; the bag is recounted since the item moved.
                                    if (MapData.itemInfo[itemList[0]][itemList[1]][1] <= GameData.level) {
                                        GameData.getInstance().useItem(itemList);
                                        refreshItemCount();
                                        TextDialog.getInstance().showText(5, "装备成功！".toCharArray());
                                    } else {
                                        TextDialog.getInstance().showText(5, "等级不足,无法装备！".toCharArray());
                                    }
                                    setState(choiceIndex != 0 ? 1 : 0);
                                    break;
                                case 7: // 使用
                                    // Using is refused while hp is already at its maximum.
                                    if (GameData.hero.hp < GameData.hero.getStat((byte) 7)) {
                                        GameData.getInstance().applyItem(itemList[0], itemList[1]);
                                        refreshItemCount();
                                        TextDialog.getInstance().showText(5, "物品使用成功！".toCharArray());
                                    } else {
                                        TextDialog.getInstance().showText(5, "生命值已满！".toCharArray());
                                    }
                                    setState(choiceIndex != 0 ? 1 : 0);
                                    break;
                                default:
                                    // Other codes become the menuState directly (9 opens the sale
                                    // popup); skipRedraw lets the body be drawn once more.
                                    skipRedraw = true;
                                    setState(subMenuItems[choiceIndex][dialogChoice]);
                                    break;
                            }
                        } else if (GameMain.consumeKey(8192)) {
                            setState(choiceIndex != 0 ? 1 : 0);
                        }
                        break;
                    case 3:
                        // In this state the dialog can only be the not-enough-money message, since
                        // success leaves the state; closing it layers ShopMenu as state 13.
                        if (BattleScene.dialogOpen) {
                            if (GameMain.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                                ShopMenu.getInstance().open(ShopMenu.altCodes, 2);
                                BattleScene.showAlert = true;
                                setState(13);
                            }
                            break;
                        }
                        if (GameMain.consumeKey(4096 | 16)) {
                            // The price for the next level is checked before field 3 rises and
                            // charged after for the new value, so both use the same level.
                            if (GameData.money >= MapData.calcReward(itemList[0], itemList[1], itemList[3] + 1)) {
                                itemList[3]++;
                                GameData.getInstance().addMoney(-MapData.calcReward(itemList[0], itemList[1], itemList[3]));
                                TextDialog.getInstance().showText(5, "强化成功!".toCharArray());
                                setState(choiceIndex != 0 ? 1 : 0);
                            } else {
                                TextDialog.getInstance().showText(5, "金钱不足!".toCharArray());
                            }
                        } else if (GameMain.consumeKey(8192)) {
                            setState(2);
                            skipRedraw = true;
                        }
                        break;
                    case 4:
                        if (BattleScene.dialogOpen) {
                            if (GameMain.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                                ShopMenu.getInstance().open(ShopMenu.altCodes, 2);
                                BattleScene.showAlert = true;
                                setState(14);
                            }
                            break;
                        }
                        if (GameMain.consumeKey(4096 | 16)) {
                            // A new socket grows the entry by one: a copy one field longer is
                            // stored back into the equip slot (choiceIndex 0) or bag cell, and
                            // itemList is pointed at it so later edits reach the stored array. The
                            // new last field starts at 0, an empty socket.
                            if (GameData.money >= MapData.calcExp(itemList[0], itemList[1], itemList[4] + 1)) {
                                itemList[4]++;
                                short[] value = new short[itemList.length + 1];
                                System.arraycopy(itemList, 0, value, 0, itemList.length);
                                switch (choiceIndex) {
                                    case 0:
                                        GameData.itemSlots[selectedIndex + 1] = value;
                                        itemList = value;
                                        break;
                                    default:
                                        GameData.itemStacks[selectedIndex + 1][rowIndex * 6 + colIndex] = value;
                                        itemList = value;
                                        break;
                                }
                                GameData.getInstance().addMoney(-MapData.calcExp(itemList[0], itemList[1], itemList[4]));
                                TextDialog.getInstance().showText(5, "打孔成功!".toCharArray());
                                setState(choiceIndex != 0 ? 1 : 0);
                            } else {
                                TextDialog.getInstance().showText(5, "金钱不足!".toCharArray());
                            }
                        } else if (GameMain.consumeKey(8192)) {
                            setState(2);
                            skipRedraw = true;
                        }
                        break;
                    case 5:
                        // Gem grid moves as in the bag grid but four columns wide.
                        if (GameMain.consumeKey(8)) {
                            subCursor = subCursor - 1 >= 0 ? subCursor - 1 : 0;
                        } else if (GameMain.consumeKey(4)) {
                            if ((subCursor + 1 << 2) + subColumn < gemCount) {
                                subCursor = subCursor + 1;
                            } else if (subCursor + 1 << 2 < gemCount) {
                                subCursor = subCursor + 1;
                                subColumn = gemCount - (subCursor << 2) - 1;
                            }
                        } else if (GameMain.consumeKey(2)) {
                            if (subColumn > 0) {
                                subColumn = subColumn - 1;
                            }
                        } else if (GameMain.consumeKey(1)) {
                            if ((subCursor << 2) + subColumn < gemCount - 1) {
                                subColumn = subColumn + 1 > 3 ? 3 : subColumn + 1;
                            }
                        } else if (GameMain.consumeKey(4096 | 16) && (subCursor << 2) + subColumn < gemCount) {
                            // The gem's id goes into the first zero field from index 5; then one
                            // item of type 5 with that id is consumed and gemSlots is dropped.
                            for (byte i = 5; i < itemList.length; i++) {
                                if (itemList[i] == 0) {
                                    itemList[i] = GameData.itemStacks[5][gemSlots[(subCursor << 2) + subColumn]][1];
                                    break;
                                }
                            }
                            GameData.getInstance().consumeItem(5, GameData.itemStacks[5][gemSlots[(subCursor << 2) + subColumn]][1], 1);
                            TextDialog.getInstance().showText(5, "镶嵌成功!".toCharArray());
                            gemCount = 0;
                            gemSlots = null;
                            setState(choiceIndex != 0 ? 1 : 0);
                        } else if (GameMain.consumeKey(8192)) {
                            setState(2);
                            skipRedraw = true;
                        }
                        break;
                    case 8:
                        if (BattleScene.dialogOpen) {
                            if (GameMain.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                                setState(choiceIndex != 0 ? 1 : 0);
                            }
                            break;
                        }
                        // Slot wraps nowhere, clamped to 0..3; confirming stores the item's type
                        // and id in that hotkey slot and stays here until 8192.
                        if (GameMain.consumeKey(2)) {
                            subCursor = subCursor - 1 >= 0 ? subCursor - 1 : 0;
                        } else if (GameMain.consumeKey(1)) {
                            subCursor = subCursor + 1 > 3 ? 3 : subCursor + 1;
                        } else if (GameMain.consumeKey(4096 | 16)) {
                            GameData.getInstance().setInventory(subCursor, itemList[0], itemList[1]);
                            TextDialog.getInstance().showText(5, "设置成功！".toCharArray());
                        } else if (GameMain.consumeKey(8192)) {
                            skipRedraw = true;
                            setState(2);
                        }
                        break;
                    case 9:
                        if (BattleScene.dialogOpen) {
                            if (GameMain.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                                refreshItemCount();
                                setState(choiceIndex != 0 ? 1 : 0);
                            }
                            break;
                        }
                        if (GameMain.consumeKey(2)) {
                            // Sale quantity wraps within 1..field 2 (the stack count): from 1, key
                            // 2 jumps to the full count.
                            subCursor = subCursor - 1 <= 0 ? itemList[2] : subCursor - 1;
                        } else if (GameMain.consumeKey(1)) {
                            subCursor = subCursor + 1 <= itemList[2] ? subCursor + 1 : 1;
                        } else if (GameMain.consumeKey(4096 | 16)) {
                            // Sale price is itemInfo field 2 times 5 per unit, the same rate
                            // shown in the sale popup.
                            GameData.getInstance().addMoney(MapData.itemInfo[itemList[0]][itemList[1]][2] * subCursor * 5);
                            // Money is added before the items are removed, and both use the same
                            // quantity.
                            GameData.getInstance().consumeItem(itemList[0], itemList[1], subCursor);
                            TextDialog.getInstance().showText(5, "出售成功！".toCharArray());
                        } else if (GameMain.consumeKey(8192)) {
                            skipRedraw = true;
                            setState(2);
                        }
                        break;
                    case 13:
                    case 14:
                    case 15:
                        // ShopMenu gets input until its handleInput returns false, then the bag
                        // returns to the state 10 lower.
                        if (!ShopMenu.getInstance().handleInput()) {
                            BattleScene.showAlert = false;
                            BattleScene.requestRedraw();
                            setState(menuState - 10);
                            skipRedraw = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 3: {
                // A payment failure (dialogChoice 1) opens ShopMenu as menuState 3 once the dialog
                // closes.
                if (BattleScene.dialogOpen) {
                    if (GameMain.consumeKey(12304)) {
                        BattleScene.dialogOpen = false;
                        if (dialogChoice == 1) {
                            ShopMenu.getInstance().open(ShopMenu.altCodes, 2);
                            menuState = 3;
                            BattleScene.showAlert = true;
                        }
                    }
                    break;
                }
                if (menuState == 3) {
                    if (!ShopMenu.getInstance().handleInput()) {
                        BattleScene.showAlert = false;
                        BattleScene.requestRedraw();
                        menuState = 0;
                    }
                    break;
                }
                if (GameMain.consumeKey(8)) {
                    switch (menuState) {
                        case 0:
                            if (selectedIndex == 0) {
                                changeScreen(0);
                            } else {
                                selectedIndex--;
                            }
                            break;
                        case 1:
                            choiceIndex = 0;
                            break;
                        default:
                            break;
                    }
                } else if (GameMain.consumeKey(4)) {
                    switch (menuState) {
                        case 0:
                            // Clamped to the last row; with 5 rows, 4.
                            selectedIndex = selectedIndex + 1 >= itemCount ? itemCount - 1 : selectedIndex + 1;
                            break;
                        case 1:
                            choiceIndex = 1;
                            break;
                        default:
                            break;
                    }
                } else if (GameMain.consumeKey(4096 | 16)) {
                    switch (menuState) {
                        case 0:
                            // A stat can be upgraded while its cost column is positive. Paying
                            // advances unlockFlags, which moves all three columns to the next
                            // stage: flag 1 reads value at column 3 and cost at column 5.
                            if (GameData.shopItems[selectedIndex][GameData.unlockFlags[selectedIndex] * 3 + 2] > 0) {
                                menuState = 1;
                            } else {
                                TextDialog.getInstance().showText(5, "等级已满！".toCharArray());
                            }
                            break;
                        case 1:
                            switch (choiceIndex) {
                                case 0:
                                    if (GameData.money >= GameData.shopItems[selectedIndex][GameData.unlockFlags[selectedIndex] * 3 + 2]) {
                                        GameData.getInstance().addMoney(-GameData.shopItems[selectedIndex][GameData.unlockFlags[selectedIndex] * 3 + 2]);
                                        GameData.unlockFlags[selectedIndex]++;
                                        TextDialog.getInstance().showText(5, "强化成功！".toCharArray());
                                        menuState = 0;
                                        dialogChoice = 2;
                                    } else {
                                        TextDialog.getInstance().showText(5, "金钱不足！".toCharArray());
                                        dialogChoice = 1;
                                    }
                                    break;
                                case 1:
                                    menuState = 0;
                                    choiceIndex = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (GameMain.consumeKey(8192)) {
                    switch (menuState) {
                        case 0:
                            changeScreen(0);
                            // Leaving also reloads the hero's level stats.
                            GameData.hero.loadLevelStats();
                            break;
                        case 1:
                            menuState = 0;
                            choiceIndex = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 4: {
                switch (menuState) {
                    case 0:
                        if (BattleScene.dialogOpen) {
                            if (GameMain.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                            }
                            break;
                        }
                        if (GameMain.consumeKey(8)) {
                            if (selectedIndex == 0) {
                                changeScreen(0);
                            } else {
                                selectedIndex--;
                            }
                        } else if (GameMain.consumeKey(4)) {
                            selectedIndex = selectedIndex + 1 >= itemCount ? itemCount - 1 : selectedIndex + 1;
                        } else if (GameMain.consumeKey(4096 | 16)) {
                            // Confirm opens the cost popup unless the level is already 5 or more.
                            if (GameData.itemLevels[itemList[selectedIndex]] >= 5) {
                                TextDialog.getInstance().showText(5, "该技能已满级".toCharArray());
                            } else {
                                menuState = 2;
                                choiceIndex = 0;
                            }
                        } else if (GameMain.consumeKey(8192)) {
                            changeScreen(0);
                        }
                        break;
                    case 1:
                        if (BattleScene.dialogOpen) {
                            if (GameMain.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                                menuState = 0;
                            }
                            break;
                        }
                        if (GameMain.consumeKey(2)) {
                            colIndex = colIndex - 1 >= 0 ? colIndex - 1 : 0;
                        } else if (GameMain.consumeKey(1)) {
                            colIndex = colIndex + 1 > 3 ? 3 : colIndex + 1;
                        } else if (GameMain.consumeKey(4096 | 16)) {
                            // Assigns the selected skill to a hotkey slot as item type 8.
                            GameData.getInstance().setInventory(colIndex, 8, itemList[selectedIndex]);
                            TextDialog.getInstance().showText(5, "设置成功！".toCharArray());
                        } else if (GameMain.consumeKey(8192)) {
                            menuState = 0;
                        }
                        break;
                    case 2:
                        if (BattleScene.dialogOpen) {
                            if (GameMain.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                                menuState = 0;
                                // Money is taken at confirm, but the level rises here, only after
                                // the success dialog closes; a failure opens ShopMenu as state 3.
                                switch (dialogChoice) {
                                    case 1:
                                        ShopMenu.getInstance().open(ShopMenu.altCodes, 2);
                                        menuState = 3;
                                        BattleScene.showAlert = true;
                                        break;
                                    case 2:
                                        GameData.itemLevels[itemList[selectedIndex]]++;
                                        GameData.hero.loadLevelStats();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        if (GameMain.consumeKey(8)) {
                            choiceIndex = 0;
                        } else if (GameMain.consumeKey(4)) {
                            choiceIndex = 1;
                        } else if (GameMain.consumeKey(4096 | 16)) {
                            switch (choiceIndex) {
                                case 0:
                                    // Cost is level times strengthTable field 7, so a skill at
                                    // level 0 costs 0.
                                    if (GameData.money >= GameData.itemLevels[itemList[selectedIndex]] * GameDataLoader.strengthTable[itemList[selectedIndex]][7]) {
                                        GameData.getInstance().addMoney(-GameData.itemLevels[itemList[selectedIndex]] * GameDataLoader.strengthTable[itemList[selectedIndex]][7]);
                                        TextDialog.getInstance().showText(5, "技能升级成功".toCharArray());
                                        dialogChoice = 2;
                                    } else {
                                        TextDialog.getInstance().showText(5, "金钱不足！".toCharArray());
                                        dialogChoice = 1;
                                    }
                                    break;
                                case 1:
                                    menuState = 0;
                                    break;
                                default:
                                    break;
                            }
                        } else if (GameMain.consumeKey(8192)) {
                            menuState = 0;
                        }
                        break;
                    case 3:
                        if (!ShopMenu.getInstance().handleInput()) {
                            BattleScene.showAlert = false;
                            BattleScene.requestRedraw();
                            menuState = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 5: {
                switch (menuState) {
                    case 0:
                        if (GameMain.consumeKey(8)) {
                            if (selectedIndex == 0) {
                                changeScreen(0);
                            } else {
                                selectedIndex--;
                            }
                        } else if (GameMain.consumeKey(4)) {
                            // Moves down only if the cell below exists.
                            if ((selectedIndex + 1) * 6 + rowIndex < itemCount) {
                                selectedIndex = selectedIndex + 1;
                            }
                        } else if (GameMain.consumeKey(2)) {
                            // Left from column 0 wraps to 5 when that row has cells past 5: with 8
                            // entries row 0 goes to column 5, with 6 entries it stays at 0.
                            if (--rowIndex < 0) {
                                rowIndex = selectedIndex * 6 + 5 < itemCount - 1 ? 5 : 0;
                            }
                        } else if (GameMain.consumeKey(1)) {
                            // Right needs a later entry and wraps from column 5 back to 0.
                            if (selectedIndex * 6 + rowIndex < itemCount - 1) {
                                rowIndex = rowIndex + 1 <= 5 ? rowIndex + 1 : 0;
                            }
                        } else if (GameMain.consumeKey(4096 | 16) && selectedIndex * 6 + rowIndex < itemCount) {
                            // The amount box starts at quantity 1 with total price field times 20.
                            menuState = 1;
                            colIndex = 1;
                            choiceIndex = MapData.itemInfo[GameDataLoader.shopData[0][selectedIndex * 6 + rowIndex][0]][GameDataLoader.shopData[0][selectedIndex * 6 + rowIndex][1]][2] * 20;
                        } else if (GameMain.consumeKey(8192)) {
                            changeScreen(0);
                        }
                        break;
                    case 1:
                        if (BattleScene.dialogOpen) {
                            if (GameMain.consumeKey(12304)) {
                                BattleScene.dialogOpen = false;
                                switch (dialogChoice) {
                                    case 1:
                                        menuState = 0;
                                        ShopMenu.getInstance().open(ShopMenu.altCodes, 2);
                                        BattleScene.showAlert = true;
                                        menuState = 2;
                                        break;
                                    case 2:
                                        menuState = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        if (GameMain.consumeKey(2)) {
                            // Buy quantity wraps within 1..100, and the total is quantity ×
                            // itemInfo field 2 × 20. Quantity 3 of a price-4 item costs 240.
                            colIndex = colIndex - 1 <= 0 ? 100 : colIndex - 1;
                            choiceIndex = colIndex * MapData.itemInfo[GameDataLoader.shopData[0][selectedIndex * 6 + rowIndex][0]][GameDataLoader.shopData[0][selectedIndex * 6 + rowIndex][1]][2] * 20;
                        } else if (GameMain.consumeKey(1)) {
                            colIndex = colIndex + 1 > 100 ? 1 : colIndex + 1;
                            choiceIndex = colIndex * MapData.itemInfo[GameDataLoader.shopData[0][selectedIndex * 6 + rowIndex][0]][GameDataLoader.shopData[0][selectedIndex * 6 + rowIndex][1]][2] * 20;
                        } else if (GameMain.consumeKey(4096 | 16)) {
                            // Success sets dialogChoice 2 (back to the grid after the dialog),
                            // failure 1 (ShopMenu as state 2).
                            if (GameData.money >= choiceIndex) {
                                TextDialog.getInstance().showText(5, "购买成功！".toCharArray());
                                GameData.getInstance().addMoney(-choiceIndex);
                                GameData.getInstance().addItem(MapData.makeEntry(GameDataLoader.shopData[0][selectedIndex * 6 + rowIndex][0], GameDataLoader.shopData[0][selectedIndex * 6 + rowIndex][1], colIndex));
                                dialogChoice = 2;
                            } else {
                                TextDialog.getInstance().showText(5, "金钱不足！".toCharArray());
                                dialogChoice = 1;
                            }
                        } else if (GameMain.consumeKey(8192)) {
                            menuState = 0;
                        }
                        break;
                    case 2:
                        if (!ShopMenu.getInstance().handleInput()) {
                            BattleScene.showAlert = false;
                            BattleScene.requestRedraw();
                            menuState = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 6: {
                if (!BattleScene.dialogOpen) {
                    // The window shows four rows; scrollOffset follows so the selection stays in
                    // it: selecting 4 with offset 0 moves the offset to 1.
                    if (GameMain.consumeKey(8)) {
                        if (selectedIndex <= 0) {
                            changeScreen(0);
                        } else {
                            selectedIndex--;
                            if (scrollOffset > 0 && scrollOffset > selectedIndex) {
                                scrollOffset--;
                            }
                        }
                    } else if (GameMain.consumeKey(4) && itemCount > 0) {
                        selectedIndex = selectedIndex + 1 > itemCount - 1 ? (itemCount - 1 >= 0 ? (byte) (itemCount - 1) : 0) : selectedIndex + 1;
                        if (scrollOffset < selectedIndex - 3) {
                            scrollOffset++;
                        }
                    } else if (GameMain.consumeKey(8192)) {
                        changeScreen(0);
                    }
                } else {
                    // While a dialog is open input goes to TextDialog.advance, and BattleScene
                    // redraws once it closes.
                    TextDialog.getInstance().advance();
                    if (!BattleScene.dialogOpen) {
                        BattleScene.requestRedraw();
                    }
                }
                break;
            }
            case 7:
                // Held keys move the view origin 6 pixels per frame, one direction per frame,
                // checked in the order 8, 4, 2, 1.
                if (GameMain.isKeyHeld(8)) {
                    cursorY = cursorY - 6;
                } else if (GameMain.isKeyHeld(4)) {
                    cursorY = cursorY + 6;
                } else if (GameMain.isKeyHeld(2)) {
                    cursorX = cursorX - 6;
                } else if (GameMain.isKeyHeld(1)) {
                    cursorX = cursorX + 6;
                } else if (GameMain.consumeKey(8192)) {
                    changeScreen(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keys 8 and 4 move within the list (clamped) and recenter the view on the chosen level: half
     * its x minus 160 plus a quarter of its width, so x 400 and width 80 give 60. Confirm closes
     * the menu and returns the level only when it differs from the current one, after storing hero
     * position and next level; otherwise -1.
     */
    public final int selectSceneEntry() {
        if (GameMain.keyState != 0) {
            needsRedraw = true;
        }
        if (GameMain.consumeKey(8)) {
            selectedIndex = selectedIndex - 1 < 0 ? 0 : selectedIndex - 1;
            cursorX = (dataTable[GameDataLoader.warpPoints[itemList[selectedIndex]][0]][0] >> 1) - 160 + (dataTable[GameDataLoader.warpPoints[itemList[selectedIndex]][0]][2] >> 2);
            cursorY = (dataTable[GameDataLoader.warpPoints[itemList[selectedIndex]][0]][1] >> 1) - 85 + (dataTable[GameDataLoader.warpPoints[itemList[selectedIndex]][0]][3] >> 2);
        } else if (GameMain.consumeKey(4)) {
            selectedIndex = selectedIndex + 1 >= itemCount ? itemCount - 1 : selectedIndex + 1;
            cursorX = (dataTable[GameDataLoader.warpPoints[itemList[selectedIndex]][0]][0] >> 1) - 160 + (dataTable[GameDataLoader.warpPoints[itemList[selectedIndex]][0]][2] >> 2);
            cursorY = (dataTable[GameDataLoader.warpPoints[itemList[selectedIndex]][0]][1] >> 1) - 85 + (dataTable[GameDataLoader.warpPoints[itemList[selectedIndex]][0]][3] >> 2);
        } else if (GameMain.consumeKey(4112)) {
            BattleScene.showMenu = false;
            if (GameDataLoader.warpPoints[itemList[selectedIndex]][0] != GameDataLoader.currentLevel) {
                GameDataLoader.heroX = GameDataLoader.warpPoints[itemList[selectedIndex]][1];
                GameDataLoader.heroY = GameDataLoader.warpPoints[itemList[selectedIndex]][2];
                GameDataLoader.nextLevel = GameDataLoader.warpPoints[itemList[selectedIndex]][0];
                return GameDataLoader.warpPoints[itemList[selectedIndex]][0];
            }
        } else if (GameMain.consumeKey(8192)) {
            BattleScene.showMenu = false;
        }
        return -1;
    }

    /**
     * Clears idleTicks and every idle counter, and raises BattleScene.showSpecialPanel.
     */
    public final void initFromArea(int menuId, int actionId) {
        areaId = menuId;
        subId = actionId;
        resetCursor();
        BattleScene.showSpecialPanel = true;
        idleTicks = 0;
        for (int i = 0; i < idleCounters.length; i++) {
            idleCounters[i] = 0;
        }
    }

    public final void resetAll() {
        // Unlike changeScreen this keeps scrollOffset and does not ask BattleScene to redraw.
        resetCursor();
        needsRedraw = true;
    }

    // 系统菜单按键处理
    public final void handleMenuInput() {
        switch (screenMode) {
            case 0:
                // Closing the save dialog leaves the save screen's state behind by calling
                // setMode(0); other dialogs just trigger a redraw.
                if (BattleScene.dialogOpen) {
                    if (GameMain.consumeKey(12304)) {
                        BattleScene.dialogOpen = false;
                        if (menuOrder[selectedIndex] == 1) {
                            setMode(0);
                        } else {
                            BattleScene.requestRedraw();
                        }
                    }
                    return;
                } else if (GameMain.consumeKey(8)) {
                    // Keys 8 and 4 wrap over the five rows.
                    selectedIndex = selectedIndex - 1 < 0 ? menuOrder.length - 1 : selectedIndex - 1;
                } else if (GameMain.consumeKey(4)) {
                    selectedIndex = selectedIndex + 1 < menuOrder.length ? selectedIndex + 1 : 0;
                } else if (GameMain.consumeKey(4112)) {
                    // On levels 0 and 1 saving and the row mapped to mode 5 are refused with a
                    // message.
                    if (menuOrder[selectedIndex] == 1
                        &&
                        (GameDataLoader.currentLevel == 0 || GameDataLoader.currentLevel == 1)) {
                        TextDialog.getInstance().showText(5, "当前场景不能存档!".toCharArray());
                    } else if (menuOrder[selectedIndex] == 5
                        &&
                        (GameDataLoader.currentLevel == 0 || GameDataLoader.currentLevel == 1)) {
                        TextDialog.getInstance().showText(5, "此功能尚未开启!".toCharArray());
                    } else {
                        setMode(menuOrder[selectedIndex]);
                    }
                } else if (GameMain.consumeKey(8192)) {
                    BattleScene.getInstance().setState(1);
                }
                break;
            case 1:
                if (BattleScene.dialogOpen) {
                    if (GameMain.consumeKey(12304)) {
                        BattleScene.dialogOpen = false;
                        setMode(0);
                    }
                    return;
                } else if (GameMain.consumeKey(8)) {
                    rowIndex = 0;
                } else if (GameMain.consumeKey(4)) {
                    rowIndex = 1;
                } else if (GameMain.consumeKey(4112)) {
                    switch (rowIndex) {
                        case 0:
                            // The save name depends on GameDataLoader.activeSlot: "smz_1" for slot
                            // 0, "smz_2" otherwise.
                            if (GameDataLoader.getInstance().saveSlotData(GameDataLoader.activeSlot == 0 ? "smz_1" : "smz_2")) {
                                TextDialog.getInstance().showText(5, "存档成功!".toCharArray());
                            } else {
                                TextDialog.getInstance().showText(5, "存档失败!".toCharArray());
                            }
                            break;
                        case 1:
                            setMode(0);
                            break;
                        default:
                            break;
                    }
                } else if (GameMain.consumeKey(8192)) {
                    setMode(0);
                }
                break;
            case 2:
                adjustVolume();
                if (GameMain.consumeKey(8192)) {
                    setMode(0);
                }
                break;
            case 3:
                if (GameMain.consumeKey(8)) {
                    rowIndex = rowIndex - 1 >= 0 ? rowIndex - 1 : 0;
                } else if (GameMain.consumeKey(4)) {
                    // The scroll row is clamped to 0..helpText.length - 5, which is 17.
                    rowIndex = rowIndex + 1 >= helpText.length - 5 ? helpText.length - 5 : rowIndex + 1;
                } else if (GameMain.consumeKey(8192)) {
                    setMode(0);
                }
                break;
            case 4:
                if (GameMain.consumeKey(8)) {
                    rowIndex = 0;
                } else if (GameMain.consumeKey(4)) {
                    rowIndex = 1;
                } else if (GameMain.consumeKey(4112)) {
                    switch (rowIndex) {
                        case 0:
                            // Row 0 switches the game to TitleScene through setNextScene.
                            GameMain.getInstance().setNextScene(TitleScene.getInstance());
                            break;
                        case 1:
                            setMode(0);
                            break;
                        default:
                            break;
                    }
                    return;
                } else if (GameMain.consumeKey(8192)) {
                    setMode(0);
                }
                break;
            case 5:
                // ShopMenu gets input until its handleInput returns false.
                if (!ShopMenu.getInstance().handleInput()) {
                    setMode(0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the warp list from entries with warpsOpen set, with the last open entry on the
     * current level placed first; the map is then centered on it.
     */
    public final void initSceneList() {
        needsRedraw = true;
        BattleScene.showMenu = true;
        itemCount = 0;
        selectedIndex = -1;
        for (int i = 0; i < GameDataLoader.warpPoints.length; i++) {
            if (GameDataLoader.warpsOpen[i]) {
                itemCount++;
                if (GameDataLoader.warpPoints[i][0] == GameDataLoader.currentLevel) {
                    selectedIndex = i;
                }
            }
        }
        // Without a current-level entry, entry 0 goes first even when it is not flagged, so the
        // list may need one slot more than the flagged count (and never has zero slots).
        itemList = new short[selectedIndex == -1 ? itemCount + 1 : itemCount];
        if (selectedIndex == -1) {
            itemList[0] = 0;
        } else {
            itemList[0] = (short) selectedIndex;
        }
        // Counting restarts at 1 because slot 0 is already filled.
        itemCount = 1;
        for (short i = 0; i < GameDataLoader.warpPoints.length; i++) {
            if (GameDataLoader.warpsOpen[i] && i != itemList[0]) {
                itemList[itemCount] = i;
                itemCount++;
            }
        }
        selectedIndex = 0;
        cursorX = (dataTable[GameDataLoader.warpPoints[itemList[selectedIndex]][0]][0] >> 1) - 160 + (dataTable[GameDataLoader.warpPoints[itemList[selectedIndex]][0]][2] >> 2);
        cursorY = (dataTable[GameDataLoader.warpPoints[itemList[selectedIndex]][0]][1] >> 1) - 85 + (dataTable[GameDataLoader.warpPoints[itemList[selectedIndex]][0]][3] >> 2);
    }

    // 每帧推进分页文字的显示
    public final void updatePaging() {
        // Once frameAcc passes totalFrames, loaded text ends at once and a backdrop-only page
        // waits for confirm (4112). Before that, 8192 skips, holding 16 speeds up fourfold and
        // shows one more glyph per call, and otherwise one glyph appears every 5 frames at step 1.
        if (frameAcc > totalFrames) {
            if (pageData == null) {
                if (GameMain.consumeKey(4112)) {
                    clearPending();
                }
            } else {
                clearPending();
            }
        } else {
            if (GameMain.consumeKey(8192)) {
                clearPending();
            } else if (GameMain.isKeyHeld(16) && pageData != null) {
                frameAcc += scrollStep << 2;
                pageFrame++;
            } else {
                frameAcc += scrollStep;
                if (frameAcc % 5 == 0) {
                    pageFrame++;
                }
            }
            // A finished line starts the next; after every fifth line and after the last one the
            // calling thread sleeps one second, and past the last line the run ends.
            if (pageData != null && pageFrame >= pageData[pageIndex].length) {
                pageFrame = 0;
                pageIndex++;
                if (pageIndex % 5 == 0 || pageIndex >= pageData.length) {
                    if (pageIndex >= pageData.length) {
                        clearPending();
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception e) {}
                }
            }
        }
    }

    public final void drawMap(javax.microedition.lcdui.Graphics graphics) {
        // Panel, list and rectangles repaint only on request; markers are drawn on every call.
        if (needsRedraw) {
            needsRedraw = false;
            drawPanelShape(graphics, 17, 72, 16, 176, 208);
            drawBorder(graphics, 72, 16, 176, 208);

            scrollOffset = selectedIndex - 1;
            // Two list rows; the selection sits in the second row when possible, clamped to
            // 0..itemCount - 2: selection 3 of 5 gives offset 2.
            scrollOffset = scrollOffset <= 0 ? 0 : scrollOffset > itemCount - 2 && itemCount - 2 >= 0 ? itemCount - 2 : scrollOffset;
            drawListScrollBar(graphics, 1, true, selectedIndex, scrollOffset, itemCount, 120, 2, 102, 142);
            graphics.setColor(16705972);
            for (byte i = 0; i < 2; i++) {
                if (scrollOffset + i < itemCount) {
                    UiRenderer.drawGlyphs(graphics, GameDataLoader.levelNames[GameDataLoader.warpPoints[itemList[scrollOffset + i]][0]], -1, 160, i * 26 + 159, 2);
                }
            }

            drawPanelShape(graphics, 4, 85, 33, 150, 104);
            graphics.setClip(88, 35, 144, 98);
            // Four passes over all rectangles: outer outline, inner outline, shifted fill, then
            // the final fill with field 4 of -1 picking its color. Later passes overwrite earlier
            // ones, so each pass runs over every rectangle before the next.
            for (int i = 0; i < dataTable.length; i++) {
                graphics.setColor(14203016);
                graphics.drawRect((dataTable[i][0] >> 1) - cursorX - 1, (dataTable[i][1] >> 1) - cursorY - 1,
                        (dataTable[i][2] >> 1) + 2, (dataTable[i][3] >> 1) + 2);
            }
            for (int i = 0; i < dataTable.length; i++) {
                graphics.setColor(7353876);
                graphics.drawRect((dataTable[i][0] >> 1) - cursorX, (dataTable[i][1] >> 1) - cursorY, dataTable[i][2] >> 1,
                        dataTable[i][3] >> 1);
            }
            for (int i = 0; i < dataTable.length; i++) {
                graphics.setColor(16310416);
                graphics.fillRect((dataTable[i][0] >> 1) + 1 - cursorX, (dataTable[i][1] >> 1) + 1 - cursorY,
                        dataTable[i][2] >> 1, dataTable[i][3] >> 1);
            }
            for (int i = 0; i < dataTable.length; i++) {
                if (dataTable[i][4] == -1) {
                    graphics.setColor(13127728);
                } else {
                    graphics.setColor(16310416);
                }
                graphics.fillRect((dataTable[i][0] >> 1) - cursorX + 1, (dataTable[i][1] >> 1) - cursorY + 1,
                        (dataTable[i][2] >> 1) - 1, (dataTable[i][3] >> 1) - 1);
            }
            // The clip is widened again so later drawing is not cut.
            graphics.setClip(0, 0, 30000, 30000);
        }
        UiRenderer.setClipEnabled(true);
        UiRenderer.setClipRect(88, 35, 144, 100);
        // Map points use position * 3 / 128, half the scale of drawCurrentScreen, to match the
        // halved rectangles.
        tempX = (dataTable[GameDataLoader.warpPoints[itemList[selectedIndex]][0]][0] >> 1) + (GameDataLoader.warpPoints[itemList[selectedIndex]][1] * 3 >> 7) - cursorX - 88;
        tempY = (dataTable[GameDataLoader.warpPoints[itemList[selectedIndex]][0]][1] >> 1) + (GameDataLoader.warpPoints[itemList[selectedIndex]][2] * 3 >> 7) - cursorY - 35;
        if (tempX >= 0 && tempX <= 144 && tempY >= 0 && tempY <= 118) {
            sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 52 : 53, tempX + 160 - 78, tempY + 120 - 91, 0);
        } else {
            tempValue = ByteUtils.angleDegreesApprox(tempX - 72, tempY - 59);
            if (tempValue >= 45 && tempValue < 315) {
                if (tempValue < 135) {
                    sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 56 : 57, (tempX < 4 ? 4 : tempX > 140 ? 140 : tempX) + 70, 138, 7);
                } else if (tempValue < 225) {
                    sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 56 : 57, 74, (tempY < 4 ? 4 : tempY > 114 ? 114 : tempY) + 8, 0);
                } else {
                    sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 56 : 57, (tempX < 4 ? 4 : tempX > 140 ? 140 : tempX) + 70, 12, 4);
                }
            } else {
                sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 56 : 57, 219, (tempY < 4 ? 4 : tempY > 114 ? 114 : tempY) + 8, 1);
            }
        }
        for (int i = 0; i < BattleScene.tileTable.length; i++) {
            switch (BattleScene.tileTable[i][1]) {
                case 1:
                    tempX = (dataTable[BattleScene.tileTable[i][0]][0] >> 1) + (BattleScene.tileTable[i][2] * 3 >> 7) - cursorX - 88;
                    tempY = (dataTable[BattleScene.tileTable[i][0]][1] >> 1) + (BattleScene.tileTable[i][3] * 3 >> 7) - cursorY - 35;
                    // tileTable markers use a visibility range of 172 by 137, the selected warp
                    // uses 144 by 118.
                    if (tempX >= 0 && tempX <= 172 && tempY >= 0 && tempY <= 137) {
                        sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 50 : 51, tempX + 160 - 78, tempY + 120 - 91, 0);
                        break;
                    }
                    tempValue = ByteUtils.angleDegreesApprox(tempX - 72, tempY - 59);
                    if (tempValue >= 45 && tempValue < 315) {
                        if (tempValue < 135) {
                            sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 54 : 55, (tempX < 4 ? 4 : tempX > 140 ? 140 : tempX) + 70, 138, 7);
                        } else if (tempValue < 225) {
                            sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 54 : 55, 74, (tempY < 4 ? 4 : tempY > 114 ? 114 : tempY) + 8, 0);
                        } else {
                            sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 54 : 55, (tempX < 4 ? 4 : tempX > 140 ? 140 : tempX) + 70, 12, 4);
                        }
                    } else {
                        sprites.drawPart(graphics, (GameMain.frameCount & 8) == 0 ? 54 : 55, 235, (tempY < 4 ? 4 : tempY > 114 ? 114 : tempY) + 8, 1);
                    }
                    break;
                default:
                    break;
            }
        }
        UiRenderer.setClipEnabled(false);
    }

    /**
     * Same grid movement as shop page mode 5, but entries come from shopData[subId].
     */
    public final void handleMapInput() {
        switch (menuState) {
            case 0:
                if (GameMain.consumeKey(8)) {
                    selectedIndex = selectedIndex - 1 >= 0 ? selectedIndex - 1 : 0;
                } else if (GameMain.consumeKey(4)) {
                    if ((selectedIndex + 1) * 6 + rowIndex < itemCount) {
                        selectedIndex = selectedIndex + 1;
                    }
                } else if (GameMain.consumeKey(2)) {
                    if (--rowIndex < 0) {
                        rowIndex = selectedIndex * 6 + 5 < itemCount - 1 ? 5 : 0;
                    }
                } else if (GameMain.consumeKey(1)) {
                    if (selectedIndex * 6 + rowIndex < itemCount - 1) {
                        rowIndex = rowIndex + 1 <= 5 ? rowIndex + 1 : 0;
                    }
                } else if (GameMain.consumeKey(4096 | 16) && selectedIndex * 6 + rowIndex < itemCount) {
                    menuState = 1;
                    colIndex = 1;
                    short stepValue = MapData.itemInfo[GameDataLoader.shopData[subId][selectedIndex * 6 + rowIndex][0]][GameDataLoader.shopData[subId][selectedIndex * 6 + rowIndex][1]][2];
                    // Total is price field times 20 with money (areaId 0) or times 1 with item (5,
                    // 0).
                    choiceIndex = (areaId == 0 ? 20 : 1) * stepValue;
                } else if (GameMain.consumeKey(8192)) {
                    // Leaving the grid only shows the HUD again.
                    BattleScene.hudHidden = false;
                }
                break;
            case 1:
                if (BattleScene.dialogOpen) {
                    if (GameMain.consumeKey(12304)) {
                        BattleScene.dialogOpen = false;
                        switch (dialogChoice) {
                            case 1:
                                menuState = 0;
                                ShopMenu.getInstance().open(ShopMenu.altCodes, 2);
                                BattleScene.showAlert = true;
                                menuState = 2;
                                break;
                            case 2:
                                menuState = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                if (GameMain.consumeKey(2)) {
                    colIndex = colIndex - 1 <= 0 ? 100 : colIndex - 1;
                    choiceIndex = colIndex * MapData.itemInfo[GameDataLoader.shopData[subId][selectedIndex * 6 + rowIndex][0]][GameDataLoader.shopData[subId][selectedIndex * 6 + rowIndex][1]][2] * (areaId != 0 ? 1 : 20);
                } else if (GameMain.consumeKey(1)) {
                    colIndex = colIndex + 1 > 100 ? 1 : colIndex + 1;
                    choiceIndex = colIndex * MapData.itemInfo[GameDataLoader.shopData[subId][selectedIndex * 6 + rowIndex][0]][GameDataLoader.shopData[subId][selectedIndex * 6 + rowIndex][1]][2] * (areaId != 0 ? 1 : 20);
                } else if (GameMain.consumeKey(4096 | 16)) {
                    // Money shops return early on failure with dialogChoice 1 so ShopMenu opens
                    // after the dialog; item shops, success or failure, set dialogChoice 2 and
                    // return to the grid.
                    switch (areaId) {
                        case 0:
                            if (GameData.money >= choiceIndex) {
                                TextDialog.getInstance().showText(5, "购买成功！".toCharArray());
                                GameData.getInstance().addMoney(-choiceIndex);
                                GameData.getInstance().addItem(MapData.makeEntry(GameDataLoader.shopData[subId][selectedIndex * 6 + rowIndex][0], GameDataLoader.shopData[subId][selectedIndex * 6 + rowIndex][1], colIndex));
                            } else {
                                TextDialog.getInstance().showText(5, "金钱不足！".toCharArray());
                                dialogChoice = 1;
                                return;
                            }
                            break;
                        case 1:
                            if (GameData.getInstance().canAfford(5, 0, choiceIndex)) {
                                TextDialog.getInstance().showText(5, "购买成功！".toCharArray());
                                GameData.getInstance().consumeItem(5, 0, choiceIndex);
                                GameData.getInstance().addItem(MapData.makeEntry(GameDataLoader.shopData[subId][selectedIndex * 6 + rowIndex][0], GameDataLoader.shopData[subId][selectedIndex * 6 + rowIndex][1], colIndex));
                            } else {
                                TextDialog.getInstance().showText(5, "翡翠不足！".toCharArray());
                            }
                            break;
                        // Any other areaId buys nothing and leaves dialogChoice as it was.
                        default:
                            return;
                    }
                    dialogChoice = 2;
                } else if (GameMain.consumeKey(8192)) {
                    menuState = 0;
                }
                break;
            case 2:
                if (!ShopMenu.getInstance().handleInput()) {
                    BattleScene.showAlert = false;
                    BattleScene.requestRedraw();
                    menuState = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the 320 by 240 screen and draws the backdrop under the text.
     */
    public final void drawPagedText(javax.microedition.lcdui.Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        if (backdrop != null) {
            UiRenderer.drawImageCentered(graphics, backdrop, 0, 160, 120, 3);
        }
        if (pageData != null) {
            itemCount = pageIndex % 5;
            scrollOffset = pageIndex / 5 * 5;
            graphics.setColor(16777215);
            for (int line = 0; line <= itemCount; line++) {
                if (line == itemCount) {
                    for (int i = 0; i <= pageFrame; i++) {
                        // Lines are centered at 14 pixels per glyph: a 10-glyph line starts at x
                        // 90.
                        UiRenderer.drawGlyph(graphics, pageData[scrollOffset + line][i], -1, 160 - pageData[scrollOffset + line].length * 7 + i * 14, line * 20 + 72);
                    }
                } else {
                    for (int i = 0; i < pageData[scrollOffset + line].length; i++) {
                        UiRenderer.drawGlyph(graphics, pageData[scrollOffset + line][i], -1, 160 - pageData[scrollOffset + line].length * 7 + i * 14, line * 20 + 72);
                    }
                }
            }
        }
        graphics.setColor(16777215);
        UiRenderer.drawGlyphs(graphics, spriteIndex[8][4], -1, 294, 227, 0);
    }

    public final void drawStatusScreen(javax.microedition.lcdui.Graphics graphics) {
        // Only areaId 0 draws; the five sprites at y 125 step by 5 as tickIdle fills each counter.
        switch (areaId) {
            case 0:
                skipBorder = true;
                drawPanelBase(graphics, 0);
                for (int i = 0; i < 5; i++) {
                    sprites.drawAt(graphics, i + 44 + idleCounters[i] * 5, 104, 125);
                }
                sprites.drawAt(graphics, 9, 168, 102);
                for (byte i = 0; i < 3; i++) {
                    UiRenderer.drawLine(graphics, 184, i * 42 + 61, 42, true);
                    if (i != 2) {
                        UiRenderer.drawLine(graphics, 195, i * 42 + 83, 42, true);
                    }
                }
                UiRenderer.drawGlyphs(graphics, spriteIndex[1][1], -1, 84, 164, 0);
                UiRenderer.drawGlyphs(graphics, spriteIndex[1][2], -1, 136, 164, 0);
                UiRenderer.drawGlyphs(graphics, spriteIndex[1][3], -1, 84, 181, 0);
                UiRenderer.drawGlyphs(graphics, spriteIndex[1][4], -1, 160, 181, 0);
                UiRenderer.drawGlyphs(graphics, spriteIndex[1][5], -1, 98, 204, 0);
                UiRenderer.drawNumber(graphics, GameData.level, 122, 166, 1, 17);
                drawStatBar(graphics, 0, 162, 169);
                UiRenderer.drawNumber(graphics, GameData.hero.getStat((byte) 8), 132, 183, 1, 17);
                UiRenderer.drawNumber(graphics, GameData.hero.getStat((byte) 11), 208, 183, 1, 17);
                drawStatBar(graphics, 2, 120, 208);
                for (int i = 0; i < GameData.shopItems.length; i++) {
                    UiRenderer.drawGlyph(graphics, spriteIndex[1][10][0], -1, (i % 2 == 1 ? 10 : 0) + 194, i * 21 + 51);
                    UiRenderer.drawGlyph(graphics, spriteIndex[1][10][1], -1, (i % 2 == 1 ? 10 : 0) + 200, i * 21 + 51);
                    UiRenderer.drawNumber(graphics, GameData.itemLevels[i], (i % 2 == 1 ? 10 : 0) + 208, i * 21 + 53, 1, 20);
                    UiRenderer.drawGlyph(graphics, spriteIndex[1][10][0], -1, (i % 2 == 1 ? 10 : 0) + 126, i * 21 + 51);
                    UiRenderer.drawGlyph(graphics, spriteIndex[1][10][1], -1, (i % 2 == 1 ? 10 : 0) + 132, i * 21 + 51);
                    UiRenderer.drawNumber(graphics, GameData.shopItems[i][GameData.unlockFlags[i] * 3], (i % 2 == 1 ? 10 : 0) + 140, i * 21 + 53, 1, 20);
                }
                break;
            default:
                break;
        }
    }
}
