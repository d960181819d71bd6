/*
 * Checks device connectivity through Android's ConnectivityManager and reports it as a
 * NetworkStatus or as an OK/NO_NET result. connectedToNetwork is the core query: it tests the
 * Wi-Fi and mobile networks separately and reads the active network's type name.
 * connectedAndSameNetwork and checkAndPromptForNetwork both build on that query.
 * checkAndPromptForNetwork also posts a failure alert with sound to the activity's UI thread.
 * primeDNS stands apart: it resolves a host name, discards the address and only logs when the name
 * cannot be resolved.
 */
package com.milaren.android.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.milaren.android.common.alerts.Alert;
import com.milaren.android.common.alerts.AlertManager;
import com.milaren.android.common.alerts.SoundType;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtils {
	
	private static final String logTag = "iCall.NetworkUtils";

	
	/**
	 * @param domain
	 */
	public static void primeDNS(String domain) {
		try {
			InetAddress.getByName(domain);
		} catch(UnknownHostException exc) {
			Log.w(logTag, "primeDNS: UnknownHostException for domain: " + domain);
		}
	}

	/**
	 * @param ctx
	 * @return the type name of the active network, or null if there is none
	 */
	public static String getActiveNetwork(Context ctx) {
		ConnectivityManager connectMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		String activeNetworkName = null;
		NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
		if (networkInfo != null) {
			activeNetworkName = networkInfo.getTypeName();
		}
		return activeNetworkName;
	}
	
	/**
	 * @param ctx
	 * @return
	 */
	public static NetworkStatus connectedToNetwork(Context ctx) {
		ConnectivityManager connectMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// getNetworkInfo returns null on devices without that network type, which is then not
		// connected.
		NetworkInfo networkInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiConn = networkInfo != null && networkInfo.isConnected();

		networkInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobileConn = networkInfo != null && networkInfo.isConnected();
		
		String activeNetworkName = null;
		networkInfo = connectMgr.getActiveNetworkInfo();
		if (networkInfo != null) {
			activeNetworkName = networkInfo.getTypeName();
		}

		// Only Wi-Fi and mobile count here, so another active type such as Ethernet still gives
		// networkConnected false even though activeNetworkName is set.
		boolean networkConnected = true;
		if (!isWifiConn && !isMobileConn) {
			networkConnected = false;
		}
		
		return new NetworkStatus(networkConnected, activeNetworkName, isWifiConn, isMobileConn);
	}

	/**
	 * @param ctx
	 * @param networkName
	 * @return
	 */
	public static boolean connectedAndSameNetwork(Context ctx, String networkName) {
		NetworkStatus netStat = connectedToNetwork(ctx); 
		// A null networkName throws NullPointerException, while a null active network never
		// matches because equals returns false for null.
		return netStat.isNetworkConnected() && networkName.equals(netStat.getActiveNetwork());
	}
	
	public static enum NetCheckResult {
		OK,
		NO_NET
	}

	
    /**
     * 
     * @param act
     */
    public static NetCheckResult checkAndPromptForNetwork(final Activity act) {
    	NetCheckResult res = NetCheckResult.OK;
		NetworkStatus netStat = NetworkUtils.connectedToNetwork(act);
		// NO_NET is returned at once while the alert runs later on the UI thread, so the caller
		// gets the result without waiting for the prompt.
		if (act != null && !netStat.isNetworkConnected()) {
			res = NetCheckResult.NO_NET;

			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertManager alertMgr = AlertManager.getInstance(act);
					String msg = "Please make sure there is a\nnetwork or mobile connection";
					Alert soundAlert = alertMgr.createAlert(msg, SoundType.SOUND_FAILURE);
					soundAlert.present();
				}
			});
		}
		return res;
    }
}
