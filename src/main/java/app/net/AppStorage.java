package app.net;

import android.os.Environment;

import app.speedtest.model.AppConfig;

/**
 * Where the SDK keeps its files when no Context is at hand.
 */
public class AppStorage {

    /** The SDK's root directory once AppConfig is set up, else the external storage directory. */
    public static String getDir() {
        if (AppConfig.rootDir != null) {
            return AppConfig.rootDir;
        }
        try {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }
}
