/*
 * A serializable description of one speed-test server: identity, location, ISP, port, credentials
 * and transfer paths, all held in public mutable fields. The main constructor copies every
 * argument and derives isIpv6 from the ip through HostResolver.isIpv6. The no-argument constructor
 * keeps the field defaults. valid is a text flag that starts as "1" and is set to "0" by
 * markInvalid. id is stored as a string and parsed on each call to getId.
 */
package app.speedtest.model;

import app.net.HostResolver;

import java.io.Serializable;

public class SpeedServer implements Serializable {
    public String cityId = "";
    public String city = "";
    public String geoId = "";
    public int type = 0;
    public String password = "";
    public String uploadPath = "";
    public String user = "";
    public String id = "";
    public String isp = "";
    public String hostname = "";
    public String ip = "";
    public String downloadFile = "";
    public String province = "";
    public String port = "";
    /**
     * The flag is compared as text, "1" or "0", not as a boolean.
     */
    public String valid = "1";
    public boolean isIpv6 = false;

    public SpeedServer(String cityId, String geoId, String id, String ip, String hostname,
                       String city, String isp, String province, String port,
                       int type, String user, String password, String downloadFile, String uploadPath, String valid) {
        this.cityId = cityId;
        this.geoId = geoId;
        this.id = id;
        this.ip = ip;
        this.hostname = hostname;
        this.city = city;
        this.isp = isp;
        this.province = province;
        this.port = port;
        this.type = type;
        this.user = user;
        this.password = password;
        this.downloadFile = downloadFile;
        this.uploadPath = uploadPath;
        this.valid = valid;
        // Computed once here; assigning the public ip field later leaves isIpv6 unchanged.
        this.isIpv6 = HostResolver.isIpv6(ip);
    }

    /**
     * Builds a fixed fallback server with id "76", port "8092", type 0, valid "1" and empty
     * credentials and paths.
     */
    public static SpeedServer defaultServer() {
        return new SpeedServer(
                "48004001", "48004", "76", "203.0.113.10", "\u5357\u4eac\u7535\u4fe1",
                "\u5357\u4eac", "\u7535\u4fe1", "\u6c5f\u82cf", "8092",
                0, "", "", "", "", "1");
    }

    public String getCity() {
        return this.city;
    }

    public String getHostname() {
        return this.hostname;
    }

    public int getId() {
        // Parses on every call; a non-numeric id such as "" throws NumberFormatException.
        return Integer.parseInt(this.id);
    }

    public String getIp() {
        return this.ip;
    }

    public String getProvince() {
        return this.province;
    }

    public void markInvalid() {
        this.valid = "0";
    }

    @Override
    public String toString() {
        // Goes through getId, so it throws on the same ids that getId rejects.
        return "{Id:" + getId()
                + " Type:" + this.type
                + " Province:" + getProvince()
                + " City:" + getCity()
                + " Hostname:" + this.hostname
                + " valid:" + this.valid + "}";
    }

    /**
     * Leaves id as "", so getId and toString throw until id is assigned.
     */
    public SpeedServer() {
    }
}
