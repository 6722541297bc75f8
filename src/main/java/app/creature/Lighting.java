package app.creature;

import javax.microedition.khronos.opengles.GL10;

import graphics.Mesh;
import platform.GlContext;

/**
 * The background glow, drawn untextured and unblended before the scene: a 3 x 3 grid far behind
 * the scene whose centre takes the depth colour and whose rim is black. The ambient terms stretch
 * it: the first sideways, the second downwards and the third upwards. Its brightness beats slowly.
 */
public class Lighting {

	static final int VERTEX_SIZE = 7;
	/** the grid's depth, and its half size at 1 (the half height seen there at 67 degrees) */
	static final float DEPTH = -40;
	static final float HALF_SIZE = 26.5f;

	final Mesh mesh;
	final float[] vertices = new float[9 * VERTEX_SIZE];

	float width = 1, below = 1, above = 1;
	float red, green, blue, brightness;
	float beat;

	public Lighting(GlContext context) {
		mesh = new Mesh(context, 9, 24, true, false, false);

		// Four quads, each as two triangles, over the grid numbered row by row from the bottom left.
		short[] indices = new short[24];
		int i = 0;
		for (int row = 0; row < 2; row++) {
			for (int column = 0; column < 2; column++) {
				short corner = (short) (row * 3 + column);
				indices[i++] = corner;
				indices[i++] = (short) (corner + 1);
				indices[i++] = (short) (corner + 4);
				indices[i++] = (short) (corner + 4);
				indices[i++] = (short) (corner + 3);
				indices[i++] = corner;
			}
		}
		mesh.setIndices(indices, 0, indices.length);
	}

	public void setAmbient(float width, float below, float above) {
		this.width = width;
		this.below = below;
		this.above = above;
	}

	/**
	 * The depth colour, and its brightness (the preference's 0 to 7.5).
	 */
	public void setColor(float red, float green, float blue, float brightness) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.brightness = brightness;
	}

	public void update(float timeStep) {
		beat += timeStep;
	}

	/**
	 * Fills the grid with the current size and colour and binds it for draw.
	 */
	public void enable() {
		// One beat every 2 time units, between 0.85 and 1.15 of the brightness.
		float light = brightness * 0.1f * (1 + 0.15f * (float) Math.sin(beat * Math.PI));
		int v = 0;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				float x = (column - 1) * HALF_SIZE * width;
				float y = row == 0 ? -HALF_SIZE * below : row == 1 ? 0 : HALF_SIZE * above;
				float shade = row == 1 && column == 1 ? light : 0;
				vertices[v++] = x;
				vertices[v++] = y;
				vertices[v++] = DEPTH;
				vertices[v++] = red * shade;
				vertices[v++] = green * shade;
				vertices[v++] = blue * shade;
				vertices[v++] = 1;
			}
		}
		mesh.setVertices(vertices, 0, vertices.length);
		mesh.bind();
	}

	public void draw() {
		mesh.draw(GL10.GL_TRIANGLES, 0, 24);
		mesh.unbind();
	}
}
