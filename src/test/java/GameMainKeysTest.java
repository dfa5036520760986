import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameMain's key mapping: raw digit codes, game actions and soft keys to keyState bits, and the fire hold bit. */
public class GameMainKeysTest {

    @BeforeClass
    public static void quietGame() {
        Emulator.start();
        Emulator.quiet();
    }

    @Test
    public void digitsArrowsAndSoftKeysSetTheirBits() {
        GameMain game = GameMain.getInstance();
        // 2/8/4/6 move, 5 fires, 1/3/7/9/0 are the skill keys, * the tenth
        int[][] keys = {{'2', 8}, {'8', 4}, {'4', 2}, {'6', 1}, {'5', 16}, {'1', 32}, {'3', 64}, {'7', 128},
            {'9', 256}, {'0', 512}, {'*', 1024}, {Emulator.UP, 8}, {Emulator.DOWN, 4}, {Emulator.LEFT, 2},
            {Emulator.RIGHT, 1}, {Emulator.FIRE, 16}, {Emulator.LS, 4096}, {Emulator.RS, 8192}};
        for (int[] key : keys) {
            // keyState is a static shared by every key, so it is cleared before each press; a bit
            // left over from the previous key would otherwise break the exact match.
            GameMain.keyState = 0;
            game.keyPressed(key[0]);
            assertEquals("key " + key[0], key[1], GameMain.keyState);
            game.keyReleased(key[0]);
            assertEquals(0, GameMain.keyState);
        }
        // held keys add up, and a release clears only its own bit
        game.keyPressed(Emulator.RIGHT);
        game.keyPressed('0');
        game.keyReleased(Emulator.RIGHT);
        assertEquals(512, GameMain.keyState);
        game.keyReleased('0');
    }

    @Test
    public void fireHoldBitOutlastsTheReleaseByFourFrames() {
        GameMain game = GameMain.getInstance();
        game.keyPressed(Emulator.FIRE);
        game.updateKeyHold();
        game.keyReleased(Emulator.FIRE);
        // The hold was counted by one update while FIRE was down. After the release, bit 16384
        // stays set for four more updates, and the fifth update clears it.
        for (int frame = 0; frame < 4; frame++) {
            game.updateKeyHold();
            assertEquals(16384, GameMain.keyState);
        }
        game.updateKeyHold();
        assertEquals(0, GameMain.keyState);
    }
}
