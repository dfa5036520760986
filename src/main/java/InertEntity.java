/*
 * Entity that loads as disabled and has empty drawScrolled, step and update bodies.
 */
import javax.microedition.lcdui.Graphics;

public final class InertEntity extends AnimatedEntity {

    public final void drawScrolled(Graphics g) {
    }

    public final void step() {
    }

    public final void update() {
    }

    public final void onLoad(byte[] entityArray) {
        this.disabled = true;
    }
}
