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
     * Plain Euclidean distance in degrees, not metres, with no correction for longitude shrinking
     * with latitude. It is only meaningful for small gaps such as maxDistance.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.abs(lat2 - lat1);
        double b = Math.abs(lon2 - lon1);
        double sqr = Math.sqrt(a * a + b * b);
        return sqr;
    }

    /**
     * Compares the stored region coordinates with the client's latitude and longitude. Both
     * stored objects must be present. True when the gap exceeds 0.01 degrees.
     */
    public static boolean isLocationDrifted(Context context) {
        ClientInfo clientInfo = PreferenceStore.getLocation(context);
        ServerNode info = PreferenceStore.getRegionInfo(context);
        double dist = distance(info.latitude, info.longitude,
                StringUtils.toDouble(clientInfo.getLatitude()).doubleValue(),
                StringUtils.toDouble(clientInfo.getLongitude()).doubleValue());
        if (dist > maxDistance) {
            String pos1 = String.format("%.6f", info.latitude) + "," + String.format("%.6f", info.longitude);
            String pos2 = clientInfo.getLatitude() + "," + clientInfo.getLongitude();
            Logger.info("SysUtil", "distance:" + dist + " over MAX_DISTANCE pos1:" + pos1 + " pos2:" + pos2);
            return true;
        }
        return false;
    }
}
