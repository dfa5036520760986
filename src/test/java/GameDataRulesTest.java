import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The item, money, exp and level rules of GameData and MapData, on the hero of a new game. */
public class GameDataRulesTest {

    @BeforeClass
    public static void quietGame() {
        Emulator.newGame();
        Emulator.quiet();
    }

    @Test
    public void stacksMergeGrowSortAndEmpty() {
        GameData data = GameData.getInstance();
        int potions = GameData.getItemValue(6, 0);
        data.addItem(MapData.makeEntry(6, 0, 2));
        assertEquals(potions + 2, GameData.getItemValue(6, 0));
        assertFalse("not enough", data.consumeItem(6, 0, potions + 3));
        assertTrue(data.consumeItem(6, 0, potions + 2));
        assertEquals(0, GameData.getItemValue(6, 0));
        // a full list (one weapon row) grows by 5 for a new id, sorted by id
        GameData.itemStacks[1] = new short[][]{MapData.makeEntry(1, 1, 1)};
        data.addItem(MapData.makeEntry(1, 0, 1));
        short[][] weapons = GameData.itemStacks[1];
        assertEquals(6, weapons.length);
        assertEquals(0, weapons[0][1]);
        assertEquals(1, weapons[1][1]);
        assertEquals(0, weapons[2][0]);
        // an emptied row sorts behind the used ones
        assertTrue(data.consumeItem(1, 0, 1));
        assertEquals(1, GameData.itemStacks[1][0][1]);
        // money is type 7: it never goes below zero
        int money = GameData.money;
        data.addItem(MapData.makeEntry(7, 0, 30));
        assertEquals(money + 30, GameData.getItemValue(7, 0));
        assertFalse(data.canAfford(7, 0, money + 31));
        assertFalse(data.consumeItem(7, 0, money + 31));
        GameData.addMoney(-(money + 31));
        assertEquals(money + 30, GameData.money);
    }

    @Test
    public void expCarriesOverLevelsAndALossResetsIt() {
        int level = GameData.level;
        GameData.exp = 0;
        int need = GameData.expForNextLevel();
        GameData.level++;
        need += GameData.expForNextLevel();
        GameData.level--;
        GameData.hero.hp = 1;
        GameData.energy = 0;
        GameData.addExp(need + 5);
        assertEquals(level + 2, GameData.level);
        assertEquals(5, GameData.exp);
        assertEquals("healed", GameData.hero.getStat((byte) 7), GameData.hero.hp);
        assertEquals(GameData.maxEnergy, GameData.energy);
        GameData.gainLevel(-1);
        assertEquals(level + 1, GameData.level);
        assertEquals(0, GameData.exp);
        GameData.addExp(-10);
        assertEquals(0, GameData.exp);
    }

    @Test
    public void equipmentBonusesScaleWithTheSlotsStrengthening() {
        // slots 2..6 scale their item's bonus by the slot's shopItems multiplier in tenths
        int hp = GameData.hero.getStat((byte) 7);
        short[] armour = null;
        for (short[] row : GameData.itemStacks[3]) {
            if (row[0] == 3) {
                armour = row;
            }
        }
        GameData.getInstance().useItem(armour); // (3, 0): +20 max HP, slot 3 multiplier 10
        assertEquals(hp + 20, GameData.hero.getStat((byte) 7));
        assertEquals(0, GameData.getItemValue(3, 0));
        GameData.unlockFlags[1] = 1; // multiplier 12
        GameData.hero.loadLevelStats();
        assertEquals(hp + 24, GameData.hero.getStat((byte) 7));
        // the upgrade preview: types 7..11 grow by a quarter of the base per level, others by 3
        assertEquals(12, MapData.calcOffset(7, 8, 2));
        assertEquals(14, MapData.calcOffset(1, 8, 2));
        // a new game starts with only the equipment /d/init.hy names
        GameData.resetInstance();
        assertEquals(0, GameData.itemSlots[3][0]);
        assertEquals(5, GameData.itemSlots[3].length);
    }

    @Test
    public void chestLootAmountsFollowTheStageTable() {
        // table 1 of /d/s1.hy: money base 10 and one potion, both at chance 1000
        int money = GameData.money;
        int potions = GameData.getItemValue(6, 0);
        MapData.spawnDrops(1, GameData.hero);
        int gained = GameData.money - money;
        assertTrue("money " + gained, gained >= 10 && gained < 20);
        assertEquals(potions + 1, GameData.getItemValue(6, 0));
    }
}
