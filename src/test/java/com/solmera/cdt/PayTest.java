/*
 * Runs the pay flow in Robolectric against GameServer, from the game's pay call to the web pay
 * page's result, and checks the two list adapters on their own. After a guest login, one ListView
 * in the pay dialog first shows the products and then, once a product is clicked, the channels.
 * Clicking a channel starts PayWebActivity. Its JavaScript bridge reports the result. The steps
 * share state through the PayUtils and LoginUtils singletons: the chosen product goes into
 * PayUtils' args, and the login token is read from LoginUtils.
 */
package com.solmera.cdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.solmera.fbsdk.PayWebActivity;
import com.solmera.fbsdk.bean.PayArgs;
import com.solmera.fbsdk.bean.PayChannelAdapter;
import com.solmera.fbsdk.bean.PayChannelInfo;
import com.solmera.fbsdk.bean.ProductAdapter;
import com.solmera.fbsdk.bean.ProductInfo;
import com.solmera.fbsdk.utils.LoginUtils;
import com.solmera.fbsdk.utils.PayUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

public class PayTest extends AppTestBase {

	/**
	 * GameServer refuses payInfo and order for a token it did not issue, so each pay test first
	 * logs in as a guest and waits for LoginActivity to finish.
	 */
	private void loginAsGuest() throws Exception {
		LoginActivity login = openLogin();
		click("login_init_btn");
		waitFor(login::isFinishing);
	}

	/** The pay dialog's list, once the products have come */
	private static ListView payList() throws Exception {
		// The list becomes the content's first child only once the products have come, so this
		// polls; reading it earlier could fail the cast.
		waitFor(() -> ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0) instanceof ListView);
		return (ListView) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Robolectric's shadow keeps the resource id a drawable was made from, so icons are compared
	 * by R.drawable id.
	 */
	private static int drawable(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void payFromTheGameToThePayResult() throws Exception {
		loginAsGuest();
		// The last argument, 2, is what makes row 0 show the multiple badge below, which
		// productBadgeShowsOnlyForAMultipleAboveOne shows only for values above 1.
		main.pay("s1", "open1", "agent", "e1", "e2", "http://cb", 2);
		idle();
		// Robolectric has no Google Play services, so that error must be logged, and the flow
		// still goes on to the list.
		assertTrue(logged("GooglePlay Error", "SERVICE_MISSING"));
		ListView list = payList();
		assertTrue(list.getAdapter() instanceof ProductAdapter);
		// Two rows, one for each of the two products that GameServer serves.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.product_multi_iv).getVisibility());
		// The same ListView is reused. Row 1 picks p300, stores it in PayUtils' args and swaps in
		// the channel adapter, whose row 0 is mycard.
		list.performItemClick(null, 1, 1);
		assertEquals("p300", PayUtils.getInstance().getArgs().getProductid());
		assertTrue(list.getAdapter() instanceof PayChannelAdapter);
		list.performItemClick(null, 0, 0);
		// The channel click starts the web page later, so this polls for it.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("mycard", intent.getStringExtra("payurl"));
		// A fresh page is built from the same intent for each status, because the bridge call
		// finishes the page.
		for (int status : new int[] {1, 0}) {
			PayWebActivity page = Robolectric.buildActivity(PayWebActivity.class, intent).setup().get();
			WebView web = page.findViewById(R.id.webview);
			// The url joins the server address, the sid given to pay, the chosen pay type and the
			// current login token.
			assertEquals("http://localhost:18431/m/mapp/pay?sid=s1&pay_type=mycard&token=" + LoginUtils.getInstance().currToken,
					shadowOf(web).getLastLoadedUrl());
			Object bridge = shadowOf(web).getJavascriptInterface("android_pay");
			// getMethod finds only public methods; setAccessible lets invoke work even if the
			// bridge's class is not public.
			Method finished = bridge.getClass().getMethod("onPayFinished", int.class);
			finished.setAccessible(true);
			finished.invoke(bridge, status);
			// Status 1 gives the success toast, and 0 gives the failure toast.
			assertEquals(status == 1 ? "支付成功" : "支付失败", ShadowToast.getTextOfLatestToast());
			assertTrue(page.isFinishing());
		}
	}

	@Test
	public void refusedOrderShowsWhyAndFailsThePay() throws Exception {
		loginAsGuest();
		// A multiple of 1 here, since this test follows the refusal path, not the badge.
		main.pay("s1", "open1", "agent", "e1", "e2", "http://cb", 1);
		ListView list = payList();
		list.performItemClick(null, 0, 0);
		// The token changes after the products have come, so GameServer's order check refuses the
		// token and answers ret 1 with its reason.
		LoginUtils.getInstance().currToken = "expired";
		list.performItemClick(null, 1, 1);
		// Both the server's reason and the failure toast must show, and no pay page may start.
		waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowToast.showedToast("訂單無效"));
		assertEquals(null, shadowOf(main).peekNextStartedActivity());
		// With no active network, doPay must show the connect-first toast instead.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PayUtils.getInstance().doPay(main);
		assertEquals("請先連接網絡", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void productBadgeShowsOnlyForAMultipleAboveOne() {
		// A ProductInfo with nothing set must still get the pay_default icon.
		ProductInfo product = new ProductInfo();
		ProductAdapter adapter = new ProductAdapter(main, new ArrayList<ProductInfo>(Arrays.asList(product)));
		// The multiples 0 and 1 hide the badge, and 2 shows double_pay_icon_2. initPayArgs runs
		// before each getView because the adapter follows the multiple held in PayUtils' args.
		for (int multiple : new int[] {0, 1, 2}) {
			PayArgs args = new PayArgs();
			args.charge_multiple = multiple;
			PayUtils.getInstance().initPayArgs(main, args);
			View row = adapter.getView(0, null, null);
			ImageView badge = row.findViewById(R.id.product_multi_iv);
			assertEquals(multiple > 1 ? View.VISIBLE : View.GONE, badge.getVisibility());
			assertEquals(R.drawable.pay_default, drawable(row.findViewById(R.id.product_icon_iv)));
			if (multiple > 1) {
				assertEquals(R.drawable.double_pay_icon_2, drawable(badge));
			}
		}
	}

	@Test
	public void channelIconIsThePicWithoutItsExtensionOrTheDefault() {
		// The pic "pay_mycard.png" becomes R.drawable.pay_mycard once its extension is dropped,
		// and an empty pic falls back to channel_default. These are the two pics that GameServer's
		// channels serve.
		PayChannelInfo named = new PayChannelInfo();
		named.pic = "pay_mycard.png";
		PayChannelInfo bare = new PayChannelInfo();
		bare.pic = "";
		PayChannelAdapter adapter = new PayChannelAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(named, bare));
		assertEquals(R.drawable.pay_mycard, drawable(adapter.getView(0, null, null).findViewById(R.id.channel_icon_iv)));
		assertEquals(R.drawable.channel_default, drawable(adapter.getView(1, null, null).findViewById(R.id.channel_icon_iv)));
	}
}
