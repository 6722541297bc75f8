/*
 * Robolectric tests for the three hosts of the HeartGame scene: the live wallpaper's engine, the
 * dream and the full-screen activity, each fed GL callbacks from a GL10 with no GPU behind it.
 * startWallpaper and attachDream repeat by hand what the system would do to give each host its
 * surface or window. runFrames plays the created, changed and draw callbacks with 16 ms of
 * main-looper time between frames. The tests cover first-install defaults and version upgrades in
 * the preference file, building the scene on the first surface, and preference changes reaching
 * the scene only while its host lives. Private scene fields are read by reflection, and
 * SettingsTest reuses the static helpers.
 */
package com.norlano.lw.valentines.gle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Window;
import android.view.WindowManager;

import com.android.internal.os.HandlerCaller;
import com.android.internal.policy.PhoneWindow;

import game.hearts.HeartGame;
import glstub.NoGpuGL10;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** J1 wallpaper, J2 dream, J3 view as app, each through its real host. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	/**
	 * A single no-GPU GL shared by all tests and by SettingsTest.
	 */
	static final GL10 GL = NoGpuGL10.create();
	final Context ctx = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);

	/** As the system starts the wallpaper: service created, engine made and given its holder. */
	static ValentinesWS.WallpaperEngine startWallpaper() {
		ValentinesWS service = Robolectric.buildService(ValentinesWS.class).create().get();
		// The service's engine is of this class, which exposes its renderer.
		ValentinesWS.WallpaperEngine engine = (ValentinesWS.WallpaperEngine) service.onCreateEngine();
		// What Engine.attach gives the engine before onCreate (Robolectric cannot run attach: its
		// WallpaperManager fails to load): the caller that takes surface updates.
		ReflectionHelpers.setField(engine, "mCaller", new HandlerCaller(service, Looper.getMainLooper(), msg -> { }, true));
		// onCreate runs only after mCaller is set, as attach would have left it.
		engine.onCreate(engine.getSurfaceHolder());
		return engine;
	}

	/** The renderer's GL callbacks for a first surface and some frames 16 ms apart. */
	static HeartGame runFrames(ValentinesWS.WallpaperEngine engine, int frames) {
		engine.renderer.onSurfaceCreated(GL, null);
		// This is the first surface in portrait, 480 by 800.
		engine.renderer.onSurfaceChanged(GL, 480, 800);
		for (int i = 0; i < frames; i++) {
			// Advancing 16 ms runs any work the host scheduled on the main looper within that time
			// before the next draw.
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			engine.renderer.onDrawFrame(GL);
		}
		// The scene stays null until the first surface is created.
		return engine.renderer.scene;
	}

	static Object countdown(HeartGame scene, String field) {
		// Reads a field of the scene's private hud object.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(scene, "hud"), field);
	}

	@Test
	public void firstInstallWritesFreeDefaultsAndHeartTexture() {
		startWallpaper();
		// 30 is the version written by a fresh start.
		assertEquals(30, prefs.getInt("pref_version", -1));
		// The free defaults switch off both the countdown and the custom message.
		assertFalse(prefs.getBoolean("pref_countdown_enable", true));
		assertFalse(prefs.getBoolean("pref_custommessage_enable", true));
		assertEquals("key_pref_colors_fixed_orange", prefs.getString("pref_theme_sel", null));
		assertEquals(50, prefs.getInt("pref_heart_image_percent", -1));
		assertEquals("60", prefs.getString("pref_key_graphicsperformance", null));
		// "100" is the default resolution on the default test screen.
		assertEquals("100", prefs.getString("pref_key_render_resolution", null));
		assertEquals(0, prefs.getInt("pref_heart_image", -1));
		assertTrue(new File(ctx.getFilesDir(), "hearttexture.png").length() > 0);
	}

	@Test
	@Config(qualifiers = "w1080dp-h2400dp-mdpi")
	public void defaultRenderResolutionKeepsTheLongSideWithin1920() {
		startWallpaper();
		// At 100 the long side would be 2400; at 75 it is 2400 × 0.75 = 1800, which is within
		// 1920.
		assertEquals("75", prefs.getString("pref_key_render_resolution", null));
	}

	@Test
	public void upgradeCopiesTheExternalHeartAndStoresTheNewVersion() throws Exception {
		// The storage must be mounted, or getExternalFilesDir gives no directory to write into.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try (FileOutputStream out = new FileOutputStream(new File(ctx.getExternalFilesDir(null), "hearttexture.png"))) {
			// A blank 4 by 4 PNG is written as the old external texture.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// An older version number with a non-zero heart setting starts the upgrade path instead of
		// a first install.
		prefs.edit().putInt("pref_version", 29).putInt("pref_heart_image", 3).commit();
		startWallpaper();
		assertEquals(30, prefs.getInt("pref_version", -1));
		assertTrue(new File(ctx.getFilesDir(), "hearttexture.png").exists());
		// An upgrade does not write the first-install defaults.
		assertFalse(prefs.contains("pref_key_graphicsperformance"));
	}

	@Test
	public void upgradeFromBefore26TurnsTheOldColourNumbersIntoKeys() {
		// Before version 26, colours were stored as number strings.
		prefs.edit().putInt("pref_version", 25).putString("pref_theme_sel", "3").putString("pref_light_color", "5").commit();
		startWallpaper();
		// the free build keeps the first theme
		assertEquals("key_pref_colors_fixed_red", prefs.getString("pref_theme_sel", null));
		// "5" becomes the sixth colour in the order red, yellow, orange, purple, blue, cyan,
		// green, which is cyan.
		assertEquals("key_pref_colors_fixed_cyan", prefs.getString("pref_light_color", null));
	}

	@Test
	public void firstSurfaceBuildsTheSceneWithStoredSettings() {
		// The current version means neither upgrade nor first-install code rewrites these values.
		prefs.edit().putInt("pref_version", 30).putString("pref_countdown_line1", "Kiss day")
				.putBoolean("pref_colormode_predefined", false)
				.putString("pref_light_color", "key_pref_colors_fixed_cyan").commit();
		ValentinesWS.WallpaperEngine engine = startWallpaper();
		// Starting the engine alone builds no scene.
		assertNull(engine.renderer.scene);
		HeartGame scene = runFrames(engine, 30);
		assertEquals("Kiss day", countdown(scene, "holiday"));
		// Cyan is index 5 in the scene's colour list.
		assertEquals(5, (int) ReflectionHelpers.getField(scene, "lightColorIndex"));
	}

	@Test
	public void preferenceChangesWhileRunningReachTheScene() {
		HeartGame scene = runFrames(startWallpaper(), 1);
		prefs.edit().putString("pref_countdown_line1", "Hug day")
				.putString("pref_theme_sel", "key_pref_colors_fixed_green").putBoolean("pref_scrolling", true).commit();
		// The change listener runs through the main looper.
		ShadowLooper.idleMainLooper();
		assertEquals("Hug day", countdown(scene, "holiday"));
		// Green is index 6.
		assertEquals(6, (int) ReflectionHelpers.getField(scene, "lightColorIndex"));
		assertTrue((boolean) ReflectionHelpers.getField(scene, "scrolling"));
	}

	/**
	 * The dream attached as its DreamActivity would (Robolectric has no dream manager to start
	 * one): a window shown by the window manager is handed to the dream, which then hears it is
	 * attached.
	 */
	public static ValentinesDream attachDream() {
		ValentinesDream dream = Robolectric.buildService(ValentinesDream.class).create().get();
		PhoneWindow window = new PhoneWindow(dream);
		WindowManager windowManager = dream.getSystemService(WindowManager.class);
		window.setWindowManager(windowManager, null, null);
		// The decor view must be added to the window manager before the dream is handed the
		// window.
		windowManager.addView(window.getDecorView(), window.getAttributes());
		ShadowLooper.idleMainLooper();
		// onWindowCreated is not public, so it is called by reflection.
		ReflectionHelpers.callInstanceMethod(dream, "onWindowCreated", ClassParameter.from(Window.class, window));
		dream.onAttachedToWindow();
		return dream;
	}

	@Test
	public void dreamFollowsPreferenceChangesUntilItIsDestroyed() {
		ValentinesDream dream = attachDream();
		dream.onSurfaceCreated(GL, null);
		dream.onSurfaceChanged(GL, 480, 800);
		// The low performance value "2" must push the next scheduled frame 100 to 500 ms away,
		// instead of 16 ms.
		prefs.edit().putString("pref_key_graphicsperformance", "2").commit();
		ShadowLooper.idleMainLooper();
		dream.onDrawFrame(GL);
		// The delay is the next main-looper task's time minus now.
		long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
		assertTrue("next frame in " + delay + " ms", delay > 100 && delay <= 500);

		HeartGame scene = (HeartGame) dream.scene;
		prefs.edit().putBoolean("pref_heart_image_percent_inside", true).commit();
		// There is no idle here: the scene already reflects the change right after commit.
		assertEquals(true, countdown(scene, "finalHold"));
		dream.onDestroy();
		prefs.edit().putBoolean("pref_heart_image_percent_inside", false).commit();
		// After onDestroy the scene keeps its old value, so the dream no longer follows changes.
		assertEquals(true, countdown(scene, "finalHold"));
	}

	@Test
	public void activityBuildsItsGameOnceAcrossTwoSurfaces() {
		ActivityController<ValentinesGLEActivity> controller = Robolectric.buildActivity(ValentinesGLEActivity.class).setup();
		ValentinesGLEActivity activity = controller.get();
		activity.onSurfaceCreated(GL, null);
		activity.onSurfaceChanged(GL, 480, 800);
		activity.onDrawFrame(GL);
		HeartGame game = activity.scene;
		// A pause and resume is followed by a second surface, as the GL view would deliver it.
		controller.pause().resume();
		activity.onSurfaceCreated(GL, null);
		// The second surface is rotated to 800 by 480.
		activity.onSurfaceChanged(GL, 800, 480);
		activity.onDrawFrame(GL);
		// The game built for the first surface is kept, not rebuilt.
		assertSame(game, activity.scene);

		controller.pause().stop().destroy();
		prefs.edit().putString("pref_countdown_line1", "Hug day").commit();
		// After destroy, the change does not reach the game, and its holiday stays the default
		// "Valentines".
		assertEquals("Valentines", countdown(game, "holiday"));
	}
}
