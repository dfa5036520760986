import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: the screens map scripts open (op 8): NPC shop, story page, tab page, status fill panel, SMS offer, warp travel. */
public class ScriptScreensTest {

    /** Walks up into the NPC standing at tile row 3, x, and fires at it. */
    private static void fireAt(int x) {
        // at full speed the hero is in the NPC's reach for too short a time to be seen
        GameMain.setNoFrameDelay(false);
        // the game loop may write the hero's old position back over a placement made between frames
        Emulator.waitFor("the hero placed", () -> {
            // The placement is redone on each try until it has held for two frames.
            GameData.hero.setPosition(x, 110);
            Emulator.frames(2);
            return GameData.hero.posX == x && GameData.hero.posY == 110;
        });
        GameMain.getInstance().keyPressed(Emulator.UP);
        // The target's x tells the NPCs apart, because they all stand on the same row.
        Emulator.waitFor("the NPC", () -> GameData.hero.target != null && GameData.hero.target.posX == x);
        // UP is released before FIRE so the hero does not walk on while the script runs.
        GameMain.getInstance().keyReleased(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("its script", () -> BattleScene.state == 6);
        Emulator.frames(1);
        Emulator.paint();
    }

    @Test
    public void npcScriptsOpenTheirScreensAndReturnToPlay() {
        Emulator.newGame();
        // NPC 2: the shop; LS picks the first item (4,0), FIRE buys one at 6 x 20, RS leaves
        int money = GameData.money;
        fireAt(88);
        assertTrue(BattleScene.hudHidden);
        Emulator.press(Emulator.LS);
        Emulator.paint();
        Emulator.press(Emulator.FIRE);
        // One item at 20 each, times 6, is 120.
        assertEquals(money - 120, GameData.money);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RS);
        assertEquals(1, BattleScene.state);
        assertFalse(BattleScene.hudHidden);
        // NPC 3: story page /s/tt0.hy over /u/tt0; it ends by itself
        fireAt(136);
        assertTrue(MenuScreen.busy);
        Emulator.waitFor("the page's end", () -> BattleScene.state == 1);
        // NPC 5: the local map tab page; the arrows scroll it, RS closes it
        fireAt(232);
        assertTrue(BattleScene.paused);
        assertEquals(7, MenuScreen.getInstance().screenMode);
        Emulator.paint();
        Emulator.press(Emulator.RS);
        assertEquals(1, BattleScene.state);
        assertFalse(BattleScene.paused);
        // NPC 6: the status fill panel; it closes once its five counters are full (315 frames)
        fireAt(280);
        // Full speed is restored after the placement, so the 315 frames of the fill pass quickly.
        GameMain.setNoFrameDelay(true);
        assertTrue(BattleScene.showSpecialPanel);
        Emulator.waitFor("the filled panel", () -> BattleScene.state == 1);
        assertFalse(BattleScene.showSpecialPanel);
        // NPC 7: the SMS offer for item 5 (PayCanvas); its RS cancels, nothing is granted, play goes on
        fireAt(328);
        Emulator.payKey(Emulator.RS);
        Emulator.waitFor("play", () -> BattleScene.state == 1);
        // Owned items carry a negative timer, so >= 0 means item 5 was not granted.
        assertTrue(ShopMenu.timers[5] >= 0);
        // NPC 4: the warp list (levels 1 and 2); DOWN, FIRE travels to level 2
        fireAt(184);
        assertTrue(BattleScene.showMenu);
        Emulator.press(Emulator.DOWN);
        Emulator.paint();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("level 2", () -> GameDataLoader.currentLevel == 2 && BattleScene.state == 1);
        // The warp lands on level 2's entry point, (40, 144), the same as the door.
        assertEquals(40, GameData.hero.posX);
        assertEquals(144, GameData.hero.posY);
    }
}
