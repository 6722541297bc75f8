package physics;

/**
 * Turns a pushed value into an output scaled by this spring's factor. HeartGame gives each depth
 * layer its own factor (0.3 far feathers to 8 for the banner), so one camera angle sways the
 * layers by different amounts.
 */
public class Spring {
	final float factor;
	/** the output of the last push */
	public float sway;

	public Spring(float factor) {
		this.factor = factor;
	}

	public void push(float value) {
		sway = value * factor;
	}
}
