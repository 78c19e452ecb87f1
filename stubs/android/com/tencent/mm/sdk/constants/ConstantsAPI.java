/* Stand-in for the WeChat SDK (a payment service that can't be had here): only what the app calls. */
package com.tencent.mm.sdk.constants;

public interface ConstantsAPI
{
	int COMMAND_PAY_BY_WX = 5;
}
