/**
 * Hero unit whose level selects both its frame table and its stats row. Each step counts effects
 * down. Every 25th frame it drains hp, outside boss fights, while alive and while effect 0 is not
 * running, then adds stat 0 to GameData's energy. loadLevelStats rebuilds the stats from the level
 * row, equipped items and strength table, then calls changeHp(0) so hp fits the new cap.
 * updateWeaponParts swaps sprite parts 2 and 3 when slot 1 changes, and onDeath moves BattleScene
 * to state 4 or 3.
 */
public final class Hero extends PartSprite {
    public AnimatedEntity target;
    
    public AnimatedEntity pendingTarget;
    
    /**
     * Row index into heroExtra and heroTable, so it has to be set before toFrame or loadLevelStats
     * use it.
     */
    public byte level = 0;
    
    public boolean spritesLoaded = false;

    /**
     * Code of the sprite now in part 2, with lastECode below doing the same for part 3; -1 makes
     * the first equipped weapon load unless its code is -1 too.
     */
    private byte lastWCode = -1;

    private byte lastECode = -1;

    /**
     * active must be nonzero for canAct.
     */
    public Hero() {
        active = 1;
    }

    @Override
    public final void drawScrolled(javax.microedition.lcdui.Graphics g) {
        // Draws the sprite parts first, then drawEffect over them.
        super.drawScrolled(g);

        drawEffect(g);
    }

    @Override
    public final void step() {
        tickEffects();

        if ((GameMain.frameCount % 25) == 0) {
            if (!BattleScene.inBoss && (hp > 0)) {
                // Integer division makes 90 / (GameData.level + 90) and 2000 / (stat 11 + 2000)
                // each 1 at 0 and 0 above it. The bracket is 8 only when both are 0 and 2
                // otherwise, so GameData.hero's hp of 1000 then loses 20.
                int damage = GameData.hero.hp
                        * (90 / (GameData.level + 90) * 6
                                * (2000 / (GameData.hero.getStat((byte) 11) + 2000)) + 2)
                        / 100;

                if (effects[0][0] <= 0) {
                    changeHp(-damage);
                }
            }

            // Energy is added on every 25th frame, whatever the hp or boss state.
            GameData.addEnergy(getStat((byte) 0));
        }
    }

    @Override
    public final void onAct() {
        // Reached when a type 5 effect lands through addEffect; it calls GameData's finishMove.
        GameData.getInstance().finishMove();
    }

    @Override
    public final int toFrame(int index) {
        // Each level row of heroExtra holds (base frame, group size) pairs per action index: index
        // 2 reads columns 4 and 5, and adjustByDirection adds the facing offset. Negative indices
        // pass through unchanged.
        if (index >= 0) {
            index = adjustByDirection(GameDataLoader.heroExtra[level][index << 1],
                    GameDataLoader.heroExtra[level][(index << 1) + 1]);
        }

        return index;
    }

    /**
     * The last codes are cached so the parts are reloaded only when the equipped item in slot 1
     * changes.
     */
    public final void updateWeaponParts() {
        // A zero kind in slot 1 means nothing is equipped, and the current parts stay. Otherwise
        // the weapon row gives the codes that name the w and e sprites.
        if (GameData.itemSlots[1][0] != 0) {
            if (MapData.weapons[GameData.itemSlots[1][1]][0] != lastWCode) {
                lastWCode = MapData.weapons[GameData.itemSlots[1][1]][0];

                setPart(2, Sprite.load("w" + lastWCode));
            }

            if (MapData.weapons[GameData.itemSlots[1][1]][1] != lastECode) {
                lastECode = MapData.weapons[GameData.itemSlots[1][1]][1];

                setPart(3, Sprite.load("e" + lastECode));
            }
        }
    }

    @Override
    public final void onDeath() {
        // changeHp calls this every time a change leaves hp at 0; the state check stops the second
        // branch from repeating while BattleScene is already in state 3.
        if (!ShopMenu.isLocked()) {
            TextDialog.getInstance().showText(1, "挑战失败!".toCharArray());

            BattleScene.getInstance().setState(4);
        } else if (BattleScene.state != 3) {
        	TextDialog.getInstance().showText(3,"强化身体、升级技能可以获得更多的生命、防御和攻击等属性加成，让你杀敌更加轻松给力".toCharArray());

            BattleScene.waitingResult = true;

            BattleScene.getInstance().setState(3);
        }
    }

