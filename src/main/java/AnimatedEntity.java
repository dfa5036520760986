/*
 * Positions and animates a sprite built from part tables: frameSets maps an animation and frame to
 * a part set, frameParts lists that set's pieces with offsets and flags, and partSizes gives each
 * piece's extents and sheet values for UiRenderer. loadData reads position, animation, flags and
 * bounds from level bytes, then hands the data to the subclass's onLoad. tick advances frames
 * every frameDelay calls, and the draw methods render the current or a chosen frame, with or
 * without the BattleScene camera. Per-frame boxes from hitBoxes and load-time bounds drive
 * visibility and collision tests, and a shared effect animation can be overlaid above the entity.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base animated entity with position, direction, animation state, and frame-based sprite rendering.
 */
public abstract class AnimatedEntity {

    /**
     * Rows are indexed by part set; entries 0..3 are top, bottom, left, right read as load bounds
     * for types 3 to 5, and entries 4..7 are top, bottom, left, right read by the collision tests.
     */
    public short[][] hitBoxes;

    public int posX;

    public int posY;

    public int animIndex;

    /**
     * Degrees; 270 matches direction 0 under setDirection.
     */
    public int angle = 270;

    public byte direction;

    public boolean solid = false;

    public boolean disabled = false;

    /**
     * Read from data[10..11] in loadData.
     */
    public short moveSpeed = 0;

    /**
     * Number of tick calls per frame advance.
     */
    public byte frameDelay = 2;

    public byte frameTick = 0;

    /**
     * Per sprite piece: entries 0 and 1 are the extents used for flag offsets, and entries 2 and 3
     * are passed to UiRenderer ahead of them.
     */
    public byte[][] partSizes;

    /**
     * Indexed by part set, then piece: {index into partSizes, flags, x offset, y offset}.
     */
    public byte[][][] frameParts;

    /**
     * frameSets[anim][frame] holds a part set index, read unsigned so values up to 255 work.
     */
    public byte[][] frameSets;

    public byte extraFlag = 0;

    /**
     * Set from the flag byte by loadData; checked by isOnScreen and release.
     */
    public byte entityType;

    public byte renderMode;

    public int animFrame;

    public Image spriteSheet;

    // Scratch state shared by the draw methods
    private int partSetIndex;
    private int drawX;
    private int drawY;
    private byte partFlags;
    private int partIndex;
    /**
     * Load-time bounds relative to posX/posY, read by isOnScreen and by other entities'
     * collidesWith.
     */
    private short boundLeft, boundRight, boundTop, boundBottom;
    /**
     * GameMain.frameCount value after which drawEffect stops the effect.
     */
    private int stateEndTime;

    public AnimatedEntity() {
    }

    public AnimatedEntity(Image spriteSheet) {
        this.spriteSheet = spriteSheet;
    }

    public AnimatedEntity(Image sprite, byte[][] sizeTable, byte[][][] partTable, byte[][] anim, short[][] bounds) {
        this.spriteSheet = sprite;
        this.partSizes = sizeTable;
        this.frameParts = partTable;
        this.frameSets = anim;
        this.hitBoxes = bounds;
    }

    /**
     * Returns the index plus one of the lowest set bit among bits 1..7, or 0 if none of them is set.
     */
    public static byte lowestSetBitIndex(byte value) {
        int v = value & 0xFF;
        // Bit 0 is skipped because loadData reads it as the disabled flag; e.g. 0x09 has bit 3 set
        // and returns 4, while 0x01 alone returns 0.
        for (byte i = 1;i < 8;i++) {
            if ((v & (1 << i)) != 0) {
                return (byte) (i + 1);
            }
        }
        return 0;
    }

