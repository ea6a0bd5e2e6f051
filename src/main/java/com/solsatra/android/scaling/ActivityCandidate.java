/*
 * Describes one launchable activity by its name and native resolution, plus a scale and centring
 * offset that setTo fills in for a given display. ScreenScaler builds these, calls setTo on each,
 * and then ranks them with qualityIndex against its qualityScales bounds.
 */
package com.solsatra.android.scaling;

public class ActivityCandidate
{
	public String activityName;
	public int width;
	public int height;
	public float scaleX;
	public float scaleY;
	public int translateX;
	public int translateY;

	public ActivityCandidate()
	{
		scaleX = 0.0F;
		scaleY = 0.0F;
		translateX = 0;
		translateY = 0;
	}

	public ActivityCandidate(String activityName, int width, int height)
	{
		scaleX = 0.0F;
		scaleY = 0.0F;
		translateX = 0;
		translateY = 0;
		this.activityName = activityName;
		this.width = width;
		this.height = height;
	}

	/**
	 * Buckets how far the activity is upscaled: f is scaleX - 1, or 100 when scaleX is below 1,
	 * and index j is chosen when f lies between qualityScales[j-1]/100 (0 for j = 0) and
	 * qualityScales[j]/100. With {0, 25, 50}, a scaleX of 1.0 gives 0, 1.2 gives 1, and 1.6 or 0.8
	 * gives 3.
	 */
	public final int qualityIndex()
	{
		int i = 0;

		float f = scaleX;
		if (scaleX >= 1.0F)
			f = scaleX - 1.0F;
		else if (scaleX < 1.0F) {
			f = 100.0F;
		}

		int j;
		for (j = 0; j < ScreenScaler.qualityScales.length; j++) {
			float lowerBound = 0.0F;
			if (j != 0)
				lowerBound = ScreenScaler.qualityScales[(j - 1)] / 100.0F;
			if ((f < lowerBound) || (f > ScreenScaler.qualityScales[j] / 100.0F))
				continue;
			i = j;
			break;
		}

		// The loop found no bucket, so the index equals the array length, which findQualityMatch
		// never reaches because its quality loop stops one below that.
		if (j == ScreenScaler.qualityScales.length) {
			i = ScreenScaler.qualityScales.length;
		}

		return i;
	}

	public final void setTo(int screenWidth, int screenHeight, boolean scaleToFit) {
		// Turn the screen sides to match this activity's orientation
		if (((screenWidth <= screenHeight) || (width <= height)) && ((screenWidth >= screenHeight) || (width >= height))) {
			int i = screenWidth;
			screenWidth = screenHeight;
			screenHeight = i;
		}
		// An activity larger than the screen keeps its earlier scale and offset, which are zero
		// for a new candidate.
		if ((width > screenWidth) || (height > screenHeight)) {
			return;
		}
		if (scaleToFit) {
			scaleX = ((float) screenWidth / width);
			scaleY = ((float) screenHeight / height);
		} else {
			scaleX = 1.0F;
			scaleY = 1.0F;
		}

		// Scales that differ by more than the tolerance both take the smaller value to keep the
		// aspect ratio. A 480x320 activity on 800x480 gets 1.667 and 1.5, so both become 1.5.
		if (Math.abs(scaleX - scaleY) > ScreenScaler.scaleTolerance) {
			if (scaleX > scaleY) {
				scaleX = scaleY;
			} else if (scaleX < scaleY) {
				scaleY = scaleX;
			}
		}
		// Offsets are in unscaled activity units and centre the area; for the 480x320 case,
		// (800/1.5 - 480)/2 truncates to 26 and the vertical offset is 0.
		translateX = ((int)((screenWidth / scaleX - width) / 2.0F));
		translateY = ((int)((screenHeight / scaleY - height) / 2.0F));
	}
}
