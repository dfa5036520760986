/*
 * Saves and loads the two game slots and the purchase-flag store through GameDataLoader, then
 * opens the record stores directly to count their records. progress sets the level, hero position,
 * money, exp, flag 200 and unlock 7 in one call, so each save carries values of its own. Both
 * tests share the one new game started before them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The save round trip: the slots smz_1 / smz_2, their summaries in smz_lv, and the purchase flags in smz_s. */
public class SaveTest {

    @BeforeClass
    public static void quietGame() {
        Emulator.newGame();
        Emulator.quiet();
    }

    /**
     * Exp is derived as money / 10 (777 gives 77, checked after loading). A nonzero flag also sets
     * unlocked[7].
     */
    private static void progress(int level, int x, int money, int flag) {
        GameDataLoader.setLevel(level);
        GameData.hero.setPosition(x, 144);
        GameData.money = money;
        GameData.exp = money / 10;
        GameDataLoader.flags[200] = (byte) flag;
        GameDataLoader.unlocked[7] = flag != 0;
    }

    @Test
    public void slotsRoundTripSeparatelyWithTheirSummaries() throws Exception {
        GameDataLoader loader = GameDataLoader.getInstance();
        // This holds only while smz_2 has no record yet; a failed load leaves the current level at
        // 1.
        assertFalse("an empty slot loads nothing", loader.loadSaveFile("smz_2"));
        assertEquals(1, GameDataLoader.currentLevel);
        progress(2, 40, 1234, 3);
        assertTrue(loader.saveSlotData("smz_1"));
        progress(2, 60, 99, 0);
        assertTrue(loader.saveSlotData("smz_2"));
        // a second save overwrites the slot's single record
        progress(2, 80, 777, 5);
        assertTrue(loader.saveSlotData("smz_1"));
        RecordStore store = RecordStore.openRecordStore("smz_1", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        // saveData is zeroed first, so the matching rows can only come from smz_lv. Each slot's
        // row reads 1, 2 and the hero level.
        GameDataLoader.saveData = new short[][]{{0, 0, 0}, {0, 0, 0}};
        assertTrue(loader.loadSaveFile("smz_lv"));
        short level = (short) GameData.level;
        assertArrayEquals(new short[][]{{1, 2, level}, {1, 2, level}}, GameDataLoader.saveData);

        // Different values are set before loading, so each load must restore its own slot. smz_1
        // gives the overwriting save's 80 and 777, not the first save's 40 and 1234.
        progress(1, 160, 0, 0);
        assertTrue(loader.loadSaveFile("smz_2"));
        assertEquals(99, GameData.money);
        assertEquals(60, GameDataLoader.heroX);
        assertTrue(loader.loadSaveFile("smz_1"));
        assertEquals(2, GameDataLoader.currentLevel);
        assertEquals(2, GameDataLoader.nextLevel);
        assertEquals(80, GameDataLoader.heroX);
        assertEquals(144, GameDataLoader.heroY);
        assertEquals(777, GameData.money);
        assertEquals(77, GameData.exp);
        assertEquals(5, GameDataLoader.flags[200]);
        assertTrue(GameDataLoader.unlocked[7]);
        assertEquals(level, GameData.level);
    }

    @Test
    public void purchaseFlagsRoundTripInOneRecord() throws Exception {
        // Two saves, each after setting one timer, leave both values after a single load and still
        // only one record. So each save rewrites the whole flag record, and the fresh array of 10
        // clears the timers before loading.
        ShopMenu.timers[0] = -100;
        assertTrue(GameDataLoader.saveToStore());
        ShopMenu.timers[5] = -100;
        assertTrue(GameDataLoader.saveToStore());
        ShopMenu.timers = new byte[10];
        assertTrue(GameDataLoader.loadSaveFlag());
        assertEquals(-100, ShopMenu.timers[0]);
        assertEquals(-100, ShopMenu.timers[5]);
        assertTrue(ShopMenu.isLocked());
        RecordStore store = RecordStore.openRecordStore("smz_s", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
