package app.net;

/**
 * Device quirks. No device is known here whose reported RSSI needs correcting.
 */
public class DeviceCompat {

    public static boolean needsRssiCorrection() {
        return false;
    }
}
