package app.net;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's log. Lines go to logcat when logToLogcat is set and to the open log file. With
 * encrypt set and a key given, each file line is AES-encrypted and written as one Base64 line, so
 * the file stays text.
 */
public class Logger {

    public static boolean enabled = true;
    public static boolean logToLogcat = true;
    public static boolean encrypt = false;

    private static SecretKeySpec key;
    private static Writer writer;

    /** The key text is hashed to the 128-bit AES key. */
    public static synchronized void setKey(String keyText) {
        key = new SecretKeySpec(Md5Util.md5(keyText).substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES");
    }

    /**
     * Opens the log file at path. A file already larger than maxMb megabytes is started anew, as
     * is any file when append is false.
     */
    public static synchronized void openLogFile(String path, int maxMb, boolean append) {
        try {
            File file = new File(path);
            if (file.length() > maxMb * 1024L * 1024L) {
                append = false;
            }
            if (writer != null) {
                writer.close();
            }
            writer = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8);
        } catch (Exception e) {
            writer = null;
            Log.e("Logger", "openLogFile " + path, e);
        }
    }

    /** Opens path as the log file unless one is open already, so the SDK's log keeps its file. */
    public static synchronized void openLog(String path, boolean append) {
        if (writer == null) {
            new File(path).getParentFile().mkdirs();
            openLogFile(path, 1, append);
        }
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, "D", tag, msg);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, "I", tag, msg);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, "W", tag, msg);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, "E", tag, msg);
    }

    public static void exception(String tag, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        write(Log.ERROR, "E", tag, trace.toString());
    }

    private static void write(int priority, String level, String tag, String msg) {
        if (!enabled) {
            return;
        }
        if (logToLogcat) {
            Log.println(priority, tag, msg);
        }
        synchronized (Logger.class) {
            if (writer == null) {
                return;
            }
            try {
                String line = DateUtil.currentTimestamp() + " " + level + "/" + tag + ": " + msg;
                if (encrypt && key != null) {
                    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    line = Base64.encodeToString(cipher.doFinal(line.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
                }
                writer.write(line + "\n");
                writer.flush();
            } catch (Exception e) {
                Log.e("Logger", "write", e);
            }
        }
    }
}
