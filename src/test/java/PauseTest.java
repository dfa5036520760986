/*
 * Hides the game and checks that the private paused flag is set and BgmPlayer's player is gone.
 * After showNotify, a FIRE press clears the pause and starts the music again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 14: hiding the game pauses it and stops the music; a key resumes both. */
public class PauseTest {

    @Test
    public void hiddenGamePausesUntilAKey() throws InterruptedException {
        Emulator.newGame();
        GameMain game = GameMain.getInstance();
        game.hideNotify();
        assertTrue((Boolean) Emulator.get(GameMain.class, "paused"));
        assertEquals("music stopped", null, Emulator.get(BgmPlayer.class, "player"));
        Emulator.paint();
        Thread.sleep(500);
        game.showNotify();
        int x = GameData.hero.posX;
        Emulator.press(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get(GameMain.class, "paused"));
        // posX is read before the press, so this proves the key was taken by the resume and did
        // not move the hero.
        assertEquals("the key only resumes", x, GameData.hero.posX);
        assertEquals(Player.STARTED, ((Player) Emulator.get(BgmPlayer.class, "player")).getState());
    }
}
