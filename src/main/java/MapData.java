/*
 * Holds item, weapon and enemy tables read from resource streams, plus the formulas and effect
 * spawners that use them. loadItems fills itemNames and itemInfo, and spawnDrops, getColor,
 * makeEntry, calcReward and calcExp index those tables, so it has to run before any of them.
 * loadEnemies and loadWeapons fill their table only while it is still null. spawnDrops reads
 * GameDataLoader.stageData, rolls each slot against its chance, spawns a pickup effect aimed at
 * the hero and passes the item to GameData.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * Static holder for the item tables, weapon and enemy data loaded from resources, plus drop and
 * reward formulas that read them.
 */
public final class MapData {

    public static byte[][] weapons;

    /**
     * Indexed [type][id][field]: field 0 is the sprite id in spawnDrops, field 1 feeds calcReward,
     * field 3 indexes colors and weighs rewards, and field 4 is the extra slot count in makeEntry.
     */
    public static short[][][] itemInfo;

    /**
     * Indexed by itemInfo field 3, so that field must stay within 0 to 4.
     */
    private static int[] colors = {
        0xFFFFFF, 0x1F791C, 0x553294, 0xFFA502, 0
    };

    public static int percent(int base, int rate) {
        // Integer division truncates, e.g. percent(45, 3) = 135 / 10 = 13.
        return base * rate / 10;
    }

    // Rolls every drop slot of the stage and spawns a flying pickup around the target for each hit.
    public static void spawnDrops(int stage, AnimatedEntity target) {
        // Each slot row holds [0] item kind, [1] item id, [2] base reward and [3] chance out of
        // 1000.
        for (int slot = 0; slot < GameDataLoader.stageData[stage].length; slot++) {
            int roll = ByteUtils.randomInRange(0, 999);
            // A chance of 250 passes for rolls 0 to 249, which is 25 percent.
            if (roll < GameDataLoader.stageData[stage][slot][3]) {
                int radius = ByteUtils.randomInRange(10, 20);
                // The pickup lands on a circle of radius 10 to 20 around the target, and the >> 10
                // scales the cosDegrees and sinDegrees results back to pixels.
                int angle = ByteUtils.randomInRange(0, 359);
                // Kind 7 has no itemInfo row, so it uses sprite 1 instead of indexing the table.
                short spriteId = GameDataLoader.stageData[stage][slot][0] == 7
                        ? 1
                        : itemInfo[GameDataLoader.stageData[stage][slot][0]][GameDataLoader.stageData[stage][slot][1]][0];
                Effect effect = Effects.getInstance().allocate();
                // The last but one argument grows by 4 per slot, so slot 0 gets 14 and slot 2 gets
                // 22.
                effect.init(MenuScreen.tileSet, spriteId, -1, 0, 0,
                        target.posX + (ByteUtils.cosDegrees(angle) * radius >> 10),
                        target.posY + (ByteUtils.sinDegrees(angle) * radius >> 10),
                        14 + (slot << 2), 0);
                effect.target = GameData.hero;
                effect.configure(3, -1, 2, 0, 0);
                // The roll is below the chance, so the reward runs from base up to just under
                // twice base, e.g. base 10, chance 250, roll 100 gives 100 * 10 / 250 + 10 = 14.
                int reward = roll * GameDataLoader.stageData[stage][slot][2]
                        / GameDataLoader.stageData[stage][slot][3] + GameDataLoader.stageData[stage][slot][2];
                // The item goes to GameData.addItem at spawn time, not when the effect reaches the
                // hero.
                GameData.getInstance().addItem(
                        makeEntry(GameDataLoader.stageData[stage][slot][0],
                                GameDataLoader.stageData[stage][slot][1], reward));
                effect.setStats(GameDataLoader.stageData[stage][slot][0],
                                GameDataLoader.stageData[stage][slot][1], reward);
            }
        }
    }

    public static short[][][] itemNames;

