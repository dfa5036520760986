/*
 * Provides the game's full-screen canvas and the loop thread that drives scene updates, key input
 * and drawing. Key events set or clear bits in the static keyState, and game code reads them with
 * isKeyHeld or consumeKey, the latter clearing a bit so a press acts once. Each loop pass swaps in
 * a pending scene, advances the current one, repaints, then sleeps to about 40 ms per frame.
 * Painting draws the scene, then a transition overlay of black squares in a grid, a pause screen
 * or a hint bar. Losing visibility pauses the game and its music until a key is pressed.
 */
import com.PayCanvas;
import com.SmsPay;

public final class GameMain extends javax.microedition.lcdui.Canvas implements SmsPay, Runnable {

    /**
     * Target frame length in milliseconds, 25 frames per second.
     */
    private static final int FRAME_INTERVAL = 40;
    private static final int EFFECT_STEP = 2;

    private static GameMain instance;

    private Animatable currentScene;
    private Animatable nextScene;
    PayCanvas payCanvas;

    private boolean running = true;
    public boolean effectActive = false;
    /**
     * Transition state: [0] cell size, [1] row count, [2] direction (1 or -1), [3] pattern 0 to 7,
     * [4] progress.
     */
    private int[] effectParams = new int[5];
    public boolean reverseEffect = false;

    /**
     * Bit set of held keys as produced by keyToMask.
     */
    public static int keyState;
    public static int frameCount;
    /**
     * Set by the visibility callbacks and read by the loop; volatile makes those writes visible to
     * the loop thread.
     */
    private static volatile boolean hidden = false;
    private static boolean paused = false;
    private static boolean noFrameDelay = false;
    private static boolean showHint = false;
    private byte holdTimer;
    private long frameTimeSum;

    public static void setNoFrameDelay(boolean v) { noFrameDelay = v; }
    public static boolean isKeyHeld(int key) { return (keyState & key) != 0; }
    /**
     * Returns whether the bit was set and clears it, so a second call in the same frame returns
     * false.
     */
    public static boolean consumeKey(int key) { if (isKeyHeld(key)) { keyState &= ~key; return true; } return false; }

    // Raw codes of the listed keys pass through, all others go through the game action lookup.
    private int mapKeyCode(int keyCode) {
        return (keyCode != -6 && keyCode != -7 && keyCode != 109 && keyCode != 116 && keyCode != 102
            && keyCode != 103 && keyCode != 104 && keyCode != 98 && keyCode != 110 && keyCode != 114
            && keyCode != 121 && keyCode != 118 && keyCode != 117 && keyCode != 49 && keyCode != 50
            && keyCode != 51 && keyCode != 52 && keyCode != 53 && keyCode != 54 && keyCode != 55
            && keyCode != 56 && keyCode != 57 && keyCode != 58 && keyCode != 59 && keyCode != 42 && keyCode != 48) ? getGameAction(keyCode) : keyCode;
    }

    // Maps a key code to its bit in keyState.
    private static int keyToMask(int keyCode) {
        // Cases 1, 2, 5, 6 and 8 are the MIDP game actions up, left, right, down and fire, which
        // mapKeyCode yields for unlisted keys; raw codes map to the same bits.
        switch (keyCode) {
            case -7: return 8192;
            case -6: return 4096;
            case 1: case 50: case 116: return 8;
            case 2: case 52: case 102: return 2;
            case 5: case 54: case 104: return 1;
            case 6: case 56: case 98: return 4;
            case 8: case 53: case 103: return 16;
            case 42: case 117: return 1024;
            case 48: case 109: return 512;
            case 49: case 114: return 32;
            case 51: case 121: return 64;
            case 55: case 118: return 128;
            case 57: case 110: return 256;
        }
        // A code of 7 is not matched above and reaches this check, mapping to 8192; unknown codes
        // give 0 and set no bit.
        if (Math.abs(keyCode) == Math.abs(-6)) return 4096;
        if (Math.abs(keyCode) == Math.abs(-7)) return 8192;
        return 0;
    }

    /**
     * The first call builds the canvas, the payment canvas and the splash scene, ticking it once,
     * and loads the shop and save flags; later calls just return it.
     */
    public static GameMain getInstance() {
        if (instance == null) {
            instance = new GameMain();
            ShopMenu.loadConfig();
            instance.payCanvas = new PayCanvas(Midlet.instance, instance, "50", ShopMenu.separator, "01", "smz_s1", 320, 240, false, true);
            instance.currentScene = SplashState.getInstance();
            instance.currentScene.tick();
            ShopMenu.isBillingAvailable();
            GameDataLoader.loadSaveFlag();
        }
        return instance;
    }

