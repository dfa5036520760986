/**
 * Title scene: the cover with the start, volume, help and exit entries, the two save slots, the
 * choice between a new game and the slot's save, and the confirm before a used slot is
 * overwritten.
 */
public final class TitleScene implements Animatable {

    /**
     * Created on first use by getInstance; every later call returns this same scene.
     */
    private static TitleScene instance;

    /**
     * Set when a game ends, so the title music starts again on entry.
     */
    public static boolean restartMusic;

    public static String[] helpLines;

    /**
     * Labels of the title entries (start, volume, help, exit); row 4 is the help page title.
     */
    public static short[][] titleGlyphs;

    /**
     * States: 1 menu, 2 save slots, 3 new game or continue, 4 overwrite confirm, 5 help, 6 volume.
     */
    private int state = 1;

    /**
     * Keys are taken only while set; cleared when a game is started.
     */
    public boolean active = true;

    private int selectedIndex;

    private int slot;

    private int choice;

    private int scroll;

    public static TitleScene getInstance() {
        if (instance == null) {
            instance = new TitleScene();
        }
        return instance;
    }

    public static Animatable createScene() {
        return getInstance();
    }

    /**
     * Direction of the closing transition of script op 17: it closes to black and stays black.
     */
    public static int closingDirection() {
        return -1;
    }

    private TitleScene() {
        short[][][] labels = MenuScreen.spriteIndex;
        // Reads MenuScreen.spriteIndex, so MenuScreen's sprite data must be loaded before the
        // first getInstance.
        titleGlyphs = new short[][]{labels[8][0], labels[7][2], labels[7][3], labels[7][4], labels[7][7]};
        helpLines = MenuScreen.getInstance().helpText;
    }

    /**
     * Any state change clears the selection, choice and scroll, so each screen opens at its first
     * entry.
     */
    public final void setState(int pState) {
        state = pState;
        selectedIndex = 0;
        choice = 0;
        scroll = 0;
    }

    @Override
    public final void draw(javax.microedition.lcdui.Graphics g) {
        MenuScreen menu = MenuScreen.getInstance();
        UiRenderer.fillColorRect(g, 0, 0, 0, 320, 240);
        UiRenderer.drawImageCentered(g, SplashState.pressKeyImage, 0, 160, 120, 3);
        switch (state) {
            case 1:
                for (int i = 0; i < 4; i++) {
                    // Rows are 36 pixels apart from y 80; the last entry, row 3, sits at y 188.
                    MenuScreen.sprites.drawAt(g, i == selectedIndex ? 36 : 35, 160, i * 36 + 80);
                    g.setColor(i == selectedIndex ? 16705972 : 10385735);
                    UiRenderer.drawGlyphs(g, titleGlyphs[i], 1, 160, i * 36 + 90, 2);
                }
                return;
            case 2:
                menu.drawOptionScreen(g, 0, slot);
                return;
            case 3:
                menu.drawOptionScreen(g, 0, slot);
                menu.drawOptionScreen(g, 1, choice);
                return;
            case 4:
                menu.drawOptionScreen(g, 0, slot);
                menu.drawOptionScreen(g, 2, choice);
                return;
            case 5:
                menu.drawHelpScreen(g, scroll);
                return;
            case 6:
                menu.drawVolumeScreen(g);
                return;
        }
    }

    @Override
    public final void advanceFrame() {
        if (!active) {
            return;
        }
        switch (state) {
            case 1:
                if (GameMain.consumeKey(8)) {
                    // Moving up from the first entry wraps to the last (0 to 3), and moving down
                    // wraps back.
                    selectedIndex = selectedIndex == 0 ? 3 : selectedIndex - 1;
                } else if (GameMain.consumeKey(4)) {
                    selectedIndex = selectedIndex == 3 ? 0 : selectedIndex + 1;
                } else if (GameMain.consumeKey(4112)) {
                    switch (selectedIndex) {
                        case 0:
                            slot = 0;
                            state = 2;
                            break;
                        case 1:
                            state = 6;
                            break;
                        case 2:
                            scroll = 0;
                            state = 5;
                            break;
                        case 3:
                            GameMain.getInstance().stop();
                            break;
                    }
                }
                break;
            case 2:
                if (GameMain.consumeKey(12)) {
                    // 12 is 8 | 4, the two keys that move the menu selection; either one flips
                    // between slots 0 and 1.
                    slot = 1 - slot;
                } else if (GameMain.consumeKey(4112)) {
                    // An empty slot starts a new game at once; a used one asks first.
                    if (GameDataLoader.saveData[slot][0] == 0) {
                        start(false);
                    } else {
                        choice = 0;
                        state = 3;
                    }
                } else if (GameMain.consumeKey(8192)) {
                    state = 1;
                }
                break;
            case 3:
                if (GameMain.consumeKey(12)) {
                    choice = 1 - choice;
                } else if (GameMain.consumeKey(4112)) {
                    if (choice == 0) {
                        // A new game on a used slot goes to the confirm with choice 1 preselected,
                        // so a stray confirm does not overwrite.
                        state = 4;
                        choice = 1;
                    } else {
                        start(true);
                    }
                } else if (GameMain.consumeKey(8192)) {
                    state = 2;
                }
                break;
            case 4:
                if (GameMain.consumeKey(12)) {
                    choice = 1 - choice;
                } else if (GameMain.consumeKey(4112)) {
                    // Only choice 0 overwrites; choice 1 or back returns to the new-or-continue
                    // choice.
                    if (choice == 0) {
                        start(false);
                    } else {
                        state = 3;
                        choice = 0;
                    }
                } else if (GameMain.consumeKey(8192)) {
                    state = 3;
                    choice = 0;
                }
                break;
            case 5:
                // Five lines stay visible, so the last start line is length-5.
                if (GameMain.consumeKey(8)) {
                    scroll = scroll > 0 ? scroll - 1 : 0;
                } else if (GameMain.consumeKey(4)) {
                    // With 12 help lines, scroll stops at 7.
                    scroll = scroll < helpLines.length - 5 ? scroll + 1 : helpLines.length - 5;
                } else if (GameMain.consumeKey(8192)) {
                    state = 1;
                }
                break;
            case 6:
                // Volume keys are handled every frame while this screen is open; only the back key
                // leaves it.
                MenuScreen.adjustVolume();
                if (GameMain.consumeKey(8192)) {
                    state = 1;
                }
                break;
        }
    }

    /**
     * Starts the chosen slot: a new game from the start arguments, or the slot's save.
     */
    private void start(boolean load) {
        GameDataLoader.activeSlot = (byte) slot;
        if (load) {
            // Slot 0 loads "smz_1" and slot 1 loads "smz_2".
            GameDataLoader.getInstance().loadSaveFile(slot == 0 ? "smz_1" : "smz_2");
        } else {
            GameDataLoader.getInstance().loadArgs();
            GameData.resetInstance();
        }
        // Keys are ignored from here until tick sets active again on the next entry.
        active = false;
        GameMain.getInstance().setNextScene(BattleScene.getInstance());
    }

    @Override
    public final void tick() {
        if (restartMusic) {
            restartMusic = false;
            // Music is paused before playing track 1, and only once per set of restartMusic.
            BgmPlayer.pause();
            BgmPlayer.play((byte) 1);
        }
        active = true;
        // The level save and level names are reloaded on every entry to the title.
        GameDataLoader.getInstance().loadSaveFile("smz_lv");
        GameDataLoader.getInstance().loadLevelNames();
    }

    @Override
    public final void step() {
        // The scene always reopens at the main menu.
        setState(1);
    }
}
