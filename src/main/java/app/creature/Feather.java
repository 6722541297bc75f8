/*
 * A feather particle whose numbered state picks the update step each tick, as the class comment
 * lists. Respawn now and then relaunches it into swing or oscillation, picking oscillation when
 * grounded, spent or a roll beats the meter level. Release sends live feathers to phasing once
 * their current motion ends. Launch starts free motion, and configure followed by finish starts a
 * spring bounce toward an anchor. Angle drives alpha through a sine, and alpha reaching zero ends
 * swing, motion and return fades. An oscillation that runs far negative drains the shared meter,
 * and a meter below zero rearms every bird and reports a loss.
 */
package app.creature;

import math.Vector3;
import physics.Spring;

/**
 * state selects the update step: 1 swings, 2 phases, 3 idles, 4 moves, 5 bounces, 6 oscillates;
 * any other value waits to respawn.
 */
public class Feather extends JitterBody {

	/**
	 * Horizontal centre that oscillation sways around, taken from the jittered position on
	 * respawn.
	 */
	float baseX;
	
	float angularSpeed;
	/**
	 * Serves as the fade angle for alpha in updateAngle and as the sway phase in
	 * updateOscillation.
	 */
	float angle;
	float speed;
	
	public float wobble;
	float wobbleVelocity;
	
	public float friction;
	public boolean grounded;
	
	/**
	 * Set by release so that finished swing, bounce and oscillation steps go to state 2 instead of
	 * 0.
	 */
	boolean returning;
	/**
	 * Once set, motion and bounce steps advance the angle until alpha fades to zero.
	 */
	boolean settling;
	boolean swinging;
	public boolean wobbling;
	boolean collided;
	boolean looping;
	
	/**
	 * Picks where a faded motion ends: state 0 to wait for respawn, or state 3 idling at the
	 * origin.
	 */
	boolean startsActive;
	/**
	 * When set, the next respawn sends the feather downward from y = 5 with radius 4 and zero
	 * friction, then clears it.
	 */
	boolean spent;

	/**
	 * Replaces a damper after a crossing near the anchor; initBounce sets it to maxBounce times
	 * spread.
	 */
	float bounceScale;
	float damperX = 1;
	float damperY = 1;
	float damperZ = 1;
	
	/**
	 * Bias added to velocity before the sign checks that latch bouncing.
	 */
	float offsetX;
	
	float maxBounce = 5;
	
	boolean bouncing = false;
	
	float phaseMax;
	float phaseDir;
	float phaseSpeed;
	
	/**
	 * Spring rest point for bouncing, set by configure.
	 */
	Vector3 anchor;
	
	int swingDir;
	
	public Bird[] birds;
	public Meter meter;
	public TouchHandler game;
	
	/**
	 * Delay given to every bird when the meter runs out.
	 */
	public static float launchDelay = 25;
	
	public Feather(Spring spring, float size, boolean active) {
		super(0, 0, 0, spring);

		setJitterRange(10);
		setOffset(0, 0, 4);

		returning = false;
		settling = false;
		swinging = false;
		
		collided = false;
		looping = false;
		
		phaseMax = 1;
		phaseDir = -1;
		phaseSpeed = 1;
		
		velocity.set((float) Math.random() - 0.5f, (float) Math.random() - 0.5f, 1);
		// At 2/pi per time unit the angle covers pi, a full rise and fall of alpha, in pi^2/2,
		// about 4.9 time units.
		angularSpeed = 2.0f / (float) Math.PI;
		
		alpha = 0;
		angle = 0;
		radius = 1;

		swingDir = 1;
		
		wobbling = false;
		wobble = 0;
		speed = 3;
		
		anchor = new Vector3(0, 0, 0);
		friction = 0.995f;
		
		startsActive = active;
		grounded = false;
		spent = false;
		
		if (active)
			state = 0;
		else {
			
			state = 3;
			position.set(0, 0, 0);
		}
	}

	/**
	 * Euler step under constant acceleration; once either velocity component drops below 0.5 in
	 * magnitude, settling latches and the fade runs until alpha is pinned to exactly zero.
	 */
	private void updateMotion(float timeStep) {
		
		velocity.add(acceleration.x * timeStep, acceleration.y * timeStep, acceleration.z * timeStep);
		position.add(velocity.x * timeStep, velocity.y * timeStep, velocity.z * timeStep);
		
		if (Math.abs(velocity.x) < 0.5f || Math.abs(velocity.y) < 0.5f)
			settling = true;
		
		if (settling) {
			
			updateAngle(timeStep);
			
			if (alpha == 0) {
				
				if (startsActive)
					state = 0;
				else {
					
					state = 3;
					position.z = 0;
					position.x = 0;
					position.y = 0;
				}

				active = false;
			}
		}
	}
	
