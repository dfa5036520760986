/*
 * Interprets a shared table of byte-coded instructions that drives one creature's battle actions,
 * one step per run() call. Each row of the table is one instruction: byte 0 is the opcode, the
 * rest are operands, and two-byte operands are joined with ByteUtils.combineShort. jumpToLabel
 * sets pc to the row after a label row, and run() then executes rows until one pauses or ends the
 * script. Timed work such as host moves, enemy pushes and animation timers sits in 20 slots that
 * run() counts down after its instruction loop. The wait opcodes are checked again at the end of
 * each call, and the end opcode sets finished for the owner.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * Runs the opcode scripts loaded from /ai/ac.hy for one creature.
 */
public final class ActionScript {
    /**
     * Instruction rows shared by every instance. Loaded from the resource only while still null,
     * so the first instance reads it and later ones reuse it.
     */
    private static byte[][] script;
    /**
     * Index of the current row in script. advance moves it forward by one row; the label and
     * branch opcodes set it directly.
     */
    private int pc;
    /**
     * Slot picked by the latest allocSlot call. The opcode that called allocSlot reads it straight
     * away to fill the slot.
     */
    private byte slot;
    /**
     * True while a wait opcode (23 or 26) holds pc. The end of run() checks that row again on each
     * call.
     */
    private boolean suspended = false;
    /**
     * While true, run()'s loop keeps executing rows in the current call. Both this and suspended
     * are false before the first jumpToLabel and after the end opcode.
     */
    private boolean running = false;
    /**
     * Set by resume when a slot starts. run() clears it and sets it again on each call while any
     * slot still has ticks, so it turns false one call after the last slot reaches 0.
     */
    private boolean pendingEffects = false;
    public boolean finished = false;
    /**
     * [0] is the countdown for opcode 23. [1] and [2] are scratch values that several opcodes
     * overwrite; opcode 34 uses [2] as its found flag.
     */
    private int[] vars = new int[10];
    /**
     * 20 timed slots of 10 ints each. [0] holds the ticks left, and 0 marks a free slot. Move
     * slots keep the speed in [2]. Push slots keep an index into BattleScene.enemies in [1], the
     * mode in [2] and the push amount in [3].
     */
    private int[][] slots;
    /**
     * Opcode that claimed each slot (22, 24 or 30). run() picks each slot's per-tick behaviour
     * from this value.
     */
    private byte[] slotTypes;
    private Creature host;

    /**
     * New int arrays are zero-filled, so every slot starts free. The host is stored after
     * loadScript because loading touches only the static table.
     */
    public ActionScript(final Creature host) {
        this.slots = new int[20][10];
        this.slotTypes = new byte[20];
        loadScript();

        this.host = host;
    }

    private void emit(final byte effectId) {
        this.host.setActionAnimation(effectId);
    }

    /**
     * Resource layout: an int row count, then for each row a one-byte length followed by that many
     * bytes. The length is a signed byte and the inner counter is a byte, so a row holds at most
     * 127 bytes.
     */
    private void loadScript() {
        if (script == null) {
            final DataInputStream dataInputStream = new DataInputStream(MIDPHelper.getResourceAsStream(super.getClass(), "/ai/ac.hy"));
            try {
                ActionScript.script = new byte[dataInputStream.readInt()][];
                for (int i = 0; i < ActionScript.script.length; ++i) {
                    ActionScript.script[i] = new byte[dataInputStream.readByte()];
                    for (byte j = 0; j < ActionScript.script[i].length; ++j) {
                        ActionScript.script[i][j] = dataInputStream.readByte();
                    }
                }
                dataInputStream.close();
            } catch (final IOException ex) {
            }
        }
    }

    /**
     * Moves to the next row and marks the runner as executing. Inside run() the loop goes on in
     * the same call; after a wait, the next call starts on the new row.
     */
    private void advance() {
        this.suspended = false;
        this.running = true;
        ++this.pc;
    }

    /**
     * Stops run()'s loop for this call and leaves pc on the waiting row. The check at the end of
     * run() then counts that row down or polls it.
     */
    private void pause() {
        this.suspended = true;
        this.running = false;
    }

    // Takes the first free slot; the slot index is left in this.slot.
    private void allocSlot(final byte type) {
        for (byte index = 0; index < this.slots.length; ++index) {
            // A tick count of 0 means the slot is free. Slots are freed by the countdown in run()
            // and by the end opcode.
            if (this.slots[index][0] == 0) {
                this.slotTypes[index] = type;
                this.slot = index;
                break;
            }
        }
    }

