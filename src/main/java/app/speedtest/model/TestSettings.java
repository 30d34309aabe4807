package app.speedtest.model;

/**
 * One Wi-Fi access point as the device sees it, with the results measured through it.
 */
public class TestSettings {
    public String ssid;
    public String bssid;
    public int wifiStandard;
    public int rssi;
    public int linkSpeed;
    public int frequency;
    public int adjustedRssi;
    public int rssiOffset;
    public double latency;
    public double downloadSpeed;
    public double uploadSpeed;
    public double jitter;
}
