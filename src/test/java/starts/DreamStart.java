package starts;

import android.content.Context;
import android.content.SharedPreferences;

import com.norlano.lw.valentines.gle.ValentinesDream;
import com.norlano.lw.valentines.gle.WallpaperTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the screensaver (J2) as the system does: the dream service is created, then attached to
 * a window. Robolectric has no dream manager to start the DreamActivity that normally hands the
 * dream its window, so a window shown by the window manager is handed over here. No GPU exists:
 * the dream's GL callbacks are driven on the GL10 stand-in, each frame when the dream asks for it,
 * in real time, and what the scene shows is printed. Settings stored before the start and a change
 * of the frame rate while running show the preferences arriving.
 */
@RunWith(RobolectricTestRunner.class)
public class DreamStart {
	@Test
	public void start() {
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		prefs.edit().putInt("pref_version", 30).putString("pref_countdown_line1", "Kiss day")
				.putBoolean("pref_colormode_predefined", false).putString("pref_light_color", "key_pref_colors_fixed_cyan")
				.putString("pref_key_graphicsperformance", "30").commit();
		System.out.println("stored: countdown line \"Kiss day\", custom colour cyan, 30 fps");

		ValentinesDream dream = WallpaperTest.attachDream();

		dream.onSurfaceCreated(WallpaperStart.GL, null);
		dream.onSurfaceChanged(WallpaperStart.GL, 480, 800);
		Object scene = ReflectionHelpers.getField(dream, "scene");
		WallpaperStart.runFrames(() -> dream.onDrawFrame(WallpaperStart.GL), scene, 5000, true);
		prefs.edit().putString("pref_key_graphicsperformance", "10").putString("pref_countdown_line1", "Hug day").commit();
		System.out.println("changed: 10 fps, countdown line \"Hug day\"");
		WallpaperStart.runFrames(() -> dream.onDrawFrame(WallpaperStart.GL), scene, 3000, true);
	}
}
