/*
 * Describes one network snapshot as an id, a name and an operator code, or for category 2 an SSID
 * and BSSID, plus a category derived from the id. The three-argument constructor maps id 0 to
 * category 0, id 9 to category 2 and any other id to category 1. The four-argument constructor
 * delegates to it with operator code 0 and then adds the SSID and BSSID. compareWith grades the
 * change between two snapshots, and toString prints SSID and BSSID for category 2 and the operator
 * code otherwise.
 */
package app.speedtest.model;

public class NetworkClass {
    private int category = 0;
    private String bssid = "";
    private int id = 0;
    private String name = "UNKNOWN";
    private int opercode = 0;
    private String ssid = "";

    public NetworkClass() {
    }

    public NetworkClass(int networkId, String networkName, int code) {
        this();
        this.id = networkId;
        this.name = networkName;
        this.opercode = code;
        // For example, (5, "x", 7) gets category 1, while (9, "x", 7) gets category 2.
        if (networkId == 0) {
            this.category = 0;
        } else if (networkId != 9) {
            this.category = 1;
        } else {
            this.category = 2;
        }
    }

    public NetworkClass(int networkId, String networkName, String ssid, String bssid) {
        // This form always stores operator code 0, so for category 1 the operator-code test in
        // compareWith only sees a difference against a snapshot made with a nonzero code.
        this(networkId, networkName, 0);
        this.ssid = ssid;
        this.bssid = bssid;
    }

    public int getCategory() {
        return this.category;
    }

    // Returns 0 when unchanged, 1 when only the id differs, 2 when the network changed.
    public int compareWith(NetworkClass other) {
        // A category change counts as a full network change, whatever the other fields are.
        if (this.category != other.getCategory()) {
            return 2;
        }
        // "<unknown ssid>" on either side acts as a wildcard, so two category-2 snapshots with an
        // unknown SSID compare as 0; the BSSID is never compared.
        if (this.category == 2
                && !this.ssid.equals("<unknown ssid>")
                && !other.getSsid().equals("<unknown ssid>")
                && !this.ssid.equals(other.getSsid())) {
            return 2;
        }
        if (this.category == 1 && this.opercode != other.opercode) {
            return 2;
        }
        // Reached with the same category and the same operator code, so for category 1 only an id
        // change gives 1; once categories match, category 0 always returns 0.
        if (this.category == 1 && this.id != other.getId()) {
            return 1;
        }
        return 0;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getSsid() {
        return this.ssid;
    }

    @Override
    public String toString() {
        StringBuilder sb;
        if (this.category == 2) {
            sb = new StringBuilder("NetworkClass{id:");
            sb.append(this.id)
                    .append(" name:")
                    .append(this.name)
                    .append(" catg:")
                    .append(this.category)
                    .append(" ssid:")
                    .append(this.ssid)
                    .append(" bssid:")
                    .append(this.bssid);
        } else {
            sb = new StringBuilder("NetworkClass{id:");
            sb.append(this.id)
                    .append(" name:")
                    .append(this.name)
                    .append(" catg:")
                    .append(this.category)
                    .append(" opercode:")
                    .append(this.opercode);
        }
        sb.append("}");
        return sb.toString();
    }
}
