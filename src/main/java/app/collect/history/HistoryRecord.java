/*
 * Builds the values of one history row from a finished test result. RecordBase fills the time,
 * type, mode and network columns, and the result constructor adds name, kpis and kpis_detail,
 * where the flag passed in chooses between plain status text and a JSON summary shaped by the
 * result's concrete class. The no-argument constructor gives an empty record that
 * HistoryCollector.parseRecord fills from a cursor, and the getters read stored values back
 * through RecordBase.getValue.
 */
package app.collect.history;

import app.dns.DnsResult;
import app.monitor.net.NetInfo;
import app.net.conn.SpeedReport;
import app.pageload.PageResult;
import app.ping.task.PingResult;
import app.speed.download.DownloadResult;
import app.speed.game.GameResult;
import app.speedtest.model.TestSettings;
import app.task.TaskResult;
import app.task.TaskTypeNames;
import app.video.SpeedTestResult;

import java.util.Locale;

public class HistoryRecord extends RecordBase {
    /**
     * Empty record, filled afterwards with putValue when a queried row is read back.
     */
    public HistoryRecord() {
        super();
    }

    public HistoryRecord(TaskResult result, NetInfo netInfo, TestSettings settings, boolean enabled) {
        super(result);

        // The name column gets the result's error text and kpis its status name; kpiText is then
        // reused for kpis_detail.
        String kpiText = result.getErrorText();
        putValue("name", kpiText);
        String statusText = result.getStatusName();
        putValue("kpis", statusText);

        // Disabled: kpis_detail holds the status text. Enabled: it holds a JSON string whose
        // fields depend on the result type; unmatched types store an empty string. Numbers are
        // written in Locale.US, so a device locale with decimal commas keeps the JSON valid.
        if (!enabled) {
            kpiText = result.getStatusText();
            // With the flag off, kpis_detail gets getStatusText while kpis got getStatusName, so
            // the two columns can differ.
            putValue("kpis_detail", kpiText);
        }
        else {
            kpiText = "";
            // netInfo is only read in this branch, so it may be null when enabled is false but
            // must be non-null here.
            String outerIp = netInfo.getOuterIp();
            // The JSON carries the type's name from getNameByCode, while the testType column holds
            // the label from getLabelByCode.
            String typeName = TaskTypeNames.getNameByCode(result.getType());

            String wifiSsid = "";
            if (settings != null) {
                // Double quotes are removed because the SSID is placed inside a JSON string
                // literal. settings.ssid must be non-null whenever settings is.
                wifiSsid = settings.ssid.replace("\"", "");
            }
            // The checks run in order and the first matching class wins, so a result that is an
            // instance of several listed types takes the earliest branch.
            if (result instanceof SpeedReport) {
                SpeedReport speedtest = (SpeedReport) result;
                String hostName = speedtest.getServer().getHostname();
                // The status integer goes to the result field unquoted, as a JSON number.
                int status = result.getStatus();
                float avgDelay = speedtest.getPingStats().getAvgDelay();
                float lossRate = speedtest.getPingStats().getLossRate();
                float jitter = speedtest.getPingStats().getJitter();
                // Down and up speeds are trimmed averages from the transfer statistics, each
                // written with two decimals, so 12.5 becomes 12.50.
                float downSpeed = speedtest.getDownStats().getTrimmedAverage();
                float upSpeed = speedtest.getUpStats().getTrimmedAverage();
                // pkg_loss is the loss rate divided by 100, so a rate of 25 is written as 0.25.
                kpiText = String.format(Locale.US,
                        "{\"testtype\":\"%s\",\"autotest\":0,\"server\":\"%s\",\"result\":%d," +
                                "\"rtt_avg\":%.2f,\"pkg_loss\":%.2f,\"rtt_jitter\":%.2f," +
                                "\"down_speed\":%.2f,\"up_speed\":%.2f, \"outer_ip\":\"%s\", " +
                                "\"wifi_ssid\":\"%s\"}",
                        typeName,
                        hostName,
                        status,
                        avgDelay,
                        lossRate / 100,
                        jitter,
                        downSpeed,
                        upSpeed,
                        outerIp,
                        wifiSsid
                );
            } else if (result instanceof PageResult) {
                PageResult pageTest = (PageResult) result;
                String pageName = pageTest.getPageName();
                int status = result.getStatus();
                long firstScreenDelay = pageTest.getFirstScreenDelay();
                long pageTotalDelay = pageTest.getPageOpenDelay();
                int score = pageTest.getScore();
                // Delays are long values written as whole numbers, while rating sits inside
                // quotes, so it reaches the JSON as a string such as "3" rather than a number.
                kpiText = String.format(Locale.US,
                        "{\"testtype\":\"%s\",\"autotest\":0,\"site_name\":\"%s\",\"result\":%d," +
                                "\"firstscreen_delay\":%d, \"pagetotal_delay\":%d, " +
                                "\"outer_ip\":\"%s\", \"rating\":\"%d\", \"wifi_ssid\":\"%s\"}",
                        typeName,
                        pageName,
                        status,
                        firstScreenDelay,
                        pageTotalDelay,
                        outerIp,
                        score,
                        wifiSsid
                );
            } else if (result instanceof SpeedTestResult) {
                SpeedTestResult videoTest = (SpeedTestResult) result;
                String videoName = videoTest.getVideoName();
                int status = result.getStatus();
                long firstBufferDelay = videoTest.getFirstBufferDelay();
                float stallRate = videoTest.getStallRate();
                float avgSpeed = videoTest.getAvgSpeed();
                // The video rating is the delay grade, quoted like the other ratings.
                int delayGrade = videoTest.getDelayGrade();
                // stalling_ratio is written as stored, with two decimals and no division, unlike
                // the loss rates of the speed, game and ping branches.
                kpiText = String.format(Locale.US,
                        "{\"testtype\":\"%s\",\"autotest\":0,\"video_name\":\"%s\",\"result\":%d," +
                                "\"initbuff_delay\":%d, \"stalling_ratio\":%.2f, " +
                                "\"avg_speed\":%.2f, \"outer_ip\":\"%s\", \"rating\":\"%d\", " +
                                "\"wifi_ssid\":\"%s\"}",
                        typeName,
                        videoName,
                        status,
                        firstBufferDelay,
                        stallRate,
                        avgSpeed,
                        outerIp,
                        delayGrade,
                        wifiSsid
                );
            } else if (result instanceof DownloadResult) {
                DownloadResult downloadTest = (DownloadResult) result;
                String fileName = downloadTest.getFileName();
                int status = result.getStatus();
                float avgSpeed = downloadTest.getAvgSpeed();
                int downloadGrade = downloadTest.getSpeedLevel();
                // Download results carry only an average speed and a speed level, so this JSON has
                // no delay or loss fields.
                kpiText = String.format(Locale.US,
                        "{\"testtype\":\"%s\",\"autotest\":0,\"file_name\":\"%s\",\"result\":%d," +
                                "\"avg_speed\":%.2f, \"outer_ip\":\"%s\", \"rating\":\"%d\", " +
                                "\"wifi_ssid\":\"%s\"}",
                        typeName,
                        fileName,
                        status,
                        avgSpeed,
                        outerIp,
                        downloadGrade,
                        wifiSsid
                );
            } else if (result instanceof GameResult) {
                GameResult gameTest = (GameResult) result;
                String gameName = gameTest.getGameName();
                int status = result.getStatus();
                // Game statistics come from one stats object, and loss is divided by 100 as in the
                // speed test branch.
                float avgDelay = gameTest.getStats().getAvgDelay();
                float lossRate = gameTest.getStats().getLossRate();
                float jitter = gameTest.getStats().getJitter();
                // getDelayLevel gives whole levels only, so the cast loses nothing.
                int delayGrade = (int) gameTest.getDelayLevel();
                kpiText = String.format(Locale.US,
                        "{\"testtype\":\"%s\",\"autotest\":0,\"game_name\":\"%s\", \"result\":%d," +
                                "\"rtt_avg\":%.2f,\"pkg_loss\":%.2f,\"rtt_jitter\":%.2f, " +
                                "\"outer_ip\":\"%s\", \"rating\":\"%d\", \"wifi_ssid\":\"%s\"}",
                        typeName,
                        gameName,
                        status,
                        avgDelay,
                        lossRate / 100,
                        jitter,
                        outerIp,
                        delayGrade,
                        wifiSsid
                );
            } else if (result instanceof PingResult) {
                PingResult pingTest = (PingResult) result;
                String targetAddress = pingTest.getTargetAddress();
                // avgDelay and lossRate are doubles here, which %.2f formats the same way as the
                // floats of the other branches.
                int status = pingTest.getStatus();
                double avgDelay = pingTest.getAvgDelay();
                double lossRate = pingTest.getLossRate();
                float jitter = pingTest.getJitter();
                // The sent and received counts are written as plain integers.
                int pingedCount = pingTest.getSentCount();
                int received = pingTest.getReceivedCount();
                kpiText = String.format(Locale.US,
                        "{\"testtype\":\"%s\",\"autotest\":0,\"target\":\"%s\",\"result\":%d, " +
                                "\"rtt_avg\":%.2f,\"pkg_loss\":%.2f,\"rtt_jitter\":%.2f," +
                                "\"sendpkg_count\":%d,\"recvpkg_count\":%d,\"outer_ip\":\"%s\", " +
                                "\"wifi_ssid\":\"%s\"}",
                        typeName,
                        targetAddress,
                        status,
                        avgDelay,
                        lossRate / 100,
                        jitter,
                        pingedCount,
                        received,
                        outerIp,
                        wifiSsid
                );
            } else if (result instanceof DnsResult) {
                DnsResult dnsTest = (DnsResult) result;
                StringBuilder builder = new StringBuilder();
                builder.append("Host: ").append(dnsTest.getCanonicalName()).append("\n");
                if (result.getStatus() == 0) {
                    builder.append(dnsTest.getAnswers()).append("Query time: ");
                    builder.append(dnsTest.getCostTime()).append("ms\nDNS测试成功");
                } else {
                    builder.append("DNS测试失败,请检查测试地址及网络是否可用");
                }
                kpiText = builder.toString().replace("\n", "\\n").replace("\t", "\\t");
                String targetName = dnsTest.getDomainName();
                int status = result.getStatus();
                String ip = dnsTest.getIp();
                long delay = dnsTest.getCostTime();
                // The DNS JSON carries the domain, the resolved ip and getCostTime as delay, with
                // no loss or rating fields.
                kpiText = String.format(Locale.US,
                        "{\"testtype\":\"%s\", \"autotest\":0, \"target\":\"%s\", " +
                                "\"result\":%d, \"ip\":\"%s\", \"delay\":%d, \"outer_ip\":\"%s\", " +
                                "\"wifi_ssid\":\"%s\"}",
                        typeName,
                        targetName,
                        status,
                        ip,
                        delay,
                        outerIp,
                        wifiSsid
                );
            }
            putValue("kpis_detail", kpiText);
        }
    }

    /**
     * Getters read through getValue, so every "_TOP50" is removed and a missing key reads as an
     * empty string.
     */
    public String getId() {
        return getValue("id", "");
    }

    public String getTestTime() {
        return getValue("testTime", "");
    }

    /** The label the test type is stored under. */
    public String getTestType() {
        return getValue("testType", "");
    }

    /**
     * The network type is stored under the netClass column, filled from the result's description.
     */
    public String getNetType() {
        return getValue("netClass", "");
    }

    /** The result's JSON summary. */
    public String getKpis() {
        return getValue("kpis_detail", "");
    }
}
