/*
 * Level that feathers read for respawn odds and drain when falling.
 */
package app.creature;

public interface Meter {
	
	public void setLevel(float level);
	public float getLevel();
	public void adjust(float amount);

}
