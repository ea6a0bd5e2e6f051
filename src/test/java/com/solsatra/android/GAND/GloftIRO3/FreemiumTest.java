/*
 * Drives IGPFreemiumActivity on an 800x480 landscape display. The tests check the encrypted link
 * it loads and the size and background of its window. They also check how the close button, the
 * back key, page progress, load errors and special URLs either close it or send the user
 * elsewhere. Each activity is opened through open, which first starts LauncherActivity so that the
 * application context is set; only the last test starts the activity without one. The web view is
 * read through the activity's static webView field, and its Robolectric shadow hands back the
 * clients the activity installed, so the tests call their callbacks directly.
 */
package com.solsatra.android.GAND.GloftIRO3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.solsatra.android.GAND.GloftIRO3.crypto.QueryEncryptor;
import com.solsatra.android.core.ResourceLoader;
import com.solsatra.android.util.AndroidUtils;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FreemiumTest {
	private static final String PAGE = "http://ads.example/redir/freemium/hdfreemium.php";

	private static IGPFreemiumActivity open(int language, boolean portrait) {
		// The launcher's setup sets ResourceLoader's application context, which the activity
		// needs; without it the activity finishes at once, as the last test shows.
		Robolectric.buildActivity(LauncherActivity.class).setup();
		Intent intent = new Intent().putExtra("language", language).putExtra("isPortrait", portrait).putExtra("gamecode", "ABCD");
		return Robolectric.buildActivity(IGPFreemiumActivity.class, intent).setup().get();
	}

	private static String link(String lang) {
		// Rebuilds the query the activity is expected to make, field for field and in the same
		// order, because the test compares the whole URL. The country comes from the default
		// locale and udid from ANDROID_ID.
		String query = "from=ABCD&country=" + Locale.getDefault().getCountry() + "&lg=" + lang + "&udid=" + AndroidUtils.getDeviceId() + "&ver=0.0.2&d="
				+ Build.MANUFACTURER + "_" + Build.MODEL + "&f=" + Build.VERSION.RELEASE + "&game_ver=0.0.2&os=android&igp_rev=1002";
		// Spaces, such as those in a model name, are dropped before encrypting. The ciphertext
		// then goes into data, and enc=1 marks it.
		return PAGE + "?data=" + QueryEncryptor.encrypt(query.replace(" ", "")) + "&enc=1";
	}

	private static RelativeLayout.LayoutParams window() {
		// The web view's parent is the window, so its layout params give the window's size and
		// centring rule.
		return (RelativeLayout.LayoutParams) ((View) IGPFreemiumActivity.webView.getParent()).getLayoutParams();
	}

	@Test
	public void opensTheEncryptedLinkInACentredWindowThatTheCloseButtonCloses() {
		IGPFreemiumActivity activity = open(2, false);
		String url = shadowOf(IGPFreemiumActivity.webView).getLastLoadedUrl();
		// Language 2 selects FR for the lg field.
		assertEquals(link("FR"), url);
		// The data value holds only URL-safe Base64 characters, with no + or / and no = padding,
		// so it stands in the URL without escaping.
		assertTrue(url.substring(url.indexOf("data=") + 5, url.indexOf("&enc")).matches("[A-Za-z0-9_-]+"));
		// On the 800x480 display the landscape window is 693 by 454.
		assertEquals(693, window().width);
		assertEquals(454, window().height);
		assertEquals(RelativeLayout.TRUE, window().getRules()[RelativeLayout.CENTER_IN_PARENT]);
		// 9876 is the id the activity gives its close button, whose TouchListener acts only on
		// ACTION_UP.
		View close = activity.findViewById(9876);
		long now = SystemClock.uptimeMillis();
		// Pressing down alone leaves the activity open; lifting the finger then finishes it.
		close.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertFalse(activity.isFinishing());
		close.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void languageTenIsRussianAnUnknownOneIsEnglishAndPortraitUsesThePortraitWindow() {
		open(10, false);
		assertEquals(link("RU"), shadowOf(IGPFreemiumActivity.webView).getLastLoadedUrl());
		// Language 42 maps to no code, so EN is used.
		open(42, false);
		assertEquals(link("EN"), shadowOf(IGPFreemiumActivity.webView).getLastLoadedUrl());
		open(2, true);
		View window = (View) IGPFreemiumActivity.webView.getParent();
		// Portrait with language 2 takes the French portrait background, and the window becomes
		// taller than it is wide.
		assertEquals(R.drawable.window_portrait_fr, shadowOf(window.getBackground()).getCreatedFromResId());
		assertTrue(window().height > window().width);
	}

	@Test
	public void backGoesBackThroughThePageHistoryThenCloses() {
		IGPFreemiumActivity activity = open(0, false);
		WebView web = IGPFreemiumActivity.webView;
		ShadowWebView page = shadowOf(web);
		// Puts two pages in history. Reporting b as visited makes it the current page, so back has
		// somewhere to go.
		page.pushEntryToHistory("http://ads.example/a");
		page.pushEntryToHistory("http://ads.example/b");
		page.getWebViewClient().doUpdateVisitedHistory(web, "http://ads.example/b", false);
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// One back press calls goBack once instead of finishing.
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(activity.isFinishing());
		// Once a, the first entry, is current, back finishes the activity.
		page.getWebViewClient().doUpdateVisitedHistory(web, "http://ads.example/a", false);
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageShowsLoadingTextThenTheErrorWhoseOkCloses() {
		IGPFreemiumActivity activity = open(1, false);
		WebView web = IGPFreemiumActivity.webView;
		// Progress 10 of 100 opens the loading dialog; language 1 picks the German strings.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 10);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals(activity.getString(R.string.IGP_LOADING_DE), shadowOf((android.app.ProgressDialog) loading).getMessage().toString());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		// Reaching 100 dismisses it.
		assertFalse(loading.isShowing());
		// A load error on the page shows the German network-error alert.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", PAGE);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.IGP_NET_ERROR_DE), shadowOf(error).getMessage().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's handling runs through the main looper, so the looper is drained before
		// checking that the activity finishes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linksToVideosOpenOutsideAndTheBackSignalCloses() {
		IGPFreemiumActivity activity = open(0, false);
		WebView web = IGPFreemiumActivity.webView;
		// A vnd.youtube link is taken away from the web view and started as an http watch URL
		// carrying the same video id, abc here.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "vnd.youtube:abc"));
		assertEquals("http://www.youtube.com/watch?v=abc", shadowOf(activity).getNextStartedActivity().getDataString());
		// The freemium page itself stays in the web view.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PAGE));
		// K_SIGNAL_BACK is consumed and closes the activity.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, IGPFreemiumActivity.K_SIGNAL_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutAnApplicationContextItFinishesAtOnce() {
		// Clears the context the launcher would have set, so the activity starts without one; an
		// empty intent is enough.
		ResourceLoader.setContext(null);
		IGPFreemiumActivity activity = Robolectric.buildActivity(IGPFreemiumActivity.class, new Intent()).setup().get();
		assertTrue(activity.isFinishing());
	}
}
