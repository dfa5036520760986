/**
 * Base for battle units that carry hit points, 17 stats and 22 timed effects, and that walk on a
 * 16-pixel tile grid. move walks in chunks no longer than a tile. After each chunk it pulls the
 * unit back out of walls found by hitsWall and out of units found by tryPush, and in mode 1 it
 * sidesteps around what stopped it. tryPush also lets a flipped type 8 unit in render mode 1 shove
 * type 6 units and kill type 7 units. addEffect and applySkillEffects fill the effects table,
 * tickEffects counts it down, getStat reads stats through it, and changeHp clamps hp and calls the
 * subclass's onDeath at 0.
 */
public abstract class Creature extends AnimatedEntity {
    /**
     * One row per effect type: [0] holds the remaining ticks and [1] the power. A row counts as
     * running while [0] is above 0, and tickEffects zeroes the power when the ticks reach 0.
     */
    public short[][] effects;

    /**
     * Base values, meant to be read through getStat, which adds running effects or scales by them;
     * index 7 is the hp cap that changeHp enforces.
     */
    public int[] stats;

    /**
     * Pixels per step for startMove; also the collision margin for pushing in tryPush and how far
     * ahead the sidestep search in move probes.
     */
    public int moveStep;

    public int enemyIndex;

    /**
     * changeHp clamps it to 0..getStat(7) after each change, unless the type 6 rule there undoes
     * the change.
     */
    public int hp;

    public int kind;

    /**
     * Must be nonzero for canAct to return true.
     */
    public byte active;

    /**
     * Bit mask of sides: canTarget refuses any target whose layer shares a bit with this one, so
     * layers 1 and 2 can target each other while 3 and 1 cannot.
     */
    public byte layer;

    /**
     * The unit that made the last tryPush call return true; move reads its box to line this unit
     * up against it.
     */
    private AnimatedEntity blocker;

    /**
     * Largest sideways offset, in pixels, that the mode 1 sidestep search in move tries.
     */
    private short scanRange;

    /**
     * Set by move when a chunk was stopped by a wall or a unit; cleared at the start of each retry
     * pass.
     */
    private boolean blocked;

    // Set while the sidestep search probes a spot, so that tryPush neither shoves nor kills there.
    private boolean probing;

    /**
     * Both constructors set the same defaults: 22 effect rows of [ticks, power], 17 stats, hp
     * 50000, a 20-pixel sidestep range and a 4-pixel step.
     */
    public Creature() {
        active = 0;
        hp = 50000;
        effects = new short[22][2];
        stats = new int[17];
        blocked = false;
        scanRange = 20;
        moveStep = 4;
        solid = true;
    }

    /**
     * Passes the sprite and frame tables to AnimatedEntity, then sets the same defaults as the
     * no-argument constructor.
     */
    public Creature(javax.microedition.lcdui.Image sprite, byte[][] frames,
            byte[][][] tileSet, byte[][] tileFrames, short[][] hitBoxes) {
        super(sprite, frames, tileSet, tileFrames, hitBoxes);
        active = 0;
        hp = 50000;
        effects = new short[22][2];
        stats = new int[17];
        blocked = false;
        scanRange = 20;
        moveStep = 4;
        solid = true;
    }

    /**
     * True when the two masks share no bit, which canTarget requires before any other check: 1 and
     * 2 give 0 and so true, while 3 and 1 give 1 and so false.
     */
    public static final boolean noLayerOverlap(byte layer1, byte layer2) {
        return (layer1 & layer2) == 0;
    }

