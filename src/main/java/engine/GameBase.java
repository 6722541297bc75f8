package engine;

import platform.GlContext;

/** A scene the hosts drive: update and draw once a frame, reload and resize on surface changes. */
public abstract class GameBase {
	/** The host the game was built for; null when it was built from a GlContext. */
	protected final DreamHost host;

	public GameBase(GlContext context) {
		// The subclass keeps the GlContext itself; this form has no host.
		this.host = null;
	}

	public GameBase(DreamHost host) {
		this.host = host;
	}

	public abstract void update(float deltaTime);

	public abstract void draw(float deltaTime, float progress);

	/** Re-creates GL resources after the GL context was lost. */
	public abstract void reload();

	/** The surface size changed; the GlContext already holds the new size. */
	public abstract void onSurfaceChanged();
}
