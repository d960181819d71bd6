/*
 * Test helpers that act on a Host's top activity as a user would, then run host.idle so queued
 * work finishes before the next assertion. press sends raw touch events, click uses performClick,
 * and menu hands an ActionMenuItem to the activity's OnMenuItemSelectedListener. call and incoming
 * combine these with pjsua's far-end calls into whole calls. Both end in waitRestart, so callers
 * can go on once the stack is registered again.
 */
package com.milaren.android.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock.OnMenuItemSelectedListener;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.milaren.android.Host;
import com.milaren.android.R;
import com.milaren.android.comms.sip.SipService;
import com.milaren.android.icallapp.phone.CallpadActivity;

import org.pjsip.pjsua.pjsua;

/** What a user does on the phone screens, and what the far end does. */
class Phone {

	/**
	 * Indexed by digit value, so DIGITS[c - '0'] maps '0' to '9' onto their key ids.
	 */
	private static final int[] DIGITS = { R.id.dail0, R.id.dail1, R.id.dail2, R.id.dail3, R.id.dail4, R.id.dail5,
			R.id.dail6, R.id.dail7, R.id.dail8, R.id.dail9 };

	/** Touches a key: ACTION_DOWN, then ACTION_UP. */
	static void press(Host host, int id) {
		View v = host.top().findViewById(id);
		// Down and up share one timestamp, making a tap of zero duration.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		host.idle();
	}

	static void keys(Host host, String keys) {
		// Any character other than a digit, # or * falls outside the table: '-' gives index -3 and
		// throws ArrayIndexOutOfBoundsException.
		for (char c : keys.toCharArray())
			press(host, c == '#' ? R.id.dailPound : c == '*' ? R.id.dailStar : DIGITS[c - '0']);
	}

	static void click(Host host, int id) {
		host.top().findViewById(id).performClick();
		host.idle();
	}

	static void menu(Host host, int id) {
		// The top activity must implement OnMenuItemSelectedListener, or the cast throws.
		Activity a = host.top();
		((OnMenuItemSelectedListener) a).onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new ActionMenuItem(a, 0, id, 0, 0, "x"));
		host.idle();
	}

	static void confirm(Host host) {
		((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
	}

	static String text(Host host, int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	static String number(Host host) {
		return ((EditText) host.top().findViewById(R.id.phoneText)).getText().toString();
	}

	static boolean onCall(Host host) {
		return host.service(SipService.class).isOnCall();
	}

	/** The recents row that shows text. */
	static View row(Host host, String text) {
		// Only the list's laid-out children are searched; the match is on the phoneNumber text.
		ListView list = ((ListActivity) host.top()).getListView();
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.phoneNumber)).getText().toString().equals(text))
				return list.getChildAt(i);
		throw new AssertionError("no row " + text + " in " + host.texts());
	}

	static void tapRow(Host host, String text) {
		ListView list = ((ListActivity) host.top()).getListView();
		// The row's child index is passed as its item position, along with the adapter's id at
		// that position.
		int pos = list.indexOfChild(row(host, text));
		list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
		host.idle();
	}

	static int callId(Host host) {
		// Valid only with CallpadActivity on top, where the nav bar's call controller holds the
		// current call.
		return ((CallpadActivity) host.top()).getNavBar().getCallController().getCurrentCall().getID();
	}

	/** Dials number on the keypad; the far end answers, the user ends the call. */
	static void call(Host host, String number) {
		// Baseline taken before dialling; waitRestart waits for a registration past it.
		int regs = pjsua.registrations();
		keys(host, number);
		press(host, R.id.placeCall);
		host.waitFor("callpad", () -> host.top() instanceof CallpadActivity);
		pjsua.farEndAnswer(callId(host));
		click(host, R.id.endButton);
		waitRestart(host, regs);
	}

	/** A call from number, answered and ended by the user. */
	static void incoming(Host host, String number) {
		int regs = pjsua.registrations();
		pjsua.farEndIncomingCall(number);
		host.idle();
		// Answer and end run back to back; each click idles before the next.
		click(host, R.id.answerButton);
		click(host, R.id.endButton);
		waitRestart(host, regs);
	}

	/** The SIP service restarts the stack after a call: waits until it has registered again. */
	static void waitRestart(Host host, int registrations) {
		// Both conditions hold only once the stack has registered again since the baseline and has
		// exactly one account.
		host.waitFor("SIP restart", () -> pjsua.registrations() > registrations && pjsua.accounts().size() == 1);
		host.idle();
	}
}
