package app.creature;

import math.Vector3;
import physics.Spring;

/**
 * A puff that a bird leaves behind on each flap. While active (shown) it drifts with its velocity,
 * grows and fades out over one time unit, then hides.
 */
public class Particle extends JitterBody {

	public Particle(Spring spring, float size) {
		super(0, 0, 0, spring);
		alpha = 0;
		radius = 0;
	}

	/**
	 * Starts a new puff at the bird, pushed down as the bird flaps up.
	 */
	public void spawnAt(Vector3 at) {
		position.set(at.x, at.y, at.z);
		velocity.set(0, -2, 0);
		alpha = 1;
		radius = 0.5f;
		active = true;
	}

	public void update(float timeStep) {

		if (!active)
			return;

		position.add(velocity.x * timeStep, velocity.y * timeStep, velocity.z * timeStep);
		radius += timeStep;
		alpha -= timeStep;

		if (alpha <= 0) {

			alpha = 0;
			active = false;
		}
	}
}
