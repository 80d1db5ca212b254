/*
 * Joins the device's hotspot through ConnectivityManager. request builds a WPA2 specifier for the
 * SSID and asks for a Wi-Fi network that need not offer internet; release unregisters the same
 * networkCallback. Both fields must be set before request, and WifiNetworkSpecifier needs Android
 * 10 or newer.
 */
package app.network;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;

import app.util.AppLog;

/** Asks the system for the device's Wi-Fi hotspot as a network of its own, and drops it. */
public final class ConnectionManager {
    public ConnectivityManager.NetworkCallback networkCallback;
    public WifiManager wifiManager;
    public ConnectivityManager connectivityManager;
    public Object listener;

    public final void request(String ssid, String password) {
        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .build();
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();
        this.connectivityManager.requestNetwork(request, this.networkCallback);
    }

    /**
     * The ssid is only logged; which request ends depends solely on networkCallback.
     */
    public final void release(String ssid) {
        AppLog.info("release wifi " + ssid);
        this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
    }
}
