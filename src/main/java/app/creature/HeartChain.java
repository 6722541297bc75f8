/*
 * Moves one head particle along a spiral that tightens every quarter turn and lays trailing
 * particles behind it at roughly even arc spacing, using the slots from startIndex to startIndex +
 * segmentCount - 1. The chain idles in state 3 until moveTo places it at a point and sets state 2.
 * dispatch then calls update each frame until the spiral completes 1.75 turns, when the head is
 * released and state returns to 3. A chain can start child chains at chosen angles through
 * children and childOffsets.
 */
package app.creature;

import entity.Entity;

public class HeartChain extends Entity {


    public float rotationAngle = 0;
    /**
     * angleProgress is the angle within the current quarter turn, and distanceTravelled is the
     * angle since the last segment was laid, both in degrees.
     */
    public float angleProgress = 0;
    public float distanceTravelled = 0;
    public HeartChain[] children;
    float baseAngle = 0;
    public float[] childOffsets;

    Feather[] segments;
    public float speedStep = 0;
    int startIndex, segmentCount, nextIndex = 0;
    Feather frame;

    /**
     * dx, dy is the spiral centre relative to position, and spiralRadius is the current radius.
     */
    float startRadius, baseSpeed, spiralRadius,dx,dy;
    int spin,state;
    public float offsetX = 0,offsetY = 0,offsetZ = 0;
    float threshold;

    public HeartChain(float x, float y, float z, Feather[] particleGroup, int groupStart, int groupSize, float startRadius,float rotation, float spd, int spin) {
        super(x, y, z, 1);
        segments = particleGroup;
        startIndex = groupStart;
        segmentCount = groupSize;
        nextIndex = groupStart;
        state = 0;
        this.spin = spin;
        this.startRadius = startRadius;
        baseSpeed = spd;
        // Placing the centre one radius to the left puts the head at angle 0 exactly on position.
        dx = -startRadius;
        dy = 0;
        spiralRadius = startRadius;
        speedStep = baseSpeed;
        threshold = 20 / startRadius;
        rotationAngle = rotation;
        baseAngle = 0;
        angleProgress = 0;
        initSegments();
    }

    /**
     * Called after baseAngle has gained 90 degrees. Moving the centre 3/8 of the radius toward the
     * head while the radius shrinks to 5/8 leaves the head where it was, so the path stays
     * continuous; for example, a radius of 8 moves the centre by 3 and leaves a radius of 5.
     */
    void nextQuarter() {

        dx += spiralRadius * (float) Math.cos(spin * baseAngle * Math.PI / 180) * 3/8f;
        dy += spiralRadius * (float) Math.sin(spin * baseAngle * Math.PI / 180) * 3/8f;
        spiralRadius *= 5/8f;

    }

    public void update(float dt) {

        // 1.75 turns is 630 degrees; at that point the head is handed back to free motion and the
        // chain stops.
        if (baseAngle >= 360*1.75f) {
            Feather bp = segments[startIndex];

            bp.radius = 3;
            bp.swinging = false;
            bp.friction = 0.995f;
            bp.looping = false;
            bp.active = false;
            state = 3;
            return;
        }

        angleProgress += speedStep * dt;
        distanceTravelled += speedStep * dt;
        if (angleProgress > 90) {
            angleProgress -= 90;
            baseAngle += 90;
            nextQuarter();

        }
        offsetX = spiralRadius * (float) Math.cos(spin * (baseAngle + angleProgress) * Math.PI / 180);
        offsetY = spiralRadius * (float) Math.sin(spin * (baseAngle + angleProgress) * Math.PI / 180);

        offsetX += dx;
        offsetY += dy;
        // rotationAngle turns the whole spiral about position, while spin multiplies the angle, so
        // its sign sets the turning direction.
        if (rotationAngle != 0) {
            float tmpx = offsetX;
            offsetX = tmpx * (float) Math.cos(rotationAngle * Math.PI / 180) - offsetY * (float) Math.sin(rotationAngle * Math.PI / 180);
            offsetY = tmpx * (float) Math.sin(rotationAngle * Math.PI / 180) + offsetY * (float) Math.cos(rotationAngle * Math.PI / 180);
        }

        Feather bp = segments[startIndex];
        bp.position.x = offsetX + position.x;
        bp.position.y = offsetY + position.y;
        bp.position.z = offsetZ + position.z;
        bp.alpha = 1;
        bp.radius = 6;
        bp.friction = 0;

        bp.state = 2;
        bp.active = true;
        if (childOffsets != null) {
            for (int i = 0; i < childOffsets.length; i++) {

                // Children are started once the angle passes their offset; moveTo ignores a child
                // that is already running.
                if (childOffsets[i] <= baseAngle + angleProgress) {
                    children[i].moveTo(offsetX + position.x, offsetY + position.y, offsetZ + position.z);
                }
            }
        }


        // The threshold is 20 / radius degrees, which keeps the arc between segments near 20 × π /
        // 180 ≈ 0.35 units at any radius; at radius 10, for example, a segment is laid every 2
        // degrees. Once all slots after the head are used, nextIndex keeps rising but nothing more
        // is placed.
        if (distanceTravelled > threshold) {
            nextIndex++;
            if (nextIndex - startIndex < segmentCount) {

                Feather p = segments[nextIndex];
                p.friction = 0.995f;
                p.position.x = offsetX + position.x;
                p.position.y = offsetY + position.y;
                p.position.z = offsetZ + position.z;
                p.alpha = 1;
                p.radius = 6;
                p.swinging = true;
                p.phaseMax = 6;
                p.phaseSpeed = 4;
                p.phaseDir = -1;
                // delay records how far through the 630 degrees this segment was laid, as a value
                // from 0 to 1.
                p.delay = (baseAngle + angleProgress) / (360*1.75f);

                p.friction = 0.999f;

                p.active = true;
                p.state = 2;
            }
            distanceTravelled -= threshold;
            threshold = 20 / spiralRadius;
        }
    }

    /**
     * Restarts the spiral from scratch at (x, y, z) and sets state 2; a chain already in state 2
     * is left alone.
     */
    void moveTo(float x, float y, float z) {

        if (state == 2) return;
        position.set(x, y, z);
        baseAngle=0;
        angleProgress=0;
        spiralRadius=startRadius;
        dx = -startRadius;
        dy = 0;
        speedStep = baseSpeed;
        threshold = 20/startRadius;
        nextIndex=startIndex;
        distanceTravelled = 0;
        state = 2;
    }

    public void fade(float dt) {

        frame.radius += 0.5f * dt;
        if (frame.radius > 1) {

            frame.radius = 1;

            state = 3;
        }
    }


    /**
     * State 1 reinitialises the segments, 2 advances the spiral and 4 runs fade; state 3 and any
     * other value do nothing.
     */
    public void dispatch(float dt) {
        switch (state) {

            case 1:
                initSegments();

                break;
            case 2:

                update(dt);

                break;

            case 4:

                fade(dt);


                break;


        }
    }
    /**
     * Releases every segment and hides it. Because the constructor calls this, a new chain stays
     * idle until moveTo.
     */
    void initSegments(){

            for (int i = startIndex; i < startIndex + segmentCount; i++) {
                segments[i].release(0.9f);
                segments[i].radius = 0;

            }
            state = 3;
        }

}
