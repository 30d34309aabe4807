package app.speedtest.model;

import java.io.Serializable;

/**
 * Every string starts empty, so getters return "" until set. index starts at 1, not 0.
 */
public class ClientInfo implements Serializable {
    private String cellId = "";
    private String city = "";
    private String district = "";
    private int index = 1;
    private String ip = "";
    private String hostname = "";
    private String networkType = "";
    private String operatorName = "";
    private String province = "";

    public String getIp() {
        return this.ip;
    }

    /**
     * The setters store values as given, with no null check or trimming.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * The value is not range-checked, so zero or negative values are kept as is.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public String getDistrict() {
        return this.district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getCellId() {
        return this.operatorName;
    }

    public void setCellId(String cellId) {
        this.operatorName = cellId;
    }

    public String getHostname() {
        return this.city;
    }

    public void setHostname(String hostname) {
        this.city = hostname;
    }

    public void setOperatorName(String operatorName) {
        this.cellId = operatorName;
    }

    public int getIndex() {
        return this.index;
    }

    public String getHostnameValue() {
        return this.cellId;
    }

    public String getProvince() {
        return this.province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getNetworkType() {
        return this.networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getHost() {
        return this.hostname;
    }

    public void setHost(String host) {
        this.hostname = host;
    }
}
