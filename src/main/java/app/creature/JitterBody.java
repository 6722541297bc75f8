/*
 * Holds a spring and display values for a body that jitter places at a random point in a box
 * around offset.
 */
package app.creature;

import entity.Entity;
import physics.Spring;
import math.Vector3;

public class JitterBody extends Entity {

	public final Spring spring;
	public float alpha; // 1
	public float delay; // 2
	public Vector3 offset; // 0, 0, 0
	public float jitterRange;

	public int state;
	public boolean active;
	public float radius;

	public JitterBody(float x, float y, float z, Spring spring) {
		super(x, y, z, 1);
		this.spring = spring;
		alpha = 1;
		delay = 2;
		offset = new Vector3(0, 0, 0);
		setJitterRange(1);
		state = 0;
		active = false;

	}

	public void setOffset(float x, float y, float z) {
		offset.set(x, y, z);
	}

	/**
	 * Each axis gets offset plus a uniform value in [-jitterRange/2, jitterRange/2).
	 */
	public void jitter() {
		final float xO = jitterRange * ((float) Math.random() - 0.5f) + offset.x;
		final float yO = jitterRange * ((float) Math.random() - 0.5f) + offset.y;
		final float zO = jitterRange * ((float) Math.random() - 0.5f) + offset.z;

		position.set(xO, yO, zO);
	}

	/**
	 * Stores the full width, so jitter lands within ±radius of offset; the default radius 1 gives
	 * ±1.
	 */
	public void setJitterRange(float radius) {
		jitterRange = radius * 2;
	}

}
