/*
 * Hosts a Cordova web page chosen by the "linkurl" extra and shows a loading dialog that a
 * background thread dismisses about one second after each resume. It registers three broadcast
 * receivers in onCreate and unregisters them in onDestroy. Two of them run JavaScript in the page,
 * for the cart count and for the login status. The third reads the PayParam singleton, reports a
 * finished payment to the server on a new thread and, when the server answers resStatus "0", loads
 * a result page. A rightward swipe of more than 400 pixels closes the activity unless a cart page
 * is shown.
 */
package com.elvalio.ymtshop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.Toast;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondActivity extends CordovaActivity 
{
	/**
	 * rxf holds the x of the latest ACTION_MOVE and lxf the x of the last ACTION_DOWN;
	 * dispatchTouchEvent compares them to detect a swipe.
	 */
	float rxf;
	float lxf;
	private ProgressDialog dialog;
	
	private SecondReceiver receiver1;
	private SecondReceiver2 receiver2;
	private SecondReceiverpay receiverpay;
	
	/**
	 * Page name from the launching intent, used both to load the page and to decide whether a
	 * swipe may close the activity.
	 */
	public String linkurl;
	
	/**
	 * Built with the no-argument Handler on the main thread, so handleMessage runs there; the
	 * message content is ignored, and the isShowing check lets repeated resumes send it
	 * harmlessly.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (dialog.isShowing())
				dialog.dismiss();
		}
	};
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==Activity.RESULT_OK)
		{
			// String.valueOf turns a missing extra into the text "null"; result codes other than
			// RESULT_OK are ignored.
			String Index=String.valueOf(data.getStringExtra("selected_index"));
			Toast.makeText(SecondActivity.this , "支付成功"+Index, Toast.LENGTH_SHORT).show();
		}
	}
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Indeterminate and not cancelable (last argument false), so only mHandler closes it.
        dialog = ProgressDialog.show(this, null, "程序正在加载，请稍候...", true, false); 
        
        ConfigXmlParser parser=new ConfigXmlParser();
        receiver1 = new SecondReceiver();
        receiver2 = new SecondReceiver2();
        
        Intent intent = getIntent();
        // getStartUrl turns the page name into the URL the web view loads.
        this.loadUrl(parser.getStartUrl(intent.getStringExtra("linkurl")));
        linkurl=intent.getStringExtra("linkurl");
        
        //购物车个数
        IntentFilter filter = new IntentFilter();  
        filter.addAction("android.intent.action.listcount");  
        // Only senders holding the LISTCOUNT permission reach receiver1; the other two receivers
        // are registered without a permission.
        registerReceiver(receiver1, filter, "com.elvalio.ymtshop.permission.LISTCOUNT", null); 
        
        //登录退出
        IntentFilter filter1 = new IntentFilter();  
        filter1.addAction("android.intent.action.LOGOUT");  
        registerReceiver(receiver2, filter1); 
        
        //支付
        this.receiverpay = new SecondReceiverpay();
        IntentFilter filterpay = new IntentFilter();  
        filterpay.addAction("android.intent.action.weipay");  
        registerReceiver(receiverpay, filterpay); 
    }
    
    /**
     * Resolves a page name the same way onCreate does, for callers outside this class.
     */
    public void loadMyUrl(String url)
    {
    	ConfigXmlParser parser=new ConfigXmlParser();
    	this.loadUrl(parser.getStartUrl(url));
    }
    
	public void onDestroy() {
		super.onDestroy();
		// Each receiver registered in onCreate must be unregistered here, so adding a receiver
		// there needs a matching line here.
		unregisterReceiver(receiver1);
		unregisterReceiver(receiver2);
		unregisterReceiver(receiverpay);
	}
	
	/**
	 * Whatever the extra holds, it asks the page to re-check login status through
	 * UserService1.UserCheckLoginStatus().
	 */
	private class SecondReceiver2 extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String logout = intent.getExtras().getString("LOGOUT");
			loadUrl("javascript:UserService1.UserCheckLoginStatus();");
		}
	}
	
	
	private class SecondReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String listcount = intent.getExtras().getString("listcount");
			// The extra is a JavaScript snippet run as-is; for example ThirtActivity sends
			// "InitShopCartYMTCount();", which becomes javascript:InitShopCartYMTCount();.
			loadUrl("javascript:"+listcount);
		}
	}
	
	//支付成功后回调方法
	private class SecondReceiverpay extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// The HTTP call runs on a new thread because Android does not allow network access on
			// the main thread.
			new Thread(){
				public void run() {
					PayParam payParam = PayParam.getInstance();
					// PayType "P" posts to V1PaycardOnlineSuc with key PayOrderId; any other type
					// posts to V1OrderOnlinePaySuccess with key orderId.
					if(payParam.PayType.equals("P"))
					{
						try
						{
							// With PayOrderId 123 and TokenStr abc, the body reads
							// {"PayOrderId":"123","RequestToken":{"AppId":...,"Token":"abc"}}.
							String json1 = "{\"PayOrderId\":\"" + payParam.PayOrderId + "\",\"RequestToken\":{\"AppId\":\"YOUR_APP_ID\",\"Token\":\""+payParam.TokenStr+"\"}}";
							String urlpath = "https://api.shop.example/api/app/V1PaycardOnlineSuc";
							byte[] buf = Util.httpPost(urlpath, json1);
							String content = new String(buf);  
							JSONObject jsonObj = null;  
							try 
							{  
								jsonObj = new JSONObject(content);
								// TextUtils.equals accepts null; only resStatus "0" changes the
								// page, and other statuses leave it as it is.
								if (TextUtils.equals(jsonObj.getString("resStatus"), "0"))
								{
					            	ConfigXmlParser parser=new ConfigXmlParser();
					    			loadUrl(parser.getStartUrl("userinfo.html"));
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
							// On success the order branch opens orderDetail.html instead of
							// userinfo.html.
							if (TextUtils.equals(jsonObj.getString("resStatus"), "0"))
							{
				            	ConfigXmlParser parser=new ConfigXmlParser();
				    			loadUrl(parser.getStartUrl("orderDetail.html"));
							}
						} catch (JSONException e) {  
							e.printStackTrace();  
						}
					}
				}
			}.start();
		}
	}
	
	
    protected void onResume() {
        super.onResume();
        // A new LoadingThread starts on every resume, so each return to the activity sends one
        // more dismiss message.
        new LoadingThread(this).start();
    }
    
    /**
     * Sleeps 1000 ms, then sends an empty message so the dialog closes on the main thread.
     */
    private class LoadingThread extends Thread {
		private SecondActivity activity;
		
		public LoadingThread(SecondActivity act) {
			activity = act;
		}
		
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
			activity.mHandler.sendEmptyMessage(0);
		}
    }
    
    public void onContentChanged() {
    	super.onContentChanged();
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) 
    {
    	// super runs first, so the web view gets every event; this method only observes the
    	// gesture.
    	boolean retvalue=super.dispatchTouchEvent(ev);
        int uAction = ev.getAction(); 
        if (uAction == MotionEvent.ACTION_DOWN) 
        { 
          lxf = ev.getX();             
        }  
        if (uAction == MotionEvent.ACTION_MOVE) 
        {  
          rxf = ev.getX(); 
          // Down at x=100 and move to x=520 gives 420 > 400, which closes; a leftward move gives a
          // negative difference and never closes.
          if ((rxf-lxf)>400 && !linkurl.equals("shoppingCart.html") &&  !linkurl.equals("saladCart.html") && !linkurl.equals("shoppingCartm.html"))
          {
        	  // After finishing, it broadcasts indexcount with the extra "ddd" through the base
        	  // context.
        	  finish();
        	  Intent intent = new Intent();  
        	  intent.setAction("android.intent.action.indexcount");  
        	  intent.putExtra("indexcount", "ddd");  
        	  getBaseContext().sendBroadcast(intent); 
          }
        } 
        return retvalue;
    }
    
    /**
     * Blocking sleep; an interruption is printed and swallowed.
     */
    private void delay(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
 
    public boolean onTouchEvent(MotionEvent event) 
    {
    	// Returns super's result unchanged.
    	boolean retvalue=super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        return retvalue;
    } 
    

}
