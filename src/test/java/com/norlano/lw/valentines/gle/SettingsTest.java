/*
 * Robolectric tests for the Settings preference activity, whose values land in the package-named
 * file that the wallpaper, dream and activity read. Sub-screens are the same Settings class
 * started with an intent whose action is a ScreenType name. The tests take that intent from the
 * main screen and open it with open(). click() goes through the screen's item click, as a tap
 * does, so each preference's own listeners and side effects run instead of a direct setter. One
 * test borrows WallpaperTest's helpers to check that a stored message line reaches the scene's
 * countdown.
 */
package com.norlano.lw.valentines.gle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.norlano.lw.valentines.gle.lite.R;

import app.creature.Countdown;

import java.text.DateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * These are the seven suffixes of the fixed-colour checkbox keys; after a choice, exactly one
     * of them may be checked.
     */
    static final String[] COLORS = {"red", "yellow", "orange", "purple", "blue", "cyan", "green"};

    private static Settings open(Intent intent) {
        return Robolectric.buildActivity(Settings.class, intent).setup().get();
    }

    private static Settings openMain() {
        return open(new Intent(RuntimeEnvironment.getApplication(), Settings.class));
    }

    /** The file the wallpaper, dream and activity read. */
    private static SharedPreferences wallpaperPrefs() {
        Context c = RuntimeEnvironment.getApplication();
        // Same name and mode as the file the wallpaper reads.
        return c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Clicks the preference's row of the list, as a tap does. */
    private static void click(Settings s, String key) {
        Preference p = s.findPreference(key);
        // The root adapter lists every row, categories included; the loop finds the row that holds
        // the preference object itself.
        ListAdapter adapter = s.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == p)
                s.getPreferenceScreen().onItemClick(s.getListView(), null, i + s.getListView().getHeaderViewsCount(), 0);
        // Lets dialogs open and started intents be recorded before the caller checks them.
        ShadowLooper.idleMainLooper();
    }

    private static boolean checked(Settings s, String key) {
        return ((CheckBoxPreference) s.findPreference(key)).isChecked();
    }

    @Test
    public void mainScreenWritesTheFileTheWallpaperReads() {
        Settings s = openMain();
        SharedPreferences prefs = wallpaperPrefs();
        // shown defaults are the wallpaper's own
        assertEquals("  Love Name  ", prefs.getString("pref_custommessage_line1", null));
        assertEquals("60", prefs.getString("pref_key_graphicsperformance", null));
        assertEquals("  Love Name  ", s.findPreference("pref_custommessage_line1").getSummary());

        // A tap toggles the checkbox, so the default true becomes false.
        click(s, "pref_love_enabled");
        assertFalse(prefs.getBoolean("pref_love_enabled", true));
        // The default _preferences file must not get the key, which shows writes are redirected to
        // the wallpaper's file.
        assertFalse(s.getSharedPreferences(s.getPackageName() + "_preferences", 0).contains("pref_love_enabled"));

        // free flavour: the heart percent is fixed, and the two featured rows open store pages
        assertFalse(s.findPreference("pref_heart_image_percent").isEnabled());
        // This row id comes from the shared UI library's layout.
        ViewGroup row = s.findViewById(com.norlano.ui.R.id.featuredAppsSecondRow);
        assertEquals(2, row.getChildCount());
        row.getChildAt(0).performClick();
        Intent store = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is opened as a market search URI.
        assertTrue(store.getDataString().startsWith("market://search?q="));
    }

    @Test
    public void choosingASceneColourStoresItsKeyAndUnchecksTheOthers() {
        Settings main = openMain();
        click(main, "pref_theme_sel");
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The sub-screen to show is chosen by an action equal to the enum name.
        assertEquals(Settings.ScreenType.SCENE_COLOR.name(), intent.getAction());

        Settings s = open(intent);
        // Orange is the stored default scene colour.
        assertTrue(checked(s, "key_pref_colors_fixed_orange"));
        click(s, "key_pref_colors_fixed_blue");
        SharedPreferences prefs = wallpaperPrefs();
        // The chosen checkbox's key string is stored under pref_theme_sel, not an index or a
        // boolean.
        assertEquals("key_pref_colors_fixed_blue", prefs.getString("pref_theme_sel", null));
        for (String c : COLORS) {
            boolean blue = c.equals("blue");
            assertEquals(c, blue, checked(s, "key_pref_colors_fixed_" + c));
            // The fallback !blue makes an absent key fail: blue would read false and every other
            // colour true.
            assertEquals(c, blue, prefs.getBoolean("key_pref_colors_fixed_" + c, !blue));
        }

        // the particle screen shares the list but stores its own key
        click(main, "pref_light_color");
        Settings particles = open(shadowOf(main).getNextStartedActivity());
        click(particles, "key_pref_colors_fixed_green");
        assertEquals("key_pref_colors_fixed_green", prefs.getString("pref_light_color", null));
        // The particle choice leaves the scene colour untouched.
        assertEquals("key_pref_colors_fixed_blue", prefs.getString("pref_theme_sel", null));
    }

    @Test
    public void dateSetIsStoredAndShown() {
        Settings s = openMain();
        click(s, "pref_countdown_date");
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);

        // Next year keeps the date in the future; Calendar months are zero-based, so 2 is March.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // The listener is called directly with a null picker, so onDateSet must not need its view
        // argument.
        s.onDateSet(null, year, 2, 10);
        SharedPreferences prefs = wallpaperPrefs();
        assertEquals(year, prefs.getInt("pref_countdown_year", 0));
        // The year is stored as an int, while month and day are stored as strings; the month keeps
        // its zero-based 2.
        assertEquals("2", prefs.getString("pref_countdown_month", null));
        assertEquals("10", prefs.getString("pref_countdown_day", null));
        Calendar date = Calendar.getInstance();
        // The FULL date format shows no time, so only the date fields matter to the summary.
        date.set(year, 2, 10, 23, 59, 59);
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(date.getTime()),
                s.findPreference("pref_countdown_date").getSummary());
    }

    @Test
    public void seekBarPreferenceStoresItsInt() {
        Settings s = openMain();
        click(s, "key_preference_message_time");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.findViewById(R.id.seek_bar);
        // Max 59 with an offset of one covers 1 to 60 seconds, so the default 25 sits at progress
        // 24.
        assertEquals(59, bar.getMax());            // 1..60 sec
        assertEquals(24, bar.getProgress());       // default 25
        // Progress 39 plus the offset stores 40.
        bar.setProgress(39);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(40, wallpaperPrefs().getInt("key_preference_message_time", 0));
        assertEquals("40 sec", s.findPreference("key_preference_message_time").getSummary());
    }

    @Test
    public void typedLineKeepsToTheTwentyLettersTheCountdownDraws() {
        Settings s = openMain();
        click(s, "pref_custommessage_line1");
        ((EditTextPreference) s.findPreference("pref_custommessage_line1")).getEditText().setText("ABCDEFGHIJKLMNOPQRSTUVWX");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // 24 letters are typed and the first 20 are kept.
        assertEquals("ABCDEFGHIJKLMNOPQRST", wallpaperPrefs().getString("pref_custommessage_line1", null));

        // the wallpaper hands the stored line to the scene's countdown, which draws it
        Countdown countdown = ReflectionHelpers.getField(WallpaperTest.runFrames(WallpaperTest.startWallpaper(), 1), "hud");
        String line = ReflectionHelpers.getField(countdown, "firstLine");
        assertEquals("ABCDEFGHIJKLMNOPQRST", line);
        // drawText, given x 366 and the scale measureScale picks for the line with 6.5 and 0.7,
        // must return a value beyond 366.
        assertTrue(countdown.drawText(366, 2, line, countdown.measureScale(line, 6.5f, 0.7f)) > 366);
    }

    @Test
    public void colourModePairNeverEndsBothOff() {
        Settings s = openMain();
        SharedPreferences prefs = wallpaperPrefs();
        String pre = "pref_colormode_predefined", custom = "pref_colormode_custom";
        // Checking custom unchecks predefined, both on screen and in the file.
        click(s, custom);                           // checking custom unchecks predefined
        assertTrue(checked(s, custom) && prefs.getBoolean(custom, false));
        // A fallback of true makes an absent key fail.
        assertFalse(checked(s, pre) || prefs.getBoolean(pre, true));
        click(s, custom);                           // unchecking the only one keeps it on
        assertTrue(checked(s, custom) && prefs.getBoolean(custom, false));
        click(s, pre);                              // and back
        // Checking predefined again unchecks custom.
        assertTrue(checked(s, pre) && prefs.getBoolean(pre, false));
        assertFalse(checked(s, custom) || prefs.getBoolean(custom, true));
    }

    @Test
    public void heartImageRowShowsItsThumbnailAndOpensTheEditor() {
        Settings s = openMain();
        Preference heart = s.findPreference("key_heart_image");
        // getView builds the row just as the list would.
        View row = heart.getView(null, s.getListView());
        // The thumbnail is the first child of the row's widget frame.
        ImageView thumb = (ImageView) ((ViewGroup) row.findViewById(android.R.id.widget_frame)).getChildAt(0);
        assertNotNull(thumb.getDrawable());         // corazonborde.png: no image chosen yet
        float density = s.getResources().getDisplayMetrics().density;
        // 48 dp is converted to pixels and truncated to int.
        assertEquals((int) (48 * density), thumb.getLayoutParams().width);
        click(s, "key_heart_image");
        assertEquals(GetImageActivity.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }
}