	@Override
	public void jitter() {
		
		super.jitter();
		
		// Stretches the jittered point: z becomes 1.4z - 8, so a z of 0 lands at -8, while x
		// doubles and y grows by half.
		position.z = position.z * 1.4f - 8;
		position.x *= 2;
		position.y *= 1.5f;
	}
	
	/**
	 * Alpha follows sin(angle), peaking at pi/2 and reaching 0 at pi; past pi it pins alpha to
	 * exactly 0, which callers test for. Passing pi/2 flips swingDir so the z drift reverses.
	 */
	void updateAngle(float timeStep) {
		
		angle += angularSpeed * timeStep;
		
		if (angle > (float) Math.PI) {
			
			alpha = 0;
			angle = (float) Math.PI;
			wobbling = false;
			
			return;
		}
		
		if (angle > (float) (Math.PI / 2))
			swingDir = -1;
		
		alpha = (float) Math.sin(angle);
	}

	public void updateSwing(float timeStep) {
		
		updateAngle(timeStep);
		
		// x and y move at a fifth of velocity; z drifts by swingDir scaled by 1 - alpha, so depth
		// changes most near the start and end of the fade.
		position.add(velocity.x * timeStep * 0.2f, velocity.y * timeStep * 0.2f, (swingDir * timeStep) * (1 - alpha));
		updateWobble(timeStep);
		
		if (alpha <= 0)
			state = returning ? 2 : 0;
	}
	
	/**
	 * While idle, a wobble starts with chance 1 - friction per call, 0.5% at friction 0.995,
	 * unless radius is zero. It grows at 1.5 * speed * radius until above 1.5 * radius, then
	 * shrinks at that rate and stops below 0.1.
	 */
	public void updateWobble(float timeStep) {
		
		if (wobbling == false) {
			
			if (Math.random() > friction && radius != 0) {
				
				wobbleVelocity = (speed * radius) * 1.5f;
				wobble = 0.1f;
				wobbling = true;
			}
		}
		else {
			
			wobble += wobbleVelocity * timeStep;
			
			if (wobble > radius * 1.5f)
				wobbleVelocity = -(speed * radius) * 1.5f;
			
			if (state != 1 && state != 6 && radius == 0)
				wobble = 0;
			
			if (wobble < 0.1f) {
				
				wobble = 0;
				wobbling = false;
			}
		}
	}
	
	/**
	 * Bouncing latches once the biased velocity shares the sign of acceleration; after that,
	 * acceleration is recomputed each step as the damped offset to the anchor.
	 */
	public void updateBounce(float timeStep) {
		
		velocity.add(acceleration.x * timeStep, acceleration.y * timeStep, acceleration.z * timeStep);
		
		float checkX = velocity.x + offsetX;
		
		if (Math.signum(checkX) == Math.signum(acceleration.x))
			bouncing = true;
		
		checkX = velocity.y + offsetX;
		
		if (Math.signum(checkX) == Math.signum(acceleration.y))
			bouncing = true;
		
		float x = position.x;
		float y = position.y;
		float z = position.z;
		
		position.add(velocity.x * timeStep, velocity.y * timeStep, velocity.z * timeStep);
		
		// A looping feather that has collided is pinned to the anchor and pulses its radius once
		// its delay runs out.
		if (looping && collided) {

			if (delay < 0) {

				radius += phaseDir * timeStep * phaseSpeed;

				if (radius > phaseMax) {

					radius = phaseMax;
					phaseDir = -1;
				}
				else if (radius < phaseMax * 0.5f) {

					radius = phaseMax * 0.5f;
					phaseDir = 1;
				}
			}
			else
				delay -= timeStep;

			position.z = anchor.z;
			position.x = anchor.x;
			position.y = anchor.y;
		}

		if (bouncing) {
			
			acceleration.set(
				damperX * (anchor.x - position.x),
				damperY * (anchor.y - position.y),
				damperZ * (anchor.z - position.z));
			
			// The x offset changed sign, so the anchor was crossed in x; near the anchor in y, it
			// kicks with a random speed up to maxBounce and stiffens x. Any crossing halves x
			// speed and zeroes z speed.
			if (Math.signum(anchor.x - position.x) != Math.signum(anchor.x - x)) {
				
				if (Math.abs(anchor.y - position.y) < 0.5f) {
					
					damperX = bounceScale;
					velocity.x = maxBounce * Math.signum(velocity.x) * (float) Math.random();
					collided = true;
				}

				velocity.set(velocity.x / 2, velocity.y, 0);
			}
			
			if (Math.signum(anchor.y - position.y) != Math.signum(anchor.y - y)) {

				if (Math.abs(anchor.x - position.x) < 0.5f) {
					
					damperY = bounceScale;
					velocity.y = maxBounce * Math.signum(velocity.y) * (float) Math.random();
					collided = true;
				}
				
				velocity.set(velocity.x, velocity.y / 2, 0);
			}
			
			// A z crossing resets the z damper and leaves at most 0.01 of z speed.
			if (Math.signum(anchor.z - position.z) != Math.signum(anchor.z - z)) {
				
				damperZ = 1;
				velocity.z = 0.1f * Math.signum(velocity.z) * (float) Math.random();
				velocity.set(velocity.x, velocity.y, velocity.z * 0.1f);
			}
		}
		
		updateWobble(timeStep);
		
		if (returning || settling) {
			
			updateAngle(timeStep);
			
			// Radius tracks alpha, so the feather shrinks as the fade runs; zero ends the bounce.
			radius = alpha;
			
			if (radius <= 0) {
				
				state = returning ? 2 : 0;
				returning = false;
				settling = false;
				alpha = 0;
			}
		}
	}
	
