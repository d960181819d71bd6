/*
 * A bridge object whose two @JavascriptInterface methods can be called from page script in a
 * WebView to report a registration result. On success it stores the username and password in
 * Settings, starts ICallActivity and finishes the hosting activity. On failure it only finishes
 * the activity. With a non-null message, these steps wait until the OK button of an alert showing
 * that message is pressed; with a null message they run at once.
 */
package com.milaren.android.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;

import com.milaren.android.icallapp.ICallActivity;
import com.milaren.android.icallapp.ICallApplication;
import com.milaren.android.icallapp.settings.Settings;
import com.milaren.android.utils.Log;

public class JavaScriptInterface {
    private Activity context = null;

    public JavaScriptInterface(Activity ctx) {
    	context = ctx;
    }

    private static final String logTag = "iCall.JavaScriptInterface";
    
    @JavascriptInterface
    public void completedGoodRegistration(String msg, final String username, final String password) {
    	if (Log.isLoggable(logTag, Log.INFO)) {
    		Log.i(logTag, "completedGoodRegistration: user = " + username + ", msg = " + msg);
    	}
    	if (msg != null) {
    		AlertDialog.Builder b = new AlertDialog.Builder(context);
    		b.setMessage(msg);
    		b.setTitle("Registration complete");
    		b.setCancelable(true);
    		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.dismiss();
    				startLogin(username, password);
    				context.finish();
    			}
    		});
    		AlertDialog alert = b.create();
    		// If showing the dialog throws, the error is logged and swallowed. Login and finish
    		// then do not run, because they happen only from the OK button.
    		try {
    			alert.show();
    		} catch (Exception e) {
    			Log.e(logTag, "JavaScriptInterface.completedGoodRegistration: context = " + context, e);
    		}
    	} else {
    		startLogin(username, password);
				context.finish();
    	}
    }
    /**
     * Writes the credentials into the application's Settings before starting ICallActivity,
     * passing false for recordAsLastStartedActivity.
     */
    private void startLogin(String username, String password) {
			ICallApplication iCallApp = (ICallApplication) context.getApplication();
    	
    	Settings settings = iCallApp.getSettings();
    	settings.setIcallUsername(username);
    	settings.setIcallPassword(password);
    	
			ActivityManager.getInstance(iCallApp).startActivity(ICallActivity.class, false);
    }
    @JavascriptInterface
    public void completedBadRegistration(String msg) {
    	if (Log.isLoggable(logTag, Log.INFO)) {
    		Log.i(logTag, "completedBadRegistration: msg = " + msg);
    	}
    	if (msg != null) {
    		AlertDialog.Builder b = new AlertDialog.Builder(context);
    		b.setMessage(msg);
    		b.setTitle("Registration incomplete");
    		b.setCancelable(true);
    		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.dismiss();
    				context.finish();
    			}
    		});
    		AlertDialog alert = b.create();
    		alert.show();
    	} else {
				context.finish();
    	}
    }
 }
