/*
 * Runs a HeartGame scene as an Android DreamService and draws it through a GLSurfaceView that it
 * builds when attached to its window. onCreate reads settings from the package's private
 * SharedPreferences into fields. The first GL surface copies those fields into a new HeartGame,
 * and onSharedPreferenceChanged then pushes later changes to the live game one key at a time.
 * Frames are drawn only on request: each onDrawFrame updates and draws the game, then posts a
 * delayed requestRender so frames come at the rate set in preferences. Touches reach the game
 * through a TouchLayer fed from dispatchTouchEvent.
 */
package com.norlano.lw.valentines.gle;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.service.dreams.DreamService;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.norlano.lw.valentines.gle.lite.R;
import com.norlano.ui.preferences.AttributesHelper;
import com.norlano.ui.preferences.ColorDialog;

import game.hearts.HeartGame;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import engine.AssetSource;
import engine.DreamHost;
import engine.GameBase;
import engine.MotionSource;

import platform.AppContext;
import platform.GlContext;
import platform.TouchLayer;

@TargetApi(17)
public class ValentinesDream extends DreamService implements SharedPreferences.OnSharedPreferenceChangeListener, DreamHost, GLSurfaceView.Renderer {
	/**
	 * This class assigns only Initialized and Running; onSurfaceCreated uses Initialized to build
	 * the game exactly once.
	 */
	public enum RenderState {
		Initialized,
		Running,
		Paused,
		Finished,
		Idle
	}
	
	RenderState state =  RenderState.Initialized;
	/**
	 * Guards the check of state and the creation of scene in onSurfaceCreated, which runs on the
	 * GL thread.
	 */
	Object lock = new Object();
	/**
	 * Start time of the last frame. onDrawFrame measures elapsed time from it, and
	 * onSurfaceCreated resets it so the first frame on a new surface does not see the gap since
	 * the old one.
	 */
	long lastFrameNanos = System.nanoTime(); 
	/**
	 * Target nanoseconds between frames, taken from the frame-rate preference; zero until
	 * loadPreferences runs.
	 */
	long frameIntervalNanos = 0;
	
	AssetSource assetSource;
    
	float red,green,blue,depthBrightness,heartBrightness;
	
    boolean heartImagePercentInside;
    int heartImage = -1;
    int heartImagePercent;
    
    /**
     * Fixed color key strings from resources. indexOfColorKey maps the theme and light-color
     * preference strings to positions in this array, so it must be filled before loadPreferences.
     */
    String[] colorKeys;
    int detailLevel;
    int themeIndex;
    int lightColorIndex;
	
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
    
    boolean reverseArrow;
    boolean scrolling;
    
    private SharedPreferences prefs;
    
    MotionSource touchHolder;

	/** A handler for executing the requestRender task so it can
	 * be delayed to match the requested frame rate. */
	Handler handler=new Handler();
	
	/** A {@link Runnable} which calls {@link GLSurfaceView#requestRender()}
	 * on the {@link #surfaceView}. */
	private final Runnable requestRenderTask=new Runnable() {
			@Override
	        public void run() {
				        	// With RENDERMODE_WHEN_DIRTY set in onAttachedToWindow, this request
				        	// is what produces the next onDrawFrame.
				        	surfaceView.requestRender();
	        }
		};
    
	@Override
	public AssetSource getAssetSource()
	{
		return assetSource;
	}
    
	/**
	 * Called from onSurfaceCreated on the GL thread when the first surface appears. It copies
	 * every field set by loadPreferences into the new game, so those fields must be current before
	 * the surface exists. Beams and deep hearts are switched on whatever the preferences say.
	 */
	@Override
	public GameBase createGame()
	{
		assetSource = new AppContext(getAssets());
		HeartGame game = new HeartGame(surfaceHelper,assetSource,this);
		game.reloadOnResume = true;
		scene = game;
		game.setColors(red, green, blue, depthBrightness, heartBrightness); 
		game.setLightColorIndex(lightColorIndex);
		game.setLoveEnabled(loveEnabled);
		game.setCountdownEnabled(countdownEnabled);
		game.setCountdownLine1(countdownLine1);
		game.setCountdownLine2(countdownLine2);
		game.setCountdownDay(countdownDay);
		game.setCountdownMonth(countdownMonth);
		game.setCustomMessageEnabled(customMessageEnabled);
		game.setCustomMessageLine1(customMessageLine1);
		game.setCustomMessageLine2(customMessageLine2);
	    game.setMessageTime(messageTime);
	    game.setLaunchDelay(jellyfishTime);
	    game.setMotion(touchHolder,true);
	    game.setBeamsEnabled(true);
	    game.setDeepHeartsEnabled(true);
	
	    game.setReverseArrow(reverseArrow);
	    game.setScrolling(scrolling);
		game.setDetailLevel(detailLevel);
		
	    game.setHeartImage(heartImage);
		game.setHeartImagePercent(heartImagePercent);
		game.setHeartImageInside(heartImagePercentInside);
		
		return game;
	}

