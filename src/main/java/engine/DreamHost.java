package engine;

/** What hosts a game without a wallpaper service: the dream and the activity. */
public interface DreamHost {
	AssetSource getAssetSource();

	/** Builds the game; called on the GL thread once the first surface exists. */
	GameBase createGame();
}
