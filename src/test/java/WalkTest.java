import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: the arrows walk the hero, the camera follows, walls block; units draw their parts in place. */
public class WalkTest {

    @BeforeClass
    public static void play() {
        Emulator.newGame();
    }

    @Test
    public void arrowsWalkTheHeroUntilAWall() {
        int x = GameData.hero.posX, y = GameData.hero.posY, camera = BattleScene.cameraX;
        GameMain.getInstance().keyPressed(Emulator.RIGHT);
        Emulator.frames(20);
        // Only the low byte is compared, and 1 there is the walk animation.
        assertEquals("walk animation", 1, GameData.hero.animIndex & 0xFF);
        GameMain.getInstance().keyReleased(Emulator.RIGHT);
        Emulator.frames(2);
        // Over 20 frames the hero must move more than 20 pixels, and y stays the same.
        assertTrue("walked right", GameData.hero.posX > x + 20);
        assertEquals(y, GameData.hero.posY);
        assertTrue("camera follows", BattleScene.cameraX > camera);
        Emulator.paint();
        // the room's top wall stops the hero
        Emulator.hold(Emulator.UP, 200);
        int top = GameData.hero.posY;
        Emulator.hold(Emulator.UP, 20);
        assertEquals("blocked", top, GameData.hero.posY);
        // A stop below y 16 shows the wall stopped the hero, not the top edge.
        assertTrue(top > 16);
    }

    @Test
    public void aTurnedPartWiderThan127PixelsStartsAtItsAnchor() {
        // one part 200 wide on screen (height column 200, width 10), turned by flag 6: drawn from x on
        Image sheet = Image.createImage(10, 200);
        Graphics sheetGraphics = sheet.getGraphics();
        sheetGraphics.setColor(0xFF0000);
        sheetGraphics.fillRect(0, 0, 10, 200);
        // (byte) 200 is stored as -56, so the checks pass only if this size is read as 200.
        AnimatedEntity unit = new StaticEntity(sheet, new byte[][]{{(byte) 200, 10, 0, 0}},
                new byte[][][]{{{0, 6, 0, 0}}}, new byte[][]{{0}}, new short[][]{new short[8]});
        for (int call = 0; call < 3; call++) {
            Image screen = Image.createImage(320, 240);
            Graphics g = screen.getGraphics();
            if (call == 0) {
                unit.setPosition(20, 100);
                unit.draw(g);
            } else {
                // camera space; the camera stands still while the hero does
                unit.setPosition(BattleScene.cameraX + 20, BattleScene.cameraY + 100);
                if (call == 1) {
                    unit.drawScrolled(g);
                } else {
                    unit.drawFrameAt(g, 0, 0, unit.posX, unit.posY);
                }
            }
            int[] pixel = new int[1];
            // The part covers x 20 to 219 and y 100 to 109, so (120, 105) lies inside it in each
            // of the three draw calls.
            screen.getRGB(pixel, 0, 1, 120, 105, 1, 1);
            // The mask drops the alpha byte before comparing the colour.
            assertEquals("draw call " + call, 0xFF0000, pixel[0] & 0xFFFFFF);
        }
    }
}
