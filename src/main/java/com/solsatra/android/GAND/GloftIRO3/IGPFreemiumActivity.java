/*
 * Shows a promotional web page inside a framed window scaled to fit the screen. onCreate reads the
 * language index, orientation flag and game code from the launching intent, measures the display,
 * builds the views and a JavaScript-enabled WebView, then calls startIgp. startIgp fills the URL
 * template with locale and device values and encrypts its query string. It then fits a 912 by 598
 * design (598 by 912 in portrait) to the screen in 1% steps and lays out the frame image, WebView
 * and close button from that scale. Screen size, language index and views are static and shared by
 * every instance.
 */
package com.solsatra.android.GAND.GloftIRO3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solsatra.android.GAND.GloftIRO3.crypto.QueryEncryptor;
import com.solsatra.android.util.AndroidUtils;

import java.lang.reflect.Method;
import java.util.Locale;

public class IGPFreemiumActivity extends Activity {
	/**
	 * Views are static and recreated in every onCreate, so a new instance replaces the references
	 * held by an earlier one. The instance that made them destroys the WebView and drops them in
	 * onDestroy.
	 */
	private static RelativeLayout						rootLayout;
	public static WebView								webView;
	private static RelativeLayout						windowLayout;
	private static ImageButton							closeButton;
	/**
	 * Read by onKeyUp to choose between a page history step and closing; nothing in this class
	 * assigns it after its initial false.
	 */
	public static boolean								canGoBack	= false;

	/**
	 * Wraps finish() and discards any exception it throws, so onCreate and key handling can close
	 * without their own try block.
	 */
	public final void closeActivity() {
		try {
			finish();
		} catch (Exception e) {
		}
	}

