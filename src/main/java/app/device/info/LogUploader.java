/*
 * Packs the app log text into a zip named after the device, the time and the app version, and
 * posts that zip to the configured upload URL. uploadAsync starts a new thread running UploadTask,
 * which calls upload and logs any exception it throws. The zip is written under the configured
 * data directory and removed once it has been read for the post. Success means the server answered
 * with HTTP 200.
 */
package app.device.info;

import app.net.AppInfo;
import app.net.DateUtil;
import app.net.FileUtil;
import app.net.HttpUtil;
import app.net.Logger;
import app.speedtest.model.AppConfig;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogUploader {

    private Context context;

    /**
     * Runs on the upload thread, not the caller's. The zip-writing failure path returns before
     * this is reached.
     */
    private UploadCallback callback = null;

    public LogUploader(Context context, boolean showResult) {
        this.context = context;
    }

    public interface UploadCallback {
        void onResult(boolean success);
    }

    class UploadTask implements Runnable {
        @Override
        public void run() {
            try {
                upload();
            } catch (Exception e) {
                Logger.exception("LogUploader", e);
            }
        }
    }

    /**
     * Returns false when the zip cannot be written or when the reply code is anything other than
     * 200.
     */
    private boolean upload() {
        Map<String, String> fileNames = new HashMap<>();
        String currentTime = DateUtil.compactTimestamp();
        String milliSeconds = DateUtil.millisPart();
        String logContents = FileUtil.readText(AppConfig.logFilePath);
        fileNames.put(AppConfig.logFileName, logContents);
        String manufacturerName = PhoneInfo.getInstance(context).getManufacturer();
        // Spaces become hyphens so that the maker and the model each form one underscore-separated
        // field of the zip name.
        manufacturerName = manufacturerName.replace(" ", "-");
        String deviceModel = PhoneInfo.getInstance(context).getModel();
        deviceModel = deviceModel.replace(" ", "-");

        String appVersion = AppInfo.getAppVersion(context);

        // For example, maker "Maker A" and model "X 1" give
        // Maker-A_X-1_<id>_<time>_<millis>_<version>.zip. The same name is used for the file in
        // dataDir and as the name sent with the upload.
        String entryName = manufacturerName + "_" + deviceModel + "_" + PhoneInfo.getInstance(context).getDeviceIdOrEmpty()
                + "_" + currentTime + "_" + milliSeconds + "_" + appVersion +  ".zip";


        boolean isSuccess = false;
        if (!FileUtil.exists(AppConfig.dataDir)) {
            FileUtil.mkdirs(AppConfig.dataDir);
        }
        String zipPath = AppConfig.dataDir + entryName;
        File zipFile = new File(zipPath);
        // A zip that could not be written whole is deleted, so nothing partial stays in dataDir.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // Each map entry becomes one zip entry holding its text as UTF-8. Here the map holds
            // only the log file.
            for (Map.Entry<String, String> entry : fileNames.entrySet()) {
                String rawEntryName = entry.getKey();
                ZipEntry zipEntry = new ZipEntry(rawEntryName);
                zos.putNextEntry(zipEntry);
                String data = entry.getValue();
                zos.write(data.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            Logger.exception("LogUploader", e);
            zipFile.delete();
            return isSuccess;
        }

        // The whole zip is read back into memory before posting, and the file is then deleted
        // whatever the reply was.
        byte[] zipData = FileUtil.readBytes(zipPath);
        HttpUtil.HttpResult httpResult = HttpUtil.postFile(AppConfig.uploadLogUrl, entryName, zipData);
        String msg = httpResult.reply;
        Logger.info("LogUploader", msg);
        if (zipFile.exists()) {
            zipFile.delete();
        }
        int errCode = httpResult.replyCode;
        if (errCode == HttpURLConnection.HTTP_OK) {
            isSuccess = true;
        }

        if (callback != null) {
            callback.onResult(isSuccess);
        }
        return isSuccess;
    }

    public void uploadAsync() {
        new Thread(new UploadTask()).start();
    }

}
