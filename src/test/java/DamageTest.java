import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Damage and status effects: ActionScript's hit, status and stun opcodes and Creature's effect rules. */
public class DamageTest {

    private static Hero hero;
    private static Creature foe;

    @BeforeClass
    public static void quietGame() {
        Emulator.newGame();
        Emulator.quiet();
        hero = GameData.hero;
        for (int i = 0; foe == null; i++) {
            if (BattleScene.enemies[i].entityType == 7) {
                foe = BattleScene.enemies[i];
                BattleScene.visibleEnemyIndices[0] = (short) i;
            }
        }
        BattleScene.visibleEnemyCount = 1;
    }

    /** A foe next to the hero, healthy, with no effects, and a hero whose hits roll no status. */
    @Before
    public void standOff() {
        foe.setPosition(hero.posX + 30, hero.posY);
        foe.clearEffects();
        foe.stats[7] = 1000;
        foe.hp = 1000;
        for (int stat = 3; stat <= 6; stat++) {
            hero.stats[stat] = 0;
        }
    }

    /** Runs one ActionScript action, label 9, with the hero as its host. */
    private static void act(int... row) {
        ActionScript runner = new ActionScript(hero);
        byte[] op = new byte[row.length];
        for (int i = 0; i < row.length; i++) {
            op[i] = (byte) row[i];
        }
        Emulator.set(ActionScript.class, "script", new byte[][]{{20, 0, 9}, op, {31}});
        runner.jumpToLabel(9);
        runner.run();
        assertTrue("the action ran to its end", runner.finished);
    }

    private static void hit() {
        // op 25: any target in reach (1), physical (0), full damage, effect shown 20 frames
        act(25, 1, 0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 20);
    }

    @Test
    public void physicalHitIsDodgedOrCriticalWhereTheRollIsCertain() {
        foe.stats[1] = 100;
        foe.stats[10] = 0;
        hit();
        assertEquals("dodged", 1000, foe.hp);
        foe.stats[1] = 0;
        hero.stats[2] = 100;
        int attack = hero.getStat((byte) 8);
        int defence = foe.getStat((byte) 11);
        int base = attack - defence * attack / (700 - foe.kind + defence);
        hit();
        int loss = 1000 - foe.hp;
        assertTrue("critical " + loss + " from " + base, loss >= base * 85 / 50 && loss <= base * 115 / 50);
    }

    @Test
    public void effectsChangeStatsRunOutAndPoisonTicks() {
        int dodge = foe.getStat((byte) 1);
        int attack = foe.getStat((byte) 8);
        foe.addEffect(7, 5, 2);
        foe.addEffect(13, 150, 2);
        foe.addEffect(14, 200, 5);
        assertEquals(dodge + 5, foe.getStat((byte) 1));
        assertEquals(1500, foe.getStat((byte) 7));
        assertEquals(attack * 2, foe.getStat((byte) 8));
        foe.tickEffects();
        foe.tickEffects();
        assertEquals(dodge, foe.getStat((byte) 1));
        assertEquals("power cleared", 0, foe.effects[7][1]);
        assertEquals(1000, foe.getStat((byte) 7));
        assertEquals(attack * 2, foe.getStat((byte) 8));
        // a stun is not cut short by a shorter one
        foe.addEffect(1, 0, 20);
        foe.addEffect(1, 0, 5);
        assertEquals(20, foe.effects[1][0]);
        // poison (resisted at random, so applied until it takes) hits once its counter reaches 1 mod 25
        for (int i = 0; i < 100 && foe.effects[3][0] == 0; i++) {
            foe.addEffect(3, 7, 2);
        }
        foe.tickEffects();
        assertEquals(993, foe.hp);
        foe.tickEffects();
        assertEquals(993, foe.hp);
    }

    @Test
    public void aChargingBossProbingForASidestepKillsNoFoe() {
        // the boss (type 8), charging (flipped, render mode 1), is pushed up against the room's top
        // wall; the foe (type 7) 28 px to its right is out of its reach there, not from the probed spots
        Animated boss = null;
        for (short i = 0; i < BattleScene.unitCount; i++) {
            if (BattleScene.units[i].entityType == 8) {
                boss = (Animated) BattleScene.units[i];
            } else if (BattleScene.units[i] == foe) {
                BattleScene.getInstance().visibleUnitIndices[0] = i;
            }
        }
        BattleScene.visibleUnitCount = 1;
        boss.flipped = true;
        boss.renderMode = 1;
        boss.setPosition(100, 40);
        foe.setPosition(128, 32);
        boss.move(1, (byte) 0, 20);
        assertEquals("against the wall", 32, boss.posY);
        assertEquals("the foe lives", 1000, foe.hp);
    }

    @Test
    public void statusRowsAndStunSpareAnImmuneFoe() {
        // /d/bf.hy row 0: always, 75 ticks, poison at 5% of the damage
        for (int i = 0; i < 100 && foe.effects[3][0] == 0; i++) {
            foe.applySkillEffects(0, 40);
        }
        assertEquals(75, foe.effects[3][0]);
        assertEquals(2, foe.effects[3][1]);
        // op 30 mode 1: a certain stun for 30 ticks
        act(30, 1, 1, 100, 0, 0, 0, 30);
        assertEquals(30, foe.effects[1][0]);
        foe.clearEffects();
        foe.addEffect(2, 0, 50);
        foe.applySkillEffects(0, 40);
        act(30, 1, 1, 100, 0, 0, 0, 30);
        assertEquals(0, foe.effects[3][0]);
        assertEquals(0, foe.effects[1][0]);
    }
}
