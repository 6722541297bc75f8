package app.creature;

/**
 * The round's outcome: Bird sets it won when it bursts, Feather sets it lost when the meter runs
 * empty. Setting one clears the other.
 */
public interface TouchHandler {

	public boolean isWon();
	public boolean isLost();
	public void setWon();
	public void setLost();
}
