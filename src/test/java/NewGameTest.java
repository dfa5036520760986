/*
 * Goes from the title through two FIRE presses into the game scene and checks that slot 0 was
 * chosen. It waits for the opening dialog, then checks the starting level, the hero's placement
 * and that the hero is alive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: a new game from an empty slot loads the start level, plays its opening and hands over. */
public class NewGameTest {

    @Test
    public void emptySlotLoadsTheStartLevelAndItsOpening() {
        Emulator.toTitle();
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the game scene", () -> Emulator.scene() == BattleScene.getInstance());
        assertEquals("the chosen slot", 0, GameDataLoader.activeSlot);
        Emulator.paint();
        Emulator.waitFor("the opening dialog", () -> BattleScene.state == 6 && BattleScene.dialogOpen);
        Emulator.paint();
        assertEquals("the level of /s/arg.hy", 1, GameDataLoader.currentLevel);
        assertEquals("placed by the opening", 160, GameData.hero.posX);
        assertTrue(GameData.hero.hp > 0);
        // Each check presses FIRE once, so the opening's dialogs are stepped through whatever
        // their count until play resumes in state 1.
        Emulator.waitFor("play", () -> {
            Emulator.press(Emulator.FIRE);
            return BattleScene.state == 1;
        });
        Emulator.paint();
    }
}
