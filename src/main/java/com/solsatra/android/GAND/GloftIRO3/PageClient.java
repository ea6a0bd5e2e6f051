package com.solsatra.android.GAND.GloftIRO3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Serves the cross-promotion page inside IGPFreemiumActivity, the WebView's context.
 */
final class PageClient extends WebViewClient {

	/**
	 * Video links go to playYoutubeVideo and the back signal closes the screen; other links load
	 * in the page.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		IGPFreemiumActivity activity = (IGPFreemiumActivity) view.getContext();
		if (url.startsWith("vnd.youtube:")) {
			activity.playYoutubeVideo(url);
			return true;
		}
		if (url.startsWith(IGPFreemiumActivity.K_SIGNAL_BACK)) {
			activity.closeActivity();
			return true;
		}
		return false;
	}

	/**
	 * Keeps canGoBack, which BACK reads, in step with the page history.
	 */
	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		IGPFreemiumActivity.canGoBack = view.canGoBack();
	}

	/**
	 * Shows the language's network error; its OK closes the screen.
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		final IGPFreemiumActivity activity = (IGPFreemiumActivity) view.getContext();
		new AlertDialog.Builder(activity)
				.setMessage(IGPFreemiumActivity.errorStrIDs[IGPFreemiumActivity.languageIndex])
				.setCancelable(false)
				.setPositiveButton(IGPFreemiumActivity.okStrIDs[IGPFreemiumActivity.languageIndex], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.closeActivity();
					}
				})
				.show();
	}
}
