package graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import platform.GlContext;

/**
 * Vertices and indices in direct buffers, drawn with GL10 client arrays. A vertex is x, y, z, then
 * r, g, b, a if hasColors, then u, v if hasTexCoords, then nx, ny, nz if hasNormals.
 */
public class Mesh {
	final GlContext glContext;
	final boolean hasColors;
	final boolean hasTexCoords;
	final boolean hasNormals;
	/** floats per vertex */
	final int vertexSize;
	final FloatBuffer vertices;
	final ShortBuffer indices;

	public Mesh(GlContext glContext, int maxVertices, int maxIndices, boolean hasColors, boolean hasTexCoords, boolean hasNormals) {
		this.glContext = glContext;
		this.hasColors = hasColors;
		this.hasTexCoords = hasTexCoords;
		this.hasNormals = hasNormals;
		vertexSize = 3 + (hasColors ? 4 : 0) + (hasTexCoords ? 2 : 0) + (hasNormals ? 3 : 0);
		vertices = ByteBuffer.allocateDirect(maxVertices * vertexSize * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		indices = ByteBuffer.allocateDirect(maxIndices * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		vertices.flip();
		indices.flip();
	}

	/** count is a number of floats */
	public void setVertices(float[] source, int offset, int count) {
		vertices.clear();
		vertices.put(source, offset, count);
		vertices.flip();
	}

	public void setIndices(short[] source, int offset, int count) {
		indices.clear();
		indices.put(source, offset, count);
		indices.flip();
	}

	public void bind() {
		GL10 gl = glContext.getGl();
		int stride = vertexSize * 4;
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		vertices.position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, stride, vertices);
		int next = 3;
		if (hasColors) {
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			vertices.position(next);
			gl.glColorPointer(4, GL10.GL_FLOAT, stride, vertices);
			next += 4;
		}
		if (hasTexCoords) {
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			vertices.position(next);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, stride, vertices);
			next += 2;
		}
		if (hasNormals) {
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			vertices.position(next);
			gl.glNormalPointer(GL10.GL_FLOAT, stride, vertices);
		}
		vertices.position(0);
	}

	/** Draws count indices from offset, or count vertices when the mesh has no indices. */
	public void draw(int mode, int offset, int count) {
		GL10 gl = glContext.getGl();
		if (indices.limit() > 0) {
			indices.position(offset);
			gl.glDrawElements(mode, count, GL10.GL_UNSIGNED_SHORT, indices);
			indices.position(0);
		} else {
			gl.glDrawArrays(mode, offset, count);
		}
	}

	public void unbind() {
		GL10 gl = glContext.getGl();
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		if (hasColors) {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}
		if (hasTexCoords) {
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		if (hasNormals) {
			gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		}
	}
}
