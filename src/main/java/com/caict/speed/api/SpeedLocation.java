/*
 * Plain holder for the location the host app passes to setLocation, with a getter and setter per
 * field and a toString that prints every field. Longitude and latitude start at Double.MIN_VALUE,
 * the marker for unknown. The source code starts at 0 and the text fields start null, so toString
 * prints null for any text never set. The field and its accessors use the spelling soure, but
 * toString labels it source.
 */
package com.caict.speed.api;

/**
 * A location the host app hands to setLocation. Coordinates left at Double.MIN_VALUE count as
 * unknown.
 */
public class SpeedLocation {

    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative number, so a test for
     * unknown must compare against it exactly and not check for a value below zero.
     */
    private double longitude = Double.MIN_VALUE;
    private double latitude = Double.MIN_VALUE;
    private int soure;
    private String district;
    private String city;
    private String province;
    private String addrStr;

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public int getSoure() {
        return soure;
    }

    public void setSoure(int soure) {
        this.soure = soure;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public void setAddrStr(String addrStr) {
        this.addrStr = addrStr;
    }

    @Override
    public String toString() {
        return "SpeedLocation{longitude=" + longitude + ", latitude=" + latitude + ", source=" + soure
                + ", province=" + province + ", city=" + city + ", district=" + district
                + ", address=" + addrStr + "}";
    }
}
