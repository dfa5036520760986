import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10's rules: equipping above the hero's level and buying with too little money are refused. */
public class TabMenuRulesTest {

    /**
     * These are the key codes passed to Emulator.press; LS opens the tab menu and RS leaves an
     * open tab.
     */
    private static final int LS = Emulator.LS, RS = Emulator.RS, FIRE = Emulator.FIRE;

    private static MenuScreen menu() {
        return MenuScreen.getInstance();
    }

    @Test
    public void tooLowLevelAndTooLittleMoneyAreRefused() {
        Emulator.newGame();
        // The baseline is taken before any action, so the last checks can show that neither the
        // refused equip nor the refused purchase cost anything.
        int money = GameData.money;
        Emulator.press(LS);
        // weapon (1,2) needs level 5
        Emulator.openNextTab(2);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(FIRE);
        Emulator.press(FIRE);
        Emulator.closeNotice();
        assertEquals("still the first weapon", 0, GameData.itemSlots[1][1]);
        assertEquals("still in the bag", 2, GameData.itemStacks[1][1][1]);
        Emulator.press(RS);
        // 100 weapons (LEFT wraps the count from 1 to 100) cost 20000
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.openNextTab(5);
        Emulator.press(FIRE);
        Emulator.press(Emulator.LEFT);
        // A count of 100 at 200 each (the 10 x 20 price in TabMenuTest) makes 20000.
        Emulator.press(FIRE);
        Emulator.closeNotice();
        // the notice leads to the money-pack offer, which is left unpaid
        assertTrue(ShopMenu.busy);
        Emulator.payKey(RS);
        // The offer does not end on the key itself, so the test polls until menuState is back to 0
        // before checking money and stock.
        Emulator.waitFor("the shop again", () -> (Integer) Emulator.get(menu(), "menuState") == 0);
        assertEquals("nothing paid", money, GameData.money);
        assertEquals("nothing bought", 1, GameData.itemStacks[1][0][2]);
    }
}