    /**
     * Returns true when a unit at (x, y) would be stopped by another visible unit and records that
     * unit in blocker; otherwise it returns false.
     */
    private boolean tryPush(int x, int y) {
        // Only the first visibleUnitCount entries of visibleUnitIndices are scanned, so no other
        // unit can stop this one or be pushed by it.
        BattleScene battle = BattleScene.getInstance();

        for (int i = 0; i < battle.visibleUnitCount; i++) {
            // A unit of type 8 that is flipped and in render mode 1 does not get stopped by
            // others: it shoves type 6 units and kills type 7 units it touches, unless probing.
            if ((entityType == 8)
                    && ((Animated) this).flipped
                    && (renderMode == 1)) {
                switch (battle.units[battle.visibleUnitIndices[i]].entityType) {
                    case 6:
                        if ((battle.units[battle.visibleUnitIndices[i]] != this )
                                && collidesWithMargin(x, y,
                                        battle.units[battle.visibleUnitIndices[i]],
                                        moveStep)
                                ) {
                            AnimatedEntity pushable = battle.units[battle.visibleUnitIndices[i]];

                            // The shift follows this unit's direction field, not the direction
                            // argument of move: 0 toward smaller y, 1 larger y, 2 smaller x, 3
                            // larger x.
                            int dy = 0;
                            int dx = 0;

                            // dy carries the shift for directions 0 and 1, which move along Y, and
                            // dx the shift for 2 and 3, which move along X.
                            switch (direction) {
                                case 0:
                                    dy=dy - moveStep;
                                    break;

                                case 1:
                                    dy=dy + moveStep;
                                    break;

                                case 2:
                                    dx=dx - moveStep;
                                    break;

                                case 3:
                                    dx=dx + moveStep;
                                    break;
                            }

                            // moved stays true when the push works and also while probing, so a
                            // pushable unit never blocks a probe and is never shifted by one.
                            boolean moved = true;

                            // The pushed unit runs its own tryPush at the new spot, so a wall, a
                            // unit of type 3, 4 or 5, or a flipped type 7 or 8 unit there makes
                            // the push fail and this unit counts as blocked.
                            if ((((Creature) pushable).hitsWall(pushable.posX + dx,
                                    pushable.posY + dy))
                                    || ((Creature) pushable).tryPush(pushable.posX + dx,
                                            pushable.posY + dy)) {
                                moved = false;

                            } else if (!probing) {
                                switch (direction) {
                                    case 0:
                                    case 1:
                                        pushable.posY=pushable.posY + dy;
                                        break;

                                    case 2:
                                    case 3:
                                        pushable.posX=pushable.posX + dx;
                                        break;
                                }
                            }

                            // Only a failed push stops this unit; after a successful one the scan
                            // goes on with the next visible unit.
                            if (!moved) {
                                blocker = battle.units[battle.visibleUnitIndices[i]];

                                return true;
                            }
                        }
                        break;

                    case 7:
                        if ((battle.units[battle.visibleUnitIndices[i]] != this )
                                && collidesWithMargin(x, y,
                                        battle.units[battle.visibleUnitIndices[i]],
                                        moveStep)
                                ) {
                            // Type 7 units touched here never stop this unit; a living one loses
                            // 99999 hp, so any hp of 99999 or less ends at 0 and its onDeath runs.
                            if (!probing && ((Animated) battle.units[battle.visibleUnitIndices[i]]).hp > 0) {
                                ((Animated) battle.units[battle.visibleUnitIndices[i]]).changeHp(-99999);
                            }
                        }
                        break;
                }

            } else {
                // For every other mover, units of types 3, 4 and 5 block on any overlap and types
                // 7 and 8 block only while flipped; type 6 and all other types never block here.
                switch (battle.units[battle.visibleUnitIndices[i]].entityType) {
                    case 3:
                    case 4:
                    case 5:
                        if (overlaps(x, y, battle.units[battle.visibleUnitIndices[i]])) {
                            blocker = battle.units[battle.visibleUnitIndices[i]];

                            return true;
                        }
                        break;

                    case 7:
                    case 8:
                        if ((battle.units[battle.visibleUnitIndices[i]] != this )
                                && ((Animated) battle.units[battle.visibleUnitIndices[i]]).flipped) {
                            if (overlaps(x, y,
                                    battle.units[battle.visibleUnitIndices[i]])) {
                                blocker = battle.units[battle.visibleUnitIndices[i]];

                                return true;
                            }
                        }
                        break;
                }
            }
        }

        return false;
    }

    /**
     * probing makes tryPush test units without shoving or killing anything, so the sidestep search
     * in move can try many spots; blocker is still set when a unit is in the way.
     */
    private boolean isBlocked(int x, int y) {
        probing = true;
        boolean result = hitsWall(x, y) || tryPush(x, y);
        probing = false;
        return result;
    }

