/*
 * Holds a client's network description (IP, network type, province, city, Wi-Fi operator, mobile
 * operator id and an IPv6 flag) as the request for ServerMatchTask. ServerMatchTask reads each
 * value into the query string of its server match request. The string fields start empty rather
 * than null.
 */
package app.server;

import app.task.TaskRequest;

public class ClientNetInfo extends TaskRequest {
    private boolean ipv6 = false;
    /**
     * ServerMatchTask treats only the value 2 specially. It sends network=4 for it and network=5
     * for any other value, including the default 0.
     */
    private int networkType;
    private String ip = "";
    private String province = "";
    private String city = "";
    private String wifiOperator = "";
    private String mobileOperId = "";

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setIpv6(boolean ipv6) {
        this.ipv6 = ipv6;
    }

    public String getCity() {
        return this.city;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return this.ip;
    }

    public void setMobileOperId(String mobileOperId) {
        this.mobileOperId = mobileOperId;
    }

    public String getMobileOperId() {
        return this.mobileOperId;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public int getNetworkType() {
        return this.networkType;
    }

    public void setWifiOperator(String wifiOperator) {
        this.wifiOperator = wifiOperator;
    }

    public String getProvince() {
        return this.province;
    }

    public String getWifiOperator() {
        return this.wifiOperator;
    }

    public boolean isIpv6() {
        return this.ipv6;
    }
}
