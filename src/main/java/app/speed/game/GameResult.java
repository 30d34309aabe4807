/*
 * Holds the measurement for one game server and formats it. It records the game and server names,
 * the resolved IP, the DNS delay, ping statistics and a drop reason. stats starts as a fresh
 * PingResult, so its getters can be read before setStats is called. getSummary and getDetail use
 * the base class text whenever it is non-empty. getDisplayName marks any non-zero status with the
 * (无效) suffix.
 */
package app.speed.game;

import app.ping.task.PingResult;
import app.task.TaskResult;

public class GameResult extends TaskResult {
    private String gameName;
    private int dnsDelay;
    private String serverName;
    /**
     * GameTask fills this from the target's summary.
     */
    private String serverType = "";
    /**
     * GameTask sets -9001 when no server resolves, -9009 when no ping succeeds, or the cancel
     * code.
     */
    private int dropReason = 0;
    private PingResult stats = new PingResult();
    private String resolvedIp;
    private String url;

    /**
     * Package-private, so only code in this package, such as GameTask, creates results.
     */
    GameResult() {
    }

    @Override
    public int getType() {
        return 35;
    }

    @Override
    public String getSummary() {
        String str = super.getSummary();
        // String.format uses the default locale, so the decimal separator can vary; for example,
        // 23.456 gives 23.46ms with a dot separator.
        return !str.isEmpty() ? str : String.format("%.2f", getStats().getAvgDelay()) + "ms";
    }

    @Override
    public String getDetail() {
        StringBuilder sb;
        String str = super.getDetail();
        // A non-empty base detail replaces the loss, delay and jitter lines, but the game name
        // line is kept above it.
        if (!str.isEmpty()) {
            sb = new StringBuilder(" 游戏名称:");
            sb.append(getGameName()).append("\n").append(str);

        } else {
            sb = new StringBuilder(" 游戏名称: ");
            sb.append(getGameName()).append("\n丢包率: ");
            // The loss rate is appended unformatted, while each delay value goes through %.2f.
            sb.append(getStats().getLossRate()).append("%\n平均时延: ");
            sb.append(String.format("%.2f", getStats().getAvgDelay())).append(" ms\n最小时延: ");
            sb.append(String.format("%.2f", getStats().getMinDelay())).append(" ms\n最大时延: ");
            sb.append(String.format("%.2f", getStats().getMaxDelay())).append(" ms\n时延抖动: ");
            sb.append(String.format("%.2f", getStats().getJitter())).append(" ms");
        }

        return sb.toString();
    }

    /**
     * A failed game, or an average delay of 0 or less, gives 0. Otherwise lower delay gives a
     * higher level: 60 ms or more gives 1, 35 to under 60 gives 2, and below 35 gives 3.
     * For example, 40.0 gives 2.
     */
    public float getDelayLevel() {
        // A failed game, with no delay measured, gets the lowest level, 0.
        if (getStatus() != 0 || stats.getAvgDelay() <= 0) {
            return 0;
        } else if (stats.getAvgDelay() >= 60) {
            return 1;
        } else if (stats.getAvgDelay() >= 35) {
            return 2;
        } else {
            return 3;
        }
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getGameName() {
        return gameName;
    }

    public int getDnsDelay() {
        return dnsDelay;
    }

    public String getUrl() {
        return url;
    }

    public int getDropReason() {
        return dropReason;
    }

    public void setStats(PingResult _rt) {
        stats = _rt;
    }

    public void setGameName(String _game_name) {
        gameName = _game_name;
    }

    public void setResolvedIp(String _ip) {
        resolvedIp = _ip;
    }

    public void setServerName(String _game_server) {
        serverName = _game_server;
    }

    public void setUrl(String _url) {
        url = _url;
    }

    public void setDnsDelay(int _dnsDelay) {
        dnsDelay = _dnsDelay;
    }

    public void setDropReason(int _dropReason) {
        dropReason = _dropReason;
    }

    @Override
    public String getDisplayName() {
        if (getStatus() != 0) {
            return getGameName() + "(无效)";
        }
        return getGameName();
    }

    public PingResult getStats() {
        return stats;
    }


    public String getResolvedIp() {
        return resolvedIp;
    }


    public String getServerName() {
        return serverName;
    }
}
