package game.engine.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The game view's base. The game paints a frame of the viewport's size, which is drawn at the
 * viewport's offset, scaled by the scale that ScreenScaler set; touches are mapped back into the
 * frame's coordinates.
 */
public abstract class GameBase extends View {
	private static float scaleX = 1.0F;
	private static float scaleY = 1.0F;
	private static boolean scaled = false;
	private static int viewportX = 0;
	private static int viewportY = 0;
	private static int viewportWidth = 0;
	private static int viewportHeight = 0;
	private static final Paint filterPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap frame;

	public static void setScale(float x, float y) {
		scaleX = x;
		scaleY = y;
	}

	/**
	 * A scaled frame is drawn with bitmap filtering.
	 */
	public static void setScaled(boolean isScaled) {
		scaled = isScaled;
	}

	/**
	 * Offsets are in frame units, before the scale, as ActivityCandidate gives them.
	 */
	public static void setViewport(int x, int y, int width, int height) {
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
	}

	protected GameBase(Context context) {
		super(context);
	}

	protected abstract void paint(Canvas canvas);

	protected abstract void pointerPressed(int x, int y);

	protected abstract void pointerReleased(int x, int y);

	protected abstract void pointerDragged(int x, int y);

	@Override
	protected void onDraw(Canvas canvas) {
		if (frame == null) {
			frame = Bitmap.createBitmap(viewportWidth, viewportHeight, Bitmap.Config.ARGB_8888);
		}
		paint(new Canvas(frame));
		canvas.save();
		canvas.scale(scaleX, scaleY);
		canvas.drawBitmap(frame, viewportX, viewportY, scaled ? filterPaint : null);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) (event.getX() / scaleX) - viewportX;
		int y = (int) (event.getY() / scaleY) - viewportY;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pointerPressed(x, y);
				break;
			case MotionEvent.ACTION_UP:
				pointerReleased(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				pointerDragged(x, y);
				break;
			default:
				break;
		}
		return true;
	}
}