    /**
     * Manhattan distance between positions: (10, 5) and (4, 9) give 6 + 4 = 10.
     */
    public final int distanceTo(Creature other) {
        return Math.abs(posX - other.posX)
                + Math.abs(posY - other.posY);
    }

    /**
     * For a type 6 unit a loss sets BattleScene.flashFrames to 2 first, so the flash happens even
     * when the change is undone below.
     */
    public final void changeHp(int change) {
        switch (entityType) {
            case 6:
                if (change < 0) {
                    BattleScene.flashFrames = 2;
                }
                break;
        }

        hp += change;

        switch (entityType) {
            case 6:
                // While ShopMenu.timers[0] is 0 or more and GameData.hero's hp, read after the
                // change, is under 10 percent of its stat 7, the change is undone. With a cap of
                // 1000, hp 150 and a change of -60 give 90, which is under 100, so hp goes back to
                // 150. Gains are undone the same way.
                if ((ShopMenu.timers[0] >= 0)
                        && (GameData.hero.hp < (GameData.hero.getStat((byte) 7) * 10 / 100))) {
                    hp -= change;
                } else {
                    // Clamps hp to 0..stat 7. Every call that leaves hp at 0 clears effects and
                    // calls onDeath again, even if hp was already 0.
                    if (hp < 0)
                        hp = 0;

                    if (hp > getStat((byte) 7))
                        hp = getStat((byte) 7);

                    if (hp == 0) {
                        clearEffects();

                        onDeath();
                    }
                }
                break;

            default:
                // Other types clamp the same way, without the undo rule.
                if (hp < 0)
                    hp = 0;

                if (hp > getStat((byte) 7))
                    hp = getStat((byte) 7);

                if (hp == 0) {
                    clearEffects();

                    onDeath();
                }
                break;
        }
    }

    public final void applySkillEffects(int skillId, int damage) {
        // A roll from randomInRange(0, 99) that reaches column 0 cancels every effect of the
        // skill, so column 0 works as a chance in percent.
        if (ByteUtils.randomInRange(0, 99) >= GameDataLoader.battleFieldTable[skillId][0]) {
            return;
        }

        // Column 2 counts the (type, power) pairs stored from column 3 on: pair i sits at 3 + 2i
        // and 4 + 2i, and every pair uses the duration in column 1.
        for (int i = 0; i < GameDataLoader.battleFieldTable[skillId][2]; i++) {
            switch (GameDataLoader.battleFieldTable[skillId][3 + (i << 1)]) {
                // For type 3 a stored power of 20 with damage 350 gives 20 * 350 / 100 = 70. Each
                // effect still goes through addEffect, which may resist or refuse it.
                case 3:
                    // power is given as a percentage of the damage
                    addEffect(GameDataLoader.battleFieldTable[skillId][3 + (i << 1)],
                            GameDataLoader.battleFieldTable[skillId][4 + (i << 1)] * damage / 100,
                            GameDataLoader.battleFieldTable[skillId][1]);
                    break;

                default:
                    addEffect(GameDataLoader.battleFieldTable[skillId][3 + (i << 1)],
                            GameDataLoader.battleFieldTable[skillId][4 + (i << 1)],
                            GameDataLoader.battleFieldTable[skillId][1]);
                    break;
            }
        }
    }

