/*
 * Mutable three-component vector, either set outright or shifted in place by add, component by
 * component.
 */
package math;

public class Vector3 {
	public float x, y, z;

	public Vector3(float x, float y, float z) {
		set(x, y, z);
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void add(float x, float y, float z) {
		this.x += x;
		this.y += y;
		this.z += z;
	}
}