    /**
     * Draws the current animation frame at the entity's position unless it is disabled.
     */
    public void draw(Graphics g) {
        if (disabled) {
            return;
        }
        // Masking keeps part set indexes above 127 positive.
        partSetIndex = frameSets[animIndex][animFrame] & 0xFF;
        for (int i = 0;i < frameParts[partSetIndex].length;i++) {
            partFlags = frameParts[partSetIndex][i][1];
            partIndex = frameParts[partSetIndex][i][0];
            drawX = posX + frameParts[partSetIndex][i][2];
            drawY = posY + frameParts[partSetIndex][i][3];
            // Flags above 3 shift X by entry 0 and Y by entry 1, with bit 2 cancelling the X
            // shift; flags 0 to 3, or negative bytes, swap the roles of the two entries.
            if (partFlags > 3) {
                drawX -= (partSizes[partIndex][0] & 0xFF);
                if ((partFlags & 2) != 0) {
                    drawX += partSizes[partIndex][0] & 0xFF;
                }
                if ((partFlags & 1) != 0) {
                    drawY -= partSizes[partIndex][1] & 0xFF;
                }
            } else {
                // For example, posX 100, posY 50, offset (4, -10), flags 1 and entry 1 equal to 8
                // give drawX 96 and drawY 40.
                if ((partFlags & 1) != 0) {
                    drawX -= partSizes[partIndex][1] & 0xFF;
                }
                if ((partFlags & 2) != 0) {
                    drawY -= partSizes[partIndex][0] & 0xFF;
                }
            }
            UiRenderer.drawBackgroundClipped(g, spriteSheet, partSizes[partIndex][2] & 0xFF, partSizes[partIndex][3] & 0xFF, partSizes[partIndex][1] & 0xFF, partSizes[partIndex][0] & 0xFF, partFlags, drawX, drawY);
        }
    }

    /**
     * Draws part set anim (an index into frameParts, not frameSets) with no camera offset,
     * applying the same flag shifts as draw and ignoring disabled.
     */
    public void drawAt(Graphics g, int anim, int x, int y) {
        for (int i = 0;i < frameParts[anim].length;i++) {
            drawX = frameParts[anim][i][2] + x;
            drawY = frameParts[anim][i][3] + y;
            partFlags = frameParts[anim][i][1];
            partIndex = frameParts[anim][i][0];
            if (partFlags > 3) {
                drawX -= partSizes[partIndex][0] & 0xFF;
                if ((partFlags & 2) != 0) {
                    drawX += (partSizes[partIndex][0] & 0xFF);
                }
                if ((partFlags & 1) != 0) {
                    drawY -= partSizes[partIndex][1] & 0xFF;
                }
            } else {
                if ((partFlags & 1) != 0) {
                    drawX -= partSizes[partIndex][1] & 0xFF;
                }
                if ((partFlags & 2) != 0) {
                    drawY -= partSizes[partIndex][0] & 0xFF;
                }
            }
            UiRenderer.drawBackgroundClipped(g, spriteSheet, (partSizes[partIndex][2] & 0xFF), (partSizes[partIndex][3] & 0xFF), (partSizes[partIndex][1] & 0xFF), (partSizes[partIndex][0] & 0xFF), partFlags, drawX, drawY);
        }
    }

    /**
     * Draws one piece with a caller-chosen transform and no flag offset.
     */
    public void drawPart(Graphics g, int part, int px, int py, int transform) {
        UiRenderer.drawBackgroundClipped(g, spriteSheet, partSizes[part][2] & 0xFF, partSizes[part][3] & 0xFF, partSizes[part][1] & 0xFF, partSizes[part][0] & 0xFF, transform, px, py);
    }

    public final void setEnabled(boolean b) {
        disabled = !b;
    }

