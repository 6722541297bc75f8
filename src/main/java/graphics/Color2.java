package graphics;

/** A pixel rectangle of a texture, kept as texture coordinates. */
public class Color2 {
	public final float u1, v1, u2, v2;

	public Color2(Texture texture, float x, float y, float w, float h) {
		u1 = x / texture.width;
		v1 = y / texture.height;
		u2 = (x + w) / texture.width;
		v2 = (y + h) / texture.height;
	}
}
