/*
 * Animates Feather particles that stream along two mirrored outline paths, leftPath for the first
 * half of the particles and rightPath for the second, spiralling around each path while camera,
 * lever and heart clusters fire on timers. tick dispatches on state: prepare sets ANIMATION_START,
 * after which successive ticks run setUp (staggered start delays, then RELAX), relax (damping,
 * then ANIMATION) and then step each frame until step sets RETURN_TO_START, whose tick runs
 * resetSegments and drops to SETUP, where tick does nothing. init, run once from the constructor,
 * turns the pixel paths into per-segment lengths and unit directions that step reads. sensor,
 * lever, cam and visited are assigned from outside and read without null checks.
 */
package app.creature;

import entity.Entity;

public class Creature extends Entity {
	boolean over = false;
	float[] rates, angularRates, offsets, timers, lengths;
	float[] phases, angles;
	float[] angles1, lengths1;
	float[] dirY, dirX, dirY1, dirX1;
	float[] widths, heights;
	float[] initialHeights;
	boolean[] flags;

	float amplitude;
	int[] indices;

	public HeartChain[] clusters;
	public float[] triggerThresholds;
	public boolean[] visited;

	float animationTimer, motionTimer;

	public Sensor sensor;
	public Lever lever;
	public Camera cam;

	Feather[] segments;

	float[] posX;
	float[] posY;
	float[] posZ;
	float originX, originY, originZ;
	/**
	 * Pixel x,y pairs, 29 points each; both paths start at (259, 481) and end at (280, 116). init
	 * rewrites them in place as (256 - v) / 50, so they hold world units only after construction.
	 */
	float leftPath[] = { 259, 481, 250, 469, 237, 451, 221, 433, 205, 416, 186, 399, 170, 384, 151, 365, 135, 351, 118,
			330, 104, 312, 90, 293, 77, 271, 68, 249, 62, 226, 61, 201, 64, 179, 72, 157, 85, 135, 102, 116, 118, 100,
			135, 84, 156, 72, 178, 64, 202, 64, 225, 70, 247, 82, 264, 96, 280, 116 };
	/**
	 * Must hold as many numbers as leftPath, since init converts both in one loop and sums lengths
	 * and lengths1 over lengths.length.
	 */
	float rightPath[] = { 259, 481, 269, 458, 281, 436, 296, 419, 316, 402, 333, 387, 354, 373, 374, 361, 393, 348, 414,
			335, 433, 321, 452, 305, 467, 287, 477, 267, 487, 243, 488, 221, 488, 198, 480, 172, 476, 159, 462, 141,
			446, 123, 428, 104, 409, 92, 386, 82, 365, 82, 339, 83, 317, 94, 297, 105, 280, 116 };
	/**
	 * Length of every per-particle array; step treats indices below half of it as left-path
	 * particles and the rest as right-path, so segments needs at least this many entries.
	 */
	public int PointsOnCircle = 300;

	float totalLeftLength = 0f, totalRightLength = 0;
	int appt = 0;

	/**
	 * swingPos rises at swingVel scaled by zoom and reverses past 1.5 × zoom; movingBack, as 0 or
	 * 1, records whether the last return into (0, 1) came from a backward swing.
	 */
	float swingVel = 4.5f;
	float swingPos = 1.0F;
	float actualSwingVel = swingVel;
	int movingBack = 0;// False
	float animationAmp = 0.6f;
	float zoom = 1.0f;

	int state;
	static final int SETUP = 0;
	static final int ANIMATION_START = 1;
	static final int ANIMATION = 2;
	static final int RETURN_TO_START = 3;
	static final int RELAX = 4;
	public boolean playing;

	public Creature(float x, float y, float z, Feather[] parts) {
		super(x, y, z, 1);
		segments = parts;
		state = SETUP;
		playing = false;

		init();
	}

	/**
	 * Signed angle of (x, y) in (-π, π]: acos of x over the length, negated when y is negative; y
	 * == 0 counts as positive, so (-1, 0) gives π.
	 */
	public float angleOf(float x, float y) {
		float len = (float) Math.sqrt(x * x + y * y);
		float dir = Math.signum(y);
		if (dir == 0)
			dir = 1;

		return dir * (float) Math.acos(x / len);

	}

