/*
 * Active flag and count that birds check before starting a fall.
 */
package app.creature;

public interface Sensor {

	public boolean isActive();
	public int getCount();
}
