import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: the tab menu (LS in play): status, bag (equip, sell), strengthening, skills, shop, log. */
public class TabMenuTest {

    private static final int LS = Emulator.LS, RS = Emulator.RS, FIRE = Emulator.FIRE;

    private static MenuScreen menu() {
        return MenuScreen.getInstance();
    }

    @Test
    public void pagesEquipSellStrengthenUpgradeAndBuy() {
        Emulator.newGame();
        Emulator.press(LS);
        assertEquals("the tab menu", 2, BattleScene.state);
        assertEquals("status tab", 0, menu().subMode);
        // Painting only runs this tab's drawing code; nothing is asserted on the picture.
        Emulator.paint();
        // bag: equip weapon (1,1) from the bag, then sell the weapon it replaced
        Emulator.openNextTab(2);
        Emulator.press(Emulator.DOWN);
        Emulator.press(FIRE);
        Emulator.press(FIRE);
        Emulator.closeNotice();
        assertEquals("equipped", 1, GameData.itemSlots[1][1]);
        // This baseline is taken after equipping. The later sums follow from it: +25 for the sale,
        // -100 strengthening (money - 75), -100 skill (money - 175), -200 shop (money - 375).
        int money = GameData.money;
        Emulator.press(Emulator.DOWN);
        // After the equip, the replaced weapon 0 sits at the top of the bag.
        assertEquals("the old weapon in the bag", 0, GameData.itemStacks[1][0][1]);
        Emulator.press(FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(FIRE);
        Emulator.paint();
        Emulator.press(FIRE);
        Emulator.closeNotice();
        assertEquals("sold for price 5 x 5", money + 25, GameData.money);
        // Selling empties its row, so the later stack shifts up one place.
        assertEquals("the next weapon moved up", 2, GameData.itemStacks[1][0][1]);
        Emulator.press(RS);
        // strengthening: the first row's level for 100
        Emulator.openNextTab(3);
        Emulator.press(FIRE);
        Emulator.press(FIRE);
        Emulator.closeNotice();
        assertEquals(1, GameData.unlockFlags[0]);
        assertEquals(money - 75, GameData.money);
        Emulator.press(RS);
        // skills: skill 0 from level 1 to 2 for 1 x 100
        Emulator.openNextTab(4);
        int level = GameData.itemLevels[0];
        Emulator.press(FIRE);
        Emulator.press(FIRE);
        Emulator.closeNotice();
        assertEquals(level + 1, GameData.itemLevels[0]);
        assertEquals(money - 175, GameData.money);
        Emulator.press(RS);
        // shop: one weapon (1,1) for 10 x 20
        Emulator.openNextTab(5);
        Emulator.press(FIRE);
        Emulator.paint();
        Emulator.press(FIRE);
        Emulator.closeNotice();
        assertEquals(money - 375, GameData.money);
        assertEquals("the bought weapon", 1, GameData.itemStacks[1][0][1]);
        Emulator.press(RS);
        // quest log: the opening set flag 1
        Emulator.openNextTab(6);
        assertEquals(1, Emulator.get(menu(), "itemCount"));
        // Getting from an open tab back to play takes two RS presses.
        Emulator.press(RS);
        Emulator.press(RS);
        assertEquals("back in play", 1, BattleScene.state);
    }
}
