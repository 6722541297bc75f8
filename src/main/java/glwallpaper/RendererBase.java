package glwallpaper;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import javax.microedition.khronos.opengles.GL10;

import lifecycle.Lifecycle;

/**
 * Renderer run by a GLEngine. Each onDrawFrame hands the time since the previous frame to onFrame.
 * The engine draws only when asked (draw mode 0), so after each frame the renderer asks for the
 * next one once the rest of the interval set by setGraphicsPerformance has passed. An attached
 * scene is told when it is shown or hidden and when its surface goes or comes back.
 */
public abstract class RendererBase implements GLSurfaceView.Renderer {
	/** True when the engine draws continuously, so no frame has to be requested here. */
	final boolean continuous;
	GLSurfaceView view;
	Lifecycle scene;
	long frameIntervalNanos;
	long lastFrameNanos = SystemClock.elapsedRealtimeNanos();

	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable requestRenderTask = () -> view.requestRender();

	public RendererBase(boolean continuous) {
		this.continuous = continuous;
	}

	/** Advances and draws one frame, deltaSeconds after the previous one. */
	public abstract void onFrame(double deltaSeconds);

	/** Frames per second to draw at. */
	public void setGraphicsPerformance(int fps) {
		frameIntervalNanos = 1000000000L / fps;
	}

	public void attachScene(Lifecycle scene) {
		this.scene = scene;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		long start = SystemClock.elapsedRealtimeNanos();
		onFrame((start - lastFrameNanos) / 1000000000.0);
		lastFrameNanos = start;
		if (!continuous && view != null) {
			// The next frame is asked for when the rest of the interval has passed; a frame slower
			// than the interval asks at once.
			long delayNanos = Math.max(0, frameIntervalNanos - (SystemClock.elapsedRealtimeNanos() - start));
			handler.removeCallbacks(requestRenderTask);
			handler.postDelayed(requestRenderTask, delayNanos / 1000000);
		}
	}

	/** On the GL thread: a shown scene starts, a hidden one stops. */
	void onVisibilityChanged(boolean visible) {
		if (scene == null) return;
		if (visible) {
			scene.onStart();
		} else {
			scene.onStop();
		}
	}

	/** On the GL thread: the engine's surface was created (true) or destroyed (false). */
	void onSurface(boolean present) {
		if (scene == null) return;
		if (present) {
			scene.onSurfaceGained();
		} else {
			scene.onSurfaceLost();
		}
	}
}
