package starts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.android.internal.os.HandlerCaller;
import com.norlano.lw.valentines.gle.ValentinesWS;

import app.creature.Bird;
import app.creature.Feather;
import app.creature.Particle;
import glstub.NoGpuGL10;

import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the live wallpaper (J1) as the system does: the service is created, an engine made, given
 * its surface holder, its surface and shown. No GPU exists, so the engine's GL thread cannot start
 * EGL (it ends quietly); the renderer's GL callbacks are driven here on the GL10 stand-in, each
 * frame when the renderer asks for it, and what the scene shows is printed. A countdown line and
 * colour stored as Settings would, and a change while running, show the preferences arriving.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {
	static final GL10 GL = NoGpuGL10.create();

	@Test
	public void start() {
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		ValentinesWS service = Robolectric.buildService(ValentinesWS.class).create().get();
		WallpaperService.Engine engine = service.onCreateEngine();
		System.out.println("first install: pref_version " + prefs.getInt("pref_version", -1) + ", theme "
				+ prefs.getString("pref_theme_sel", null) + ", fps " + prefs.getString("pref_key_graphicsperformance", null));
		prefs.edit().putString("pref_countdown_line1", "Kiss day").putString("pref_theme_sel", "key_pref_colors_fixed_purple").commit();

		// Engine.attach hands the engine its caller before onCreate; Robolectric cannot run attach
		// (its WallpaperManager fails to load), so that one field is set here.
		ReflectionHelpers.setField(engine, "mCaller", new HandlerCaller(service, Looper.getMainLooper(), msg -> { }, true));
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(true);

		ValentinesWS.WallpaperRenderer renderer = ReflectionHelpers.getField(engine, "renderer");
		renderer.onSurfaceCreated(GL, null);
		renderer.onSurfaceChanged(GL, 480, 800);
		Object scene = ReflectionHelpers.getField(renderer, "scene");
		runFrames(() -> renderer.onDrawFrame(GL), scene, 3000, false);
		runFrames(() -> renderer.onDrawFrame(GL), scene, 7000, false);
		prefs.edit().putString("pref_countdown_line1", "Hug day").putString("pref_theme_sel", "key_pref_colors_fixed_green").commit();
		System.out.println("changed pref_countdown_line1 and pref_theme_sel");
		runFrames(() -> renderer.onDrawFrame(GL), scene, 3000, false);
		engine.onDestroy();
	}

	/**
	 * Draws a frame each time the host asks for one (its request is posted on the main looper) for
	 * millis of the clock the host paces by: Robolectric's (the wallpaper) or the real one (the
	 * dream, which is then also waited for in real time).
	 */
	static void runFrames(Runnable frame, Object scene, long millis, boolean realClock) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idle();
		long start = realClock ? System.currentTimeMillis() : SystemClock.uptimeMillis();
		int frames = 0;
		while ((realClock ? System.currentTimeMillis() : SystemClock.uptimeMillis()) - start < millis) {
			frame.run();
			frames++;
			long delay = looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
			if (realClock) {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			looper.idleFor(delay, TimeUnit.MILLISECONDS);
		}
		System.out.println(describe(frames, millis, scene));
	}

	static String describe(int frames, long millis, Object scene) {
		int hearts = 0, feathers = 0, particles = 0;
		for (Bird b : (Bird[]) ReflectionHelpers.getField(scene, "hearts")) hearts += b.active ? 1 : 0;
		for (Feather f : (Feather[]) ReflectionHelpers.getField(scene, "obstacles")) feathers += f.state != 3 ? 1 : 0;
		for (Particle p : (Particle[]) ReflectionHelpers.getField(scene, "particles")) particles += p.active ? 1 : 0;
		Object countdown = ReflectionHelpers.getField(scene, "hud");
		Object shown = ReflectionHelpers.getField(countdown, "currentText");
		return String.format("%d frames in %.1f s: hearts flying %d/20, feathers shown %d/2000, particles %d/20;"
				+ " countdown line \"%s\"%s; colour level %d", frames, millis / 1000f, hearts, feathers, particles,
				ReflectionHelpers.getField(countdown, "holiday"), shown == null ? "" : " (showing \"" + shown + "\")",
				(int) ReflectionHelpers.getField(scene, "lightColorIndex"));
	}
}
