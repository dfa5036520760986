/**
 * Models one pooled battle effect: init places it and sets its speed, configure picks its
 * behaviour, and each update advance counts down the timer and checks for hits, step moves it,
 * nextFrame animates it and draw paints the current frame. The byte flags choose where frames come
 * from and whether and how applyTo damages creatures. Mode chooses how step steers toward target
 * or the hero. Effects owns the instances: a null owner marks a free slot, and advance returning
 * false tells the pool to free it.
 */
final public class Effect {

    /**
     * mode selects steering in step and the expiry action in advance; time is the tick counter
     * that nextFrame keeps at 0 or 1; a positive reduceStat names the enemy stat (reduceStat + 9)
     * that scales damage down.
     */
    private byte reduceStat, flags = 0, mode = 0, time = 0;
    /**
     * timer counts down in advance and the effect ends at 0, so a timer starting at 0 ends on the
     * first advance and a negative one never counts down; scale is a damage percentage.
     */
    private int x, frameSet, frame, effectId, hitFrameSet, extraValue, timer, stepX, stepY, velocity, direction, scale;
    public AnimatedEntity owner, target;
    /**
     * Public because Effects sorts draw order by y + z.
     */
    public int y, z = 0;

    /**
     * Returns true only for a hit that should end the effect; the enemy must be able to act and
     * its box must strictly overlap the owner's hit box for the current frame, shifted by x and y.
     * Owner must be a Creature, since its attack stat is read.
     */
    private boolean applyTo(Creature enemy) {
        if (enemy.canAct() && enemy.getBox(4) + enemy.posY < owner.getBoundValue(frameSet, frame, 1) + this.y
                && enemy.getBox(5) + enemy.posY > owner.getBoundValue(frameSet, frame, 0) + this.y
                && enemy.getBox(6) + enemy.posX < owner.getBoundValue(frameSet, frame, 3) + this.x
                && enemy.getBox(7) + enemy.posX > owner.getBoundValue(frameSet, frame, 2) + this.x) {
            switch (flags) {
                case 4:
                    // After nextFrame, time is only 0 or 1, so flag 4 deals damage on every other
                    // tick.
                    if ((time & 1) != 1) {
                        return false;
                    }
                    // odd ticks fall through to the shared damage path
                case 1:
                case 2:
                case 5:
                case 7:
                case 9:
                case 10:
                case 11:
                    int attack = ((Creature) owner).getStat((byte) 9);
                    // Example: attack 100, defence 100, kind 0 gives 100 - 10000/800 = 88; scale
                    // 100 and a roll of 100 keep 88. Every division truncates.
                    int damage = (attack - enemy.getStat((byte) 11) * attack / (700 - enemy.kind + enemy.getStat((byte) 11))) * this.scale / 100 * ByteUtils.randomInRange(85, 115) / 100;
                    // Compounds once per item level; for flag 9 at level 2, 88 becomes 92 and then
                    // 96. Flag 7's loop starts at 1, so its first level adds nothing.
                    switch (flags) {
                        case 7:
                            for (int i = 1; i < GameData.itemLevels[0]; i++) {
                                damage = damage * 11 / 10;
                            }
                            break;
                        case 9:
                            for (int i = 0; i < GameData.itemLevels[2]; i++) {
                                damage = damage * 105 / 100;
                            }
                            break;
                        case 10:
                            for (int i = 0; i < GameData.itemLevels[3]; i++) {
                                damage = damage * 11 / 10;
                            }
                            break;
                        case 11:
                            for (int i = 0; i < GameData.itemLevels[4]; i++) {
                                damage = damage * 115 / 100;
                            }
                            break;
                    }
                    if (reduceStat > 0) {
                        // An enemy stat of 50 leaves 150/200 of the damage, so 96 becomes 72.
                        damage = (200 - enemy.getStat((byte) (reduceStat + 12 - 3))) * damage / 200;
                    }
                    if (this.effectId >= 0) {
                        enemy.applySkillEffects(this.effectId, damage);
                    }
                    BattleScene.getInstance().addEffect(8, (enemy.layer == 1 ? 2 : 0), damage, enemy.posX, enemy.posY - 50, 0, -2);
                    enemy.changeHp(-damage);
                    if (this.hitFrameSet != -1) {
                        // The hit effect uses the owner's frame set and stays on the enemy for one
                        // run of that animation.
                        Effects.getInstance().spawn(enemy, (Creature) owner, this.hitFrameSet);
                    }
                    break;
            }
            // Flags 4, 7, 9, 10 and 11 return false even after a hit, so the effect stays alive
            // and can keep hitting.
            switch (flags) {
                case 4:
                case 7:
                case 9:
                case 10:
                case 11:
                    break;
                default:
                    return true;
            }
        }
        return false;
    }

    public final void draw(javax.microedition.lcdui.Graphics graphics) {
        switch (flags) {
            case 6:
                GameDataLoader.effectCache.drawFrameAt(graphics, frameSet, frame, x, y);
                break;
            default:
                owner.drawFrameAt(graphics, frameSet, frame, x, y);
                break;
        }
    }

