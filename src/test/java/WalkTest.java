import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: the arrows walk the hero, the camera follows, walls block. */
public class WalkTest {

    @Test
    public void arrowsWalkTheHeroUntilAWall() {
        Emulator.newGame();
        int x = GameData.hero.posX, y = GameData.hero.posY, camera = BattleScene.cameraX;
        GameMain.getInstance().keyPressed(Emulator.RIGHT);
        Emulator.frames(20);
        assertEquals("walk animation", 1, GameData.hero.animIndex & 0xFF);
        GameMain.getInstance().keyReleased(Emulator.RIGHT);
        Emulator.frames(2);
        assertTrue("walked right", GameData.hero.posX > x + 20);
        assertEquals(y, GameData.hero.posY);
        assertTrue("camera follows", BattleScene.cameraX > camera);
        Emulator.paint();
        // the room's top wall stops the hero
        Emulator.hold(Emulator.UP, 200);
        int top = GameData.hero.posY;
        Emulator.hold(Emulator.UP, 20);
        assertEquals("blocked", top, GameData.hero.posY);
        assertTrue(top > 16);
    }
}
