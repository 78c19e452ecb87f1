/*
 * Blocking HTTP helper: httpPost sends a JSON body as UTF-8 and returns the whole reply as bytes,
 * or an empty array on IOException, which HttpURLConnection also throws from getInputStream for
 * error statuses.
 */
package com.elvalio.ymtshop;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util 
{
	private static final String TAG = "Util";
	
	//POST JSON，返回应答内容；请求失败时返回空内容
	public static byte[] httpPost(String url, String json)
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStream out = conn.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
			
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			// Each read returns at most 1024 bytes until end of stream, so a 2500-byte reply might
			// arrive as 1024, 1024 and 452.
			while ((len = in.read(buf)) != -1)
			{
				content.write(buf, 0, len);
			}
			in.close();
			return content.toByteArray();
		}
		catch (IOException e)
		{
			Log.e(TAG, "httpPost " + url + " failed", e);
			return new byte[0];
		}
	}
}
