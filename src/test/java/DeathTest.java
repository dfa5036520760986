import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * Job 9: the hero's HP reaches its end. While SMS item 0 is not owned, Creature.changeHp undoes any
 * hit below a tenth of max HP, so the hero cannot die and the game-over branch (BattleScene state 4)
 * is not reached in play; with item 0 owned the hero dies to the revive offer (SMS item 3). Declined
 * (the send fails on this host), the hero comes back with full HP on the level's start.
 */
public class DeathTest {

    @Test
    public void heldAtATenthWithoutItem0DiesToTheReviveOfferWithIt() {
        Emulator.newGame();
        Hero hero = GameData.hero;
        Emulator.walk(Emulator.RIGHT, "the gap", () -> hero.posX >= 208);
        Emulator.walk(Emulator.DOWN, "the enemies", () -> hero.posY >= 300);
        Emulator.waitFor("the foes' hits", () -> hero.hp < 20);
        Emulator.frames(100);
        assertTrue("held at a tenth", hero.hp >= 10);
        assertEquals(1, BattleScene.state);
        ShopMenu.timers[0] = -100;
        Emulator.waitFor("the death", () -> BattleScene.state == 3);
        assertEquals(0, hero.hp);
        Emulator.paint();
        // the hint, then the offer of SMS item 3 on the purchase canvas; RS declines
        while (!ShopMenu.busy) {
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(3, ShopMenu.currentMenuId());
        Emulator.payKey(Emulator.RS);
        Emulator.waitFor("the game again", () -> Display.getDisplay(Midlet.instance).getCurrent() == GameMain.getInstance());
        Emulator.waitFor("the level's opening", () -> BattleScene.state == 6 && BattleScene.dialogOpen);
        assertEquals(hero.getStat((byte) 7), hero.hp);
        assertEquals(160, hero.posX);
        Emulator.paint();
    }
}