    public final boolean move(int mode, byte direction, int distance) {
        // A negative distance walks the opposite way: direction 0 with -10 becomes direction 1
        // with 10.
        if (distance < 0) {
            switch (direction) {
                case 0:
                    direction=1;
                    break;

                case 1:
                    direction=0;
                    break;

                case 2:
                    direction=3;
                    break;

                case 3:
                    direction=2;
                    break;
            }

            distance=-distance;
        }

        // Each pass starts with blocked cleared, so the result covers only chunks walked since the
        // last sidestep. In mode 1 every stop leads to a sidestep and a new pass, so mode 1
        // returns false. Other modes walk the remaining chunks anyway and return true if any chunk
        // was stopped.
        retry:
        while (true) {
            blocked=false;

            while (distance > 0) {
                int d = 0;
                // Chunks are at most one tile long, so no wall tile can be passed over between two
                // checks: with tileWidth 16, a distance of 40 is walked as 16, 16 and 8.
                if (distance < TileMap.tileWidth) {
                    d = distance;
                } else {
                    d = TileMap.tileWidth;
                }

                distance=distance - d;

                switch (direction) {
                    case 0:
                        move(0, -d);

                        // A wall moves the top edge (posY + box 4) down to the next tile border;
                        // the + 16 keeps the % operand from going negative for top edges from -16
                        // up. Top edge 37: (37 + 16) % 16 = 5, so it moves by 11 to 48.
                        if (hitsWall(posX, posY)) {
                            move(0,
                                    16 - (posY + getBox(4) + 16) % 16);

                            blocked=true;
                        }

                        // A unit in the way, checked after the wall correction, lines this unit's
                        // top edge up with the blocker's box 5 edge.
                        if (tryPush(posX, posY)) {
                            move(0,
                                    (blocker.posY + blocker.getBox(5) - posY)
                                            - getBox(4));

                            blocked=true;
                        }
                        break;

                    case 1:
                        move(0, d);

                        // The bottom edge (posY + box 5) goes back to the last pixel before its
                        // tile: a bottom edge of 50 gives 50 % 16 = 2 and a move of -3, to 47.
                        if (hitsWall(posX, posY)) {
                            move(
                                    0,
                                    -(((posY + getBox(5)) % 16) + 1));

                            blocked=true;
                        }

                        // Here the bottom edge is lined up with the blocker's box 4 edge.
                        if (tryPush(posX, posY)) {
                            move(0,
                                    (blocker.posY + blocker.getBox(4) - posY)
                                            - getBox(5));

                            blocked=true;
                        }
                        break;

                    case 2:
                        move(-d, 0);

                        // Same as direction 0 along x, using the left edge in box 6.
                        if (hitsWall(posX, posY)) {
                            move(16
                                    - ((posX + getBox(6) + 16) % 16),
                                    0);

                            blocked=true;
                        }

                        if (tryPush(posX, posY)) {
                            move((blocker.posX + blocker.getBox(7) - posX)
                                    - getBox(6), 0);

                            blocked=true;
                        }
                        break;

                    case 3:
                        move(d, 0);

                        // Same as direction 1 along x, using the right edge in box 7: right edge
                        // 33 gives 33 % 16 = 1 and moves by -2 to 31.
                        if (hitsWall(posX, posY)) {
                            move(
                                    -(((posX + getBox(7)) % 16) + 1),
                                    0);

                            blocked=true;
                        }

                        if (tryPush(posX, posY)) {
                            move(
                                    (blocker.posX + blocker.getBox(6) - posX)
                                            - getBox(7), 0);

                            blocked=true;
                        }
                        break;
                }

                // Only mode 1 sidesteps. The search reads this unit's direction field, not the
                // direction argument, so the two match only when the caller passes the field, as
                // startMove does.
                switch (mode) {
                    case 1:
                        if (blocked) {
                            // sidestep around the obstacle, then go on with a fresh blocked state
                            switch (this.direction) {
                                case 0:
                                    // For each offset t, the spot t to the right is tried before
                                    // the spot t to the left. A side drops out for good once its
                                    // spot in the current row is blocked. A side wins when its
                                    // spot is free and the spot one moveStep ahead of it is also
                                    // free, and the unit then shifts toward it by at most
                                    // moveStep.
                                    for (int t = 0, left = 1, right = 1; t < scanRange; t += 6) {
                                        if ((right == 1)
                                                && isBlocked(posX + t, posY)) {
                                            right=0;

                                        } else if ((right == 1)
                                                && !isBlocked(posX
                                                        + t, posY - moveStep)) {
                                            if (t > moveStep)
                                                t=moveStep;

                                            move(t, 0);

                                            break;
                                        }

                                        if ((left == 1)
                                                && isBlocked(posX - t, posY)) {
                                            left=0;

                                        } else if ((left == 1)
                                                && !isBlocked(posX
                                                        - t, posY - moveStep)) {
                                            move((t > moveStep) ? -moveStep : -t,
                                                    0);

                                            break;
                                        }

                                        // With scanRange 20 the offsets run 0, 6, 12, 18 and then
                                        // 19: this reset to 13, followed by the += 6, makes the
                                        // last try land on scanRange - 1.
                                        if ((t > (scanRange - 6 - 1))
                                                && (t < (scanRange - 1))) {
                                            t=(scanRange - 6 - 1);
                                        }
                                    }
                                    break;

                                case 1:
                                    // Same search as direction 0, but the spot ahead is moveStep
                                    // toward larger y.
                                    for (int t = 0, left = 1, right = 1; t < scanRange; t += 6) {
                                        if ((right == 1)
                                                && isBlocked(posX + t, posY)) {
                                            right=0;
                                        } else if ((right == 1)
                                                && !isBlocked(posX
                                                        + t, posY + moveStep)) {
                                            if (t > moveStep)
                                                t=moveStep;

                                            move(t, 0);

                                            break;
                                        }

                                        if ((left == 1)
                                                && isBlocked(posX - t, posY)) {
                                            left=0;
                                        } else if ((left == 1)
                                                && !isBlocked(posX
                                                        - t, posY + moveStep)) {
                                            move((t > moveStep) ? -moveStep : -t,
                                                    0);

                                            break;
                                        }

                                        if ((t > (scanRange - 6 - 1))
                                                && (t < (scanRange - 1))) {
                                            t=(scanRange - 6 - 1);
                                        }
                                    }
                                    break;

                                case 2:
                                    // For the x directions the search runs along y, offset +t
                                    // first and then -t, and the spot ahead is moveStep toward
                                    // smaller x.
                                    for (int t = 0, left = 1, right = 1; t < scanRange; t += 6) {
                                        if ((right == 1)
                                                && isBlocked(posX, posY + t)) {
                                            right=0;
                                        } else if ((right == 1)
                                                && !isBlocked(posX
                                                        - moveStep, posY + t)) {
                                            if (t > moveStep)
                                                t=moveStep;

                                            move(0, t);

                                            break;
                                        }

                                        if ((left == 1)
                                                && isBlocked(posX, posY - t)) {
                                            left=0;
                                        } else if ((left == 1)
                                                && !isBlocked(posX
                                                        - moveStep, posY - t)) {
                                            move(0, (t > moveStep) ? -moveStep
                                                    : -t);

                                            break;
                                        }

                                        if ((t > (scanRange - 6 - 1))
                                                && (t < (scanRange - 1))) {
                                            t=(scanRange - 6 - 1);
                                        }
                                    }
                                    break;

                                case 3:
                                    // As in direction 2, with the spot ahead moveStep toward
                                    // larger x.
                                    for (int t = 0, left = 1, right = 1; t < scanRange; t += 6) {
                                        if ((right == 1)
                                                && isBlocked(posX, posY + t)) {
                                            right=0;
                                        } else if ((right == 1)
                                                && !isBlocked(posX
                                                        + moveStep, posY + t)) {
                                            if (t > moveStep)
                                                t=moveStep;

                                            move(0, t);

                                            break;
                                        }

                                        if ((left == 1)
                                                && isBlocked(posX, posY - t)) {
                                            left=0;
                                        } else if ((left == 1)
                                                && !isBlocked(posX
                                                        + moveStep, posY - t)) {
                                            move(0, (t > moveStep) ? -moveStep
                                                    : -t);

                                            break;
                                        }

                                        if ((t > (scanRange - 6 - 1))
                                                && (t < (scanRange - 1))) {
                                            t=(scanRange - 6 - 1);
                                        }
                                    }
                                    break;
                            }
                            continue retry;
                        }
                        break;
                }
            }
            break;
        }

        return blocked;
    }

