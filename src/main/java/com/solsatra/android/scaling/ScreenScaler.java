/*
 * Picks, from the target package's activities whose names carry a WxH resolution, the one that
 * best fits the display, then sets GameBase scaling, the resource prefix and an orientation extra,
 * and starts it. The constructor writes static fields that applyDisplay reads, so it must run
 * first. The candidate list is filled once and reused by later calls.
 */
package com.solsatra.android.scaling;

import com.solsatra.android.core.ResourceLoader;
import game.engine.render.GameBase;
import game.engine.render.Vector2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.view.Display;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ScreenScaler
{
	/**
	 * The largest gap between scaleX and scaleY that setTo leaves as a stretch; it is
	 * package-visible so ActivityCandidate can read it.
	 */
	static float scaleTolerance = 0.01F;
	private static String targetPackage;
	private static Activity activity;
	/**
	 * Percent bounds for upscale buckets, which ActivityCandidate divides by 100.
	 */
	public static float[] qualityScales = { 0.0F, 25.0F, 50.0F };

	public static boolean scalingEnabled = true;
	private static int displayWidth = 0;
	private static int displayHeight = 0;
	private static String gamePath = "";
	private static String gameResolution = "";
	private static int selectedIndex = 0;
	private static ArrayList<ActivityCandidate> candidates;
	private static String[] modelWhitelist = { "" };
	private static String[] resolutionWhitelist = { "" };

	static
	{
		candidates = new ArrayList<ActivityCandidate>();
	}

	public ScreenScaler(Activity hostActivity, float tolerance, String[] qualityLevels, String[] models, String[] resolutions, String packageName)
	{
		activity = hostActivity;
		scaleTolerance = tolerance;
		// Each quality level must parse as an integer, or parseInt throws. When scaling is off,
		// the single zero bound lets only candidates with scaleX of exactly 1.0 reach bucket 0.
		if (scalingEnabled)
		{
			qualityScales = new float[qualityLevels.length];
			for (int i = 0; i < qualityLevels.length; i++)
				qualityScales[i] = Integer.parseInt(qualityLevels[i]);
		} else {
			qualityScales = new float[1];
			scalingEnabled = false;
		}
		modelWhitelist = models;
		resolutionWhitelist = resolutions;
		targetPackage = packageName;
	}

	// Reads the width or the height from a "WxH" part of the activity name
	private static int parseDimension(String name, boolean wantWidth)
	{
		// Width and height are searched separately, so each comes from the first token that splits
		// on 'x' into two parts with a positive number at the wanted position. A token "800x480"
		// gives 800 or 480, and no match gives -1.
		String[] tokens = name.split("[^[0-9][x][0-9]]");
		for (int i = 0; i < tokens.length; i++)
		{
			String[] dimensions = tokens[i].split("x");
			if (dimensions.length == 2)
			{
				int j = wantWidth ? 0 : 1;
				try
				{
					int value = Integer.parseInt(dimensions[j]);
					if (value > 0)
						return value;
				} catch (Exception exception) {
				}
			}
		}
		return -1;
	}

	/**
	 * The activity name is cut from the ResolveInfo text, from the package name up to the next
	 * space, with slashes removed. Any exception ends the scan silently and keeps the candidates
	 * already added.
	 */
	private static void collectActivities(PackageManager packageManager) {
		try {
			if (candidates.size() <= 0) {
				ApplicationInfo appInfo = packageManager.getApplicationInfo(targetPackage, 0);
				Intent intent = new Intent();

				intent.setPackage(appInfo.packageName);
				List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
				Iterator<ResolveInfo> iterator = activities.iterator();
				while (iterator.hasNext()) {
					ResolveInfo resolveInfo = iterator.next();
					String info = resolveInfo.toString();
					int nameStart = info.indexOf(targetPackage);

					String activityName = null;
					if (nameStart > 0) {
						int nameEnd = info.indexOf(" ", nameStart);
						if (nameEnd <= 0) {
							nameEnd = info.length();
						}
						activityName = info.substring(nameStart, nameEnd).replace("/", "");
					}

					int width = parseDimension(activityName, true);
					int height = parseDimension(activityName, false);
					if ((width == -1) || (height == -1)) {
						continue;
					}
					candidates.add(new ActivityCandidate(activityName, width, height));
				}
			}
		} catch (Exception exception) {
		}
	}
	/**
	 * The optimize flag is only ever set to true here, when the resolution in either orientation,
	 * the device model or the SDK level is listed.
	 */
	public static void applyDisplay(PackageManager packageManager, Display display) {
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();
		if (matchesAny(displayWidth + "x" + displayHeight, resolutionWhitelist)) {
			Vector2.optimizeForDevice = true;
		}
		if (matchesAny(displayHeight + "x" + displayWidth, resolutionWhitelist)) {
			Vector2.optimizeForDevice = true;
		}
		if (matchesAny(Build.MODEL, modelWhitelist)) {
			Vector2.optimizeForDevice = true;
		}
		// The comma-separated list is compared with SDK_INT written as decimal text.
		String[] firmwareVersions = "${env.FIRMWARE_OPTIMIZE}".split(",");
		if (matchesAny(Build.VERSION.SDK_INT + "", firmwareVersions)) {
			Vector2.optimizeForDevice = true;
		}
		collectActivities(packageManager);
		selectedIndex = selectBestActivity(displayWidth, displayHeight);
		// An index of -1 means nothing fits, so no scaling is set and no activity is started.
		if (selectedIndex != -1) {
			ActivityCandidate candidate = candidates.get(selectedIndex);
			if (activity != null) {
				gameResolution = candidate.width + "x" + candidate.height;
				// The resource prefix becomes the chosen resolution as a folder, for example
				// "800x480/".
				ResourceLoader.resourcePrefix = gameResolution + "/";
				if (gamePath.length() > 0) {
					gamePath = gamePath + "/";
				}
				if (scalingEnabled) {
					GameBase.setScale(candidate.scaleX, candidate.scaleY);
				}
				// The flag is set only when both scales differ from 1, so scales of 1.0 and 1.2
				// leave it unset.
				if ((candidate.scaleX != 1.0F) && (candidate.scaleY != 1.0F)) {
					GameBase.setScaled(true);
				}
				if (scalingEnabled) {
					GameBase.setViewport(candidate.translateX, candidate.translateY, candidate.width, candidate.height);
				}
				Intent launchIntent = new Intent();
				launchIntent.setClassName(activity.getPackageName(), candidate.activityName);
				// The extra is 0 for a landscape activity and 1 otherwise, including square ones.
				if (candidate.width > candidate.height)
					launchIntent.putExtra("SCREEN_ORIENTATION", 0);
				else {
					launchIntent.putExtra("SCREEN_ORIENTATION", 1);
				}
				activity.startActivity(launchIntent);
			}
		}
	}

	/**
	 * First tries fitting every candidate with scaling and, if none is found, retries at scale 1.
	 * The values left by the last setTo pass are the ones applyDisplay reads.
	 */
	private static int selectBestActivity(int screenWidth, int screenHeight) {
		for (int i = 0; i < candidates.size(); i++) {
			candidates.get(i).setTo(screenWidth, screenHeight, true);
		}

		int j = findQualityMatch(screenWidth, screenHeight);

		if (j < 0) {
			for (int i1 = 0; i1 < candidates.size(); i1++) {
				candidates.get(i1).setTo(screenWidth, screenHeight, false);
			}

			j = findQualityMatch(screenWidth, screenHeight);

			if (j < 0)
				j = -1;
		}
		return j;
	}

	/**
	 * The first pass runs only with scaling on and a display narrower than 1000. It keeps the
	 * exactly filling candidate, with zero offsets, that has the smallest scaleX, and the first
	 * one wins ties. On 800x480, a 400x240 candidate at scale 2 loses to an 800x480 one at scale
	 * 1.
	 */
	private static int findQualityMatch(int screenWidth, int screenHeight) {
		float f = 1000.0F;
		int i = -1;

		for (int j = 0; (j < candidates.size()) && (scalingEnabled) && (screenWidth < 1000); j++) {
			if ((screenWidth >= candidates.get(j).width) && (candidates.get(j).translateX == 0) && (candidates.get(j).translateY == 0) && (candidates.get(j).scaleX < f)) {
				f = candidates.get(j).scaleX;
				i = j;
			}
		}

		if (i < 0) {
			// Falls back to the lowest quality bucket holding any candidate, and within it takes
			// the least unused area; a 480x320 candidate at 1.5 covers 720x480 and leaves 38400
			// pixels.
			for (int quality = 0; quality < qualityScales.length; quality++) {
				int leftover = screenWidth * screenHeight;
				i = -1;

				// Keep the candidate of this quality that leaves the least unused screen area
				for (int l = 0; l < candidates.size(); l++) {
					// A candidate is skipped if it is in another bucket or if one already kept
					// leaves no more area, so earlier candidates win ties.
					if ((quality != candidates.get(l).qualityIndex()) || (i != -1) && (leftover <= screenWidth * screenHeight - (int)(candidates.get(l).scaleY * (candidates.get(l).width * candidates.get(l).scaleX * candidates.get(l).height)))) continue;
					leftover = screenWidth * screenHeight - (int)(candidates.get(l).scaleY * (candidates.get(l).width * candidates.get(l).scaleX * candidates.get(l).height));
					i = l;
				}

				if (i >= 0) {
					return i;
				}

			}

			return -1;
		}

		return i;
	}

	/**
	 * Matching is exact and case-sensitive, so the default whitelist of one empty string matches
	 * only an empty value.
	 */
	private static boolean matchesAny(String value, String[] values) {
		boolean found = false;
		for (int i = 0; i < values.length; i++) {
			if (value.compareTo(values[i]) == 0) {
				found = true;
				break;
			}
		}
		return found;
	}
}
