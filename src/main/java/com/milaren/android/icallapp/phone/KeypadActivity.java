/*
 * Dial-pad screen: the keypad builds a phone number in a read-only text field that is reformatted
 * on every change, and the call button hands the number to the SIP service. onStart can take a
 * number from a tel: call or dial intent, or from a KeypadIntent, and may place the call at once.
 * onStart and onStop add and remove this activity as a SIP service listener. The field's Editable
 * is shared with the call controller, and a disconnect event clears the number and moves the call
 * to the recent-calls list.
 */
package com.milaren.android.icallapp.phone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.milaren.android.R;
import com.milaren.android.common.IntentWrapper;
import com.milaren.android.common.IntentWrapperFactory;
import com.milaren.android.common.alerts.Alert;
import com.milaren.android.common.alerts.AlertManager;
import com.milaren.android.common.alerts.SoundType;
import com.milaren.android.comms.sip.Call;
import com.milaren.android.comms.sip.CallEvent;
import com.milaren.android.comms.sip.CallStatus;
import com.milaren.android.comms.sip.SipException;
import com.milaren.android.comms.sip.SipService;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.utils.IncidentReporter;
import com.milaren.android.utils.Log;
import com.milaren.android.utils.NetworkUtils;
import com.milaren.android.utils.StringUtils;

public class KeypadActivity extends PadActivity implements View.OnTouchListener, TextWatcher, SipService.SipServiceListener
{
	/**
	 * Stripped form of the number that afterTextChanged last decorated; a match with it stops that
	 * method from reformatting its own edits.
	 */
	private String lastStrippedPhoneNumber;
	/**
	 * The field's live Editable, set in onStart and also given to callController; backspace, call
	 * and clear all act on it.
	 */
	private Editable phoneNumberEdit;
	private EditText phoneText;
	private Bitmap imageKeyCall;
	private Bitmap imageKeyCallOver;
	private Bitmap imageKeyBack;
	private Bitmap imageKeyBackOver;
	
	int NAV_SELECTED_COLOR = 0xffaaaaff;
	int NAV_UNSELECTED_COLOR = 0xff999999;
	int NAV_DISABLED_COLOR = 0xff444444;
	
	private static final String logTag = "iCall.KeypadActivity";
	
	
	/**
	 * Tracks whether this activity is on the SIP service's listener list, so onStart and startCall
	 * add it at most once between stops.
	 */
	private boolean sipServiceListenerRegistered = false;
	/**
	 * While true, releasing the call or add-contact button does nothing.
	 */
	private boolean callIncoming;
	
