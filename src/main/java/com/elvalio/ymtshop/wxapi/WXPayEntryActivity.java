/*
 * Receives payment results from the pay SDK: onCreate and onNewIntent pass the intent to
 * IWXAPI.handleIntent, which calls back onReq or onResp. For pay responses, onResp maps the error
 * code to a result string. "0" starts a thread that reports the payment to the server and then
 * closes the activity; any other result just closes it. The thread reads the PayParam singleton
 * and, when the server answers resStatus "0", loads a result page into the activity held in
 * PayParam.ParentActivty.
 */
package com.elvalio.ymtshop.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.elvalio.ymtshop.PayParam;
import com.elvalio.ymtshop.Util;

import org.apache.cordova.ConfigXmlParser;
import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
		
	    private static final String TAG = "WXPayEntryActivity";
	    
	    private IWXAPI api;
			
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			ConfigXmlParser parser=new ConfigXmlParser();
			Intent intent = getIntent();
			
	        // handleIntent hands the request or response carried by the intent to this class's
	        // callbacks.
	        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
	        api.handleIntent(getIntent(), this);
	        
	        PayParam payParam= PayParam.getInstance();
		}

		@Override
		protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent);
			// setIntent makes getIntent return the latest intent when the activity is reused.
			setIntent(intent);
	        api.handleIntent(intent, this);
		}

		/**
		 * Requests from the SDK are ignored.
		 */
		@Override
		public void onReq(BaseReq req) {
		}

		@Override
		public void onResp(BaseResp resp) {
	        Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
	        
	        // Only pay responses are handled here; other response types are ignored.
	        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
	        	// ERR_OK maps to "0", ERR_USER_CANCEL to "3", ERR_COMM to "2", and any other code
	        	// to "4".
	        	switch (resp.errCode) {
	            case BaseResp.ErrCode.ERR_OK:
	                setPayResult("0");
	                break;
	            case BaseResp.ErrCode.ERR_USER_CANCEL:
	            	setPayResult("3");
	                break;
	            case BaseResp.ErrCode.ERR_COMM:
	            	setPayResult("2");
	                break;
	            default:
	            	setPayResult("4");
	                break;
	        }
	        }
		}
		
		//0:支付成功，通知服务端后关闭页面  2:支付错误  3:Cancel  其他:支付异常，直接关闭页面
	    private void setPayResult(String payResult) {
	    	// finish runs right after the thread starts, so the server call completes after this
	    	// activity has closed.
	    	if(payResult.equals("0"))
	    	{
	    		new Thread(){
					public void run() {
						handleMessage();
					}
				}.start();
				finish();
	    	}
	    	else
	    	{
	    		finish();
	    	}
	    }
	    
	    /**
	     * Posts to V1PaycardOnlineSuc with PayOrderId for PayType "P", otherwise to
	     * V1OrderOnlinePaySuccess with orderId.
	     */
	    public void handleMessage() {
	    	PayParam payParam = PayParam.getInstance();
			if(payParam.PayType.equals("P"))
			{
				try
				{
					String json1 = "{\"PayOrderId\":\"" + payParam.PayOrderId + "\",\"RequestToken\":{\"AppId\":\"YOUR_APP_ID\",\"Token\":\""+payParam.TokenStr+"\"}}";
					// Logs the order id at error level before the post.
					Log.e(TAG, "PayOrderId = "+payParam.PayOrderId);
					String urlpath = "https://api.shop.example/api/app/V1PaycardOnlineSuc";
					byte[] buf = Util.httpPost(urlpath, json1);
					String content = new String(buf);  
					JSONObject jsonObj = null;  
					try 
					{  
						jsonObj = new JSONObject(content);
						if (TextUtils.equals(jsonObj.getString("resStatus"), "0"))
						{
							ConfigXmlParser parser=new ConfigXmlParser();
							// Loads the page into PayParam.ParentActivty, since this activity has
							// already finished.
							payParam.ParentActivty.loadUrl(parser.getStartUrl("userinfo.html"));
						}
					} catch (JSONException e) {  
						e.printStackTrace();  
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				String json1 = "{\"orderId\":\"" + payParam.PayOrderId + "\",\"RequestToken\":{\"AppId\":\"YOUR_APP_ID\",\"Token\":\""+payParam.TokenStr+"\"}}";
				String urlpath = "https://api.shop.example/api/app/V1OrderOnlinePaySuccess";
				byte[] buf = Util.httpPost(urlpath, json1);
				String content = new String(buf);  
				JSONObject jsonObj = null;  
				try 
				{  
					jsonObj = new JSONObject(content);
					// Only resStatus "0" opens orderDetail.html; other statuses change nothing.
					if (TextUtils.equals(jsonObj.getString("resStatus"), "0"))
					{
						ConfigXmlParser parser=new ConfigXmlParser();
						payParam.ParentActivty.loadUrl(parser.getStartUrl("orderDetail.html"));
					}
				} catch (JSONException e) {  
					e.printStackTrace();  
				}
			}
	    }
	    
	    
	}
