/*
 * Moves a point sideways out and back: step pushes progress up to 0.3 at a random speed and then
 * reverses it. When progress falls below 0, reset picks a new random start, speed, direction and
 * height.
 */
package app.creature;

import geometry.FrameClock;
import motion.Mover;

public class Wobbler extends Mover {

    public float progress;
    FrameClock startPos;
    public FrameClock position;
    float speed;
    static float maxOffset = 10;
    float baseX;
    int direction = 1;

    public Wobbler(float x, float y, float z, float d) {
        super(x, y, z, d);
        startPos = new FrameClock(z, d);
        position = new FrameClock(z,d);
        reset();
    }

    void reset() {
        pos.set(((float) Math.random() - 0.5f) * maxOffset, pos.y);
        progress = 0;
        speed = 1;
        speed += (float) Math.random();
        speed *= 0.05f;

        // one random value is drawn and discarded
        Math.random();
        position.y = startPos.y * ((float) Math.random() * 0.25f + 1);

        baseX = pos.x;

        direction = Math.random() > 0.5 ? -1 : 1;
    }

    public void step(float dt) {

        progress += speed * dt;
        // The point drifts 3 × progress, so at most 0.9 from baseX. Speed is 0.05 to 0.1, so each
        // leg takes 3 to 6 time units.
        pos.x = baseX + direction * 3 * progress;

        if (progress > 0.3f) {
            progress = 0.3f;
            speed = -speed;
        } else if (progress < 0) {
            reset();

        }

    }


}
