package render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import android.opengl.GLES11;
import android.opengl.GLES11Ext;

/**
 * Renders the scene into an offscreen target at a percentage (the render resolution) of the
 * surface size, then stretches it over the screen. At 100 percent or more the scene draws straight
 * to the screen. All GL work happens in prepare and end, on the GL thread; setRenderResolution and
 * resize only mark the target for rebuilding.
 */
public class GlRenderer {
	int width;
	int height;
	int resolutionPercent = 100;
	/** framebuffer and texture names; 0 when there is no target */
	int framebuffer;
	int texture;
	boolean dirty = true;
	final FloatBuffer corners = floats(new float[] { 0, 0, 1, 0, 0, 1, 1, 1 });
	FloatBuffer texCoords;

	public GlRenderer(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setRenderResolution(int percent) {
		resolutionPercent = percent;
		dirty = true;
	}

	public void resize(int width, int height) {
		this.width = width;
		this.height = height;
		dirty = true;
	}

	/** width of the target, the viewport for the scene */
	public int getWidth() {
		return resolutionPercent >= 100 ? width : width * resolutionPercent / 100;
	}

	public int getHeight() {
		return resolutionPercent >= 100 ? height : height * resolutionPercent / 100;
	}

	/** Starts a frame: binds the target, building it first if the size changed. */
	public void prepare() {
		if (dirty) {
			release();
			if (resolutionPercent < 100) {
				build();
			}
			dirty = false;
		}
		if (framebuffer != 0) {
			GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, framebuffer);
		}
	}

	/** Ends a frame: draws the target over the whole screen. */
	public void end() {
		if (framebuffer == 0) {
			return;
		}
		GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, 0);
		GLES11.glViewport(0, 0, width, height);
		GLES11.glMatrixMode(GLES11.GL_PROJECTION);
		GLES11.glLoadIdentity();
		GLES11.glOrthof(0, 1, 0, 1, -1, 1);
		GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
		GLES11.glLoadIdentity();
		GLES11.glDisable(GLES11.GL_BLEND);
		GLES11.glEnable(GLES11.GL_TEXTURE_2D);
		GLES11.glColor4f(1, 1, 1, 1);
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texture);
		GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
		GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
		GLES11.glVertexPointer(2, GLES11.GL_FLOAT, 0, corners);
		GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, 0, texCoords);
		GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 4);
		GLES11.glDisableClientState(GLES11.GL_VERTEX_ARRAY);
		GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
	}

	/** Forgets the GL names after a new surface: they died with the old context. */
	public void clear() {
		framebuffer = 0;
		texture = 0;
		dirty = true;
	}

	/** Frees the target. */
	public void release() {
		if (framebuffer != 0) {
			GLES11Ext.glDeleteFramebuffersOES(1, new int[] { framebuffer }, 0);
		}
		if (texture != 0) {
			GLES11.glDeleteTextures(1, new int[] { texture }, 0);
		}
		clear();
	}

	void build() {
		int w = getWidth();
		int h = getHeight();
		// GLES 1 textures are powers of two; the scene fills the lower left w x h of it.
		int texWidth = Integer.highestOneBit(Math.max(w, 1) * 2 - 1);
		int texHeight = Integer.highestOneBit(Math.max(h, 1) * 2 - 1);
		float u = (float) w / texWidth;
		float v = (float) h / texHeight;
		texCoords = floats(new float[] { 0, 0, u, 0, 0, v, u, v });

		int[] names = new int[1];
		GLES11.glGenTextures(1, names, 0);
		texture = names[0];
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texture);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGBA, texWidth, texHeight, 0, GLES11.GL_RGBA, GLES11.GL_UNSIGNED_BYTE, null);
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, 0);

		names = new int[1];
		GLES11Ext.glGenFramebuffersOES(1, names, 0);
		framebuffer = names[0];
		GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, framebuffer);
		GLES11Ext.glFramebufferTexture2DOES(GLES11Ext.GL_FRAMEBUFFER_OES, GLES11Ext.GL_COLOR_ATTACHMENT0_OES, GLES11.GL_TEXTURE_2D, texture, 0);
		GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, 0);
	}

	static FloatBuffer floats(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
