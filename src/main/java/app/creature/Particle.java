package app.creature;

import math.Vector3;
import physics.Spring;

/**
 * A puff that a bird leaves behind on each flap. While paused (shown) it drifts with its velocity,
 * grows and fades out over one time unit, then hides.
 */
public class Particle extends JitterBody {

	public Particle(Spring spring, float size) {
		super(0, 0, 0, spring);
		stiffness = 0;
		radius = 0;
	}

	/**
	 * Starts a new puff at the bird, pushed down as the bird flaps up.
	 */
	public void spawnAt(Vector3 at) {
		position.set(at.x, at.y, at.z);
		velocity.set(0, -2, 0);
		stiffness = 1;
		radius = 0.5f;
		paused = true;
	}

	public void update(float timeStep) {

		if (!paused)
			return;

		position.add(velocity.x * timeStep, velocity.y * timeStep, velocity.z * timeStep);
		radius += timeStep;
		stiffness -= timeStep;

		if (stiffness <= 0) {

			stiffness = 0;
			paused = false;
		}
	}
}
