import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: a save made in play is continued from the title: level, position, stats, bag and flags. */
public class ContinueTest {

    private static final int RS = Emulator.RS, FIRE = Emulator.FIRE;

    @Test
    public void continueRestoresTheSlotsSave() {
        Emulator.newGame();
        Emulator.toLevel2();
        Emulator.hold(Emulator.RIGHT, 10);
        int x = GameData.hero.posX, y = GameData.hero.posY, money = GameData.money, exp = GameData.exp;
        // low enough that the hero's loss every 25 frames (2 % to 8 %) rounds to 0, so hp holds while the loop runs
        int hp = GameData.hero.hp = 12;
        // save through the system menu
        Emulator.press(RS);
        Emulator.press(Emulator.DOWN);
        Emulator.press(FIRE);
        Emulator.press(FIRE);
        Emulator.press(FIRE);
        Emulator.press(RS);
        // back through the door to level 1, where the run changes, then to the title
        GameMain.getInstance().keyPressed(Emulator.LEFT);
        Emulator.waitFor("level 1", () -> GameDataLoader.currentLevel == 1);
        GameMain.getInstance().keyReleased(Emulator.LEFT);
        Emulator.waitFor("play on level 1", () -> BattleScene.state == 1);
        GameData.money = 0;
        GameData.exp = exp + 7;
        GameData.hero.hp = 1;
        GameData.itemStacks[6][0][2] = 9;
        GameDataLoader.flags[1] = 0;
        Emulator.press(RS);
        Emulator.press(Emulator.UP);
        Emulator.press(FIRE);
        Emulator.press(FIRE);
        Emulator.waitFor("the title", () -> Emulator.scene() == TitleScene.getInstance());
        // slot 0 is used: the second choice continues
        Emulator.press(FIRE);
        Emulator.press(FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(FIRE);
        Emulator.waitFor("the game scene", () -> Emulator.scene() == BattleScene.getInstance());
        Emulator.waitFor("play", () -> BattleScene.state == 1);
        Emulator.paint();
        assertEquals(0, GameDataLoader.activeSlot);
        assertEquals("level", 2, GameDataLoader.currentLevel);
        assertEquals("x", x, GameData.hero.posX);
        assertEquals("y", y, GameData.hero.posY);
        assertEquals("money", money, GameData.money);
        assertEquals("exp", exp, GameData.exp);
        assertEquals("hp", hp, GameData.hero.hp);
        assertEquals("heal items in the bag", 3, GameData.itemStacks[6][0][2]);
        assertEquals("flag 1", 1, GameDataLoader.flags[1]);
    }
}
