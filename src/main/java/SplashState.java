/**
 * Runs the startup sequence as a state machine on the static state, which draw and advanceFrame
 * both switch on. States -1, 0 and 1 each show logo images while timer climbs by 40 per
 * advanceFrame up to 2000, which is 50 frames. State 2 asks whether to play music and sets
 * BgmPlayer. State 3 blinks a prompt over pressKeyImage and moves to TitleScene on any key. tick
 * loads the images, choosing which logos to load from the state that setState gave, and step drops
 * the logos again.
 */
public final class SplashState implements Animatable {

    private static SplashState instance;

    /**
     * Runs from -1 to 3; draw and advanceFrame do nothing for any other value.
     */
    private static int state;

    public static javax.microedition.lcdui.Image pressKeyImage;

    public static void setState(int pState) {
        state = pState;
    }

    public static SplashState getInstance() {
        if (instance == null) {
            instance = new SplashState();
        }
        return instance;
    }

    private javax.microedition.lcdui.Image logoA;

    private javax.microedition.lcdui.Image logoB;

    private javax.microedition.lcdui.Image logo;

    private javax.microedition.lcdui.Image copyright;

    /**
     * Counts up to 2000 in states -1 to 1, and in state 3 cycles 0 to 31 to drive the blink; each
     * state change resets it.
     */
    private int timer = 0;

    private SplashState() {
    }

    @Override
    public final void draw(javax.microedition.lcdui.Graphics g) {
        switch (state) {
            case -1:
                // Every state fills the full 320 by 240 screen before drawing.
                UiRenderer.fillColorRect(g, 0xFFFFFF, 0, 0, 320, 240);
                UiRenderer.drawImageCentered(g, logoA, 0, 160, 120, 3);
                return;
            case 0:
                UiRenderer.fillColorRect(g, ShopMenu.logoBackground, 0, 0, 320, 240);
                UiRenderer.drawImageCentered(g, logoB, 0, 160, 120, 3);
                return;
            case 1:
                UiRenderer.fillColorRect(g, 0, 0, 0, 320, 240);
                UiRenderer.drawImageCentered(g, logo, 0, 160, 120, 3);
                // Anchored at the bottom centre, so it sits against the lower edge.
                UiRenderer.drawImageCentered(g, copyright, 0, 160, 240, 33);
                return;
            case 2:
                UiRenderer.fillColorRect(g, 0, 0, 0, 320, 240);
                UiRenderer.drawColoredText(g, "是否开启音乐", 160, 120,
                        65, 0xFADA89);
                UiRenderer.drawConfirmButtons(g);
                // Raised by one font height so the hint clears the bottom edge.
                g.drawString("默认否", 160, 234 - ColorCodes.fontHeight, 17);
                return;
            case 3:
                UiRenderer.fillColorRect(g, 0, 0, 0, 320, 240);
                UiRenderer.drawImageCentered(g, pressKeyImage, 0, 160, 120, 3);
                // Blink the prompt; the clipped redraw darkens its lower part
                if ((timer >> 4) % 2 == 0) {
                    UiRenderer.drawOutlinedText(g, "-按任意键继续-", 160, 236, 65, 0xFF0000, 0xFFFFFF);
                    g.setClip(0, 240 - ColorCodes.halfHeight - 4, 320, ColorCodes.halfHeight + 4);
                    UiRenderer.drawColoredText(g, "-按任意键继续-", 160, 236, 65, 0);
                    // Restores the full-screen clip so later drawing is not cut to the band.
                    g.setClip(0, 0, 320, 240);
                }
                return;
        }
    }

    @Override
    public final void step() {
        // Drops only the logo images; pressKeyImage is static and stays loaded for state 3.
        logoA = null;
        logoB = null;
        logo = null;
        copyright = null;
    }

    @Override
    public final void advanceFrame() {
        switch (state) {
            case -1:
                timer += 40;
                if (timer >= 2000) {
                    timer = 0;
                    logoA = null;
                    state++;
                }
                break;
            case 0:
                timer += 40;
                if (timer >= 2000) {
                    timer = 0;
                    logoB = null;
                    state++;
                }
                break;
            case 1:
                timer += 40;
                if (timer >= 2000) {
                    timer = 0;
                    state++;
                    logo = null;
                    copyright = null;
                }
                break;
            case 2:
                // One key turns music on with playState 2 and the other turns it off with
                // playState 0; both start track 1 and move to state 3.
                if (GameMain.consumeKey(4096)) {
                    BgmPlayer.playState = 2;
                    BgmPlayer.play((byte) 1);
                    state = 3;
                    return;
                }
                if (GameMain.consumeKey(8208)) {
                    BgmPlayer.playState = 0;
                    BgmPlayer.play((byte) 1);
                    state = 3;
                }
                break;
            case 3:
                timer = ++timer > 31 ? 0 : timer;
                if (GameMain.keyState != 0) {
                    // Clearing keyState keeps this press from reaching the title scene.
                    GameMain.keyState = 0;
                    GameMain.getInstance().setNextScene(TitleScene.createScene());
                }
                break;
        }
    }

    @Override
    public final void tick() {
        if (state < 0) {
            logoA = ByteUtils.loadImage("/l/l0");
        }
        if (state <= 0) {
            logoB = ByteUtils.loadImage("/l/l1");
        }
        logo = ByteUtils.loadImage("/l/l");
        copyright = ByteUtils.loadImage("/l/c");
        pressKeyImage = ByteUtils.loadImage("/l/cv");
    }

}
