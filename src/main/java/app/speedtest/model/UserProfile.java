package app.speedtest.model;

import app.net.StringUtils;

import java.io.Serializable;

/**
 * Every string field starts empty, so each getter returns "" until a setter runs.
 */
public class UserProfile implements Serializable {
    private String address = "";
    private String company = "";
    private String department = "";
    private String email = "";
    private String mobile = "";
    private String nickName = "";
    private String remark = "";
    private String title = "";
    private String userName = "";

    /**
     * Remark and email are stored as given. The other setters store the sanitized value.
     */
    public String getRemark() {
        return this.remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCompany() {
        return this.company;
    }

    public void setCompany(String company) {
        // The field keeps whatever StringUtils.sanitize returns, not the raw argument.
        this.company = StringUtils.sanitize(company);
    }

    public String getUserName() {
        return this.userName;
    }

    // Sanitizes the value but does not store it.
    public void validateUserName(String userName) {
        StringUtils.sanitize(userName);
    }

    /** The device id that names uploads. */
    public String getImei() {
        return this.userName;
    }

    public String getNickName() {
        return this.nickName;
    }

    /**
     * Use this setter, not validateUserName, when the value must be kept.
     */
    public void setUserName(String userName) {
        this.userName = StringUtils.sanitize(userName);
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = StringUtils.sanitize(title);
    }

    public String getDepartment() {
        return this.department;
    }

    public void setDepartment(String department) {
        this.department = StringUtils.sanitize(department);
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return this.mobile;
    }

    // Sanitizes the value but does not store it.
    public void validateMobile(String mobile) {
        StringUtils.sanitize(mobile);
    }

    public String getAddress() {
        return this.address;
    }

    // Sanitizes the value but does not store it.
    public void validateAddress(String address) {
        StringUtils.sanitize(address);
    }

    /**
     * Use this setter, not validateMobile, when the value must be kept.
     */
    public void setMobile(String mobile) {
        this.mobile = StringUtils.sanitize(mobile);
    }

    public void setAddress(String address) {
        this.address = StringUtils.sanitize(address);
    }
}
