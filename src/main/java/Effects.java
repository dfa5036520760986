/**
 * Keeps one shared pool of Effect objects and the draw order of the live ones. allocate hands out
 * a free slot, and the spawn helpers init and configure it at once. sortAndCull drops effects
 * whose advance returns false and sorts the rest by y + z, while stepAll moves and animates them
 * in that order. A slot counts as free when its owner is null. allocate does not set the owner, so
 * each caller must init its effect before the next allocate, or both calls get the same slot.
 */
final public class Effects {

    public Effect[] pool = new Effect[10];
    /**
     * The first count entries are pool indices of live effects in draw order.
     */
    public short[] order = new short[10];
    public int count = 0;
    private static Effects instance = null;

    private Effects() {
    }

    public static Effects getInstance() {
        if (instance == null) {
            instance = new Effects();
        }
        return instance;
    }

    /**
     * Flag 0 never hits and mode 3 keeps the effect on target, so it only plays the owner's frame
     * set there for frames times frameDelay ticks.
     */
    public final void spawn(Creature target, Creature owner, int frameSet) {
        Effect effect = allocate();
        switch (owner.entityType) {
            case 6:// Hero
                effect.init(owner, frameSet, -1, 0, 0, 0, 0, ((Hero) owner).frames[frameSet].length * owner.frameDelay, 0);
                break;
            default:
                effect.init(owner, frameSet, -1, 0, 0, 0, 0, owner.frameSets[frameSet].length * owner.frameDelay, 0);
                break;
        }
        effect.configure(0, -1, 3, 0, 0);
        effect.target = target;
    }

    public final void spawn(AnimatedEntity entity, int frameSet) {
        spawn(entity, frameSet, GameDataLoader.effectCache.frameSets[frameSet].length * GameDataLoader.effectCache.frameDelay);
    }

    /**
     * Flag 6 takes frames from the shared effect cache, which is also the owner.
     */
    public final void spawn(AnimatedEntity entity, int frameSet, int duration) {
        Effect effect = allocate();
        effect.init(GameDataLoader.effectCache, frameSet, -1, 0, 0, 0, 0, duration, 0);
        effect.configure(6, -1, 3, 0, 0);
        effect.target = entity;
    }

    public final void clear() {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null) {
                pool[i].reset();
            }
        }
        count = 0;
    }

    /**
     * When an entry is removed, the tail shifts left and i is decremented so the entry moved into
     * slot i is checked too.
     */
    public final void sortAndCull() {

        for (int i = 0; i < count; i++) {
            if (!pool[order[i]].advance()) {
                pool[order[i]].reset();
                for (int j = i; j < count - 1; j++) {
                    order[j] = order[j + 1];
                }
                i--;
                count--;
            }
        }

        // Insertion sort on ascending y + z: an out-of-order entry walks back until it finds an
        // entry it does not go before, and is inserted after it.
        for (short i = 0; i < count - 1; i++) {
            if (pool[order[i]].y + pool[order[i]].z > pool[order[i + 1]].y + pool[order[i + 1]].z) {
                short moved = order[i + 1];
                for (short j = i; j >= 0; j--) {
                    int movedDepth = pool[moved].y + pool[moved].z;
                    if (movedDepth < pool[order[j]].y + pool[order[j]].z) {
                        if (j == 0) {
                            for (int k = i + 1; k > j; k--) {
                                order[k] = order[k - 1];
                            }
                            order[j] = moved;
                        }
                    } else {
                        for (int k = i + 1; k > j + 1; k--) {
                            order[k] = order[k - 1];
                        }
                        order[j + 1] = moved;
                        break;
                    }
                }
            }
        }
    }

    public final void stepAll() {
        for (int i = 0; i < count; i++) {
            pool[order[i]].step();
            pool[order[i]].nextFrame();
        }
    }

    public final Effect allocate() {
        // When every slot is live, both arrays grow by five and keep their contents.
        if (count >= pool.length) {
            Effect[] poolNew = new Effect[pool.length + 5];
            short[] newOrder = new short[pool.length + 5];
            System.arraycopy(pool, 0, poolNew, 0, pool.length);
            System.arraycopy(order, 0, newOrder, 0, order.length);
            pool = poolNew;
            order = newOrder;
        }
        for (short i = 0; i < pool.length; i++) {
            if (pool[i] == null || pool[i].owner == null) {
                if (pool[i] == null) {
                    pool[i] = new Effect();
                }
                order[count] = i;
                count++;
                return pool[i];
            }
        }
        return null;
    }
}
