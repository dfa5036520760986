/*
 * Entity built from supplied sprite tables with no step or load behaviour of its own, so it only
 * animates and draws through the base class.
 */
import javax.microedition.lcdui.Image;

public final class StaticEntity extends AnimatedEntity {

    public StaticEntity(Image sprite, byte[][] sizeTable, byte[][][] partTable, byte[][] anim, short[][] bounds) {
        super(sprite, sizeTable, partTable, anim, bounds);
    }

    public final void step() {
    }

    public final void onLoad(byte[] entityArray) {
    }
}
