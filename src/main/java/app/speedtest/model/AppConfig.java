/*
 * Holds process-wide settings as mutable static fields: directory paths under the app's external
 * files directory, and endpoint URLs built from serverUrl. init(Context) must run before any path
 * is read, because until then every directory field is null. It fills the directories and then
 * calls initServerUrls, which rebuilds the five endpoint URLs from the current serverUrl; before
 * that call those URLs are empty strings.
 */
package app.speedtest.model;

import android.content.Context;

public class AppConfig {
    public static String appTag = "globalspeed";
    public static boolean ipv6 = false;
    public static String rootDir;
    public static String workDir;
    public static String dataDir;
    public static String logDir;
    public static String tmpDir;
    public static String logFileName;
    public static String logFilePath;
    public static boolean logEnabled = false;
    public static boolean uploadEnabled = true;
    /**
     * Default base for every endpoint URL, which is read only when initServerUrls runs.
     */
    public static String serverUrl = "https://speedtest.example:8443";
    public static String validServerPath = "/dataServer/valid_server.php";
    public static String mobileMatchUrl = "";
    public static String configBaseUrl = "";
    public static String configMd5Url = "";
    public static String uploadDataUrl = "";
    public static String uploadLogUrl = "";
    public static boolean quickPing = false;

    /**
     * Call this again after changing serverUrl, because these URLs are not recomputed on their
     * own.
     */
    public static void initServerUrls() {
        String base = serverUrl;
        mobileMatchUrl = base + "/dataServer/mobilematch_many.php";
        configBaseUrl = base + "/TaierAndroid/Config/";
        // Built from configBaseUrl, so it must be assigned after the line above.
        configMd5Url = configBaseUrl + "ConfigMD5.php";
        uploadDataUrl = base + "/dataServer/upload_data_std.php";
        uploadLogUrl = base + "/TaierAndroid/upload_log_std.php";
    }

    public static void init(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, and getAbsolutePath
        // then throws NullPointerException.
        rootDir = context.getExternalFilesDir("caict").getAbsolutePath() + "/";
        // rootDir already ends in "/", so a rootDir of "/x/caict/" yields "/x/caict//data/".
        dataDir = rootDir + "/data/";
        logDir = rootDir + "/log/";
        tmpDir = rootDir + "/tmp/";
        workDir = rootDir;
        logFileName = "speedtest.log";
        logFilePath = logDir + logFileName;
        initServerUrls();
    }
}
