/*
 * Builds a record for the Wi-Fi network the device is joined to and fills it from scanned records.
 * getConnectedWifi returns null when Wi-Fi is off or there is no connection info. It copies
 * latency, speed and jitter from the scanned record with the same BSSID, then calls
 * calcSignalOffset. That method estimates how much neighbouring access points on nearby
 * frequencies add to the signal and stores adjustedRssi and rssiOffset.
 */
package app.device.info;

import app.speedtest.model.TestSettings;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class WifiHelper {

    public static TestSettings getConnectedWifi(Context ctx, ArrayList<TestSettings> scanned) {

        if(!SafeString.isWifiEnabled(ctx)) {
            return null;
        }

        WifiInfo wifiInfo = SafeString.getWifiInfo(ctx);
        if(wifiInfo == null) {
            return null;
        }
        TestSettings current = toWifiRecord(wifiInfo);
        // The merge and the offset both need a BSSID and a scan list; without them the bare record
        // is returned.
        if(scanned != null && current.bssid != null ) {
            for (int i=0; i< scanned.size(); i++){
                if( current.bssid.equals(scanned.get(i).bssid)) {
                    current.latency = scanned.get(i).latency;
                    current.downloadSpeed = scanned.get(i).downloadSpeed;
                    current.uploadSpeed = scanned.get(i).uploadSpeed;
                    current.jitter = scanned.get(i).jitter;
                    break;
                }
            }
            //calculate signal offset
            calcSignalOffset(current, scanned);
        }
        return current;
    }

    public static TestSettings toWifiRecord(WifiInfo info) {
        TestSettings record = new TestSettings();
        record.ssid = SafeString.clean(info.getSSID());
        // The Wi-Fi standard is read only above API 29; otherwise the record keeps its default
        // value.
        if (Build.VERSION.SDK_INT > 29) {
            record.wifiStandard = info.getWifiStandard();
        }
        record.bssid = info.getBSSID();
        record.rssi = info.getRssi();
        record.linkSpeed = info.getLinkSpeed();
        record.frequency = info.getFrequency();
        return record;
    }

    /**
     * Only neighbours within 10 MHz count. The first one seeds the value with its RSSI. Each
     * neighbour then keeps the stronger value and adds a factor chosen by the gap, larger for
     * closer signals. For example, -60 then -62: the first gives -60 + 3 = -57, and the second has
     * gap 5 and gives -57 + 1.25 = -55.75, stored as -55 because the cast truncates toward zero.
     */
    public static void calcSignalOffset(TestSettings current, List<TestSettings> scanned){
        //calculate signal offset
        double[] factor = {3,2.6,2.2,1.8,1.5,1.25,1,0.85,0.7,0.55,0.4,0.35,0.3,0.25,0.2,0.15,0.1};
        double adjusted = 0;

        for(int i=0;i<scanned.size();i++) {
            TestSettings neighbour = scanned.get(i);
            //ignore the wifi connected
            if(neighbour.bssid.equals(current.bssid)) {
                continue;
            }
            // -10 is the offset for adjacent frequency (10MHz)
            //只计算相邻频段
            if (neighbour.frequency >= current.frequency -10 && neighbour.frequency <= current.frequency +10) {
                // current add the first one
                if (adjusted == 0)
                    adjusted = adjusted + neighbour.rssi;
                int diff = (int)Math.abs(adjusted - neighbour.rssi);
                // add the bigger one
                adjusted = Math.max(adjusted, neighbour.rssi);
                // add critical value
                if(diff <= 16){
                    // Gaps above 16 add nothing, which also keeps diff inside the 17-entry table.
                    adjusted = adjusted + factor[diff];
                }
            }
        }
        //给current router加补偿值
        // round to 2 decimal
        double value = Math.round(adjusted * 100.0) / 100.0;
        // With no neighbour in range, adjustedRssi is 0 and rssiOffset equals rssi. For example,
        // -58 with an adjusted value of -55 gives an offset of -3.
        current.adjustedRssi = (int) value;
        //实际强度偏差值 rssi - adjusted rssi
        current.rssiOffset = (current.rssi - current.adjustedRssi);
        if(current.rssi == 0){
            current.rssiOffset = 0;
        }
    }


}
