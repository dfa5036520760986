import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 11: the system menu (RS in play): save (refused on level 1), volume, help, back to title. */
public class SystemMenuTest {

    private static final int DOWN = Emulator.DOWN, RS = Emulator.RS, FIRE = Emulator.FIRE;

    private static int screen() {
        return MenuScreen.getInstance().screenMode;
    }

    @Test
    public void saveVolumeHelpAndBackToTitle() throws Exception {
        Emulator.newGame();
        Emulator.press(RS);
        assertEquals("the system menu", 7, BattleScene.state);
        Emulator.paint();
        // level 1 refuses the SMS shop (entry 0) and saving (entry 1)
        Emulator.press(FIRE);
        Emulator.closeNotice();
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        Emulator.closeNotice();
        // A first field of 0 in slot 0's summary means the slot is still unused.
        assertEquals("nothing saved", 0, GameDataLoader.saveData[0][0]);
        // volume: LEFT takes a bar off, RIGHT puts it back
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertEquals(2, screen());
        int volume = BgmPlayer.playState;
        Emulator.press(Emulator.LEFT);
        assertEquals(volume - 1, BgmPlayer.playState);
        Emulator.paint();
        Emulator.press(Emulator.RIGHT);
        assertEquals(volume, BgmPlayer.playState);
        Emulator.press(RS);
        // help scrolls
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertEquals(3, screen());
        Emulator.press(DOWN);
        // rowIndex is read by reflection; one DOWN moves it from 0 to 1.
        assertEquals(1, Emulator.get(MenuScreen.getInstance(), "rowIndex"));
        Emulator.paint();
        Emulator.press(RS);
        // The first RS closes help and the second closes the system menu.
        Emulator.press(RS);
        assertEquals("back in play", 1, BattleScene.state);
        // level 2 saves into the active slot's store smz_1
        Emulator.toLevel2();
        Emulator.press(RS);
        // The menu reopens on entry 0, so one DOWN selects save (screen 1).
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertEquals(1, screen());
        Emulator.paint();
        Emulator.press(FIRE);
        Emulator.closeNotice();
        assertEquals("slot 0 used", 1, GameDataLoader.saveData[0][0]);
        assertEquals("on level 2", 2, GameDataLoader.saveData[0][1]);
        assertEquals(1, RecordStore.openRecordStore("smz_1", false).getNumRecords());
        // back to title
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.press(DOWN);
        Emulator.press(FIRE);
        assertEquals(4, screen());
        Emulator.paint();
        Emulator.press(FIRE);
        Emulator.waitFor("the title", () -> Emulator.scene() == TitleScene.getInstance());
        Emulator.paint();
    }
}