	/** Opens a video link, falling back to the YouTube web page when no app can handle it. */
	void playYoutubeVideo(String url) {
		// The url is first tried as given, for example a vnd.youtube: link that an installed app
		// may claim.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.youtube.com/watch?v=" + url.replace("vnd.youtube:", "")));
		}
		startActivity(intent);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a context from AndroidUtils the activity finishes before any view is built, so
		// the static views keep whatever an earlier instance left in them.
		if (AndroidUtils.getContext() == null) {
			closeActivity();
			return;
		}
		Intent intent = getIntent();
		// gamecode is TEST when the intent has no extras, and BRBO when extras exist but lack a
		// gamecode.
		String gamecode = "TEST";
		int lang = 0;

		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (intent.getExtras() != null) {
			// getInt returns 0 for an absent key, so a missing language means index 0, EN.
			lang = intent.getExtras().getInt("language");
			// A language index outside 0..10 falls back to 0.
			if (lang < 0 || lang >= languageCodes.length) {
				lang = 0;
			}
			isPortrait = intent.getExtras().getBoolean("isPortrait");
			gamecode = intent.getExtras().getString("gamecode");
			if (gamecode == null)
				gamecode = "BRBO";
			Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 263 : ++++++++++++++++ getExtras():");
			Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 264 : ++++++++++++++++ isPortrait: " + isPortrait);
			Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 265 : ++++++++++++++++ lang: " + lang);
			// SCR_W and SCR_H are overwritten on every path through onCreate, so the status bar
			// deduction in startIgp never accumulates across instances.
			if (isPortrait) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				SCR_H = display.getHeight();
				SCR_W = display.getWidth();
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				SCR_H = display.getHeight();
				SCR_W = display.getWidth();
			}
		} else {
			Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 282 : ++++++++++++++++ no extras bundle on intent");
			// With no extras, the language last stored by startIgp is reused and landscape is
			// forced.
			lang = languageIndex;
			isPortrait = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			SCR_H = display.getHeight();
			SCR_W = display.getWidth();
		}

		// Each creation replaces the static references; the WebView is not attached here, startIgp
		// places it inside windowLayout.
		rootLayout = new RelativeLayout(this);
		webView = new WebView(this);
		windowLayout = new RelativeLayout(this);
		closeButton = new ImageButton(this);

		// JavaScript is enabled for the loaded page, zoom is turned off and text defaults to
		// UTF-8.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

		// From Jelly Bean on, software layer rendering is requested by reflection on setLayerType
		// with a null Paint; any failure, including the method not being found on WebView, is
		// printed and ignored.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			try {
				Method m = WebView.class.getDeclaredMethod("setLayerType",
						new Class[] { Integer.TYPE, Paint.class });
				if (!m.isAccessible())
					m.setAccessible(true);
				m.invoke(webView, Integer.valueOf(View.LAYER_TYPE_SOFTWARE), null);
			} catch (Exception e) {
				System.out.println("ERROR: IGPFreemium View.LAYER_TYPE_SOFTWARE");
			}
		}

		// The transparent background lets the frame image drawn on windowLayout show behind the
		// page.
		webView.setWebViewClient(new PageClient());
		webView.setWebChromeClient(new ChromeClient(this));
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setBackgroundColor(Color.TRANSPARENT);
		// startIgp must run after the views above exist, since it reads the WebView user agent and
		// adds children to rootLayout and windowLayout.
		this.setContentView(rootLayout);

		// This check covers the no-extras path, where lang comes from the static languageIndex.
		if (lang < 0 || lang >= languageCodes.length) {
			lang = 0;
		}
		startIgp(lang, gamecode);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A later instance may already hold the static views, so only their maker releases them.
		if (webView != null && webView.getContext() == this) {
			// The WebView is detached from its parent before destroy(), then all four static
			// references are dropped.
			windowLayout.removeView(webView);
			webView.destroy();
			rootLayout = null;
			webView = null;
			windowLayout = null;
			closeButton = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starting tracking on menu down lets the system report a long press to onKeyLongPress;
		// returning true consumes the event.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			event.startTracking();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Returns false for menu and true, meaning handled, for every other key.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Every key except back reports handled on key up; back is acted on and then reports
		// false.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (canGoBack)
				webView.goBack();
			else
				closeActivity();
			ret = false;
		}
		return ret;
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onStop() {

		super.onStop();

	}

	/**
	 * Defaults only; onCreate overwrites both from the display and startIgp subtracts the status
	 * bar height from SCR_H.
	 */
	private static int							SCR_W						= 800;
	private static int							SCR_H						= 480;

	// IGP URL
	private static String						freemiumUrl					= "http://ads.example/redir/freemium/hdfreemium.php?from=GAME_CODE&country=COUNTRY_DETECTED&lg=LANG&udid=UDIDPHONE&ver=VERSION&d=DEVICE&f=FIRMWARE&game_ver=VERSION&os=android&igp_rev=1002";
	/**
	 * Holds freemiumUrl after startIgp substitutes its uppercase placeholders; the link actually
	 * loaded is built from it with the query encrypted.
	 */
	private static String						K_LINK_IGP					= "";
	public static String						K_SIGNAL_BACK				= "http://signal-back.com";
	public static String						K_LINK_GI					= "http://ads.example/redir/android/index.php?page=gameinformation";
	public static String						K_REDIRECT_REQUEST			= "http://ads.example/redir/?from=";
	/**
	 * Index into languageCodes and every parallel resource array; set by startIgp and reused when
	 * an intent carries no extras.
	 */
	public static int							languageIndex				= 0;
	public static String						_pendingURL					= null;

	/**
	 * Each resource array has 11 entries in languageCodes order, with indexes 5 and 6 both BR, so
	 * any index valid for languageCodes is valid here.
	 */
	public static int[]							loadingStrIDs				= {
			R.string.IGP_LOADING_EN,
			R.string.IGP_LOADING_DE,
			R.string.IGP_LOADING_FR,
			R.string.IGP_LOADING_IT,
			R.string.IGP_LOADING_SP,
			R.string.IGP_LOADING_BR,
			R.string.IGP_LOADING_BR,
			R.string.IGP_LOADING_JP,
			R.string.IGP_LOADING_CN,
			R.string.IGP_LOADING_KR,
			R.string.IGP_LOADING_RU
													};

	public static int[]							errorStrIDs					= {
			R.string.IGP_NET_ERROR_EN,
			R.string.IGP_NET_ERROR_DE,
			R.string.IGP_NET_ERROR_FR,
			R.string.IGP_NET_ERROR_IT,
			R.string.IGP_NET_ERROR_SP,
			R.string.IGP_NET_ERROR_BR,
			R.string.IGP_NET_ERROR_BR,
			R.string.IGP_NET_ERROR_JP,
			R.string.IGP_NET_ERROR_CN,
			R.string.IGP_NET_ERROR_KR,
			R.string.IGP_NET_ERROR_RU
													};

	public static int[]							okStrIDs					= {
			R.string.IGP_OK_EN,
			R.string.IGP_OK_DE,
			R.string.IGP_OK_FR,
			R.string.IGP_OK_IT,
			R.string.IGP_OK_SP,
			R.string.IGP_OK_BR,
			R.string.IGP_OK_BR,
			R.string.IGP_OK_JP,
			R.string.IGP_OK_CN,
			R.string.IGP_OK_KR,
			R.string.IGP_OK_RU
													};

	private static int[]							windowsImgIDs				= {
			R.drawable.window_en,
			R.drawable.window_de,
			R.drawable.window_fr,
			R.drawable.window_it,
			R.drawable.window_sp,
			R.drawable.window_br,
			R.drawable.window_br,
			R.drawable.window_jp,
			R.drawable.window_cn,
			R.drawable.window_kr,
			R.drawable.window_ru
													};
	private static int[]						windowsImgIDsPortrait		= {
			R.drawable.window_portrait_en,
			R.drawable.window_portrait_de,
			R.drawable.window_portrait_fr,
			R.drawable.window_portrait_it,
			R.drawable.window_portrait_sp,
			R.drawable.window_portrait_br,
			R.drawable.window_portrait_br,
			R.drawable.window_portrait_jp,
			R.drawable.window_portrait_cn,
			R.drawable.window_portrait_kr,
			R.drawable.window_portrait_ru
													};

	/**
	 * Its length bounds both language checks in onCreate.
	 */
	private static String[]						languageCodes				= { "EN", "DE", "FR", "IT", "SP", "BR", "BR", "JP", "CN", "KR", "RU" };

	private Display								display						= null;
	/**
	 * Taken from the intent; startIgp uses it to swap the design size and pick the portrait frame
	 * image and close button geometry.
	 */
	private boolean								isPortrait					= false;

	private void startIgp(int lang, String gamecode) {
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 497 : Starting igp..");
		// Stored statically so a later launch without extras reuses it.
		languageIndex = lang;

		// Devices whose manufacturer and model contain the name checked below send ANDROID_ID from
		// secure settings instead of this id.
		String UDIDPHONE = AndroidUtils.getDeviceId();
		String COUNTRY_DETECTED = Locale.getDefault().getCountry();
		String DEVICE = Build.MANUFACTURER + '_' + Build.MODEL;
		String FIRMWARE = Build.VERSION.RELEASE;
		if (DEVICE.toLowerCase().contains("kindle")) {
			UDIDPHONE = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 513 : UDID = " + UDIDPHONE);
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 515 : device settings detected..");
		// String.replace substitutes every occurrence, so VERSION fills both ver and game_ver with
		// 0.0.2; replaceAll then removes spaces, for example from model names.
		K_LINK_IGP = freemiumUrl.replace("LANG", languageCodes[languageIndex]);
		K_LINK_IGP = K_LINK_IGP.replace("GAME_CODE", gamecode);
		K_LINK_IGP = K_LINK_IGP.replace("COUNTRY_DETECTED", COUNTRY_DETECTED);
		K_LINK_IGP = K_LINK_IGP.replace("UDIDPHONE", UDIDPHONE);
		K_LINK_IGP = K_LINK_IGP.replace("DEVICE", DEVICE);
		K_LINK_IGP = K_LINK_IGP.replace("FIRMWARE", FIRMWARE);
		K_LINK_IGP = K_LINK_IGP.replace("VERSION", "0.0.2");
		K_LINK_IGP = K_LINK_IGP.replaceAll(" ", "");
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 537 : +++++++++++++++++ K_LINK_IGP = " + K_LINK_IGP);
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 538 : +++++++++++++++++ Encrypting query parameters......");
		// The template holds one question mark, so index 0 is the path and index 1 the whole
		// query; only the query is encrypted and sent as data with enc=1.
		String link = K_LINK_IGP.split("[?]")[0];
		String data = K_LINK_IGP.split("[?]")[1];
		data = QueryEncryptor.encrypt(data);
		String encryptedLink = link + "?data=" + data + "&enc=1";
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 541 : +++++++++++++++++ K_LINK_IGP encrypted: " + encryptedLink);
		// 48 pixels come off the height on Honeycomb releases and 20 on the devices matched above;
		// other cases keep the full height.
		int statusBarHeight = 0;
		// API VERSION
		if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.HONEYCOMB
				|| android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
			statusBarHeight = 48;
		}

		// KINDLE FIXES
		else if (DEVICE.toLowerCase().contains("kindle")) {
			statusBarHeight = 20;
		}
		SCR_H -= statusBarHeight;
		// A user agent without mobile counts as a tablet.
		final boolean isTablet = !webView.getSettings().getUserAgentString()
				.toLowerCase().contains("mobile");
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 552 : isTablet = " + isTablet);

		// STATIC SIZES
		int STATIC_W = 912;
		int STATIC_H = 598;
		// Portrait swaps the design width and height.
		if (isPortrait) {
			STATIC_W = 598;
			STATIC_H = 912;
		}

		int WIN_W = SCR_W;
		int WIN_H = SCR_H;
		float scale = 0.0f;
		// Screen-to-design ratio per axis, used only to scale the 30 pixel inset.
		float scaleW = (float) WIN_W / (float) STATIC_W;
		float scaleH = (float) WIN_H / (float) STATIC_H;

		int WINDOW_OFFSET = (30);
		// Example: an 800 by 480 landscape phone gives scaleW 0.877 and scaleH 0.803, so the area
		// shrinks by 26 and 24 to 774 by 456.
		WIN_W -= (int) (WINDOW_OFFSET * scaleW);
		WIN_H -= (int) (WINDOW_OFFSET * scaleH);
		// Tablets get at least 67% of the screen on each axis, and if the whole design fits there
		// they use it at its own size.
		if (isTablet) {
			int WIN_W_TMP = (int) (SCR_W * 0.67);
			int WIN_H_TMP = (int) (SCR_H * 0.67);
			WIN_W = WIN_W_TMP > WIN_W ? WIN_W_TMP : WIN_W;
			WIN_H = WIN_H_TMP > WIN_H ? WIN_H_TMP : WIN_H;
		}
		if (isTablet && STATIC_W <= WIN_W && STATIC_H <= WIN_H) {
			WIN_W = STATIC_W;
			WIN_H = STATIC_H;
		}
		// grow the window in 1% steps while it still fits in the available area
		int MAX_W = WIN_W;
		int MAX_H = WIN_H;
		// scale grows by 0.01 while the next step fits both axes, keeping the design aspect ratio;
		// with 774 by 456 the height limit stops it near 0.76 for a 693 by 454 window. If even
		// 0.01 does not fit, scale stays 0 and the window is 0 by 0.
		WIN_W = 0;
		WIN_H = 0;
		while ((0.01f + scale) * STATIC_W <= MAX_W && (0.01f + scale) * STATIC_H <= MAX_H) {
			scale += 0.01f;
			WIN_W = (int) (STATIC_W * scale);
			WIN_H = (int) (STATIC_H * scale);
		}
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 586 : SCR_W = " + SCR_W + "; SCR_H = " + SCR_H);
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 587 : WIN_W = " + WIN_W + "; WIN_H = " + WIN_H);
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 588 : scale = " + scale);
		if (isPortrait) {

			// Frame image chosen by orientation and language index.
			windowLayout.setBackgroundResource(windowsImgIDsPortrait[languageIndex]);
		} else {

			windowLayout.setBackgroundResource(windowsImgIDs[languageIndex]);

		}
		RelativeLayout.LayoutParams windowLayoutParams = new RelativeLayout.LayoutParams(
				WIN_W, WIN_H);
		windowLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		rootLayout.addView(windowLayout, windowLayoutParams);

		RelativeLayout.LayoutParams webViewLayoutParam;

		if (!isPortrait) {
			// Size plus margins fills the window: 24 + 24 = 48 design pixels across and 93 + 19 =
			// 112 down; at scale 0.76 the WebView is 657 by 369 with margins 18, 70, 18 and 14.
			// The same amounts are set again as padding.
			webViewLayoutParam = new RelativeLayout.LayoutParams(WIN_W
					- (int) (48 * scale), WIN_H - (int) (112 * scale));
			webViewLayoutParam.setMargins((int) (24 * scale),
					(int) (93 * scale),
					(int) (24 * scale),
					(int) (19 * scale));
			webView.setPadding((int) (24 * scale),
					(int) (93 * scale),
					(int) (24 * scale),
					(int) (19 * scale));
		} else {
			webViewLayoutParam = new RelativeLayout.LayoutParams(WIN_W
					- (int) (48 * scale), WIN_H - (int) (112 * scale));
			webViewLayoutParam.setMargins((int) (24 * scale),
					(int) (93 * scale),
					(int) (24 * scale),
					(int) (19 * scale));
			webView.setPadding((int) (24 * scale),
					(int) (93 * scale),
					(int) (24 * scale),
					(int) (19 * scale));

		}
		// Horizontal centering plus bottom alignment anchors the WebView to the frame's lower
		// edge.
		webViewLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		webViewLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		windowLayout.addView(webView, webViewLayoutParam);

		// The button shows only its image, stretched to its bounds, and its touches go to
		// TouchListener with this activity.
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setImageResource(R.drawable.close_but);
		closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
		closeButton.setPadding(0, 0, 0, 0);
		closeButton.setId(9876);
		closeButton.setOnTouchListener(new TouchListener(this));
		RelativeLayout.LayoutParams closeButtonLayoutParams;

		if (!isPortrait) {
			// 74 by 66 design pixels in landscape and 69 by 62 in portrait, scaled, then pinned to
			// the frame's top right with small scaled margins.
			closeButtonLayoutParams = new RelativeLayout.LayoutParams((int) (74 * scale),
					(int) (66 * scale));
			closeButtonLayoutParams.setMargins(0, (int) (15 * scale),
					(int) (13 * scale), 0);

		} else {
			closeButtonLayoutParams = new RelativeLayout.LayoutParams((int) (69 * scale),
					(int) (62 * scale));
			closeButtonLayoutParams.setMargins(0, (int) (17 * scale),
					(int) (8 * scale), 0);

		}
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		windowLayout.addView(closeButton, closeButtonLayoutParams);

		// Loading starts only after every view is laid out, and uses the encrypted link rather
		// than K_LINK_IGP.
		webView.loadUrl(encryptedLink);

	}

}
