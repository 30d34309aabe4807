package app.net;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /** Creates the directory and any missing parents; true when it exists afterwards. */
    public static boolean mkdirs(String path) {
        File dir = new File(path);
        return dir.mkdirs() || dir.isDirectory();
    }

    /** The file as UTF-8 text; "" when it can't be read. */
    public static String readText(String path) {
        byte[] data = readBytes(path);
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    /** The file's bytes; null when it can't be read. */
    public static byte[] readBytes(String path) {
        try {
            return HttpUtil.readAll(new FileInputStream(path));
        } catch (Exception e) {
            Logger.exception("FileUtil", e);
            return null;
        }
    }

    /** Names of the files in dir that end with any of the suffixes; empty when dir can't be listed. */
    public static String[] listFiles(String dir, String[] suffixes) {
        List<String> names = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                for (String suffix : suffixes) {
                    if (file.isFile() && file.getName().endsWith(suffix)) {
                        names.add(file.getName());
                        break;
                    }
                }
            }
        }
        return names.toArray(new String[0]);
    }
}