	static final int PICK_CONTACT_REQUEST = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        
        super.onCreate(savedInstanceState);
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.phone_keypad);
        
        ViewGroup keyboardPane = (ViewGroup)findViewById(R.id.keyboardPane);

        initNavBar(keyboardPane, R.id.navKeypad);
        
		ImageView backButton = (ImageView)findViewById(R.id.backButton);
		imageKeyBack = loadImage(backButton, R.drawable.btn_delete_normal);
		imageKeyBackOver = loadImage(R.drawable.btn_delete_over);
		backButton.setOnTouchListener(this);
        
		callButton = (ImageView)findViewById(R.id.placeCall);
		imageKeyCall = loadImage(callButton, R.drawable.btn_call_normal);
		imageKeyCallOver = loadImage(R.drawable.btn_call_over);
		callButton.setOnTouchListener(this);
		
        phoneText = (EditText)findViewById(R.id.phoneText);
        // TYPE_NULL keeps the soft keyboard away, so digits arrive only through the on-screen keys
        // via doExtraNumeralDigitAction.
        phoneText.setInputType(InputType.TYPE_NULL);
        phoneText.setCursorVisible(false);
        // Every edit, including ones made in code, passes through afterTextChanged for formatting.
        phoneText.addTextChangedListener(this);

        // Runs after setContentView and initNavBar because afterCreate looks up the digit views
        // and takes callController from navBar.
        afterCreate();
		
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Nothing is registered if the service is not bound yet; startCall tries again before
		// dialing.
		checkSipServiceListenerRegistered();

    	String phoneNumber = null;
    	Intent intent = getIntent();
        String action = intent.getAction();
        boolean goInCall = false;
        IntentWrapper intentWrap = IntentWrapperFactory.createIntentWrapper(iCallApp, intent);
        
        // ACTION_CALL and CALL_PRIVILEGED dial at once, ACTION_DIAL only fills in the number, and
        // the app's own KeypadIntent dial action also places the call.
        if(Intent.ACTION_CALL.equals(action))
        {
        	phoneNumber = parseTelData(intent.getDataString());
        	goInCall = true;
        }
        else if("android.intent.action.CALL_PRIVILEGED".equals(action))
        {
        	phoneNumber = parseTelData(intent.getDataString());
        	goInCall = true;
        }
        else if(Intent.ACTION_DIAL.equals(action))
        {
        	phoneNumber = parseTelData(intent.getDataString());
        	goInCall = false;
        }
        else if(KeypadIntent.ACTION_DIAL.equals(intent.getAction()))
		{
			// The cast holds only if the wrapper made for this action is a KeypadIntent; otherwise
			// it throws ClassCastException.
			phoneNumber = ((KeypadIntent) intentWrap).getPhoneNumber();
			goInCall = true;
		}
        
        // Handled once: onStart runs again when the keypad shows after the call
        intent.setAction(null);

        if(phoneNumber != null)
        	phoneText.setText(phoneNumber);
	
        // Fetched after setText because setText installs a new buffer, and the controller must
        // hold the one the field now edits.
        phoneNumberEdit = phoneText.getText();
		callController.setCurrentPhoneNumber(phoneNumberEdit);
        
    	if(goInCall)
    	{
    		// A missing or empty number skips the call; a bare "tel:" gives an empty string here.
    		if(!TextUtils.isEmpty(phoneNumber))
    			startCall(phoneNumber);
    	}

	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
        IncidentReporter.checkForIncidents(this, ((ICallApplication) getApplication()).getSettings());
	}
	
	/**
	 * Returns the text after "tel:" with percent escapes decoded, e.g. "tel:%2B1555" gives
	 * "+1555"; null or any other scheme gives null.
	 */
	private String parseTelData(String dataString)
	{
		if(dataString == null || !dataString.startsWith("tel:"))
			return null;
		
		return Uri.decode(dataString.substring(4));
	}

	@Override
	protected void doExtraNumeralDigitAction(char digit)
	{
		// Appending fires afterTextChanged, which reformats the whole number.
		Editable phoneNumberEdit = phoneText.getText();
		phoneNumberEdit.append(digit);
	}

	public boolean onTouch(View view, MotionEvent event)
	{
		boolean handled = false;
		
    	// Only press and release matter; moves and cancels are left unhandled.
    	if(event.getAction() != MotionEvent.ACTION_DOWN &&
    	   event.getAction() != MotionEvent.ACTION_UP)
    		return handled;
    		
    	boolean begin = (event.getAction() == MotionEvent.ACTION_DOWN);
    	
    	if(Log.isLoggable(logTag, Log.DEBUG))
        	Log.d(logTag, "onTouch: view = " + view + ", begin = " + begin);
    	
            // Every press and release is consumed, which keeps the release arriving after the
            // press.
            handled = true;
            
            // The twelve pad keys are handled by the base class; only the other buttons reach the
            // switch.
            boolean numberKeyHandled = processAnyNumberKey(view, event);
            if(!numberKeyHandled)
            {
        		int viewId = view.getId();
	            switch(viewId)
	            {
		        	case R.id.placeCall:
			    		callButton.setImageBitmap(getButtonBitmap(R.id.placeCall, begin));
			    		// The call starts on release, with the decorated text from the field;
			    		// startCall strips it.
			    		if(begin == false)
            			{
                            if(!callIncoming)
                            {
        		    			startCall(phoneNumberEdit.toString());
                            }
			    		}
			    		break;
	            			    	
		        	case R.id.addContact:
			    		contactButton.setImageBitmap(getButtonBitmap(R.id.addContact, begin));
			    		if(begin == false)
            			{
                            if(!callIncoming)
                            {
                        		callController.addContact(this);
                            }
			    		}
			    		break;
	            	
		        	case R.id.backButton:
			    		ImageView imageView = (ImageView)view;
			    		imageView.setImageBitmap(begin ? imageKeyBackOver : imageKeyBack);
			    		// Backspace acts on press and removes one character of the decorated text;
			    		// afterTextChanged then strips and re-formats what is left.
			    		if(begin == true)
			    		{
			    			String number = phoneNumberEdit.toString();
			    			int len = number.length();
			    			if(len > 0)
			    				phoneNumberEdit.delete(len-1, len);
			    		}
			    		break;
	            }
	        }
	    	
		return handled;
	}
	
	public void clearPhoneNumber()
	{
		phoneNumberEdit.clear();
	}
	
	private void startCall(String phoneNumber)
	{
    	SipService.SipServiceBinder sipServiceBinder = iCallApp.getSipService();
        if(sipServiceBinder != null)
        {
            // Returns without a call if no service is bound or the network check is not OK; the
            // check may prompt the user.
            NetworkUtils.NetCheckResult res = NetworkUtils.checkAndPromptForNetwork(this);
            if(res == NetworkUtils.NetCheckResult.OK)
            {
                phoneNumber = StringUtils.stripPhoneNumber(phoneNumber, true);
                
                // Makes sure disconnect events for this call reach onCallStatusChange even if
                // onStart ran before the service was bound.
                checkSipServiceListenerRegistered();
                
                boolean makeCall = true;
                if(makeCall)
                {
                    try
                    {
                        Call call = sipServiceBinder.makeCall(phoneNumber);
                        // A null call means the service refused the number, so the user gets a
                        // failure alert and the keypad stays.
                        if(call != null)
                        {
                            callController.setCurrentCall(call);
                            // The call is stored in the controller before the switch to
                            // CallpadActivity.
                            navBar.getActivityManager().startActivity(CallpadActivity.class, false);
                        }
                        else
                        {
                        	Log.w(logTag, "Unable to place call: " + phoneNumber);
                            AlertManager alertMgr = AlertManager.getInstance(this);
                            String alertMessage = "Invalid phone number:\n" + phoneNumber;
                            Alert alert = alertMgr.createAlert(alertMessage, SoundType.SOUND_FAILURE);
                            alert.present();
                        }
                    }
                    catch(SipException ex)
                    {
                    	Log.w(logTag, "KeypadActivity.startCall - SipException", ex);
                        // Nothing is shown directly; the incident check runs now instead of
                        // waiting for the next resume.
                        IncidentReporter.checkForIncidents(this, ((ICallApplication) getApplication()).getSettings());
                    }
                }
            }
        }
	}
	
	private void endCall(boolean loseFocus)
	{
    	SipService.SipServiceBinder sipServiceBinder = iCallApp.getSipService();
        if(sipServiceBinder != null)
        {
        	// Ends the call through the controller, then empties the field for the next number.
        	callController.endCall(loseFocus);
        	
        	phoneNumberEdit.clear();
        }
	}
	
	private void checkSipServiceListenerRegistered()
	{
    	SipService.SipServiceBinder sipServiceBinder = iCallApp.getSipService();
        if(sipServiceBinder != null)
        {
    		if(!sipServiceListenerRegistered)
    		{
    			sipServiceBinder.addSipServiceListener(this);
    			sipServiceListenerRegistered = true;
    		}
        }
	}
	
	@Override
	protected void onStop()
	{
    	SipService.SipServiceBinder sipServiceBinder = iCallApp.getSipService();
        if(sipServiceBinder != null)
        {
        	// While stopped this activity gets no call events; resetting the flag lets onStart or
        	// startCall register again.
        	sipServiceBinder.removeSipServiceListener(this);
			sipServiceListenerRegistered = false;
        }

		super.onStop();
	}
    
	/**
	 * Pressed or normal image for the call and add-contact buttons; any other id gives null.
	 */
	private Bitmap getButtonBitmap(int viewId, boolean begin)
	{
		Bitmap bitmap = null;
		
        switch(viewId)
        {
        	case R.id.placeCall:
        		bitmap = begin ? imageKeyCallOver : imageKeyCall;
        		break;
        	case R.id.addContact:
        		bitmap = begin ? imageKeyAddOver : imageKeyAdd;
        		break;
        }
		
		
		return bitmap;
	}
	
	/**
	 * The work is posted to the UI thread because it edits the text field; statuses other than
	 * DISCONNECTED are ignored.
	 */
	public void onCallStatusChange(CallEvent event)
	{
		CallStatus status = event.getStatus();
		Call call = event.getCall();
    	if(Log.isLoggable(logTag, Log.DEBUG))
    		Log.d(logTag, "onCallStatusChange: ==>>  event status: " + status);

		if(status == CallStatus.DISCONNECTED)
		{
			runOnUiThread(new Thread()
			{
				public void run()
				{
					// Clears the number, then records the call as recent before the controller
					// drops it.
					endCall(false);
					callController.addRecentCall(new RecentCall(call));
					// The call left the callpad (Back): the service no longer holds it
					callController.removeCall(call);
				}
			});
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// Nothing to do
	}

	@Override
	public void afterTextChanged(Editable editable)
	{
		// clear() and append() below each call this method again: the empty text fails the length
		// test, and the decorated text strips back to lastStrippedPhoneNumber, so both inner calls
		// return at once.
		String phoneNumber = editable.toString();
		String strippedPhoneNumber = StringUtils.stripPhoneNumber(phoneNumber, false);
		// This check here prevents recursive calls to this method
		if((phoneNumber.length() > 0) && (!strippedPhoneNumber.equals(lastStrippedPhoneNumber)))
		{
			lastStrippedPhoneNumber = strippedPhoneNumber;
			String decoratedPhoneNumber = StringUtils.decoratePhoneNumber(strippedPhoneNumber);
			editable.clear();
			int len = strippedPhoneNumber.length();
			// Shrink the text as the number gets longer
			if(len > 22)
			{
				phoneText.setTextSize(18);
			}
			else if(len > 10)
			{
				// Above ten digits the size drops 1.5 per extra digit, truncated: 14 digits give
				// 36 - 6 = 30, and 22 give 18, meeting the cap above.
				phoneText.setTextSize(36 - (int)(1.5 * (len - 10)));
			}
			else
			{
				phoneText.setTextSize(36);
			}
				
			editable.append(decoratedPhoneNumber);
		}
	}

	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Nothing to do
	}
}
