/*
 * Opens the files the engine asks for from the app's bundled assets, passing each name straight to
 * the AssetManager, whose IOException reaches the caller.
 */
package platform;

import java.io.IOException;
import java.io.InputStream;

import android.content.res.AssetManager;

import engine.AssetSource;

/** AssetSource over the app's bundled assets. */
public class AppContext implements AssetSource {
	public AssetManager assets;

	public AppContext(AssetManager assets) {
		this.assets = assets;
	}

	@Override
	public InputStream open(String name) throws IOException {
		return assets.open(name);
	}
}
