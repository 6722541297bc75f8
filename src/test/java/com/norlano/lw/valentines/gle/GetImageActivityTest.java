/*
 * Robolectric tests for the heart-image activity: each test builds a fresh activity, drives it
 * through its own buttons and a gallery result, then checks the stored preference and the PNG
 * texture in the files directory. The helpers share the activity field. press finds a button by
 * its label and clicks it. pick presses the gallery button and answers the ACTION_PICK request
 * with a file URI. editing and inForm read which of two scroll views is shown, to tell the crop
 * editor from the form. The key pref_heart_image is always read with -2 as the fallback, so an
 * absent key is told apart from a stored 0, 1 or -1.
 */
package com.norlano.lw.valentines.gle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.norlano.lw.valentines.gle.lite.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GetImageActivityTest {

    /**
     * The test photo is split into halves of these two colours, so any visible pixel of the saved
     * texture comes from one of them.
     */
    static final int LEFT = Color.rgb(30, 160, 90), RIGHT = Color.rgb(40, 60, 200);

    private GetImageActivity activity;

    @Before
    public void setUp() {
        // the image load task runs its background part on the test thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() drives the activity to resumed and visible, so its first-run work has already
        // happened before a test body runs.
        activity = Robolectric.buildActivity(GetImageActivity.class).setup().get();
    }

    private SharedPreferences prefs() {
        // This is the package-named private file that the rest of the app reads, not the default
        // preferences file.
        return activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
    }

    private Bitmap savedTexture() throws Exception {
        // decodeStream returns null when the file cannot be decoded, so a bad texture fails at the
        // caller's first getWidth.
        try (FileInputStream is = new FileInputStream(new File(activity.getFilesDir(), "hearttexture.png"))) {
            return BitmapFactory.decodeStream(is);
        }
    }

    /** Clicks the visible button that carries the given word. */
    private void press(int textId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId),
                View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match is required, so a label shared by two views fails here instead of
        // clicking the wrong one.
        assertEquals(1, found.size());
        found.get(0).performClick();
        // Click handlers may post work to the main thread; idling runs it before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    private boolean editing() {
        // Editor mode: scrollView2 is shown and scrollView1 is GONE.
        return activity.findViewById(R.id.scrollView2).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.scrollView1).getVisibility() == View.GONE;
    }

    private boolean inForm() {
        // Form mode: scrollView1 is shown and scrollView2 is INVISIBLE rather than GONE; each
        // helper checks both exact states, so a mix matches neither.
        return activity.findViewById(R.id.scrollView2).getVisibility() == View.INVISIBLE
                && activity.findViewById(R.id.scrollView1).getVisibility() == View.VISIBLE;
    }

    /** Gallery, then the picker answers with the given file. */
    private void pick(File file) {
        press(R.string.image_gallery);
        // The gallery press must have started an activity for result; its recorded intent is
        // reused so the answer goes back to that request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // The load task's background part already ran on this thread; idling delivers what it
        // posted back to the main thread.
        ShadowLooper.idleMainLooper();
    }

    /** A 800x600 photo: left half LEFT, right half RIGHT. */
    private File photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 800; x++)
            for (int y = 0; y < 600; y++)
                bitmap.setPixel(x, y, x < 400 ? LEFT : RIGHT);
        File file = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream os = new FileOutputStream(file)) {
            // PNG at quality 100 is lossless, so the colours survive the round trip exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return file;
    }

    @Test
    public void firstRunSavesTheDefaultHeart() throws Exception {
        // A fresh start stores 0 for the default heart.
        assertEquals(0, prefs().getInt("pref_heart_image", -2));
        Bitmap saved = savedTexture();
        assertEquals(256, saved.getWidth());
        // The centre of the 256-pixel texture must hold exactly this colour.
        assertEquals(Color.rgb(215, 25, 60), saved.getPixel(128, 128));
        assertTrue(inForm());
        // The home-as-up bit must be set in the action bar's display options.
        assertTrue((activity.getSupportActionBar().getDisplayOptions()
                & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void pickAndDoneSavesThePhotoMaskedToTheHeart() throws Exception {
        pick(photo());
        assertTrue(editing());
        // the heart's square starts in the middle: 100 of the 800 pixels left of it
        assertEquals(100, activity.offsetX * 800, 0.5);
        // The photo's height equals the square's side, so there is no vertical slack.
        assertEquals(0, activity.offsetY, 0);

        press(R.string.image_done);

        assertTrue(inForm());
        // 1 marks an image the user chose.
        assertEquals(1, prefs().getInt("pref_heart_image", -2));
        Bitmap saved = savedTexture();
        assertEquals(256, saved.getWidth());
        assertEquals(256, saved.getHeight());
        // Points (5,5) and (250,5) lie in the top corners, outside the heart outline, so the mask
        // leaves them fully transparent.
        assertEquals(0, Color.alpha(saved.getPixel(5, 5)));
        assertEquals(0, Color.alpha(saved.getPixel(250, 5)));
    }

    @Test
    public void cancelAndHomeReturnToTheFormAndHomeThenCloses() throws Exception {
        File photo = photo();
        pick(photo);
        press(R.string.image_cancel);
        assertTrue(inForm());
        // Cancel stores nothing, and the key keeps the first-run 0.
        assertEquals(0, prefs().getInt("pref_heart_image", -2));

        pick(photo);
        // The first home press from the editor is consumed and only returns to the form.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(inForm());
        assertFalse(activity.isFinishing());
        // A second home press, now from the form, finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearStoresMinusOneAndTheNextStartKeepsItEmpty() {
        press(R.string.image_clear);
        assertEquals(-1, prefs().getInt("pref_heart_image", -2));
        // The texture is deleted so that the next start shows whether it writes the default heart
        // again.
        new File(activity.getFilesDir(), "hearttexture.png").delete();

        // A second activity shares the same preferences and files directory; its start must keep
        // -1 and write no texture.
        Robolectric.buildActivity(GetImageActivity.class).setup();
        assertEquals(-1, prefs().getInt("pref_heart_image", -2));
        assertFalse(new File(activity.getFilesDir(), "hearttexture.png").exists());
    }

    @Test
    public void unreadablePickShowsTheAlertAndKeepsTheForm() {
        // This points at a cache file that was never written, so opening it fails.
        pick(new File(activity.getCacheDir(), "missing.png"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertTrue(inForm());
    }
}
