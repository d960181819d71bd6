/*
 * Drives the messaging list end to end against the chat server. frank sends grace a message from a
 * chat screen, and grace's own connection must receive it. The nav bar's Mail item must then list
 * exactly that one session and reopen it with its history. After Clear the list must be empty and
 * the map saved on disk must be empty too. FarEnd sets up the roster and grace's side, and the
 * @After method closes both connections.
 */
package com.milaren.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.milaren.android.Host;
import com.milaren.android.R;
import com.milaren.android.Servers;
import com.milaren.android.common.ActivityManager;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.messaging.ChatActivity;
import com.milaren.android.icallapp.messaging.MessagingActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The messaging list: NavBar's Mail shows the chat sessions, opens one, clears them. */
@RunWith(RobolectricTestRunner.class)
public class MessagingListTest {

	private Host host;
	private FarEnd grace;

	/**
	 * FarEnd.end accepts a null host or grace, so it still runs when the test fails before either
	 * is set.
	 */
	@After
	public void end() {
		FarEnd.end(host, grace);
	}

	/**
	 * A tap sent as raw touch events, down then up at 0,0 with zero times; the nav bar's Mail item
	 * is driven this way, not with performClick.
	 */
	private static void tap(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void listOpenAndClear() throws Exception {
		grace = FarEnd.grace(true);
		host = Servers.signedIn("frank", "frankpw");
		FarEnd.up(host);
		ActivityManager.getInstance((ICallApplication) host.app).startChatActivity(FarEnd.GRACE);
		host.waitFor("chat", () -> host.top() instanceof ChatActivity);
		((EditText) host.top().findViewById(R.id.editTextOut)).append("see you");
		host.top().findViewById(R.id.buttonSend).performClick();
		// receive waits up to 10 seconds and returns null on timeout, so a lost message fails here
		// with a NullPointerException from getBody.
		assertEquals("see you", grace.receive().getBody());
		host.back();

		tap(host.top().findViewById(R.id.navMail));
		host.idle();
		MessagingActivity messaging = host.top(MessagingActivity.class);
		ListView list = messaging.getListView();
		assertEquals(1, list.getCount());
		// The list's items are the chat names themselves, so its one entry equals grace's bare
		// address.
		assertEquals(FarEnd.GRACE, list.getItemAtPosition(0));
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.idle();
		assertEquals(FarEnd.GRACE, host.top(ChatActivity.class).getCurrentChatSession().getChatName());
		// The reopened chat must show the earlier sent text and the name "grace".
		assertTrue(host.texts().containsAll(List.of("see you", "grace")));
		host.back();

		assertEquals(messaging, host.top());
		// Clear is driven by handing onOptionsItemSelected a menu item that carries
		// R.id.itemClear.
		messaging.onOptionsItemSelected(new ActionMenuItem(messaging, 0, R.id.itemClear, 0, 0, "Clear"));
		host.idle();
		assertEquals(0, list.getCount());
		// The sessions file is read back from disk, so the clear must reach storage as well as the
		// list.
		assertTrue(FarEnd.saved(host).isEmpty());
	}
}
