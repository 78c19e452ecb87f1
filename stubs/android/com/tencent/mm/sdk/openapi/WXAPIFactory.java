/*
 * Stand-in for the WeChat SDK (a payment service that can't be had here): only what the app calls.
 * No WeChat app runs here, so handleIntent answers with what the intent itself carries: the int extras
 * "type" (default COMMAND_PAY_BY_WX) and "errCode"; an intent without "errCode" is unpaid (ERR_COMM).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory
{
	public static IWXAPI createWXAPI(Context context, String appId)
	{
		return new IWXAPI() {
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				final int type = intent.getIntExtra("type", ConstantsAPI.COMMAND_PAY_BY_WX);
				BaseResp resp = new BaseResp() {
					public int getType() {
						return type;
					}
				};
				resp.errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_COMM);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
