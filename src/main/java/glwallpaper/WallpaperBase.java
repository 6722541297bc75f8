package glwallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

/**
 * Live wallpaper service whose engines draw with OpenGL ES. A GLEngine runs its RendererBase on
 * the GL thread of a GLSurfaceView that draws on the engine's surface instead of its own.
 */
public abstract class WallpaperBase extends WallpaperService {
	/** Render resolutions offered, in percent of the surface size, largest first. */
	static final int[] RESOLUTIONS = { 100, 75, 50 };
	/** The longest side in pixels the default render resolution should not go beyond. */
	static final int DEFAULT_MAX_SIDE = 1920;

	/**
	 * Default for pref_key_render_resolution: the largest offered percentage that keeps the
	 * screen's longer side within DEFAULT_MAX_SIDE, else the smallest.
	 */
	public static String defaultResolution(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int side = Math.max(metrics.widthPixels, metrics.heightPixels);
		for (int percent : RESOLUTIONS) {
			if (side * percent / 100 <= DEFAULT_MAX_SIDE) {
				return String.valueOf(percent);
			}
		}
		return String.valueOf(RESOLUTIONS[RESOLUTIONS.length - 1]);
	}

	/**
	 * Engine that draws through a RendererBase. Subclasses call setEglConfig, attachRenderer and
	 * setDrawMode in onCreate, after super.onCreate.
	 */
	public class GLEngine extends Engine {
		final int glesVersion;
		final boolean preserveContext;
		EngineView view;
		private RendererBase renderer;

		/**
		 * glesVersion is the OpenGL ES version asked of EGL; preserveContext keeps the GL context
		 * while the wallpaper is hidden.
		 */
		public GLEngine(int glesVersion, boolean preserveContext) {
			this.glesVersion = glesVersion;
			this.preserveContext = preserveContext;
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Engines get no touches unless they ask; the subclass's onTouchEvent feeds the scene.
			setTouchEventsEnabled(true);
			view = new EngineView();
			view.setEGLContextClientVersion(glesVersion);
			view.setPreserveEGLContextOnPause(preserveContext);
		}

		/** Bits per channel, depth and stencil of the EGL config; before attachRenderer. */
		public void setEglConfig(int red, int green, int blue, int alpha, int depth, int stencil) {
			view.setEGLConfigChooser(red, green, blue, alpha, depth, stencil);
		}

		/** Starts the GL thread that runs the renderer on this engine's surface. */
		public void attachRenderer(RendererBase renderer) {
			this.renderer = renderer;
			renderer.view = view;
			view.setRenderer(renderer);
			// The first thing the GL thread runs: where EGL cannot start (no GL driver), the thread
			// ends with a warning instead of taking the process down.
			view.queueEvent(() -> Thread.currentThread().setUncaughtExceptionHandler(
					(thread, e) -> Log.w("WallpaperBase", thread.getName() + " ended: " + e)));
		}

		/** 0 draws only when a frame is requested, 1 draws continuously. */
		public void setDrawMode(int mode) {
			view.setRenderMode(mode);
		}

		@Override
		public void onVisibilityChanged(final boolean visible) {
			super.onVisibilityChanged(visible);
			view.queueEvent(() -> renderer.onVisibilityChanged(visible));
			if (visible) {
				view.onResume();
			} else {
				view.onPause();
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			view.queueEvent(() -> renderer.onSurface(true));
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			view.queueEvent(() -> renderer.onSurface(false));
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Ends the GL thread.
			view.onDetachedFromWindow();
		}

		/**
		 * GLSurfaceView on the engine's surface: it registers itself on the engine's holder, so
		 * the engine's surface events reach its GL thread.
		 */
		class EngineView extends GLSurfaceView {
			EngineView() {
				super(WallpaperBase.this);
			}

			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}

			// Made reachable from the engine, whose onDestroy ends the GL thread through it.
			@Override
			protected void onDetachedFromWindow() {
				super.onDetachedFromWindow();
			}
		}
	}
}
