package graphics;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import engine.AssetSource;
import platform.BaseActivity;
import platform.GlContext;

/**
 * A GL texture from an asset file or a bitmap. A file is read again on reload; a bitmap is kept in
 * {@link #bitmap} for reloads (its owner may recycle it after release). mipmapped turns on
 * generated mipmaps.
 */
public class Texture {
	final GlContext glContext;
	final AssetSource source;
	final String file;
	final boolean mipmapped;
	public Bitmap bitmap;
	/** size in pixels */
	public int width;
	public int height;
	int id;

	public Texture(BaseActivity host, String file, boolean mipmapped) {
		this(host.getGlContext(), host.getAssetSource(), file, mipmapped);
	}

	public Texture(GlContext glContext, AssetSource source, String file, boolean mipmapped) {
		this.glContext = glContext;
		this.source = source;
		this.file = file;
		this.mipmapped = mipmapped;
		reload();
	}

	public Texture(BaseActivity host, Bitmap bitmap, boolean mipmapped) {
		this(host.getGlContext(), host.getAssetSource(), bitmap, mipmapped);
	}

	public Texture(GlContext glContext, AssetSource source, Bitmap bitmap, boolean mipmapped) {
		this.glContext = glContext;
		this.source = source;
		this.file = null;
		this.mipmapped = mipmapped;
		this.bitmap = bitmap;
		reload();
	}

	/** Uploads the image into a new GL texture; after a context loss the old name is gone. */
	public void reload() {
		Bitmap image = bitmap;
		if (file != null) {
			try {
				InputStream in = source.open(file);
				image = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				throw new RuntimeException("cannot read texture " + file, e);
			}
			if (image == null) {
				throw new RuntimeException("cannot decode texture " + file);
			}
		}
		width = image.getWidth();
		height = image.getHeight();

		GL10 gl = glContext.getGl();
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		id = ids[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, mipmapped ? GL10.GL_LINEAR_MIPMAP_NEAREST : GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		if (mipmapped) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL10.GL_TRUE);
		}
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);

		// A decoded file is uploaded and dropped; the next reload reads the file again.
		if (image != bitmap) {
			image.recycle();
		}
	}

	public void bind() {
		glContext.getGl().glBindTexture(GL10.GL_TEXTURE_2D, id);
	}

	/** Frees the GL texture. */
	public void release() {
		glContext.getGl().glDeleteTextures(1, new int[] { id }, 0);
		id = 0;
	}
}