    /**
     * Leaves flags, mode, target and extraValue alone, so a reused slot keeps its old values
     * unless configure, the target assignment and setStats overwrite them.
     */
    public final void init(AnimatedEntity anim, int frameSet, int hitFrameSet, int velocity, int direction, int xPos, int yPos, int timer, int z) {
        this.owner = anim;
        this.frameSet = frameSet;
        this.hitFrameSet = hitFrameSet;
        this.velocity = velocity;
        this.direction = direction;
        // Shifting right 10 bits divides by 1024, rounding toward negative infinity.
        this.stepX = velocity * ByteUtils.cosDegrees(direction) >> 10;
        this.stepY = velocity * ByteUtils.sinDegrees(direction) >> 10;
        this.x = xPos;
        this.y = yPos;
        this.timer = timer;
        this.z = z;
        frame = 0;
        time = 0;
    }

    public final boolean advance() {
        if (timer > 0) {
            // Mode 4 heals only when this countdown reaches 0, not when step zeroes the timer.
            if (--timer == 0) {
                switch (mode) {
                    case 4:
                        int amt = 40 / (GameData.level + 40) * 10 + 3;
                        GameData.hero.changeHp(GameData.hero.getStat((byte) 7) * amt / 100 + 100);
                        break;
                }
            }
        }

        if (timer == 0) {
            return false;
        }
        switch (flags) {
            case 3:
                if (timer == 1) {
                    // Timer 1 here is one advance before expiry, so the update is sent once.
                    GameData.sendItemUpdate(this.effectId, this.scale, extraValue);
                }
                return true;
            case 5:
                for (int i = 0; i < BattleScene.enemyCount; i++) {
                    if (BattleScene.enemies[i].layer == 2) {
                        if (applyTo(BattleScene.enemies[i])) {
                            return false;
                        }
                    }
                }
                break;
            case 0:
            case 6:
                return true;
            default:
                for (short i = 0; i < BattleScene.enemyCount; i++) {
                    // For flags that end on a hit, the first hit stops the scan; the others keep
                    // scanning and can damage every overlapping enemy in one advance.
                    if (Creature.noLayerOverlap(((Creature) owner).layer, BattleScene.enemies[i].layer)) {
                        if (applyTo(BattleScene.enemies[i])) {
                            return false;
                        }
                    }
                }
                break;
        }
        return true;
    }

    public final void configure(int flags, int reduceStat, int mode, int effectId, int scale) {
        this.flags = (byte) flags;
        this.reduceStat = (byte) reduceStat;
        this.mode = (byte) mode;
        this.effectId = effectId;
        this.scale = scale;
    }

    public final void step() {
        switch (mode) {
            case 1:
            case 2:
            case 3:
                switch (target.entityType) {
                    case 6:// Hero
                    case 7:
                    case 8:
                    case 10:
                        // A dead, disabled creature target ends the effect at the next advance.
                        if (((Creature) target).hp <= 0 && ((Creature) target).disabled) {
                            timer = 0;
                        }
                        break;
                }
                break;
        }
        switch (mode) {
            case 1:
                direction = ByteUtils.angleDegreesApprox(target.posX - x, target.posY - y);
                stepX = velocity * ByteUtils.cosDegrees(direction) >> 10;
                stepY = velocity * ByteUtils.sinDegrees(direction) >> 10;
                break;
            case 2:
                // Example: 90 pixels away with timer 2 moves 30 per step.
                stepX = (target.posX - x) / (timer + 1);
                stepY = (target.posY - y) / (timer + 1);
                break;
            case 3:
                stepX = target.posX - x;
                stepY = target.posY + 1 - y;
                break;
            case 4:
                // While timer is above 20 the effect moves away from the hero at 80/(41 - timer):
                // 80 at timer 40, 7 at timer 30. After that it closes on a point 25 lower in y
                // than the hero.
                if (timer > 20) {
                    direction = ByteUtils.angleDegreesApprox(GameData.hero.posX - x, GameData.hero.posY - y);
                    stepX = -(80 / (40 - timer + 1) * ByteUtils.cosDegrees(direction) >> 10);
                    stepY = -(80 / (40 - timer + 1) * ByteUtils.sinDegrees(direction) >> 10);
                    break;
                }
                stepX = (GameData.hero.posX - x) / (timer + 1);
                stepY = (GameData.hero.posY - y - 25) / (timer + 1);
                break;
        }
        x += stepX;
        y += stepY;
    }

    public final void setStats(int effectId, int scale, int extraValue) {
        this.effectId = effectId;
        this.scale = scale;
        this.extraValue = extraValue;
    }

    public final void reset() {
        timer = 0;
        frame = 0;
        time = 0;
        owner = target = null;
    }

    /**
     * Moves to the next frame every second call; a frame already past the count wraps to 0 at
     * once.
     */
    public final void nextFrame() {
        time++;

        switch (flags) {
            case 6:
                if (frame >= GameDataLoader.effectCache.frameSets[frameSet].length) {
                    time = 2;
                }
                break;
            default:
                if (frame >= owner.getFrameCountOf(frameSet)) {
                    time = 2;
                }
                break;
        }
        if (time >= 2) {
            time = 0;

            switch (flags) {
                case 6:
                    frame++;
                    frame = frame < GameDataLoader.effectCache.frameSets[frameSet].length ? frame : 0;
                    break;
                default:
                    frame++;
                    frame = frame < owner.getFrameCountOf(frameSet) ? frame : 0;
                    break;
            }

        }
    }
}
