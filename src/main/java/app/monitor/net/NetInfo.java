/*
 * Holds one network-state reading: type code and class id, SIM operator name, local and public
 * addresses, operator id text and the latest signal reading. getNetTypeName turns the type code
 * into a name through NetworkUtils at read time.
 */
package app.monitor.net;

import app.device.info.NetworkUtils;
import app.net.StringUtils;

import java.io.Serializable;

/**
 * Snapshot built by NetworkInfoManager.buildNetInfo. String fields start empty and operatorClassId
 * starts as "0".
 */
public class NetInfo implements Serializable {
    private int netTypeCode = 0;
    /**
     * Id of the NetworkClass that NetworkUtils.getNetworkType returned when buildNetInfo ran.
     */
    private int netClassId = 0;
    private String simOperator = "";
    private String innerIp = "";
    private String innerIpv6 = "";
    private String wifiIpv6 = "";
    private String imsIpv6 = "";
    private String outerIp = "";
    /**
     * NetworkInfoManager fills this with the looked-up operator id as decimal text, so it is "0"
     * after a reset.
     */
    private String operatorClassId = "0";
    /**
     * Stays null unless setSignal is called. NetworkMonitor.getNetInfo attaches its cached
     * reading, which may itself still be null.
     */
    private SignalInfo signal = null;

    public String getInnerIpv6() {
        return this.innerIpv6;
    }

    public void setInnerIpv6(String innerIpv6) {
        // innerIp, innerIpv6, imsIpv6 and outerIp pass through StringUtils.sanitize before they
        // are stored, while simOperator, wifiIpv6 and operatorClassId are stored exactly as given.
        this.innerIpv6 = StringUtils.sanitize(innerIpv6);
    }

    public void setNetClassId(int netClassId) {
        this.netClassId = netClassId;
    }

    public void setSignal(SignalInfo signal) {
        this.signal = signal;
    }

    public String getOperatorClassId() {
        return this.operatorClassId;
    }

    public void setNetTypeCode(int netTypeCode) {
        this.netTypeCode = netTypeCode;
    }

    public void setOperatorClassId(String operatorClassId) {
        this.operatorClassId = operatorClassId;
    }

    public String getImsIpv6() {
        return this.imsIpv6;
    }

    public void setImsIpv6(String imsIpv6) {
        this.imsIpv6 = StringUtils.sanitize(imsIpv6);
    }

    public String getInnerIp() {
        return this.innerIp;
    }

    public void setInnerIp(String innerIp) {
        this.innerIp = StringUtils.sanitize(innerIp);
    }

    public SignalInfo getSignal() {
        return this.signal;
    }

    public void setMcc(String mcc) {
    }

    public int getNetClassId() {
        return netClassId;
    }

    public void setMnc(String mnc) {
    }

    public String getSimOperator() {
        return this.simOperator;
    }

    public void setSimOperator(String simOperator) {
        this.simOperator = simOperator;
    }

    /**
     * Returns NetworkUtils' name for netTypeCode, which buildNetInfo fills from getNetworkTypeCode.
     */
    public String getNetTypeName() {
        return NetworkUtils.getNetworkTypeName(this.netTypeCode);
    }

    public void setNetworkName(String networkName) {
    }

    public String getOuterIp() {
        return this.outerIp;
    }

    public void setOuterIp(String outerIp) {
        this.outerIp = StringUtils.sanitize(outerIp);
    }

    public String getWifiIpv6() {
        return this.wifiIpv6;
    }

    public void setWifiIpv6(String wifiIpv6) {
        this.wifiIpv6 = wifiIpv6;
    }

    public void setSsid(String ssid) {
        // Strips one pair of surrounding double quotes, as WifiInfo.getSSID quotes UTF-8 names.
        // For example, "home" with quotes becomes home, and a value with a quote at only one end
        // is left as is. ssid must be non-null because startsWith is called on it.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        StringUtils.sanitize(ssid);
    }
}
