package engine;

import java.util.List;

/** A source of drag steps, read once per update. */
public interface MotionSource {

	/** One touch step: kind 0 starts a drag, 1 ends it, 2 moves; value is the scaled x. */
	public static class Step {
		public int kind;
		public int value;

		public Step(int kind, int value) {
			this.kind = kind;
			this.value = value;
		}
	}

	/** Returns the steps gathered since the last call and forgets them. */
	List<Step> getEvents();
}
