package lifecycle;

/** Visibility and surface callbacks a scene receives from its renderer. */
public interface Lifecycle {
	void onStart();

	void onStop();

	void onSurfaceLost();

	void onSurfaceGained();
}
