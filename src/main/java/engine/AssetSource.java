package engine;

import java.io.IOException;
import java.io.InputStream;

/** Where the engine reads its files (textures, glyph data) from. */
public interface AssetSource {
	InputStream open(String name) throws IOException;
}
