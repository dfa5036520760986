/*
 * Loads the game's binary tables and level layouts from JAR resources into static fields, and
 * reads and writes save data in RMS record stores. A lazily created singleton owns one
 * DataInputStream at a time. openResource sets it, a loader reads it field by field, and
 * closeReader drops it, so two loads must not interleave. loadWorld parses a level's unit list,
 * and loadUnit turns each entry into a BattleScene unit, reusing sprite and animation data from
 * earlier units. Game slots and the smz_lv summary are written by saveSlotData and read back by
 * loadSaveFile in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

/**
 * GameDataLoader – 游戏数据加载器（单例）
 *
 * <p>负责从 JAR 内读取二进制配置文件、维护游戏全局数据缓存，
 * 并提供存档读写、地图加载、单位初始化等功能。</p>
 *
 * <p>核心职责：</p>
 * <ul>
 *   <li>{@link #loadAllTables()}       – 加载所有游戏配置表（英雄、敌人、商店等）</li>
 *   <li>{@link #loadWorld(int)}        – 加载关卡/世界地图数据</li>
 *   <li>{@link #loadSaveFile(String)}  – 从 RecordStore 读取存档</li>
 *   <li>{@link #saveSlotData(String)}  – 写入存档到 RecordStore</li>
 *   <li>{@link #getInstance()}         – 懒加载单例入口</li>
 * </ul>
 *
 * <p>数据文件均位于 JAR 内 {@code /d/}（数据表）、{@code /s/}（脚本/文本）、
 * {@code /w/}（世界/地图）目录下，使用 {@link DataInputStream} 二进制解析。</p>
 */
public final class GameDataLoader {
    /** 关卡名称 */
    public static String mapName;
    /** /s/arg.hy 中的参数，读档时被设为存档中的关卡编号 */
    public static int nextLevel;
    /** 读档得到的主角 X 坐标 */
    public static int heroX;
    /** 读档得到的主角 Y 坐标 */
    public static int heroY;
    /** 敌人表中的字节数据（/d/enemy.hy） */
    public static byte[][] enemyBytes;
    /** 身体强化表（/d/bs.hy） */
    public static short[][] bodyStrength;
    /** 当前关卡数据（/d/s{关卡}.hy） */
    public static short[][][] stageData;
    /** /d/hs.hy 中的第一张表 */
    public static short[][] heroStats;
    /** 商店数据（/d/shop.hy） */
    public static byte[][][] shopData;
    /** 当前关卡编号 */
    public static short currentLevel;
    /** 强化表（/d/hs.hy），[1] 为解锁等级 */
    public static short[][] strengthTable;
    /** 关卡高度 */
    public static short stageHeight;
    /** 关卡宽度 */
    public static short stageWidth;
    /** 文本表（/s/n.hy） */
    public static String[] messages;

    /** 单例实例 */
    private static GameDataLoader instance;
    /** 英雄名称数组 */
    public static String[] heroNames;
    /** 敌人名称数组 */
    public static String[] enemyNames;
    /** 面部/肖像资源缓存 */
    public static ResourceCache faceCache;
    /** 特效资源缓存 */
    public static ResourceCache effectCache;

    /** 通用 UI 精灵库 */
    public static SpriteBank uiCache;
    /** /d/hs.hy 中的第二张表 */
    public static short[][] heroGrowth;

    /** 敌人数据表 */
    public static short[][] enemyTable;

    /** 英雄数据表 */
    public static short[][] heroTable;

    /** 英雄附加数据表（/d/hero.hy） */
    public static short[][] heroExtra;

    /** /d/bf.hy 数据表 */
    public static short[][] battleFieldTable;

    /** /s/t.hy 中的第一张表 */
    public static short[][] questTitles;

    /** /s/t.hy 中的第二张表 */
    public static short[][] questTexts;

    /** /s/wm.hy 数据表 */
    public static short[][] warpPoints;

    /** /w/wn.hy 数据表 */
    public static short[][] levelNames;
    /** RecordStore 句柄 */
    private static javax.microedition.rms.RecordStore recordStore;

    /** 地图类型标识 */
    public static byte mapType;

    /** 单位精灵图（按编号缓存） */
    public static javax.microedition.lcdui.Image[] unitSprites = new javax.microedition.lcdui.Image[7];
    /** 已开放的传送点（长度 10，与 warpPoints 的行对应） */
    public static boolean[] warpsOpen = new boolean[10];

    // ─── 当前激活存档槽位 ───────────────────────────────────

    /** 当前激活存档槽位 */
    public static byte activeSlot;

    /** 当前存档槽位索引 */
    private byte slot;

    // ─── 存档数据 ───────────────────────────────────────────

    /** 存档摘要：[slot][field]【slot=0:smz_1, 1:smz_2】 */
    public static short[][] saveData;

    /** 布尔标志位数组（长度 250） */
    public static boolean[] unlocked;

    static {
        // activeSlot 初始为 -1，saveData 两个槽位初始全为 0
        activeSlot    = -1;
        // Each row is one game slot: row 0 is smz_1 and row 1 is smz_2. A row holds three shorts:
        // an in-use mark, the level number and the player level, as fillSaveSlot sets them. Two
        // rows of three shorts make the 12-byte smz_lv record.
        saveData      = new short[][]{{0, 0, 0}, {0, 0, 0}};
    }

