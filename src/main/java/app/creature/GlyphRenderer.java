package app.creature;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Lays text out in feathers, one feather per dot of a glyph, from the dot font in the asset
 * glyphs.txt. A glyph is 0.2 units per dot column wide and stands 1.4 units high on its baseline
 * at scale 1. getWidth picks the glyph that the next emit lays out.
 */
public class GlyphRenderer {

	static final String FILE = "glyphs.txt";
	static final int ROWS = 8;
	/** rows above the baseline */
	static final int HEIGHT = 7;
	static final float DOT = 0.2f;

	/** x, y pairs of each glyph's dots, from its lower left corner at scale 1 */
	final HashMap<String, float[]> dots = new HashMap<String, float[]>();
	final HashMap<String, Float> widths = new HashMap<String, Float>();
	final Feather[] feathers;

	float scale = 1;
	float[] current;

	public GlyphRenderer(AssetManager assets, Feather[] feathers) {
		this.feathers = feathers;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(assets.open(FILE), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.length() != 1) {
					continue;
				}
				String[] rows = new String[ROWS];
				int count = 0;
				for (int r = 0; r < ROWS; r++) {
					rows[r] = in.readLine();
					for (int c = 0; c < rows[r].length(); c++) {
						if (rows[r].charAt(c) == '#') {
							count++;
						}
					}
				}
				float[] points = new float[count * 2];
				int p = 0;
				for (int r = 0; r < ROWS; r++) {
					for (int c = 0; c < rows[r].length(); c++) {
						if (rows[r].charAt(c) == '#') {
							points[p++] = c * DOT;
							points[p++] = (HEIGHT - 1 - r) * DOT;
						}
					}
				}
				dots.put(line, points);
				widths.put(line, rows[0].length() * DOT);
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException("cannot read " + FILE, e);
		}
	}

	/**
	 * Width of the glyph at scale 1, 0 for a character the font lacks. The glyph becomes the one
	 * emit lays out.
	 */
	public float getWidth(String glyph) {
		current = dots.get(glyph);
		Float width = widths.get(glyph);
		return width == null ? 0 : width;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	/**
	 * Sends one feather from index on to each dot of the current glyph, with its lower left corner
	 * at (x, y, z): the feather flies there, locks on when it arrives and then pulses. Returns how
	 * many feathers it used; it stops at the end of the array.
	 */
	public int emit(float x, float y, float z, int index) {
		if (current == null) {
			return 0;
		}
		int used = 0;
		for (int p = 0; p < current.length && index + used < feathers.length; p += 2) {
			Feather feather = feathers[index + used];
			feather.configure(0, 1, 1, x + current[p] * scale, y + current[p + 1] * scale, z, true, 0);
			feather.alpha = 1;
			// Once locked on, the dot pulses between half this size and this size.
			feather.phaseMax = scale;
			feather.radius = scale;
			feather.finish();
			used++;
		}
		return used;
	}
}
