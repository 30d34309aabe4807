package app.task;

/**
 * Maps task type codes to internal names and display labels. Keep the four methods in step,
 * because getNameByLabel reverses getLabelByCode and getLabelByName reverses getNameByLabel.
 */
public class TaskTypeNames {

    /**
     * An unknown code returns an empty string.
     */
    public static final String getNameByCode(int type) {
        switch (type) {
            // Code 1 is what PageResult.getType returns.
            case 1:
                return "browser"; // 网页测速
            case 2:
                return "video"; // 视频测速
            case 35:
                return "game"; // 游戏测试
            case 17:
                return "auto"; // 综合测试
            case 3:
                return "dns"; // dns解析
            case 7:
                return "filedown"; // 文件下载
            case 5:
                return "speedtest"; // 速度测试
            case 33:
                return "server_match"; // 服务器比选
            case 4:
                return "ping"; // ping测试
            case 6:
                return "traceroute"; // trace测试
            case 19:
                return "dig"; // dig测试
            case 8:
                return "wlan";
            case 16:
                return "wlanscan";
            case 18:
                return "autowifi";
            case 9:
                return "appprocotol";
        }
        return "";
    }

    /**
     * Several labels equal their names (dns, ping, traceroute, dig, wlan), so getNameByLabel also
     * accepts those names.
     */
    public static final String getLabelByCode(int type) {
        switch (type) {
            case 1:
                return "网页测速"; // 网页测速
            case 2:
                return "视频测速"; // 视频测速
            case 35:
                return "游戏测试"; // 游戏测试
            case 17:
                return "自动测试"; // 综合测试
            case 3:
                return "dns"; // dns解析
            case 7:
                return "文件下载"; // 文件下载
            case 5:
                return "带宽测速"; // 速度测试
            case 33:
                return "server_match"; // 服务器比选
            case 4:
                return "ping"; // ping测试
            case 6:
                return "traceroute"; // trace测试
            case 19:
                return "dig"; // dig测试
            case 8:
                return "wlan";
            case 16:
                return "覆盖测试";
            case 18:
                return "WIFI测试";
            case 9:
                return "appprocotol";
        }
        return "";
    }

    /**
     * Reverses getNameByLabel: the label a name is stored under, or the name itself when no code
     * has that name.
     */
    public static final String getLabelByName(String name) {
        for (int type = 0; type <= 35; type++) {
            if (!name.isEmpty() && getNameByCode(type).equals(name)) {
                return getLabelByCode(type);
            }
        }
        return name;
    }

    /**
     * A null label throws NullPointerException from the string switch. An unknown label returns
     * "".
     */
    public static final String getNameByLabel(String label) {
        switch (label) {
            case "网页测速":
                return "browser"; // 网页测速
            case "视频测速":
                return "video"; // 视频测速
            case "游戏测试":
                return "game"; // 游戏测试
            case "自动测试":
                return "auto"; // 综合测试
            case "dns":
                return "dns"; // dns解析
            case "文件下载":
                return "filedown"; // 文件下载
            case "带宽测速":
                return "speedtest"; // 速度测试
            case "server_match":
                return "server_match"; // 服务器比选
            case "ping":
                return "ping"; // ping测试
            case "traceroute":
                return "traceroute"; // trace测试
            case "dig":
                return "dig"; // dig测试
            case "wlan":
                return "wlan";
            case "覆盖测试":
                return "wlanscan";
            case "WIFI测试":
                return "autowifi";
            case "appprocotol":
                return "appprocotol";
        }
        return "";
    }

}