    /** 读档时与主角坐标一同恢复的数值 */
    public static int heroDirection;

    /** 各任务/事件标志位（长度 256） */
    public static byte[] flags;

    /** 关卡中各单位的文件编号 */
    private short[] levelIds;
    /** 关卡中各单位的标志字节 */
    private byte[][] levelFlags;
    /** 当前打开的资源文件 */
    private DataInputStream reader;
    /** 关卡中各单位的坐标 */
    private short[][] levelPositions;

    /**
     * 私有构造函数——单例模式。
     * 初始化槽位为 0，加载参数文件。
     */
    private GameDataLoader() {
        // slot is reassigned only in saveSlotData, just before that method fills a summary row.
        slot = 0;
        // Loading the argument file here also allocates fresh flags and unlocked arrays, so the
        // first getInstance call starts both from zero.
        loadArgs();
    }

    /**
     * 设置当前关卡编号，进入下一关时调用。
     *
     * @param levelNum 关卡编号
     */
    public static void setLevel(int levelNum) {
        // Only narrows the value to a short, so values outside the short range wrap. loadAllTables
        // later uses currentLevel to pick /d/s{level}.hy, and buildGameBytes saves it as the first
        // field.
        GameDataLoader.currentLevel = (short) levelNum;
    }

    /**
     * 将 {@code ShopMenu.timers} 保存到 RecordStore（smz_s）。
     *
     * <p>流程：打开 smz_s → 若为空则 addRecord，否则 setRecord → 关闭。</p>
     *
     * @return true 保存成功，false 保存失败
     */
    public static boolean saveToStore() {
        boolean success = false;
        try {
            // 打开 smz_s
            recordStore = javax.microedition.rms.RecordStore.openRecordStore("smz_s", true);
            // 如果记录为空，添加记录；否则覆盖第一条记录
            if (recordStore.getNumRecords() <= 0) {
                // A MIDP record store gives ID 1 to its first added record, so the add here and
                // the set below address the same record.
                recordStore.addRecord(ShopMenu.timers, 0, ShopMenu.timers.length);
            } else {
                recordStore.setRecord(1, ShopMenu.timers, 0, ShopMenu.timers.length);
            }
            // success is set only after closeRecordStore returns, so a failure to close also
            // reports false.
            recordStore.closeRecordStore();
            success = true;
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    // ───────────────────────────────────────────────────────────
    //  存档读写
    // ───────────────────────────────────────────────────────────

    /**
     * 记录槽位摘要：已使用标记、当前关卡、等级。
     *
     * @param slotIndex 槽位索引（0 表示 smz_1，1 表示 smz_2）
     */
    private static void fillSaveSlot(int slotIndex) {
        // saveSlotData calls this after buildGameBytes, so the row is already updated when the
        // smz_lv summary is written afterwards.
        saveData[slotIndex][0] = 1;      // 标记该槽已使用
        saveData[slotIndex][1] = currentLevel;    // 当前关卡
        saveData[slotIndex][2] = (short) GameData.level;       // 等级
    }

    // ───────────────────────────────────────────────────────────
    //  资源文件读取辅助
    // ───────────────────────────────────────────────────────────

    /**
     * 打开指定路径的二进制配置文件，创建 DataInputStream。
     *
     * @param path 资源文件路径（相对 JAR 根目录，如 "/d/hs.hy"）
     */
    private void openResource(String path) {
        // The new stream replaces any reader still held. Each loader in this class calls
        // closeReader as the last step of the same try block.
        InputStream stream = MIDPHelper.getResourceAsStream(getClass(), path);
        this.reader = new DataInputStream(stream);
    }

    /**
     * 从 RecordStore（smz_s）读取数据到 {@code ShopMenu.timers}。
     *
     * @return true 读取成功，false 失败
     */
    public static boolean loadSaveFlag() {
        boolean success = false;
        try {
            // 打开 smz_s
            recordStore = javax.microedition.rms.RecordStore.openRecordStore("smz_s", true);
            // A missing record or a zero-size record 1 counts as no data, and ShopMenu.timers
            // keeps its current contents.
            if (recordStore.getNumRecords() > 0 && recordStore.getRecordSize(1) != 0) {
                // 读取第一条记录
                ShopMenu.timers = recordStore.getRecord(1);
                success = true;
            }
            // success is already true when this close runs, so a failure here does not change the
            // result.
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * 通知脚本引擎加载指定关卡的剧情脚本。
     *
     * @param scriptStage 关卡剧情脚本索引
     */
    public static void notifyStage(int scriptStage) {
        MapScript.getInstance().loadScript(scriptStage);
    }

    // ── 精灵/图片懒加载 ──────────────────────────────

    /**
     * 确保通用 UI 精灵库已加载："/u/ui"。
     */
    public static void ensureUi() {
        // Loaded once, then reused by every later call while the field stays non-null.
        if (uiCache == null) {
            uiCache = SpriteBank.load("/u/ui");
        }
    }

    /**
     * 全局单例访问点。
     *
     * @return GameDataLoader 单例实例
     */
    public static GameDataLoader getInstance() {
        // Creating the instance runs the constructor, so the first call also reads /s/arg.hy and
        // resets flags and unlocked.
        if (instance == null) {
            instance = new GameDataLoader();
        }
        return instance;
    }

    /**
     * 将 {@link #saveData} 的所有字段序列化为字节数组（写入 smz_lv）。
     *
     * @return 序列化结果，失败时为 null
     */
    private static byte[] buildSaveBytes() {
        byte[] bytes = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            // Writes row by row, three shorts per row, for 2 × 3 × 2 = 12 bytes in all.
            // readSaveData walks the same order to restore them.
            for (byte row = 0; row < saveData.length; row++) {
                for (byte col = 0; col < saveData[row].length; col++) {
                    out.writeShort(saveData[row][col]);
                }
            }
            // The bytes are taken before the streams are closed, and closing a
            // ByteArrayOutputStream does not affect an array already returned.
            bytes = buffer.toByteArray();
            out.close();
            buffer.close();
            return bytes;
        } catch (IOException e) {
        }
        // Reached only when writeShort throws. bytes is then still null, and saveSlotData turns
        // the resulting exception into a false result.
        return bytes;
    }

    /**
     * 将当前游戏进度序列化为字节数组（写入 smz_1 / smz_2）。
     * 字段顺序须与 {@link #loadSaveFile(String)} 的读取顺序一致。
     *
     * @return 序列化结果，失败时为 null
     */
    private static byte[] buildGameBytes() {
        byte[] bytes = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            // Widths matter as much as order. currentLevel, the hero coordinates, the direction
            // and the player level go out as shorts, while exp, hp, money, score and playTime go
            // out as ints.
            out.writeShort(currentLevel);
            // The hero's x and y are written here. On load they come back as heroX and heroY
            // and are applied when the hero unit is placed.
            out.writeShort(GameData.hero.posX);
            out.writeShort(GameData.hero.posY);
            // The fourth short. On load it is read back into heroDirection.
            out.writeShort(GameData.hero.direction);
            // Arrays go through ByteUtils writers, and loadSaveFile assigns each field from the
            // matching ByteUtils reader in the same position.
            ByteUtils.writeBytes(out, flags);
            ByteUtils.writeBooleans(out, unlocked);
            out.writeInt(GameData.exp);
            out.writeShort(GameData.level);
            out.writeInt(GameData.hero.hp);
            out.writeInt(GameData.money);
            ByteUtils.writeShortMatrix(out, GameData.inventory);
            out.writeInt(GameData.score);
            ByteUtils.writeBytes(out, GameData.itemLevels);
            ByteUtils.writeBytes(out, GameData.unlockFlags);
            out.writeInt(GameData.playTime);
            ByteUtils.writeShortMatrix(out, GameData.itemSlots);
            ByteUtils.writeShortCube(out, GameData.itemStacks);
            ByteUtils.writeIntMatrix(out, GameData.heroSlots);
            // warpsOpen and the two BattleScene values close the record and are the last three
            // reads in loadSaveFile.
            ByteUtils.writeBooleans(out, warpsOpen);
            ByteUtils.writeShortMatrix(out, BattleScene.tileTable);
            out.writeBoolean(BattleScene.inBoss);
            bytes = buffer.toByteArray();
            out.close();
            buffer.close();
        } catch (IOException e) {
        }
        return bytes;
    }

    /**
     * 确保特效资源缓存已加载："/n/effect"。
     */
    public static void ensureEffects() {
        if (effectCache == null) {
            effectCache = ResourceCache.load("/n/effect");
        }
    }

    /**
     * Reads /w/{levelNum}.hy in this order: map name, map type, the tile map header, then the unit
     * list. From that list it rebuilds BattleScene.units and BattleScene.enemies. levelIds,
     * levelPositions and levelFlags are replaced only inside the try, after the unit count is
     * read, and the unit loops below use whatever those fields then hold.
     */
    public final void loadWorld(int levelNum) {
        // 读取 /w/{levelNum}.hy 关卡数据
        openResource("/w/" + levelNum + ".hy");
        try {
            // 读取关卡显示名称（UTF-8 字符串）
            mapName = reader.readUTF();
            // 读取地图类型标识
            mapType = reader.readByte();
            TileMap.getInstance().mapId = reader.readByte();
            // Each tileset name is the byte value plus a suffix: bytes 3 and 7 give "3m" and "7c".
            // TileMap.load runs only after mapId and both names are set.
            TileMap.getInstance().tileset1Name = reader.readByte() + "m";
            TileMap.getInstance().tileset2Name = reader.readByte() + "c";
            TileMap.getInstance().load();

            // 读取关卡地图单位列表
            int unitCount = reader.readUnsignedByte();
            // readUnsignedByte limits a level to 255 units. Each unit record is an id, x and y as
            // shorts, then a flag array prefixed by its own length.
            this.levelIds = new short[unitCount];
            this.levelPositions = new short[unitCount][2];
            this.levelFlags = new byte[unitCount][];

            for (int i = 0; i < unitCount; i++) {
                this.levelIds[i] = reader.readShort();
                this.levelPositions[i][0] = reader.readShort();
                this.levelPositions[i][1] = reader.readShort();
                // The length is a signed byte. loadUnit tests type bits in flag byte [1], and
                // linkEffectDrawer compares group byte [12], so linked units need at least 13 flag
                // bytes.
                byte len = reader.readByte();
                this.levelFlags[i] = new byte[len];
                for (int j = 0; j < len; j++) {
                    this.levelFlags[i][j] = reader.readByte();
                }
            }

            this.closeReader();
        } catch (Exception e) {
            // 文件不存在或读取失败，忽略
        }

        // 创建单位实例数组
        BattleScene.units = new AnimatedEntity[this.levelIds.length + 5];
        // units gets five spare slots past unitCount, and enemies and visibleEnemyIndices below
        // get the same margin over enemyCount.
        BattleScene.unitCount = this.levelIds.length;
        // The counters start from zero here, and the loop below rebuilds enemyCount from each
        // loaded unit's solid flag.
        BattleScene.enemyCount = 0;
        BattleScene.visibleEnemyCount = 0;

        // 逐个加载单位数据
        for (int i = 0; i < this.levelFlags.length; i++) {
            // loadUnit reads earlier entries of units and levelFlags, so units must be loaded in
            // ascending index order.
            loadUnit(i);
            if (BattleScene.units[i].solid) {
                BattleScene.enemyCount++;
            }
        }

        // 分配敌人索引表
        BattleScene.enemies = new Creature[BattleScene.enemyCount + 5];
        BattleScene.visibleEnemyIndices = new short[BattleScene.enemyCount + 5];

        // 填充 enemies 数组：将标记为 solid 的单位复制到 enemies
        int enemyIdx = 0;
        // Solid units are copied in unit order, so enemies[k] is the k-th solid unit. The cast
        // requires every solid unit to be a Creature.
        for (short unitIdx = 0; unitIdx < BattleScene.unitCount; unitIdx++) {
            if (BattleScene.units[unitIdx].solid) {
                BattleScene.enemies[enemyIdx] = (Creature) BattleScene.units[unitIdx];
                // enemyIndex records the unit's position in enemies, not in units.
                BattleScene.enemies[enemyIdx].enemyIndex = enemyIdx;
                enemyIdx++;
            }
        }
    }

    /**
     * 将存档数据写入 RecordStore 指定槽。
     *
     * <p>"smz_1" / "smz_2" 写完整游戏数据并更新槽位摘要，其它名称写槽位摘要；
     * 写完后再同步写入 smz_lv 摘要。</p>
     *
     * @param slotLabel store 名称（"smz_1", "smz_2", "smz_lv"）
     * @return true 写入成功（包括 smz_lv 摘要）
     */
    public final boolean saveSlotData(String slotLabel) {
        // The store is created if absent. isFirst then decides between adding record 1 and
        // overwriting it.
        boolean saved = false;
        try {
            recordStore = javax.microedition.rms.RecordStore.openRecordStore(slotLabel, true);
            boolean isFirst = recordStore.getNumRecords() <= 0;
            byte[] payload;
            // ── 根据槽位组装数据 ──
            if (slotLabel.equals("smz_1")) {
                // 槽 1：完整游戏数据
                slot = 0;
                // The game bytes are built before fillSaveSlot, and the summary row is filled
                // before smz_lv is written below, so smz_lv carries this slot's new level.
                payload = buildGameBytes();
                fillSaveSlot(slot);
            } else if (slotLabel.equals("smz_2")) {
                // 槽 2：完整游戏数据
                slot = 1;
                payload = buildGameBytes();
                fillSaveSlot(slot);
            } else {
                // smz_lv 等：存档摘要
                payload = buildSaveBytes();
            }
            // ── 存储到 RecordStore ──
            if (isFirst) {
                recordStore.addRecord(payload, 0, payload.length);
            } else {
                recordStore.setRecord(1, payload, 0, payload.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // Any exception, including one raised by a null payload, returns false before the
            // summary write is tried.
            return saved;
        }
        // 槽位写入后同步写 smz_lv 摘要，摘要写入成功才算保存成功
        if (slotLabel.equals("smz_lv") || saveSlotData("smz_lv")) {
            // For "smz_1", this writes smz_1 and then calls saveSlotData("smz_lv"). That call
            // writes buildSaveBytes, and its own label short-circuits this test, so the recursion
            // is one level deep.
            saved = true;
        }
        return saved;
    }

    /**
     * Allocates new, all-zero flags (256 bytes) and unlocked (250 booleans) before reading, then
     * reads one signed byte from /s/arg.hy into nextLevel. If the read fails, the arrays are still
     * reset and nextLevel is unchanged.
     */
    public final void loadArgs() {
        flags = new byte[256];
        unlocked = new boolean[250];
        this.openResource("/s/arg.hy"); // 参数文件

        try {
            nextLevel = this.reader.readByte();
            this.closeReader();
        } catch (IOException ignored) {
        }
    }

    /**
     * 从 RecordStore 读取指定槽的存档数据。
     * "smz_lv" 读取槽位摘要，其它槽读取并恢复完整游戏状态。
     *
     * @param slotLabel store 名称（"smz_1"、"smz_2" 或 "smz_lv"）
     * @return true 读取成功
     */
    public final boolean loadSaveFile(String slotLabel) {
        boolean loaded = false;
        try {
            recordStore = javax.microedition.rms.RecordStore.openRecordStore(slotLabel, true);
            // Uses the same emptiness rule as loadSaveFlag: with no record, or a zero-size record
            // 1, it returns false and changes no game state.
            if (recordStore.getNumRecords() > 0 && recordStore.getRecordSize(1) != 0) {
                // 读取第一条记录的数据
                byte[] data = recordStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                // 从 smz_lv 读取存档摘要
                if (slotLabel.equals("smz_lv")) {
                    // The smz_lv record fills saveData in place, row by row. A short record leaves
                    // the remaining cells as they were.
                    readSaveData(dis);
                } else {
                    // 从游戏槽读取完整游戏数据
                    GameData.getInstance();
                    // The inner catch absorbs a truncated record. Fields read before the failure
                    // keep their new values, later fields keep their old ones, and loaded is still
                    // set to true.
                    try {
                        // Reads fields in the order buildGameBytes wrote them. The saved level
                        // goes into both nextLevel and currentLevel.
                        nextLevel = currentLevel =
                                dis.readShort();
                        // heroX and heroY take effect later: loadUnit moves the unit flagged 0x20
                        // to these coordinates when it places the hero.
                        heroX =
                                dis.readShort();
                        heroY =
                                dis.readShort();
                        heroDirection =
                                dis.readShort();
                        flags =
                                ByteUtils.readByteArray(dis);

                        unlocked =
                                ByteUtils.readBooleans(dis);

                        GameData.exp =
                                dis.readInt();
                        GameData.level =
                                dis.readShort();
                        // hp is written into the existing hero object, so GameData.hero must be
                        // non-null here; otherwise the outer catch returns false.
                        GameData.hero.hp =
                                dis.readInt();

                        GameData.money =
                                dis.readInt();
                        GameData.inventory =
                                ByteUtils.readShortMatrix(dis);

                        GameData.score =
                                dis.readInt();
                        GameData.itemLevels =
                                ByteUtils.readByteArray(dis);

                        GameData.unlockFlags =
                                ByteUtils.readByteArray(dis);

                        GameData.playTime =
                                dis.readInt();

                        GameData.itemSlots =
                                ByteUtils.readShortMatrix(dis);

                        GameData.itemStacks =
                                ByteUtils.readShortCube(dis);

                        GameData.heroSlots =
                                ByteUtils.readIntMatrix(dis);

                        warpsOpen =
                                ByteUtils.readBooleans(dis);

                        BattleScene.tileTable =
                                ByteUtils.readShortMatrix(dis);

                        BattleScene.inBoss =
                                dis.readBoolean();

                    } catch (IOException e) {
                    }
                    // 刷新主角武器显示
                    if (GameData.hero != null) {
                        // Runs after both a full read and a partial one, so the hero's weapon
                        // parts match whatever state was restored.
                        GameData.hero.updateWeaponParts();
                    }
                }
                loaded = true;
            }
            // Only this path clears the handle. The save methods leave recordStore pointing at a
            // closed store.
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
        }
        return loaded;
    }

    /**
     * 卸载所有已加载的单位和关卡资源，释放内存。
     */
    public final void releaseLevel() {
        // 释放所有单位对象
        if (BattleScene.units != null) {
            // Only the first unitCount entries get release(). The spare slots past them are
            // dropped together with the array below.
            for (int i = 0; i < BattleScene.unitCount; i++) {
                if (BattleScene.units[i] != null) {
                    BattleScene.units[i].release();
                    BattleScene.units[i] = null;
                }
            }
        }

        // 清空所有关联指针
        BattleScene.units = null;
        // loadWorld rebuilds units, enemies and visibleEnemyIndices. The two BattleScene instance
        // arrays are left null here.
        BattleScene.enemies = null;
        BattleScene.getInstance().unitOrder = null;
        BattleScene.getInstance().visibleUnitIndices = null;
        BattleScene.visibleEnemyIndices = null;

        // 清空关卡数据
        this.levelIds = null;
        // With these null, loadUnit and linkEffectDrawer cannot run again until the next
        // loadWorld.
        this.levelPositions = null;
        this.levelFlags = null;

        // 释放脚本引擎
        MapScript.getInstance().release();
    }

    /**
     * 从 /w/wn.hy 加载 {@link #levelNames}。
     */
    public final void loadLevelNames() {
        // Reads one short matrix. If the file is missing or the read fails, levelNames keeps its
        // previous value.
        this.openResource("/w/wn.hy");
        try {
            levelNames = ByteUtils.readShortMatrix(this.reader);

            this.closeReader();
        } catch (Exception e) {
        }
    }

    // ═════════════════════════════════════════════════════════
    //  配置表加载
    // ═════════════════════════════════════════════════════════

    public final void loadHeroStats() {
        // 仅在未加载时读取，避免重复读取
        if (heroStats == null || heroGrowth == null || strengthTable == null) {
            // All three tables come from this one file in this order. A reload happens if any one
            // is missing, and it then replaces all three.
            this.openResource("/d/hs.hy");

            try {
                heroStats = ByteUtils.readShortMatrix(this.reader);

                heroGrowth = ByteUtils.readShortMatrix(this.reader);

                strengthTable = ByteUtils.readShortMatrix(this.reader);

                this.closeReader();
            } catch (IOException ignored) {
            }
        }

        // 根据当前等级初始化各项开放状态
        // strengthTable 每行 [1] 为解锁等级
        GameData.itemLevels = new byte[strengthTable.length];
        // A row opens when its [1] column is at or below the player level. At level 5, a row with
        // [1] = 3 gets itemLevels 1, and a row with [1] = 8 stays 0. The array is rebuilt on each
        // call.
        for (byte i = 0; i < strengthTable.length; i++) {
            if (strengthTable[i][1] <= GameData.level) {
                GameData.itemLevels[i] = 1;  // 等级达到，开放使用
            }
        }
    }

    /**
     * 从 /d/bs.hy 加载身体强化表与商店物品表（已加载则跳过），
     * 并将解锁状态全部清零。
     */
    public final void loadBodyStrength() {
        // Both tables are read in sequence from /d/bs.hy, and if either is missing both are read
        // again.
        if (bodyStrength == null || GameData.shopItems == null) {
            this.openResource("/d/bs.hy"); // 身体强化配置

            try {
                bodyStrength = ByteUtils.readShortMatrix(this.reader);

                GameData.shopItems = ByteUtils.readShortMatrix(this.reader);

                this.closeReader();
            } catch (IOException e) {
                System.out.println("bodyStrengthen  出错");
            }
        }

        // 解锁状态全部清零
        for (byte i = 0; i < GameData.unlockFlags.length; i++) {
            // Runs on every call, even when the tables were already loaded, so this method always
            // leaves unlockFlags all zero.
            GameData.unlockFlags[i] = 0;
        }
    }

    /**
     * 从多个数据文件批量加载游戏配置表（已加载的跳过），
     * 并读取当前关卡数据。
     */
    public final void loadAllTables() {
        // 1. 单词表
        if (MapData.weapons == null) {
            // Each table below is loaded only while its guard field is null. A failed read is
            // retried on the next call, and a successful one is not reloaded by this method.
            MapData.loadWeapons();
        }

        // 2. /s/wm.hy
        if (warpPoints == null) {
            this.openResource("/s/wm.hy");
            try {
                warpPoints = ByteUtils.readShortMatrix(this.reader);
                this.closeReader();
            } catch (Exception e) {
            }
        }

        // 3. /d/bf.hy
        if (battleFieldTable == null) {
            this.openResource("/d/bf.hy");
            try {
                battleFieldTable = ByteUtils.readShortMatrix(this.reader);
                this.closeReader();
            } catch (IOException e) {
            }
        }

        // 4. 英雄配置
        if (heroTable == null) {
            this.openResource("/d/hero.hy");
            try {
                // Three reads from one stream: names first, then two short matrices. Only
                // heroTable is the guard, so heroNames and heroExtra are refreshed only when
                // heroTable is missing.
                heroNames = ByteUtils.readStrings(this.reader);

                heroTable = ByteUtils.readShortMatrix(this.reader);

                heroExtra = ByteUtils.readShortMatrix(this.reader);

                this.closeReader();
            } catch (IOException e) {
            }
        }

        // 5. 敌人配置
        if (enemyTable == null) {
            this.openResource("/d/enemy.hy");
            try {
                // Same layout as hero.hy, except the third table is a byte matrix.
                enemyNames = ByteUtils.readStrings(this.reader);

                enemyTable = ByteUtils.readShortMatrix(this.reader);

                enemyBytes = ByteUtils.readByteMatrix(this.reader);

                this.closeReader();
            } catch (IOException e) {
            }
        }

        // 6. 关卡信息
        if (MapData.itemInfo == null) {
            MapData.loadItems();
        }

        // 7. /s/t.hy 的两张表
        if (questTexts == null) {
            // questTexts is the guard, but both tables come from this file, titles first and texts
            // second.
            this.openResource("/s/t.hy");
            try {
                questTitles = ByteUtils.readShortMatrix(this.reader);

                questTexts = ByteUtils.readShortMatrix(this.reader);

                this.closeReader();
            } catch (IOException e) {
            }
        }

        // ── 文本表 ───────────────────────────────────
        if (messages == null) {
            this.openResource("/s/n.hy");
            try {
                messages = ByteUtils.readStrings(this.reader);
                this.closeReader();
            } catch (Exception e) {
            }
        }

        // ── 商店数据 ─────────────────────────────────
        if (shopData == null) {
            this.openResource("/d/shop.hy");
            try {
                shopData = ByteUtils.readByteCube(this.reader);

                this.closeReader();
            } catch (IOException e) {
            }
        }

        // ── 当前关卡数据 ─────────────────────────────
        this.openResource("/d/s" + currentLevel + ".hy");
        // Unlike the tables above, the stage file is read on every call and chosen by
        // currentLevel: level 4 reads /d/s4.hy. Width and height come before the three-level stage
        // data.
        try {
            stageWidth = this.reader.readShort();
            stageHeight = this.reader.readShort();
            stageData = ByteUtils.readShortCube(this.reader);

            this.closeReader();
        } catch (Exception e) {
        }
    }

    // ═════════════════════════════════════════════════════════
    //  单位加载（每个关卡中放置的单位）
    // ═════════════════════════════════════════════════════════

    /**
     * 根据标志字节 [1] 创建关卡中第 index 个单位：
     * 0x02 为静止单位；未置 0x20 位时复用同编号单位的数据或从 /n/{编号}.hy 读取；
     * 置 0x20 位时为主角。
     */
    private void loadUnit(int index) {
        // Bit 0x02 of flag byte [1] takes priority over all other bits. The 0x20 hero bit is
        // tested only when 0x02 is clear.
        if ((this.levelFlags[index][1] & 2) != 0) {
            BattleScene.units[index] = new InertEntity();
            BattleScene.units[index].loadData(
                    this.levelPositions[index], this.levelFlags[index]);
        } else if ((this.levelFlags[index][1] & 0x20) == 0) {
            // 先找已加载的同编号单位
            for (int i = index - 1; i >= 0; i--) {
                // The search runs backwards, so the nearest earlier unit with the same id supplies
                // its animation arrays and no file is read.
                if (this.levelIds[index] != this.levelIds[i]) {
                    continue;
                }
                // 找到同编号单位，复用其动画数据
                switch (AnimatedEntity.lowestSetBitIndex(this.levelFlags[index][1])) {
                    // The class comes from the index AnimatedEntity.lowestSetBitIndex returns for
                    // flag byte [1]. Cases 7 and 8 both create an Animated.
                    case 3:
                        BattleScene.units[index] = new IdleEntity(
                                BattleScene.units[i].spriteSheet,
                                BattleScene.units[i].partSizes,
                                BattleScene.units[i].frameParts,
                                BattleScene.units[i].frameSets,
                                BattleScene.units[i].hitBoxes
                        );
                        break;
                    case 4:
                        BattleScene.units[index] = new TriggerEntity(
                                BattleScene.units[i].spriteSheet,
                                BattleScene.units[i].partSizes,
                                BattleScene.units[i].frameParts,
                                BattleScene.units[i].frameSets,
                                BattleScene.units[i].hitBoxes
                        );
                        break;
                    case 5:
                        BattleScene.units[index] = new StaticEntity(
                                BattleScene.units[i].spriteSheet,
                                BattleScene.units[i].partSizes,
                                BattleScene.units[i].frameParts,
                                BattleScene.units[i].frameSets,
                                BattleScene.units[i].hitBoxes
                        );
                        break;
                    case 7:
                    case 8:
                        BattleScene.units[index] = new Animated(
                                BattleScene.units[i].spriteSheet,
                                BattleScene.units[i].partSizes,
                                BattleScene.units[i].frameParts,
                                BattleScene.units[i].frameSets,
                                BattleScene.units[i].hitBoxes
                        );
                        break;
                    default:
                        BattleScene.units[index] = null;
                        break;
                }
                // 0x40 / 0x80 位的单位与之前的同组单位共享数据
                if ((this.levelFlags[index][1] & 0x40) != 0
                        || (this.levelFlags[index][1] & 0x80) != 0) {
                    // Linking runs before loadData, so the shared script is set up before the unit
                    // receives its position and flags.
                    this.linkEffectDrawer(index);
                }
                // 加载运行时数据到新建的单位
                BattleScene.units[index].loadData(
                        this.levelPositions[index], this.levelFlags[index]);
                return;
            }
            // 没有找到同编号单位 → 从文件读取数据
            int searchFrom = index - 1;
            javax.microedition.lcdui.Image existingSprite = null;
            // 找编号/10 相同的已加载单位（复用精灵图）
            for (; searchFrom >= 0; searchFrom--) {
                // Ids in the same block of ten share one image: ids 31 and 35 both give 3. The
                // later unit then reuses the earlier unit's spriteSheet instead of loading /n/3.
                if (this.levelIds[index] / 10 == this.levelIds[searchFrom] / 10) {
                    existingSprite = BattleScene.units[searchFrom].spriteSheet;
                    break;
                }
            }
            // 打开文件：/n/{levelId}.hy
            this.openResource("/n/" + this.levelIds[index] + ".hy");

            try {
                // ── 读取部件尺寸（每项 4 字节）──
                int frameCount = this.reader.readUnsignedByte();
                // An unsigned count comes first, then that many fixed 4-byte records, each filled
                // with readFully.
                byte[][] partSizes = new byte[frameCount][4];
                for (int f = 0; f < frameCount; f++) {
                    // Each entry is a fixed 4-byte record.
                    this.reader.readFully(partSizes[f]);
                }

                // ── 读取帧集合（每项 4 字节）──
                int setCount = this.reader.readUnsignedByte();
                byte[][][] frameSets = new byte[setCount][][];
                for (int s = 0; s < frameSets.length; s++) {
                    // Each frame set has its own unsigned length and holds 4-byte records.
                    int setLen = this.reader.readUnsignedByte();
                    frameSets[s] = new byte[setLen][4];
                    for (int i = 0; i < setLen; i++) {
                        this.reader.readFully(frameSets[s][i]);
                    }
                }

                // ── 读取动作帧序列：前半为重复次数，后半为对应帧号 ──
                int actionGroupCount = this.reader.readUnsignedByte();
                byte[][] frameParts = new byte[actionGroupCount][];
                for (int g = 0; g < frameParts.length; g++) {
                    int actionLen = this.reader.readUnsignedByte();
                    byte[] actionData = new byte[actionLen];
                    int totalFrames = 0;
                    for (int i = 0; i < actionLen; i++) {
                        actionData[i] = this.reader.readByte();
                        // The action record is run-length coded: its first half holds repeat
                        // counts and its second half holds frame numbers. Only the first half is
                        // summed to size the expanded array.
                        if (i < actionLen >> 1) totalFrames += actionData[i];
                    }
                    frameParts[g] = new byte[totalFrames];
                    int off = 0;
                    // For actionLen 4 and bytes 2, 1, 5, 7, totalFrames is 3. Frame 5 is written
                    // twice and frame 7 once, giving 5, 5, 7.
                    for (int i = 0; i < actionLen >> 1; i++) {
                        for (int j = 0; j < actionData[i]; j++) {
                            frameParts[g][off++] = actionData[(actionLen >> 1) + i];
                        }
                    }
                }

                // ── 读取碰撞盒 ──
                int hnbCount = this.reader.readShort();
                // Hit boxes use signed short counts, unlike the unsigned byte counts above.
                short[][] hnb = new short[hnbCount][];
                for (int h = 0; h < hnb.length; h++) {
                    int boxLen = this.reader.readShort();
                    hnb[h] = new short[boxLen];
                    for (int i = 0; i < hnb[h].length; i++) {
                        hnb[h][i] = this.reader.readShort();
                    }
                }

                // The stream is closed before any image is loaded, which frees the shared reader.
                this.closeReader();

                // 未找到可复用的精灵图 → 加载新图
                if (existingSprite == null) {
                    // The image path drops the id's last digit: id 42 loads /n/4.
                    existingSprite = ByteUtils.loadImage("/n/" + (this.levelIds[index] / 10));
                }

                // 根据标志位创建单位
                if ((this.levelFlags[index][1] & 8) != 0) {
                    // The bits are tested in a fixed order, 0x08, then 0x04, then 0x40 or 0x80,
                    // then 0x10, and the first bit found set picks the class.
                    BattleScene.units[index] = new TriggerEntity(
                            existingSprite, partSizes, frameSets, frameParts, hnb);
                } else if ((this.levelFlags[index][1] & 4) != 0) {
                    BattleScene.units[index] = new IdleEntity(
                            existingSprite, partSizes, frameSets, frameParts, hnb);
                } else if ((this.levelFlags[index][1] & 0x40) != 0
                        || (this.levelFlags[index][1] & 0x80) != 0) {
                    BattleScene.units[index] = new Animated(
                            existingSprite, partSizes, frameSets, frameParts, hnb);
                    // Only the 0x40/0x80 branch is linked, and it creates an Animated, which the
                    // casts in linkEffectDrawer require.
                    linkEffectDrawer(index);
                } else if ((this.levelFlags[index][1] & 0x10) != 0) {
                    BattleScene.units[index] = new StaticEntity(
                            existingSprite, partSizes, frameSets, frameParts, hnb);
                }
                BattleScene.units[index].loadData(
                        this.levelPositions[index], this.levelFlags[index]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // 0x20 位：主角，放到读档得到的坐标
            GameData.getInstance();
            // The hero object from GameData is reused, not created. loadData applies the level's
            // flags and position, and setPosition then overrides that position with the saved
            // heroX and heroY.
            BattleScene.units[index] = GameData.getHero();
            BattleScene.units[index].loadData(
                    this.levelPositions[index], this.levelFlags[index]);
            BattleScene.units[index].setPosition(heroX, heroY);
        }
    }

    /**
     * 确保单位精灵图已加载："/u/n0" ~ "/u/n6"。
     */
    public static void ensureUnitSprites() {
        // Seven slots map to /u/n0 through /u/n6, and only slots that are still null are loaded.
        for (byte i = 0; i < unitSprites.length; i++) {
            if (unitSprites[i] == null) {
                unitSprites[i] = ByteUtils.loadImage("/u/n" + i);
            }
        }
    }

    /**
     * 让第 index 个单位与之前同组（标志字节 [12] 相同）的 0x40/0x80 单位共享数据。
     */
    private void linkEffectDrawer(int index) {
        // Searches backwards for the nearest earlier 0x40/0x80 unit with the same group byte [12].
        // If there is none, the unit is left unlinked.
        for (int j = index - 1; j >= 0; j--) {
            // 找到同类型且同组编号的单位
            if ((this.levelFlags[j][1] & 0x40) != 0
                    || (this.levelFlags[j][1] & 0x80) != 0) {
                if (this.levelFlags[index][12] == this.levelFlags[j][12]) {
                    ((Animated) BattleScene.units[index]).setup(
                            ((Animated) BattleScene.units[j]).getScriptId(),
                            ((Animated) BattleScene.units[j]).getScript());
                    // Only the nearest match is used, so each unit in a group copies the script of
                    // the group member just before it.
                    return;
                }
            }
        }
    }

    /**
     * 确保面部精灵缓存已加载："/n/face"。
     */
    public static void ensureFaces() {
        if (faceCache == null) {
            faceCache = ResourceCache.load("/n/face");
        }
    }

    // ═════════════════════════════════════════════════════════
    //  内部存档辅助
    // ═════════════════════════════════════════════════════════

    /**
     * 从 DataInputStream 读入 {@link #saveData} 的所有字段。
     * 用于从 smz_lv 摘要记录恢复数据。
     */
    private static void readSaveData(DataInputStream dis) {
        try {
            // Mirror of buildSaveBytes: six shorts go into the fixed 2 × 3 table, and an
            // IOException stops the fill partway through.
            for (byte r = 0; r < saveData.length; r++) {
                for (byte c = 0; c < saveData[r].length; c++) {
                    saveData[r][c] = dis.readShort();
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * 释放当前关卡数据。
     */
    public static void clearStage() {
        // Only stageData is dropped. stageWidth and stageHeight keep their last values until
        // loadAllTables reads the next stage.
        stageData = null;
    }

    /**
     * Each loader calls this as the last step of its try block, so an exception earlier in that
     * block skips the close.
     */
    private void closeReader() throws IOException {
        this.reader.close();
        this.reader = null;
    }
}
