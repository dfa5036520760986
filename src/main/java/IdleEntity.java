/*
 * An AnimatedEntity whose step and onLoad hooks do nothing, so it adds no per-frame logic and
 * reads no load data of its own.
 */
import javax.microedition.lcdui.Image;

public final class IdleEntity extends AnimatedEntity {

    public IdleEntity(Image image, byte[][] frameData, byte[][][] animData, byte[][] moduleData, short[][] offsets) {
        super(image, frameData, animData, moduleData, offsets);
    }

    @Override
    public final void step() {

    }

    @Override
    public final void onLoad(byte[] data) {

    }
}