    /**
     * Mode 2 allows only this unit itself and skips every other check. Otherwise the layers must
     * share no bit and this unit must pass canAct. Then mode 0 needs the boxes to overlap, mode 1
     * always passes, mode 3 passes only when this unit is of type 6, and any other mode gives
     * false.
     */
    public final boolean canTarget(int mode, Creature enemy) {
        boolean result = false;

        if (mode == 2) {
            result = (this == enemy);
        } else if (!noLayerOverlap(enemy.layer, layer)) {
        } else if (canAct()) {
            switch (mode) {
                case 0:
                    // Strict tests on both axes: this unit's box 4..5 span against the target's
                    // 0..1 span, and 6..7 against 2..3. Spans 10..20 and 20..30 only touch, since
                    // 20 > 20 fails, so they do not count.
                    result = ((posY + getBox(4) < enemy.posY + enemy.getBox(1))
                            && (posY + getBox(5) > enemy.posY + enemy.getBox(0))
                            && (posX + getBox(6) < enemy.posX + enemy.getBox(3)) && (posX
                            + getBox(7) > enemy.posX + enemy.getBox(2)));
                    break;

                case 1:
                    result = true;
                    break;

                case 3:
                    if (entityType == 6) {
                        result = true;
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * While effect 2 runs, addEffect refuses types 1, 3, 4, 5 and 6.
     */
    public final boolean isImmune() {
        return (effects[2][0] > 0);
    }

    /**
     * Turns the box edges (4 top, 5 bottom, 6 left, 7 right) at (x, y) into tile columns and rows
     * with >> 4, which rounds negative coordinates down, and checks every tile the box covers; the
     * first solid tile ends the scan.
     */
    public final boolean hitsWall(int x, int y) {
        int x1 = (getBox(6) + x) >> 4;
        int x2 = (getBox(7) + x) >> 4;

        int y1 = (getBox(4) + y) >> 4;
        int y2 = (getBox(5) + y) >> 4;

        for (int tx = x1; tx <= x2; tx++) {
            for (int ty = y1; ty <= y2; ty++) {
                byte tile = TileMap.getInstance().getTileType(tx, ty);

                switch (tile) {
                    case -2:
                    case 0:
                        return true;

                    // tiles 1 to 8 are only partly solid
                    case 1:
                        // Tile 1 blocks only a box whose top edge reaches above the tile's top
                        // border: for the row starting at 48, a top edge of 45 is blocked and 50
                        // is not. Tiles 2, 3 and 4 do the same for the left, bottom and right
                        // borders, and 5 to 8 each combine two borders.
                        if ((getBox(4) + y < ty << 4))
                            return true;

                        break;

                    case 2:
                        if ((getBox(6) + x < tx << 4))
                            return true;

                        break;

                    case 3:
                        if ((getBox(5) + y > (ty + 1) << 4))
                            return true;

                        break;

                    case 4:
                        if ((getBox(7) + x > (tx + 1) << 4))
                            return true;

                        break;

                    case 5:
                        if ((getBox(6) + x < tx << 4) || (getBox(4) + y < ty << 4))
                            return true;

                        break;

                    case 6:
                        if ((getBox(6) + x < tx << 4)
                                || (getBox(5) + y > (ty + 1) << 4))
                            return true;

                        break;

                    case 7:
                        if ((getBox(5) + y > (ty + 1) << 4)
                                || (getBox(7) + x > (tx + 1) << 4))
                            return true;

                        break;

                    case 8:
                        if ((getBox(7) + x > (tx + 1) << 4)
                                || (getBox(4) + y < ty << 4))
                            return true;

                        break;

                    // interactive tiles: solid, and triggered when the player touches them
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:

                        // Only type 6 units fire onInteract, and only for the first such tile the
                        // scan reaches (columns outer, rows inner). This also happens when the
                        // sidestep search in move probes a spot through isBlocked.
                        switch (entityType) {
                            case 6:
                                MapScript.getInstance().onInteract(tile);
                                break;
                        }

                        return true;
                }
            }
        }

        return false;
    }

    /**
     * The subclass's toFrame maps the action index to a frame before setAnimation gets it.
     */
    public final void setActionAnimation(int index) {
        setAnimation(toFrame(index));
    }

    /**
     * A unit acts only while it is on screen, alive and flagged active, and effect 0 is not
     * running.
     */
    public final boolean canAct() {
        return isOnScreen() && (hp > 0) && (active != 0)
                && (effects[0][0] <= 0);
    }

    /**
     * Types 3 to 6 are refused while immune and otherwise resisted with a fixed chance (13, 14, 12
     * and 15 percent). Type 1 is refused while immune, or when its running ticks already reach the
     * new duration. An effect that gets through overwrites its row, so a new type 3 replaces the
     * old one's power and time.
     */
    public final void addEffect(int type, int power, int duration) {
        switch (type) {
            case 3:
            case 4:
            case 5:
            case 6:
                if (!isImmune()) {
                    int rate = 0;

                    switch (type) {
                        case 3:
                            rate = 13;
                            break;

                        case 4:
                            rate = 14;
                            break;

                        case 5:
                            rate = 12;
                            break;

                        case 6:
                            rate = 15;
                            break;
                    }

                    // chance to resist the effect
                    if (ByteUtils.randomInRange(0, 99) < rate) {
                        return;
                    }
                } else {
                    return;
                }
                break;

            default:
                break;
        }

        switch (type) {
            case 1:
                // Type 1 does not replace a running type 1 that has at least as many ticks left,
                // and never applies while immune.
                if (isImmune() || (effects[type][0] >= duration)) {
                    return;
                }
                break;

            // Type 5 also resets the action animation, spawns a visual through Effects, applies a
            // type 1 effect with the same power and duration, and calls onAct, all before its own
            // row is written. That type 1 can still be refused when a longer type 1 is running.
            case 5:
                setActionAnimation(0);

                Effects.getInstance().spawn(this,
                        2,
                        duration);

                addEffect(1, power, duration);

                onAct();
                break;
        }

        // The casts keep only 16 bits, so values above 32767 wrap.
        effects[type][0] = (short) duration;
        effects[type][1] = (short) power;
    }

    /**
     * Indices 1 to 6 and 12 to 15 add the power of a running effect, and 7 to 11 scale by it as a
     * percent. Effect 6 then halves indices 8 and 9, and effect 4 halves 12 to 15 and cuts 11 to
     * four fifths. Indices 0 and 16 come back unchanged.
     */
    public final int getStat(byte index) {
        int stat = stats[index];

        switch (index) {
            case 1:
                // Index n from 1 to 6 reads effect n + 6.
                if (effects[7][0] > 0) {
                    stat += effects[7][1];
                }
                break;

            case 2:
                if (effects[8][0] > 0) {
                    stat += effects[8][1];
                }
                break;

            case 3:
                if (effects[9][0] > 0) {
                    stat += effects[9][1];
                }
                break;

            case 4:
                if (effects[10][0] > 0) {
                    stat += effects[10][1];
                }
                break;

            case 5:
                if (effects[11][0] > 0) {
                    stat += effects[11][1];
                }
                break;

            case 6:
                if (effects[12][0] > 0) {
                    stat += effects[12][1];
                }
                break;

            // Base 1000 with effect 13 at power 120 gives 1000 * 120 / 100 = 1200.
            case 7:
                if (effects[13][0] > 0) {
                    stat = stat * effects[13][1] / 100;
                }
                break;

            case 8:
                if (effects[14][0] > 0) {
                    stat = stat * effects[14][1] / 100;
                }

                if (effects[6][0] > 0) {
                    stat = stat >> 1;
                }

                break;

            case 9:
                if (effects[15][0] > 0) {
                    stat = stat * effects[15][1] / 100;
                }

                if (effects[6][0] > 0) {
                    stat = stat >> 1;
                }

                break;

            case 10:
                if (effects[16][0] > 0) {
                    stat = stat * effects[16][1] / 100;
                }

                break;

            case 11:
                if (effects[17][0] > 0) {
                    stat = stat * effects[17][1] / 100;
                }

                if (effects[4][0] > 0) {
                    // (stat << 2) / 5 keeps four fifths: 200 becomes 160.
                    stat = (stat << 2) / 5;
                }

                break;

            // Index 12 reads effect 19 and index 13 reads effect 18, while 14 and 15 read 20 and
            // 21.
            case 12:
                if (effects[19][0] > 0) {
                    stat += effects[19][1];
                }

                if (effects[4][0] > 0) {
                    stat = stat >> 1;
                }

                break;

            case 13:
                if (effects[18][0] > 0) {
                    stat += effects[18][1];
                }

                if (effects[4][0] > 0) {
                    stat = stat >> 1;
                }

                break;

            case 14:
                if (effects[20][0] > 0) {
                    stat += effects[20][1];
                }

                if (effects[4][0] > 0) {
                    stat = stat >> 1;
                }

                break;

            case 15:
                if (effects[21][0] > 0) {
                    stat += effects[21][1];
                }

                if (effects[4][0] > 0) {
                    stat = stat >> 1;
                }

                break;
                
            default:
                break;
        }

        return stat;
    }

    /**
     * Adds a facing offset from the unit's angle to a base frame index. groupSize 1 and 2 pick
     * between two frames, 3 among four and 4 among eight; any other size leaves the index
     * unchanged.
     */
    public final int adjustByDirection(int index, int groupSize) {
        switch (groupSize) {
            case 1:
                if (angle >= 180)
                    index++;

                break;

            case 2:
                if ((angle <= 90) || (angle > 270))
                    index++;

                break;

            case 3:
                // Quarters: (45, 135] adds 1, (135, 225] adds 2, (225, 315] adds 0, and the rest,
                // up to 45 or above 315, adds 3.
                if ((angle > 45) && (angle <= 135))
                    index++;
                else if ((angle > 135) && (angle <= 225))
                    index += 2;
                else if ((angle <= 315) && (angle > 45))
                    ;
                else
                    index += 3;
                break;

            case 4:
                // Eighths: an angle of 100 falls in (67, 112] and adds 1, and an angle of 10
                // reaches the last branch and adds 3.
                if ((angle > 22) && (angle <= 67))
                    index += 7;
                else if ((angle > 67) && (angle <= 112))
                    index++;
                else if ((angle > 112) && (angle <= 157))
                    index += 6;
                else if ((angle > 157) && (angle <= 202))
                    index += 2;
                else if ((angle > 202) && (angle <= 247))
                    index += 4;
                else if ((angle > 247) && (angle <= 292))
                    ;
                else if ((angle > 292) && (angle <= 337))
                    index += 5;
                else
                    index += 3;
                break;
        }

        return index;
    }

    /**
     * addEffect calls this when a type 5 effect lands.
     */
    public abstract void onAct();

    /**
     * Returns the frame for an action index; setActionAnimation passes the result to setAnimation.
     */
    public abstract int toFrame(int index);

    /**
     * changeHp calls this whenever a change leaves hp at 0, including repeated calls while hp is
     * already 0.
     */
    public abstract void onDeath();

    /**
     * Every running effect loses one tick per call, and its power is cleared when the ticks reach
     * 0, so a finished effect leaves a zero row.
     */
    public final void tickEffects() {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][0] > 0) {
                effects[i][0]--;

                if (effects[i][0] == 0) {
                    effects[i][1] = 0;
                }
            }
        }

        // effect 3 deals its damage every 25 ticks
        if (((effects[3][0] % 25) == 1)) {
            // The test runs after the countdown, so an effect started at 100 ticks hits at 76, 51,
            // 26 and 1 left, four times, each while its power is still set. On a unit with no hp
            // left, effect 3 is ended instead.
            if (hp > 0) {
                // Passes the damage with posX and posY - 40; the second argument is 2 for layer 1
                // and 0 for any other layer.
                BattleScene.getInstance().addEffect(10,
                        (layer == 1) ? 2 : 0,
                        effects[3][1],
                        posX,
                        posY - 40,
                        0,
                        -2);

                changeHp(-effects[3][1]);

            } else {
                effects[3][0] = 0;
            }
        }
    }

    /**
     * changeHp calls this on death; it zeroes the ticks and power of every row.
     */
    public final void clearEffects() {
        for (int i = 0; i < effects.length; i++) {
            effects[i][0] = 0;
            effects[i][1] = 0;
        }
    }

    /**
     * One moveStep in the facing direction with sidestepping (mode 1), so it returns false.
     */
    public final void startMove() {
        move(1, direction, moveStep);
    }
}