    /**
     * Expects at least 12 bytes: data[0] animation, data[1] flags (bit 0 disabled, the lowest
     * other set bit gives entityType), data[2..9] four bound shorts, data[10..11] moveSpeed; pos
     * supplies x then y.
     */
    public final void loadData(short[] pos, byte[] data) {
        setPosition(pos[0], pos[1]);
        animIndex = data[0];
        disabled = (data[1] & 1) != 0;
        entityType = lowestSetBitIndex(data[1]);
        switch (entityType) {
            default:
                boundTop = (short) ByteUtils.combineShort(data[2], data[3]);
                boundBottom = (short) ByteUtils.combineShort(data[4], data[5]);
                boundLeft = (short) ByteUtils.combineShort(data[6], data[7]);
                boundRight = (short) ByteUtils.combineShort(data[8], data[9]);
                break;
            case 3:
            case 4:
            case 5:
                // Types 3 to 5 take bounds from the current frame's box entries 0..3, so frameSets
                // and hitBoxes must already be set; animFrame is not reset here.
                boundTop = getBox(0);
                boundBottom = getBox(1);
                boundLeft = getBox(2);
                boundRight = getBox(3);
                // An inverted box is cleared so the default below replaces it.
                if (boundTop > boundBottom || boundLeft > boundRight) {
                    boundBottom = 0;
                    boundRight = 0;
                    boundLeft = 0;
                    boundTop = 0;
                }
                break;
        }
        // Fall back to a default box when no bounds are given
        if (boundTop == 0 && boundBottom == 0 && boundLeft == 0 && boundRight == 0) {
            // The default box spans 46 across and 43 down, from 35 above posY to 8 below.
            boundRight = 23;
            boundLeft = -23;
            boundBottom = 8;
            boundTop = -35;
        }
        moveSpeed = (short) ByteUtils.combineShort(data[10], data[11]);
        // onLoad runs last so subclasses see the final position, bounds and speed.
        onLoad(data);
    }

    /**
     * Enabled type 8 entities always count as visible; disabled ones are tested only if type 2.
     * The test uses a 320 by 240 view at the camera, with touching edges counted as off screen;
     * e.g. posX 400, bounds -23..23 and cameraX 100 put the left edge at 377, inside 100..420.
     */
    public boolean isOnScreen() {
        if (!disabled && entityType == 8) {
            return true;
        }
        if (disabled && entityType != 2) {
            return false;
        }
        if (boundRight + posX <= BattleScene.cameraX || boundLeft + posX >= BattleScene.cameraX + 320 || boundTop + posY >= BattleScene.cameraY + 240 || boundBottom + posY <= BattleScene.cameraY) {
            return false;
        }
        return true;
    }

    public abstract void onLoad(byte[] data);

    /**
     * Tests this entity's frame box (entries 4..7) placed at selfX/selfY against the other's
     * load-time bounds; equal edges do not collide.
     */
    public final boolean collidesWith(int selfX, int selfY, AnimatedEntity other) {
        if (getBox(4) + selfY >= other.boundBottom + other.posY || getBox(5) + selfY <= other.boundTop + other.posY || getBox(6) + selfX >= other.boundRight + other.posX || getBox(7) + selfX <= other.boundLeft + other.posX) {
            return false;
        }
        return true;
    }

    /**
     * Grows this frame box by margin on every side before a strict test against the other's frame
     * box; with margin 0 it gives the same result as overlaps.
     */
    public final boolean collidesWithMargin(int x, int y, AnimatedEntity other, int margin) {
        int boxA = getBox(4);
        int boxB = getBox(5);
        int boxC = getBox(6);
        int boxD = getBox(7);
        int otherBoxA = other.getBox(5);
        int otherBoxB = other.getBox(4);
        int otherBoxC = other.getBox(7);
        int otherBoxD = other.getBox(6);
        return (y + boxA) - margin < other.posY + otherBoxA && (y + boxB) + margin > other.posY + otherBoxB && (x + boxC) - margin < other.posX + otherBoxC && (x + boxD) + margin > other.posX + otherBoxD;
    }

    public abstract void step();

    /**
     * Unlike draw, ignores disabled; subtracts the camera and then overlays any running effect.
     */
    public void drawScrolled(Graphics g) {
        partSetIndex = frameSets[animIndex][animFrame] & 0xFF;
        for (int i = 0;i < frameParts[partSetIndex].length;i++) {
            partFlags = frameParts[partSetIndex][i][1];
            partIndex = frameParts[partSetIndex][i][0];
            drawX = posX + frameParts[partSetIndex][i][2] - BattleScene.cameraX;
            drawY = posY + frameParts[partSetIndex][i][3] - BattleScene.cameraY;
            if (partFlags > 3) {
                drawX -= (partSizes[partIndex][0] & 0xFF);
                if ((partFlags & 2) != 0) {
                    drawX += partSizes[partIndex][0] & 0xFF;
                }
                if ((partFlags & 1) != 0) {
                    drawY -= partSizes[partIndex][1] & 0xFF;
                }
            } else {
                if ((partFlags & 1) != 0) {
                    drawX -= partSizes[partIndex][1] & 0xFF;
                }
                if ((partFlags & 2) != 0) {
                    drawY -= partSizes[partIndex][0] & 0xFF;
                }
            }
            UiRenderer.drawBackgroundClipped(g, spriteSheet, partSizes[partIndex][2] & 0xFF, partSizes[partIndex][3] & 0xFF, partSizes[partIndex][1] & 0xFF, partSizes[partIndex][0] & 0xFF, partFlags, drawX, drawY);
        }
        drawEffect(g);
    }

