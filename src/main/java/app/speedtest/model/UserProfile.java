package app.speedtest.model;

import app.net.StringUtils;

import java.io.Serializable;

/**
 * Every string field starts empty, so each getter returns "" until a setter runs.
 */
public class UserProfile implements Serializable {
    private String osVersion = "";
    private String baseband = "";
    private String kernel = "";
    private String manufacturer = "";
    private String model = "";
    private String imsi = "";
    private String appName = "";
    private String innerVersion = "";
    private String imei = "";

    /**
     * App name and manufacturer are stored as given. The other setters store the sanitized value.
     */
    public String getAppName() {
        return this.appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getBaseband() {
        return this.baseband;
    }

    public void setBaseband(String baseband) {
        // The field keeps whatever StringUtils.sanitize returns, not the raw argument.
        this.baseband = StringUtils.sanitize(baseband);
    }

    // Sanitizes the value but does not store it.
    public void validateOperatorName(String operatorName) {
        StringUtils.sanitize(operatorName);
    }

    /** The device id that names uploads. */
    public String getImei() {
        return this.imei;
    }

    public String getImsi() {
        return this.imsi;
    }

    public void setImei(String imei) {
        this.imei = StringUtils.sanitize(imei);
    }

    public String getInnerVersion() {
        return this.innerVersion;
    }

    public void setInnerVersion(String innerVersion) {
        this.innerVersion = StringUtils.sanitize(innerVersion);
    }

    public String getKernel() {
        return this.kernel;
    }

    public void setKernel(String kernel) {
        this.kernel = StringUtils.sanitize(kernel);
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return this.model;
    }

    // Sanitizes the value but does not store it.
    public void validateMcc(String mcc) {
        StringUtils.sanitize(mcc);
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    // Sanitizes the value but does not store it.
    public void validateMnc(String mnc) {
        StringUtils.sanitize(mnc);
    }

    public void setModel(String model) {
        this.model = StringUtils.sanitize(model);
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = StringUtils.sanitize(osVersion);
    }
}
