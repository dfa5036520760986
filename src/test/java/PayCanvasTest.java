/*
 * Runs the purchase flow end to end. ShopMenu.open shows a PayCanvas, taps on row 230 at x 10 or
 * 310 answer its pages, and each step waits on the canvas's private state field. Name order runs
 * a_ first, while the game's own canvas is still in place; b_ then installs a canvas built with
 * its own arguments. Money, ShopMenu.timers and isLocked show whether anything was granted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import com.PayCanvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The purchase flow from ShopMenu through PayCanvas (tapped: the bottom corners are yes and no) back
 * to GameMain.notifyResult. skipSms is a static of PayCanvas, so the unpaid case runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PayCanvasTest {

    @BeforeClass
    public static void startGame() {
        Emulator.start();
        GameData.getInstance();
    }

    /**
     * Polls the private state field by reflection until the canvas reaches the page.
     */
    private static void waitForPage(PayCanvas canvas, int state) {
        Emulator.waitFor("pay page " + state, () -> (Integer) Emulator.get(canvas, "state") == state);
    }

    /** Taps a point and waits until the canvas has taken the command. */
    private static void tap(PayCanvas canvas, int x) {
        canvas.pointerReleased(x, 230);
        Emulator.waitFor("the tap", () -> (Integer) Emulator.get(canvas, "pendingCmd") == 100);
    }

    private static void yes(PayCanvas canvas) {
        tap(canvas, 10);
    }

    private static Object current() {
        return Display.getDisplay(Midlet.instance).getCurrent();
    }

    @Test
    public void a_unpaidSendShowsTheFailurePageAndGrantsNothing() {
        PayCanvas canvas = GameMain.getInstance().payCanvas;
        int money = GameData.money;
        // For item 2, page 0 is the offer and yes leads to the failure page 2. Retrying lands on
        // page 2 again, and the right corner at x 310 leaves.
        ShopMenu.getInstance().open(new byte[]{2}, 1);
        Emulator.waitFor("the offer", () -> current() == canvas);
        assertEquals(0, Emulator.get(canvas, "state"));
        yes(canvas);
        waitForPage(canvas, 2);
        yes(canvas); // retry
        waitForPage(canvas, 2);
        tap(canvas, 310);
        Emulator.waitFor("the game", () -> current() == GameMain.getInstance());
        // An unpaid send leaves money unchanged and item 2's timer at 0.
        assertEquals(money, GameData.money);
        assertEquals(0, ShopMenu.timers[2]);
        assertTrue("back to the game", ShopMenu.getInstance().pendingReturn);
        assertFalse(ShopMenu.busy);
    }

    @Test
    public void b_paidSendOnATestCanvasGrantsTheItem() {
        PayCanvas canvas = new PayCanvas(Midlet.instance, GameMain.getInstance(), "50", ShopMenu.separator, "01",
                "smz_s1", 320, 240, true, true);
        GameMain.getInstance().payCanvas = canvas;
        int money = GameData.money;
        ShopMenu.getInstance().open(new byte[]{0}, 1);
        waitForPage(canvas, 0);
        yes(canvas);
        waitForPage(canvas, 6); // the first message only confirms; this page asks again
        assertFalse(ShopMenu.isLocked());
        yes(canvas);
        waitForPage(canvas, 3);
        assertTrue("item 0 owned", ShopMenu.isLocked());
        // isLocked turns true only after the second confirmation, and item 0 adds 3000 to money.
        assertEquals(money + 3000, GameData.money);
        yes(canvas);
        Emulator.waitFor("the game", () -> current() == GameMain.getInstance());
    }
}
