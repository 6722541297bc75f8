package platform;

import javax.microedition.khronos.opengles.GL10;

import android.opengl.GLSurfaceView;

/** The current GL handle and surface size, shared by the game and its GL objects. */
public class GlContext {
	GL10 gl;
	int width;
	int height;
	/** Until the first setSize, the view's own size stands in for the surface size. */
	GLSurfaceView view;

	public GlContext(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public GlContext(GLSurfaceView view) {
		this.view = view;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		view = null;
	}

	public void setGl(GL10 gl) {
		this.gl = gl;
	}

	public GL10 getGl() {
		return gl;
	}

	public int getWidth() {
		return view != null ? view.getWidth() : width;
	}

	public int getHeight() {
		return view != null ? view.getHeight() : height;
	}
}