    private GameMain() {
        setFullScreenMode(true);
    }

    /**
     * Example: cell size 40 gives 239 / 40 + 1 = 6 rows, so 8 × 6 cells of 40 px cover 320 × 240.
     * Direction -1 sets reverseEffect, which keeps the overlay drawn after the effect finishes.
     */
    public final void initEffect(int direction) {
        effectParams[0] = 40;
        effectParams[1] = 239 / effectParams[0] + 1;
        effectParams[2] = direction;
        effectParams[3] = ByteUtils.randomInRange(0, 7);
        effectParams[4] = 0;
        effectActive = true;
        if (effectParams[2] == -1) reverseEffect = true;
        else reverseEffect = false;
    }

    /**
     * Clearing keys stops a press from carrying into the incoming scene.
     */
    public final void setNextScene(Animatable scene) { nextScene = scene; keyState = 0; }

    /**
     * Per MIDP, a true result from platformRequest means the MIDlet must exit first, so the loop
     * is stopped; otherwise the app is destroyed directly.
     */
    public final void handleCommand(String cmd) {
        try {
            if (Midlet.instance.platformRequest(cmd)) stop();
            else { Midlet.instance.destroyApp(true); hideNotify(); }
        } catch (Exception e) {}
    }

    /**
     * Ending the loop makes run destroy the app once the current pass finishes.
     */
    public final void stop() { BgmPlayer.pause(); running = false; }

