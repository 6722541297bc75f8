/*
 * Unit tests of engine parts that run under Robolectric with no GPU: GL calls go to
 * NoGpuGL10.create(), and views or contexts are null where a part allows it. The tests cover
 * turning touches into MotionSource steps, sizing the render target by a resolution percent,
 * scaling a spring's output, loading a texture through an AssetSource, and the order in which
 * BaseActivity creates, updates, draws and reloads its game. HostActivity logs each game call, so
 * that order can be compared as a list.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import glstub.NoGpuGL10;
import graphics.Color2;
import graphics.Texture;
import physics.Spring;
import platform.BaseActivity;
import platform.GlContext;
import platform.TouchLayer;
import render.GlRenderer;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	@Test
	public void touchLayerTurnsTouchesIntoStepsWithNoView() {
		// Built with no context and no view, the listener is called directly. The expected step
		// values show x scaled by the first factor: 100 × 0.5 = 50 and 300 × 0.5 = 150.
		TouchLayer touch = new TouchLayer(null, null, 0.5f, 1f);
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// The touches fall at x = 100, 200 and 300 with y fixed at 50, one for each action.
			touch.touchListener.onTouch(null, MotionEvent.obtain(0, 0, actions[i], 100 + 100 * i, 50, 0));
		}
		List<MotionSource.Step> steps = touch.getEvents();
		assertEquals(3, steps.size());
		// The expected kind codes are 0 for down, 2 for move and 1 for up.
		assertEquals(0, steps.get(0).kind);
		assertEquals(2, steps.get(1).kind);
		assertEquals(1, steps.get(2).kind);
		assertEquals(50, steps.get(0).value);
		assertEquals(150, steps.get(2).value);
		// getEvents is expected to hand over and clear its buffer, so a second read is empty.
		assertTrue("read steps are cleared", touch.getEvents().isEmpty());
	}

	@Test
	public void glRendererTargetIsResolutionPercentOfSurface() {
		GlRenderer target = new GlRenderer(1080, 1920);
		assertEquals(1080, target.getWidth());
		// At 50 % the 1080 × 1920 surface gives 540 × 960. The percent is kept across resize, so
		// 800 × 600 gives 400 × 300.
		target.setRenderResolution(50);
		assertEquals(540, target.getWidth());
		assertEquals(960, target.getHeight());
		target.resize(800, 600);
		assertEquals(400, target.getWidth());
		assertEquals(300, target.getHeight());
		// prepare and end are called as a pair and must run against a GL with no GPU behind it.
		target.prepare();
		target.end();
	}

	@Test
	public void springOutputIsPushScaledByFactor() {
		Spring spring = new Spring(2.5f);
		spring.push(-4f);
		// -4 × 2.5 is exactly -10 in float, so the delta is 0.
		assertEquals(-10f, spring.sway, 0f);
	}

	@Test
	public void textureFromAssetKeepsSizeAndRegionGivesUv() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 512 × 256 PNG in memory serves as the asset for every open.
		Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		GlContext gl = new GlContext(800, 480);
		gl.setGl(NoGpuGL10.create());
		List<String> opened = new ArrayList<>();
		// Each open returns a new stream over the same bytes, because a stream can be read only
		// once, and logs the name so reloads can be counted.
		AssetSource assets = name -> {
			opened.add(name);
			return new ByteArrayInputStream(png.toByteArray());
		};
		Texture atlas = new Texture(gl, assets, "textura512.png", true);
		assertEquals(512, atlas.width);
		assertEquals(256, atlas.height);
		assertNull("a file texture keeps no bitmap", atlas.bitmap);
		atlas.reload();
		// The first load and reload each open the file, which makes two opens.
		assertEquals("reload reads the file again", 2, opened.size());

		// The expected UVs are the region divided by the atlas size: u1 = 128/512 = 0.25, v1 =
		// 64/256 = 0.25, u2 = (128+256)/512 = 0.75 and v2 = (64+128)/256 = 0.75.
		Color2 region = new Color2(atlas, 128, 64, 256, 128);
		assertEquals(0.25f, region.u1, 1e-6f);
		assertEquals(0.25f, region.v1, 1e-6f);
		assertEquals(0.75f, region.u2, 1e-6f);
		assertEquals(0.75f, region.v2, 1e-6f);
	}

	/** Records the calls BaseActivity makes on its game. */
	public static class HostActivity extends BaseActivity {
		final List<String> calls = new ArrayList<>();

		@Override
		public GameBase createGame() {
			// Records the GlContext width at creation; the test expects it to match the decor
			// view's width.
			calls.add("create " + getGlContext().getWidth());
			return new GameBase(this) {
				@Override public void update(float dt) { calls.add("update"); }
				@Override public void draw(float dt, float p) { calls.add("draw"); }
				@Override public void reload() { calls.add("reload"); }
				@Override public void onSurfaceChanged() { calls.add("changed " + getGlContext().getWidth()); }
			};
		}
	}

	@Test
	public void baseActivityBuildsGameOnFirstSurfaceAndReloadsOnLater() {
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		// setup() alone is expected to create no game; creation waits for the first GL surface.
		assertTrue("no game before a surface", activity.calls.isEmpty());
		GL10 gl = NoGpuGL10.create();
		// Read before any surface arrives, so it is the width the game is expected to be created
		// with.
		int viewWidth = activity.getWindow().getDecorView().getWidth();

		activity.onSurfaceCreated(gl, null);
		activity.onSurfaceChanged(gl, 200, 100);
		activity.onDrawFrame(gl);
		activity.onSurfaceCreated(gl, null);
		// Expects the first surface to create the game, the change to pass width 200 on, one frame
		// to update then draw, and a second surface to call reload rather than create again.
		assertEquals(List.of("create " + viewWidth, "changed 200", "update", "draw", "reload"), activity.calls);
		assertTrue(activity.getAssetSource() != null);
	}
}
