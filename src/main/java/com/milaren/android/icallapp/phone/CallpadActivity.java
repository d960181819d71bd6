/*
 * Runs the screen of an established call, bound to the call the controller holds as current when
 * the screen is created. Digit keys and the mute, hold and speaker toggles go to the SIP service
 * binder for that call, and End asks the controller to end it. The screen listens to the SIP
 * service and holds a wake lock from onCreate to onDestroy. When the service reports this call
 * disconnected, it records a recent call, clears the controller's state on the UI thread and
 * finishes.
 */
package com.milaren.android.icallapp.phone;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.milaren.android.R;
import com.milaren.android.comms.sip.Call;
import com.milaren.android.comms.sip.CallEvent;
import com.milaren.android.comms.sip.CallStatus;
import com.milaren.android.comms.sip.SipService;
import com.milaren.android.utils.Log;
import com.milaren.android.utils.StringUtils;

/**
 * The call in progress: DTMF keys, mute, hold, speaker and End; closes when the call is disconnected.
 */
public class CallpadActivity extends PadActivity implements View.OnClickListener, SipService.SipServiceListener
{
	private static final String logTag = "iCall.CallpadActivity";

	private SipService.SipServiceBinder sipServiceBinder;
	/**
	 * Fixed at creation; events for other calls are ignored by comparing against this reference.
	 */
	private Call call;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_callpad);

		initNavBar(null, 0);

		afterCreate();

		findViewById(R.id.muteButton).setOnClickListener(this);
		findViewById(R.id.holdButton).setOnClickListener(this);
		findViewById(R.id.speakerButton).setOnClickListener(this);
		findViewById(R.id.endButton).setOnClickListener(this);

		// The controller must already hold a current call before this screen starts, since its
		// number is read at once.
		call = callController.getCurrentCall();
		String phoneNumber = call.getPhoneNumber();
		String contactName = callController.findContactName(phoneNumber);
		TextView numberText = (TextView)findViewById(R.id.callpadNumber);
		// A known contact name wins; when the lookup returns null, the formatted number is shown.
		numberText.setText(contactName != null ? contactName : StringUtils.decoratePhoneNumber(phoneNumber));

		sipServiceBinder = iCallApp.getSipService();
		sipServiceBinder.addSipServiceListener(this);
		callController.acquireWakeLock();
	}

	@Override
	protected void onDestroy()
	{
		// Undoes what onCreate set up: the listener registration, the wake lock and the
		// controller.
		sipServiceBinder.removeSipServiceListener(this);
		callController.releaseWakeLock();
		callController.denitialize();
		super.onDestroy();
	}

	@Override
	protected void doExtraNumberKeyAction(char digit)
	{
		// Each pressed digit is sent on its own, as a one-character string, to this call.
		sipServiceBinder.dialDigits(call, String.valueOf(digit));
	}

	public boolean onTouch(View view, MotionEvent event)
	{
		// Only press and release are handled; other touch actions return false so the view can
		// process them.
		if(event.getAction() != MotionEvent.ACTION_DOWN &&
		   event.getAction() != MotionEvent.ACTION_UP)
			return false;

		boolean begin = (event.getAction() == MotionEvent.ACTION_DOWN);
		// Number keys are tried first. The add-contact key shows its pressed image on press,
		// restores its image on release and adds the contact on release.
		if(!processAnyNumberKey(view, event) && view.getId() == R.id.addContact)
		{
			contactButton.setImageBitmap(begin ? imageKeyAddOver : imageKeyAdd);
			if(begin == false)
				callController.addContact(this);
		}
		return true;
	}

	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.muteButton:
				// The toggle's checked state after the click is the new setting, so checked means
				// muted.
				sipServiceBinder.muteCall(call, ((ToggleButton)view).isChecked());
				break;
			case R.id.holdButton:
				sipServiceBinder.holdCall(call, ((ToggleButton)view).isChecked());
				break;
			case R.id.speakerButton:
				sipServiceBinder.speakerCall(call, ((ToggleButton)view).isChecked());
				break;
			case R.id.endButton:
				// End does not finish the screen here; that waits for the DISCONNECTED event in
				// onCallStatusChange.
				callController.endCall(true);
				break;
		}
	}

	public void onCallStatusChange(CallEvent event)
	{
		// Compared by identity, so only the call this screen was opened for closes it.
		if(event.getStatus() == CallStatus.DISCONNECTED && event.getCall() == call)
		{
			// Posted so the controller calls and finish run on the UI thread, whichever thread
			// delivered the event.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if(Log.isLoggable(logTag, Log.DEBUG))
						Log.d(logTag, "onCallStatusChange: call ended: " + call);
					// After End the call is already removed, and removeCall then changes nothing
					callController.addRecentCall(new RecentCall(call));
					callController.removeCall(call);
					callController.endCall(false);
					// Clears the controller's current call so a later screen does not read this
					// ended one.
					callController.setCurrentCall(null);
					callController.releaseWakeLock();
					// Finishing leads to onDestroy, which unregisters the listener and
					// deinitializes the controller.
					finish();
				}
			});
		}
	}
}
