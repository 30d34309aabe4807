/*
 * A serializable holder for one device location: coordinates and radius kept as strings,
 * administrative names, a street address and an integer source code. Every accessor is a plain get
 * or set with no validation or parsing, so a setter can store null, and its getter then returns
 * null instead of "".
 */
package app.speedtest.model;

import java.io.Serializable;

/**
 * Every string starts empty, so getters return "" until set. source starts at 1, not 0.
 * Each field is the value of the PreferenceStore key of the same name.
 */
public class ClientInfo implements Serializable {
    /**
     * Coordinates stay strings here; nothing parses them or checks their range.
     */
    private String longitude = "";
    private String latitude = "";
    private String province = "";
    private String city = "";
    private String district = "";
    private String address = "";
    private String town = "";
    /**
     * The only numeric field; the strings use "" as their unset marker, but source has no such
     * marker.
     */
    private int source = 1;
    private String radius = "";

    public String getDistrict() {
        return this.district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getRadius() {
        return this.radius;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public String getProvince() {
        return this.province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getLongitude() {
        return longitude;
    }

    /**
     * Stored exactly as given, so "116.4" and "116.40" are kept as different values.
     */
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
        return source;
    }

    /**
     * Any int is accepted, including 0 and negative values.
     */
    public void setSource(int source) {
        this.source = source;
    }
}