	/**
	 * Alpha stays 1 while angle advances at twice the vertical speed and radius follows
	 * 2|sin(angle)|. Rising at speed 1.5 ends past 4pi after about 4.2 time units; falling ends
	 * past -20pi.
	 */
	public void updateOscillation(float timeStep) {
		
		alpha = 1;

		float dy = velocity.y * timeStep;
		
		angle += velocity.y * timeStep * 2;

		radius = (float) Math.abs(Math.sin(angle)) * 2;

		if (angle > 4.0 * Math.PI || angle < -20.0 * Math.PI) {

			radius = 0;
			state = returning ? 2 : 0;
			
			// Only falling feathers, such as spent ones sent down by respawn, drain the meter,
			// 0.005 each.
			if (angle < 0) {

				friction = 0.995f;
				
				if (meter.getLevel() > 0) {

					meter.adjust(-0.005f);

					// Below zero, every bird gets the launch delay and state 0, bird 0 is marked
					// hit with a delay of 30, a loss is reported and the meter clamps to 0.
					if (meter.getLevel() < 0) {

						for (int i = 0; i < birds.length; i++) {
							birds[i].delay = Feather.launchDelay;
							birds[i].state = 0;
						}
						
						birds[0].delay += 5;
						birds[0].hit = true;
						
						game.setLost();
						meter.setLevel(0);
					}
				}
			}
		}

		position.x = baseX + (float) Math.cos(angle) * 0.15f;
		position.y += dy;

		updateWobble(timeStep);
	}

	/**
	 * Acts only while swinging is set: counts the delay down, then pulses radius between half of
	 * phaseMax and phaseMax.
	 */
	public void updatePhase(float timeStep) {
		
		if (!swinging)
			return;

		if (delay < 0) {

			radius += phaseDir * timeStep * phaseSpeed;

			if (radius > phaseMax) {

				phaseDir = -1;
				radius = phaseMax;
			}
			else if (radius < phaseMax * 0.5f) {

				phaseDir = 1;
				radius = phaseMax * 0.5f;
			}
		}
		else
			delay -= timeStep;
	}
	
	public void respawn(int index) {

		// Each call has a 0.5% chance to relaunch from a fresh jittered spot; otherwise the
		// feather keeps waiting.
		double roll = Math.random();

		if (roll > 0.995) {

			jitter();

			// Bird uses indices from 300 up for its burst, so only the rest start at depth 5.
			if (index < 300 && !spent)
				position.z = 5;

			velocity.set(0, 1, 1);
			
			baseX = position.x;
			angularSpeed = 2.0f / (float) Math.PI;
			
			alpha = 0;
			radius = 1.5f;
			wobble = 0;
			speed = 3;
			angle = 0;
			swingDir = 1;

			velocity.set((float) Math.random() - 0.5f, (float) Math.random() - 0.5f, 1);
			friction = 0.995f;
			
			// With a meter level of 0.8, about a fifth of feathers that are neither grounded nor
			// spent go to oscillation and the rest swing.
			if (grounded || spent || Math.random() > meter.getLevel()) {

				if (spent) {

					velocity.set(0, -1 - (float) Math.random(), 1);
					position.y = 5;
					radius = 4;
					
					spent = false;
					friction = 0;
				}
				else
					velocity.set(0, 1 + (float) Math.random(), 1);
				
				state = 6;
			}
			else
				state = 1;
			
			wobbling = false;
			active = true;
		}
	}

