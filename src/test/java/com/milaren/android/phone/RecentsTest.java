/*
 * Drives the recents screens on a Robolectric host signed in as one account with two outgoing
 * calls to one number and one incoming call from another. The first test checks that the list
 * groups calls per number with a count, that the detail screen tags each call by direction, and
 * that tapping a row dials. The second checks that edit mode deletes a whole number in the list
 * but a single call in the details, and that Clear asks first with a prompt that depends on the
 * screen. Both tests start from withCalls, so every count asserted rests on those three calls.
 */
package com.milaren.android.phone;

import static org.junit.Assert.*;

import com.milaren.android.Host;
import com.milaren.android.R;
import com.milaren.android.Servers;
import com.milaren.android.icallapp.phone.CallpadActivity;
import com.milaren.android.icallapp.phone.KeypadActivity;
import com.milaren.android.icallapp.phone.RecentsDetailActivity;
import com.milaren.android.icallapp.phone.RecentsListActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua;
import org.robolectric.RobolectricTestRunner;

/** Recents. */
@RunWith(RobolectricTestRunner.class)
public class RecentsTest {

	/**
	 * Numbers as the screens format them, so rows are looked up and texts compared with these
	 * strings rather than with the raw digits that were dialled.
	 */
	private static final String A = "(555) 123-4567", B = "(555) 987-6543";

	/**
	 * Calls A, receives from B, calls A again, then opens Recents from the menu; returns with the
	 * list on top so callers can find rows by A and B.
	 */
	private static Host withCalls() throws Exception {
		Host host = Servers.signedIn("carol", "carolpw");
		Phone.call(host, "5551234567");
		Phone.incoming(host, "5559876543");
		Phone.call(host, "5551234567");
		Phone.menu(host, R.id.itemRecents);
		assertTrue(host.top() instanceof RecentsListActivity);
		return host;
	}

	/**
	 * The row's time label begins with a count or a direction tag before the time itself, which is
	 * why callers match only its prefix.
	 */
	private static String time(Host host, String number) {
		return ((android.widget.TextView) Phone.row(host, number).findViewById(R.id.phoneTime)).getText().toString();
	}

	/** One row per number with its count; details list its calls in and out; a tap dials. */
	@Test
	public void countsDetailsAndTapToDial() throws Exception {
		Host host = withCalls();
		// A was called twice, so its single row shows "(2)"; B's one incoming call gives "(1)".
		assertTrue(time(host, A).startsWith("(2)  "));
		assertTrue(time(host, B).startsWith("(1)  "));
		host.screenshot("recents");

		// In the list, the row's call button opens the details for that number rather than
		// dialling it.
		Phone.row(host, B).findViewById(R.id.callButton).performClick();
		host.idle();
		assertTrue(host.top() instanceof RecentsDetailActivity);
		assertTrue(time(host, B).startsWith("(in)  "));
		Phone.menu(host, android.R.id.home);
		Phone.row(host, A).findViewById(R.id.callButton).performClick();
		host.idle();
		List<String> texts = host.texts();
		// Both outgoing calls to A show as separate "(out)" entries, and B's number does not
		// appear in A's details.
		assertEquals(2, texts.stream().filter(t -> t.startsWith("(out)  ")).count());
		assertFalse(texts.contains(B));
		host.screenshot("recents_detail");

		Phone.menu(host, android.R.id.home);
		// Registration count taken before the call, so the wait after hanging up has something to
		// compare against.
		int regs = pjsua.registrations();
		// A tap on the row itself, not its call button, dials the number.
		Phone.tapRow(host, B);
		host.waitFor("callpad", () -> host.top() instanceof CallpadActivity);
		assertEquals(B, Phone.text(host, R.id.callpadNumber));
		Phone.click(host, R.id.endButton);
		Phone.waitRestart(host, regs);
		assertTrue(host.top() instanceof KeypadActivity);
	}

	/** Edit deletes a row (all its calls) in the list, one call in the details; Clear asks first. */
	@Test
	public void editDeleteAndClear() throws Exception {
		Host host = withCalls();
		// Opens A's details; the edit mode switched on next applies to that screen.
		Phone.row(host, A).findViewById(R.id.callButton).performClick();
		host.idle();
		Phone.menu(host, R.id.itemEdit);
		Phone.row(host, A).findViewById(R.id.callButton).performClick();
		host.idle();
		// After one call is deleted in edit mode, A's number still appears exactly once on the
		// details screen.
		assertEquals(1, host.texts().stream().filter(t -> t.equals(A)).count());
		Phone.menu(host, R.id.itemClear);
		// In the details, Clear names the number in its prompt; confirming removes A from the
		// screen.
		assertTrue(host.texts().contains("Clear Recent Calls for\n" + A + "?"));
		Phone.confirm(host);
		assertFalse(host.texts().contains(A));

		Phone.menu(host, android.R.id.home);
		// Back in the list, A's row is gone together with all of its calls, while B's remains.
		assertTrue(host.texts().contains(B));
		assertFalse(host.texts().contains(A));
		// A third number arrives so the list still has a row after B's is deleted below.
		Phone.incoming(host, "5550001111");
		Phone.menu(host, R.id.itemRecents);
		Phone.menu(host, R.id.itemEdit);
		host.screenshot("recents_edit");
		// In list edit mode, the call button deletes the whole row instead of opening its details.
		Phone.row(host, B).findViewById(R.id.callButton).performClick();
		host.idle();
		assertFalse(host.texts().contains(B));
		assertTrue(host.texts().contains("(555) 000-1111"));
		Phone.menu(host, R.id.itemClear);
		// From the list, Clear asks about the whole list; once confirmed, the list's adapter holds
		// no rows.
		assertTrue(host.texts().contains("Clear Recent Calls list?"));
		Phone.confirm(host);
		assertFalse(host.texts().contains("(555) 000-1111"));
		assertEquals(0, ((RecentsListActivity) host.top()).getListView().getCount());
	}
}
