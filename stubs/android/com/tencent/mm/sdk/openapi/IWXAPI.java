/* Stand-in for the WeChat SDK (a payment service that can't be had here): only what the app calls. */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI
{
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
