/* Stand-in for the WeChat SDK (a payment service that can't be had here): only what the app calls. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq
{
}