	/**
	 * Relaunches the first 366 parts regardless of PointsOnCircle, so segments needs at least 366
	 * entries; ends in SETUP, where tick idles until prepare is called again.
	 */
	public void resetSegments() {
		for (int i = 0; i < 366; i++) {
			segments[i].launch();
			segments[i].randomizeVelocity(45, 65);
			segments[i].spent = true;
		}
		lever.count = 0;
		playing = false;
		state = SETUP;

	}

	/**
	 * Path distance from the start of leftPath to the start of segment n; n above the segment
	 * count is clamped and n ≤ 0 gives 0.
	 */
	public float sumLengths(int n) {

		if (n > lengths.length)
			n = lengths.length;

		float sum = 0;

		for (int i = 0; i < n; i++)
			sum += lengths[i];

		return sum;

	}

	/** Start the swing animation */
	public void start() {
		playing = true;
		swingPos = 1.0f;
		zoom = 1.0f;
		cam.trigger();
	}

	/**
	 * Do a timestep changing the positions of the particles based on their path
	 * functions
	 */
	void step(float deltaTime) {
		// While motionTimer is positive, step only handles the camera timer and the lever, then
		// returns before any particle moves.
		motionTimer -= deltaTime;

		// animationTimer counts down from the 66 set by prepare; every step that lands it between
		// 37 and 38 triggers the camera.
		if (animationTimer > 0) {
			animationTimer -= deltaTime;
			if (animationTimer > 37 && animationTimer < 38)
				cam.trigger();
		}

		if (sensor.isActive()) {

			// After the countdown ends it keeps falling only while the sensor is active,
			// retriggering the camera in a one-second window of every 80 seconds of that overtime.
			if (animationTimer <= 0) {
				animationTimer -= deltaTime;
				if ((Math.abs(animationTimer) % 80) > 78
						&& (Math.abs(animationTimer) % 80) < 79) {
					cam.trigger();
				}
			}
		}

		if (playing) {
			// Zoom grows by 0.027 per second of play, so the zoom > 2 exit test below needs about
			// 37 seconds ((2 - 1) / 0.027).
			zoom += 0.027f * deltaTime;
			// amplitude follows swingPos only while it is at least 1; below that the last value
			// stays.
			if ((swingPos) >= 1.0f) {
				amplitude = animationAmp * (swingPos);
			}
			swingPos += actualSwingVel * deltaTime * zoom;
			if (swingPos > zoom * 1.5f)
				actualSwingVel = -swingVel;
			// The first return into (0, 1) snaps swingPos to 1 and sends it forward; arriving on a
			// backward swing sets movingBack, so the next descent passes through to below -1,
			// where the following block clears it.
			if (movingBack == 0 && swingPos < 1.0f && swingPos > 0.0f) {
				if (actualSwingVel < 0)
					movingBack = 1;
				actualSwingVel = swingVel;
				swingPos = 1.0f;
			}
			if (swingPos < -1.0f) {
				actualSwingVel = swingVel;
				movingBack = 0;
			}
			// Ends the run only on a forward swing right after such a bounce, between 1.2 and 1.4
			// × zoom, with the sensor idle; the next tick then calls resetSegments.
			if (zoom > 2.0f && swingPos > zoom * 1.2f && swingPos < zoom * 1.4f && actualSwingVel > 0
					&& movingBack == 1 && !sensor.isActive()) {
				state = RETURN_TO_START;
			}
		}
		// Once the countdown is over and the sensor idle, the lever stops and over blocks further
		// lever.play calls and cluster moves until prepare clears it.
		if (animationTimer < 0 && !sensor.isActive() && !over) {
			lever.stop();
			over = true;
		}
		if (motionTimer > 0) {
			return;
		}
		// timers[0] is the first particle's distance along its path; past 5 the lever is played on
		// every step.
		if (over == false && timers[0] > 5)
			lever.play();
		// Move each cluster once the first path timer passes its trigger
		if (triggerThresholds != null && over == false)
			for (int i = 0; i < triggerThresholds.length; i++) {
				if (triggerThresholds[i] <= timers[0]) {

					// Indexes 0 to 3 have fixed targets; any index from 4 up moves clusters[4],
					// guarded by visited[4].
					if (i == 0) {
						if (visited[0] == false)
							clusters[i].moveTo(-0.0f, -4.f, position.z);
					} else if (i == 1) {
						if (visited[1] == false)
							clusters[i].moveTo(-4.6f, -1.f, position.z);
					} else if (i == 2) {
						if (visited[2] == false)
							clusters[i].moveTo(-1.8f, 3.6f, position.z);
					} else if (i == 3) {
						if (visited[3] == false)
							clusters[i].moveTo(4.5f, 1.6f, position.z);
					} else if (visited[4] == false)
						clusters[4].moveTo(2.1f, -2.8f, position.z);

					visited[i] = true;

				}
			}

		// The first half follows leftPath with lengths and phases rising. The second half
		// follows rightPath with lengths1 and phases falling.
		for (int i = 0; i < PointsOnCircle / 2; i++) {

			final Feather p = segments[i];

			// A negative timer is a start delay from setUp: the particle is skipped until it
			// reaches zero, then starts at the overshoot distance; the first of each group of 30
			// becomes a faster, frictionless leader.
			if (this.timers[i] < 0.0f) {
				this.timers[i] += this.rates[i] * deltaTime;
				if (this.timers[i] < 0) {
					continue;
				}
				this.offsets[i] = this.timers[i];
				if (i % 30 < 1) {
					p.speed = 4.f;
					p.friction = 0f;
				} else {
					p.speed = 2.5f;
					p.friction = 0.9f;
				}
			} else {
				this.timers[i] += this.rates[i] * deltaTime;
				this.offsets[i] += this.rates[i] * deltaTime;
			}

			this.phases[i] += this.angularRates[i] * deltaTime;

			appt++;

			// Passing the end of the last segment restarts at segment 0 and resets the timer to
			// the leftover distance, so it again measures distance from the path start.
			if (offsets[i] > lengths[indices[i]]) {// Advance to the next path segment, wrapping to the start
				offsets[i] -= lengths[indices[i]];
				indices[i] += 1;
				if (indices[i] >= lengths.length) {
					indices[i] = 0;
					appt = 0;
					timers[i] = offsets[i];
					p.speed = 2.5f;
					p.friction = 0.9f;
				}
			}

			// s is 0 at both path ends and peaks at 1 when the timer is half of totalLeftLength,
			// so the spiral radius swells mid-path.
			final float s = (float) Math.sin(timers[i] * Math.PI / totalLeftLength); // A sinusoidal gradient for "line"
																						// wavelength
			final float effect = s * this.amplitude * (float) Math.sin(phases[i]);
			final float offset = s * this.amplitude * (float) Math.cos(phases[i]);

			// Point on the current segment: its start point plus offsets[i] units along the
			// segment's unit direction (dirX, dirY).
			final float otherX = this.offsets[i] * this.dirX[this.indices[i]];
			final float otherY = this.offsets[i] * this.dirY[this.indices[i]];
			// (dirY, -dirX) is perpendicular to the segment direction, so adding totX and
			// subtracting totY pushes the point sideways off the path.
			final float totX = this.dirY[this.indices[i]] * offset;
			final float totY = this.dirX[this.indices[i]] * offset;
			this.posX[i] = (this.leftPath[2 * this.indices[i]] + otherX + totX + this.originX);
			this.posY[i] = (this.leftPath[2 * this.indices[i] + 1] + otherY - totY + this.originY);
			this.posZ[i] = (effect + this.originZ);

			p.position.set(this.posX[i], this.posY[i], this.posZ[i]);
			p.radius = 1.0f;
		}
		// Same walk on rightPath, lengths1 and totalRightLength; phases decrease, so these
		// particles spiral the other way.
		for (int i = PointsOnCircle / 2; i < PointsOnCircle; i++) {

			final Feather p = segments[i];
			if (timers[i] < 0.0f) {
				timers[i] += rates[i] * deltaTime;

				if (timers[i] < 0) {
					continue;
				}
				offsets[i] = timers[i];
				if (i % 30 < 1) {
					p.speed = 4.0f;
					p.friction = 0;
				} else {
					p.speed = 2.5f;
					p.friction = 0.9f;
				}
			} else {
				timers[i] += rates[i] * deltaTime;
				offsets[i] += rates[i] * deltaTime;
			}

			phases[i] -= angularRates[i] * deltaTime;

			if (offsets[i] > lengths1[indices[i]]) {// Advance to the next path segment, wrapping to the start
				offsets[i] -= lengths1[indices[i]];
				indices[i] += 1;
				if (indices[i] >= lengths1.length) {
					indices[i] = 0;
					appt = 0;
					timers[i] = offsets[i];
					p.speed = 2.5f;
					p.friction = 0.9f;
				}
			}

			final float s = (float) Math.sin(timers[i] * Math.PI / totalRightLength);
			final float effect = s * this.amplitude * (float) Math.sin(phases[i]);
			final float offset = s * this.amplitude * (float) Math.cos(phases[i]);
			final float otherX = this.offsets[i] * this.dirX1[this.indices[i]];
			final float otherY = this.offsets[i] * this.dirY1[this.indices[i]];

			final float totX = this.dirY1[this.indices[i]] * offset;
			final float totY = this.dirX1[this.indices[i]] * offset;
			this.posX[i] = (this.rightPath[2 * this.indices[i]] + otherX + totX + this.originX);
			this.posY[i] = (this.rightPath[2 * this.indices[i] + 1] + otherY - totY + this.originY);
			this.posZ[i] = (effect + this.originZ);
			p.position.set(this.posX[i], this.posY[i], this.posZ[i]);
			p.radius = 1.0f;
		}

	}

