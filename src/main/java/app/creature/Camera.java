package app.creature;

import entity.Entity;

/**
 * The eye HeartGame looks from at the origin. It orbits the origin about the y axis at the
 * distance that fits the frustum height into the scene's 67 degree field of view. Drags pan the
 * orbit target and smooth eases the angle towards it; locked keeps the eye in front of the scene,
 * within the frustum's half width to either side. trigger runs one short dolly in and back.
 */
public class Camera extends Entity {

	static final float HALF_FOV_TAN = (float) Math.tan(Math.toRadians(67.0 / 2));
	static final float TRIGGER_TIME = 1.5f;

	float frustumWidth;
	float distance;
	float angle;
	float target;
	boolean locked;
	float triggerTime;

	public Camera(float x, float y, float z, float frustumW, float frustumH) {
		super(x, y, z, 1);
		setFrustum(frustumW, frustumH);
	}

	public void setFrustum(float width, float height) {
		frustumWidth = width;
		distance = height / 2 / HALF_FOV_TAN;
		place();
	}

	/**
	 * Adds a drag step to the target angle, in radians.
	 */
	public void pan(float step) {
		setTarget(target + step);
	}

	public void setTarget(float angle) {
		target = angle;
		if (locked) {
			float limit = (float) Math.atan2(frustumWidth / 2, distance);
			target = Math.max(-limit, Math.min(limit, target));
		}
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
		setTarget(target);
	}

	public void trigger() {
		triggerTime = TRIGGER_TIME;
	}

	/**
	 * Moves the angle a quarter of the way to the target per tenth of a time unit, places the eye
	 * and returns the angle.
	 */
	public float smooth(float timeStep) {

		angle += (target - angle) * Math.min(1, timeStep * 2.5f);

		if (triggerTime > 0) {

			triggerTime -= timeStep;
			if (triggerTime < 0)
				triggerTime = 0;
		}
		place();

		return angle;
	}

	void place() {
		// A trigger moves the eye in by up to a fifth of the distance and back out.
		float d = distance * (1 - 0.2f * (float) Math.sin(Math.PI * triggerTime / TRIGGER_TIME));
		position.set(d * (float) Math.sin(angle), 0, d * (float) Math.cos(angle));
	}
}
