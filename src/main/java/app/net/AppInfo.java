package app.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import app.speedtest.model.AppConfig;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Facts about the host app, read from its package.
 */
public class AppInfo {

    public static int getUid(Context context) {
        return context == null ? -1 : context.getApplicationInfo().uid;
    }

    /** The app's tag and version, with no spaces, as servers take it in a query. */
    public static String getUserAgent(Context context) {
        return (AppConfig.appTag + "_" + getAppVersion(context)).replaceAll("[^\\w.-]", "-");
    }

    /** The version name; "" when the package can't be read. */
    public static String getAppVersion(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static long getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.getLongVersionCode();
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getBuildInfo(Context context) {
        return " " + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /** Copies an asset into the app's files directory under outName; false when it can't. */
    public static boolean copyAsset(Context context, String assetName, String outName) {
        try {
            InputStream in = context.getAssets().open(assetName);
            FileOutputStream out = new FileOutputStream(context.getFileStreamPath(outName));
            out.write(HttpUtil.readAll(in));
            out.close();
            return true;
        } catch (Exception e) {
            Logger.exception("AppInfo", e);
            return false;
        }
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