	/**
	 * Returns its argument unchanged; every stored text line goes through it.
	 */
	String passThrough(String str) { return str; }
	
	void applyColorSettings() {
		// Example: the default depth brightness 75 gives 75 * 7.5 / 100 = 5.625, and the default
		// heart brightness 80 gives 0.8.
		depthBrightness = (float)(prefs.getInt("key_preference_depth_brightness",75)*7.5f)/100f;
		heartBrightness = (float)(prefs.getInt("key_preference_depth_heart_brightness",80))/100f;
		
		// Seven color stops with red at both ends; the stored position ci (default 0.0) picks a
		// color from them through ColorDialog.interpColor.
		int[] cs = new int[] { Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED };
		float ci = prefs.getFloat("key_preference_depth_color", 0.0f);
		int color = ColorDialog.interpColor(cs, ci);
		
		// Splits the packed ARGB int into channels from 0 to 1 and drops alpha. For Color.RED,
		// 0xFFFF0000, this gives red 1, green 0, blue 0.
		red = (float)((color&0xff0000)>>16)/255f;
		green = (float)((color&0x00ff00)>>8)/255f;
		blue = (float)((color&0x0000ff))/255f;
		
		// themeIndex -1 marks custom color mode, in which the light color comes from its own
		// preference. Otherwise the theme index also serves as the light color index, and
		// applyPredefinedTheme overwrites the channels just computed.
		if(themeIndex == -1) {
			lightColorIndex = indexOfColorKey(colorKeys, prefs.getString("pref_light_color", getResources().getString(R.string.pref_theme_sel_defaultvalue)));			
		} else {
			lightColorIndex = themeIndex;
			applyPredefinedTheme();
		}
	}
	
	/**
	 * Passes each touch to the TouchLayer's listener before normal dispatch. touchHolder is null
	 * until onAttachedToWindow, so earlier events take only the default path.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent evt)
	{
		if(touchHolder != null) ((TouchLayer)touchHolder).touchListener.onTouch(null, evt);
		return super.dispatchTouchEvent(evt);
	}
	
	/**
	 * Maps a string back to index position
	 */
	int indexOfColorKey(final String[] keys, final String s)
	{
		// Returns the first position whose key equals s, or 0 when none matches, so an unknown
		// string falls back to the first key.
		int index = 0;
		for(int i = 0;i < keys.length; i++)
			if(s.equals(keys[i])) { index = i; break; }
		return index;
	}
    
    /**
     * Load the preference settings
     */
    void loadPreferences() {
		// themeIndex must be settled here, including -1 when predefined mode is off, before
		// applyColorSettings reads it.
		themeIndex = indexOfColorKey(colorKeys, prefs.getString("pref_theme_sel", getResources().getString(R.string.pref_theme_sel_defaultvalue)));
		if(!prefs.getBoolean("pref_colormode_predefined", true)) themeIndex = -1;
		
		//Custom light settings
		applyColorSettings();

		loveEnabled = prefs.getBoolean("pref_love_enabled", true);
				
		countdownEnabled = prefs.getBoolean("pref_countdown_enable", true);
		countdownLine1 = passThrough(prefs.getString("pref_countdown_line1", "Valentines"));
		countdownLine2 = passThrough(prefs.getString("pref_countdown_line2", "         day         "));
		// Day and month are stored as strings and parsed here; a non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		countdownDay = Integer.valueOf(prefs.getString("pref_countdown_day", "14"));
		countdownMonth = Integer.valueOf(prefs.getString("pref_countdown_month", "1"));
		customMessageEnabled = prefs.getBoolean("pref_custommessage_enable", true);
		customMessageLine1 = passThrough(prefs.getString("pref_custommessage_line1", "  Lover Name  "));
		customMessageLine2 = passThrough(prefs.getString("pref_custommessage_line2", "Your name"));

		messageTime = prefs.getInt("key_preference_message_time", 25);
		jellyfishTime = prefs.getInt("key_preference_jellyfish_time", 25);
		
		reverseArrow = prefs.getBoolean("pref_reverse_arrow", false);
		scrolling = prefs.getBoolean("pref_scrolling", false);
		// Turns frames per second into nanoseconds per frame: the default "30" gives 1/30 * 1e9,
		// about 33,333,333 ns.
		frameIntervalNanos = (long)((1f/Integer.valueOf(prefs.getString("pref_key_graphicsperformance", "30")).intValue())*1000000000f);
		detailLevel = Integer.valueOf(prefs.getString("pref_key_detail_level", "0"));

		heartImage = prefs.getInt("pref_heart_image", -1);
		heartImagePercent = prefs.getInt("pref_heart_image_percent", 50);
		heartImagePercentInside = prefs.getBoolean("pref_heart_image_percent_inside",true);
    }

