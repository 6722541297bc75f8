/*
 * Builds and runs an OpenGL ES 1.1 sprite scene of hearts, bubbles, particles, feathers, chains
 * and a countdown display, which a host drives through update and draw. The constructors load a
 * texture atlas, build every object and link them in initScene, then cut sprite regions from the
 * atlas in createSprites. update clamps the time step, turns drag events into camera pans, pushes
 * the camera angle into shared springs and advances every object in a fixed order. draw applies
 * pending viewport and heart-image work, then queues the visible objects into sprite batches.
 * Setters mostly store flags for the next update or draw, and the Meter and Sensor methods share
 * progress and the won and lost flags with the objects that hold this game.
 */
package game.hearts;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11;
import android.opengl.GLU;

import app.creature.Bird;
import app.creature.Bubble;
import app.creature.Camera;
import app.creature.Countdown;
import app.creature.Creature;
import app.creature.Feather;
import app.creature.HeartChain;
import app.creature.Lever;
import app.creature.Lighting;
import app.creature.Meter;
import app.creature.Particle;
import app.creature.Sensor;
import app.creature.TouchHandler;
import app.creature.Wobbler;

import engine.AssetSource;
import engine.DreamHost;
import engine.GameBase;
import engine.MotionSource;

import graphics.Color2;
import graphics.RenderState;
import physics.Spring;
import app.creature.SpriteBatch;
import graphics.Texture;

import lifecycle.Lifecycle;

import geometry.FrameClock;
import math.Vector3;

import platform.AppContext;
import platform.BaseActivity;
import platform.GlContext;

