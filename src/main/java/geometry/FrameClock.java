/*
 * Mutable 2-D vector whose x and y start at zero unless given; TO_RADIANS converts degrees to
 * radians.
 */
package geometry;

/** A 2-D vector. */
public class FrameClock {
	public static final float TO_RADIANS = (float) (Math.PI / 180.0);

	public float x, y;

	public FrameClock() {
		this(0, 0);
	}

	public FrameClock(float x, float y) {
		set(x, y);
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
