import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * Job 12: the SMS shop of the system menu: the list, the owned-item notice and the purchase canvas,
 * whose send fails on this host: the failure page, a retry, exit, and nothing is granted.
 */
public class SmsShopTest {

    private static final int RS = Emulator.RS, FIRE = Emulator.FIRE;

    private static Object shopState() {
        return Emulator.get(ShopMenu.getInstance(), "state");
    }

    private static void waitForPayState(int state) {
        Emulator.waitFor("purchase page " + state, () -> (Integer) Emulator.get(GameMain.getInstance().payCanvas, "state") == state);
    }

    @Test
    public void listNoticeAndAnUnpaidOffer() {
        Emulator.newGame();
        // The SMS shop is refused on level 1, so the test moves to level 2 first.
        Emulator.toLevel2();
        int money = GameData.money;
        // RS opens the system menu; FIRE picks entry 0, the SMS shop.
        Emulator.press(RS);
        Emulator.press(FIRE);
        assertEquals("the SMS shop", 5, MenuScreen.getInstance().screenMode);
        // The shop state is a byte field, so the expected value is a byte to match the boxed Byte.
        assertEquals("its list", (byte) 0, shopState());
        Emulator.paint();
        // item 1 (second row) owned: the notice instead of an offer
        ShopMenu.timers[1] = -100;
        Emulator.press(Emulator.DOWN);
        Emulator.press(FIRE);
        assertEquals("the owned notice", (byte) 2, shopState());
        Emulator.paint();
        Emulator.press(FIRE);
        assertEquals((byte) 0, shopState());
        // item 2 (first row): the offer, send (fails here), retry, exit
        Emulator.press(Emulator.UP);
        Emulator.press(FIRE);
        waitForPayState(0);
        // Keys go to the purchase canvas: LS sends (and fails here), LS again retries, and RS
        // exits.
        Emulator.payKey(Emulator.LS);
        waitForPayState(2);
        Emulator.payKey(Emulator.LS);
        waitForPayState(2);
        Emulator.payKey(RS);
        Emulator.waitFor("the game again", () -> Display.getDisplay(Midlet.instance).getCurrent() == GameMain.getInstance());
        assertFalse(ShopMenu.busy);
        assertEquals("back to the list", (byte) 0, shopState());
        assertEquals("no money granted", money, GameData.money);
        assertEquals("item 2 not bought", 0, ShopMenu.timers[2]);
        Emulator.paint();
        // The first RS leaves the shop for the system menu; the second returns to play.
        Emulator.press(RS);
        Emulator.press(RS);
        assertEquals("back in play", 1, BattleScene.state);
    }
}
