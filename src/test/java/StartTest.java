/*
 * Starts the emulated game and follows it from the config read through the splash states to the
 * title scene, asserting each stage after the key press that reaches it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job 1: the start, from the config through the logos and the music question to the title. */
public class StartTest {

    @Test
    public void logosMusicQuestionAndCoverLeadToTheTitle() {
        Emulator.start();
        assertNotNull("config read", ShopMenu.separator);
        Emulator.waitFor("the music question", () -> (Integer) Emulator.get(SplashState.class, "state") == 2);
        Emulator.paint();
        // LS answers the music question with yes: play state 2 and splash state 3, the cover,
        // follow at once.
        Emulator.press(Emulator.LS);
        assertEquals("music on", 2, BgmPlayer.playState);
        assertEquals("the cover", 3, Emulator.get(SplashState.class, "state"));
        assertNotNull(SplashState.pressKeyImage);
        Emulator.paint();
        Emulator.press('7');
        Emulator.waitFor("the title", () -> Emulator.scene() == TitleScene.getInstance());
        assertSame(TitleScene.getInstance(), Emulator.scene());
        Emulator.paint();
    }
}