	/** Set up the particle system to form the intial design */
	void init() {
		originX = position.x;
		originY = position.y;
		originZ = position.z;
		rates = new float[PointsOnCircle];
		angularRates = new float[PointsOnCircle];
		phases = new float[PointsOnCircle];
		offsets = new float[PointsOnCircle];

		timers = new float[PointsOnCircle];

		amplitude = animationAmp;
		indices = new int[PointsOnCircle];
		posX = new float[PointsOnCircle];
		posY = new float[PointsOnCircle];
		posZ = new float[PointsOnCircle];

		widths = new float[PointsOnCircle];
		heights = new float[PointsOnCircle];
		initialHeights = new float[PointsOnCircle];
		flags = new boolean[PointsOnCircle];
		
		
		
		// One entry per segment between consecutive points: 28 for each path.
		angles = new float[leftPath.length / 2 - 1];
		lengths = new float[leftPath.length / 2 - 1];
		dirY = new float[leftPath.length / 2 - 1];
		dirX = new float[leftPath.length / 2 - 1];
		for (int i = 0; i < angles.length; i++) {
			// x1a is dx and y1a is -dy in pixels; subtracting π/2 from the angle makes dirX =
			// -dx/len and dirY = -dy/len, the unit direction after the conversion below negates
			// both axes. Example: (259, 481) to (250, 469) gives dx -9, dy -12, length 15,
			// direction (0.6, 0.8), matching the converted step (0.18, 0.24) of length 0.3.
			final float x1a = -leftPath[i * 2] + leftPath[i * 2 + 2];
			final float y1a = leftPath[i * 2 + 1] - leftPath[i * 2 + 1 + 2];
			// Distance between the two along each axis
			final float lengtham = (float) Math.sqrt(x1a * x1a + y1a * y1a);
			// Intial angle calculation
			angles[i] = angleOf(x1a, y1a) - (float) Math.PI / 2;

			angles[i] = angles[i];
			dirY[i] = (float) Math.cos(angles[i]);
			dirX[i] = (float) Math.sin(angles[i]);

			lengths[i] = lengtham;
		}
		angles1 = new float[rightPath.length / 2 - 1];
		lengths1 = new float[rightPath.length / 2 - 1];
		dirY1 = new float[rightPath.length / 2 - 1];
		dirX1 = new float[rightPath.length / 2 - 1];
		for (int i = 0; i < angles1.length; i++) {
			final float x1a = -rightPath[i * 2] + rightPath[i * 2 + 2];
			final float y1a = rightPath[i * 2 + 1] - rightPath[i * 2 + 1 + 2];
			// Distance between the two along each axis
			final float lengtham = (float) Math.sqrt(x1a * x1a + y1a * y1a);
			// Intial angle calculation
			if (i < angles1.length - 4)
				angles1[i] = angleOf(x1a, y1a) - (float) Math.PI / 2;
			else
				angles1[i] = angleOf(x1a, y1a) + (float) (3.0 / 2 * Math.PI);
			dirY1[i] = (float) Math.cos(angles1[i]);
			dirX1[i] = (float) Math.sin(angles1[i]);

			angles1[i] = angles1[i];

			lengths1[i] = lengtham;

		}
		// Converts in place to world units, mirroring both axes around 256 and dividing by 50;
		// lengths get the same division next.
		for (int i = 0; i < leftPath.length; i++) {
			leftPath[i] = (256 - leftPath[i]) / 50.0f;
			rightPath[i] = (256 - rightPath[i]) / 50.0f;
		}

		for (int i = 0; i < lengths.length; i++) {
			lengths[i] /= 50.0f;
			lengths1[i] /= 50.0f;
			totalLeftLength += lengths[i];
			totalRightLength += lengths1[i];
		}

		for (int i = 0; i < PointsOnCircle; i++) {

			widths[i] = 5.0f;
			heights[i] = 10.0f;
			initialHeights[i] = heights[i];
			// Initial layout until setUp replaces it: particle i sits on segment i % 28, i / 200
			// into it, with its timer at the matching distance from the path start.
			indices[i] = i % lengths.length;
			amplitude = 0.6f;
			// Phase advances 2π/3 per particle plus π/2 for each full group of three.
			phases[i] = i * 2f * (float) Math.PI / 3f
					+ i / 3 * (float) Math.PI / 2;
			offsets[i] = (float) i / (float) (PointsOnCircle / 1.5f);
			timers[i] = sumLengths(indices[i]) + offsets[i];
			rates[i] = 2.5f;
			angularRates[i] = 4.0f;

			// About 70% of flags end up true.
			if (Math.random() > 0.3) {
				flags[i] = true;

			} else {
				flags[i] = false;
			}

		}
	}

