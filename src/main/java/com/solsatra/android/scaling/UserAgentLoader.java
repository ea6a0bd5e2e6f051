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
			ResourceLoader.userAgent = new WebView(ResourceLoader.getContext()).getSettings().getUserAgentString();
		}
		catch (Exception exception)
		{
			ResourceLoader.userAgent = "GL_EMU_001";
		}
	}
}