    /**
     * Fixed RGB triples for theme indices 0 to 6; any other index leaves red, green and blue as
     * derived from the color preference.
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
    
	/**
	 * surfaceView and surfaceHelper are built in onAttachedToWindow; scene stays null until
	 * onSurfaceCreated calls createGame.
	 */
	GLSurfaceView surfaceView;
	GlContext surfaceHelper;
	GameBase scene;
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Interactive mode follows the scrolling preference at attach time; a later change reaches
        // the game but not this flag.
        setInteractive(scrolling);
        setFullscreen(true);
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		
		surfaceView = new GLSurfaceView(this);
		// Asks for an 8-bit RGBA config with no depth or stencil buffer, matching the RGBA_8888
		// surface format set next.
		surfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
		surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
		surfaceView.setRenderer(this);
		// Frames are drawn only when requested; the delayed requestRenderTask posted at the end of
		// onDrawFrame keeps the loop running.
		surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		
		setContentView(surfaceView);
		
        surfaceHelper = new GlContext(surfaceView);
        assetSource = new AppContext(getAssets());
        
		touchHolder = new TouchLayer(this,null,1.0f,1.0f);
		getSystemService(ACCESSIBILITY_SERVICE);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Uses a private file named after the package, not the default preferences file.
        prefs = this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		
		// ValentinesWS.migratePreferences runs on prefs before the color keys or any values are
		// read.
		ValentinesWS.migratePreferences(this, prefs);
		
		colorKeys = AttributesHelper.getArrayResourcesStringValues(this, com.norlano.ui.R.array.resources_colors_fixed_keys);
		// Registered before the game exists; onSharedPreferenceChanged returns early until scene
		// is set.
		prefs.registerOnSharedPreferenceChangeListener(this);        

