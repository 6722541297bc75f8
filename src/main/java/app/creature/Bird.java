package app.creature;

import physics.Spring;

public class Bird extends JitterBody {

	// Outline as x, y pairs on a 512 x 512 grid; each pair places one feather when the bird bursts
	public static final float[] points =
		    new float[]{
                    269f, 458f, 281f, 436f, 296f, 419f, 316f, 402f,
                    333f, 387f, 354f, 373f, 374f, 361f, 393f, 348f,
                    414f, 335f, 433f, 321f, 452f, 305f, 467f, 287f,
                    477f, 267f, 487f, 243f, 488f, 221f, 488f, 198f,
                    480f, 172f, 476f, 159f, 462f, 141f, 446f, 123f,
                    428f, 104f, 409f,  92f, 386f,  82f, 365f,  82f,
                    339f,  83f, 317f,  94f, 297f, 105f, 259f, 481f,
                    250f, 469f, 237f, 451f, 221f, 433f, 205f, 416f,
                    186f, 399f, 170f, 384f, 151f, 365f, 135f, 351f,
                    118f, 330f, 104f, 312f,  90f, 293f,  77f, 271f,
                     68f, 249f,  62f, 226f,  61f, 201f,  64f, 179f,
                     72f, 157f,  85f, 135f, 102f, 116f, 118f, 100f,
                    135f,  84f, 156f,  72f, 178f,  64f, 202f,  64f,
                    225f,  70f, 247f,  82f, 264f,  96f, 280f, 116f};

	public static float photoChance = 0.5f;
	
	/**
	 * Must hold at least 356 entries, because a burst writes one feather per outline pair (56
	 * pairs) into indices 300 to 355.
	 */
	public Feather[] feathers;
	public Creature scene;
	public TouchHandler game;
	Particle particle;
	public int facing;

	public float baseFlapSpeed;
	public float flapSpeed;

	public float drift;
	public float scale;
	public boolean hit;
	public boolean triggered = false;

	public Sensor sensor;

	public Bird(Spring spring, float size, Particle particle) {
		super(0, -25, 0, spring);
		setJitterRange(3);
		setOffset(0, 0, 0);
		
		this.particle = particle;
		acceleration.set(0, -1.4f, 0);
		
		baseFlapSpeed = 10;
		acceleration.set(0, -4.6f, 0);
		
		// Flap speed falls in [baseFlapSpeed, baseFlapSpeed * 4/3), which is 10 to about 13.3 with
		// the default base speed.
		flapSpeed = baseFlapSpeed + (baseFlapSpeed / 3) * (float) Math.random();
		velocity.set(0, flapSpeed, 0);

		alpha = 1;
		radius = 1;
		scale = 1;
		drift = (float) Math.random() - 0.5f;
		
		delay = -1;
		hit = false;
		active = false;
		state = 0;
	}

	public void updateFade(float timeStep) {

		// Drops by 20 per time unit, so the fade ends 0.05 time units after the burst.
		alpha -= timeStep * 20f;
		
		if (alpha < 0) {

			alpha = 1;
			hit = false;
			state = 3;
			active = false;
			scene.prepare();
		}
	}
	
	public void updateFall(float timeStep) {
		
		velocity.y += acceleration.y * timeStep;
		
		// A flap: once upward speed runs out it snaps back to flapSpeed, and the particle spawns at
		// the bird.
		if (velocity.y < 0) {
			
			velocity.y = flapSpeed;
			particle.spawnAt(position);
		}
		
		float dy = velocity.y * timeStep;
		float dx = drift * dy;
		
		position.y += dy;
		position.x += dx;
		
		if (position.y > 25) {

			if (hit == false) {
				
				active = false;
				state = 0;
			}
			
			position.y = -25;
			position.x = 0;
			
			if (Math.random() < photoChance)
				facing = 1;
			else
				facing = 0;
			
			return;
		}
		
		// Goes from 0.3 at zero speed to 1.0 right after a flap; at half speed it is 0.65.
		scale = 0.3f + (0.7f * (velocity.y / flapSpeed));

		boolean flapZone = hit && delay < 0;
		boolean boosted = triggered;
		
		if (flapZone || boosted) {
		
			boolean inside = false;
			// Exact comparison, so it holds only in the step right after a flap resets the
			// velocity.
			boolean tucked = velocity.y == flapSpeed;
			
			inside = position.x == 0 && position.y > -5 && position.y < 10;
			
			if ((inside && tucked) || delay < -5 || boosted) {
				
				particle.velocity.y = 8;
				triggered = false;
				
				for (int j = 0; j < points.length / 2; j++) {
					
					// Maps the grid to [-0.5, 0.5] with y flipped; the first pair (269, 458) gives
					// about (0.025, -0.395).
					float cx = (points[j * 2] / 512) - 0.5f;
					float cy = 0.5f - (points[j * 2 + 1] / 512);
					
					Feather feather = feathers[300 + j];
					feather.friction = 0.99f;
					feather.alpha = 1;
					feather.radius = 4f;
					feather.angle = 0;
					
					feather.configure((float) Math.random() * 4, 5, 10, 0, -4, 0, false, 0);
					feather.velocity.set(cx * 20, cy * 20, 0);
					feather.acceleration.set(cx * -12, cy * -12, 0);
					feather.active = true;
					feather.position.set(position.x + cx * 2, position.y + cy * 2, position.z);
					
					feather.finish();
				}
				
				state = 2;
				game.setWon();
				
				return;
			}
		}
		
		if (velocity.y < flapSpeed)
			radius = 1 - ((1 - (velocity.y / flapSpeed)) * 0.65f);
		else
			radius = 1;
	}

	public void chooseAction() {
	
		double roll = Math.random();

		// Starts a fall on a 0.5% roll while delay is positive or the sensor is active, or always
		// once a hit bird's delay has run out with the sensor off.
		if ((roll > 0.995 && (delay > 0 || sensor.isActive())) ||
			(delay < 0 && hit && !sensor.isActive())) {
			
			state = 1;
			active = true;
			position.z = 0 - ((float) Math.random() * 3.0f);
			position.y = -25;
			position.x = 0;
			radius = 1;
			
			// The forced path uses the base flap speed and zero drift, so x stays exactly 0 and the
			// exact inside and tucked tests in updateFall can pass.
			if (!sensor.isActive() && hit && delay < 0) {
				
				position.x = 0;
				position.y = -25;
				position.z = 0;
				
				flapSpeed = baseFlapSpeed;
				velocity.set(0, flapSpeed, 0);

				drift = 0;
				
				for (int j = 0; j < points.length / 2; j++) {
				
					Feather feather = feathers[300 + j];
				}
			}
			else {
				
				flapSpeed = baseFlapSpeed + (baseFlapSpeed / 3) * (float) Math.random();
				velocity.set(0, flapSpeed, 0);
			}
			
			active = true;
			
			if (Math.random() < photoChance)
				facing = 1;
			else
				facing = 0;
		}
		else {
			
			active = false;

			if (delay < 0 && (!sensor.isActive() || sensor.getCount() != 0))
				state = 3;
		}
	}

	public void update(float timeStep) {
		
		if (delay > 0)
			delay -= timeStep;
			
		switch (state) {
			
			case 1:
				updateFall(timeStep);
				return;
				
			case 2:
				updateFade(timeStep);
				return;
				
			case 3:
				return;
		}
		
		chooseAction();
	}
}
