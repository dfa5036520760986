/*
 * Sets up a script-driven enemy creature from a spawn entry and a row of the enemy table, then
 * runs its behaviour through an AiScript runner. onLoad fills the stats, sets hp and starts the
 * runner. Each step advances the script while the creature is active. drawScrolled adds a health
 * display that depends on entityType, and onDeath can run one last script label.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animated extends Creature {

    private byte scriptId;
    public int originX;
    public int originY;
    public short power;
    /**
     * Behaviour runner. setup replaces it, onLoad builds one only when none exists, and
     * releaseScript leaves it null.
     */
    private AiScript runner;
    public int level;
    public boolean flipped;


    public Animated(Image sprite, byte[][] sizeTable,
		    byte[][][] partTable, byte[][] anim, short[][] bounds) {
	super(sprite, sizeTable, partTable, anim, bounds);
    }


    public final void setup(byte scriptId, byte[][] script) {
	this.scriptId = scriptId;
	runner = new AiScript(this, script);
    }


    public final byte[][] getScript() {
	return this.runner.getScript();
    }


    public final byte getScriptId() {
	return this.scriptId;
    }

    @Override
    public final void drawScrolled(Graphics graphics) {
	super.drawScrolled(graphics);

	// Dead creatures draw no health display.
	if (this.hp > 0) {
	    switch (entityType) {
	    // Type 7 draws its own bar at its position, with stat 7 as the maximum for hp.
	    case 7:
		UiRenderer.drawProgressBar(graphics, this.hp, getStat((byte) 7),
			this.posX, this.posY);
		break;

	    case 8:
		// Type 8 writes hp and its maximum to the battle scene's shared progress instead, but only
		// while active and while BattleScene.state is 1.
		if (active == 1 && BattleScene.state == 1) {
		    BattleScene.getInstance().setProgress(hp, getStat((byte) 7));
		}
		break;
	    }
	}
    }


    @Override
    public final void step() {
	if (this.active == 1) {
	    // While effects[1][0] is nonzero the script is paused, but tickEffects still runs every
	    // active step.
	    if (effects[1][0] == 0) {
		runner.update();
	    }

	    tickEffects();
	}
    }


    @Override
    public final void onAct() {
	runner.runLabel((byte) 0);
    }


    @Override
    public final int toFrame(int index) {
	// A non-negative index reads a byte pair from the enemyBytes row, so index 3 reads bytes 6 and
	// 7. A negative index is returned unchanged.
	return index >= 0
	    ? adjustByDirection(
		GameDataLoader.enemyBytes[moveSpeed][index << 1],
		GameDataLoader.enemyBytes[moveSpeed][(index << 1) + 1])
	    : index;
    }

    
    public final void releaseScript() {
	stats = null;
	this.runner.dispose();
	// With runner null, the next onLoad creates a fresh runner from scriptId.
	runner = null;
    }

    
    @Override
    public final void onDeath() {
	MapData.spawnBurst(this);
	
	// Label 0 runs on death only if the script is still running.
	if (this.runner.isRunning())
	{
	    this.onAct();
	}
    }
    

    @Override
    public final void onLoad(byte[] entry) {
	this.layer = 2;
	this.originX = this.posX;
	this.originY = this.posY;
	// Spawn entry bytes 12, 13 and 14 hold the script id, the level and a flip flag in bit 0.
	scriptId = entry[12];
	level = entry[13];
	flipped = (entry[14] & 0x1) == 1;
	kind = GameDataLoader.enemyTable[moveSpeed][0];

	// A kind of -1 means the enemy scales with GameData.level, clamped to stageWidth..stageHeight.
	// With bounds 2..9, level 12 becomes 9 and level 1 becomes 2.
	if (kind == -1) {
	    kind = GameData.level;

	    if (kind > GameDataLoader.stageHeight) {
		kind = GameDataLoader.stageHeight;
	    } else if (kind < GameDataLoader.stageWidth) {
		kind = GameDataLoader.stageWidth;
	    }
	}

	power = GameDataLoader.enemyTable[moveSpeed][1];

	stats[1] = GameDataLoader.enemyTable[moveSpeed][2];
	stats[2] = GameDataLoader.enemyTable[moveSpeed][3];
	stats[3] = GameDataLoader.enemyTable[moveSpeed][4];
	stats[4] = GameDataLoader.enemyTable[moveSpeed][5];
	stats[5] = GameDataLoader.enemyTable[moveSpeed][6];
	stats[6] = GameDataLoader.enemyTable[moveSpeed][7];
	// Stats 7 to 11 scale with kind, and stat 11 also gets a base of 100.
	stats[7] = ByteUtils.multiplyInts(GameDataLoader.enemyTable[moveSpeed][8], kind);
	stats[8] = ByteUtils.multiplyInts(GameDataLoader.enemyTable[moveSpeed][9], kind);
	stats[9] = ByteUtils.multiplyInts(GameDataLoader.enemyTable[moveSpeed][10], kind);
	stats[10] = ByteUtils.multiplyInts(GameDataLoader.enemyTable[moveSpeed][11], kind);
	stats[11] = 100
	    + ByteUtils.multiplyInts(GameDataLoader.enemyTable[moveSpeed][12], kind);
	stats[12] = GameDataLoader.enemyTable[moveSpeed][13];
	stats[13] = GameDataLoader.enemyTable[moveSpeed][14];
	stats[14] = GameDataLoader.enemyTable[moveSpeed][15];
	stats[15] = GameDataLoader.enemyTable[moveSpeed][16];
	// This must come after stat 7 is filled, so the enemy starts at full health.
	hp = getStat((byte) 7);

	// Type 8 starts inactive, so step and its progress display do nothing until active becomes 1.
	switch (entityType) {
	case 8:
	    active = 0;
	    break;

	default:
	    active = 1;
	    break;
	}

	if (this.runner == null) {
	    this.runner = new AiScript(this, scriptId);
	}

	this.runner.start();
    }
}
