package app.speedtest.model;

/**
 * Location and label for one server. Two constructor arguments are accepted but not stored;
 * the third is the region code.
 * Coordinates are plain doubles with no range check.
 */
public class ServerNode {
    public String city;
    public String displayName;
    public double latitude;
    public double longitude;
    public String province;
    public String serverId;
    public String serverName;
    public String isp;
    public String code;

    public ServerNode(String serverId, String serverName, String ignoredFirst, String ignoredSecond, String code,
                      String displayName, String province, String city, String isp,
                      double latitude, double longitude) {
        this.serverId = serverId;
        this.serverName = serverName;
        this.code = code;
        this.displayName = displayName;
        this.province = province;
        this.city = city;
        this.isp = isp;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getDisplayName() {
        String name = this.displayName;
        // The suffix is added only when province, city and isp are all non-empty, e.g.
        // "Node(JS-NJ-ISP)". A null in any of them throws NullPointerException.
        if (!this.province.isEmpty() && !this.city.isEmpty() && !this.isp.isEmpty()) {
            name = name + "(" + this.province + "-" + this.city + "-" + this.isp + ")";
        }
        return name;
    }
}
