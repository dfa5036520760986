/*
 * Drives each of the three script interpreters through small hand-built byte scripts and checks
 * what they leave in the shared flag array GameDataLoader.flags and on the hero. One new game is
 * started before all tests, so every test shares one hero and one flag array. Each test therefore
 * writes only flags 100-106 and sets what it reads before each case. MapScript is one shared
 * instance whose private script field is replaced through Emulator.set before it runs.
 * ActionScript's script is set on the class rather than on a runner.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Control flow of the three interpreters on small scripts of their own: AiScript (unit AI),
 * MapScript (map scripts) and ActionScript (actions). Flags 100-106 are free in the level data.
 */
public class InterpreterTest {

    @BeforeClass
    public static void quietGame() {
        // Starting a game first makes GameData.hero exist before any runner is built on it.
        Emulator.newGame();
        Emulator.quiet();
    }

    /**
     * Each int is cast to a byte, which keeps the low 8 bits, so an operand such as -1 arrives as
     * the signed byte -1.
     */
    private static byte[][] rows(int[]... rows) {
        byte[][] script = new byte[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            script[r] = new byte[rows[r].length];
            for (int i = 0; i < rows[r].length; i++) {
                script[r][i] = (byte) rows[r][i];
            }
        }
        return script;
    }

    /**
     * The flags are signed bytes, so the assertions compare them as small ints.
     */
    private static byte flag(int n) {
        return GameDataLoader.flags[n];
    }

    @Test
    public void unitScriptLoopsOnAConditionThenWaits() {
        // Traced: label 0 sets timer 0 to 2. At label 1 the timer drops to 1 and flag 100 becomes
        // 1, and since the timer is still above 0 control jumps back. Then the timer drops to 0,
        // flag 100 becomes 2, and control falls through to the wait.
        AiScript runner = new AiScript(GameData.hero, rows(
                new int[]{23, 0},                       // label 0
                new int[]{40, 0, 0, 0, 2},              // timer 0 = 2
                new int[]{23, 1},                       // label 1
                new int[]{40, 0, -1, 0, 1},             // timer 0 -= 1
                new int[]{36, 0, 100, 1, 1},            // flag 100 += 1
                new int[]{24, 9, 1, 0, 0, 0, 0, 1},     // timer 0 > 0: to label 1
                new int[]{28, 0, 3},                    // wait 3 frames
                new int[]{36, 0, 101, 0, 7},            // flag 101 = 7
                new int[]{32}));                        // end
        // Label 9 is not in the script, so the following update has nothing to run and returns
        // false.
        runner.runLabel((byte) 9);
        assertFalse("no such label", runner.update());
        runner.runLabel((byte) 0);
        // The first update runs the whole loop and stops at the wait, so flag 100 is already 2
        // there. This update and the next two return true while waiting, and flag 101 stays 0
        // through all three.
        for (int frame = 0; frame < 3; frame++) {
            assertTrue(runner.update());
            assertEquals("looped twice", 2, flag(100));
            assertEquals(0, flag(101));
        }
        // The fourth update passes the wait, writes 7 into flag 101, reaches the end op and
        // reports that the script is done.
        assertFalse(runner.update());
        assertEquals(7, flag(101));
    }

    @Test
    public void mapScriptBranchesOnFlags() {
        MapScript runner = MapScript.getInstance();
        Emulator.set(runner, "script", rows(
                new int[]{24, 1},                       // label 1
                new int[]{29, 1, 1, 0, 102, 0},         // if flag 102 == 0
                new int[]{26, 0, 103, 0, 1},            //   flag 103 = 1
                new int[]{30, 1},                       // else
                new int[]{26, 0, 103, 0, 2},            //   flag 103 = 2
                new int[]{31, 1},                       // end if
                new int[]{32, 2, 0, 102},               // switch flag 102
                new int[]{33, 2, 0},                    // case 0
                new int[]{26, 0, 104, 0, 10},
                new int[]{34, 2},                       //   break
                new int[]{33, 2, 1},                    // case 1
                new int[]{26, 0, 104, 0, 11},
                new int[]{34, 2},
                new int[]{36, 2},                       // default
                new int[]{26, 0, 104, 0, 12},
                new int[]{35, 2},                       // end switch
                new int[]{25, 3, 0},                    // jump forward to label 3
                new int[]{26, 0, 104, 0, 13},           //   (skipped)
                new int[]{24, 3},
                new int[]{12}));
        // Each case is {flag 102, expected flag 103, expected flag 104}. 0 takes the if branch and
        // case 0; 1 takes the else and case 1; 5 takes the else and the default. The forward jump
        // skips the write of 13, so flag 104 keeps the switch's value.
        int[][] cases = {{0, 1, 10}, {1, 2, 11}, {5, 2, 12}};
        for (int[] c : cases) {
            GameDataLoader.flags[102] = (byte) c[0];
            // No op in this script waits, so one update after restarting at label 1 runs through
            // to the end op.
            runner.jumpToLabel(1);
            runner.update();
            assertEquals("if/else on " + c[0], c[1], flag(103));
            assertEquals("switch on " + c[0], c[2], flag(104));
        }
    }