    @Override
    public final void onLoad(byte[] frame) {
        // Layer 1 sets the hero's side for canTarget and picks the value passed by tickEffects.
        layer = 1;
    }

    public final void loadLevelStats() {
        // Columns of heroTable[level]: 0 is the energy cap, 1 stat 0, 2 moveStep, 3 to 8 stats 1
        // to 6, 9 to 13 stats 7 to 11 combined with GameData.level through multiplyInts, and 14 to
        // 17 stats 12 to 15. Stat 16 is not set here.
        GameData.maxEnergy = GameDataLoader.heroTable[level][0];

        stats[0] = GameDataLoader.heroTable[level][1];

        moveStep = GameDataLoader.heroTable[level][2];

        stats[1] = GameDataLoader.heroTable[level][3];

        stats[2] = GameDataLoader.heroTable[level][4];

        stats[3] = GameDataLoader.heroTable[level][5];

        stats[4] = GameDataLoader.heroTable[level][6];

        stats[5] = GameDataLoader.heroTable[level][7];

        stats[6] = GameDataLoader.heroTable[level][8];

        stats[7] = ByteUtils.multiplyInts(GameDataLoader.heroTable[level][9],
                GameData.level);

        stats[8] = ByteUtils.multiplyInts(GameDataLoader.heroTable[level][10],
                GameData.level);

        stats[9] = ByteUtils.multiplyInts(GameDataLoader.heroTable[level][11],
                GameData.level);

        stats[10] = ByteUtils.multiplyInts(GameDataLoader.heroTable[level][12],
                GameData.level);

        stats[11] = ByteUtils.multiplyInts(GameDataLoader.heroTable[level][13],
                GameData.level);

        stats[12] = GameDataLoader.heroTable[level][14];

        stats[13] = GameDataLoader.heroTable[level][15];

        stats[14] = GameDataLoader.heroTable[level][16];

        stats[15] = GameDataLoader.heroTable[level][17];

        // Slots 0 and 1 add their bonuses directly; later slots pass each bonus through percent
        // with the unlock tier of that shop item.
        for (int i = 0; i < GameData.itemSlots.length; i++) {
            if (i <= 1) {
                short[] slot = GameData.itemSlots[i];

                if (slot[0] != 0) {
                    // Item rows keep a count in column 5 and (stat index, amount) pairs from
                    // column 6.
                    for (int j = 0; j < MapData.itemInfo[slot[0]][slot[1]][5]; j++) {
                        stats[MapData.itemInfo[slot[0]][slot[1]][6
                                + (j << 1)]] += MapData.itemInfo[slot[0]][slot[1]][7
                                + (j << 1)];
                    }
                }
            } else {
                short[] slot = GameData.itemSlots[i];

                // Slot i uses shop entry i - 2, whose unlock flag selects the group of three
                // columns that supplies the tier.
                int unlockIndex = i - 2;

                if (slot[0] != 0) {
                    for (int j = 0; j < MapData.itemInfo[slot[0]][slot[1]][5]; j++) {
                        stats[MapData.itemInfo[slot[0]][slot[1]][6
                                + (j << 1)]] += MapData.percent(MapData.itemInfo[slot[0]][slot[1]][7
                                + (j << 1)],
                                GameData.shopItems[unlockIndex][GameData.unlockFlags[unlockIndex]
                                        * 3 + 1]);
                    }
                }
            }
        }

        // Strength levels scale the totals after the item bonuses, so the bonus includes them:
        // stat 500 with column 3 at 10 and level 3 gains 500 * 20 / 100 = 100. Level 1 adds
        // nothing, and rows for the same stat compound.
        for (int i = 0; i < GameDataLoader.strengthTable.length; i++) {
            if (GameData.itemLevels[i] > 0) {
                stats[GameDataLoader.strengthTable[i][2]] += stats[GameDataLoader.strengthTable[i][2]]
                        * (GameDataLoader.strengthTable[i][3] * (GameData.itemLevels[i] - 1)) / 100;
            }
        }

        // A change of 0 leaves hp as it is apart from the clamp to the new getStat(7); onDeath
        // runs if hp is 0.
        changeHp(0);
    }
}
