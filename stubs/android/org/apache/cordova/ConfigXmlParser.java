/*
 * Stand-in for Apache Cordova's ConfigXmlParser: only getStartUrl(page), which no served version has.
 */
package org.apache.cordova;

import android.net.Uri;

public class ConfigXmlParser
{
	//应用的页面在 assets/www 下；已带协议的URL原样返回
	public String getStartUrl(String page)
	{
		if (Uri.parse(page).getScheme() != null)
			return page;
		return "file:///android_asset/www/" + page;
	}
}
