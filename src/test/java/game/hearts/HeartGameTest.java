/*
 * Drives HeartGame as the live wallpaper does, with no GPU and no view. scene() builds a 1080 ×
 * 1920 GlContext on NoGpuGL10, applies the settings and then calls reload. frames() advances the
 * scene in update and draw steps of 0.1 s, and until() keeps stepping until a condition holds or a
 * time limit fails the test. The tests read the scene's public arrays and its hud, camera and
 * batch, some through reflection. They check the bird's burst into feathers, the chain spirals,
 * the feathers that spell text against the glyph asset's dot counts, the sprite choice, the heart
 * image and camera pans. Touches pass through the shared TouchLayer, so drag() reaches the game.
 */
package game.hearts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.creature.Feather;
import app.creature.SpriteBatch;
import glstub.NoGpuGL10;
import graphics.Color2;
import platform.AppContext;
import platform.GlContext;
import platform.TouchLayer;

/**
 * The scene as ValentinesWS builds and feeds it: a GlContext of the screen size with the GL stand-in,
 * the settings of its first surface, reload, then frames of update and draw.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartGameTest {

    /**
     * The application context supplies the assets and the files directory that the scene and
     * dots() read.
     */
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so each scene gets its own TouchLayer, and
     * setMotion connects it to the scene.
     */
    final TouchLayer touches = new TouchLayer(context, null, 1f, 1f);

    /** ValentinesWS.onSurfaceCreated with its preference defaults, a 10 s message time and a target. */
    HeartGame scene(String topText, int day, int month) {
        GlContext glContext = new GlContext(1080, 1920);
        glContext.setGl(NoGpuGL10.create());
        HeartGame game = new HeartGame(glContext, new AppContext(context.getAssets()), context);
        game.setRenderResolution(100);
        game.setColors(1.0f, 0.25f, 0.25f, 5.625f, 0.8f);
        game.setLightColorIndex(0);
        game.setLoveEnabled(true);
        game.setCountdownEnabled(true);
        game.setCountdownLine1(topText);
        game.setCountdownLine2("         day         ");
        game.setCountdownDay(day);
        game.setCountdownMonth(month);
        game.setCustomMessageEnabled(true);
        game.setCustomMessageLine1("  Love  ");
        game.setCustomMessageLine2("");
        game.setMessageTime(10);
        game.setLaunchDelay(25);
        game.setDetailLevel(0);
        game.setMotion(touches, true);
        game.setBeamsEnabled(false);
        game.setDeepHeartsEnabled(false);
        game.setReverseArrow(false);
        game.setScrolling(false);
        game.setCameraLocked(true);
        game.setHeartImage(-1);
        game.setHeartImagePercent(50);
        game.setHeartImageInside(true);
        // reload comes after all the settings, as on a first surface. Tests that change settings
        // later do so after this point.
        game.reload();
        return game;
    }

    HeartGame scene() {
        // Months follow Calendar's zero-based numbering, because the countdown test passes
        // Calendar.MONTH straight through, so 14, 1 is February 14.
        return scene("Valentines", 14, 1);
    }

    static void frames(HeartGame game, float seconds) {
        // seconds × 10 steps of 0.1 s: 1 s gives 10 steps and 0.1 s gives 1.
        for (int i = 0; i < Math.round(seconds * 10); i++) {
            game.update(0.1f);
            game.draw(0.1f, 0);
        }
    }

    static void until(HeartGame game, float maxSeconds, BooleanSupplier done) {
        // The condition is checked before each 0.1 s step, so a condition that already holds costs
        // no frames. The bound is maxSeconds × 10 steps.
        for (int i = 0; i < maxSeconds * 10 && !done.getAsBoolean(); i++) {
            frames(game, 0.1f);
        }
        assertTrue("not reached in " + maxSeconds + " s", done.getAsBoolean());
    }

    // ---- the show: bird, burst, chains

    @Test
    public void firstBirdFliesUpAndBurstsIntoFeathersThatMove() {
        HeartGame game = scene();
        frames(game, 1);
        // After 1 s the first heart is expected to be in state 1 and above y = -20.
        assertEquals(1, game.hearts[0].state);
        assertTrue(game.hearts[0].position.y > -20);

        until(game, 10, () -> game.hearts[0].state != 1);
        assertTrue(game.isWon());
        // Obstacles 300 to 355 are taken as the burst. Each is expected in state 5 and within 3
        // units of the heart at the moment its state changes.
        Feather[] burst = new Feather[56];
        float[] start = new float[56 * 2];
        for (int j = 0; j < 56; j++) {
            burst[j] = game.obstacles[300 + j];
            assertEquals(5, burst[j].state);
            assertTrue(Math.abs(burst[j].position.x - game.hearts[0].position.x) < 3);
            assertTrue(Math.abs(burst[j].position.y - game.hearts[0].position.y) < 3);
            start[j * 2] = burst[j].position.x;
            start[j * 2 + 1] = burst[j].position.y;
        }

        frames(game, 1);
        // the burst heart faded and is no longer drawn; its feathers flew on
        assertFalse(game.hearts[0].active);
        for (int j = 0; j < 56; j++) {
            // One second on, every burst feather has moved in x or y from where it started.
            assertTrue(burst[j].position.x != start[j * 2] || burst[j].position.y != start[j * 2 + 1]);
        }
    }

    /** Sum of the turns of the chain head's heading while its spiral runs, in turns. */
    static float spiralTurns(HeartGame game) {
        Feather head = game.obstacles[380];
        // Waits up to 30 s for obstacle 380 to be active in state 2 before the heading is tracked.
        until(game, 30, () -> head.state == 2 && head.active);
        float px = head.position.x, py = head.position.y, heading = Float.NaN, turned = 0;
        for (int i = 0; i < 80; i++) {
            frames(game, 0.1f);
            float dx = head.position.x - px, dy = head.position.y - py;
            px = head.position.x;
            py = head.position.y;
            // Frames without motion are skipped, because atan2(0, 0) would give a false heading.
            // heading stays NaN until the first real move.
            if (dx == 0 && dy == 0) {
                continue;
            }
            float h = (float) Math.atan2(dy, dx);
            if (!Float.isNaN(heading)) {
                float d = h - heading;
                // atan2(sin d, cos d) wraps the change into [-π, π]. Headings of 3.1 then -3.1
                // give d = -6.2, which wraps to about 0.083, so crossing ±π counts as a small
                // turn, not nearly a full one.
                turned += Math.atan2(Math.sin(d), Math.cos(d));
            }
            heading = h;
        }
        // Radians to turns: 630° is 1.75 turns. A positive sum means counterclockwise with y up.
        return turned / (float) (2 * Math.PI);
    }

    @Test
    public void chainsStartAfterTheBurstAndSpiralWithTrails() {
        HeartGame game = scene();
        float turns = spiralTurns(game);
        // 630 degrees, counterclockwise for the first chain
        assertTrue("turns " + turns, turns > 1.5f && turns < 2);
        int trail = 0;
        // The next 29 obstacles, 381 to 409, count as trail if they are in state 2 with a radius
        // above 0.
        for (int i = 381; i < 410; i++) {
            if (game.obstacles[i].state == 2 && game.obstacles[i].radius > 0) {
                trail++;
            }
        }
        assertTrue("trail " + trail, trail > 10);
    }

    @Test
    public void reverseArrowTurnsTheSpiralsTheOtherWay() {
        HeartGame game = scene();
        game.setReverseArrow(true);
        float turns = spiralTurns(game);
        // Reversing the arrow is expected to flip the sign of the same 1.5 to 2 turns.
        assertTrue("turns " + turns, turns < -1.5f && turns > -2);
    }

    // ---- the text drawn with feathers

    /** Dots of each character of text in the app's glyph asset. */
    int dots(String text) throws Exception {
        // For each character the glyph file is reopened and searched from the top for a line equal
        // to that character. The eight rows after it are counted without their dots, and a
        // character that is not found adds 0.
        int count = 0;
        for (char ch : text.toCharArray()) {
            InputStream in = context.getAssets().open("glyphs.txt");
            BufferedReader lines = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            for (String line; (line = lines.readLine()) != null; ) {
                if (line.equals(String.valueOf(ch))) {
                    for (int r = 0; r < 8; r++) {
                        count += lines.readLine().replace(".", "").length();
                    }
                    break;
                }
            }
            in.close();
        }
        return count;
    }

    /** Feathers that text holds locked above (upper) or below the middle of the screen. */
    static int textFeathers(HeartGame game, boolean upper) {
        int count = 0;
        // Only obstacles from 366 on are counted. A feather at y = 0 counts as lower.
        for (int i = 366; i < game.obstacles.length; i++) {
            Feather f = game.obstacles[i];
            if (f.state == 5 && (f.position.y > 0) == upper) {
                count++;
            }
        }
        return count;
    }

    /** Runs to the end of the days phase, 8 s after it was drawn. */
    static void toDaysDrawn(HeartGame game) {
        // Phase 2 must start within 120 s; the 8 further seconds let the days text settle.
        until(game, 120, () -> game.hud.phase == 2);
        frames(game, 8);
    }

    @Test
    public void countdownDrawsTheDaysLeftOrTheTopTextOnTheDay() throws Exception {
        // a zone where it is now afternoon, when a count rounded from midnight falls a day short
        TimeZone zone = TimeZone.getDefault();
        // Sets local time to 15:xx. With UTC at 20, hours is -5, giving GMT-05:00. With UTC at 0,
        // hours is 15, which exceeds 14 and becomes -9, so offsets stay within -9 to +14.
        int hours = 15 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", hours > 14 ? hours - 24 : hours)));
        try {
            Calendar today = Calendar.getInstance();
            HeartGame onTheDay = scene("Hi!", today.get(Calendar.DATE), today.get(Calendar.MONTH));
            Calendar soon = Calendar.getInstance();
            soon.add(Calendar.DATE, 3);
            // Built with a placeholder date, then retargeted after reload, which also checks that
            // countdown settings apply to a running scene.
            HeartGame inThreeDays = scene("Hi!", 1, 0);
            inThreeDays.setCountdownDay(soon.get(Calendar.DATE));
            inThreeDays.setCountdownMonth(soon.get(Calendar.MONTH));
            // yesterday's date counts to its next year
            Calendar next = Calendar.getInstance();
            next.add(Calendar.DATE, -1);
            HeartGame nextYear = scene("Hi!", next.get(Calendar.DATE), next.get(Calendar.MONTH));
            next.set(Calendar.YEAR, next.get(Calendar.YEAR) + 1);
            // LocalDate months are one-based, hence the +1. LocalDate.now() uses the zone set
            // above, so the day count matches the scene's.
            long days = ChronoUnit.DAYS.between(LocalDate.now(),
                    LocalDate.of(next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, next.get(Calendar.DATE)));

            toDaysDrawn(onTheDay);
            toDaysDrawn(inThreeDays);
            toDaysDrawn(nextYear);

            assertEquals(dots("Hi!"), textFeathers(onTheDay, true));
            assertEquals(dots("day"), textFeathers(onTheDay, false));
            // Three days out is expected to show the zero-padded "03" above and "days" below,
            // while on the day itself the top text and "day" appear.
            assertEquals(dots("03"), textFeathers(inThreeDays, true));
            assertEquals(dots("days"), textFeathers(inThreeDays, false));
            // currentText is private, so it is read by reflection to compare the full day count.
            assertEquals(String.valueOf(days), ReflectionHelpers.getField(nextYear.hud, "currentText"));
            assertEquals(dots(String.valueOf(days)), textFeathers(nextYear, true));
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void messagePhaseDrawsTheLabel() throws Exception {
        HeartGame game = scene();
        game.setCustomMessageLine1("Kiss");
        toDaysDrawn(game);
        until(game, 10, () -> game.hud.phase == 3);
        frames(game, 8);
        assertEquals(dots("Kiss"), textFeathers(game, true));
        assertEquals(0, textFeathers(game, false));
    }

    @Test
    public void longMessageLinesTakeTurnsAndANewLineTakesThemAgain() throws Exception {
        HeartGame game = scene();
        // over 20 letters: the two lines take turns on the centre row, the second one last
        game.setCustomMessageLine1("Happy Valentines Day my love");
        game.setCustomMessageLine2("Kiss");
        toDaysDrawn(game);
        until(game, 30, () -> game.hud.phase == 3);
        frames(game, 8);
        assertEquals(dots("Kiss"), textFeathers(game, true));

        // a new line while the message holds starts the turns again
        game.setCustomMessageLine1("Hugs and kisses for you darling");
        frames(game, 0.1f);
        // A single frame after the new line is expected to bring hud back to phase 2.
        assertEquals(2, game.hud.phase);
        until(game, 12, () -> game.hud.phase == 3);
        frames(game, 8);
        assertEquals(dots("Kiss"), textFeathers(game, true));
    }

    // ---- settings that draw reads

    static float[] drawnVertices(HeartGame game) throws Exception {
        // vertices is private in SpriteBatch, so reflection gives the batch's raw quad data after
        // a draw.
        Field vertices = SpriteBatch.class.getDeclaredField("vertices");
        vertices.setAccessible(true);
        return (float[]) vertices.get(game.batch);
    }

    @Test
    public void lightColorAndDetailLevelPickTheFeatherSpriteAndSize() throws Exception {
        HeartGame game = scene();
        // The first frame runs with the scene's defaults before the light colour and detail
        // change.
        frames(game, 0.1f);
        // deep hearts off: the first quad is the first feather, obstacle 0
        game.setLightColorIndex(3);
        game.setDetailLevel(2);
        frames(game, 0.1f);
        float[] v = drawnVertices(game);
        Color2 large = game.framesLarge[3];
        // As read here, v[7] and v[8] are the first vertex's texture coordinates, and v[9] - v[0]
        // is the quad's width.
        assertEquals(large.u1, v[7], 0);
        assertEquals(large.v2, v[8], 0);
        assertEquals(game.obstacles[0].radius * 1.0f, v[9] - v[0], 1e-5);

        game.setLightColorIndex(5);
        game.setDetailLevel(1);
        frames(game, 0.1f);
        v = drawnVertices(game);
        Color2 small = game.framesSmall[5];
        assertEquals(small.u1, v[7], 0);
        assertEquals(small.v2, v[8], 0);
        // Detail 1 is expected to pick the small frames at 0.625 of the radius; detail 2 picks the
        // large frames at the full radius.
        assertEquals(game.obstacles[0].radius * 0.625f, v[9] - v[0], 1e-5);
    }

    @Test
    public void heartImageAndFinalHoldFollowTheHeartImageSettingAndSurviveARestart() throws Exception {
        HeartGame game = scene();
        // no stored image: draw turns touch and the hold off again
        game.setHeartImage(1);
        frames(game, 0.1f);
        assertFalse(game.heartImageEnabled);
        assertFalse(game.hud.finalHold);

        // The stored image is copied from the corazon.png asset to hearttexture.png in the files
        // directory, where setHeartImage(2) looks for it.
        File image = new File(context.getFilesDir(), "hearttexture.png");
        try (InputStream in = context.getAssets().open("corazon.png");
                FileOutputStream out = new FileOutputStream(image)) {
            out.write(in.readAllBytes());
        }
        game.setHeartImage(2);
        frames(game, 0.1f);
        assertTrue(game.heartImageEnabled);
        assertTrue(game.hud.finalHold);
        assertNotNull(game.heartTexture);
        game.setHeartImageInside(false);
        // Turning inside off drops the final hold at once, with no frame drawn.
        assertFalse(game.hud.finalHold);
        game.setHeartImageInside(true);

        // a new surface of the wallpaper restarts the scene, which keeps both
        game.restart();
        game.reload();
        frames(game, 0.1f);
        assertTrue(game.heartImageEnabled);
        assertTrue(game.hud.finalHold);
        assertNotNull(game.heartTexture);

        game.setHeartImage(-1);
        // -1 clears both flags immediately, without a frame.
        assertFalse(game.heartImageEnabled);
        assertFalse(game.hud.finalHold);

        // the image gone, a new request frees the texture and a later reload passes over it
        image.delete();
        game.setHeartImage(2);
        frames(game, 0.1f);
        game.reloadOnResume = true;
        game.reload();
        frames(game, 0.1f);
        // With the file gone, the image stays off through the next frame and the reload.
        assertFalse(game.heartImageEnabled);
    }

    // ---- touch

    void drag(float fromX, float toX) {
        // A swipe at y = 500 with down, move and up at 0, 10 and 20 ms, all sharing the x of the
        // move.
        touches.touchListener.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 500, 0));
        touches.touchListener.onTouch(null, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 500, 0));
        touches.touchListener.onTouch(null, MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 500, 0));
    }

    @Test
    public void dragsPanTheCameraOnlyWhileScrolling() {
        HeartGame game = scene();
        game.setScrolling(true);
        // 432 pixels over four 1080-pixel widths: 0.1 radians round the scene
        drag(800, 368);
        frames(game, 3);
        // The camera's x over its horizontal distance from the scene's axis is the sine of its
        // turn angle.
        float distance = (float) Math.hypot(game.camera.position.x, game.camera.position.z);
        assertEquals(Math.sin(0.1), game.camera.position.x / distance, 1e-3);

        // turning scrolling off brings the camera back, and drags no longer move it
        game.setScrolling(false);
        frames(game, 3);
        // Three seconds are expected to bring the camera back to within 0.01 of x = 0.
        assertEquals(0, game.camera.position.x, 1e-2);
        drag(800, 368);
        frames(game, 3);
        assertEquals(0, game.camera.position.x, 1e-2);
    }
}
