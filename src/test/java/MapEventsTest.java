import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 6: a sign/NPC's notice and talk, the event zone's cut-scene (once), the door to level 2 and back. */
public class MapEventsTest {

    private static void closeDialogs() {
        // The loop has no limit, so a dialog that never returns to state 1 hangs the test.
        while (BattleScene.state != 1) {
            Emulator.press(Emulator.FIRE);
        }
    }

    @Test
    public void npcTalkCutSceneAndDoor() {
        Emulator.newGame();
        TextDialog dialog = TextDialog.getInstance();
        // NPC 0: touching it shows its notice, fire runs its talk with caption and portrait
        GameData.hero.setPosition(40, 110);
        // (the level name's notice goes once painted)
        Emulator.walk(Emulator.UP, "the notice", () -> Emulator.paint() != null && GameDataLoader.messages[0].equals(Emulator.get(dialog, "message")));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the talk", () -> BattleScene.state == 6 && BattleScene.dialogOpen);
        assertEquals("caption", GameDataLoader.messages[0], Emulator.get(dialog, "caption"));
        // mode is held as a Byte. It is unboxed and widened here so the compare with the int -1
        // matches.
        assertEquals("portrait /f/1", -1, (byte) (Byte) Emulator.get(dialog, "mode"));
        Emulator.paint();
        closeDialogs();
        // event zone 1: camera glides to NPC 1, NPC 1 steps down, a coloured line, the hero's answer
        AnimatedEntity npc1 = null;
        // NPC 1 is the unit of entity type 5 with move speed 1; if several match, the last one
        // wins. If none matches, npc1 stays null and the position check below throws.
        for (int i = 0; i < BattleScene.unitCount; i++) {
            if (BattleScene.units[i].entityType == 5 && BattleScene.units[i].moveSpeed == 1) {
                npc1 = BattleScene.units[i];
            }
        }
        GameData.hero.setPosition(160, 128);
        Emulator.walk(Emulator.RIGHT, "the cut-scene", () -> BattleScene.state == 6);
        Emulator.waitFor("the cut-scene line", () -> BattleScene.dialogOpen);
        // The camera keeps its target 160 pixels from the left edge: 424 - 160 = 264 for NPC 1,
        // and the hero's x - 160 once play resumes.
        assertEquals("camera on NPC 1", 424 - 160, BattleScene.cameraX);
        // One 16-pixel step down from y 96 gives 112.
        assertEquals("NPC 1 moved", 96 + 16, npc1.posY);
        assertEquals(GameDataLoader.messages[1], Emulator.get(dialog, "caption"));
        assertEquals(-1, (byte) (Byte) Emulator.get(dialog, "mode"));
        // '\\' is a single backslash char: the text of the coloured line starts with it.
        assertEquals("colour code", '\\', ((char[]) Emulator.get(dialog, "text"))[0]);
        Emulator.paint();
        closeDialogs();
        assertEquals("camera back on the hero", GameData.hero.posX - 160, BattleScene.cameraX);
        // on through the zone (it does not fire again) to the door: level 2, and its door back
        Emulator.walk(Emulator.RIGHT, "level 2", () -> GameDataLoader.currentLevel == 2 && BattleScene.state == 1);
        // Level 2's entry point is (40, 144); the door back leads to (600, 144) on level 1.
        assertEquals(40, GameData.hero.posX);
        assertEquals(144, GameData.hero.posY);
        Emulator.paint();
        Emulator.walk(Emulator.LEFT, "level 1", () -> GameDataLoader.currentLevel == 1 && BattleScene.state == 1);
        assertEquals(600, GameData.hero.posX);
        assertEquals(144, GameData.hero.posY);
    }
}
