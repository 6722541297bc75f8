package app.creature;

import entity.Entity;

/**
 * Runs the middle of the show for Creature. While no chain is running it sets the chains' spin,
 * the reverse of their own when reverseArrow is on. Once Creature plays it, each update lets go of
 * one more feather of its group (the cluster the burst left), count of them so far. stop clears
 * the chains and starts the countdown.
 */
public class Lever extends Entity {

	Feather[] group;
	int start, size;

	public HeartChain[] chains;
	public Countdown countdown;
	public boolean reverseArrow = false;
	public int count;

	boolean playing;
	/** whether the chains now spin against their own direction */
	boolean reversed;

	public Lever(float x, float y, float z, Feather[] group, int start, int size) {
		super(x, y, z, 1);
		this.group = group;
		this.start = start;
		this.size = size;
		count = 0;
		playing = false;
		reversed = false;
	}

	/**
	 * Creature calls this every step while its animation runs, so repeated calls change nothing.
	 */
	public void play() {
		playing = true;
	}

	public void update(float timeStep) {

		// A spin is changed only between runs, so no spiral turns back halfway.
		if (reversed != reverseArrow && !chainsRunning()) {

			for (int i = 0; i < chains.length; i++)
				chains[i].spin = -chains[i].spin;

			reversed = reverseArrow;
		}

		if (playing && count < size) {

			group[start + count].release(0.9f);
			count++;
		}
	}

	boolean chainsRunning() {

		for (int i = 0; i < chains.length; i++)
			if (chains[i].state == 2)
				return true;

		return false;
	}

	public void stop() {

		playing = false;

		// State 1 makes each chain release and hide its particles on its next dispatch, before
		// the countdown lays its text over the same slots.
		for (int i = 0; i < chains.length; i++)
			chains[i].state = 1;

		countdown.reset();
	}
}
