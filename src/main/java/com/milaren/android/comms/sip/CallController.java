package com.milaren.android.comms.sip;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.text.Editable;

import com.milaren.android.common.ActivityManager;
import com.milaren.android.comms.sip.pj.PjCall;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.phone.KeypadActivity;
import com.milaren.android.icallapp.phone.RecentCall;
import com.milaren.android.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * CallController handles the communication between call related entities
 */
public class CallController implements SipService.SipServiceListener {

	private static final String logTag = "iCall.CallController";
	/**
	 * Static, so the list and current call are shared by every CallController instance.
	 */
	private static List<RecentCall> recentCalls = new ArrayList<RecentCall>();
	private static Call currentCall;
	private static Editable currentPhoneNumber;

	private ICallApplication iCallApp;
	private SipService.SipServiceBinder sipService;
	private Activity parent;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private boolean parentVisible;

	public CallController(ICallApplication iCallApp, Activity parent) {
		this.iCallApp = iCallApp;
		this.parent = parent;
		initialize();
	}

	public void initialize() {
		sipService = iCallApp.getSipService();
		if (sipService != null)
			sipService.addSipServiceListener(this);
		else
			Log.w(logTag, "CallController(..): Sip service is not running");

		powerManager = (PowerManager) iCallApp.getSystemService(Context.POWER_SERVICE);
	}

	public void denitialize() {
		if (sipService != null)
			sipService.removeSipServiceListener(this);
	}

	/**
	 * initiate is true when this side hangs up; either way the keypad entry is cleared, but only
	 * while the SIP service is bound.
	 */
	public void endCall(boolean initiate) {
		if (sipService != null) {
			if (initiate) {
				Call call = getCurrentCall();
				sipService.endCall(call);
			}
			
			// this will clear any call info that was entered
			KeypadActivity keypadActivity = ActivityManager.getInstance(iCallApp).getKeypadActivity();
			keypadActivity.clearPhoneNumber();
		}
	}

	public void removeCall(Call call) {
		sipService.removeCall(call);
	}