	void setUp() {
		// Releases each particle at speed 2.5 with bouncing on; relax, on the next tick, turns
		// bouncing off again.
		for (int i = 0; i < PointsOnCircle; i++) {
			segments[i].release(0.0f);
			segments[i].speed = 2.5f;

			segments[i].startsActive = true;
			segments[i].bouncing = true;
			segments[i].bounceScale = 3.75f;
		}

		state = RELAX;

		// Restarts all particles at the path start with negative timers as delays, using
		// totalLeftLength for both halves: within a group of 30 starts spread over one path
		// length, odd groups lag half a slot more. Example: i = 31 is group 1, slot 1, so timer =
		// -L/30 - L/60 = -L/20. Group g's phase is g × 3π/5, plus π when g is odd.
		for (int i = 0; i < PointsOnCircle; i++) {
			indices[i] = 0;
			offsets[i] = 0;
			timers[i] = -(i % 30 * totalLeftLength / 30f)
					- Math.round(i / 30) % 2 * totalLeftLength / 60;
			phases[i] = Math.round(i / 30) * (float) (3f * Math.PI) / 5f
					+ Math.round(i / 30) % 2 * (float) Math.PI;
		}

		zoom = 1.0f;
		amplitude = animationAmp;

	}

	void relax() {
		// Sets friction 0.99 on all particles; those not in state 6 also stop bouncing and lose
		// their speed. Runs for one tick, then step takes over.
		for (int i = 0; i < PointsOnCircle; i++) {
			final Feather particle = segments[i];
			particle.friction = 0.99f;
			if (particle.state != 6) {
				particle.bouncing = false;
				particle.bounceScale = 0.0f;
				particle.speed = 0.0f;
			}
		}
		state = ANIMATION;
	}

	/**
	 * Arms a run: 12 s before particles move and 66 s on the camera countdown, which is 54 s after
	 * motion starts; clears over and visited.
	 */
	public void prepare() {
		motionTimer = 12.0f;
		animationTimer = motionTimer + 54.0f;
		over = false;
		for (int i = 0; i < visited.length; i++)
			visited[i] = false;
		state = ANIMATION_START;

	}

	/**
	 * Do a timestep and move the particles.
	 */

	public void tick(float timestep) {
		switch (state) {
		case ANIMATION_START:
			setUp();
			break;
		case ANIMATION:
			step(timestep);
			break;
		case RETURN_TO_START:
			resetSegments();
			break;
		case RELAX:
			relax();
			break;
		}
	}

}