    /**
     * Draws any animation frame at a world position shifted by the camera, leaving the entity's
     * own frame untouched.
     */
    public void drawFrameAt(Graphics g, int anim, int frame, int x, int y) {
        partSetIndex = frameSets[anim][frame] & 0xFF;
        for (int i = 0;i < frameParts[partSetIndex].length;i++) {
            partIndex = frameParts[partSetIndex][i][0];
            partFlags = frameParts[partSetIndex][i][1];
            drawX = frameParts[partSetIndex][i][2] + x - BattleScene.cameraX;
            drawY = frameParts[partSetIndex][i][3] + y - BattleScene.cameraY;
            if (partFlags > 3) {
                drawX -= partSizes[partIndex][0] & 0xFF;
                if ((partFlags & 2) != 0) {
                    drawX += partSizes[partIndex][0] & 0xFF;
                }
                if ((partFlags & 1) != 0) {
                    drawY -= partSizes[partIndex][1] & 0xFF;
                }
            } else {
                if ((partFlags & 1) != 0) {
                    drawX -= partSizes[partIndex][1] & 0xFF;
                }
                if ((partFlags & 2) != 0) {
                    drawY -= partSizes[partIndex][0] & 0xFF;
                }
            }
            UiRenderer.drawBackgroundClipped(g, spriteSheet, (partSizes[partIndex][2] & 0xFF), (partSizes[partIndex][3] & 0xFF), (partSizes[partIndex][1] & 0xFF), (partSizes[partIndex][0] & 0xFF), partFlags, drawX, drawY);
        }
    }

    /**
     * Both sides use their current frame boxes, entries 4..7.
     */
    public final boolean overlaps(int selfX, int selfY, AnimatedEntity other) {
        if (getBox(4) + selfY >= other.getBox(5) + other.posY || getBox(5) + selfY <= other.getBox(4) + other.posY || getBox(6) + selfX >= other.getBox(7) + other.posX || getBox(7) + selfX <= other.getBox(6) + other.posX) {
            return false;
        }
        return true;
    }

    /**
     * Reads one box entry of any animation frame without changing state.
     */
    public short getBoundValue(int anim, int animFrame, int edge) {
        int frame = frameSets[anim][animFrame] & 0xFF;
        return hitBoxes[frame][edge];
    }

    /**
     * Plays the shared effect animation above the entity until it has run through or its time is up.
     */
    public final void drawEffect(Graphics g) {
        if (!faceActive) {
            return;
        }
        // The effect ends either when its frames run out or once GameMain.frameCount passes
        // stateEndTime.
        if (stateEndTime >= GameMain.frameCount) {
            if (faceFrame < GameDataLoader.faceCache.getFrameCount(faceAnim)) {
                GameDataLoader.faceCache.drawFrameAt(g, faceAnim, faceFrame, posX, posY - 63);
                // faceTick counts 0..frameDelay and wraps, so each effect frame is shown for
                // frameDelay+1 calls to this method.
                faceTick = ++faceTick > GameDataLoader.faceCache.frameDelay ? 0 : faceTick;
                // The frame advances only on the call where the wrapped counter reaches
                // frameDelay.
                if (faceTick == GameDataLoader.faceCache.frameDelay) {
                    faceFrame++;
                    return;
                }
                return;
            }
            faceActive = false;
            return;
        }
        faceActive = false;
    }