    @Override
    protected final void paint(javax.microedition.lcdui.Graphics g) {
        g.setFont(ColorCodes.font);
        // While paused, the scene is not drawn; the pause text appears only if the loop is still
        // running.
        if (paused) {
            if (running) {
                UiRenderer.fillColorRect(g, 0, 0, 0, 320, 240);
                UiRenderer.drawColoredText(g, "\u6e38\u620f\u6682\u505c", 160, 120 - ColorCodes.fontHeight, 17, 16777215);
                UiRenderer.drawColoredText(g, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 160, 120, 17, 16777215);
            }
        } else {
            currentScene.draw(g);
            if (effectActive || reverseEffect) {
                // Transition: a grid of black squares that grow or shrink in one of eight patterns.
                g.setClip(0, 0, 320, 240);
                g.setColor(0);
                // Direction 1 starts each cell at full size and shrinks it; -1 starts at 0 and
                // grows it.
                int maxSize = 0;
                for (int x = 0; x < 8; x++) {
                    for (int y = 0; y < effectParams[1]; y++) {
                        switch (effectParams[2]) {
                            case -1: maxSize = 0; break;
                            case 1: maxSize = effectParams[0]; break;
                        }
                        final int pattern = effectParams[3];
                        switch (pattern) {
                            case 0:
                                // Each pattern gives the cell a rank (row, column or diagonal),
                                // offset by progress and clamped to 0 to 40. Example: pattern 0,
                                // direction 1, progress 20: row 0 gets 40 + 0 - 20 = 20 px, row 5
                                // gets 25.
                                maxSize += (y - effectParams[4]) * effectParams[2];
                                if (maxSize < 0) maxSize = 0; else if (maxSize > effectParams[0]) maxSize = effectParams[0];
                                break;
                            case 1:
                                maxSize += (effectParams[1] - y - effectParams[4]) * effectParams[2];
                                if (maxSize < 0) maxSize = 0; else if (maxSize > effectParams[0]) maxSize = effectParams[0];
                                break;
                            case 2:
                                maxSize += (x - effectParams[4]) * effectParams[2];
                                if (maxSize < 0) maxSize = 0; else if (maxSize > effectParams[0]) maxSize = effectParams[0];
                                break;
                            case 3:
                                maxSize += (8 - x - effectParams[4]) * effectParams[2];
                                if (maxSize < 0) maxSize = 0; else if (maxSize > effectParams[0]) maxSize = effectParams[0];
                                break;
                            case 4:
                                maxSize += ((x + y >> 1) - effectParams[4]) * effectParams[2];
                                if (maxSize < 0) maxSize = 0; else if (maxSize > effectParams[0]) maxSize = effectParams[0];
                                break;
                            case 5:
                                maxSize += ((8 - x + y >> 1) - effectParams[4]) * effectParams[2];
                                if (maxSize < 0) maxSize = 0; else if (maxSize > effectParams[0]) maxSize = effectParams[0];
                                break;
                            case 6:
                                maxSize += ((effectParams[1] + x - y >> 1) - effectParams[4]) * effectParams[2];
                                if (maxSize < 0) maxSize = 0; else if (maxSize > effectParams[0]) maxSize = effectParams[0];
                                break;
                            case 7:
                                maxSize += ((8 - x + effectParams[1] - y >> 1) - effectParams[4]) * effectParams[2];
                                if (maxSize < 0) maxSize = 0; else if (maxSize > effectParams[0]) maxSize = effectParams[0];
                                break;
                        }
                        // Subtracting half the spare space keeps each square centred in its 40 px
                        // cell.
                        g.fillRect(effectParams[0] * x + (effectParams[0] - maxSize >> 1),
                                effectParams[0] * y + (effectParams[0] - maxSize >> 1), maxSize, maxSize);
                    }
                }
                // Progress rises 2 per paint, so the effect flag clears after 21 paints, when it
                // exceeds 40.
                effectParams[4] += EFFECT_STEP;
                if (effectParams[4] > 40) effectActive = false;
                // Widens the clip again so later drawing is not confined to the screen rectangle.
                g.setClip(0, 0, 30000, 30000);
            }
        }
        if (showHint) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 30);
            g.setColor(16777215);
            g.drawString("\u8bf7\u53cc\u51fb\u5de6\u4e0b\u89d2\u6309\u952e\u5207\u6362\u81f3\u6570\u5b57\u952e\u76d8", 160, 0, 17);
        }
    }

    /**
     * Also restarts the frame-time total.
     */
    public final void collectGarbage() { System.gc(); frameTimeSum = 0L; }

    @Override
    public final void paintOverlay(javax.microedition.lcdui.Graphics g) {}

    @Override
    protected final void hideNotify() {
        if (running) {
            if (!ShopMenu.busy) { hidden = true; paused = true; }
            BgmPlayer.pause();
            keyState = 0;
        }
    }

    @Override
    protected final void showNotify() { hidden = false; keyState = 0; }

    // Keeps bit 0x4000 set for a few frames after the fire key is released.
    public final void updateKeyHold() {
        // Releasing fire starts a four-frame countdown during which 16384 stays set, then the bit
        // is cleared.
        if (isKeyHeld(16)) holdTimer = 4;
        else if (holdTimer > 0) { keyState |= 16384; holdTimer--; }
        else keyState &= ~16384;
    }

    @Override
    public final void keyPressed(int keyCode) {
        // The hint shows only after a press of code 9312; any other key press hides it.
        showHint = keyCode == 9312;
        keyState |= keyToMask(mapKeyCode(keyCode));
    }

    @Override
    public final void keyReleased(int keyCode) { keyState &= ~keyToMask(mapKeyCode(keyCode)); }

    @Override
    public final void notifyResult(int result) {
        if (result == 1) ShopMenu.getInstance().confirmAction();
        else if (result == 0) {
            if (ShopMenu.getInstance().entryMode == 0) ShopMenu.getInstance().setState(0);
            else ShopMenu.getInstance().pendingReturn = true;
        }
        ShopMenu.busy = false;
        BgmPlayer.play(BgmPlayer.trackId);
    }

    @Override
    public final void run() {
        while (running) {
            // While hidden, the loop spins without updating, drawing or sleeping.
            if (hidden) continue;
            long frameStart = System.currentTimeMillis();
            update: {
                // While paused, wait for any key before updating the scene again.
                if (paused) { if (keyState == 0) break update; paused = false; MenuScreen.needsRedraw = true; BattleScene.requestRedraw(); BgmPlayer.play(BgmPlayer.trackId); keyState = 0; }
                frameCount++;
                // The outgoing scene's step runs before the incoming scene's tick.
                if (nextScene != null) {
                    if (currentScene != null) { currentScene.step(); currentScene = null; }
                    currentScene = nextScene; nextScene = null;
                    currentScene.tick();
                }
                currentScene.advanceFrame();
            }
            repaint();
            serviceRepaints();
            if (noFrameDelay) continue;
            long elapsed = System.currentTimeMillis() - frameStart;
            // Counts at least one frame interval per pass; a pass shorter than 40 ms sleeps the
            // remainder.
            frameTimeSum += (elapsed > FRAME_INTERVAL ? elapsed : FRAME_INTERVAL);
            if (elapsed < FRAME_INTERVAL) try { Thread.sleep(FRAME_INTERVAL - elapsed); } catch (Exception e) {}
        }
        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }

}
