/*
 * Exercises the Extras flow of a signed-in app. openExtras wraps SellingService's private
 * marketService field in a recording proxy, then touches the Extras nav item and waits for the
 * product list. Every billing request and its answer are appended to requests and answers in call
 * order. This lets the tests check the sequence of BILLING_REQUEST methods and match request ids.
 * The tests read the product row and page, activate a purchase unpaid and then paid through
 * MarketBillingService, and send purchase-state broadcasts the app never asked for. They check
 * views, sent broadcasts, the SellingService log and the brochure WebView's last loaded HTML.
 */
package com.milaren.android.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.MarketBillingService;
import com.milaren.android.Host;
import com.milaren.android.R;
import com.milaren.android.Servers;
import com.milaren.android.icallapp.billing.ProductActivity;
import com.milaren.android.icallapp.billing.PurchaseActivity;
import com.milaren.android.icallapp.billing.SellingService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Extras: from the nav bar's Extras to the product list, the product page and its
 * purchase request through the Market billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

	/**
	 * Extra key of the response broadcast; its arrival tells the unpaid test that the purchase
	 * request was answered.
	 */
	private static final String RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";

	private Host host;
	/** The requests SellingService sent the Market, and its answers, in order. */
	private final List<Bundle> requests = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Both lists are synchronized because the proxy adds from whatever thread SellingService uses
	 * to call the Market, while the test thread reads; methods() holds the lock while it iterates.
	 */
	private final List<Bundle> answers = Collections.synchronizedList(new ArrayList<>());

	/** Signed in, taps Extras in the nav bar and waits for the loaded product list. */
	private PurchaseActivity openExtras() throws Exception {
		host = Servers.signedIn("heidi", "heidipw");
		SellingService selling = host.service(SellingService.class);
		// The field is swapped after sign-in, when the service already holds its Market object.
		// The proxy records the request, delegates to the saved original, then records the answer
		// before returning it.
		Field f = SellingService.class.getDeclaredField("marketService");
		f.setAccessible(true);
		IMarketBillingService market = (IMarketBillingService) f.get(selling);
		f.set(selling, (IMarketBillingService) request -> {
			requests.add(request);
			Bundle answer = market.sendBillingRequest(request);
			answers.add(answer);
			return answer;
		});
		View nav = host.top().findViewById(R.id.navExtras);
		// Both events share the time t as their down time and event time.
		long t = SystemClock.uptimeMillis();
		nav.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		nav.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		// The list counts as loaded only once it has at least one laid-out child, not merely once
		// PurchaseActivity is on top.
		host.waitFor("product list", () -> host.top() instanceof PurchaseActivity
				&& host.top(PurchaseActivity.class).getListView().getChildCount() > 0);
		return host.top(PurchaseActivity.class);
	}

	private ProductActivity openProduct() throws Exception {
		ListView list = openExtras().getListView();
		// Opens the first product row, so every product-page test works on the list's first
		// product.
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.waitFor("product page", () -> host.top() instanceof ProductActivity);
		return host.top(ProductActivity.class);
	}

	private static String brochure(ProductActivity page) {
		// Reads the HTML last passed to the WebView's loadData through Robolectric's shadow, since
		// these tests render no web content.
		return shadowOf((WebView) page.findViewById(R.id.textViewBrochure)).getLastLoadData().data;
	}

	private List<String> methods() {
		List<String> methods = new ArrayList<>();
		synchronized (requests) {
			for (Bundle request : requests) {
				methods.add(request.getString("BILLING_REQUEST"));
			}
		}
		return methods;
	}

	/**
	 * Returns the first broadcast the app sent with this action, or null if there is none;
	 * Robolectric keeps every broadcast sent during the test.
	 */
	private Intent broadcast(String action) {
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void productListAndPage() throws Exception {
		PurchaseActivity extras = openExtras();
		ListView list = extras.getListView();
		assertEquals("one product", 1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("Test Product", ((TextView) row.findViewById(R.id.productTitle)).getText().toString());
		assertEquals("Test product.", ((TextView) row.findViewById(R.id.productDesc)).getText().toString());
		assertEquals("$0.0", ((TextView) row.findViewById(R.id.productPrice)).getText().toString());
		ImageView icon = row.findViewById(R.id.productIcon);
		assertTrue(icon.isShown());
		// The row's icon bitmap must be 48 pixels wide.
		assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		host.screenshot("extras-list");

		list.performItemClick(row, 0, 0);
		host.waitFor("product page", () -> host.top() instanceof ProductActivity);
		ProductActivity page = host.top(ProductActivity.class);
		assertEquals("Test Product", ((TextView) page.findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals("$0.0", ((TextView) page.findViewById(R.id.textViewPrice)).getText().toString());
		assertEquals("Activate Test Product", ((TextView) page.findViewById(R.id.buttonActivate)).getText().toString());
		assertNotNull(((ImageView) page.findViewById(R.id.imageViewProductIcon)).getDrawable());
		assertEquals("<html><body><h2>Test product</h2></body></html>", brochure(page));
		host.screenshot("extras-product");
	}

	@Test
	public void activateUnpaidBuysNothing() throws Exception {
		ProductActivity page = openProduct();
		List<String> shown = host.texts();
		page.findViewById(R.id.buttonActivate).performClick();
		// The response broadcast marks the end of the request; host.idle then runs whatever it
		// posted.
		host.waitFor("the Market's answer", () -> broadcast(RESPONSE_CODE) != null);
		host.idle();

		Bundle request = requests.get(0);
		assertEquals("REQUEST_PURCHASE", request.getString("BILLING_REQUEST"));
		assertEquals("android.test.purchased", request.getString("ITEM_ID"));
		assertEquals("subs", request.getString("ITEM_TYPE"));
		// The purchase screen ran (it answers the request) and the buyer left it unpaid.
		Intent response = broadcast(RESPONSE_CODE);
		// The broadcast's request_id must equal the REQUEST_ID the Market answered, tying the
		// response to this request; the code 1 is the one the test names as user canceled.
		assertEquals(answers.get(0).getLong("REQUEST_ID"), response.getLongExtra("request_id", 0));
		assertEquals(1 /* RESULT_USER_CANCELED */, response.getIntExtra("response_code", -1));

		// An unpaid purchase makes no further Market calls and sends no IN_APP_NOTIFY, and the
		// page's texts, dialog and brochure stay as they were.
		assertEquals(List.of("REQUEST_PURCHASE"), methods());
		assertNull(broadcast("com.android.vending.billing.IN_APP_NOTIFY"));
		assertTrue(host.top() == page);
		assertEquals(shown, host.texts());
		assertNull(host.dialog());
		assertEquals("<html><body><h2>Test product</h2></body></html>", brochure(page));
	}

	@Test
	public void activatePaidCompletesThePurchase() throws Exception {
		// The default handler is replaced for this test so that an exception on an app thread is
		// collected rather than lost; finally restores the previous handler for the other tests.
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			ProductActivity page = openProduct();
			// setPaid(true) makes the Market side report the next purchase as paid.
			MarketBillingService.setPaid(true);
			page.findViewById(R.id.buttonActivate).performClick();
			host.waitFor("success alert", () -> host.dialog() != null);
			Dialog alert = host.dialog();
			assertTrue(host.texts().toString(), host.texts().contains("Purchase has been completed"));
			assertEquals("<html><body><h2>Purchase has been completed</h2></body></html>", brochure(page));
			host.screenshot("extras-paid");
			// A paid purchase runs three requests in order: the purchase, purchase information for
			// the notification, then confirmation. CONFIRM_NOTIFICATIONS can come after the alert,
			// so the test waits for it.
			host.waitFor("confirmed", () -> methods().contains("CONFIRM_NOTIFICATIONS"));
			assertEquals(List.of("REQUEST_PURCHASE", "GET_PURCHASE_INFORMATION", "CONFIRM_NOTIFICATIONS"), methods());
			String notifyId = String.valueOf(answers.get(0).getLong("REQUEST_ID"));
			// The confirmation carries exactly one notify id, equal as a string to the REQUEST_ID
			// of the first answer.
			assertEquals(List.of(notifyId), List.of(requests.get(2).getStringArray("NOTIFY_IDS")));
			Thread.sleep(500); // the purchase thread ends after the alert is posted
			assertEquals("no app thread died", List.of(), crashes);
			assertTrue(alert.isShowing());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void purchaseStateWithoutKnownNonceIsNotConfirmed() throws Exception {
		ProductActivity page = openProduct();
		// Broadcasts another app could send: a purchase state whose nonce the app never made, and one that isn't JSON.
		for (String data : new String[] { "{\"nonce\":42,\"orders\":[]}", "paid" }) {
			host.app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
					.setPackage(host.app.getPackageName()).putExtra("inapp_signed_data", data).putExtra("inapp_signature", ""));
		}
		host.idle();
		List<String> errors = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("iCall.SellingService")) {
			errors.add(item.msg);
		}
		// Each rejection is logged under iCall.SellingService with its own message, and neither
		// leads to a Market request, a dialog or a changed brochure.
		assertTrue(errors.toString(), errors.contains("SellingService.purchaseStateChanged - nonce not found: 42"));
		assertTrue(errors.toString(), errors.contains("SellingService.purchaseStateChanged - JSONException"));
		assertEquals(List.of(), methods());
		assertNull(host.dialog());
		assertEquals("<html><body><h2>Test product</h2></body></html>", brochure(page));
		assertFalse(host.texts().contains("Purchase has been completed"));
	}
}