    /**
     * Maps eight directions to degrees: 0 to 270, 1 to 90, 2 to 180, 3 to 0, 4 to 225, 5 to 315, 6
     * to 135, 7 to 45; any other value updates direction but leaves angle unchanged.
     */
    public final void setDirection(byte dir) {
        direction = dir;
        switch (dir) {
            case 6:
                angle = 135;
                return;
            case 7:
                angle = 45;
                return;
            case 5:
                angle = 315;
                return;
            case 4:
                angle = 225;
                return;
            case 3:
                angle = 0;
                return;
            case 2:
                angle = 180;
                return;
            case 1:
                angle = 90;
                return;
            case 0:
                angle = 270;
                return;
        }
    }

    /**
     * Restarts from frame 0 with a fresh tick count.
     */
    public final void setAnimation(int anim) {
        animIndex = anim;
        animFrame = 0;
        frameTick = 0;
    }

    public void advanceFrame() {
        // Wraps to 0 past the last frame, so animations loop.
        animFrame = ++animFrame >= frameSets[animIndex].length ? 0 : animFrame;
    }

    public void release() {
        partSizes = null;
        frameParts = null;
        frameSets = null;
        hitBoxes = null;
        spriteSheet = null;
        // Types 7 and 8 must be Animated subclasses for this cast; drawing after release would
        // fail on the nulled tables.
        switch (entityType) {
            case 8:
            case 7:
                ((Animated) this).releaseScript();
                break;
        }
    }

    /**
     * Avoids restarting an animation that is already playing.
     */
    public final void setAnimIfChanged(int anim) {
        if (animIndex != anim) {
            setAnimation(anim);
        }
    }

    public final void setAngleTo(int dx, int dy) {
        angle = ByteUtils.angleDegreesApprox(dx, dy);
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public int getFrameCount(int anim) {
        return frameSets[anim].length;
    }

    /**
     * With frameDelay 2 the frame advances on every second call; an out-of-range animFrame, such
     * as after changing animIndex directly, forces an immediate advance, which wraps it to 0.
     */
    public void tick() {
        frameTick++;
        if (animFrame >= frameSets[animIndex].length) {
            frameTick = frameDelay;
        }
        if (frameTick >= frameDelay) {
            frameTick = 0;
            advanceFrame();
        }
    }

    public final void move(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    public int getFrameCountOf(int anim) {
        return frameSets[anim].length;
    }

    /**
     * Default per-update work is only animation ticking.
     */
    public void update() {
        tick();
    }

    /**
     * These fields track the overlay started by startEffect; faceTick counts calls within one
     * effect frame.
     */
    private byte faceAnim = 0;

    private byte faceFrame = 0;

    private boolean faceActive = false;

    private byte faceTick = 0;

    /**
     * The second parameter is unused. The effect index goes in faceAnim, and the shared faceCache is
     * reset, so only one effect timing exists at a time.
     */
    public final void startEffect(int anim, int unused) {
        faceAnim = (byte) anim;
        faceFrame = 0;
        faceActive = true;
        GameDataLoader.faceCache.setAnimation(anim);
        GameDataLoader.faceCache.animFrame = 0;
        // For example, 4 frames with delay 2 set the end 8 frame counts ahead.
        stateEndTime = GameMain.frameCount + GameDataLoader.faceCache.getFrameCount(anim) * GameDataLoader.faceCache.frameDelay;
    }

    /**
     * Box entry for the current frame; edge is 0..7 as described on hitBoxes.
     */
    public short getBox(int edge) {
        int frame = frameSets[animIndex][animFrame] & 0xFF;
        return hitBoxes[frame][edge];
    }

    /**
     * Inverse of setDirection for the four main directions: 46..135 gives 1, 136..225 gives 2,
     * 226..315 gives 0, and anything else, including 0..45 and above 315, gives 3; e.g. angle 300
     * gives 0.
     */
    public final void setAngleToDirection() {
        if (angle > 45 && angle <= 135) {
            direction = 1;
        } else if (angle > 135 && angle <= 225) {
            direction = 2;
        } else if (angle <= 315 && angle > 45) {
            direction = 0;
        } else {
            direction = 3;

        }
    }

}
