import javax.microedition.lcdui.Graphics;

/**
 * Animation callbacks: drawing, stepping, ticking and advancing the frame.
 */
public interface Animatable {
    void draw(Graphics g);

    void step();

    void tick();

    void advanceFrame();
}
