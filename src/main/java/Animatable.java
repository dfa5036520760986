/**
 * Animation callbacks: drawing, stepping, ticking and advancing the frame.
 */
public interface Animatable {
    void draw(GameDataLoader g);

    void step();

    void tick();

    void advanceFrame();
}
