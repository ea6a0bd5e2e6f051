package a.a.b;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A mutable or RGB-made image over an Android Bitmap.
 */
public class Image {
	private final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * A new mutable image, all transparent.
	 */
	public static Image createImage(int width, int height) {
		return new Image(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	/**
	 * Pixels are 0xAARRGGBB, a row of width pixels after another. Without processAlpha every
	 * pixel is opaque.
	 */
	public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = processAlpha ? rgb[i] : rgb[i] | 0xFF000000;
		}
		return new Image(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
	}

	public Graphics getGraphics() {
		return new Graphics(new Canvas(bitmap));
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
