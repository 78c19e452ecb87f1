/*
 * Robolectric tests of the page screens: the launcher hand-off, loading a page into the WebView,
 * the loading dialog, broadcasts that run JavaScript, right swipes that close a screen, and the
 * payment result toast. PaymentTest also uses the open and lastUrl helpers: open takes a screen to
 * resumed with a linkurl extra, and lastUrl runs queued main-looper work before reading what the
 * WebView last loaded.
 */
package com.elvalio.ymtshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageScreensTest
{
	static <T extends Activity> T open(Class<T> screen, String page)
	{
		// The page goes in the linkurl extra, the key MainActivity uses, and setup() runs create,
		// start and resume before the activity is returned.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("linkurl", page);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static String lastUrl(Activity screen)
	{
		// Idling first runs any loadUrl posted to the main thread from a worker thread; without
		// it, the previous page would be read.
		shadowOf(Looper.getMainLooper()).idle();
		// The WebView is read as the content view's first child, because CordovaActivity sets its
		// one WebView as the content.
		WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(web).getLastLoadedUrl();
	}

	private static void swipe(Activity screen, float distance)
	{
		// A press at (100, 300), then one move to the right by distance pixels; the tests use 300
		// as a swipe that must not close a screen and 450 as one that must.
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + distance, 300, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherOpensIndexPage()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.elvalio.ymtshop");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SecondActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("index.html", next.getStringExtra("linkurl"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void pageScreensLoadPageAndCloseLoadingDialog() throws InterruptedException
	{
		SecondActivity second = open(SecondActivity.class, "index.html");
		// Reading the latest dialog right after each open keeps that screen's own dialog, before
		// the next screen's dialog becomes the latest.
		Dialog secondDialog = ShadowDialog.getLatestDialog();
		ThirtActivity thirt = open(ThirtActivity.class, "goodsdetail.html");
		Dialog thirtDialog = ShadowDialog.getLatestDialog();
		assertEquals("file:///android_asset/www/index.html", lastUrl(second));
		assertEquals("file:///android_asset/www/goodsdetail.html", lastUrl(thirt));
		assertTrue(secondDialog.isShowing() && thirtDialog.isShowing());
		// Real time passes, then queued main-looper work runs, and by then both dialogs must be
		// closed.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(secondDialog.isShowing() || thirtDialog.isShowing());
	}

	@Test
	public void broadcastsRunJavaScript() throws NameNotFoundException
	{
		SecondActivity second = open(SecondActivity.class, "index.html");
		Application app = RuntimeEnvironment.getApplication();
		//只有本应用（同一签名）能让页面执行脚本
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			if (receiver.getIntentFilter().hasAction("android.intent.action.listcount")) {
				PermissionInfo permission = app.getPackageManager().getPermissionInfo(receiver.broadcastPermission, 0);
				assertEquals(PermissionInfo.PROTECTION_SIGNATURE, permission.getProtection());
			}
		}
		// The listcount extra is run as a javascript: URL exactly as given, and LOGOUT makes the
		// page check the login status again.
		app.sendBroadcast(new Intent("android.intent.action.listcount").putExtra("listcount", "InitShopCartYMTCount();"));
		assertEquals("javascript:InitShopCartYMTCount();", lastUrl(second));
		app.sendBroadcast(new Intent("android.intent.action.LOGOUT").putExtra("LOGOUT", "1"));
		assertEquals("javascript:UserService1.UserCheckLoginStatus();", lastUrl(second));
	}

	@Test
	public void swipeRightClosesSecondScreenButNotCart()
	{
		SecondActivity list = open(SecondActivity.class, "goodslist.html");
		// A 300 px swipe leaves the list open; 450 px closes it, and the first broadcast recorded
		// is indexcount.
		swipe(list, 300);
		assertFalse(list.isFinishing());
		swipe(list, 450);
		assertTrue(list.isFinishing());
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("android.intent.action.indexcount", sent.getAction());

		SecondActivity cart = open(SecondActivity.class, "shoppingCart.html");
		swipe(cart, 450);
		assertFalse(cart.isFinishing());
	}

	@Test
	public void swipeRightClosesThirtScreenAndRefreshesCartCount()
	{
		// The index screen stays open, so its WebView shows the count refresh each closing detail
		// page asks for: goodsdetail gives the YMT cart count and saladDetail gives the SALAKE
		// count.
		SecondActivity second = open(SecondActivity.class, "index.html");
		ThirtActivity detail = open(ThirtActivity.class, "goodsdetail.html");
		swipe(detail, 450);
		assertTrue(detail.isFinishing());
		assertEquals("javascript:InitShopCartYMTCount();", lastUrl(second));

		ThirtActivity salad = open(ThirtActivity.class, "saladDetail.html");
		swipe(salad, 450);
		assertTrue(salad.isFinishing());
		assertEquals("javascript:InitShopCartSALAKECount();", lastUrl(second));

		ThirtActivity page = open(ThirtActivity.class, "about.html");
		swipe(page, 450);
		assertTrue(page.isFinishing());

		// Like shoppingCart, saladCart stays open after a 450 px swipe.
		ThirtActivity cart = open(ThirtActivity.class, "saladCart.html");
		swipe(cart, 450);
		assertFalse(cart.isFinishing());
	}

	@Test
	public void payResultToastsAndLoadMyUrlLoadsPage()
	{
		SecondActivity second = open(SecondActivity.class, "index.html");
		// Request code 1 with RESULT_OK: the toast appends the selected_index extra, so "2" gives
		// 支付成功2.
		second.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("selected_index", "2"));
		assertEquals("支付成功2", ShadowToast.getTextOfLatestToast());
		// loadMyUrl takes a bare page name and resolves it under assets/www, as the linkurl extra
		// is.
		second.loadMyUrl("userinfo.html");
		assertEquals("file:///android_asset/www/userinfo.html", lastUrl(second));
	}
}