	public void addContact(Context ctx) {
		String phoneNumber;
		if (currentCall != null) {
			phoneNumber = currentCall.getPhoneNumber();
		} else {
			// the dialpad has a phone number entered
			phoneNumber = getCurrentPhoneNumber().toString();
		}
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		// A "+" is prefixed, so the stored number is expected without its international prefix.
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, "+" + phoneNumber);
		ctx.startActivity(intent);
	}

	/////////////////////////////////////////////////////////////////////
	/////////////  FROM SipServiceListener INTERFACE  ///////////////////
	/////////////////////////////////////////////////////////////////////

	@Override
	public void onCallStatusChange(CallEvent event) {
		CallStatus status = event.getStatus();
		Call call = event.getCall();

		if (Log.isLoggable(logTag, android.util.Log.DEBUG))
			Log.d(logTag, "onCallStatusChange: ==>>  event status: " + status);

		// Handle incoming call
		if (status == CallStatus.INCOMING) {
			// Signal that the incoming call is ringing
			if (call instanceof PjCall)
				((PjCall) call).ringing();

			// Set the current call to incoming call
			setCurrentCall(call);

			// Get the remote number
			String remoteCaller = call.getRemoteNumber();

			// start the in call activity for the remote caller
			ActivityManager.getInstance(iCallApp).startInCallActivity(remoteCaller);
		}
	}

	/**
	 * A single partial wake lock is created lazily and reused; the isHeld check keeps repeated
	 * calls from stacking acquisitions.
	 */
	public void acquireWakeLock() {
		if (wakeLock == null)
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "iCallWakeLock");
		if (!wakeLock.isHeld())
			wakeLock.acquire();
	}

	public void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}

	///////////////////////////////////////////////////////////////////
	/////////////  RECENT CALL INFO METHODS  ///////////////////////////
	///////////////////////////////////////////////////////////////////

	/**
	 * Returns the list of recent calls held in memory
	 * @return the list of recent calls
	 */
	public List<RecentCall> getRecentCalls() {
		return recentCalls;
	}

	/**
	 * Adds a recent call to the list of recent calls and then serializes
	 * the list to a file
	 * @param recentCall
	 */
	public void addRecentCall(RecentCall recentCall) {
		// make sure we only log a recent call once
		if (!recentCall.isLogged()) {
			recentCalls.add(0, recentCall);
			// Each change rewrites the whole list to disk.
			saveRecentCalls();
			recentCall.setLogged(true);
		}
	}

	/**
	 * Removes all recent calls from the list and serialized file that 
	 * match the specified phone number
	 * @param phoneNumber the phone number
	 */
	public void removeRecentCallsByPhoneNumber(String phoneNumber) {
		// Matches are collected first, then removed, since removing inside the for-each loop would
		// throw ConcurrentModificationException.
		List<RecentCall> callsToRemove = new ArrayList<RecentCall>();
		if (phoneNumber != null) {
			for (RecentCall recentCall : recentCalls) {
				if (phoneNumber.equals(recentCall.getPhoneNumber()))
					callsToRemove.add(recentCall);
			}

			recentCalls.removeAll(callsToRemove);
			saveRecentCalls();
		}
	}

	/**
	 * Remove a recent call from the list
	 * @param call
	 */
	public void removeRecentCall(Call call) {
		for (RecentCall recentCall : recentCalls) {
			if (call.equals(recentCall.getCall())) {
				recentCalls.remove(recentCall);
				saveRecentCalls();
				// Leaving right after the removal keeps the iterator from being used on the
				// modified list; only the first match is removed.
				break;
			}
		}
	}

	private File getRecentCallsPath() {
		String dirName = "iCallData";
		String fileName = "RecentCalls";

		File dataDir = parent.getDir(dirName, Context.MODE_PRIVATE);
		return new File(dataDir, fileName);
	}

	/**
	 * Serializes the list of recent calls to a file
	 */
	private void saveRecentCalls() {
		try {
			File filePath = getRecentCallsPath();
			if (Log.isLoggable(logTag, android.util.Log.INFO))
				Log.i(logTag, "saveRecentCalls: filePath = " + filePath.getAbsolutePath());

			// Overwrites the file; on an I/O failure the error is logged and the in-memory list is
			// kept.
			FileOutputStream fileOutStream = new FileOutputStream(filePath);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutStream);
			objectOutputStream.writeObject(recentCalls);
			objectOutputStream.close();
			fileOutStream.close();

		} catch (FileNotFoundException ex) {
			Log.e(logTag, "saveRecentCalls - FileNotFoundException", ex);

		} catch (IOException ex) {
			Log.e(logTag, "saveRecentCalls - IOException", ex);
		}
	}

	/**
	 * Loads a list of recent calls from a serialized file into memory
	 */
	@SuppressWarnings("unchecked")
	public void loadRecentCalls() {
		File filePath = getRecentCallsPath();
		try {
			if (Log.isLoggable(logTag, android.util.Log.INFO))
				Log.i(logTag, "loadRecentCalls: filePath = " + filePath.getAbsolutePath());

			FileInputStream fileInStream = new FileInputStream(filePath);
			ObjectInputStream objectInputStream = new ObjectInputStream(fileInStream);
			// Replaces the shared static list with the deserialized one; on any failure the
			// previous list stays.
			recentCalls = (List<RecentCall>) objectInputStream.readObject();
			objectInputStream.close();
			fileInStream.close();

		} catch (InvalidClassException ex) {
			// A class change made the stored data unreadable, so the list is cleared and the file
			// is rewritten empty.
			Log.w(logTag, "loadRecentCalls - InvalidClassException, older version: " + ex.getMessage());
			clearRecentCalls();

		} catch (ClassNotFoundException ex) {
			Log.e(logTag, "loadRecentCalls - ClassNotFoundException", ex);

		} catch (FileNotFoundException ex) {
			Log.w(logTag, "loadRecentCalls - File Not Found: " + filePath);

		} catch (IOException ex) {
			Log.e(logTag, "loadRecentCalls - IOException", ex);
		}
	}

	/**
	 * Clear the list of recent calls in memory and serialized file
	 */
	public void clearRecentCalls() {
		recentCalls.clear();
		saveRecentCalls();
	}

	///////////////////////////////////////////////////////////////////
	/////////////  CONTACTS INFO METHODS  //////////////////////////////
	///////////////////////////////////////////////////////////////////

	public String findContactName(String phoneNumber) {
		String contactName = null;
		ContentResolver cr = parent.getContentResolver();
		// The number is URI-encoded so that characters such as "+" or "#" survive the lookup path.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor cursor = cr.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
 				// Takes the first match only; returns null when no contact matches or the query
 				// fails.
 				contactName = cursor.getString(0);
			}
			cursor.close();
		}
		return contactName;
	}

	///////////////////////////////////////////////////////////////////
	/////////////  GETTER / SETTER METHODS  ////////////////////////////
	///////////////////////////////////////////////////////////////////

	public boolean isParentVisible() {
		return parentVisible;
	}

	public void setParentVisible(boolean parentVisible) {
		this.parentVisible = parentVisible;
	}

	public Call getCurrentCall() {
		return currentCall;
	}

	public void setCurrentCall(Call currentCall) {
		CallController.currentCall = currentCall;
	}

	public Editable getCurrentPhoneNumber() {
		return currentPhoneNumber;
	}

	public void setCurrentPhoneNumber(Editable currentPhoneNumber) {
		CallController.currentPhoneNumber = currentPhoneNumber;
	}

	public void setCurrentPhoneNumber(CharSequence text) {
		// Changes the shared Editable in place, so views bound to it update; it must have been set
		// first.
		currentPhoneNumber.clear();
		currentPhoneNumber.append(text);
	}
}
