/*
 * Stores the user agent string of a freshly created WebView, then destroys that WebView. Any
 * failure stores a fixed fallback string instead.
 */
package com.solsatra.android.scaling;

import com.solsatra.android.core.ResourceLoader;
import android.webkit.WebView;

final class UserAgentLoader
	implements Runnable
{
	public final void run()
	{
		try
		{
			WebView webView = new WebView(ResourceLoader.getContext());
			ResourceLoader.userAgent = webView.getSettings().getUserAgentString();
			webView.destroy();
		}
		catch (Exception exception)
		{
			ResourceLoader.userAgent = "GL_EMU_001";
		}
	}
}
