import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 8: the enemies south of the wall come and hit; FIRE runs the weapon script (damage numbers,
 * knock-back); deaths give exp, drops and heal orbs, two of them a level; skills cost energy and cool
 * down; the boss fight has its panel and its keys 7/9. One game for both tests, the rules first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

    @BeforeClass
    public static void play() {
        Emulator.newGame();
    }

    /** Whether a floating damage number shows on the hero or on a foe, with the value (or any value, -1). */
    private static boolean numberShown(boolean onHero, int value) {
        for (int[] e : (int[][]) Emulator.get(BattleScene.getInstance(), "effects")) {
            if (e[0] > 0 && (e[1] == 2) == onHero && (value < 0 ? e[2] > 0 : e[2] == value)) {
                return true;
            }
        }
        return false;
    }

    private static short lastMessage() {
        int tail = ((Number) Emulator.get(BattleScene.getInstance(), "queueTail")).intValue();
        return ((short[][]) Emulator.get(BattleScene.getInstance(), "messageQueue"))[(tail + 39) % 40][0];
    }

    private static int foeHit(int[] hp) {
        for (int i = 1; i < 4; i++) {
            if (BattleScene.enemies[i].hp < hp[i]) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void rulesSkillsAreRefusedInCooldownWithoutEnergyAndByFightKind() {
        Emulator.waitFor("full energy", () -> GameData.energy == GameData.maxEnergy);
        Emulator.press('1');
        int energy = GameData.energy, cooldown = GameData.inventory[0][2];
        assertTrue(cooldown > 0);
        Emulator.press('1');
        assertEquals("cooling down", 1, lastMessage());
        assertTrue("not spent", GameData.energy >= energy);
        GameData.energy = 10;
        Emulator.press('3');
        assertEquals("no energy", 0, lastMessage());
        assertEquals(0, GameData.inventory[1][2]);
        // keys 7 and 9 are the boss fight's; outside it they are not taken
        GameMain.getInstance().keyPressed('7');
        Emulator.frames(3);
        GameMain.getInstance().keyReleased('7');
        assertEquals(0, GameData.inventory[2][2]);
    }

    @Test
    public void theFightFromTheFirstFoesToTheBoss() {
        Hero hero = GameData.hero;
        Emulator.walk(Emulator.RIGHT, "the gap", () -> hero.posX >= 208);
        Emulator.walk(Emulator.DOWN, "the south", () -> hero.posY >= 300);
        // the enemies' AI (/ai/2.hy) walks them up and action 1 of /ai/ac.hy hits the hero
        Creature foe = BattleScene.enemies[1];
        int distance = foe.distanceTo(hero);
        Emulator.waitFor("an enemy's hit", () -> numberShown(true, -1));
        assertTrue("approached", foe.distanceTo(hero) < distance);
        // one swing: the weapon script /ai/1.hy runs action 2, a hit with its number and a knock-back
        int[] hp = new int[4], near = new int[4];
        for (int i = 1; i < 4; i++) {
            hp[i] = BattleScene.enemies[i].hp;
            near[i] = BattleScene.enemies[i].distanceTo(hero);
        }
        GameMain.getInstance().keyPressed(Emulator.FIRE);
        Emulator.waitFor("a hit", () -> foeHit(hp) > 0);
        GameMain.getInstance().keyReleased(Emulator.FIRE);
        int k = foeHit(hp);
        Creature hit = BattleScene.enemies[k];
        assertTrue(hit.hp > 0);
        assertTrue("its damage number", numberShown(false, hp[k] - hit.hp));
        Emulator.waitFor("knocked back", () -> hit.distanceTo(hero) >= near[k] + 9);
        Emulator.paint();
        // keep swinging: the first death gives 120 exp, money and heal orbs; the second a level
        int money = GameData.money;
        GameMain.getInstance().keyPressed(Emulator.FIRE);
        Emulator.waitFor("a death", () -> GameData.exp > 0 || GameData.level > 1);
        int orbs = 0;
        for (int i = 0; i < Effects.getInstance().count; i++) {
            orbs += (Byte) Emulator.get(Effects.getInstance().pool[Effects.getInstance().order[i]], "mode") == 4 ? 1 : 0;
        }
        assertTrue("heal orbs", orbs > 0);
        assertTrue("money dropped", GameData.money >= money + 10);
        Emulator.waitFor("a level", () -> GameData.level == 2);
        GameMain.getInstance().keyReleased(Emulator.FIRE);
        assertEquals(200, hero.getStat((byte) 7));
        Emulator.paint();
        // a skill key: energy and a cooldown
        Emulator.waitFor("full energy", () -> GameData.energy == GameData.maxEnergy);
        Emulator.press('1');
        assertTrue(GameData.energy < GameData.maxEnergy);
        assertTrue(GameData.inventory[0][2] > 0);
        // the boss zone (28,24): the fight starts, with the boss panel; keys 7 and 9 work, 1 does not
        hero.setPosition(400, 400);
        Emulator.walk(Emulator.RIGHT, "the boss zone", () -> BattleScene.inBoss);
        assertTrue(BattleScene.introFrames > 0);
        Emulator.paint();
        Emulator.waitFor("full energy", () -> GameData.energy == GameData.maxEnergy);
        Emulator.press('7');
        assertTrue(GameData.inventory[2][2] > 0);
        Emulator.press('9');
        assertTrue(GameData.inventory[3][2] > 0);
        Emulator.waitFor("cooled down", () -> GameData.inventory[0][2] == 0);
        GameMain.getInstance().keyPressed('1');
        Emulator.frames(3);
        GameMain.getInstance().keyReleased('1');
        assertEquals(0, GameData.inventory[0][2]);
        Emulator.paint();
    }
}