    /**
     * Called by opcodes that start a slot. It sets pendingEffects so that run()'s countdown ticks
     * the new slot, then steps forward. Its callers in run() execute only while running is true,
     * so there it always advances.
     */
    private void resume() {
        this.pendingEffects = true;
        if (this.running) {
            this.advance();
        } else if (this.suspended) {
            this.pause();
        }
    }

    /**
     * Scans from row 0 for an opcode-20 row whose bytes 1 and 2 make label, and starts execution
     * on the row after it; only the first match is used. If no row matches, pc and the run flags
     * stay as they were, though finished is still cleared. Slots are not reset.
     */
    public final void jumpToLabel(final int label) {
        this.finished = false;
        for (int i = 0; i < ActionScript.script.length; ++i) {
            if (ActionScript.script[i][0] == 20 && ByteUtils.combineShort(ActionScript.script[i][1], ActionScript.script[i][2]) == label) {
                this.pc = i;
                this.advance();
                break;
            }
        }
    }

    /**
     * run() reads these arrays, so it must not be called after release. jumpToLabel touches only
     * the shared table and the flags.
     */
    public final void release() {
        this.vars = null;
        this.slots = null;
        this.slotTypes = null;
    }

    /**
     * Runs three phases in order: execute rows while running, tick every live slot once, then
     * re-check a wait row if paused. Opcodes that end with break go through the shared advance()
     * after the switch; those that continue have already moved pc or paused. Example, opcode 23
     * with operand 3: call one pauses and counts down to 2, call two to 1, call three to 0 and
     * advances, and call four executes the next row.
     */
    @SuppressWarnings("fallthrough")
    public final void run() {
        while (this.running) {
            dispatch:
            switch (ActionScript.script[this.pc][0]) {
                // Wait opcode: operand byte 1 is the number of run() calls to hold. An operand of
                // 0 or less is released at the end of the same call.
                case 23: {
                    this.vars[0] = ActionScript.script[this.pc][1];
                    this.pause();
                    continue;
                }
                // Starts a host move slot that lasts bytes 3 and 4 in ticks; byte 2 is the speed
                // passed to host.move on each tick. Execution goes on at once, and a later opcode
                // 26 is what waits for the slot to end.
                case 24: {
                    final byte moveKind = ActionScript.script[this.pc][1];
                    final byte moveSpeed = ActionScript.script[this.pc][2];
                    final int duration = ByteUtils.combineShort(ActionScript.script[this.pc][3], ActionScript.script[this.pc][4]);
                    this.allocSlot((byte)24);
                    this.slots[this.slot][0] = duration;
                    this.slots[this.slot][1] = moveKind;
                    this.slots[this.slot][2] = moveSpeed;
                    this.resume();
                    continue;
                }
                // Damage opcode. Every visible enemy that canTarget accepts is hit, each with its
                // own rolls. damagePercent scales both the shown number and the HP loss. offsetX
                // and offsetY place the number relative to the enemy. speed and angle give
                // normal-hit numbers a velocity.
                case 25: {
                    final byte targetType = ActionScript.script[this.pc][1];
                    final byte attackType = ActionScript.script[this.pc][2];
                    final byte hitStyle = ActionScript.script[this.pc][3];
                    final int damagePercent = ByteUtils.combineShort(ActionScript.script[this.pc][4], ActionScript.script[this.pc][5]);
                    final int offsetX = ByteUtils.combineShort(ActionScript.script[this.pc][6], ActionScript.script[this.pc][7]);
                    final int offsetY = ByteUtils.combineShort(ActionScript.script[this.pc][8], ActionScript.script[this.pc][9]);
                    final byte speed = ActionScript.script[this.pc][10];
                    final int angle = ByteUtils.combineShort(ActionScript.script[this.pc][11], ActionScript.script[this.pc][12]);
                    final int effectId = ByteUtils.combineShort(ActionScript.script[this.pc][13], ActionScript.script[this.pc][14]);
                    final Creature[] enemies = BattleScene.enemies;
                    final short[] visibleEnemyIndices = BattleScene.visibleEnemyIndices;
                    for (int i = 0; i < BattleScene.visibleEnemyCount; ++i) {
                        if (enemies[visibleEnemyIndices[i]].canTarget(targetType, this.host)) {
                            final Creature enemy = enemies[visibleEnemyIndices[i]];
                            // result[0]: hit kind (0 normal, 1 critical, 3 dodged), result[1]: damage
                            final int[] result = new int[2];
                            final int attack = this.host.getStat((byte)8);
                            final int critChance = this.host.getStat((byte)2) + this.host.getStat((byte)10) / 50;
                            final int defense = enemy.getStat((byte)11);
                            final int dodgeChance = enemy.getStat((byte)1) + enemy.getStat((byte)10) / 75;
                            final int magic = this.host.getStat((byte)9);
                            final int kind = enemy.kind;
                            // Example: attack 100, defense 50, kind 0 gives 50*100/750 = 6 by
                            // integer division, so base damage 94. A larger kind shrinks the
                            // divisor and raises the part that defense removes.
                            result[1] = attack - defense * attack / (700 - kind + defense);
                            switch (attackType) {
                                case 0: {
                                    // Dodge is rolled before critical. A dodge sets damage to 0,
                                    // which also skips the status rolls. A critical divides by 50
                                    // instead of 100, so a roll of 100 turns 94 into 188, while a
                                    // normal hit stays 94.
                                    if (ByteUtils.randomInRange(0, 99) < dodgeChance) {
                                        result[0] = 3;
                                        result[1] = 0;
                                    } else if (ByteUtils.randomInRange(0, 99) < critChance) {
                                        result[0] = 1;
                                        result[1] = result[1] * ByteUtils.randomInRange(85, 115) / 50;
                                    } else {
                                        result[0] = 0;
                                        result[1] = result[1] * ByteUtils.randomInRange(85, 115) / 100;
                                    }
                                    if (result[1] > 0) {
                                        // Four separate status rolls, each made only when the
                                        // host's stat is positive. The chance is the host stat
                                        // minus half the enemy's matching resist stat (a quarter
                                        // for the last roll). Effect 5 carries no value; effects
                                        // 3, 4 and 6 carry a quarter of the damage, for example 23
                                        // out of 94.
                                        if (this.host.getStat((byte)3) > 0 && ByteUtils.randomInRange(0, 99) < this.host.getStat((byte)3) - (enemy.getStat((byte)12) >> 1)) {
                                            enemy.addEffect(5, 0, 70);
                                        }
                                        if (this.host.getStat((byte)4) > 0 && ByteUtils.randomInRange(0, 99) < this.host.getStat((byte)4) - (enemy.getStat((byte)13) >> 1)) {
                                            enemy.addEffect(3, result[1] >> 2, 75);
                                        }
                                        if (this.host.getStat((byte)5) > 0 && ByteUtils.randomInRange(0, 99) < this.host.getStat((byte)5) - (enemy.getStat((byte)14) >> 1)) {
                                            enemy.addEffect(4, result[1] >> 2, 120);
                                        }
                                        if (this.host.getStat((byte)6) > 0 && ByteUtils.randomInRange(0, 99) < this.host.getStat((byte)6) - (enemy.getStat((byte)15) >> 2)) {
                                            enemy.addEffect(6, result[1] >> 2, 120);
                                        }
                                    }
                                    break;
                                }
                                // Any other attack type uses the magic stat. It has no dodge,
                                // critical or status rolls.
                                default: {
                                    result[0] = 0;
                                    result[1] = magic - defense * magic / (700 - kind + defense) * ByteUtils.randomInRange(85, 115) / 100;
                                    break;
                                }
                            }
                            int hitType;
                            // A positive hitStyle forces the shown kind to hitStyle - 1 unless the
                            // hit was dodged. So 1 gives 0, 2 gives 1, and 3 gives 2, which only
                            // shows an effect and takes no HP.
                            if (hitStyle > 0 && result[0] <= 2) {
                                hitType = hitStyle - 1;
                            } else {
                                hitType = result[0];
                            }
                            switch (hitType) {
                                case 0:
                                case 1: {
                                    // Numbers on enemies in layer 1 are shown with kind 2, which
                                    // changes only the display. Critical numbers stay in place.
                                    // Normal numbers move along angle, using the cos and sin
                                    // results times speed shifted right by 10.
                                    if (hitType == 1) {
                                        final BattleScene world = BattleScene.getInstance();
                                        if (enemies[visibleEnemyIndices[i]].layer == 1) {
                                            hitType = 2;
                                        }
                                        world.addEffect(effectId, hitType, result[1] * damagePercent / 100, enemies[visibleEnemyIndices[i]].posX + offsetX, enemies[visibleEnemyIndices[i]].posY + offsetY, 0, 0);
                                    } else if (hitType == 0) {
                                        final BattleScene world = BattleScene.getInstance();
                                        if (enemies[visibleEnemyIndices[i]].layer == 1) {
                                            hitType = 2;
                                        }
                                        world.addEffect(effectId, hitType, result[1] * damagePercent / 100, enemies[visibleEnemyIndices[i]].posX + offsetX, enemies[visibleEnemyIndices[i]].posY + offsetY, ByteUtils.cosDegrees(angle) * speed >> 10, ByteUtils.sinDegrees(angle) * speed >> 10);
                                    }
                                    // HP drops by the scaled damage; for example 94 at
                                    // damagePercent 150 removes 141. The continue statements below
                                    // belong to the enemy loop, so they go on to the next enemy,
                                    // not the next opcode.
                                    enemies[visibleEnemyIndices[i]].changeHp(-result[1] * damagePercent / 100);
                                    // A hit on a layer 2 enemy also adds a pickup while
                                    // GameData.stepState is 1.
                                    switch (enemies[visibleEnemyIndices[i]].layer) {
                                        case 2: {
                                            switch (GameData.stepState) {
                                                case 1: {
                                                    BattleScene.getInstance().addPickup();
                                                    continue;
                                                }
                                                default: {
                                                    continue;
                                                }
                                            }
                                        }
                                        default: {
                                            continue;
                                        }
                                    }
                                }
                                // Dodges, and forced kinds of 2 or more, only show the effect with
                                // zero velocity and cause no HP change.
                                default: {
                                    BattleScene.getInstance().addEffect(effectId, hitType, result[1] * damagePercent / 100, enemies[visibleEnemyIndices[i]].posX + offsetX, enemies[visibleEnemyIndices[i]].posY + offsetY, 0, 0);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
                // Effect spawn opcode. It takes a pooled Effect, works out the angle and the
                // offset from the host, may give the effect a target, then initialises and
                // configures it. moveType controls both how the scripted offset turns with the
                // host and how the target is used. Rows that need an enemy are skipped whenever
                // findTarget returns -1.
                case 29: {
                    final byte firstAnim = ActionScript.script[this.pc][1];
                    final byte secondAnim = ActionScript.script[this.pc][2];
                    byte moveType = ActionScript.script[this.pc][3];
                    final byte targetMode = ActionScript.script[this.pc][4];
                    final byte spawnMode = ActionScript.script[this.pc][5];
                    final byte style = ActionScript.script[this.pc][6];
                    final int speed = ByteUtils.combineShort(ActionScript.script[this.pc][7], ActionScript.script[this.pc][8]);
                    final int accel = ByteUtils.combineShort(ActionScript.script[this.pc][9], ActionScript.script[this.pc][10]);
                    int localX = ByteUtils.combineShort(ActionScript.script[this.pc][11], ActionScript.script[this.pc][12]);
                    final int localY = ByteUtils.combineShort(ActionScript.script[this.pc][13], ActionScript.script[this.pc][14]);
                    final byte drawFlag = ActionScript.script[this.pc][15];
                    int angle = ByteUtils.combineShort(ActionScript.script[this.pc][16], ActionScript.script[this.pc][17]);
                    final int duration = ByteUtils.combineShort(ActionScript.script[this.pc][18], ActionScript.script[this.pc][19]);
                    final int extra = ByteUtils.combineShort(ActionScript.script[this.pc][20], ActionScript.script[this.pc][21]);
                    final Effect effect = Effects.getInstance().allocate();
                    int offsetX;
                    int offsetY;
                    // Turn the scripted offset according to the host's facing
                    placement: {
                        rotate:
                        switch (moveType) {
                            case 0:
                            case 1:
                            case 2: {
                                angle += this.host.angle;
                                switch (this.host.direction) {
                                    case 0: {
                                        offsetY = localY - localX;
                                        offsetX = 0;
                                        break placement;
                                    }
                                    case 1: {
                                        offsetY = localX + localY;
                                        offsetX = 0;
                                        break placement;
                                    }
                                    case 2: {
                                        localX = -localX;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                offsetY = localY;
                                offsetX = localX;
                                break placement;
                            }
                            // Type 5 aims from the spawn point at the enemy that findTarget picks,
                            // replacing the scripted angle. With no target the row is skipped.
                            case 5: {
                                this.vars[1] = BattleScene.findTarget(this.host);
                                if (this.vars[1] != -1) {
                                    effect.target = BattleScene.enemies[this.vars[1]];
                                    angle = ByteUtils.angleDegreesApprox(effect.target.posX - this.host.posX - localX, effect.target.posY - this.host.posY - localY);
                                    offsetY = localY;
                                    offsetX = localX;
                                    break placement;
                                }
                                this.advance();
                                continue;
                            }
                            // Type 6 swaps axes: facing 0 gives (localY, -localX), facing 1 gives
                            // (localY, localX), facing 2 gives (-localX, localY). Example: (10, 4)
                            // with facing 0 becomes (4, -10). Other facings, and types 3, 4 and
                            // the rest, fall through to the unchanged offset.
                            case 6: {
                                angle += this.host.angle;
                                switch (this.host.direction) {
                                    case 0: {
                                        offsetY = -localX;
                                        offsetX = localY;
                                        break;
                                    }
                                    case 1: {
                                        offsetY = localX;
                                        offsetX = localY;
                                        break;
                                    }
                                    case 2: {
                                        offsetY = localY;
                                        offsetX = -localX;
                                        break;
                                    }
                                    default: {
                                        break rotate;
                                    }
                                }
                                break placement;
                            }
                            default: {
                                break;
                            }
                        }
                        offsetY = localY;
                        offsetX = localX;
                    }
                    // Types 1 to 3 attach a target: mode 1 an enemy from findTarget, 2 the host, 3
                    // GameData.hero; other modes leave effect.target as it is. Type 1 also adds
                    // the angle from the host to the target, so the scripted angle becomes an
                    // offset from aiming.
                    switch (moveType) {
                        case 1:
                        case 2:
                        case 3: {
                            switch (targetMode) {
                                case 1: {
                                    this.vars[1] = BattleScene.findTarget(this.host);
                                    if (this.vars[1] != -1) {
                                        effect.target = BattleScene.enemies[this.vars[1]];
                                        break;
                                    }
                                    this.advance();
                                    continue;
                                }
                                case 2: {
                                    effect.target = this.host;
                                    break;
                                }
                                case 3: {
                                    effect.target = GameData.hero;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            switch (moveType) {
                                case 1: {
                                    angle += ByteUtils.angleDegreesApprox(effect.target.posX - this.host.posX, effect.target.posY - this.host.posY);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        // Type 4 moves the spawn point instead of following a target: onto the
                        // chosen enemy, onto the hero, or onto the point 160,120 past the camera
                        // origin. Offsets stay relative to the host because init adds the host
                        // position. The effect is then configured as type 0.
                        case 4: {
                            switch (targetMode) {
                                case 1: {
                                    this.vars[1] = BattleScene.findTarget(this.host);
                                    if (this.vars[1] != -1) {
                                        offsetX += BattleScene.enemies[this.vars[1]].posX - this.host.posX;
                                        offsetY += BattleScene.enemies[this.vars[1]].posY - this.host.posY;
                                        break;
                                    }
                                    this.advance();
                                    continue;
                                }
                                case 3: {
                                    offsetX += GameData.hero.posX - this.host.posX;
                                    offsetY += GameData.hero.posY - this.host.posY;
                                    break;
                                }
                                case 4: {
                                    offsetX += BattleScene.cameraX + 160 - this.host.posX;
                                    offsetY += BattleScene.cameraY + 120 - this.host.posY;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            moveType = 0;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Adding 360 before taking % keeps angles from -360 upward in 0..359. For
                    // example, -90 becomes 270 and 450 becomes 90.
                    angle += 360;
                    final int normalizedAngle = angle % 360;
                    // Spawn mode 6 passes the animation ids unconverted and uses zero coordinates.
                    // Other modes convert the ids with host.toFrame and place the effect at the
                    // host position plus the offset.
                    switch (spawnMode) {
                        case 6: {
                            effect.init(this.host, firstAnim, secondAnim, drawFlag, normalizedAngle, 0, 0, duration, extra);
                            break;
                        }
                        default: {
                            effect.init(this.host, this.host.toFrame(firstAnim), this.host.toFrame(secondAnim), drawFlag, normalizedAngle, offsetX + this.host.posX, offsetY + this.host.posY, duration, extra);
                            break;
                        }
                    }
                    effect.configure(spawnMode, style, moveType, speed, accel);
                    this.advance();
                    continue;
                }
                // World command opcode: screen shake, world effect, background colour, colour
                // overlay, or clearing effects.
                case 27: {
                    switch (ActionScript.script[this.pc][1]) {
                        case 1: {
                            // Shake length is taken from bytes 2 and 3.
                            BattleScene.getInstance().shakeTimer = ByteUtils.combineShort(ActionScript.script[this.pc][2], ActionScript.script[this.pc][3]);
                            break;
                        }
                        case 2: {
                            BattleScene.getInstance().setEffect(ActionScript.script[this.pc][2], -1);
                            break;
                        }
                        case 3: {
                            // Bytes 2 to 4 are masked to 0..255 and packed as red, green and blue.
                            // For example, 255, 128, 0 gives 0xFF8000.
                            this.vars[1] = ((ActionScript.script[this.pc][2] & 0xFF) << 16 | (ActionScript.script[this.pc][3] & 0xFF) << 8 | (ActionScript.script[this.pc][4] & 0xFF));
                            if (this.vars[1] == -1) {
                                BattleScene.getInstance().backgroundColor = 0;
                                break;
                            }
                            BattleScene.getInstance().backgroundColor = this.vars[1];
                            break;
                        }
                        case 4: {
                            this.vars[1] = ((ActionScript.script[this.pc][2] & 0xFF) << 16 | (ActionScript.script[this.pc][3] & 0xFF) << 8 | (ActionScript.script[this.pc][4] & 0xFF));
                            if (this.vars[1] == -1) {
                                BattleScene.showColorOverlay = false;
                                break;
                            }
                            BattleScene.getInstance().overlayColor = this.vars[1];
                            BattleScene.showColorOverlay = true;
                            break;
                        }
                        case 5: {
                            Effects.getInstance().clear();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                // Waits until all slots have run out: it pauses here, and the end of run()
                // advances once pendingEffects is false. If no slot was started since they last
                // ran out, it advances at the end of this same call.
                case 26: {
                    this.pause();
                    continue;
                }
                case 34: {
                    // Branch on an item level: jump to the matching case (35), else to the default (38) or the end (37)
                    this.vars[1] = GameData.itemLevels[ActionScript.script[this.pc][1]];
                    this.vars[2] = 0;
                    // Looks forward for a case marker 35 whose byte 1 equals the level, and stops
                    // at the first end marker 37, so these blocks must not nest. Example: level 2
                    // with rows 35 1 … 35 2 … 37 starts execution after the second marker.
                    for (int j = this.pc + 1; j < ActionScript.script.length; ++j) {
                        if (ActionScript.script[j][0] == 35 && ActionScript.script[j][1] == this.vars[1]) {
                            this.vars[2] = 1;
                            this.pc = j;
                            this.advance();
                            break;
                        }
                        if (ActionScript.script[j][0] == 37) {
                            break;
                        }
                    }
                    // With no match it takes the first default marker 38 ahead, otherwise the end
                    // marker 37. break dispatch then reaches the shared advance, so execution
                    // resumes on the row after that marker.
                    if (this.vars[2] == 0) {
                        for (int k = this.pc + 1; k < ActionScript.script.length; ++k) {
                            if (ActionScript.script[k][0] == 38) {
                                this.vars[2] = 1;
                                this.pc = k;
                                break dispatch;
                            }
                            if (ActionScript.script[k][0] == 37) {
                                this.pc = k;
                                break dispatch;
                            }
                        }
                    }
                    continue;
                }
                // Ends a case body by jumping past the next end marker 37. Without it, execution
                // runs on through the following markers, which do nothing, into the next body.
                case 36: {
                    for (int l = this.pc + 1; l < ActionScript.script.length; ++l) {
                        if (ActionScript.script[l][0] == 37) {
                            this.pc = l;
                            break dispatch;
                        }
                    }
                    continue;
                }
                // Row layout of battleFieldTable used here: [0] is the percent chance, [1] the
                // duration, [2] a count n, then n pairs of effect type and value from index 3. One
                // roll per enemy applies all n effects or none. For example, n = 2 reads indices 3
                // and 4, then 5 and 6.
                case 33: {
                    final byte targetType = ActionScript.script[this.pc][1];
                    final byte statusIndex = ActionScript.script[this.pc][2];
                    final Creature[] enemies2 = BattleScene.enemies;
                    final short[] visibleEnemyIndices2 = BattleScene.visibleEnemyIndices;
                    for (int i = 0; i < BattleScene.visibleEnemyCount; ++i) {
                        if (enemies2[visibleEnemyIndices2[i]].canTarget(targetType, this.host)) {
                            final Creature enemy2 = enemies2[visibleEnemyIndices2[i]];
                            if (ByteUtils.randomInRange(0, 99) < GameDataLoader.battleFieldTable[statusIndex][0]) {
                                for (int k = 0; k < GameDataLoader.battleFieldTable[statusIndex][2]; ++k) {
                                    enemy2.addEffect(GameDataLoader.battleFieldTable[statusIndex][(k << 1) + 3], GameDataLoader.battleFieldTable[statusIndex][(k << 1) + 4], GameDataLoader.battleFieldTable[statusIndex][1]);
                                }
                            }
                        }
                    }
                    break;
                }
                // Self effect: bytes 3 and 4 give the value, bytes 5 and 6 the duration. It is
                // applied when randomInRange(0, 99) is below chance.
                case 32: {
                    final byte effectType = ActionScript.script[this.pc][1];
                    final byte chance = ActionScript.script[this.pc][2];
                    final int value = ByteUtils.combineShort(ActionScript.script[this.pc][3], ActionScript.script[this.pc][4]);
                    final int duration = ByteUtils.combineShort(ActionScript.script[this.pc][5], ActionScript.script[this.pc][6]);
                    if (ByteUtils.randomInRange(0, 99) < chance) {
                        this.host.addEffect(effectType, value, duration);
                    }
                    this.advance();
                    continue;
                }
                // Control opcode on visible enemies: mode 0 pushes, 1 stuns, 2 holds with damage,
                // 3 and 4 attach animations. Targets that are immune are skipped for modes 0 to 2.
                case 30: {
                    final byte targetType = ActionScript.script[this.pc][1];
                    final byte mode = ActionScript.script[this.pc][2];
                    final byte chance = ActionScript.script[this.pc][3];
                    final int amount = ByteUtils.combineShort(ActionScript.script[this.pc][4], ActionScript.script[this.pc][5]);
                    final int duration = ByteUtils.combineShort(ActionScript.script[this.pc][6], ActionScript.script[this.pc][7]);
                    final Creature[] enemies3 = BattleScene.enemies;
                    final short[] visibleEnemyIndices3 = BattleScene.visibleEnemyIndices;
                    boolean affected = false;
                    for (int i = 0; i < BattleScene.visibleEnemyCount; ++i) {
                        if (enemies3[visibleEnemyIndices3[i]].canTarget(targetType, this.host) && ByteUtils.randomInRange(0, 99) < chance) {
                            // affected records whether any target was acted on. Immune targets
                            // count only for modes other than 0.
                            switch (mode) {
                                case 0: {
                                    if (!enemies3[visibleEnemyIndices3[i]].isImmune()) {
                                        final Creature actor = enemies3[visibleEnemyIndices3[i]];
                                        // Face the target the opposite way to the host
                                        int facing;
                                        // Swaps 0 with 1, 2 with 3, 4 with 7 and 5 with 6. Any
                                        // other facing gives 1.
                                        switch (this.host.direction) {
                                            case 0: {
                                                facing = 1;
                                                break;
                                            }
                                            case 1: {
                                                facing = 0;
                                                break;
                                            }
                                            case 2: {
                                                facing = 3;
                                                break;
                                            }
                                            case 3: {
                                                facing = 2;
                                                break;
                                            }
                                            case 4: {
                                                facing = 7;
                                                break;
                                            }
                                            case 5: {
                                                facing = 6;
                                                break;
                                            }
                                            case 6: {
                                                facing = 5;
                                                break;
                                            }
                                            case 7: {
                                                facing = 4;
                                                break;
                                            }
                                            default: {
                                                facing = 1;
                                                break;
                                            }
                                        }
                                        actor.setDirection((byte)facing);
                                        affected = true;
                                    }
                                    break;
                                }
                                default: {
                                    affected = true;
                                    break;
                                }
                            }
                            // Mode 0 has no break. After claiming a push slot it falls into mode
                            // 1, so a pushed target is also stunned for duration. The slot keeps
                            // the index into BattleScene.enemies, which the countdown uses to move
                            // that enemy on each tick.
                            switch (mode) {
                                case 0: {
                                    if (!enemies3[visibleEnemyIndices3[i]].isImmune()) {
                                        this.allocSlot((byte)30);
                                        this.slots[this.slot][0] = duration;
                                        this.slots[this.slot][1] = visibleEnemyIndices3[i];
                                        this.slots[this.slot][2] = mode;
                                        this.slots[this.slot][3] = amount;
                                    }
                                }
                                case 1: {
                                    if (!enemies3[visibleEnemyIndices3[i]].isImmune()) {
                                        enemies3[visibleEnemyIndices3[i]].setActionAnimation(0);
                                        enemies3[visibleEnemyIndices3[i]].addEffect(1, 0, duration);
                                        enemies3[visibleEnemyIndices3[i]].onAct();
                                    }
                                    break;
                                }
                                case 2: {
                                    if (!enemies3[visibleEnemyIndices3[i]].isImmune()) {
                                        enemies3[visibleEnemyIndices3[i]].addEffect(1, this.host.getStat((byte)8) * amount / 100, duration);
                                    }
                                    break;
                                }
                                // Here duration counts animation loops. For example, 6 frames at
                                // frameDelay 2 with duration 3 gives an effect of 36 ticks
                                // attached to the target.
                                case 3: {
                                    this.vars[2] = this.host.toFrame(amount);
                                    this.vars[1] = this.host.getFrameCountOf(this.vars[2]) * this.host.frameDelay * duration;
                                    final Effect effect = Effects.getInstance().allocate();
                                    effect.init(this.host, this.host.toFrame(amount), -1, 0, 0, 0, 0, this.vars[1], 0);
                                    effect.configure(0, -1, 3, 0, 0);
                                    effect.target = enemies3[visibleEnemyIndices3[i]];
                                    break;
                                }
                                case 4: {
                                    // Same loop count, but using the frame set length and delay of
                                    // the shared effect cache.
                                    this.vars[1] = GameDataLoader.effectCache.frameSets[amount].length * GameDataLoader.effectCache.frameDelay * duration;
                                    Effects.getInstance().spawn(enemies3[visibleEnemyIndices3[i]], amount, this.vars[1]);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                    }
                    // Both branches advance. Mode 0 goes through resume so that pendingEffects is
                    // set and its push slots tick. If nothing was affected, no slot was started,
                    // so a plain advance is enough.
                    if (affected) {
                        switch (mode) {
                            case 0: {
                                this.resume();
                                continue;
                            }
                            default: {
                                this.advance();
                                continue;
                            }
                        }
                    }
                    this.advance();
                    continue;
                }
                // End opcode: it stops the runner, frees every slot and sets finished for the
                // owner to see.
                case 31: {
                    this.running = (this.suspended = (this.pendingEffects = false));
                    this.finished = true;
                    // Zeroing the tick counts frees the slots. Their types are replaced when
                    // allocSlot hands them out again.
                    for (int n = 0; n < this.slots.length; ++n) {
                        this.slots[n][0] = 0;
                    }
                    continue;
                }
                // Case, end and default markers do nothing when reached in order.
                case 35:
                case 37:
                case 38: {
                    this.advance();
                    continue;
                }
                // Sets the host's action animation and moves on without waiting.
                case 21: {
                    this.emit(ActionScript.script[this.pc][1]);
                    break;
                }
                // Like 21, but also starts a timer slot of (frames - 1) * frameDelay ticks, read
                // from host.animIndex after emit. For example, 5 frames at delay 3 gives 12, so a
                // following opcode 26 waits out the animation.
                case 22: {
                    this.emit(ActionScript.script[this.pc][1]);
                    this.allocSlot((byte)22);
                    this.slots[this.slot][0] = (this.host.getFrameCountOf(this.host.animIndex) - 1) * this.host.frameDelay;
                    this.resume();
                    continue;
                }
                default: {
                    continue;
                }
            }
            // Shared step for the opcodes that left the switch with break.
            this.advance();
        }
        // Countdown, once per run() call. pendingEffects is rebuilt from the slots here, so it
        // stays true on the call that brings the last slot to 0 and turns false on the next call.
        if (this.pendingEffects) {
            this.pendingEffects = false;
            for (byte index = 0; index < this.slots.length; ++index) {
                if (this.slots[index][0] != 0) {
                    this.pendingEffects = true;
                    switch (this.slotTypes[index]) {
                        case 24: {
                            // Move slots call host.move with the stored speed and the host's
                            // current facing.
                            this.host.move(0, this.host.direction, this.slots[index][2]);
                            break;
                        }
                        case 30: {
                            switch (this.slots[index][2]) {
                                case 0: {
                                    // Mode 0 push slots move the stored enemy in the host's
                                    // current facing by the stored amount.
                                    BattleScene.enemies[this.slots[index][1]].move(1, this.host.direction, this.slots[index][3]);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        case 22: {
                            // Animation timer slots only count down. continue then skips the
                            // shared decrement below.
                            --this.slots[index][0];
                            continue;
                        }
                        default: {
                            continue;
                        }
                    }
                    // Shared decrement for move and push slots.
                    --this.slots[index][0];
                }
            }
        }
        // Re-checks the row the runner paused on. advance sets running, so the next call executes
        // the following row.
        if (this.suspended) {
            switch (ActionScript.script[this.pc][0]) {
                case 23: {
                    --this.vars[0];
                    if (this.vars[0] <= 0) {
                        this.vars[0] = 0;
                        this.advance();
                        break;
                    }
                    break;
                }
                case 26: {
                    if (!this.pendingEffects) {
                        this.advance();
                        break;
                    }
                    break;
                }
            }
        }
    }
}
