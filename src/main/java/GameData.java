/*
 * Holds the hero's progression as static state: level, experience, energy, money, equipped items,
 * carried item stacks and quick-use slots. It also drives the hero each frame. The singleton's
 * constructor loads item tables and then reads starting values from a resource, and resetInstance
 * repeats this to restart. Each frame updateHero runs processInput, a state machine in stepState
 * (0 walks and reads keys, 1 runs the equipped weapon's script, 2 a skill script, 3 the attack
 * script), then counts slot cooldowns down and picks the overlapped unit for on-screen notices.
 * Item arrays passed to addItem are stored by reference, and stack rows are kept sorted with empty
 * rows last.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public final class GameData {

    public static boolean dataLoaded = false;
    public static Hero hero;
    /**
     * Quick-use slots: [0] kind, [1] id, [2] frames of cooldown left; loadData replaces this with
     * five rows, one per entry of keyMasks.
     */
    public static short[][] inventory = new short[4][3];
    /**
     * Equipped entry per item type, indexed by that type; an all-zero row means nothing is
     * equipped there.
     */
    public static short[][] itemSlots = new short[7][];
    /**
     * Carried stacks per type as rows of [type, id, count, ...]; a row whose type is 0 is an empty
     * place and sorts after every filled row.
     */
    public static short[][][] itemStacks = new short[8][1][];
    public static int level;
    public static int exp;
    public static int energy = 500;
    public static int maxEnergy = 100;
    public static int money = 1000;
    /**
     * Entries whose [0] is -1 are unused; loadData marks all four that way.
     */
    public static int[][] heroSlots;
    /**
     * Current processInput state; only setState writes it.
     */
    public static byte stepState = 0;
    public static byte[] unlockFlags = {0, 0, 0, 0, 0};
    public static int counter;
    public static int score;
    public static int playTime;
    /**
     * Indexed by strength id; processInput uses it in the bonus formula, so it must be filled
     * before a kind-8 slot fires.
     */
    public static byte[] itemLevels = null;
    public static short[][] shopItems;

    public AiScript moveAction;
    private AiScript skillAction;
    private static GameData instance;
    /**
     * Key bits that pick quick slots; the index into this array is the slot number.
     */
    private static final short[] keyMasks = {32, 64, 128, 256, 512};
    private AiScript attackAction;

    /**
     * Reloads the stats for the new level, sets hp to stat 7 and adds maxEnergy to energy, which
     * addEnergy clamps to a full bar. A rise also spawns effect 3 and queues message 3; a drop
     * zeroes exp, and a delta of 0 does neither.
     */
    public static void gainLevel(int delta) {
        level += delta;
        hero.loadLevelStats();
        hero.hp = hero.getStat((byte) 7);
        addEnergy(maxEnergy);
        if (delta > 0) {
            Effects.getInstance().spawn(hero, 3);
            BattleScene.getInstance().queueMessage(new short[]{3});
        } else if (delta < 0) {
            exp = 0;
        }
    }

    // Orders the stacks by type descending, then by id ascending.
    private static void sortStacks(int entityType) {
        // Selection sort: each pass moves the greatest remaining row into place k. Empty rows have
        // type 0, so they land last, which lets addItem test only the last row for a free place.
        for (int k = 0; k < itemStacks[entityType].length - 1; k++) {
            int best = k;
            for (int j = k + 1; j < itemStacks[entityType].length; j++) {
                if (itemStacks[entityType][j][0] > itemStacks[entityType][best][0]
                        || itemStacks[entityType][j][0] == itemStacks[entityType][best][0]
                        && itemStacks[entityType][j][1] < itemStacks[entityType][best][1]) {
                    best = j;
                }
            }
            if (best != k) {
                short[] tmp = itemStacks[entityType][k];
                itemStacks[entityType][k] = itemStacks[entityType][best];
                itemStacks[entityType][best] = tmp;
            }
        }
    }

    /**
     * Carries overflow into levels. Example: level 1, exp 0, add 500: the need is 202, so exp 298
     * and level 2; the need is then 215, so exp 83 and level 3, where 242 is needed and the loop
     * stops.
     */
    public static void addExp(int delta) {
        // A negative total is clamped to 0; experience never lowers the level.
        if ((exp += delta) < 0) exp = 0;
        else while (exp >= expForNextLevel()) {
            exp -= expForNextLevel();
            gainLevel(1);
        }
    }

    /**
     * Keeps energy within 0 to maxEnergy; a delta beyond either end leaves energy at that end.
     */
    public static void addEnergy(int delta) {
        if ((energy += delta) > maxEnergy) energy = maxEnergy;
        else if (energy < 0) energy = 0;
    }

    /**
     * Type 7 means money. For other types it scans that type's stacks and returns the count of the
     * first row with matching type and id, or 0 when none matches.
     */
    public static int getItemValue(int entityType, int id) {
        int result = 0;
        switch (entityType) {
            case 7:
                result = money;
                break;
            default:
                for (int k = 0; k < itemStacks[entityType].length; k++) {
                    if (entityType == itemStacks[entityType][k][0] && id == itemStacks[entityType][k][1]) {
                        result = itemStacks[entityType][k][2];
                        break;
                    }
                }
        }
        return result;
    }

    /**
     * A change that would make money negative is dropped entirely, not clamped.
     */
    public static void addMoney(int delta) { if (money + delta >= 0) money += delta; }

    /**
     * Assigning a slot always clears its cooldown.
     */
    public static void setInventory(int slot, int id, int count) {
        inventory[slot][0] = (short) id;
        inventory[slot][1] = (short) count;
        inventory[slot][2] = 0;
    }

    /**
     * Integer cubic curve. Example: level 1 gives 9/10 = 0, plus 2, plus 200 = 202; level 10 gives
     * 900 + 200 + 200 = 1300.
     */
    public static int expForNextLevel() { return level * 9 * level * level / 10 + level * 2 * level + 200; }

    /**
     * Loads the hero's sprite and parts only on the first call; spritesLoaded keeps later calls
     * from reloading them.
     */
    public static Hero getHero() {
        if (!hero.spritesLoaded) {
            hero.loadSprite("hero");
            hero.parts = new Sprite[4];
            hero.setPart(0, Sprite.load("h"));
            hero.setPart(1, Sprite.load("s"));
            hero.updateWeaponParts();
            hero.spritesLoaded = true;
        }
        return hero;
    }

    /**
     * Queues message 5 with the amount for money (type 7), or message 4 with type, id and amount
     * for any other item.
     */
    public static void sendItemUpdate(int entityType, int id, int amount) {
        switch (entityType) {
            case 7:
                BattleScene.getInstance().queueMessage(new short[]{5, (short) amount});
                break;
            default:
                BattleScene.getInstance().queueMessage(new short[]{4, (short) entityType, (short) id, (short) amount});
        }
    }

    /**
     * Item tables must exist before loadData, since loadData builds entries through
     * MapData.makeEntry and addItem.
     */
    private GameData() {
        MapData.loadItems();
        loadData();
    }

    /**
     * Rebuilds the instance, which rereads the starting data and resets all progression; an
     * existing Hero object is kept and reused.
     */
    public static GameData resetInstance() {
        instance = new GameData();
        return instance;
    }

    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    /**
     * In the item info row, [5] holds the effect count and each effect k uses the pair at 6 + 2k
     * (code) and 7 + 2k (value). Code 16 changes hp by the value. One unit is then consumed, even
     * when no effect applied.
     */
    public final void applyItem(int entityType, int id) {
        for (byte k = 0; k < MapData.itemInfo[entityType][id][5]; k++) {
            switch (MapData.itemInfo[entityType][id][(k << 1) + 6]) {
                case 16:
                    hero.changeHp(MapData.itemInfo[entityType][id][(k << 1) + 7]);
                    break;
            }
        }
        consumeItem(entityType, id, 1);
    }

    /**
     * Type 7 adds item[2] to money. Otherwise a row with the same type and id gets item[2] added
     * to its count; failing that, the item array itself is stored.
     */
    public final void addItem(short[] item) {
        short entityType = item[0];
        switch (entityType) {
            case 7:
                addMoney(item[2]);
                break;
            default:
                byte k;
                for (k = 0; k < itemStacks[entityType].length; k++) {
                    if (entityType == itemStacks[entityType][k][0] && item[1] == itemStacks[entityType][k][1]) {
                        itemStacks[entityType][k][2] += item[2];
                        return;
                    }
                }
                // Rows are sorted with empty rows last, so an empty last row means there is room.
                if (itemStacks[entityType][itemStacks[entityType].length - 1][0] == 0) {
                    itemStacks[entityType][itemStacks[entityType].length - 1] = item;
                    sortStacks(entityType);
                } else {
                    // Grows by five rows. Example: a full array of 1 row becomes 6 rows, with the
                    // item at index 1 and four empty rows after it, before re-sorting.
                    short[][] tmp = new short[itemStacks[entityType].length + 5][5];
                    System.arraycopy(itemStacks[entityType], 0, tmp, 0, itemStacks[entityType].length);
                    tmp[itemStacks[entityType].length] = item;
                    itemStacks[entityType] = tmp;
                    sortStacks(entityType);
                }
        }
    }

    /**
     * Equips item into the slot for its type. A previously equipped entry goes back into the
     * stacks first, and afterwards one unit is taken from the stack the item came from.
     */
    public final void useItem(short[] item) {
        if (itemSlots[item[0]][0] != 0) {
            addItem(itemSlots[item[0]]);
        }
        short[] tmp = new short[item.length];
        for (int k = 0; k < item.length; k++) {
            // The equipped copy always has a count of 1, whatever the stack holds.
            tmp[k] = k != 2 ? item[k] : (short) 1;
        }
        itemSlots[item[0]] = tmp;
        // Type 1 changes weapon visuals and rebuilds moveAction from the new weapon's script.
        switch (itemSlots[item[0]][0]) {
            case 1:
                hero.updateWeaponParts();
                startExploration();
        }
        short entityType = item[0];
        for (int k = 0; k < itemStacks[entityType].length; k++) {
            // Arrays' equals compares references, so item must be the very row held in itemStacks
            // or no count is taken.
            if (!itemStacks[entityType][k].equals(item)) continue;
            if (itemStacks[entityType][k][2] > 1) {
                itemStacks[entityType][k][2]--;
            } else {
                itemStacks[entityType][k] = new short[5];
                sortStacks(entityType);
            }
            break;
        }
        hero.loadLevelStats();
    }

    /**
     * Example: holding 3 of an item, amounts 0 to 3 pass and 4 fails; for type 7 the comparison is
     * against money.
     */
    public final boolean canAfford(int entityType, int id, int amount) {
        return amount <= getItemValue(entityType, id);
    }

    /**
     * Input runs first so this frame's actions use last frame's targets. Cooldowns then fall by
     * one per call, and both targets are cleared and chosen again from the current overlap.
     */
    public final void updateHero() {
        processInput();
        for (byte k = 0; k < inventory.length; k++) {
            if (inventory[k][2] > 0) {
                inventory[k][2]--;
            }
        }
        int scanX = hero.posX;
        int scanY = hero.posY;
        BattleScene scene = BattleScene.getInstance();
        hero.target = null;
        hero.pendingTarget = null;
        boolean needsNotice = false;
        // Find the first visible unit the hero overlaps.
        scan:
        for (int k = 0; k < BattleScene.visibleUnitCount; k++) {
            // Type 2 becomes pendingTarget, types 4 and 5 become target; the scan stops at the
            // first hit, so only one of the two is ever set.
            switch (BattleScene.units[scene.visibleUnitIndices[k]].entityType) {
                case 2:
                    if (hero.collidesWith(scanX, scanY, BattleScene.units[scene.visibleUnitIndices[k]])) {
                        hero.pendingTarget = BattleScene.units[scene.visibleUnitIndices[k]];
                        needsNotice = true;
                        break scan;
                    }
                    break;
                case 4:
                case 5:
                    if (hero.collidesWith(scanX, scanY, BattleScene.units[scene.visibleUnitIndices[k]])) {
                        hero.target = BattleScene.units[scene.visibleUnitIndices[k]];
                        needsNotice = true;
                        break scan;
                    }
                    break;
            }
        }
        if (needsNotice) {
            if (hero.pendingTarget != null) {
                // The unit's moveSpeed field serves as the event number passed to the map script.
                MapScript.getInstance().onEvent(hero.pendingTarget.moveSpeed);
            }
            if (hero.target != null) {
                if (hero.target.entityType == 4) {
                    // Type 4 notices depend on the chest flags: enabled, then locked but not yet
                    // opened, then plain; an opened locked chest shows nothing.
                    if (!BattleScene.showOverlay) {
                        TriggerEntity chest = (TriggerEntity) hero.target;
                        if (chest.enabled) {
                            TextDialog.getInstance().showNotice("\u4e0a\u9501\u5b9d\u7bb1", 10);
                        } else if (chest.locked) {
                            if (!GameDataLoader.unlocked[chest.moveSpeed]) {
                                TextDialog.getInstance().showNotice("\u7fe1\u7fe0", 10);
                            }
                        } else {
                            TextDialog.getInstance().showNotice("\u5b9d\u7bb1", 10);
                        }
                    }
                } else if (hero.target.entityType == 5
                        && !BattleScene.showOverlay
                        && hero.target.moveSpeed != 23) {
                    TextDialog.getInstance().showNotice(GameDataLoader.messages[hero.target.moveSpeed], 10);
                }
            }
        }
    }

    /**
     * Resets progression and then reads, in order: a short level, an int money, a byte count of
     * (short type, short id) equipped pairs, a byte count of (short type, short id, short amount)
     * stack triples, and a byte count of (short kind, short id) quick-slot pairs.
     */
    private void loadData() {
        itemSlots = new short[7][];
        // Records whether a hero existed, so only a reused hero has its weapon parts refreshed
        // after loading.
        boolean reload = hero != null;
        if (hero == null) {
            hero = new Hero();
        }
        // Each type starts with one empty row, which addItem fills or grows past.
        itemStacks = new short[8][1][5];
        heroSlots = new int[4][3];
        exp = 0;
        hero.hp = 30000;
        energy = 30000;
        for (byte k = 0; k < heroSlots.length; k++) {
            heroSlots[k][0] = -1;
        }
        counter = 0;
        GameDataLoader.warpsOpen = new boolean[10];
        BattleScene.tileTable = new short[5][4];
        DataInputStream dis = new DataInputStream(MIDPHelper.getResourceAsStream(getClass(), "/d/init.hy"));
        try {
            byte k;
            level = dis.readShort();
            money = dis.readInt();
            int count = dis.readByte();
            for (k = 0; k < count; k++) {
                short entityType = dis.readShort();
                int id = dis.readShort();
                itemSlots[entityType] = MapData.makeEntry(entityType, id, 1);
            }
            // Types the file left unequipped get an all-zero row, so later reads of
            // itemSlots[type][0] never meet null.
            for (k = 0; k < itemSlots.length; k++) {
                if (itemSlots[k] != null) continue;
                itemSlots[k] = new short[5];
            }
            count = dis.readByte();
            for (k = 0; k < count; k++) {
                short entityType = dis.readShort();
                int id = dis.readShort();
                int amount = dis.readShort();
                addItem(MapData.makeEntry(entityType, id, amount));
            }
            // At most five quick-slot pairs fit; a larger count in the file would overrun these
            // rows.
            inventory = new short[5][3];
            count = dis.readByte();
            for (k = 0; k < count; k++) {
                inventory[k][0] = dis.readShort();
                inventory[k][1] = dis.readShort();
            }
            dis.close();
        } catch (IOException e) {}
        if (reload) {
            hero.updateWeaponParts();
        }
        GameDataLoader.getInstance().loadHeroStats();
        GameDataLoader.getInstance().loadBodyStrength();
    }

    /**
     * Entering 1 runs moveAction from label 0, so startExploration must have built it. Entering 3
     * creates the attack script once and reuses it afterwards.
     */
    public final void setState(byte newState) {
        stepState = newState;
        switch (newState) {
            case 1:
                finishMove();
                break;
            case 3:
                if (attackAction == null) {
                    attackAction = new AiScript(hero, 10);
                }
                break;
        }
    }

    /**
     * Replaces any skill script, starts it at label 0 and enters state 2, where processInput
     * updates it each frame.
     */
    public final void startSkill(int id) {
        skillAction = new AiScript(hero, id);
        skillAction.runLabel((byte) 0);
        setState((byte) 2);
    }

    /**
     * Disposes the previous weapon script before building one from column 2 of the equipped
     * weapon's row; the weapon table is loaded on first need.
     */
    public final void startExploration() {
        if (moveAction != null) {
            moveAction.dispose();
            moveAction = null;
        }
        if (MapData.weapons == null) {
            MapData.loadWeapons();
        }
        moveAction = new AiScript(hero, MapData.weapons[itemSlots[1][1]][2]);
    }

    public final void finishMove() {
        moveAction.runLabel((byte) 0);
    }

    /**
     * Type 7 spends money only when enough is held. Otherwise the first row with matching type, id
     * and a count of at least amount is reduced; a row that reaches 0 is emptied and the rows
     * re-sorted. Returns false when nothing was taken.
     */
    public final boolean consumeItem(int entityType, int id, int amount) {
        boolean success = false;
        switch (entityType) {
            case 7:
                if (money >= amount) {
                    addMoney(-amount);
                    success = true;
                }
                break;
            default:
                for (int k = 0; k < itemStacks[entityType].length; k++) {
                    if (entityType != itemStacks[entityType][k][0]
                            || id != itemStacks[entityType][k][1]
                            || amount > itemStacks[entityType][k][2]) {
                        continue;
                    }
                    itemStacks[entityType][k][2] -= amount;
                    if (itemStacks[entityType][k][2] == 0) {
                        itemStacks[entityType][k] = new short[5];
                        sortStacks(entityType);
                    }
                    success = true;
                    break;
                }
        }
        return success;
    }

    private void processInput() {
        // Runs until key 4096 is taken while no transition effect is active.
        while (!GameMain.consumeKey(4096) || GameMain.getInstance().effectActive) {
            if (GameMain.consumeKey(8192)) {
                MenuScreen.getInstance().resetMode();
                BattleScene.getInstance().setState(7);
                return;
            }
            // While hero effect 1 is active, all input and state updates are skipped.
            if (hero.effects[1][0] > 0) return;
            switch (stepState) {
                case 0: {
                    // These bits come from up, down, left and right in keyToMask; the first held
                    // wins and gives directions 0 to 3.
                    if (GameMain.isKeyHeld(8)) {
                        hero.setDirection((byte) 0);
                        hero.setAnimIfChanged(hero.toFrame(1));
                        hero.startMove();
                    } else if (GameMain.isKeyHeld(4)) {
                        hero.setDirection((byte) 1);
                        hero.setAnimIfChanged(hero.toFrame(1));
                        hero.startMove();
                    } else if (GameMain.isKeyHeld(2)) {
                        hero.setDirection((byte) 2);
                        hero.setAnimIfChanged(hero.toFrame(1));
                        hero.startMove();
                    } else if (GameMain.isKeyHeld(1)) {
                        hero.setDirection((byte) 3);
                        hero.setAnimIfChanged(hero.toFrame(1));
                        hero.startMove();
                    } else {
                        hero.setAnimIfChanged(hero.toFrame(0));
                    }
                    if (GameMain.isKeyHeld(16)) {
                        // With nothing to interact with, the fire key starts an attack.
                        boolean attack = false;
                        // Fire with no target, or a target of another type, starts the weapon
                        // state.
                        if (hero.target != null) {
                            switch (hero.target.entityType) {
                                case 4:
                                    // A type-4 trigger not yet unlocked opens a purchase when
                                    // enabled, or else drops its loot, plays effect 6 and is
                                    // marked unlocked so it acts only once.
                                    if (!GameDataLoader.unlocked[hero.target.moveSpeed]) {
                                        TriggerEntity trigger = (TriggerEntity) hero.target;
                                        if (trigger.enabled) {
                                            BattleScene.getInstance().startPurchase(trigger);
                                            return;
                                        }
                                        MapData.spawnDrops(trigger.kind, trigger);
                                        Effects.getInstance().spawn(trigger, 6);
                                        GameDataLoader.unlocked[trigger.moveSpeed] = true;
                                    }
                                    break;
                                case 5:
                                    MapScript.getInstance().jumpIfReady(hero.target.entityType, hero.target.moveSpeed);
                                    break;
                                default:
                                    attack = true;
                                    break;
                            }
                        } else {
                            attack = true;
                        }
                        if (attack) {
                            setState((byte) 1);
                            // The fire bit is left set here; updateKeyHold reads it during state
                            // 1.
                            break;
                        }
                        // After an interaction the fire bit is cleared, so one press acts once.
                        GameMain.consumeKey(16);
                        break;
                    }
                    boolean pressed = false;
                    short slot = 0;
                    for (byte k = 0; k < keyMasks.length; k++) {
                        // In boss fights slots 0 and 1 are ignored, otherwise slots 2 and 3; slot
                        // 4 is always available.
                        boolean applicable = BattleScene.inBoss
                                ? k != 0 && k != 1
                                : k != 2 && k != 3;
                        if (applicable && GameMain.consumeKey(keyMasks[k])) {
                            slot = k;
                            pressed = true;
                            break;
                        }
                    }
                    if (!pressed) break;
                    // Cooldown 0 means the slot is ready; only kind 8 does anything.
                    if (inventory[slot][2] == 0) {
                        switch (inventory[slot][0]) {
                            case 8:
                                if (energy >= GameDataLoader.strengthTable[inventory[slot][1]][4]) {
                                    // Every slot holding the same strength item gets the cooldown,
                                    // so duplicates can't bypass it.
                                    for (byte k = 0; k < inventory.length; k++) {
                                        if (inventory[k][0] != 8 || inventory[k][1] != inventory[slot][1]) continue;
                                        inventory[k][2] = GameDataLoader.strengthTable[inventory[slot][1]][6];
                                    }
                                    energy -= GameDataLoader.strengthTable[inventory[slot][1]][4];
                                    // Bonus is base [2] plus ([3] per level above 1). Example: [2]
                                    // = 10, [3] = 5 and item level 3 add 10 + 2 × 5 = 20 to stat
                                    // 9.
                                    hero.stats[9] += GameDataLoader.strengthTable[inventory[slot][1]][2] + (itemLevels[inventory[slot][1]] - 1) * GameDataLoader.strengthTable[inventory[slot][1]][3];
                                    inventory[slot][2] = GameDataLoader.strengthTable[inventory[slot][1]][6];
                                    setState((byte) 3);
                                    attackAction.runLabel((byte) GameDataLoader.strengthTable[inventory[slot][1]][0]);
                                    return;
                                }
                                // Not enough energy queues message 0 and uses no cooldown.
                                BattleScene.getInstance().queueMessage(new short[]{0});
                                return;
                            default:
                                return;
                        }
                    }
                    // A kind-8 slot still cooling down queues message 1.
                    switch (inventory[slot][0]) {
                        case 8:
                            BattleScene.getInstance().queueMessage(new short[]{1});
                            break;
                    }
                    break;
                }
                case 1:
                    GameMain.getInstance().updateKeyHold();
                    if (!moveAction.update()) {
                        setState((byte) 0);
                        // When the weapon script ends, the recursive call handles state 0 input in
                        // the same frame.
                        processInput();
                    }
                    break;
                case 2:
                    if (!skillAction.update()) {
                        setState((byte) 0);
                        skillAction.dispose();
                        skillAction = null;
                        processInput();
                    }
                    break;
                case 3:
                    if (!attackAction.update()) {
                        setState((byte) 0);
                        hero.loadLevelStats();
                        // After the attack ends, stats return to level values and the loop reruns
                        // in state 0 this frame, checking the 4096 key again first.
                        continue;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        BattleScene.getInstance().setState(2);
    }
}
