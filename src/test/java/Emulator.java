import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet Midlet in MicroEmulator's headless host (record stores in memory,
 * the game's classes on the test class path) and drives it the way a player does, with key codes.
 * Each test class runs in its own JVM (see the surefire settings in pom.xml).
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LS = -6, RS = -7;

    private Emulator() {
    }

    /** Starts the MIDlet, with no frame delay, and waits for its first scene. */
    static void start() {
        GameMain.setNoFrameDelay(true);
        Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "320", "240", "Midlet"});
        waitFor("the splash", () -> scene() == SplashState.getInstance());
    }

    /** Starts the game, answers the music question with yes and leaves the cover for the title. */
    static void toTitle() {
        start();
        waitFor("the music question", () -> (Integer) get(SplashState.class, "state") == 2);
        press(LS);
        press(FIRE);
        waitFor("the title", () -> scene() == TitleScene.getInstance());
    }

    /** From the title, starts a new game in the empty slot 0 and waits for play after the opening. */
    static void newGame() {
        toTitle();
        press(FIRE);
        press(FIRE);
        waitFor("the game scene", () -> scene() == BattleScene.getInstance());
        waitFor("the opening dialog", () -> BattleScene.state == 6 && BattleScene.dialogOpen);
        waitFor("play", () -> {
            press(FIRE);
            return BattleScene.state == 1;
        });
    }

    static Object scene() {
        return get(GameMain.getInstance(), "currentScene");
    }

    /** Presses a key, holds it until the game has taken it, and releases it. */
    static void press(int keyCode) {
        GameMain game = GameMain.getInstance();
        game.keyPressed(keyCode);
        long end = System.currentTimeMillis() + 3000;
        while (GameMain.keyState != 0 && System.currentTimeMillis() < end) {
            sleep(5);
        }
        game.keyReleased(keyCode);
        frames(2);
    }

    /** Holds a key for the given number of frames. */
    static void hold(int keyCode, int frameCount) {
        GameMain game = GameMain.getInstance();
        game.keyPressed(keyCode);
        frames(frameCount);
        game.keyReleased(keyCode);
        frames(2);
    }

    /** Holds a key until the condition holds, e.g. the hero walks until it reaches a place. */
    static void walk(int keyCode, String what, Condition until) {
        GameMain.getInstance().keyPressed(keyCode);
        waitFor(what, until);
        GameMain.getInstance().keyReleased(keyCode);
        frames(2);
    }

    /** Waits until the game loop has run the given number of frames. */
    static void frames(int n) {
        int target = GameMain.frameCount + n;
        waitFor(n + " frames", () -> GameMain.frameCount >= target);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c) {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(5);
        }
    }

    /** Paints the current frame into an image, as the canvas does. */
    static Image paint() {
        Image image = Image.createImage(320, 240);
        GameMain.getInstance().paint(image.getGraphics());
        return image;
    }

    static Object get(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a field, e.g. an interpreter's script, for a test's own case. */
    static void set(Object owner, String name, Object value) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** From play on level 1, places the hero before the door and walks through it to play on level 2. */
    static void toLevel2() {
        GameData.hero.setPosition(600, 128);
        GameMain.getInstance().keyPressed(RIGHT);
        waitFor("level 2", () -> GameDataLoader.currentLevel == 2);
        GameMain.getInstance().keyReleased(RIGHT);
        waitFor("play on level 2", () -> BattleScene.state == 1);
    }

    /** From the tab bar, moves right to the next tab and opens it. */
    static void openNextTab(int screen) {
        press(RIGHT);
        paint();
        press(FIRE);
        assertEquals(screen, MenuScreen.getInstance().screenMode);
        paint();
    }

    /** Closes the notice the last action showed. */
    static void closeNotice() {
        assertTrue("a notice", BattleScene.dialogOpen);
        paint();
        press(FIRE);
    }

    /** Presses a key on the shown purchase canvas (GameMain.payCanvas) as the display would; waits until it took it. */
    static void payKey(int keyCode) {
        Object pay = GameMain.getInstance().payCanvas;
        waitFor("the purchase canvas", () -> pay == javax.microedition.lcdui.Display.getDisplay(Midlet.instance).getCurrent());
        try {
            java.lang.reflect.Method m = pay.getClass().getDeclaredMethod("keyPressed", int.class);
            m.setAccessible(true);
            m.invoke(pay, keyCode);
            m = pay.getClass().getDeclaredMethod("keyReleased", int.class);
            m.setAccessible(true);
            m.invoke(pay, keyCode);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        waitFor("the purchase canvas to take the key", () -> (Integer) get(pay, "pendingCmd") == 100);
    }

    /** Hides the canvas as the host does: the loop stops updating, so a test may drive the state itself. */
    static void quiet() {
        GameMain.getInstance().hideNotify();
        sleep(100);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