import render.GlRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class HeartGame extends GameBase implements TouchHandler, Meter, Sensor, Lifecycle {

	/**
	 * When true, reload also reloads the atlas and any heart texture; when false it only rebuilds
	 * the viewport.
	 */
	public boolean reloadOnResume = false;

	/**
	 * Set by setColors; draw then calls reload, which clears it and rebuilds the viewport.
	 */
	boolean viewDirty = false;
	
	/**
	 * Cleared by loadMainTexture when the half-size atlas is chosen; createSprites reads it to
	 * halve every atlas rectangle, so loadMainTexture has to run first.
	 */
	boolean fullResolution = true;
	
	/**
	 * Tint for the deep-heart bubbles, with each channel premultiplied by heartBrightness in
	 * setColors.
	 */
	float heartRed;
	
	float heartGreen;
	
	float heartBlue;
	/**
	 * Picks the frame set in draw: 0 medium, 1 small, 2 large, anything else medium.
	 */
	int detailLevel;
	boolean reverseArrow;
	boolean scrolling;
	
	Context context;
	
	boolean heartImageEnabled = false;
	
	Countdown hud;
	
	/**
	 * Set by restart and setHeartImage; the next draw frees the current heart texture, reads the
	 * image file again and clears this flag.
	 */
	boolean textureReloadPending = false;
	
	
	/**
	 * Set by onSurfaceChanged so that the next update runs reload before any object moves.
	 */
	boolean needsReload;
	
	/**
	 * Source of drag events, read in update only while scrolling is on; may stay null.
	 */
	MotionSource motion = null;
	boolean recordEnabled = false;

	/**
	 * Non-null only with the first constructor; whether it is set decides which Texture
	 * constructor loadMainTexture and draw use.
	 */
	AssetSource textureSource;
	AssetManager assets;
	
	GlContext glContext;
	
	boolean finished = false;
	
	/**
	 * setWon and setLost keep these two mutually exclusive, and initScene clears both.
	 */
	public boolean lost = false;
	public boolean won = false;
	
	boolean deepHeartsEnabled = false;
	
	boolean beamsEnabled = false;
	
	/**
	 * Moves progress toward 1 at half a unit per second, only while it is below 1, so the last
	 * step can pass 1: with deltaTime clamped to 0.1 the step is 0.05, and 0.98 becomes 1.03.
	 */
	public void advanceProgress(float deltaTime) {
		if (progress < 1.0f) {
			progress += .5f * deltaTime;
		}
	}
	
	/**
	 * Derives a frustum and ambient light from the aspect ratio, then resets the projection (67
	 * degree field of view, near 0.5, far 60) and the fixed state for textured, blended sprites.
	 */
	void setupViewport(int width, int height) {
		GL10 gl = glContext.getGl();
		final float originalScale;
		if (width < height) {
			float sideRatio = (float) height / (float) width;
			// Ratios above 1.6 raise the scale by the excess: a 1080 by 2160 screen gives 2.0, so
			// originalScale is 1.4 and the frustum becomes 34.58 by 18.2; a ratio of 1.6 or less
			// keeps 1.0.
			originalScale = (sideRatio > 1.6f) ? 1.0f + (sideRatio - 1.6f) * .4f / .4f : 1.0f;
			camera.setFrustum(24.7f * originalScale, originalScale * 13.0f);
			lighting.setAmbient(1.0f, 1.2f, 1.3f);
		} else {
			float sideRatio = (float) width / (float) height;
			originalScale = (sideRatio > 1.6f) ? 1.0f + (sideRatio - 1.6f) * .4f / .4f : 1.0f;
			// In landscape the frustum stays fixed and the scale only raises the first ambient
			// component: a ratio of 1.9 gives a scale of 1.3, so the component is 1.95.
			camera.setFrustum(19.0f, 10.0f);
			lighting.setAmbient(originalScale * 1.5f, 1.0f, 1.0f);
		}
		GLES11.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);
		GLES11.glViewport(0, 0, width, height);
		GLES11.glMatrixMode(GLES11.GL_PROJECTION);
		GLES11.glLoadIdentity();
		
		GLU.gluPerspective(gl, 67.0f, (float) width / (float) height, 0.5f, 60.0f);
		
		GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
		GLES11.glLoadIdentity();
		
		GLES11.glDisable(GLES11.GL_DEPTH_TEST);
		GLES11.glDisable(GLES11.GL_DITHER);
		GLES11.glEnable(GLES11.GL_TEXTURE_2D);
		GLES11.glShadeModel(GLES11.GL_SMOOTH);
		// Source alpha times source, added to the destination, makes overlapping sprites add up
		// and brighten.
		GLES11.glBlendFunc(GLES11.GL_SRC_ALPHA, GLES11.GL_ONE);
		GLES11.glEnable(GLES11.GL_BLEND);
	}

	/**
	 * Thirteen chains built and linked in initScene; only five roots go to the spawner, but update
	 * dispatches all thirteen.
	 */
	HeartChain[] segments;
	Bubble[] bubbles;
	
	Particle[] particles;
	Bird[] hearts;
	
	/**
	 * Shared pool of 2000 feathers; the lever, countdown and chains get this array with a start
	 * index, and draw and update walk all of it.
	 */
	Feather[] obstacles;
	
	Creature spawner;
	
	Camera camera;
	
	int lightColorIndex;
	int phase = 0;

	Color2 skySprite;
	Color2 groundSprite;
	Texture mainTexture;
	boolean surfaceDirty = false;

	Color2 heartSprite;

	Color2 particleSprite;
	Color2 bannerSprite;

	Color2 panelTopSprite;
	Color2 panelLeftSprite;
	Color2 panelMidSprite;
	Color2 panelCenterSprite;
	Color2 panelRightSprite;
	Color2 panelBottomSprite;
	Color2 panelCornerSprite;
	Color2 trailSprite;
	
	GlRenderer glRenderer;
	
	Texture heartTexture;

	Lighting lighting;

	Lever lever;

	/**
	 * Seven full 256-pixel atlas cells; framesMedium and framesSmall hold inset regions of the
	 * same seven cells, and lightColorIndex picks one entry.
	 */
	Color2[] framesLarge;

	Color2[] framesMedium;

	Color2[] framesSmall;

	SpriteBatch beamBatch;
	SpriteBatch batch;
	float progress = 0.0f;
	float fillAmount;
	
	/**
	 * Reset to 0 when a drag starts and counted up for each event that neither starts nor ends
	 * one.
	 */
	int eventIndex;
	boolean collecting = false;
	float lastSpeed = 0.0f;
	int lastValue;

	/**
	 * Sway sources: bubbles and particles use springSmall, hearts springMedium, feathers
	 * springTiny, and update pushes the camera angle into those three; springLarge only sways the
	 * countdown banner.
	 */
	Spring springLarge;
	Spring springMedium;
	Spring springSmall;
	Spring springTiny;

	/**
	 * Starts at -5000 so the first camera angle differs from it and the springs are pushed on the
	 * first update.
	 */
	float lastAngle = -5000;
	boolean heartImageInside;

	/**
	 * The AssetSource must also be an AppContext or the cast throws ClassCastException. The atlas
	 * is loaded before initScene and createSprites, so createSprites sees both mainTexture and
	 * fullResolution.
	 */
	public HeartGame(GlContext glContext, AssetSource assetSource, Context context) {
		super(glContext);
		new FrameClock();
		this.context = context;
		textureSource = assetSource;
		assets = ((AppContext) assetSource).assets;
		this.glContext = glContext;
		loadMainTexture();
		initScene();
		createSprites();
	}
	
	/**
	 * The host must be a BaseActivity and its asset source an AppContext. textureSource stays
	 * null, so textures are built from the host activity instead.
	 */
	public HeartGame(DreamHost host, Context context) {
		super(host);
		new FrameClock();
		this.context = context;
		glContext = ((BaseActivity) host).getGlContext();
		textureSource = null;
		assets = ((AppContext) host.getAssetSource()).assets;
		loadMainTexture();
		initScene();
		createSprites();
	}

	void initScene() {
		// Sized from the GL surface here; onSurfaceChanged resizes it later.
		glRenderer = new GlRenderer(glContext.getWidth(), glContext.getHeight());
		lighting = new Lighting(glContext);
		// Ten slots, one for each of the ten wobblers drawn as beams.
		beamBatch = new SpriteBatch(glContext, 10);
		wobblers = new Wobbler[10];
		for (int i = 0; i < 10; ++i) {
			wobblers[i] = new Wobbler(0.0f, 7.0f, 2.0f, 12.0f);
		}
		
		springLarge = new Spring(8.0f);
		springSmall = new Spring(2.5f);
		springTiny = new Spring(0.3f);
		
		
		// 1015 << 2 is 4060, which equals the most quads the atlas pass can add: two per feather
		// (2000 × 2) plus one each for 20 bubbles, 20 hearts and 20 particles.
		batch = new SpriteBatch(glContext, 1015 << 2);
		lost = false;
		won = false;
		
		int g;
		bubbles = new Bubble[20];
		for (g = 0; g < 20; ++g) {
			bubbles[g] = new Bubble(springSmall, 1.0f, this);
		}
		particles = new Particle[20];
		for (g = 0; g < 20; ++g) {
			particles[g] = new Particle(springSmall, 1.0f);
		}
		hearts = new Bird[20];
		springMedium = new Spring(5.5f);
		// Each heart is paired with the particle of the same index and gets this game as both game
		// and sensor.
		for (g = 0; g < 20; ++g) {
			hearts[g] = new Bird(springMedium, 1.0f, particles[g]);

			hearts[g].baseFlapSpeed = 10.0f;
			hearts[g].game = this;
			hearts[g].sensor = this;
		}
		
		// the first heart starts out active
		hearts[0].hit = true;
		hearts[0].state = 1;
		hearts[0].position.x = 0.0f;
		hearts[0].position.y = -20.0f;
		// flapSpeed and the upward velocity take the base of 10 set in the loop; raising
		// baseFlapSpeed to 14 afterwards changes only the stored base, not the starting velocity.
		hearts[0].flapSpeed = hearts[0].baseFlapSpeed;
		hearts[0].velocity.set(0.0f, hearts[0].baseFlapSpeed, 0.0f);
		hearts[0].drift = 0.0f;
		hearts[0].active = true;
		hearts[0].baseFlapSpeed = 14.0f;
		progress = 0.0f;

		obstacles = new Feather[2000];
		for (g = 0; g < 2000; ++g) {
			// Indices 301 to 1349 are built with false and the rest with true; indices 0 to 299
			// are also grounded.
			if (g > 300 && g < 1350) {
				obstacles[g] = new Feather(springTiny, 1.0f, false);
			} else {
				obstacles[g] = new Feather(springTiny, 1.0f, true);	
			}
			if (g < 300) {
				obstacles[g].grounded = true;
			}
			// Every feather holds the same hearts array and reports to this game as its meter.
			obstacles[g].birds = hearts;
			obstacles[g].game = this;
			obstacles[g].meter = this;
		}
		hearts[0].feathers = obstacles;
		for (g = 0; g < 20; ++g) {
			hearts[g].feathers = obstacles;
		}
		spawner = new Creature(0.0f, 0.0f, 0.0f, obstacles);
		spawner.sensor = this;
		hearts[0].scene = spawner;
		for (g = 0; g < 20; ++g) {
			hearts[g].scene = spawner;
		}
		
		segments = new HeartChain[13];
		// Start indices step by 30 from 380 to 740, matching the 30 each constructor gets next;
		// the last argument is 1 or -1 per chain.
		segments[0] = new HeartChain(0.0f, 0.0f, 0.0f, obstacles, 380, 30, 1.0f, 130.0f, 90.0f, 1);
		segments[1] = new HeartChain(0.0f, 0.0f, 0.0f, obstacles, 410, 30, 1.5f, 40.0f, 90.0f, -1);
		segments[2] = new HeartChain(0.0f, 0.0f, 0.0f, obstacles, 440, 30, 1.5f, 20.0f, 90.0f, -1);
		segments[3] = new HeartChain(0.0f, 0.0f, 0.0f, obstacles, 470, 30, 1.0f, 20.0f, 90.0f, 1);
		segments[4] = new HeartChain(0.0f, 0.0f, 0.0f, obstacles, 500, 30, 1.2f, -90.0f, 90.0f, -1);
		segments[5] = new HeartChain(0.0f, 0.0f, 0.0f, obstacles, 530, 30, 1.5f, -5.0f, 90.0f, 1);
		segments[6] = new HeartChain(0.0f, 0.0f, 0.0f, obstacles, 560, 30, 1.5f, -95.0f, 90.0f, 1);
		segments[7] = new HeartChain(0.0f, 0.0f, 0.0f, obstacles, 590, 30, 1.5f, 25.0f, 90.0f, 1);
		segments[8] = new HeartChain(0.0f, 0.0f, 0.0f, obstacles, 620, 30, 0.8f, -140.0f, 90.0f, -1);
		segments[9] = new HeartChain(0.0f, 0.0f, 0.0f, obstacles, 650, 30, 1.3f, -170.0f, 90.0f, -1);
		segments[10] = new HeartChain(0.0f, 0.0f, 0.0f, obstacles, 680, 30, 1.5f, 50.0f, 90.0f, -1);
		segments[11] = new HeartChain(0.0f, 0.0f, 0.0f, obstacles, 710, 30, 0.8f, 140.0f, 90.0f, 1);
		segments[12] = new HeartChain(0.0f, 0.0f, 0.0f, obstacles, 740, 30, 0.8f, 160.0f, 90.0f, 1);

		// Children form small trees: 0 to 1 to 2, 3 to 4 to 5, 6 to both 7 and 8, 9 to 10 to 11,
		// while chain 12 has none; each child gets its own offset.
		segments[0].children = new HeartChain[1];
		segments[0].childOffsets = new float[1];
		segments[0].childOffsets[0] = 60.0f;
		segments[0].children[0] = segments[1];
		
		segments[1].children = new HeartChain[1];
		segments[1].childOffsets = new float[1];
		segments[1].childOffsets[0] = 90.0f;
		segments[1].children[0] = segments[2];
		
		segments[3].children = new HeartChain[1];
		segments[3].childOffsets = new float[1];
		segments[3].childOffsets[0] = 60.0f;
		segments[3].children[0] = segments[4];
		
		segments[4].children = new HeartChain[1];
		segments[4].childOffsets = new float[1];
		segments[4].childOffsets[0] = 100.0f;
		segments[4].children[0] = segments[5];
		
	
		segments[6].children = new HeartChain[2];
		segments[6].childOffsets = new float[2];
		segments[6].childOffsets[0] = 130.0f;
		segments[6].children[0] = segments[7];
		segments[6].childOffsets[1] = 90.0f;
		segments[6].children[1] = segments[8];
		
		segments[9].children = new HeartChain[1];
		segments[9].childOffsets = new float[1];
		segments[9].childOffsets[0] = 180.0f;
		segments[9].children[0] = segments[10];
		
		segments[10].children = new HeartChain[1];
		segments[10].childOffsets = new float[1];
		segments[10].childOffsets[0] = 90.0f;
		segments[10].children[0] = segments[11];
		
		// The five roots, 0, 3, 6, 9 and 12, go to the spawner with thresholds 0.10, 5, 12, 8 and
		// 3, each starting unvisited.
		spawner.clusters = new HeartChain[5];

		spawner.triggerThresholds = new float[5];
		spawner.visited = new boolean[5];
		for (int a = 0; a < 5; ++a) {
			spawner.visited[a] = false;
		}
		spawner.triggerThresholds[0] = 0.10f;
		spawner.clusters[0] = segments[0];
		spawner.triggerThresholds[1] = 5.0f;
		spawner.clusters[1] = segments[3];
		spawner.triggerThresholds[2] = 12.0f;
		spawner.clusters[2] = segments[6];
		spawner.triggerThresholds[3] = 8.0f;
		spawner.clusters[3] = segments[9];
		spawner.triggerThresholds[4] = 3.0f;
		spawner.clusters[4] = segments[12];
		
		// The lever gets index 300 and count 66, and the countdown index 366, which is 300 plus
		// 66.
		lever = new Lever(0.0f, 0.0f, spawner.position.z, obstacles, 300, 66);
		lever.chains = segments;
		spawner.lever = lever;
		
		// The countdown reads input state from this game, reports to the spawner, and is also
		// reachable from the lever.
		hud = new Countdown(-2.6f, 1.2f, spawner.position.z, obstacles, 366, assets);
		hud.inputState = this;
		lever.countdown = hud;

		hud.listener = spawner;

		// The camera starts with the landscape frustum; setupViewport replaces it for portrait
		// screens.
		camera = new Camera(0.0f, 0.0f, 0.0f, 19.0f, 10.0f);
		spawner.cam = camera;
		
		new RenderState();
		resetLightColorIndex();
	}
	
	void resetLightColorIndex() {
		lightColorIndex = 0;
	}

	/**
	 * Every rectangle is multiplied by scale, so with the half-size atlas a 256 cell at x 512
	 * becomes a 128 cell at x 256.
	 */
	public void createSprites() {
		float scale = fullResolution ? 1.0f : 0.5f;
		
		skySprite = new Color2(mainTexture, 512*scale, 768*scale, 128*scale, 256*scale);
		
		groundSprite = new Color2(mainTexture, 0*scale, 0*scale, 512*scale, 512*scale);
		heartSprite = new Color2(mainTexture, 512*scale, 0*scale, 256*scale, 256*scale);
		
		bannerSprite = new Color2(mainTexture, 0*scale, 0*scale, 1024*scale, 1024*scale);
		
		particleSprite = new Color2(mainTexture, 768*scale, 0*scale, 256*scale, 256*scale);

		panelTopSprite = new Color2(mainTexture, 512*scale, 256*scale, 256*scale, 256*scale);
		panelLeftSprite = new Color2(mainTexture, 0*scale, 512*scale, 256*scale, 256*scale);
		panelMidSprite = new Color2(mainTexture, 256*scale, 512*scale, 256*scale, 256*scale);
		panelCenterSprite = new Color2(mainTexture, 512*scale, 512*scale, 256*scale, 256*scale);
		panelRightSprite = new Color2(mainTexture, 768*scale, 512*scale, 256*scale, 256*scale);
		panelBottomSprite = new Color2(mainTexture, 0*scale, 768*scale, 256*scale, 256*scale);
		panelCornerSprite = new Color2(mainTexture, 256*scale, 768*scale, 256*scale, 256*scale);
		
		framesLarge = new Color2[7];
		
		framesLarge[0] = panelTopSprite;
		framesLarge[1] = panelLeftSprite;
		framesLarge[2] = panelMidSprite;
		framesLarge[3] = panelCenterSprite;
		framesLarge[4] = panelRightSprite;
		framesLarge[5] = panelBottomSprite;
		framesLarge[6] = panelCornerSprite;
		
		// The medium set insets each cell by 64 on both axes to a 128 square: the top cell becomes
		// x 576, y 320 at full size, or x 288, y 160 at half size.
		panelTopSprite = new Color2(mainTexture, 512*scale+64*scale, 256*scale+64*scale, 128*scale, 128*scale);
		panelLeftSprite = new Color2(mainTexture, 0*scale+64*scale, 512*scale+64*scale, 128*scale, 128*scale);
		panelMidSprite = new Color2(mainTexture, 256*scale+64*scale, 512*scale+64*scale, 128*scale, 128*scale);
		panelCenterSprite = new Color2(mainTexture, 512*scale+64*scale, 512*scale+64*scale, 128*scale, 128*scale);
		panelRightSprite = new Color2(mainTexture, 768*scale+64*scale, 512*scale+64*scale, 128*scale, 128*scale);
		panelBottomSprite = new Color2(mainTexture, 0*scale+64*scale, 768*scale+64*scale, 128*scale, 128*scale);
		panelCornerSprite = new Color2(mainTexture, 256*scale+64*scale, 768*scale+64*scale, 128*scale, 128*scale);

		framesMedium = new Color2[7];
		
		framesMedium[0] = panelTopSprite;
		framesMedium[1] = panelLeftSprite;
		framesMedium[2] = panelMidSprite;
		framesMedium[3] = panelCenterSprite;
		framesMedium[4] = panelRightSprite;
		framesMedium[5] = panelBottomSprite;
		framesMedium[6] = panelCornerSprite;
		
		// The small set insets by 48 to a 160 square, so the top cell becomes x 560, y 304 at full
		// size.
		panelTopSprite = new Color2(mainTexture, 512*scale+48*scale, 256*scale+48*scale, 160*scale, 160*scale);
		panelLeftSprite = new Color2(mainTexture, 0*scale+48*scale, 512*scale+48*scale, 160*scale, 160*scale);
		panelMidSprite = new Color2(mainTexture, 256*scale+48*scale, 512*scale+48*scale, 160*scale, 160*scale);
		panelCenterSprite = new Color2(mainTexture, 512*scale+48*scale, 512*scale+48*scale, 160*scale, 160*scale);
		panelRightSprite = new Color2(mainTexture, 768*scale+48*scale, 512*scale+48*scale, 160*scale, 160*scale);
		panelBottomSprite = new Color2(mainTexture, 0*scale+48*scale, 768*scale+48*scale, 160*scale, 160*scale);
		panelCornerSprite = new Color2(mainTexture, 256*scale+48*scale, 768*scale+48*scale, 160*scale, 160*scale);
		
		framesSmall = new Color2[7];
		
		framesSmall[0] = panelTopSprite;
		framesSmall[1] = panelLeftSprite;
		framesSmall[2] = panelMidSprite;
		framesSmall[3] = panelCenterSprite;
		framesSmall[4] = panelRightSprite;
		framesSmall[5] = panelBottomSprite;
		framesSmall[6] = panelCornerSprite;
		
		trailSprite = new Color2(mainTexture, 768*scale, 256*scale, 256*scale, 256*scale);
	}
	
	/**
	 * Loads the atlas once; later calls only reload the existing texture, so the first call alone
	 * decides fullResolution.
	 */
	public void loadMainTexture() {
		if (mainTexture == null) {
			
			int h = glContext.getHeight();
			
			String sourceFile = "textura.png";
			// small screens use the half-size texture atlas
			if (glContext.getWidth() < 800 && h < 800) {
				// Both sides must be under 800: 480 by 640 gets the half-size file, while 720 by
				// 1280 or 480 by 800 keep the full one.
				fullResolution = false;
				sourceFile = "textura512.png";
			}
			// Without an AssetSource the texture is built from the host, which must be a
			// BaseActivity.
			if (textureSource == null) {
				mainTexture = new Texture((BaseActivity) host, sourceFile, true);
			} else {
				mainTexture = new Texture(glContext, textureSource, sourceFile, true);
				
			}
		} else {
			mainTexture.reload();
		}
		
	}
	
	/**
	 * Reloads the atlas, schedules a fresh heart image for the next draw and clears the renderer.
	 */
	public void restart() {
		loadMainTexture();
		// Clearing the texture and setting textureReloadPending makes the next draw read the heart
		// image again; heartImageEnabled and finalHold keep their settings.
		heartTexture = null;
		textureReloadPending = true;
		glRenderer.clear();
	}
	
	public void setColors(float red, float green, float blue, float brightness, float heartBrightness) {
		// The tint of the deep hearts is scaled by heartBrightness, while lighting gets the raw values.
		// viewDirty makes the next draw rebuild the viewport.
		heartRed = red * heartBrightness;
		heartGreen = green * heartBrightness;
		heartBlue = heartBrightness * blue;
		
		// Lighting gets the raw red of 0.8, while the bubble tint got 0.4 for a heartBrightness of
		// 0.5.
		lighting.setColor(red, green, blue, brightness);
		
		viewDirty = true;
	}
	
	/**
	 * Resets nextUpdate to 0 along with the target day; setCountdownMonth does the same for the
	 * month.
	 */
	public void setCountdownDay(int day) {
		hud.targetDay = day;
		hud.nextUpdate = 0;
	}
	
	public void setCountdownLine1(String string) {
		hud.setHoliday(string);
	}
	
	public void setCountdownLine2(String string) {
		hud.setHolidayLabel(string);
	}
	
	public void setCountdownMonth(int month) {
		hud.targetMonth = month;
		hud.nextUpdate = 0;
	}

	public void setDetailLevel(int detailLevel) {
		this.detailLevel = detailLevel;
	}
	
	public void setMotion(MotionSource motion, boolean record) {
		this.motion = motion;
		this.recordEnabled = record;
	}

	/**
	 * Writes a static field, so the delay applies to every Feather instance, not only this game's
	 * pool.
	 */
	public void setLaunchDelay(int launchDelay) {
		Feather.launchDelay = launchDelay;
	}
	
	public void setLightColorIndex(int lightColorIndex) {
		this.lightColorIndex = lightColorIndex;
	}
	
	@Override
	public void onStart() {
	}


	@Override
	public boolean isWon() {
		return won;
	}
	
	@Override
	public boolean isLost() {
		return lost;
	}

	/**
	 * setLevel, adjust and getLevel share progress with advanceProgress; adjust adds without any
	 * bound.
	 */
	@Override
	public void setLevel(float level) {
		progress = level;
	}
	
	@Override
	public void setWon() {
		won = true;
		lost = false;
	}

	@Override
	public void adjust(float value) {
		progress += value;
	}
	
	@Override
	public int getCount() {
		return phase;
	}
	
	@Override
	public void setLost() {
		lost = true;
		won = false;
	}

	@Override
	public boolean isActive() {
		return finished;
	}

	@Override
	public float getLevel() {
		return progress;
	}
	

	@Override
	public void onStop() {
		glRenderer.release();
	}
	
	@Override
	public void onSurfaceLost() {
		
	}
	
	@Override
	public void onSurfaceGained() {
		
	}
	
	@Override
	public void draw(float deltaTime, float progress) {
		// A pending reload rebuilds the viewport from the GL context size before the per-frame
		// viewport below.
		if (viewDirty || surfaceDirty) {
			reload();
		}
		if (textureReloadPending) {
			// The old texture is released and its bitmap recycled before the file is read again,
			// so only one heart bitmap is held at a time.
			if (heartTexture != null) {
				heartTexture.release();
				if (heartTexture.bitmap != null && !heartTexture.bitmap.isRecycled()) {
					heartTexture.bitmap.recycle();
					heartTexture.bitmap = null;
				}
				
			}
			Bitmap bitmap = loadHeartBitmap();
			if (bitmap != null) {
				if (textureSource == null) {
					heartTexture = new Texture((BaseActivity) host, bitmap, false);
				} else {
					heartTexture = new Texture(glContext, textureSource, bitmap, false);
				}
			} else {
				// With no stored heart image, the heart image and the final hold are turned off, so
				// the second pass does not run without a texture, and reload skips the freed one.
				heartImageEnabled = false;
				hud.finalHold = false;
				heartTexture = null;
			}
			textureReloadPending = false;
		}
		
		GL10 gl = glContext.getGl();
		
		glRenderer.prepare();
		
		// Rebuilt every frame from the renderer's size, not from the surface size that reload
		// uses.
		setupViewport(glRenderer.getWidth(), glRenderer.getHeight());
		
		GLES11.glClear(GL10.GL_COLOR_BUFFER_BIT);
		GLES11.glLoadIdentity();
		GLES11.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		
				
		// Lighting draws untextured and unblended; texturing and additive blending are turned back
		// on right after it.
		GLES11.glDisable(GL10.GL_BLEND);
		GLES11.glEnable(GL10.GL_DITHER);
		GLES11.glDisable(GL10.GL_TEXTURE_2D);
		GLES11.glShadeModel(GL10.GL_SMOOTH);
		
		lighting.enable();
		lighting.draw();
		
		GLES11.glEnable(GL10.GL_TEXTURE_2D);
		GLES11.glBlendFunc(GLES11.GL_SRC_ALPHA, GLES11.GL_ONE);
		GLES11.glEnable(GL10.GL_BLEND);
		// Beams are flushed before gluLookAt, while the model-view matrix is still the identity,
		// so they do not move with the camera.
		if (beamsEnabled) {
			beamBatch.begin(mainTexture);
			for (int i = 0; i < 10; ++i) {
				beamBatch.addQuad(wobblers[i].pos.x, wobblers[i].pos.y, wobblers[i].position.x * 0.7f, wobblers[i].position.y*0.80f, wobblers[i].progress, 0.0f, wobblers[i].pos.x * 3.0f + wobblers[i].progress, skySprite);
			}
			beamBatch.flush();
		}
		Vector3 cameraPosition = camera.position;
		GLU.gluLookAt(gl, cameraPosition.x, cameraPosition.y, cameraPosition.z, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
		batch.begin(mainTexture);
		
		int g;
		// number of quads queued in the current batch
		int count = 0;
		Feather feather;
		float scaling;
		Color2 panelSprite;
		// Bubbles use the tint from setColors and a fixed size of 2.5 with the ground cell.
		if (deepHeartsEnabled) {
			for (g = 0; g < 20; ++g) {
				Bubble bubble = bubbles[g];
				if (bubble.visible) {
					batch.addQuad(bubble.position.x, bubble.position.y, bubble.position.z, bubble.spring.sway, heartRed, heartGreen, heartBlue, bubble.alpha, 2.5f, groundSprite);
					++count;
				}
			}
		}
		
		if (detailLevel==0) {
			// lightColorIndex indexes seven-entry frame arrays, so it must stay within 0 to 6.
			// Unknown levels fall back to the medium frames.
			panelSprite = framesMedium[lightColorIndex];
			scaling = 0.5f;
		} else if (detailLevel==1) {
			panelSprite = framesSmall[lightColorIndex];
			scaling = 1.25f*0.5f;
		} else if (detailLevel==2) {
			panelSprite = framesLarge[lightColorIndex];
			scaling = 2.0f*0.5f;
		} else {
			panelSprite = framesMedium[lightColorIndex];
			scaling = 0.5f;
		}
				
		// Feathers in state 3 are skipped; each other feather adds its frame quad and, while
		// wobbling, a trail quad sized by alpha times wobble.
		for (g = 0; g < 2000; ++g) {
			feather = obstacles[g];
			if (feather.state != 3) {
				batch.addQuad(feather.position.x, feather.position.y, feather.position.z, feather.spring.sway, 1.0f, 1.0f, 1.0f, feather.alpha, feather.radius*scaling, panelSprite);
				++count;
				if (feather.wobbling) {
					batch.addQuad(feather.position.x, feather.position.y, feather.position.z, feather.spring.sway, 1.0f, 1.0f, 1.0f, 1.0f, feather.alpha*feather.wobble, trailSprite);
					++count;
				}
			}

		} 
		// Without the heart image, every active heart uses the atlas. With it, hearts facing 0 use
		// the atlas, and hearts facing 1 are drawn in a second pass with heartTexture.
		if (!heartImageEnabled) {
			for (g = 0; g < 20; ++g) {
				Bird heart = hearts[g];
				if (heart.active) {
					batch.addBillboard(heart.position.x, heart.position.y, heart.position.z, heart.spring.sway, heart.scale, 1.0f, heart.alpha, heartSprite);
					++count;
				}
				Particle particle = particles[g];
				if (particle.active) {
					batch.addQuad(particle.position.x, particle.position.y, particle.position.z, particle.spring.sway, 1.0f, 1.0f, 1.0f, particle.alpha, particle.radius, particleSprite);
					++count;
				}
			}
		} else {
			for (g = 0; g < 20; ++g) {
				Bird heart = hearts[g];
				if (heart.active && heart.facing == 0) {
					batch.addBillboard(heart.position.x, heart.position.y, heart.position.z, heart.spring.sway, heart.scale, 1.0f, heart.alpha, heartSprite);
					++count;
				}
				Particle particle = particles[g];
				if (particle.active) {
					batch.addQuad(particle.position.x, particle.position.y, particle.position.z, particle.spring.sway, 1.0f, 1.0f, 1.0f, particle.alpha, particle.radius, particleSprite);
					++count;
				}
			}
			
			// Flushed here because the second pass begins the batch again with heartTexture.
			if (count > 0) {
				batch.flush();
			}
			// hearts facing the viewer are drawn with the custom heart texture
			batch.begin(heartTexture);
			count = 0;
			for (g = 0; g < 20; ++g) {
				Bird heart = hearts[g];
				if (heart.active && heart.facing == 1) {
					batch.addBillboard(heart.position.x, heart.position.y, heart.position.z, heart.spring.sway, 1.0f, 1.0f, heart.alpha, bannerSprite);
					++count;
				}
			}

			// fillAmount resets at hud phase 3, rises 2 per second in phase 4 and falls 2 per
			// second after it, clamped to 0 to 1: at 0.1 seconds a frame it fills in five frames.
			int hudPhase = hud.phase;
			if (hudPhase == 3) {
				fillAmount = 0.0f;
			}
			if (hudPhase >= 4) {
				if (fillAmount < 1.0f && hudPhase == 4) {
					fillAmount += deltaTime * 2.0f;
					if (fillAmount > 1.0f) {
						fillAmount= 1.0f;
					}
				}
				if (fillAmount > 0.0f && hudPhase > 4) {
					fillAmount -= deltaTime * 2.0f;
					if (fillAmount < 0.0f) {
						fillAmount = 0.0f;
					}
				}
				
				if (fillAmount > 0.0f) {
					++count;
					// The banner is added only while fillAmount is above 0, which goes in the slot
					// that hearts fill with 1.0.
					batch.addBillboard(-0.3f, -0.1f, 0.0f, springLarge.sway, 1.0f, fillAmount, 1.0f, bannerSprite);
				}
			}
		}
		
		// This final flush covers either the single atlas pass or the heart-texture pass; an empty
		// batch is not flushed.
		if (count > 0) {
			batch.flush();
		}
		
		glRenderer.end();
	}
	
	/**
	 * Clears every reload flag before rebuilding the viewport from the surface size; textures are
	 * reloaded only when reloadOnResume is set.
	 */
	@Override
	public void reload() {
		needsReload = false;
		if (reloadOnResume) {
			mainTexture.reload();
			if (heartTexture != null) {
				heartTexture.reload();
			}
			
		}
		surfaceDirty = false;
		viewDirty = false;
		setupViewport(glContext.getWidth(), glContext.getHeight());
	}
	

	@Override
	public void update(float deltaTime) {
		// Long frames are clamped, so a 0.25 second gap advances the scene by only 0.1.
		if (deltaTime > .1f) {
			deltaTime = .1f;
		}
		if (needsReload) {
			reload();
		}
		// Motion events are read only while scrolling, and they move the camera only when
		// recordEnabled is set.
		if (motion != null && scrolling) {
			List<MotionSource.Step> steps = motion.getEvents();
			int count = steps.size();
			for (int g = 0; g < count; ++g) {
				MotionSource.Step event = steps.get(g);
				final int kind = event.kind;
				// kind 0 starts a drag, kind 1 ends it
				if (kind == 0) {
					eventIndex = 0;
					collecting = true;
					lastValue = event.value;
				} else if (kind != 1) {
					++eventIndex;
				}
				if (recordEnabled) {
					if (collecting) {
						// Speed is the pixel change over four surface widths: on a 1080-wide
						// surface, moving from 500 to 300 gives 200 / 4320, about 0.046.
						float divisor = glContext.getWidth() * 4.0f;
						float speed = (float) (lastValue - event.value) / divisor;
						lastSpeed = speed;
						lastValue = event.value;
						// An end event still pans once with its own movement before collecting
						// stops.
						if (event.kind == 1) {
							collecting = false;
						}
						camera.pan(speed);
					}
				}
			}
		}

		float angle = camera.smooth(deltaTime);
		
		// The springs get the negated angle only when it changes, so a still camera does not push
		// them every frame.
		if (lastAngle != angle) {
			springSmall.push(-angle);
			springTiny.push(-angle);
			springMedium.push(-angle);
			lastAngle = angle;
		}
		
		int g;
		// Objects advance in this fixed order: bubbles, each heart with its paired particle, the
		// spawner, chains, lever, countdown, all feathers, then wobblers and lighting.
		for (g = 0; g < 20; ++g) {
			bubbles[g].update(deltaTime);
		}
		for (g = 0; g < 20; ++g) {
			hearts[g].update(deltaTime);
			particles[g].update(deltaTime);
		}

		spawner.tick(deltaTime);
		
		for (g = 0; g < segments.length; ++g) {
			if (segments[g] != null) {
				segments[g].dispatch(deltaTime);
			}
			
		}
		
		lever.update(deltaTime);
		hud.tick(deltaTime);
		
		for (g = 0; g < 2000; ++g) {
			obstacles[g].update(deltaTime, g);
		}
		
		// Progress grows only while the spawner reports playing.
		if (spawner.playing) {
			advanceProgress(deltaTime);
		}
		
		for (g = 0; g < 10; ++g) {
			wobblers[g].step(deltaTime);	
		}
		
		lighting.update(deltaTime);
	}

	/**
	 * Resizes the renderer at once but leaves the viewport to the next update through needsReload.
	 */
	@Override
	public void onSurfaceChanged() {
		needsReload = true;
		glRenderer.resize(glContext.getWidth(), glContext.getHeight());
	}

	public void setBeamsEnabled(boolean enabled) {
		this.beamsEnabled = enabled;
	}

	public void setCameraLocked(boolean locked) {
		camera.setLocked(locked);
	}

	public void setCountdownEnabled(boolean visible) {
		hud.countdownActive = visible;
		
	}

	public void setDeepHeartsEnabled(boolean deepHeartsEnabled) {
		this.deepHeartsEnabled = deepHeartsEnabled;
	}
	
	public void setLoveEnabled(boolean active) {
		hud.firstActive = active;
	}
	
	public void setCustomMessageEnabled(boolean active) {
		hud.secondActive = active;
	}
	
	public void setReverseArrow(boolean reverseArrow) {
		this.reverseArrow = reverseArrow;
		// Also copied to the lever.
		lever.reverseArrow = reverseArrow;
	}

	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
		if (!scrolling) {
			// Turning scrolling off sends the camera target back to 0.
			camera.setTarget(0.0f);
		}
	}
	
	public void setCustomMessageLine1(String string) {
		hud.setFirstLine(string);
	}
	public void setCustomMessageLine2(String string) {
		hud.setSecondLine(string);
	}

	public void setHeartImage(int value) {
		// A negative value turns the heart image off. Any other value requests a fresh heart image,
		// and the countdown is held only when heartImageInside is set.
		if (value < 0) {
			heartImageEnabled = false;
		} else {
			textureReloadPending = true;
			heartImageEnabled = true;
			if (heartImageInside) {
				hud.finalHold = true;
				return;
			}
		}
		hud.finalHold = false;
	}

	public void setHeartImageInside(boolean heartImageInside) {
		this.heartImageInside = heartImageInside;
		// Keeps finalHold consistent with the current heart image state when the option changes.
		hud.finalHold = heartImageEnabled && heartImageInside;
	}

	/**
	 * Turns a percentage into a fraction in a static field shared by all birds: 25 becomes 0.25;
	 * values outside 0 to 100 are not clamped here.
	 */
	public void setHeartImagePercent(int percentage) {
		Bird.photoChance = percentage / 100.0f;
	}
	
	public void setRenderResolution(int value) {
		glRenderer.setRenderResolution(value);
	}
	
	/**
	 * Reads hearttexture.png from the app's private files directory; a missing file or any
	 * exception yields null, and BitmapFactory also returns null for data it cannot decode.
	 */
	Bitmap loadHeartBitmap() {
		try {
			File f = new File(context.getFilesDir(), "hearttexture.png");
			FileInputStream fileStream = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(fileStream);
			fileStream.close();
			return bitmap;
		} catch(Exception e) {
			return null;
		}
	   }
	
	/**
	 * Ten wobblers made in initScene, stepped in every update and drawn as beams only when
	 * beamsEnabled is set.
	 */
	Wobbler[] wobblers;

	/**
	 * Passes the mode to the countdown's interval setter unchanged.
	 */
	public void setMessageTime(int mode) {
		hud.setInterval(mode);
	}

}
