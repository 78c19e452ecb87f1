/* Stand-in for the WeChat SDK (a payment service that can't be had here): only what the app calls. */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler
{
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
