package app.net;

import java.io.File;

public class FileUtil2 {

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /** Creates the directory and any missing parents; true when it exists afterwards. */
    public static boolean mkdirs(String path) {
        File dir = new File(path);
        return dir.mkdirs() || dir.isDirectory();
    }
}
