package com.milaren.android.utils;

/**
 * A snapshot of the device's connectivity, as NetworkUtils.connectedToNetwork reads it.
 */
public class NetworkStatus {

	private boolean networkConnected;
	/**
	 * Null when no network is active.
	 */
	private String activeNetwork;
	private boolean wifiConnected;
	private boolean mobileConnected;

	public NetworkStatus(boolean networkConnected, String activeNetwork, boolean wifiConnected, boolean mobileConnected) {
		this.networkConnected = networkConnected;
		this.activeNetwork = activeNetwork;
		this.wifiConnected = wifiConnected;
		this.mobileConnected = mobileConnected;
	}

	public boolean isNetworkConnected() {
		return networkConnected;
	}

	public String getActiveNetwork() {
		return activeNetwork;
	}

	/**
	 * True when a network is active now and it is not the one named, which was active before.
	 */
	public boolean hasNetworkSwitched(String previousNetwork) {
		// "wifi" against "mobile" is a switch; a null on either side is not, so losing or first
		// gaining a network never counts.
		return activeNetwork != null && previousNetwork != null && !activeNetwork.equals(previousNetwork);
	}

	@Override
	public String toString() {
		return "NetworkStatus: connected = " + networkConnected + ", active = " + activeNetwork
				+ ", wifi = " + wifiConnected + ", mobile = " + mobileConnected;
	}
}
