/*
 * Plays the three chests of level 1 in one game started once for the class. Name order runs the
 * money-short refusal first, on the still-closed priced chest. That test then leaves 500 money and
 * a spot from which the other walks to the free chest. The other test then opens the free chest,
 * buys the priced one and reads the locked chest's notice. Notices are read from TextDialog's
 * private field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 7: fire at a chest: the free one opens and its loot flies to the hero, the priced one is bought,
 * the locked one has its notice. One game for both tests; the refusal runs first, on the still closed
 * priced chest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChestTest {

    @BeforeClass
    public static void play() {
        Emulator.newGame();
    }

    private static Object notice() {
        return Emulator.get(TextDialog.getInstance(), "message");
    }

    /**
     * Moves on to the next chest: up until the hero has no target, right until its x reaches the
     * chest, then down until a target is set again.
     */
    private static void nextChest(int x) {
        Emulator.walk(Emulator.UP, "off the chest", () -> GameData.hero.target == null);
        Emulator.walk(Emulator.RIGHT, "above chest " + x, () -> GameData.hero.posX >= x);
        Emulator.walk(Emulator.DOWN, "at chest " + x, () -> GameData.hero.target != null);
    }

    @Test
    public void playerOpensFreePricedAndLockedChests() {
        Hero hero = GameData.hero;
        // the free chest at (72,208), /d/s1.hy table 1: 10..19 money and one item (6,0)
        Emulator.walk(Emulator.LEFT, "above the free chest", () -> hero.posX <= 72);
        Emulator.walk(Emulator.DOWN, "at the free chest", () -> hero.target != null);
        // Kept so its animation can be checked after the loot has flown.
        AnimatedEntity free = hero.target;
        assertEquals("\u5b9d\u7bb1", notice());
        // Money and the count in item stack (6,0) are taken before the press, so the gains can be
        // measured.
        int money = GameData.money, potions = GameData.itemStacks[6][0][2];
        Emulator.press(Emulator.FIRE);
        assertTrue(GameDataLoader.unlocked[0]);
        assertTrue("+" + (GameData.money - money), GameData.money >= money + 10 && GameData.money <= money + 19);
        assertEquals(potions + 1, GameData.itemStacks[6][0][2]);
        // Scans the live effects in their order for one whose target is the hero.
        boolean flying = false;
        for (int i = 0; i < Effects.getInstance().count; i++) {
            flying |= Effects.getInstance().pool[Effects.getInstance().order[i]].target == hero;
        }
        assertTrue("the loot flies to the hero", flying);
        // Two frames let the chest switch to its opened animation.
        Emulator.frames(2);
        assertEquals("opened", 1, free.animIndex);
        Emulator.paint();
        // the priced chest at (136,208): weapon (1,1) for 10 * 20 money; LS accepts
        nextChest(136);
        assertEquals("\u4e0a\u9501\u5b9d\u7bb1", notice());
        money = GameData.money;
        Emulator.press(Emulator.FIRE);
        assertEquals("the offer", 3, BattleScene.state);
        // The offered cost is read from BattleScene's private field.
        assertEquals(200, Emulator.get(BattleScene.getInstance(), "cost"));
        Emulator.paint();
        Emulator.press(Emulator.LS);
        // State 1 is play again once the purchase is taken.
        assertEquals(1, BattleScene.state);
        assertEquals(money - 200, GameData.money);
        assertTrue(GameDataLoader.unlocked[1]);
        assertEquals(2, GameData.itemStacks[1][0][2]);
        // the locked chest at (200,208)
        nextChest(200);
        assertEquals("\u7fe1\u7fe0", notice());
    }

    @Test
    public void moneyShortRefusesThePricedChestAndOffersMoneyBySms() {
        // The hero is placed above the priced chest, and two frames let its target be set.
        GameData.hero.setPosition(136, 185);
        Emulator.frames(2);
        // 100 is below the 200 cost, so LS brings the refusal instead of the purchase.
        GameData.money = 100;
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LS);
        assertEquals("\u91d1\u94b1\u4e0d\u8db3!", new String((char[]) Emulator.get(TextDialog.getInstance(), "text")));
        Emulator.press(Emulator.FIRE);
        assertEquals("SMS item 2, money", 2, ShopMenu.currentMenuId());
        // RS declines on the purchase canvas; the test then waits until the game canvas is shown
        // again and play resumes.
        Emulator.payKey(Emulator.RS);
        Emulator.waitFor("the game again", () -> Display.getDisplay(Midlet.instance).getCurrent() == GameMain.getInstance());
        Emulator.waitFor("play", () -> BattleScene.state == 1);
        // Declining changes neither the money nor the chest's lock.
        assertEquals(100, GameData.money);
        assertFalse(GameDataLoader.unlocked[1]);
        // Leaves enough money for the 200 purchase and a start at (160,128), from which the other
        // test walks left to the free chest.
        GameData.money = 500;
        GameData.hero.setPosition(160, 128);
    }
}
