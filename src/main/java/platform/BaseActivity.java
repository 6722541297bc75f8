package platform;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import engine.AssetSource;
import engine.DreamHost;
import engine.GameBase;

/**
 * Activity that shows a game full screen in a GLSurfaceView and renders it itself. The game is
 * built on the GL thread when the first surface exists (so subclass fields set after onCreate are
 * in place); later surfaces, such as after a pause, only reload it.
 */
public abstract class BaseActivity extends Activity implements DreamHost, GLSurfaceView.Renderer {
	public enum State {
		Initialized,
		Running,
		Paused,
		Finished,
		Idle
	}

	/** Only Initialized makes onSurfaceCreated build the game. */
	State state = State.Initialized;
	GLSurfaceView surfaceView;
	GlContext glContext;
	AppContext appContext;
	GameBase game;
	long lastFrameNanos;

	@Override
	public abstract GameBase createGame();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		surfaceView = new GLSurfaceView(this);
		surfaceView.setRenderer(this);
		setContentView(surfaceView);
		glContext = new GlContext(surfaceView);
		appContext = new AppContext(getAssets());
	}

	@Override
	protected void onResume() {
		super.onResume();
		surfaceView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		surfaceView.onPause();
	}

	public GlContext getGlContext() {
		return glContext;
	}

	@Override
	public AssetSource getAssetSource() {
		return appContext;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		glContext.setGl(gl);
		if (state == State.Initialized) {
			game = createGame();
			state = State.Running;
		} else {
			game.reload();
		}
		lastFrameNanos = System.nanoTime();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		glContext.setSize(width, height);
		game.onSurfaceChanged();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		long now = System.nanoTime();
		float seconds = (now - lastFrameNanos) / 1000000000.0f;
		lastFrameNanos = now;
		game.update(seconds);
		game.draw(seconds, 0);
	}
}
