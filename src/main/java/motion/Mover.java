package motion;

import geometry.FrameClock;

/** Something that moves in the plane from (x, y). w and h are not read. */
public class Mover {
	public FrameClock pos;

	public Mover(float x, float y, float w, float h) {
		pos = new FrameClock(x, y);
	}
}