	/**
	 * Call configure first so the anchor, dampers and start velocity are ready for the bounce.
	 */
	public void finish() {
		
		returning = false;
		settling = false;
		bouncing = false;
		collided = false;
		
		state = 5;
	}

	public void launch() {
		
		returning = false;
		settling = false;
		bouncing = false;
		
		// From pi/2 at speed 2 pi, alpha falls from 1 to 0 in 0.25 time units.
		angularSpeed = (float) (Math.PI * 2);
		angle = (float) (Math.PI / 2);
		
		alpha = 1;
		radius = 2;
		state = 4;
	}

	public void release(float mod) {

		// Idle feathers go straight to phasing. Others set returning, which sends swing, bounce
		// and oscillation to state 2 when they finish.
		if (state == 0 || state == 3 || state == 2)
			state = 2;
		else {
			
			returning = true;
			// From pi/2 at 2/pi per unit, the fade to zero takes pi^2/4, about 2.5 time units.
			angularSpeed = (float) (2.0 / Math.PI);
			
			// Oscillation keeps its angle, which serves there as a sway phase.
			if (state != 6)
				angle = (float) (Math.PI / 2.0);

			alpha = 1;
		}

		settling = false;
		// mod becomes the wobble start threshold, giving a 1 - mod chance per idle wobble step.
		friction = mod;
	}

	public void configure(float startX, float jitter, float spread, float x, float y, float z, boolean looping, float speed) {

		anchor.set(x, y, z);
		
		this.looping = looping;
		this.collided = false;
		bouncing = false;

		initBounce(startX, jitter, spread, speed);
	}

	/**
	 * With Bird's size 5 and spread 10, maxBounce is 10 and bounceScale is 100.
	 */
	public void initBounce(float startX, float size, float spread, float speed) {
		
		offsetX = startX;

		maxBounce = size * 2;
		bounceScale = maxBounce * spread;
		
		damperX = 1;
		damperY = 1;

		randomizeVelocity(speed, 180);
	}
	
	/**
	 * Speed varies by up to 5%; theta is (r - 0.5) * spread / 180 turns, so spread 180 reaches
	 * half a turn either way, and phi spins the sideways part uniformly around the y axis.
	 */
	public void randomizeVelocity(float speed, float spread) {
		
		speed = speed + ((float) Math.random() - 0.5f) * speed * 0.1f;
		
		float x = (((float) Math.random() - 0.5f) * spread) / 180;
		float y;
		float z = (float) Math.random();
		
		double theta = x * (Math.PI * 2);
		float rv = speed * (float) Math.sin(theta);

		y = speed * (float) Math.cos(theta);
		x = rv;

		double phi = z * (Math.PI * 2);
		rv = x * (float) Math.sin(phi);
		z = x * (float) Math.cos(phi);
		x = rv;
		
		// Each component then points away from the origin on its axis, or gets a random sign at
		// zero; y keeps its sign unless spread is exactly 180.
		float xs = Math.signum(position.x);
		
		if (xs == 0) {
		
			if (Math.random() > 0.5)
				x = -x;
		}
		else
			x *= xs;
		
		float ys = spread != 180 ? 1 : Math.signum(position.y);
		
		if (ys == 0) {
		
			if (Math.random() > 0.5)
				y = -y;
		}
		else
			y *= ys;
		
		float zs = Math.signum(position.z);
		
		if (zs == 0) {
		
			if (Math.random() > 0.5)
				z = -z;
		}
		else
			z *= zs;
		
		velocity.set(x, y, z);
		// Acceleration opposes the start velocity at 0.4 of it, slowing the feather.
		acceleration.set(x * -0.4f, y * -0.4f, z * -0.4f);
	}
	
	/**
	 * Phase and motion fall through to an extra wobble step; the other states return directly, and
	 * only respawn uses index.
	 */
	public void update(float timeStep, int index) {
		
		switch (state) {
			
			case 1:
				updateSwing(timeStep);
				return;
				
			case 2:
				updatePhase(timeStep);
				break;
				
			case 3:
				return;
				
			case 4:
				updateMotion(timeStep);
				break;
				
			case 5:
				updateBounce(timeStep);
				return;
				
			case 6:
				updateOscillation(timeStep);
				return;
				
			default:
				respawn(index);
				return;
		}

		updateWobble(timeStep);
	}
}
