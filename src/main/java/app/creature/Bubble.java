package app.creature;

import physics.Spring;

/**
 * A deep heart of the background swarm. Once the round is won, a hidden one appears now and then
 * at a random place below the scene and rises behind it, fading in and out, until it passes the
 * top and hides again.
 */
public class Bubble extends JitterBody {

	public boolean visible;
	TouchHandler game;

	public Bubble(Spring spring, float size, TouchHandler game) {
		super(0, 0, 0, spring);
		this.game = game;
		setJitterRange(12);
		setOffset(0, 0, -12);
		visible = false;
		alpha = 0;
	}

	public void update(float timeStep) {

		if (!visible) {

			// About one in 200 steps, so the swarm fills gradually.
			if (game.isWon() && Math.random() > 0.995) {

				jitter();
				position.y = -12;
				velocity.set(0, 1 + (float) Math.random(), 0);
				visible = true;
			}
			return;
		}

		position.add(velocity.x * timeStep, velocity.y * timeStep, velocity.z * timeStep);

		// 0 at the bottom, 1 at the middle and 0 again at the top, where it hides.
		alpha = (float) Math.sin((position.y + 12) / 24 * Math.PI);

		if (position.y > 12) {

			alpha = 0;
			visible = false;
		}
	}
}
