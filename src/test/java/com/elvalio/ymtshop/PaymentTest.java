/*
 * Robolectric tests that report a finished payment to ShopServer through the weipay broadcast,
 * ThirtActivity.onReceive and the WeChat pay reply screen. Each test routes every URL connection
 * through the server's local proxy, fills the shared PayParam with pay(), starts the report, then
 * checks the page shown and ShopServer.requests, the paths received in order. Reports run off the
 * main thread, so the checks poll for up to 5 s.
 */
package com.elvalio.ymtshop;

import static com.elvalio.ymtshop.PageScreensTest.lastUrl;
import static com.elvalio.ymtshop.PageScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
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
	/**
	 * The tests expect PayType P to report to PAYCARD and any other type to ORDER.
	 */
	private static final String PAYCARD = "/api/app/V1PaycardOnlineSuc";
	private static final String ORDER = "/api/app/V1OrderOnlinePaySuccess";

	private ShopServer shop;
	/**
	 * Captured when the test object is built, before startShop replaces it, so stopShop can
	 * restore the JVM-wide default.
	 */
	private final ProxySelector direct = ProxySelector.getDefault();

	//经代理到 ShopServer；像手机一样，主线程上联网就抛 NetworkOnMainThreadException
	@Before
	public void startShop() throws Exception
	{
		// The server reads its key store from the javax.net.ssl.trustStore and trustStorePassword
		// system properties, so the test JVM must set both; port 0 lets the OS choose the proxy
		// port, which getPort returns.
		shop = new ShopServer(0);
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri)
			{
				if (Looper.getMainLooper().isCurrentThread()) {
					throw new NetworkOnMainThreadException();
				}
				// For an https URL the client sends CONNECT through this HTTP proxy, and CONNECT
				// is the only request the server's proxy accepts.
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", shop.getPort())));
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e)
			{
			}
		});
	}

	@After
	public void stopShop()
	{
		ProxySelector.setDefault(direct);
		shop.stop();
	}

	private static void pay(String type, String orderId, SecondActivity parent)
	{
		// The singleton lives across tests, so every field is set each time, even when the parent
		// is null.
		PayParam payParam = PayParam.getInstance();
		payParam.PayType = type;
		payParam.PayOrderId = orderId;
		payParam.TokenStr = "token";
		payParam.ParentActivty = parent;
	}

	private static WXPayEntryActivity wxPay(Intent answer)
	{
		answer.setClass(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class);
		// Only create() runs; the reply is read from the intent's own int extras, with type
		// defaulting to the pay command and errCode to -1.
		return Robolectric.buildActivity(WXPayEntryActivity.class, answer).create().get();
	}

	private static void assertShows(Activity screen, String page) throws InterruptedException
	{
		String url = lastUrl(screen);
		// Polls up to 100 times at 50 ms, about 5 s, because the page loads only after a network
		// round trip on another thread.
		for (int i = 0; i < 100 && !url.endsWith(page); i++) {
			Thread.sleep(50);
			url = lastUrl(screen);
		}
		assertEquals("file:///android_asset/www/" + page, url);
	}

	@Test
	public void weipayBroadcastReportsPaymentAndShowsPage() throws InterruptedException
	{
		SecondActivity second = open(SecondActivity.class, "index.html");
		Intent weipay = new Intent("android.intent.action.weipay");
		pay("P", "C1", second);
		RuntimeEnvironment.getApplication().sendBroadcast(weipay);
		assertShows(second, "userinfo.html");

		pay("O", "O1", second);
		RuntimeEnvironment.getApplication().sendBroadcast(weipay);
		assertShows(second, "orderDetail.html");

		// O1 is already recorded, so the third report gets resStatus 1 and the page is expected to
		// stay on index.html.
		second.loadMyUrl("index.html");
		RuntimeEnvironment.getApplication().sendBroadcast(weipay);
		lastUrl(second);
		// Nothing on the page changes, so the wait is on the request count instead.
		for (int i = 0; i < 100 && shop.requests.size() < 3; i++) {
			Thread.sleep(50);
		}
		assertEquals(List.of(PAYCARD, ORDER, ORDER), shop.requests);
		assertEquals("file:///android_asset/www/index.html", lastUrl(second));
	}

	@Test
	public void thirtOnReceiveReportsToastsAndShowsPage() throws InterruptedException
	{
		ThirtActivity thirt = open(ThirtActivity.class, "pay.html");
		pay("P", "C2", null);
		//调用方的线程：不在主线程（要联网），有 Looper（要 Toast）
		Thread caller = new Thread(() -> {
			Looper.prepare();
			thirt.onReceive();
		});
		caller.start();
		caller.join();
		// The toast shows the server's raw reply, and C2 is new, so the status is 0.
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
		assertShows(parent, "orderDetail.html");
		assertEquals(List.of(ORDER), shop.requests);
	}

	@Test
	public void wxPayCancelOrNoAnswerClosesWithoutReport() throws InterruptedException
	{
		pay("O", "O3", open(SecondActivity.class, "index.html"));
		assertTrue(wxPay(new Intent().putExtra("errCode", -2)).isFinishing());
		assertTrue(wxPay(new Intent()).isFinishing());
		// A reply of type 1 leaves the screen open even with errCode 0, while cancel (-2) and a
		// missing errCode (-1) both close it.
		assertFalse(wxPay(new Intent().putExtra("type", 1).putExtra("errCode", 0)).isFinishing());
		// No report is awaited, so a fixed pause lets any request that was sent arrive before the
		// empty check.
		Thread.sleep(300);
		assertTrue(shop.requests.isEmpty());
	}
}
