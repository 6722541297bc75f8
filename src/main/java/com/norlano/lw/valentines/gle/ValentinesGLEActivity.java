/*
 * Shows the same HeartGame scene as a full activity, with createGame overriding BaseActivity's
 * hook. Unlike the dream, this class opens, migrates and loads preferences inside createGame and
 * registers the change listener there. As a result, prefs and colorKeys exist only once the game
 * is built. Field values are copied into the game when it is created and then updated key by key
 * in onSharedPreferenceChanged. Reverse arrow and scrolling are fixed values here, no frame-rate
 * preference is read, and touches reach the game through a TouchLayer created in onCreate and fed
 * from onTouchEvent.
 */
package com.norlano.lw.valentines.gle;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;

import com.norlano.ui.R;
import com.norlano.ui.preferences.AttributesHelper;
import com.norlano.ui.preferences.ColorDialog;

import game.hearts.HeartGame;

import engine.GameBase;
import engine.MotionSource;

import platform.BaseActivity;
import platform.TouchLayer;

public class ValentinesGLEActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Typed as HeartGame, so the listener calls game setters without a cast.
	 */
	HeartGame scene;

    MotionSource touchHolder;

	/**
	 * Filled in createGame; indexOfColorKey searches it for theme and light-color strings.
	 */
	String[] colorKeys;
	int detailLevel;

    int themeIndex;
    int lightColorIndex;

    float red,green,blue,depthBrightness,heartBrightness;

    boolean heartImagePercentInside;
    int heartImage = -1;
    int heartImagePercent;

    boolean loveEnabled;

    boolean countdownEnabled;
    String countdownLine1;
    String countdownLine2;
    int countdownDay;
    int countdownMonth;

    boolean customMessageEnabled;
    String customMessageLine1;
    String customMessageLine2;

    int messageTime;
    int jellyfishTime;

    private SharedPreferences prefs;

    /**
     * Builds the game, loads preferences into fields and copies them across. setMotion receives
     * whatever touchHolder holds, which onCreate sets.
     */
    @Override
    public GameBase createGame() {
        HeartGame game = new HeartGame(this,this);
        game.reloadOnResume = true;
        scene = game;

        // Loaded here rather than in onCreate. The listener is registered only after scene is
        // assigned, so onSharedPreferenceChanged never sees a null scene.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        ValentinesWS.migratePreferences(this, prefs);
        colorKeys = AttributesHelper.getArrayResourcesStringValues(this, com.norlano.ui.R.array.resources_colors_fixed_keys);
        prefs.registerOnSharedPreferenceChangeListener(this);

        loadPreferences();

        scene.setColors(red, green, blue, depthBrightness, heartBrightness);
        scene.setLightColorIndex(lightColorIndex);
        scene.setLoveEnabled(loveEnabled);
        scene.setCountdownEnabled(countdownEnabled);
        scene.setCountdownLine1(countdownLine1);
        scene.setCountdownLine2(countdownLine2);
        scene.setCountdownDay(countdownDay);
        scene.setCountdownMonth(countdownMonth);
        scene.setCustomMessageEnabled(customMessageEnabled);
        scene.setCustomMessageLine1(customMessageLine1);
        scene.setCustomMessageLine2(customMessageLine2);
        scene.setMessageTime(messageTime);
        scene.setLaunchDelay(jellyfishTime);
        scene.setMotion(touchHolder, true);
        scene.setBeamsEnabled(true);
        scene.setDeepHeartsEnabled(true);

        // Fixed values: unlike the dream, no preference is read for them and the listener handles
        // neither key.
        scene.setReverseArrow(false);
        scene.setScrolling(true);


        scene.setDetailLevel(detailLevel);

        scene.setHeartImage(heartImage);
        scene.setHeartImagePercent(heartImagePercent);
        scene.setHeartImageInside(heartImagePercentInside);

        return game;
    }

    /**
     * Returns its argument unchanged; every stored text line goes through it.
     */
    String passThrough(String str) { return str; }

    void applyColorSettings() {
        // Example: the defaults 75 and 80 give a depth brightness of 5.625 and a heart brightness
        // of 0.8.
        depthBrightness = (float)(prefs.getInt("key_preference_depth_brightness",75)*7.5f)/100f;
        heartBrightness = (float)(prefs.getInt("key_preference_depth_heart_brightness",80))/100f;

        int[] cs = new int[] { Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED };
        float ci = prefs.getFloat("key_preference_depth_color", 0.0f);
        // The stored position ci (default 0.0) picks a color from the seven stops, which begin and
        // end with red.
        int color = ColorDialog.interpColor(cs, ci);

        // Splits the packed ARGB int into channels from 0 to 1 and drops alpha; Color.RED gives 1,
        // 0, 0.
        red = (float)((color&0xff0000)>>16)/255f;
        green = (float)((color&0x00ff00)>>8)/255f;
        blue = (float)((color&0x0000ff))/255f;

        // -1 marks custom color mode, set by loadPreferences or the listener when predefined mode
        // is off.
        if(themeIndex == -1) {
            // The default string comes from the app package's R class, not from the imported
            // com.norlano.ui.R.
            lightColorIndex = indexOfColorKey(colorKeys, prefs.getString("pref_light_color", getResources().getString(com.norlano.lw.valentines.gle.lite.R.string.pref_theme_sel_defaultvalue)));
        } else {
            // The theme index also serves as the light index, and the preset channels replace the
            // interpolated ones.
            lightColorIndex = themeIndex;
            applyPredefinedTheme();
        }
    }

    /**
     * Maps a string back to index position
     */
    int indexOfColorKey(final String[] keys, final String s)
    {
        // Returns the first matching position, or 0 when nothing matches.
        int index = 0;
        for(int i = 0;i < keys.length; i++)
            if(s.equals(keys[i])) { index = i; break; }
        return index;
    }

    /**
     * Load the preference settings
     */
    void loadPreferences() {
        // themeIndex is resolved before applyColorSettings, which branches on it.
        themeIndex = indexOfColorKey(colorKeys, prefs.getString("pref_theme_sel", getResources().getString(com.norlano.lw.valentines.gle.lite.R.string.pref_theme_sel_defaultvalue)));
        if(!prefs.getBoolean("pref_colormode_predefined", true)) themeIndex = -1;

        //Custom light settings
        applyColorSettings();

        loveEnabled = prefs.getBoolean("pref_love_enabled", true);

        countdownEnabled = prefs.getBoolean("pref_countdown_enable", true);
        countdownLine1 = passThrough(prefs.getString("pref_countdown_line1", "Valentines"));
        countdownLine2 = passThrough(prefs.getString("pref_countdown_line2", "         day         "));
        // Stored as strings; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        countdownDay = Integer.valueOf(prefs.getString("pref_countdown_day", "14"));
        countdownMonth = Integer.valueOf(prefs.getString("pref_countdown_month", "1"));
        customMessageEnabled = prefs.getBoolean("pref_custommessage_enable", true);
        customMessageLine1 = passThrough(prefs.getString("pref_custommessage_line1", "  Lover Name  "));
        customMessageLine2 = passThrough(prefs.getString("pref_custommessage_line2", "Your name"));

        messageTime = prefs.getInt("key_preference_message_time", 25);
        jellyfishTime = prefs.getInt("key_preference_jellyfish_time", 25);

        heartImage = prefs.getInt("pref_heart_image", -1);
        heartImagePercent = prefs.getInt("pref_heart_image_percent", 50);
        heartImagePercentInside = prefs.getBoolean("pref_heart_image_percent_inside",true);

        // Parsed from a string like the countdown date; the default "0" gives detail level 0.
        detailLevel = Integer.valueOf(prefs.getString("pref_key_detail_level", "0"));
    }

    /**
     * Presets for indices 0 to 6; other values keep the channels from the color preference.
     */
    void applyPredefinedTheme() {
        switch(themeIndex) {
            case 0: red = 1f; green = 0.25f; blue = 0.25f; break;
            case 1: red = 1f; green = 0.90f; blue = 0.25f; break;
            case 2: red = 1f; green = 0.61f; blue = 0.25f; break;
            case 3: red = 0.50f; green = 0.0f; blue = 0.99f; break;
            case 4: red = 0.25f; green = 0.37f; blue = 1.0f; break;
            case 5: red = 0.25f; green = 0.96f; blue = 1.0f; break;
            case 6: red = 0.25f; green = 1.0f; blue = 0.45f; break;
        }

    }

    @Override
    public void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so it exists before createGame passes it to setMotion and before any touch
        // reaches onTouchEvent.
        touchHolder = new TouchLayer(this,null,1.0f,1.0f);
    }

    @Override
    protected void onDestroy() {
        // prefs is set when the first surface builds the game
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Keys match case-insensitively, and any color key recomputes all color state.
        if(key.equalsIgnoreCase("pref_theme_sel") ||
                key.equalsIgnoreCase("key_preference_depth_brightness") ||
                key.equalsIgnoreCase("key_preference_depth_heart_brightness") ||
                key.equalsIgnoreCase("pref_colormode_predefined") ||
                key.equalsIgnoreCase("key_preference_depth_color") ||
                key.equalsIgnoreCase("pref_light_color") ||
                key.equalsIgnoreCase("pref_colormode_custom")
                ) {

            // Rebuilds color state in the same order as loadPreferences before pushing it to the
            // game.
            themeIndex = indexOfColorKey(colorKeys, prefs.getString("pref_theme_sel", getResources().getString(com.norlano.lw.valentines.gle.lite.R.string.pref_theme_sel_defaultvalue)));
            if(!prefs.getBoolean("pref_colormode_predefined", true)) themeIndex = -1;
            applyColorSettings();
            scene.setColors(red, green, blue, depthBrightness, heartBrightness);
            scene.setLightColorIndex(lightColorIndex);
        }

        if(key.equalsIgnoreCase("pref_love_enabled")) {
            loveEnabled = prefs.getBoolean("pref_love_enabled", true);
            scene.setLoveEnabled(loveEnabled);
        }

        if(key.equalsIgnoreCase("pref_countdown_enable")) {
            countdownEnabled = prefs.getBoolean("pref_countdown_enable", true);
            scene.setCountdownEnabled(countdownEnabled);
        }
        if (key.equalsIgnoreCase("pref_countdown_line1")) {
            countdownLine1 = passThrough(prefs.getString("pref_countdown_line1", "Valentines"));
            scene.setCountdownLine1(countdownLine1);
        }
        if (key.equalsIgnoreCase("pref_countdown_line2")) {
            countdownLine2 = passThrough(prefs.getString("pref_countdown_line2", "         day         "));
            scene.setCountdownLine2(countdownLine2);
        }
        if (key.equalsIgnoreCase("pref_countdown_day")) {
            countdownDay = Integer.valueOf(prefs.getString("pref_countdown_day", "14"));
            scene.setCountdownDay(countdownDay);

        }
        if (key.equalsIgnoreCase("pref_countdown_month")) {
            countdownMonth = Integer.valueOf(prefs.getString("pref_countdown_month", "1"));
            scene.setCountdownMonth(countdownMonth);
        }
        if (key.equalsIgnoreCase("pref_custommessage_enable")) {
            customMessageEnabled = prefs.getBoolean("pref_custommessage_enable", true);
            scene.setCustomMessageEnabled(customMessageEnabled);
        }

        if (key.equalsIgnoreCase("pref_custommessage_line1")) {
            customMessageLine1 = passThrough(prefs.getString("pref_custommessage_line1", "  Lover Name  "));
            scene.setCustomMessageLine1(customMessageLine1);
        }
        if (key.equalsIgnoreCase("pref_custommessage_line2")) {
            customMessageLine2 = passThrough(prefs.getString("pref_custommessage_line2", "Your name"));
            scene.setCustomMessageLine2(customMessageLine2);
        }
        // The message time and the launch delay are stored as ints, so they are read with getInt
        // rather than parsed.
        if (key.equalsIgnoreCase("key_preference_message_time")) {
            messageTime = prefs.getInt("key_preference_message_time", 25);
            scene.setMessageTime(messageTime);
        }

        if (key.equalsIgnoreCase("key_preference_jellyfish_time")) {
            jellyfishTime = prefs.getInt("key_preference_jellyfish_time", 25);
            scene.setLaunchDelay(jellyfishTime);
        }
        // The image index defaults to -1, the same default loadPreferences uses.
        if(key.equalsIgnoreCase("pref_heart_image")) {
            heartImage = prefs.getInt("pref_heart_image", -1);
            scene.setHeartImage(heartImage);
        }
        if(key.equalsIgnoreCase("pref_heart_image_percent")) {
            heartImagePercent = prefs.getInt("pref_heart_image_percent", 50);
            scene.setHeartImagePercent(heartImagePercent);
        }
        if(key.equalsIgnoreCase("pref_heart_image_percent_inside")) {
            heartImagePercentInside = prefs.getBoolean("pref_heart_image_percent_inside", true);
            scene.setHeartImageInside(heartImagePercentInside);
        }

        // Parsed from a string, so a non-numeric value throws here as it does in loadPreferences.
        if(key.equalsIgnoreCase("pref_key_detail_level")) {
            detailLevel = Integer.valueOf(prefs.getString("pref_key_detail_level", "0"));
            scene.setDetailLevel(detailLevel);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt)
    {
        // The activity's onTouchEvent receives only events that no view in the window consumed,
        // and only those reach the TouchLayer.
        if(touchHolder != null) ((TouchLayer)touchHolder).touchListener.onTouch(null, evt);
        return super.onTouchEvent(evt);
    }
}
