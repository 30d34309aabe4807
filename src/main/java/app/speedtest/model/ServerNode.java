package app.speedtest.model;

/**
 * The region and venue a device is placed in. Two constructor arguments are accepted but not
 * stored; the third is the region code.
 * Coordinates are plain doubles with no range check.
 */
public class ServerNode {
    public String venueType;
    public String address;
    public double latitude;
    public double longitude;
    public String scene;
    public String province;
    public String city;
    public String pos;
    public String code;

    public ServerNode(String province, String city, String ignoredFirst, String ignoredSecond, String code,
                      String address, String scene, String venueType, String pos,
                      double latitude, double longitude) {
        this.province = province;
        this.city = city;
        this.code = code;
        this.address = address;
        this.scene = scene;
        this.venueType = venueType;
        this.pos = pos;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getDisplayName() {
        String name = this.address;
        // The suffix is added only when scene, venue type and pos are all non-empty, e.g.
        // "Addr(Scene-Type-Pos)". A null in any of them throws NullPointerException.
        if (!this.scene.isEmpty() && !this.venueType.isEmpty() && !this.pos.isEmpty()) {
            name = name + "(" + this.scene + "-" + this.venueType + "-" + this.pos + ")";
        }
        return name;
    }
}
