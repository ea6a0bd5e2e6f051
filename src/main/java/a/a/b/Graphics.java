package a.a.b;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Drawing on an Android Canvas with the calls of the game's original graphics: 0xRRGGBB colours,
 * anchors and the eight region transforms.
 */
public class Graphics {
	// per transform: rotation clockwise in degrees, applied after an optional mirror
	private static final int[] ROTATION = { 0, 180, 0, 180, 270, 90, 270, 90 };
	private static final boolean[] MIRROR = { false, true, true, false, true, false, false, true };
	private final Canvas canvas;
	private final Paint paint = new Paint();

	public Graphics(Canvas canvas) {
		this.canvas = canvas;
		paint.setColor(0xFF000000);
	}

	/**
	 * The colour that the display shows for an 0xRRGGBB colour: every colour shows as it is.
	 */
	public static int getDisplayColor(int color) {
		return color & 0xFFFFFF;
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public Paint getPaint() {
		return paint;
	}

	/**
	 * The top byte is ignored: the colour is opaque.
	 */
	public void setColor(int rgb) {
		paint.setColor(0xFF000000 | rgb);
	}

	public void fillRect(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	public void drawImage(Image image, int x, int y, int anchor) {
		drawRegion(image, 0, 0, image.getBitmap().getWidth(), image.getBitmap().getHeight(), 0, x, y, anchor);
	}

	/**
	 * Draws the width x height region at (srcX, srcY), mirrored and rotated by the transform, with
	 * its anchor point (1 centre, 8 right, 2 middle, 32 bottom; else left and top) at (x, y).
	 */
	public void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
		int rotation = ROTATION[transform & 7];
		int drawWidth = rotation % 180 == 0 ? width : height;
		int drawHeight = rotation % 180 == 0 ? height : width;
		if ((anchor & 1) != 0) {
			x -= drawWidth / 2;
		} else if ((anchor & 8) != 0) {
			x -= drawWidth;
		}
		if ((anchor & 2) != 0) {
			y -= drawHeight / 2;
		} else if ((anchor & 32) != 0) {
			y -= drawHeight;
		}
		Matrix matrix = new Matrix();
		matrix.setTranslate(-srcX, -srcY);
		if (MIRROR[transform & 7]) {
			matrix.postScale(-1, 1);
			matrix.postTranslate(width, 0);
		}
		matrix.postRotate(rotation);
		// bring the rotated region back to the positive quarter
		matrix.postTranslate(rotation == 90 || rotation == 180 ? drawWidth : 0, rotation >= 180 ? drawHeight : 0);
		matrix.postTranslate(x, y);
		canvas.save();
		canvas.clipRect(x, y, x + drawWidth, y + drawHeight);
		canvas.drawBitmap(image.getBitmap(), matrix, null);
		canvas.restore();
	}
}
