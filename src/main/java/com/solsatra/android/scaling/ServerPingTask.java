/*
 * Sends a single GET request, with connect and read timeouts, to the URL returned for serverUrl,
 * then drops the connection without using the response. An unknown host is ignored silently, and
 * any other failure only prints a stack trace.
 */
package com.solsatra.android.scaling;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

final class ServerPingTask
	implements Runnable
{
	public final void run()
	{
		try {
			String serverURL = debugEnabled.access$200(debugEnabled.serverUrl);
			URL url = new URL(serverURL);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			// Reading the response code is what sends the request, and the body is never read.
			connection.setConnectTimeout(debugEnabled.timeoutMillis);
			connection.setReadTimeout(debugEnabled.timeoutMillis);
			connection.setRequestMethod("GET");
			// Asks the server not to keep the connection open after this one request.
			connection.setRequestProperty("Connection", "close");
			connection.getResponseCode();
			connection.disconnect();
		}
		catch (UnknownHostException unknownHostException)
		{
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
}
