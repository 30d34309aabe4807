package app.monitor.net;

import app.device.info.NetworkUtils;
import app.net.StringUtils;

import java.io.Serializable;

/**
 * Snapshot built by NetworkInfoManager.buildNetInfo. String fields start empty and roamingState
 * starts as "0".
 */
public class NetInfo implements Serializable {
    private int simSlot = 0;
    private int netType = 0;
    private String simOperator = "";
    private String networkClass = "";
    private String ipAddress = "";
    private String ipv6Address = "";
    private String ipv4Address = "";
    private String mobileOperator = "";
    /**
     * NetworkInfoManager fills this with netLevel as decimal text, so it is "0" after a reset.
     */
    private String roamingState = "0";
    private SignalInfo signal = null;

    public String getIpAddress() {
        return this.ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = StringUtils.sanitize(ipAddress);
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }

    public void setSignal(SignalInfo signal) {
        this.signal = signal;
    }

    public String getRoamingState() {
        return this.roamingState;
    }

    public void setSimSlot(int simSlot) {
        this.simSlot = simSlot;
    }

    public void setRoamingState(String roamingState) {
        this.roamingState = roamingState;
    }

    public String getIpv4Address() {
        return this.ipv4Address;
    }

    public void setIpv4Address(String ipv4Address) {
        this.ipv4Address = StringUtils.sanitize(ipv4Address);
    }

    public String getNetworkClass() {
        return this.networkClass;
    }

    public void setNetworkClass(String networkClass) {
        this.networkClass = StringUtils.sanitize(networkClass);
    }

    public SignalInfo getSignal() {
        return this.signal;
    }

    public void setCarrierName(String carrierName) {
    }

    public int getNetTypeValue() {
        return netType;
    }

    public void setWifiSsid(String wifiSsid) {
    }

    public String getSimOperator() {
        return this.simOperator;
    }

    public void setSimOperator(String simOperator) {
        this.simOperator = simOperator;
    }

    /**
     * Returns NetworkUtils' name for the value held in simSlot. buildNetInfo fills simSlot from
     * getNetworkTypeCode.
     */
    public String getOperatorName() {
        return NetworkUtils.getNetworkTypeName(this.simSlot);
    }

    public void setDeviceName(String deviceName) {
    }

    public String getMobileOperator() {
        return this.mobileOperator;
    }

    public void setMobileOperator(String mobileOperator) {
        this.mobileOperator = StringUtils.sanitize(mobileOperator);
    }

    public String getIpv6Address() {
        return this.ipv6Address;
    }

    public void setIpv6Address(String ipv6Address) {
        this.ipv6Address = ipv6Address;
    }

    /**
     * ssid must not be null. One surrounding pair of quotes is stripped, because WifiManager
     * reports SSIDs quoted: "\"home\"" becomes "home".
     */
    public void setSsid(String ssid) {
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        StringUtils.sanitize(ssid);
    }
}
