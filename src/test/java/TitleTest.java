import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 2: the title scene's entries: the save slots and their choices, help, volume and exit. */
public class TitleTest {

    private static int state() {
        return (Integer) Emulator.get(TitleScene.getInstance(), "state");
    }

    @Test
    public void entriesReachSlotsHelpVolumeAndExit() {
        Emulator.toTitle();
        assertEquals("the menu", 1, state());
        // start: the slot list, an empty slot's choice is skipped, RS goes back
        Emulator.press(Emulator.FIRE);
        assertEquals(2, state());
        Emulator.paint();
        Emulator.press(Emulator.RS);
        assertEquals(1, state());
        // a used slot offers new game or continue, and a new game there asks before overwriting
        GameDataLoader.saveData[1][0] = 1;
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(3, state());
        Emulator.paint();
        // A new game on a used slot asks before overwriting (state 4), and RS returns to the
        // choice (state 3).
        Emulator.press(Emulator.FIRE);
        assertEquals(4, state());
        Emulator.paint();
        Emulator.press(Emulator.RS);
        assertEquals(3, state());
        // Two RS presses step back from the choice to the slot list and then to the menu.
        Emulator.press(Emulator.RS);
        Emulator.press(Emulator.RS);
        GameDataLoader.saveData[1][0] = 0;
        // volume: RIGHT raises it one bar
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(6, state());
        int volume = BgmPlayer.playState;
        Emulator.press(Emulator.RIGHT);
        assertEquals(volume + 1, BgmPlayer.playState);
        Emulator.paint();
        Emulator.press(Emulator.RS);
        // help scrolls down and stops at the top
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(5, state());
        // Each DOWN scrolls one step, giving 2 after two presses.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, Emulator.get(TitleScene.getInstance(), "scroll"));
        Emulator.paint();
        // Three UP presses against two steps of scroll show that it stops at 0 and does not go
        // below.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(0, Emulator.get(TitleScene.getInstance(), "scroll"));
        Emulator.press(Emulator.RS);
        // exit ends the game loop and the MIDlet
        Emulator.press(Emulator.DOWN);
        // Exit ends the loop, so this key goes straight to keyPressed and the test polls until
        // Midlet.instance is cleared.
        GameMain.getInstance().keyPressed(Emulator.FIRE);
        Emulator.waitFor("the loop to end", () -> Midlet.instance == null);
        assertFalse((Boolean) Emulator.get(GameMain.getInstance(), "running"));
    }
}