    /**
     * Spawns two effects around the target at one shared random radius, the second at an angle of
     * 150 to 359 and with 30 plus a random 0 to 9 where the first has 30.
     */
    public static void spawnBurst(AnimatedEntity target) {
        int roll = ByteUtils.randomInRange(0, 9);
        int radius = ByteUtils.randomInRange(10, 20);
        Effect effect;
        int angle = ByteUtils.randomInRange(0, 359);
        effect = Effects.getInstance().allocate();
        effect.init(MenuScreen.tileSet, 0, -1, 0, 0,
                target.posX + (ByteUtils.cosDegrees(angle) * radius >> 10),
                target.posY + (ByteUtils.sinDegrees(angle) * radius >> 10),
                30, 200);
        effect.configure(0, -1, 4, 0, 0);
        angle = ByteUtils.randomInRange(150, 359);
        effect = Effects.getInstance().allocate();
        effect.init(MenuScreen.tileSet, 0, -1, 0, 0,
                target.posX + (ByteUtils.cosDegrees(angle) * radius >> 10),
                target.posY + (ByteUtils.sinDegrees(angle) * radius >> 10),
                30 + roll, 200);
        effect.configure(0, -1, 4, 0, 0);
    }

    public static int calcOffset(int type, int base, int level) {
        // Types 7 to 11 gain a quarter of base per level, e.g. base 20, level 3 gives 20 + (60 >>
        // 2) = 35, and every other type gains 3 per level, giving 29.
        switch (type) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return base + (base * level >> 2);
            default:
                return base + level * 3;
        }
    }

    public static byte[][][] enemyData;

    public static void loadEnemies() {
        // If reading throws, enemyData stays null, so a later call tries again.
        if (enemyData == null) {
            DataInputStream stream;
            stream = new DataInputStream(
                    MIDPHelper.getResourceAsStream(GameMain.getInstance().getClass(), "/d/es.hy"));
            try {
                enemyData = ByteUtils.readByteCube(stream);
                stream.close();
                return;
            } catch (IOException ex) {
            }
        }
    }

    public static int getColor(int type, int id) {
        // Throws if type, id or the stored color index is out of range.
        return colors[itemInfo[type][id][3]];
    }

    public static void loadItems() {
        // Has no null guard, so each call reads the file again and replaces both tables.
        DataInputStream stream;
        try {
            stream = new DataInputStream(
                    MIDPHelper.getResourceAsStream(GameMain.getInstance().getClass(), "/d/i.hy"));
            // Index 0 is a one-cell dummy so item types 1 to 6 index directly; the file holds a
            // name matrix then an info matrix for each of them, in that order.
            itemInfo = new short[7][][];
            itemNames = new short[7][][];
            itemNames[0] = new short[][]{{0}};
            itemInfo[0] = new short[][]{{0}};
            for (int type = 1; type < 7; type++) {
                itemNames[type] = ByteUtils.readShortMatrix(stream);
                itemInfo[type] = ByteUtils.readShortMatrix(stream);
            }
            stream.close();
            return;
        } catch (IOException ex) {
        }
    }

    public static void loadWeapons() {
        if (weapons == null) {
            DataInputStream stream;
            stream = new DataInputStream(
                    MIDPHelper.getResourceAsStream(GameMain.getInstance().getClass(), "/d/we.hy"));
            try {
                weapons = ByteUtils.readByteMatrix(stream);
                stream.close();
                return;
            } catch (IOException ex) {
            }
        }
    }

    /**
     * The entry has five header shorts plus as many extra slots as itemInfo index 4 gives; kind 7
     * always has exactly five.
     */
    public static short[] makeEntry(int type, int id, int count) {
        // Example: an item whose field 4 is 3 gets length 8, entry[4] = 3 and zeroed slots 5 to 7.
        int length;
        if (type == 7) {
            length = 0;
        } else {
            length = itemInfo[type][id][4];
        }
        length += 5;
        short[] entry = new short[length];
        entry[0] = (short) type;
        entry[1] = (short) id;
        // A count above 32767 wraps when cast to short.
        entry[2] = (short) count;
        entry[3] = 0;
        entry[4] = type != 7 ? itemInfo[type][id][4] : 0;
        return entry;
    }

    public static int calcReward(int type, int id, int level) {
        // Example: level 2, field 3 = 1 and field 1 = 10 give 800 + 1600 + 150 = 2550.
        return level * level * level * 100 + (itemInfo[type][id][3] + 1) * 800 + itemInfo[type][id][1] * 15;
    }

    public static int calcExp(int type, int id, int level) {
        // Level 1 leaves only the (field 3 + 1) * 200 term, and level 3 with field 3 = 0 gives 480
        // + 200 = 680.
        return (level - 1) * 120 * (level - 1) + (itemInfo[type][id][3] + 1) * 200;
    }

}
