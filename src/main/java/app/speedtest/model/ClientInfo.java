package app.speedtest.model;

import java.io.Serializable;

/**
 * Every string starts empty, so getters return "" until set. index starts at 1, not 0.
 * Each field is the value of the PreferenceStore key of the same name. Older accessor names stay
 * as aliases: networkType is the province, district the city, operatorName the district, ip the
 * address, index the source and cellId the radius.
 */
public class ClientInfo implements Serializable {
    private String longitude = "";
    private String latitude = "";
    private String province = "";
    private String city = "";
    private String district = "";
    private String address = "";
    private String town = "";
    private int index = 1;
    private String radius = "";
    private String hostname = "";

    public String getIp() {
        return this.address;
    }

    /**
     * The setters store values as given, with no null check or trimming.
     */
    public void setIp(String ip) {
        this.address = ip;
    }

    /**
     * The value is not range-checked, so zero or negative values are kept as is.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    public String getDistrict() {
        return this.city;
    }

    public void setDistrict(String district) {
        this.city = district;
    }

    public String getCellId() {
        return this.radius;
    }

    public void setCellId(String cellId) {
        this.radius = cellId;
    }

    public void setOperatorName(String operatorName) {
        this.district = operatorName;
    }

    public String getOperatorName() {
        return this.district;
    }

    public int getIndex() {
        return this.index;
    }

    public String getProvince() {
        return this.province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getNetworkType() {
        return this.province;
    }

    public void setNetworkType(String networkType) {
        this.province = networkType;
    }

    public String getHost() {
        return this.hostname;
    }

    public void setHost(String host) {
        this.hostname = host;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTown() {
        return town;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public int getSource() {
        return index;
    }

    public void setSource(int source) {
        this.index = source;
    }
}
