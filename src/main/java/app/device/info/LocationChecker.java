/*
 * Decides whether the client's stored position has moved away from the stored region's position.
 * It compares a flat distance in degrees with a fixed threshold and logs both positions when the
 * threshold is passed.
 */
package app.device.info;

import app.net.Logger;
import app.net.StringUtils;
import app.speedtest.model.ClientInfo;
import app.speedtest.model.ServerNode;

import android.content.Context;

public class LocationChecker {

    // 坐标偏移阈值（单位：度）
    private static double maxDistance = 0.01;

    /**
     * Treats the degree differences as plane coordinates, with no earth curvature. For example,
     * gaps of 0.006 and 0.008 give sqrt(0.000036 + 0.000064) = 0.01, which is not above the
     * threshold, so no drift is reported.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.abs(lat2 - lat1);
        double b = Math.abs(lon2 - lon1);
        return Math.sqrt(a * a + b * b);
    }

    /**
     * Compares the stored region coordinates with the client's latitude and longitude. Both
     * stored objects must be present. True when the gap exceeds 0.01 degrees.
     */
    public static boolean isLocationDrifted(Context context) {
        ClientInfo clientInfo = PreferenceStore.getLocation(context);
        ServerNode region = PreferenceStore.getRegionInfo(context);
        double dist = distance(region.latitude, region.longitude,
                StringUtils.toDouble(clientInfo.getLatitude()).doubleValue(),
                StringUtils.toDouble(clientInfo.getLongitude()).doubleValue());
        if (dist > maxDistance) {
            // Region coordinates are formatted to six decimals, while the client position is
            // logged as its stored strings.
            String regionPos = String.format("%.6f", region.latitude) + "," + String.format("%.6f", region.longitude);
            String clientPos = clientInfo.getLatitude() + "," + clientInfo.getLongitude();
            Logger.info("SysUtil", "distance:" + dist + " over MAX_DISTANCE pos1:" + regionPos + " pos2:" + clientPos);
            return true;
        }
        return false;
    }
}
