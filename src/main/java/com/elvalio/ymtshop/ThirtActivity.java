/*
 * Hosts a Cordova web page named by the "linkurl" extra, with the same one-second loading dialog
 * as SecondActivity, but registers no receivers. A rightward swipe over 400 pixels closes it, and
 * from the two detail pages it first broadcasts a listcount action whose JavaScript
 * SecondActivity's receiver runs to refresh a cart count. onReceive repeats the payment report and
 * result-page load on the calling thread, without starting a thread of its own.
 */
package com.elvalio.ymtshop;

import android.app.ProgressDialog;
import android.content.Intent;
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

public class ThirtActivity extends CordovaActivity 
{
	float rxf;
	float lxf;
	
	/**
	 * Set in onCreate; dispatchTouchEvent compares it to page names to choose what a swipe does.
	 */
	public String linkurl;
	
	//启动添加dialog加载提示框
	private ProgressDialog dialog;
	/**
	 * Closes the dialog on the main thread when LoadingThread sends a message; the isShowing check
	 * makes repeated messages harmless.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (dialog.isShowing())
				dialog.dismiss();
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Stored before the page loads so swipe handling can see it.
        linkurl=intent.getStringExtra("linkurl");
        ConfigXmlParser parser=new ConfigXmlParser();
        this.loadUrl(parser.getStartUrl(intent.getStringExtra("linkurl")));
        
        // Here the dialog is shown after loadUrl; it cannot be cancelled, so only mHandler closes
        // it.
        dialog = ProgressDialog.show(this, null, "程序正在加载，请稍候...", true, false); 
    }
    
    /**
     * Does the network round trip on whatever thread calls it, unlike SecondActivity, which starts
     * its own thread.
     */
    public void onReceive()
    {
		PayParam payParam = PayParam.getInstance();
		// "P" uses V1PaycardOnlineSuc with key PayOrderId; other types use V1OrderOnlinePaySuccess
		// with key orderId.
		if(payParam.PayType.equals("P"))
		{
			try
			{
				String json1 = "{\"PayOrderId\":\"" + payParam.PayOrderId + "\",\"RequestToken\":{\"AppId\":\"YOUR_APP_ID\",\"Token\":\""+payParam.TokenStr+"\"}}";
				String urlpath = "https://api.shop.example/api/app/V1PaycardOnlineSuc";
				byte[] buf = Util.httpPost(urlpath, json1);
				String content = new String(buf);  
				// Shows the raw response body before it is parsed.
				Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
				JSONObject jsonObj = null;  
				try 
				{  
					jsonObj = new JSONObject(content);
					// Only resStatus "0" loads userinfo.html; any other status leaves the page
					// unchanged.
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
				// On success the order branch loads orderDetail.html.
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

    protected void onResume() {
        super.onResume();
        // One LoadingThread per resume, each sending its own dismiss message.
        new LoadingThread(this).start();
    }
    
    /**
     * Waits 1000 ms, then posts an empty message to mHandler.
     */
    private class LoadingThread extends Thread {
		private ThirtActivity activity;
		
		public LoadingThread(ThirtActivity act) {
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
    	// super runs first, so the page still gets every event.
    	boolean retvalue=super.dispatchTouchEvent(ev);
        int uAction = ev.getAction(); 
        if (uAction == MotionEvent.ACTION_DOWN) 
        { 
          lxf = ev.getX();             
        }  
        if (uAction == MotionEvent.ACTION_MOVE) 
        {  
          rxf = ev.getX(); 
          // Down at x=50 and move to x=480 gives 430 > 400, which counts as a swipe; leftward
          // moves never do.
          if ((rxf-lxf)>400)
          {
           //详情页
          	if(linkurl.equals("goodsdetail.html"))
          	{
          		finish();
          		Intent intent = new Intent();  
        	    intent.setAction("android.intent.action.listcount");  
        	    intent.putExtra("listcount", "InitShopCartYMTCount();");  
        	    getBaseContext().sendBroadcast(intent); 
          	}
          	else if(linkurl.equals("saladDetail.html"))
          	{
          		finish();
          		Intent intent = new Intent();  
        	    intent.setAction("android.intent.action.listcount");  
        	    // The salad detail page triggers InitShopCartSALAKECount() instead.
        	    intent.putExtra("listcount", "InitShopCartSALAKECount();");  
        	    getBaseContext().sendBroadcast(intent); 
          	}
          	else if(!linkurl.equals("saladCart.html") &&  !linkurl.equals("shoppingCart.html") && !linkurl.equals("shoppingCartm.html"))
          	{
          		finish();
          	}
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
