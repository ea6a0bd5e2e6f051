/*
 * Shows a dialog with the current language's loading text while the WebView's page loads, and
 * dismisses it once progress reaches 100.
 */
package com.solsatra.android.GAND.GloftIRO3;

import android.app.ProgressDialog;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the language's loading text while the page loads.
 */
final class ChromeClient extends WebChromeClient {
	private final IGPFreemiumActivity activity;
	private ProgressDialog loading;

	ChromeClient(IGPFreemiumActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// The null check keeps progress steps below 100 from opening a second dialog.
		if (newProgress < 100 && loading == null) {
			loading = ProgressDialog.show(activity, null, activity.getString(IGPFreemiumActivity.loadingStrIDs[IGPFreemiumActivity.languageIndex]));
		} else if (newProgress >= 100 && loading != null) {
			loading.dismiss();
			// Clearing the field lets the next page load show a new dialog.
			loading = null;
		}
	}
}
