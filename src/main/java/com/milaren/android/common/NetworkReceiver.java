/*
 * A broadcast receiver that passes connectivity changes to registered listeners. The first
 * getInstance call builds it and registers it with that context for CONNECTIVITY_ACTION; later
 * calls return the same instance and ignore their argument. On each such broadcast,
 * NetworkUtils.connectedToNetwork computes one NetworkStatus, and that same object is passed to
 * every listener.
 */
package com.milaren.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.milaren.android.utils.Log;
import com.milaren.android.utils.NetworkStatus;
import com.milaren.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NetworkReceiver extends BroadcastReceiver {
	public interface NetworkChangeListener {
		void onNetworkChange(NetworkStatus netStat);
	}
	private static NetworkReceiver instance = null;
	private static final String logTag = "iCall.NetworkReceiver";
	/**
	 * A HashSet, so registering the same listener twice keeps one entry, and that listener is
	 * called once per broadcast. Every access synchronizes on this set.
	 */
	private Set<NetworkChangeListener> listeners = new HashSet<NetworkChangeListener>();
	private Context ctx = null;
	
	public static NetworkReceiver getInstance(Context ctx) {
		if (instance == null) {
			instance = new NetworkReceiver(ctx);
		}
		return instance;
	}
	private NetworkReceiver(Context ctx) {
		super();
		this.ctx = ctx;
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		ctx.registerReceiver(this, intentfilter);
	}
	/**
	 * Unregisters from the context saved at construction, not from the context handed to
	 * onReceive.
	 */
	@Override
	public void finalize() {
		ctx.unregisterReceiver(this);
	}
	@Override
	public void onReceive(Context ctx, Intent intent) {
	    String action = intent.getAction();
	    Log.w(logTag, "onReceive: action = " + action);
	    
	    // Only the connectivity action is acted on; any other action is logged and then ignored.
	    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	    	NetworkStatus netStat = NetworkUtils.connectedToNetwork(ctx);
	    	Log.w(logTag, "onReceive: netStat = " + netStat);
			// Iterates a copy taken under the listeners lock that add and remove take, so a listener
			// may add or remove one during the callback.
			List<NetworkChangeListener> current;
			synchronized (listeners) {
				current = new ArrayList<NetworkChangeListener>(listeners);
			}
			for (NetworkChangeListener listener : current) {
				listener.onNetworkChange(netStat);
			}
	    }
	}

	public void addNetworkChangeListener(NetworkChangeListener listener) {
		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "==> addNetworkChangeListener: listener = " + listener);
		}
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	public void removeNetworkChangeListener(NetworkChangeListener listener) {
		if (Log.isLoggable(logTag, Log.DEBUG)) {
			Log.d(logTag, "<== removeNetworkChangeListener: listener = " + listener);
		}
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}	
}
