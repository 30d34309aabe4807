/*
 * True when Build.MANUFACTURER equals either listed name, ignoring case.
 */
package app.net;

import android.os.Build;

public class HwUtil {

    public static boolean isHuaweiDevice() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
