/*
 * Runs the incoming-call screen. It takes the call from the controller, shows the caller from the
 * number in the intent, registers as a SIP listener and starts the phone ringtone. Answer hands
 * the call to CallpadActivity, Decline declines it and clears the current call, and both finish
 * the screen. If the service reports this call disconnected first, the screen stops ringing,
 * removes the call and finishes on the UI thread.
 */
package com.milaren.android.icallapp.phone;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.milaren.android.R;
import com.milaren.android.common.alerts.Alert;
import com.milaren.android.common.alerts.AlertManager;
import com.milaren.android.common.alerts.RingtoneType;
import com.milaren.android.comms.sip.Call;
import com.milaren.android.comms.sip.CallController;
import com.milaren.android.comms.sip.CallEvent;
import com.milaren.android.comms.sip.CallStatus;
import com.milaren.android.comms.sip.SipService;
import com.milaren.android.icallapp.BaseActivity;
import com.milaren.android.utils.Log;
import com.milaren.android.utils.StringUtils;

/**
 * The incoming call, its number in the intent data (content:NUMBER): rings until answered,
 * declined or given up by the caller.
 */
public class InCallActivity extends BaseActivity implements View.OnClickListener, SipService.SipServiceListener
{
	private static final String logTag = "iCall.InCallActivity";

	private CallController callController;
	private SipService.SipServiceBinder sipServiceBinder;
	private Call call;
	private Alert ringAlert;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_incall);

		initNavBar(null, 0);

		callController = navBar.getCallController();
		// The call comes from the controller while the shown number comes from the intent; both
		// are taken to be the same call.
		call = callController.getCurrentCall();

		// For data content:5551234 the scheme-specific part is 5551234.
		String phoneNumber = getIntent().getData().getSchemeSpecificPart();
		String contactName = callController.findContactName(phoneNumber);
		TextView callerText = (TextView)findViewById(R.id.callerText);
		callerText.setText(contactName != null ? contactName : StringUtils.decoratePhoneNumber(phoneNumber));

		findViewById(R.id.answerButton).setOnClickListener(this);
		findViewById(R.id.declineButton).setOnClickListener(this);

		sipServiceBinder = iCallApp.getSipService();
		sipServiceBinder.addSipServiceListener(this);

		// The ring starts at once; it is stopped by a button, by the disconnect or in onDestroy.
		ringAlert = AlertManager.getInstance(this).createAlert(RingtoneType.RINGTONE_PHONE);
		ringAlert.present();
	}

	@Override
	protected void onDestroy()
	{
		sipServiceBinder.removeSipServiceListener(this);
		ringAlert.stop();
		callController.denitialize();
		super.onDestroy();
	}

	public void onClick(View view)
	{
		// Not listening any more: the call's own disconnect is handled here or by the callpad
		sipServiceBinder.removeSipServiceListener(this);
		ringAlert.stop();
		if(view.getId() == R.id.answerButton)
		{
			sipServiceBinder.answerCall(call);
			// The current call is left set, because the callpad reads it from the controller when
			// it is created.
			navBar.getActivityManager().startActivity(CallpadActivity.class, false);
		}
		else
		{
			sipServiceBinder.declineCall(call);
			// Only a decline clears the current call; an answer leaves it set for the callpad.
			callController.setCurrentCall(null);
		}
		finish();
	}

	public void onCallStatusChange(CallEvent event)
	{
		// Identity check: only a disconnect of the ringing call closes this screen.
		if(event.getStatus() == CallStatus.DISCONNECTED && event.getCall() == call)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if(Log.isLoggable(logTag, Log.DEBUG))
						Log.d(logTag, "onCallStatusChange: caller hung up: " + call);
					ringAlert.stop();
					// Unlike the callpad, nothing is added to the recent calls here.
					callController.removeCall(call);
					callController.setCurrentCall(null);
					finish();
				}
			});
		}
	}
}
