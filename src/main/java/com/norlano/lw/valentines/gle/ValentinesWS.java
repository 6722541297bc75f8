/*
 * Runs an OpenGL live wallpaper whose engine keeps SharedPreferences in step with a HeartGame
 * scene drawn by an inner renderer. The WallpaperEngine constructor first migrates the stored
 * preferences, then builds a WallpaperRenderer and reads the true-color flag, which onCreate needs
 * when it picks the surface format. On the first surface, the renderer creates the scene, asks the
 * engine's loadPreferences to fill its plain fields, and then copies those fields into the scene.
 * Later edits arrive in onSharedPreferenceChanged, which updates the matching renderer field and
 * scene setter. The renderer fields are the state shared by both classes, and touch events are
 * passed on to a TouchLayer.
 */
package com.norlano.lw.valentines.gle;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.norlano.lw.valentines.gle.lite.R;
import com.norlano.ui.preferences.AttributesHelper;
import com.norlano.ui.preferences.ColorDialog;

import game.hearts.HeartGame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import engine.AssetSource;
import engine.MotionSource;
import platform.AppContext;
import platform.BaseActivity;
import platform.GlContext;
import platform.TouchLayer;
import glwallpaper.RendererBase;
import glwallpaper.WallpaperBase;

public class ValentinesWS extends WallpaperBase {
    /**
     * Returns the installed versionCode, or 26 if the package lookup fails.
     */
    public static int getVersionCode(Context ctx) {
        int version = 26;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * On a first run (pref_version absent, read as -1) this writes defaults. Otherwise it upgrades
     * older data only when the stored version is lower than the installed one. Both branches end
     * by storing the current version and committing. Example: stored 20 and installed 30 runs both
     * the pre-26 conversion and the external-storage texture copy. Stored 30 and installed 30 only
     * rewrites pref_version.
     */
    public static void migratePreferences(Context ctx, SharedPreferences sharedprefs) {
        int version = getVersionCode(ctx);
        int oldversion = sharedprefs.getInt("pref_version", -1);
        // Free builds force the premium options to fixed values in both the first-run branch and
        // the pre-26 upgrade branch.
        boolean freeVersion = new ValentinesFlavorConfig(ctx).isFreeVersion();
        if (oldversion == -1) {
            SharedPreferences.Editor editor = sharedprefs.edit();

            if (freeVersion) {
                editor.putBoolean("pref_custommessage_enable", false);
                editor.putBoolean("pref_countdown_enable", false);
                editor.putBoolean("pref_colormode_predefined", true);
                editor.putBoolean("pref_colormode_custom", false);
                editor.putString("pref_theme_sel", ctx.getResources().getString(R.string.pref_theme_sel_defaultvalue));
                editor.putBoolean("pref_show_beams", true);
                editor.putBoolean("pref_show_deep_hearts", true);
                editor.putBoolean("pref_heart_image_percent_inside", false);
                editor.putInt("pref_heart_image_percent", 50);
            } else {
                editor.putBoolean("pref_show_beams", true);
                editor.putBoolean("pref_show_deep_hearts", true);
            }

            // These are stored as strings because every reader parses them with
            // Integer.valueOf(getString(...)).
            editor.putString("pref_key_graphicsperformance", "60");
            editor.putString("pref_key_render_resolution", WallpaperBase.defaultResolution(ctx));
            editor.putBoolean("pref_true_color", true);

            // The -2 default tells a missing key apart from any stored value, including -1. Only a
            // missing key causes the bundled image to be copied into internal storage and index 0
            // to be recorded. On IOException the editor gets no pref_heart_image entry.
            if (sharedprefs.getInt("pref_heart_image", -2) == -2) {
                try {
                    AppContext assets = new AppContext(ctx.getAssets());
                    InputStream inputStream = assets.open("corazonpordefecto.png");
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    saveHeartTexture(ctx, bitmap, sharedprefs);
                    editor.putInt("pref_heart_image", 0);
                    bitmap.recycle();
                } catch (IOException e) {
                }
            }

            editor.putInt("pref_version", version);
            editor.commit();
        } else {
            SharedPreferences.Editor editor = sharedprefs.edit();
            // When the stored version is equal or newer, nothing is converted and only
            // pref_version is written again below.
            if (oldversion < version) {
                // Converts the old numeric theme and light color indexes into color keys. This
                // only happens for an install stored before version 26.
                if (oldversion < 26) {
                    // The input stream is closed before saveHeartTexture reopens the same internal
                    // file for writing, so the texture is decoded and then re-encoded in place.
                    if (sharedprefs.getInt("pref_heart_image", -1) >= 0) {
                        try {
                            File file = new File(ctx.getFilesDir(), "hearttexture.png");
                            FileInputStream inputStream = new FileInputStream(file);
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                            saveHeartTexture(ctx, bitmap, sharedprefs);
                            bitmap.recycle();
                        } catch (Exception e) { }
                    }

                    // It stays 0 when the stored theme is not a number, for example when it
                    // already holds a color key.
                    int oldthemeindex = 0;
                    try {
                        oldthemeindex = Integer.valueOf(sharedprefs.getString("pref_theme_sel", "0"));
                    } catch (Exception e) {
                    }

                    // Free builds also reset the theme index to 0, so the key written below is
                    // colorkeys[0]. Beams and deep hearts are switched off here, while the
                    // first-install branch switches them on.
                    if (freeVersion) {
                        editor.putBoolean("pref_custommessage_enable", false);
                        editor.putBoolean("pref_countdown_enable", false);
                        editor.putBoolean("pref_colormode_predefined", true);
                        editor.putBoolean("pref_colormode_custom", false);
                        editor.putBoolean("pref_show_beams", false);
                        editor.putBoolean("pref_show_deep_hearts", false);
                        editor.putBoolean("pref_heart_image_percent_inside", false);
                        editor.putInt("pref_heart_image_percent", 50);
                        oldthemeindex = 0;
                    }

                    // Convert the old numeric theme and light color indexes to color keys
                    String[] colorkeys = AttributesHelper.getArrayResourcesStringValues(ctx, com.norlano.ui.R.array.resources_colors_fixed_keys);
                    String lightcolorid = colorkeys[0];
                    // -1 marked the old custom color mode, so the light color key defaults to the
                    // first entry. Example: an old index of 3 selects predefined mode and stores
                    // colorkeys[3] as pref_theme_sel.
                    if (oldthemeindex == -1) {
                        editor.putBoolean("pref_colormode_predefined", false);
                        editor.putBoolean("pref_colormode_custom", true);
                    } else {
                        editor.putBoolean("pref_colormode_predefined", true);
                        editor.putBoolean("pref_colormode_custom", false);
                        lightcolorid = colorkeys[oldthemeindex];
                    }

                    editor.putString("pref_theme_sel", lightcolorid);

                    int oldlightcolor = 0;
                    try {
                        oldlightcolor = Integer.valueOf(sharedprefs.getString("pref_light_color", "0"));
                    }
                    catch (Exception e)
                    {
                    }

                    // An unparsable old light color falls back to index 0. The depth color
                    // position is reset to 0, the start of the range read in applyColorSettings.
                    editor.putString("pref_light_color", colorkeys[oldlightcolor]);
                    editor.putFloat("key_preference_depth_color", 0);
                }

                // This runs on every upgrade, not only before 26. When a heart image index is set,
                // write method 0 is stored and external storage is mounted, the texture in the
                // app's external files directory is copied into internal storage. A missing or
                // unreadable file is ignored.
                int heartIndex = sharedprefs.getInt("pref_heart_image", -1);
                String sdcardstate = Environment.getExternalStorageState();
                int writetype = sharedprefs.getInt("pref_write_method", 0);

                if ((heartIndex >= 0) && (writetype == 0) && (Environment.MEDIA_MOUNTED.equals(sdcardstate))) {
                    try {
                        File file = new File(ctx.getExternalFilesDir(null), "hearttexture.png");
                        FileInputStream inputStream = new FileInputStream(file);
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        saveHeartTexture(ctx, bitmap, sharedprefs);
                        bitmap.recycle();
                    } catch (Exception e) { }
                }
            }

            editor.putInt("pref_version", version);
            editor.commit();
        }
    }

    /**
     * Overwrites hearttexture.png in internal storage with the bitmap; a null bitmap leaves the
     * file as it is. All exceptions are swallowed, so callers cannot tell whether the write worked.
     */
    static void saveHeartTexture(Context ctx, Bitmap bitmap, SharedPreferences sharedprefs) {
        if (bitmap == null) return;
        try {
            File file = new File(ctx.getFilesDir(), "hearttexture.png");
            FileOutputStream fOut = new FileOutputStream(file);
            // Up to three attempts when compressing runs out of memory, each from an empty file
            for (int i = 0; i < 3; i++) {
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 95, fOut);
                    break;
                } catch (OutOfMemoryError e) {
                    fOut.getChannel().truncate(0);
                    System.gc();
                }
            }
            fOut.close();
            SharedPreferences.Editor editor = sharedprefs.edit();
            editor.commit();
        } catch (Exception e) { }
    }

    public ValentinesWS() {
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new WallpaperEngine(this);
    }

    /**
     * Holds the screen size, asset source, touch source and one copy of each preference value used
     * by the scene. WallpaperEngine.loadPreferences fills these fields, onSurfaceCreated pushes
     * them into the scene, and onSharedPreferenceChanged updates them one by one.
     */
    public class WallpaperRenderer extends RendererBase {
        GLEngine engine;
        MotionSource touchHolder;
        Context context;
        AssetSource assetLoader;
        GlContext screenSize;

        HeartGame scene;
        /**
         * -1 means custom color mode; any other value is an index into the engine's colorKeys.
         */
        int themeIndex;
        int lightColorIndex;
        /**
         * Channel values from 0 to 1. They are set from the depth color and may then be replaced
         * by applyPredefinedTheme.
         */
        float red;
        float green;
        float blue;
        float depthBrightness;
        float heartBrightness;
        boolean loveEnabled;
        boolean countdownEnabled;
        String countdownLine1;
        String countdownLine2;
        int countdownDay;
        int countdownMonth;
        boolean customMessageEnabled;
        String customMessageLine1;
        String customMessageLine2;
        int jellyfishTime;
        int messageTime;
        int detailLevel;
        boolean reverseArrow;
        boolean scrolling;
        boolean blockReverse;
        int heartImage;
        int heartImagePercent;
        boolean heartImagePercentInside;
        /**
         * Beams and deep hearts are only enabled when this is true.
         */
        boolean trueColor;
        boolean showDeepHearts;
        boolean showBeams;

        public WallpaperRenderer(Context context, GLEngine engine) {
            super(false);
            final Handler handler = new Handler();
            BaseActivity.State state = BaseActivity.State.Initialized;
            SystemClock.elapsedRealtime();

            // These are placeholders until the engine reads the preferences. The engine
            // constructor sets trueColor right after this constructor returns.
            trueColor = false;
            showDeepHearts = false;
            showBeams = false;
            heartImage = -1;

            this.context = context;
            this.engine = engine;

            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(metrics);

            int w = 0;
            int h = 0;
            boolean hasRealSize = false;

            // The real display size includes system decorations. Where getRealSize is missing at
            // runtime, the NoSuchMethodError is caught and the metrics size is used instead.
            if (Build.VERSION.SDK_INT >= 11) {
                Point point = new Point();

                try {
                    readRealSize(point);
                    w = point.x;
                    h = point.y;
                    hasRealSize = true;
                } catch (NoSuchMethodError err) {
                    Log.i("error", "it can't work");
                }
            }

            if (!hasRealSize) {
                ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getMetrics(metrics);
                w = metrics.widthPixels;
                h = metrics.heightPixels;
            }
            // This single GlContext object is later handed to the scene and resized in
            // onSurfaceChanged.
            screenSize = new GlContext(w, h);
            assetLoader = new AppContext(ValentinesWS.this.getAssets());
            // onTouchEvent casts touchHolder back to TouchLayer, so it must stay a TouchLayer.
            touchHolder = new TouchLayer(this.context, null, 1f, 1f);
        }

        @Override
        public void onFrame(double deltaTime) {
            scene.update((float) deltaTime);
            scene.draw((float) deltaTime, 0f);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            screenSize.setSize(width, height);
            scene.onSurfaceChanged();
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            screenSize.setGl(gl);

            if (scene == null) {
                // The scene must exist before loadPreferences, because loadPreferences calls
                // scene.setRenderResolution directly.
                attachScene(scene = createScene());

                ((WallpaperEngine) this.engine).loadPreferences();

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
                scene.setDetailLevel(detailLevel);
                scene.setMotion(touchHolder, true);
                // Beams and deep hearts are gated on trueColor again here. loadPreferences has
                // already combined them with it.
                scene.setBeamsEnabled(showBeams && trueColor);
                scene.setDeepHeartsEnabled(showDeepHearts && trueColor);
                scene.setReverseArrow(reverseArrow);
                scene.setScrolling(scrolling);
                scene.setCameraLocked(blockReverse);
                scene.setHeartImage(heartImage);
                scene.setHeartImagePercent(heartImagePercent);
                scene.setHeartImageInside(heartImagePercentInside);
            } else {
                scene.restart();
            }

            scene.reload();
            SystemClock.elapsedRealtime();
        }

        @TargetApi(17)
        void readRealSize(Point point) {
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(point);
        }

        /**
         * The scene shares this renderer's GlContext, asset source and context.
         */
        public HeartGame createScene() {
            return new HeartGame(screenSize, assetLoader, context);
        }
    }


    /**
     * Owns the preferences file and listens to it, turning each stored value into renderer fields
     * and scene calls.
     */
    class WallpaperEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener {
        private SharedPreferences prefs;
        WallpaperRenderer renderer;
        WallpaperBase service;
        /**
         * This is the same fixed color-key resource array used by migratePreferences, so stored
         * key strings map back to the indexes used here.
         */
        String[] colorKeys;

        public WallpaperEngine(WallpaperBase service) {
            super(1, false);
            this.service = service;

            // The file is named after the package and opened in mode 0. Migration runs before any
            // read, so first-run defaults are already in place for the reads below.
            prefs = ValentinesWS.this.getSharedPreferences(ValentinesWS.this.getPackageName(), 0);
            ValentinesWS.migratePreferences(service, prefs);

            colorKeys = AttributesHelper.getArrayResourcesStringValues(service, com.norlano.ui.R.array.resources_colors_fixed_keys);

            SharedPreferences.Editor editor = prefs.edit();
            // This commit happens before the listener is registered, so it does not reach this
            // engine's onSharedPreferenceChanged.
            editor.putBoolean("pref_previewislaunched", true);
            editor.commit();
            prefs.registerOnSharedPreferenceChangeListener(this);

            renderer = new WallpaperRenderer(service, this);
            // trueColor is read here because onCreate picks the surface format and EGL config from
            // it. onSharedPreferenceChanged has no branch for pref_true_color, so a change takes
            // effect only in a new engine.
            renderer.trueColor = prefs.getBoolean("pref_true_color", false);
            renderer.setGraphicsPerformance(Integer.valueOf(prefs.getString("pref_key_graphicsperformance", "60")));
        }

        String passThrough(String string) {
            return string;
        }

        /**
         * In custom mode, red, green and blue come from the depth color position and the light
         * color comes from pref_light_color. In predefined mode, the light color index equals the
         * theme index and applyPredefinedTheme replaces the RGB values.
         */
        void applyColorSettings() {
            // Example: the defaults 75 and 80 give depthBrightness 75 * 7.5 / 100 = 5.625 and
            // heartBrightness 0.8.
            renderer.depthBrightness = prefs.getInt("key_preference_depth_brightness", 75) * 7.5f / 100.0f;
            renderer.heartBrightness = prefs.getInt("key_preference_depth_heart_brightness", 80) / 100.0f;

            int depthColorsTable[] = {
                    0xffff0000,
                    0xffff00ff,
                    0xff0000ff,
                    0xff00ffff,
                    0xff00ff00,
                    0xffffff00,
                    0xffff0000,
            };

            // The stored float position picks a color from the table through
            // ColorDialog.interpColor. Migration sets this position to 0.
            int selColor = ColorDialog.interpColor(depthColorsTable, prefs.getFloat("key_preference_depth_color", 0));
            // Only the RGB bytes are used and alpha is dropped. Example: 0xffff00ff gives red 1.0,
            // green 0.0 and blue 1.0.
            renderer.red = ((selColor & 0xff0000) >> 16) / 255.0f;
            renderer.green = ((selColor & 0xff00) >> 8) / 255.0f;
            renderer.blue = (selColor & 0xff) / 255.0f;

            if (renderer.themeIndex == -1) {
                String userValue = prefs.getString("pref_light_color",
                        service.getResources().getString(R.string.pref_theme_sel_defaultvalue));

                // A key that is not in colorKeys maps to index 0.
                renderer.lightColorIndex = indexOfColorKey(colorKeys, userValue);
            } else {
                // Resolve correct light color for themeIndex
                renderer.lightColorIndex = renderer.themeIndex;
                applyPredefinedTheme();
            }
        }

        /**
         * Returns the position of the first entry equal to color. It returns 0 when there is no
         * match or the table is empty, so 0 also serves as the fallback. A null color throws a
         * NullPointerException. Example: table {"a","b"} with "b" gives 1, and with "c" gives 0.
         */
        int indexOfColorKey(String[] table, String color) {
            int i = 0;
            for (int nextKey = 0; nextKey < table.length; nextKey++) {
                String key = table[nextKey];
                if (color.equals(key)) {
                    i = nextKey;
                    break;
                }
            }
            return i;
        }

        /**
         * Fills every renderer field from the preferences. It must run after the scene exists
         * because of the setRenderResolution call. themeIndex is settled before applyColorSettings
         * because that method branches on it. A non-numeric stored string makes Integer.valueOf
         * throw a NumberFormatException.
         */
        void loadPreferences() {
            renderer.themeIndex = indexOfColorKey(colorKeys,
                    prefs.getString("pref_theme_sel",
                            service.getResources().getString(R.string.pref_theme_sel_defaultvalue)));
            if (prefs.getBoolean("pref_colormode_predefined", true) == false) {
                renderer.themeIndex = -1;
            }

            applyColorSettings();

            renderer.loveEnabled = prefs.getBoolean("pref_love_enabled", true);
            renderer.countdownEnabled = prefs.getBoolean("pref_countdown_enable", true);
            renderer.countdownLine1 = passThrough(prefs.getString("pref_countdown_line1", "Valentines"));
            renderer.countdownLine2 = passThrough(prefs.getString("pref_countdown_line2", "         day         "));
            renderer.countdownDay = Integer.valueOf(prefs.getString("pref_countdown_day", "14"));
            renderer.countdownMonth = Integer.valueOf(prefs.getString("pref_countdown_month", "1"));
            renderer.customMessageEnabled = prefs.getBoolean("pref_custommessage_enable", true);
            renderer.customMessageLine1 = passThrough(prefs.getString("pref_custommessage_line1", "  Love Name  "));
            renderer.customMessageLine2 = passThrough(prefs.getString("pref_custommessage_line2", "Your name"));
            renderer.messageTime = prefs.getInt("key_preference_message_time", 25);
            renderer.jellyfishTime = prefs.getInt("key_preference_jellyfish_time", 25);
            renderer.detailLevel = Integer.valueOf(prefs.getString("pref_key_detail_level", "0"));
            renderer.setGraphicsPerformance(Integer.valueOf(prefs.getString("pref_key_graphicsperformance", "60")));
            renderer.scene.setRenderResolution(Integer.valueOf(prefs.getString("pref_key_render_resolution", "100")));
            // The non-short-circuit & gives the same result as && for these two booleans.
            renderer.showBeams = prefs.getBoolean("pref_show_beams", false) & renderer.trueColor;
            renderer.showDeepHearts = prefs.getBoolean("pref_show_deep_hearts", false) & renderer.trueColor;
            renderer.reverseArrow = prefs.getBoolean("pref_reverse_arrow", false);
            renderer.scrolling = prefs.getBoolean("pref_scrolling", false);
            renderer.blockReverse = prefs.getBoolean("pref_blockreverse", true);
            renderer.heartImage = prefs.getInt("pref_heart_image", -1);
            renderer.heartImagePercent = prefs.getInt("pref_heart_image_percent", 50);
            renderer.heartImagePercentInside = prefs.getBoolean("pref_heart_image_percent_inside", true);
        }

        /**
         * Indexes 0 to 6 get fixed RGB values. Any other index leaves the color computed from the
         * depth color.
         */
        void applyPredefinedTheme() {
            switch (renderer.themeIndex) {
                case 0:
                    renderer.red = 1.0f;
                    renderer.green = 0.25f;
                    renderer.blue = 0.25f;
                    break;
                case 1:
                    renderer.red = 1.0f;
                    renderer.green = 0.9f;
                    renderer.blue = 0.25f;
                    break;
                case 2:
                    renderer.red = 1.0f;
                    renderer.green = 0.61f;
                    renderer.blue = 0.25f;
                    break;
                case 3:
                    renderer.red = 0.5f;
                    renderer.green = 0.0f;
                    renderer.blue = 0.99f;
                    break;
                case 4:
                    renderer.red = 0.25f;
                    renderer.green = 0.37f;
                    renderer.blue = 1.0f;
                    break;
                case 5:
                    renderer.red = 0.25f;
                    renderer.green = 0.96f;
                    renderer.blue = 1.0f;
                    break;
                case 6:
                    renderer.red = 0.25f;
                    renderer.green = 1.0f;
                    renderer.blue = 0.45f;
                    break;
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            // Without trueColor, no format or EGL config is set here, and the base engine's choice
            // stands. Both settings must come before attachRenderer.
            if (renderer.trueColor) {
                surfaceHolder.setFormat(PixelFormat.RGBA_8888);
            }

            if (renderer.trueColor) {
                setEglConfig(8, 8, 8, 8, 0, 0);
            }

            attachRenderer(renderer);
            setDrawMode(0);
        }

        @Override
        public void onDestroy() {
            // renderer is cleared so that the null checks in onSharedPreferenceChanged and
            // onTouchEvent return early after destruction.
            super.onDestroy();

            if (null != prefs) {
                prefs.unregisterOnSharedPreferenceChangeListener(this);
            }

            renderer = null;
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (null == renderer) return;
            if (null == renderer.scene) return;
            if (null == prefs) return;

            key.equalsIgnoreCase("newMessages");

            // Any of the seven color-related keys recomputes the whole color state, because the
            // theme index, the mode flags and the depth color all feed the same outputs.
            if (key.equalsIgnoreCase("pref_theme_sel") ||
                    key.equalsIgnoreCase("key_preference_depth_brightness") ||
                    key.equalsIgnoreCase("key_preference_depth_heart_brightness") ||
                    key.equalsIgnoreCase("pref_colormode_predefined") ||
                    key.equalsIgnoreCase("key_preference_depth_color") ||
                    key.equalsIgnoreCase("pref_light_color") ||
                    key.equalsIgnoreCase("pref_colormode_custom")) {
                // This mirrors the theme logic in loadPreferences, so both places must change
                // together.
                renderer.themeIndex = indexOfColorKey(colorKeys, prefs.getString("pref_theme_sel",
                        service.getResources().getString(R.string.pref_theme_sel_defaultvalue)));
                if (prefs.getBoolean("pref_colormode_predefined", true) == false) {
                    renderer.themeIndex = -1;
                }

                applyColorSettings();

                renderer.scene.setColors(renderer.red, renderer.green, renderer.blue, renderer.depthBrightness, renderer.heartBrightness);
                renderer.scene.setLightColorIndex(renderer.lightColorIndex);
            }
            if (key.equalsIgnoreCase("pref_love_enabled")) {
                renderer.loveEnabled = prefs.getBoolean("pref_love_enabled", true);
                renderer.scene.setLoveEnabled(renderer.loveEnabled);
            }
            if (key.equalsIgnoreCase("pref_countdown_enable")) {
                renderer.countdownEnabled = prefs.getBoolean("pref_countdown_enable", true);
                renderer.scene.setCountdownEnabled(renderer.countdownEnabled);
            }
            if (key.equalsIgnoreCase("pref_countdown_line1")) {
                renderer.countdownLine1 = passThrough(prefs.getString("pref_countdown_line1", "Valentines"));
                renderer.scene.setCountdownLine1(renderer.countdownLine1);
            }
            if (key.equalsIgnoreCase("pref_countdown_line2")) {
                renderer.countdownLine2 = passThrough(prefs.getString("pref_countdown_line2", "         day         "));
                renderer.scene.setCountdownLine2(renderer.countdownLine2);
            }
            if (key.equalsIgnoreCase("pref_countdown_day")) {
                renderer.countdownDay = Integer.valueOf(prefs.getString("pref_countdown_day", "14"));
                renderer.scene.setCountdownDay(renderer.countdownDay);
            }
            if (key.equalsIgnoreCase("pref_countdown_month")) {
                renderer.countdownMonth = Integer.valueOf(prefs.getString("pref_countdown_month", "1"));
                renderer.scene.setCountdownMonth(renderer.countdownMonth);
            }
            if (key.equalsIgnoreCase("pref_custommessage_enable")) {
                renderer.customMessageEnabled = prefs.getBoolean("pref_custommessage_enable", true);
                renderer.scene.setCustomMessageEnabled(renderer.customMessageEnabled);
            }
            if (key.equalsIgnoreCase("pref_custommessage_line1")) {
                renderer.customMessageLine1 = passThrough(prefs.getString("pref_custommessage_line1", "  Love Name  "));
                renderer.scene.setCustomMessageLine1(renderer.customMessageLine1);
            }
            if (key.equalsIgnoreCase("pref_custommessage_line2")) {
                renderer.customMessageLine2 = passThrough(prefs.getString("pref_custommessage_line2", "Your name"));
                renderer.scene.setCustomMessageLine2(renderer.customMessageLine2);
            }
            if (key.equalsIgnoreCase("key_preference_message_time")) {
                renderer.messageTime = prefs.getInt("key_preference_message_time", 25);
                renderer.scene.setMessageTime(renderer.messageTime);
            }
            if (key.equalsIgnoreCase("key_preference_jellyfish_time")) {
                renderer.jellyfishTime = prefs.getInt("key_preference_jellyfish_time", 25);
                renderer.scene.setLaunchDelay(renderer.jellyfishTime);
            }
            if (key.equalsIgnoreCase("pref_key_detail_level")) {
                renderer.detailLevel = Integer.valueOf(prefs.getString("pref_key_detail_level", "0"));
                renderer.scene.setDetailLevel(renderer.detailLevel);
            }
            if (key.equalsIgnoreCase("pref_key_graphicsperformance")) {
                // Graphics performance is applied to the renderer, not the scene.
                renderer.setGraphicsPerformance(Integer.valueOf(prefs.getString("pref_key_graphicsperformance", "60")));
            }
            if (key.equalsIgnoreCase("pref_key_render_resolution")) {
                renderer.scene.setRenderResolution(Integer.valueOf(prefs.getString("pref_key_render_resolution", "100")));
            }
            if (key.equalsIgnoreCase("pref_show_beams")) {
                // The stored flag is combined with trueColor here, so it stays false when true
                // color is off.
                renderer.showBeams = prefs.getBoolean("pref_show_beams", false) & renderer.trueColor;
                renderer.scene.setBeamsEnabled(renderer.showBeams && renderer.trueColor);
            }
            if (key.equalsIgnoreCase("pref_show_deep_hearts")) {
                renderer.showDeepHearts = prefs.getBoolean("pref_show_deep_hearts", false) & renderer.trueColor;
                renderer.scene.setDeepHeartsEnabled(renderer.showDeepHearts && renderer.trueColor);
            }
            if (key.equalsIgnoreCase("pref_reverse_arrow")) {
                renderer.reverseArrow = prefs.getBoolean("pref_reverse_arrow", false);
                renderer.scene.setReverseArrow(renderer.reverseArrow);
            }
            if (key.equalsIgnoreCase("pref_scrolling")) {
                renderer.scrolling = prefs.getBoolean("pref_scrolling", false);
                renderer.scene.setScrolling(renderer.scrolling);
            }
            if (key.equalsIgnoreCase("pref_blockreverse")) {
                renderer.blockReverse = prefs.getBoolean("pref_blockreverse", true);
                renderer.scene.setCameraLocked(renderer.blockReverse);
            }
            if (key.equalsIgnoreCase("pref_heart_image")) {
                renderer.heartImage = prefs.getInt("pref_heart_image", -1);
                renderer.scene.setHeartImage(renderer.heartImage);
            }
            if (key.equalsIgnoreCase("pref_heart_image_percent")) {
                renderer.heartImagePercent = prefs.getInt("pref_heart_image_percent", 50);
                renderer.scene.setHeartImagePercent(renderer.heartImagePercent);
            }
            if (key.equalsIgnoreCase("pref_heart_image_percent_inside")) {
                renderer.heartImagePercentInside = prefs.getBoolean("pref_heart_image_percent_inside", true);
                renderer.scene.setHeartImageInside(renderer.heartImagePercentInside);
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Events are dropped after onDestroy, and the view argument given to the listener is
            // null.
            if (null == renderer) return;

            ((TouchLayer)renderer.touchHolder).touchListener.onTouch(null, event);
        }
    }
}