        loadPreferences();
    }

    @Override
    public void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
    
    @Override
    public void onDrawFrame(GL10 unused) {
		// Elapsed seconds since the last frame, capped at 0.1, so a 2 s stall still advances the
		// game by only 0.1 s.
		float seconds = (System.nanoTime() - lastFrameNanos)/1000000000.0f;
		if(seconds > 0.100f) seconds = 0.100f;
		lastFrameNanos = System.nanoTime();
        scene.update(seconds);
        scene.draw(seconds, 0);
		
		long nextFrameNanos = System.nanoTime();
		// lastFrameNanos was reset just before update and draw, so this is the time those two
		// calls took.
		long frameTimeNanos = nextFrameNanos - lastFrameNanos;
		// Example: with a 33,333,333 ns interval and an 8,000,000 ns frame, the delay is
		// 25,333,333 ns, posted as 25 ms after integer division. A frame slower than the interval
		// is posted at once.
		long delayInNanos = frameIntervalNanos - frameTimeNanos;
		
		if (delayInNanos < 0) delayInNanos = 0;
		
		// Schedule the next render once the rest of the frame interval has passed
		handler.removeCallbacks(requestRenderTask);
		// Because removeCallbacks runs first, at most one render request is ever queued.
		handler.postDelayed(requestRenderTask,delayInNanos/1000000);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// Changes that arrive before onSurfaceCreated has built the game are not applied here.
		if(scene == null) return;
		HeartGame game = (HeartGame) scene;
		// Any color-related key rebuilds all color state in the same order as loadPreferences,
		// then pushes the colors and light index to the game.
		if(key.equalsIgnoreCase("pref_theme_sel") ||
				key.equalsIgnoreCase("key_preference_depth_brightness") ||
				key.equalsIgnoreCase("key_preference_depth_heart_brightness") ||
				key.equalsIgnoreCase("pref_colormode_predefined") ||
		   key.equalsIgnoreCase("key_preference_depth_color") ||
		   key.equalsIgnoreCase("pref_light_color") ||
		   key.equalsIgnoreCase("pref_colormode_custom")
		   ) {

			themeIndex = indexOfColorKey(colorKeys, prefs.getString("pref_theme_sel", getResources().getString(R.string.pref_theme_sel_defaultvalue)));
			if(!prefs.getBoolean("pref_colormode_predefined", true)) themeIndex = -1;
			applyColorSettings();
			game.setColors(red, green, blue, depthBrightness, heartBrightness);
			game.setLightColorIndex(lightColorIndex);
		}
		
		if(key.equalsIgnoreCase("pref_love_enabled")) {
			loveEnabled = prefs.getBoolean("pref_love_enabled", true);
			game.setLoveEnabled(loveEnabled);
		}
		
		if(key.equalsIgnoreCase("pref_countdown_enable")) {
			countdownEnabled = prefs.getBoolean("pref_countdown_enable", true);
			game.setCountdownEnabled(countdownEnabled);
		}
		if (key.equalsIgnoreCase("pref_countdown_line1")) {
			countdownLine1 = passThrough(prefs.getString("pref_countdown_line1", "Valentines"));
			game.setCountdownLine1(countdownLine1);
		}
		if (key.equalsIgnoreCase("pref_countdown_line2")) {
			countdownLine2 = passThrough(prefs.getString("pref_countdown_line2", "         day         "));
			game.setCountdownLine2(countdownLine2);
		}
		if (key.equalsIgnoreCase("pref_countdown_day")) {
			countdownDay = Integer.valueOf(prefs.getString("pref_countdown_day", "14"));
			game.setCountdownDay(countdownDay);

		}
		if (key.equalsIgnoreCase("pref_countdown_month")) {
			countdownMonth = Integer.valueOf(prefs.getString("pref_countdown_month", "1"));
			game.setCountdownMonth(countdownMonth);
		}
		if (key.equalsIgnoreCase("pref_custommessage_enable")) {
			customMessageEnabled = prefs.getBoolean("pref_custommessage_enable", true);
			game.setCustomMessageEnabled(customMessageEnabled);
		}
		if (key.equalsIgnoreCase("pref_custommessage_line1")) {
			customMessageLine1 = passThrough(prefs.getString("pref_custommessage_line1", "  Lover Name  "));
			game.setCustomMessageLine1(customMessageLine1);
		}
		if (key.equalsIgnoreCase("pref_custommessage_line2")) {
			customMessageLine2 = passThrough(prefs.getString("pref_custommessage_line2", "Your name"));
			game.setCustomMessageLine2(customMessageLine2);
		}
		if (key.equalsIgnoreCase("key_preference_message_time")) {
			messageTime = prefs.getInt("key_preference_message_time", 25);
		    game.setMessageTime(messageTime);
		}
		if (key.equalsIgnoreCase("key_preference_jellyfish_time")) {
		    jellyfishTime = prefs.getInt("key_preference_jellyfish_time", 25);
		    game.setLaunchDelay(jellyfishTime);
		}
		if (key.equalsIgnoreCase("pref_reverse_arrow"))
		{
		    reverseArrow = prefs.getBoolean("pref_reverse_arrow", false);
		    game.setReverseArrow(reverseArrow);
		}
		if(key.equalsIgnoreCase("pref_scrolling")) {
			scrolling =  prefs.getBoolean("pref_scrolling", false);
		    game.setScrolling(scrolling);
		}
		// set the graphics pace
		if(key.equalsIgnoreCase("pref_key_graphicsperformance")) {
			// Only the field changes; the next onDrawFrame uses the new interval when it computes
			// its delay.
			frameIntervalNanos = (long)((1f/Integer.valueOf(prefs.getString("pref_key_graphicsperformance", "30")).intValue())*1000000000f);	
		}
		
		if(key.equalsIgnoreCase("pref_heart_image")) {
			heartImage = prefs.getInt("pref_heart_image", -1);
			game.setHeartImage(heartImage);
		}
		if(key.equalsIgnoreCase("pref_heart_image_percent")) {
			heartImagePercent = prefs.getInt("pref_heart_image_percent", 50);
			game.setHeartImagePercent(heartImagePercent);
		}
		if(key.equalsIgnoreCase("pref_heart_image_percent_inside")) {
			heartImagePercentInside = prefs.getBoolean("pref_heart_image_percent_inside", true);
			game.setHeartImageInside(heartImagePercentInside);
		}
		
		if(key.equalsIgnoreCase("pref_key_detail_level")) {
			detailLevel = Integer.valueOf(prefs.getString("pref_key_detail_level", "0"));
			game.setDetailLevel(detailLevel);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 arg0, int width, int height) {
		// GLSurfaceView calls onSurfaceCreated before this, so scene already exists here.
		surfaceHelper.setSize(width,height);  
		scene.onSurfaceChanged();
	}

	@Override
	public void onSurfaceCreated(GL10 arg0, EGLConfig arg1) {
		// The GL handle is set before createGame so the game is built against the current context.
		surfaceHelper.setGl(arg0);
		synchronized(lock) 
		{  					
			// Only the first surface builds the game. Later surfaces find state Running and keep
			// the same scene, which is refreshed through onSurfaceChanged.
			if(state == RenderState.Initialized)
			{
				scene = createGame();
			}
            state =RenderState.Running;

			scene.onSurfaceChanged();
		    // Resets the frame clock so the first frame on this surface measures from now.
		    lastFrameNanos = System.nanoTime();
		}
	}
}
