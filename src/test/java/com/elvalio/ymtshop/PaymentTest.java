package com.elvalio.ymtshop;

import static com.elvalio.ymtshop.PageScreensTest.lastUrl;
import static com.elvalio.ymtshop.PageScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import com.elvalio.ymtshop.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest
{
	private static final String PAYCARD = "/api/app/V1PaycardOnlineSuc";
	private static final String ORDER = "/api/app/V1OrderOnlinePaySuccess";

	private ShopServer shop;

	@Before
	public void startShop() throws Exception
	{
		shop = new ShopServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(shop.getPort()));
	}

	@After
	public void stopShop()
	{
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		shop.stop();
	}

	private static void pay(String type, String orderId, SecondActivity parent)
	{
		PayParam payParam = PayParam.getInstance();
		payParam.PayType = type;
		payParam.PayOrderId = orderId;
		payParam.TokenStr = "token";
		payParam.ParentActivty = parent;
	}

	private static WXPayEntryActivity wxPay(Intent answer)
	{
		answer.setClass(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class);
		return Robolectric.buildActivity(WXPayEntryActivity.class, answer).create().get();
	}

	@Test
	public void weipayBroadcastReportsPaymentAndShowsPage()
	{
		SecondActivity second = open(SecondActivity.class, "index.html");
		Intent weipay = new Intent("android.intent.action.weipay");
		pay("P", "C1", second);
		RuntimeEnvironment.getApplication().sendBroadcast(weipay);
		assertEquals("file:///android_asset/www/userinfo.html", lastUrl(second));

		pay("O", "O1", second);
		RuntimeEnvironment.getApplication().sendBroadcast(weipay);
		assertEquals("file:///android_asset/www/orderDetail.html", lastUrl(second));

		second.loadMyUrl("index.html");
		RuntimeEnvironment.getApplication().sendBroadcast(weipay);
		assertEquals("file:///android_asset/www/index.html", lastUrl(second));
		assertEquals(List.of(PAYCARD, ORDER, ORDER), shop.requests);
	}

	@Test
	public void thirtOnReceiveReportsToastsAndShowsPage()
	{
		ThirtActivity thirt = open(ThirtActivity.class, "pay.html");
		pay("P", "C2", null);
		thirt.onReceive();
		assertEquals("{\"resStatus\":\"0\"}", ShadowToast.getTextOfLatestToast());
		assertEquals("file:///android_asset/www/userinfo.html", lastUrl(thirt));
		assertEquals(List.of(PAYCARD), shop.requests);
	}

	@Test
	public void wxPaySuccessReportsAndParentShowsPage() throws InterruptedException
	{
		SecondActivity parent = open(SecondActivity.class, "index.html");
		pay("O", "O2", parent);
		assertTrue(wxPay(new Intent().putExtra("errCode", 0)).isFinishing());
		String url = lastUrl(parent);
		for (int i = 0; i < 100 && !url.endsWith("orderDetail.html"); i++) {
			Thread.sleep(50);
			url = lastUrl(parent);
		}
		assertEquals("file:///android_asset/www/orderDetail.html", url);
		assertEquals(List.of(ORDER), shop.requests);
	}

	@Test
	public void wxPayCancelOrNoAnswerClosesWithoutReport() throws InterruptedException
	{
		pay("O", "O3", open(SecondActivity.class, "index.html"));
		assertTrue(wxPay(new Intent().putExtra("errCode", -2)).isFinishing());
		assertTrue(wxPay(new Intent()).isFinishing());
		assertFalse(wxPay(new Intent().putExtra("type", 1).putExtra("errCode", 0)).isFinishing());
		Thread.sleep(300);
		assertTrue(shop.requests.isEmpty());
	}
}