    @Test
    public void mapScriptYesNoBoxStoresTheAnswer() {
        MapScript runner = MapScript.getInstance();
        Emulator.set(runner, "script", rows(
                new int[]{24, 5},
                new int[]{8, 0, 0, 106, 0, 0},          // yes/no box of strings 0-2, answer into flag 106
                new int[]{12}));
        // Each case is {key on the second update, expected answer}. The flag is set to 5 before
        // each case, so a leftover 0 or 1 cannot pass by accident.
        int[][] cases = {{16, 1}, {4, 0}};              // FIRE on yes; DOWN to no, then FIRE
        for (int[] c : cases) {
            GameDataLoader.flags[106] = 5;
            runner.jumpToLabel(5);
            // The first update opens the box and the second applies the case's key. The third
            // holds FIRE, which confirms "no" after DOWN.
            runner.update();
            GameMain.keyState = c[0];
            runner.update();
            GameMain.keyState = 16;
            runner.update();
            assertEquals("answer key " + c[0], c[1], flag(106));
        }
    }

    /** Counts the map script's updates until flag 105 reaches the value. */
    private static int updatesUntil(MapScript runner, int value) {
        // The cap of 50 makes a script that never reaches the value fail the assertion instead of
        // looping forever.
        int updates = 0;
        while (flag(105) != value && updates < 50) {
            runner.update();
            updates++;
        }
        return updates;
    }

    @Test
    public void mapScriptWaitsAndParallelBlocks() {
        MapScript runner = MapScript.getInstance();
        byte[][] script = rows(
                new int[]{24, 4},
                new int[]{9, 0},                        // parallel block:
                new int[]{11, 0, 2},                    //   wait 2 frames
                new int[]{11, 0, 4},                    //   wait 4 frames
                new int[]{9, 1},                        // end: the main line waits for the block
                new int[]{26, 0, 105, 1, 1},            // flag 105 += 1
                new int[]{11, 0, 3},                    // wait 3 frames
                new int[]{26, 0, 105, 1, 1},
                new int[]{12});
        Emulator.set(runner, "script", script);
        GameDataLoader.flags[105] = 0;
        runner.jumpToLabel(4);
        // With end mode 1 the first increment comes only after the parallel block is over: six
        // updates. The three-frame wait then puts the second increment three updates later.
        assertEquals("the longest wait, then the block ends", 6, updatesUntil(runner, 1));
        assertEquals(3, updatesUntil(runner, 2));
        // end mode 2: the main line runs on beside the block
        script[4][1] = 2;
        GameDataLoader.flags[105] = 0;
        runner.jumpToLabel(4);
        assertEquals(1, updatesUntil(runner, 1));
    }

    @Test
    public void actionSwitchesOnTheSkillLevel() {
        ActionScript runner = new ActionScript(GameData.hero);
        Emulator.set(ActionScript.class, "script", rows(
                new int[]{20, 0, 7},                    // label 7
                new int[]{34, 0},                       // switch on skill 0's level
                new int[]{35, 1},                       // case 1: effect 7 at power 11
                new int[]{32, 7, 100, 0, 11, 0, 50},
                new int[]{36},                          //   to the end
                new int[]{35, 2},                       // case 2: power 22
                new int[]{32, 7, 100, 0, 22, 0, 50},
                new int[]{36},
                new int[]{38},                          // default: power 99
                new int[]{32, 7, 100, 0, 99, 0, 50},
                new int[]{37},                          // end
                new int[]{23, 2},                       // wait 2 frames
                new int[]{31}));
        // Each case is {skill 0's level in itemLevels[0], expected power in the hero's effect 7}.
        // Level 2 matches case 2 and gives 22; level 5 matches no case and falls to the default,
        // which gives 99.
        int[][] cases = {{2, 22}, {5, 99}};
        for (int[] c : cases) {
            GameData.itemLevels[0] = (byte) c[0];
            runner.jumpToLabel(7);
            // The first run applies the effect and stops at the two-frame wait. The second run is
            // still waiting, and the third finishes the script.
            runner.run();
            assertEquals(c[1], GameData.hero.effects[7][1]);
            runner.run();
            assertFalse("waiting", runner.finished);
            runner.run();
            assertTrue(runner.finished);
        }
    }
}
