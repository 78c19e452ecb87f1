/*
 * Process-wide singleton that holds the payment in progress; its public fields have no locking, so
 * each new payment replaces the previous values.
 */
package com.elvalio.ymtshop;

import org.apache.cordova.CordovaActivity;

//进行中的支付：发起支付时填写，支付结果回调时读取
public class PayParam 
{
	private static final PayParam instance = new PayParam();
	
	//"P":充值卡支付，其他:订单支付
	public String PayType;
	public String PayOrderId;
	public String TokenStr;
	//显示支付结果页面的界面
	public CordovaActivity ParentActivty;
	
	public static PayParam getInstance()
	{
		return instance;
	}
}
