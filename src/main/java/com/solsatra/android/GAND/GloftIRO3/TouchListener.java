package com.solsatra.android.GAND.GloftIRO3;

import android.view.MotionEvent;
import android.view.View;

/**
 * The close button's listener: lifting the finger from it closes the screen.
 */
final class TouchListener implements View.OnTouchListener {
	private final IGPFreemiumActivity activity;

	TouchListener(IGPFreemiumActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			activity.closeActivity();
		}
		return false;
	}
}
