/*
 * Stand-in for Apache Cordova's CordovaActivity (its served build needs libraries that no registry here serves):
 * only what the app calls. The screen is one WebView, with JavaScript on, that loadUrl fills.
 */
package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class CordovaActivity extends Activity
{
	protected WebView appView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		setContentView(appView);
	}

	//也在工作线程里调用，所以交给UI线程
	public void loadUrl(final String url)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				appView.loadUrl(url);
			}
		});
	}
}
