/*
 * Process-wide holder that creates Settings and the product cache once in onCreate. It keeps the
 * three service binders, which LoginManager sets after binding and clears in stopServices.
 * Activities read Settings through getSettings, so Settings is ready before any of their onCreate
 * calls. die tears things down in order: first the activities, then the services, then the
 * process.
 */
package com.milaren.android.icallapp;

import android.app.Application;
import android.os.Process;

import com.milaren.android.common.ActivityManager;
import com.milaren.android.comms.sip.SipService;
import com.milaren.android.comms.xmpp.ChatService;
import com.milaren.android.icallapp.billing.ApiClient;
import com.milaren.android.icallapp.billing.SellingService;
import com.milaren.android.icallapp.login.LoginManager;
import com.milaren.android.icallapp.settings.Settings;
import com.milaren.android.utils.Log;

/**
 * The application: holds the settings and the binders of the chat, SIP and billing services
 * that sign-in starts.
 */
public class ICallApplication extends Application {

	private static final String logTag = "iCall.ICallApplication";

	private Settings settings;
	private ApiClient apiClient;

	/**
	 * Null until LoginManager binds the service, and null again after stopServices.
	 */
	private ChatService.ChatServiceBinder chatService;
	private SipService.SipServiceBinder sipService;
	private SellingService.SellingServiceBinder billingService;

	@Override
	public void onCreate() {
		super.onCreate();
		settings = new Settings(this);
		apiClient = new ApiClient();
	}

	public Settings getSettings() {
		return settings;
	}

	public ApiClient getApiClient() {
		return apiClient;
	}

	public ChatService.ChatServiceBinder getChatService() {
		return chatService;
	}

	public void setChatService(ChatService.ChatServiceBinder chatService) {
		this.chatService = chatService;
	}

	public SipService.SipServiceBinder getSipService() {
		return sipService;
	}

	public void setSipService(SipService.SipServiceBinder sipService) {
		this.sipService = sipService;
	}

	public SellingService.SellingServiceBinder getBillingService() {
		return billingService;
	}

	public void setBillingService(SellingService.SellingServiceBinder billingService) {
		this.billingService = billingService;
	}

	/**
	 * Closes the app: finishes every activity, stops the services and ends the process.
	 */
	public void die() {
		Log.w(logTag, "die");
		// Activities are finished and services stopped before the kill, because nothing after
		// killProcess runs.
		ActivityManager.getInstance(this).finishAllActivities();
		LoginManager.getInstance(this).stopServices();
		// Ends this process at once; the call does not return.
		Process.killProcess(Process.myPid());
	}
}
