/*
 * Watches Wi-Fi broadcasts and passes the current connection info to observers each time one
 * arrives. start registers a receiver for RSSI, network state and Wi-Fi state changes on the given
 * context; stop unregisters it.
 */
package app.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.monitor.base.BaseMonitor;

/**
 * AP信号监控
 */
public class WifiRssiMonitor extends BaseMonitor {
    private BroadcastReceiver rssiReceiver;
    private Context           context;
    private WifiManager       wifiManager;

    public WifiRssiMonitor(Context context) {
        this.context = context;
        // Fetched once; the receiver reads connection info from it rather than from the broadcast
        // intent.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void start() {
        rssiReceiver = new RssiReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(rssiReceiver, intentFilter);
    }

    /**
     * Call only after start. Android throws IllegalArgumentException when unregistering a
     * receiver that is not registered.
     */
    @Override
    public void stop() {
        context.unregisterReceiver(rssiReceiver);
    }

    private class RssiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three actions are handled alike; the intent itself is not read.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            setChanged();
            notifyObservers(wifiInfo);
        }
    }
}
