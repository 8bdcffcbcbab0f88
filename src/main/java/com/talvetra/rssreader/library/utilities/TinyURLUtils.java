/*
 * Asks a URL-shortening web service for a short form of a URL and returns the response text, or
 * null unless the service answers with status 200.
 */
package com.talvetra.rssreader.library.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpException;

public class TinyURLUtils 
{
	private TinyURLUtils() { }
	
	public static String getTinyUrl(String fullUrl) throws HttpException, IOException 
	{
		// A null URL is sent as the text 'null'.
		URL tinyUrl = new URL("http://tinyurl.com/api-create.php?url=" + URLEncoder.encode(String.valueOf(fullUrl), "utf-8"));
		String result = null;

		HttpURLConnection connection = (HttpURLConnection) tinyUrl.openConnection();
		try
		{
			if (connection.getResponseCode() == 200) 
			{
				InputStream in = connection.getInputStream();
				try
				{
					byte[] buffer = new byte[255];
					int total = 0;
					int count;
					// Reads at most 255 bytes, looping because a single read may return fewer; a
					// longer response is cut off.
					while (total < buffer.length && (count = in.read(buffer, total, buffer.length - total)) != -1)
						total += count;

					result = new String(buffer, 0, total, "utf-8").trim();
				}
				finally
				{
					in.close();
				}
			}
		}
		finally
		{
			connection.disconnect();
		}
		return result;
	}
}
