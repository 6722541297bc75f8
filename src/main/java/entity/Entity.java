package entity;

import math.Vector3;

/** A body in the scene, moved by its velocity and acceleration. */
public class Entity {
	public Vector3 position;
	public Vector3 velocity;
	public Vector3 acceleration;

	/** n (1 or 0 at the callers) is not read. */
	public Entity(float x, float y, float z, float n) {
		position = new Vector3(x, y, z);
		velocity = new Vector3(0, 0, 0);
		acceleration = new Vector3(0, 0, 0);
	}
}
