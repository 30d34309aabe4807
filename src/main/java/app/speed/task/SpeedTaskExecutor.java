/*
 * Turns a JSON request string into one test run on the shared task executor, and turns that test's
 * callbacks into JSON lines for the listener. startTask reads and clamps the options, then starts
 * the matching task with a fresh callback object; progress goes to report_qos and the final record
 * to report_result. A speed test needs a matched server first: when none is matched, startTask
 * runs server matching instead, and ServerMatchCallback starts the speed test afterwards if
 * speedTestStarted is still set. A level-1 network change during a task cancels it with code 108
 * and sets pendingRestart; each end callback then calls reportPendingNetworkChange. The
 * constructor registers the network listener and release removes it.
 */
package app.speed.task;

import app.device.info.LogUploader;
import app.device.info.NetworkUtils;
import app.device.info.PreferenceStore;
import app.dns.DnsRequest;
import app.dns.DnsResult;
import app.monitor.NetworkMonitor;
import app.net.HostResolver;
import app.net.IpSearcher;
import app.net.Logger;
import app.net.StringUtils;
import app.net.TimeUtil;
import app.net.conn.SpeedConfig;
import app.net.conn.SpeedReport;
import app.net.conn.SpeedSample;
import app.net.conn.SpeedSampler;
import app.pageload.PageLoadTester;
import app.pageload.PageRequest;
import app.pageload.PageResult;
import app.ping.task.PingConfig;
import app.ping.task.PingParams;
import app.ping.task.PingResult;
import app.server.ClientNetInfo;
import app.server.ServerMatchResult;
import app.settings.DeviceConfig;
import app.settings.TaskExecutor;
import app.speed.download.DownloadResult;
import app.speed.download.DownloadTarget;
import app.speed.game.GameResult;
import app.speed.game.GameTarget;
import app.speedtest.model.ClientInfo;
import app.speedtest.model.NetworkClass;
import app.speedtest.model.SpeedServer;
import app.task.TaskListener;
import app.task.TaskProgress;
import app.task.TaskTypeNames;
import app.video.SpeedTestResult;
import app.video.VideoSpeedRecord;
import app.video.VideoTaskConfig;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.WifiInfo;
import android.view.SurfaceView;

import com.caict.speed.api.SpeedTaskListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges JSON test requests to the task executor and turns each task's callbacks into JSON
 * strings for the listener, with numbers in Locale.US. It also keeps the speed test chained
 * behind server matching.
 */
public class SpeedTaskExecutor {

    /**
     * Created once in the constructor and passed, with its user agent, to every browser test this
     * instance starts.
     */
    PageLoadTester browserTest = null;

    private TaskExecutor taskExecutor;
    private Context context;
    private SpeedTaskListener listener;
    private NetworkMonitor netMonitor;
    /**
     * Set true only by a successful server match. A failed match, a reported network change
     * outside a speed test, and release all reset it, so the next speed test matches again.
     */
    boolean serverMatched = false; // 调测点是否匹配成功
    /**
     * True from a speedtest request until its result callback, a failed match, or stopTask.
     * ServerMatchCallback reads it to decide whether to chain the speed test, and
     * reportNetworkChange reads it to decide whether to rematch.
     */
    private boolean speedTestStarted = false;
    private DeviceConfig settings = null;
    private boolean pendingRestart = false; // 任务进行中发生了网络变化，暂存标记
    /**
     * Written by stopTask and runPrecheck and compared against elapsed realtime, so wall-clock
     * changes do not affect the 15-second throttle.
     */
    private long lastPrecheckTime = 0; // 上一次执行诊断的时间戳（真实时间）

    /**
     * Replaced on every startTask call. ServerMatchCallback reads it later, so a speed test
     * started after matching still uses the options parsed from its own request.
     */
    private SpeedConfig speedConfig;

    public SpeedTaskExecutor(TaskExecutor taskExecutor, SpeedTaskListener l, NetworkMonitor netMonitor, Context context, DeviceConfig settings) {
        this.speedConfig = new SpeedConfig();
        this.taskExecutor = taskExecutor;
        this.context = context;
        this.listener = l;
        this.netMonitor = netMonitor;
        // networkListener is declared below, but Java runs field initializers before the
        // constructor body, so it is already set here.
        this.netMonitor.addListener(networkListener);

        browserTest = new PageLoadTester(this.context);
        this.settings = settings;
    }

    /**
     * This same instance must be passed to removeListener in release; a new NetworkChangeListener
     * would not unregister this one.
     */
    private NetworkMonitor.MonitorListener networkListener = new NetworkChangeListener();

    private class NetworkChangeListener implements NetworkMonitor.MonitorListener {

        @Override
        public void onNetChanged(NetworkClass nc) {

        }
        @Override
        public void onLocationChanged(ClientInfo location) {
        }
        @Override
        public void onWifiChanged(WifiInfo info) {

        }
        /**
         * Only level 1 causes any action; every other level is logged and ignored.
         */
        @Override
        public void onLevelChanged(int level) {
            Logger.info("SpeedTaskExecutor", "MyNetworkChange.onNetInfoInitFinish");
            switch (level) {
                case 1:
                    // 若测速任务进行中，先取消任务，任务结束后再上报网络变化并重新匹配调测点
                    if (taskExecutor.isThreadBusy()) {
                        // The change is reported later, from the end callback of the cancelled
                        // task, whatever its kind.
                        pendingRestart = true;
                        // Code 108 is also on SpeedTestResultCallback's list of results that skip
                        // runPrecheck, so a cancel caused by a network change does not upload
                        // logs.
                        taskExecutor.cancelTask(108);
                    } else {
                        reportNetworkChange();
                    }
                    break;
            }
        }
    }

    // 任务过程中网络变化，任务结束后上报
    private void reportPendingNetworkChange() {
        // The flag is cleared after the report so that a later end callback does not report the
        // same change twice.
        if (pendingRestart) {
            reportNetworkChange();
            pendingRestart = false;
        }
    }

    // 上报网络变化，未在测速任务中时重新匹配调测点
    private void reportNetworkChange() {
        ClientInfo location = PreferenceStore.getLocation(context);
        // The report carries result 0, the outer IP, the operator name, the network type and the
        // stored province and city.
        String content = String.format(Locale.US, "{\"testtype\":\"%s\", \"result\":%d, \"outer_ip\":\"%s\", \"outer_oper\":\"%s\", \"netclass_name\":\"%s\", \"province\":\"%s\", \"city\":\"%s\"}",
                "network_change",
                0,
                netMonitor.getInfoManager().getOuterIp(), IpSearcher.operatorName(PreferenceStore.getOperatorId(context)), NetworkUtils.getNetworkType(context).getName(),
                location.getProvince(),
                location.getCity()
        );
        this.listener.report_result(content);

        // During a speed test the rematch is skipped. SpeedTestResultCallback clears
        // speedTestStarted before its deferred report, so that path still rematches.
        if (!speedTestStarted) { // 没在测速任务中
            serverMatched = false;
            this.taskExecutor.runServerMatchTask(new ServerMatchCallback());
        }
    }

    /**
     * Returns 992 without starting anything while the executor is busy. Otherwise it returns the
     * executor's error code after dispatch, also when testtype names no known kind and nothing was
     * started.
     */
    public int startTask(String params, SurfaceView surfaceView) {
        String testType = "";
        String urlOrIp = "";
        // Ping defaults: 5 packets of 64 bytes, used when the request has no pkg_count or
        // pkg_size.
        int count = 5;
        int packetSize = 64;

        if (taskExecutor.isThreadBusy()) {
            Logger.error("SpeedTaskExecutor", "hasTaskRunning!!");
            return 992;
        }

        // A fresh config each call, so interval, length or preqos from an earlier request never
        // carry over.
        speedConfig = new SpeedConfig();
        // A JSON error is only logged. Execution goes on with what was parsed before the error, so
        // a missing testtype leaves testType empty and no branch below starts a task.
        try {
            JSONObject resp = new JSONObject(params);
            testType = resp.getString("testtype");
            // A request without params, such as a speed test's, still has its options read.
            urlOrIp = resp.optString("params");

            if (resp.has("pkg_count")) {
                count = resp.getInt("pkg_count");
                // Clamped to 1..100, so a pkg_count of 250 becomes 100 and 0 becomes 1.
                if (count > 100) {
                    count = 100;
                }
                if (count < 1) {
                    count = 1;
                }
            } else {
                count = 5;
            }

            if (resp.has("pkg_size")) {
                packetSize = resp.getInt("pkg_size");
                // Clamped to 16..1472 bytes: 2000 becomes 1472 and 8 becomes 16.
                if (packetSize > 1472) {
                    packetSize = 1472;
                }
                if (packetSize < 16) {
                    packetSize = 16;
                }
            }

            if (testType.equals("speedtest")) {
                if (resp.has("servid")) {
                    String servid = resp.getString("servid");
                    // The boolean result is ignored. An unknown servid leaves the stored server
                    // unchanged, and the request still goes ahead.
                    selectServer(servid);
                }
                if (resp.has("interval")) {
                    int interval = resp.getInt("interval"); // 区间100-1000毫秒
                    // The interval is clamped to 100..1000 ms and then rounded to a whole number
                    // of samples per second: 300 gives 1000/300 = 3 and then 1000/3 = 333 ms, 700
                    // gives 1 and then 1000 ms, and 100 stays 100.
                    interval = Math.min(Math.max(interval, 100), 1000);
                    // 取整为每秒整数次采样的间隔
                    interval = 1000/(1000 / interval);
                    speedConfig.setSampleIntervalMs(interval);
                }
                if (resp.has("length")) {
                    int length = resp.getInt("length"); // 区间5-13秒
                    // Out-of-range lengths are clamped, so 3 becomes 5 and 20 becomes 13 seconds.
                    length = Math.min(Math.max(length, 5), 13);
                    speedConfig.setDurationSeconds(length);
                }
                if (resp.has("preqos")) {
                    // preqos is stored as given, with no range check.
                    int preqos = resp.getInt("preqos");
                    speedConfig.setWarmupSeconds(preqos);
                }
            }

        } catch (JSONException e) {
            Logger.exception("SpeedTaskExecutor", e);
        }

        // Reset for every request, so a non-speed request clears a flag left from an earlier speed
        // test.
        speedTestStarted = false;
        if (testType.equals("speedtest")) {
            speedTestStarted = true;
            // With a matched server the speed test starts at once. Otherwise only matching runs
            // here, and ServerMatchCallback.onEnd starts the speed test with the same speedConfig.
            if (serverMatched)
                this.taskExecutor.runSpeedTestTask(new SpeedTestPingCallback(), new DownloadTestCallback(), new UploadTestCallback(), new SpeedTestResultCallback(), this.speedConfig, false);
            else
                this.taskExecutor.runServerMatchTask(new ServerMatchCallback());
        } else if (testType.equals("browser")) {
            // Browser, video, file-download and game tests take their target through setTargetName
            // before the run call; ping and DNS pass it as an argument.
            taskExecutor.setTargetName(urlOrIp);
            this.taskExecutor.runBrowserTestTask(new BrowserTestCallback(), browserTest, browserTest.getUserAgent(), false);
        } else if (testType.equals("video")) {
            taskExecutor.setTargetName(urlOrIp);
            // The cast throws ClassCastException unless the Context given to the constructor is a
            // ContextWrapper.
            this.taskExecutor.runVideoTestTask(new VideoTestCallback(), (ContextWrapper)this.context, surfaceView, false);
        } else if (testType.equals("filedown")) {
            taskExecutor.setTargetName(urlOrIp);
            this.taskExecutor.runFileDownTestTask(new FileDownTestCallback(), false);
        } else if (testType.equals("game")) {
            taskExecutor.setTargetName(urlOrIp);
            this.taskExecutor.runGameTestTask(new GameTestCallback(), false);
        } else if (testType.equals("ping")) {
            final List<PingParams> items = new ArrayList<>();
            // An empty params string passes an empty list to the ping task.
            if (!urlOrIp.isEmpty()) {
                PingParams p = new PingParams();
                p.label = urlOrIp;
                p.count = count;
                // Each ping target gets a fixed timeout of 2 and the clamped count and packet
                // size.
                p.timeout = 2;
                p.packetSize = packetSize;
                items.add(p);
            }
            this.taskExecutor.runPingTestTask(new PingTestCallback(), items, false);
        } else if (testType.equals("dns")) {
            this.taskExecutor.runDnsTestTask(new DnsTestCallback(), urlOrIp, false);
        }

        // A nonzero error code is logged, and logs are uploaded only when auto test is enabled and
        // its network is ready. This path skips runPrecheck's 15-second throttle.
        if (taskExecutor.getErrorCode() != 0) {
            Logger.error("SpeedTaskExecutor", "RunPrecheckCode: "+taskExecutor.getErrorCode());
            if (settings.getAutoTest().isEnabled()) {
                if (settings.getAutoTest().isNetworkReady()) {
                    new LogUploader(this.context, true).uploadAsync();
                }
            }
        }

        return taskExecutor.getErrorCode();
    }

    /**
     * Reports the match outcome and, on success, starts the speed test that startTask deferred. On
     * failure it ends a pending speed test with a final result.
     */
    private class ServerMatchCallback implements TaskListener<ClientNetInfo, TaskProgress, ServerMatchResult> {

        @Override
        public void onProgress(TaskProgress data) {

        }

        @Override
        public void onStart(ClientNetInfo task) {

        }

        @Override
        public void onEnd(ServerMatchResult result) {
            if (result.getResult() == 0) {
                String outip = netMonitor.getInfoManager().getOuterIp();
                String oper = IpSearcher.operatorName(PreferenceStore.getOperatorId(context));
                // One short operator name is replaced by its longer form before it is reported.
                if (oper.equals("广电")) {
                    oper = "中国广电";
                }

                String content = String.format(Locale.US, "{\"testtype\":\"server_match\", \"result\":0, \"server_id\":\"%s\", \"server\":\"%s\", \"outer_ip\":\"%s\", \"outer_oper\":\"%s\", \"netclass_name\":\"%s\"}",
                        result.getServer().getId(),
                        result.getServer().getHostname(),
                        outip,
                        oper, NetworkUtils.getNetworkType(context).getName());
                listener.report_result(content);

                // Set before the chained run, so a later speedtest request starts directly without
                // matching again.
                serverMatched = true;
                if (speedTestStarted) {
                    taskExecutor.runSpeedTestTask(new SpeedTestPingCallback(), new DownloadTestCallback(), new UploadTestCallback(), new SpeedTestResultCallback(), speedConfig, false);
                }
            } else {
                // The server may be null on failure, so the id and hostname are sent as empty
                // strings.
                String content = String.format(Locale.US, "{\"testtype\":\"server_match\", \"result\":%d, \"server_id\":\"%s\", \"server\":\"%s\"}",
                        result.getResult(),
                        result.getServer() == null ? "" : String.valueOf(result.getServer().getId()),
                        result.getServer() == null ? "" : result.getServer().getHostname());
                listener.report_result(content);

                serverMatched = false;
                if (speedTestStarted) {
                    // A speed test that cannot match still gets a final speedtest record, with
                    // result 139 and zero rtt and speeds and the match's test time, so the
                    // listener always receives one result for it.
                    String speed = String.format(Locale.US, "{\"test_time\":\"%s\", \"testtype\":\"speedtest\",\"autotest\":0,\"server\":\"%s\",\"result\":%d,\"rtt_avg\":%.2f, \"down_speed\":%.2f,\"up_speed\":%.2f}",
                            result.getTestTime(), "", 139, 0.00f, 0.00f, 0.00f);
                    listener.report_result(speed);
                    speedTestStarted = false;
                }
            }
            // Runs after any chained speed test has started. speedTestStarted is then true, so
            // reportNetworkChange reports without rematching.
            reportPendingNetworkChange();
        }
    }

    /**
     * The ping stage inside a speed test sends only its average delay as a QoS line; its per-line
     * progress is not forwarded.
     */
    private class SpeedTestPingCallback implements TaskListener<PingConfig, PingResult.PingLine, PingResult> {

        @Override
        public void onStart(PingConfig task) {

        }

        @Override
        public void onProgress(PingResult.PingLine data) {

        }

        @Override
        public void onEnd(PingResult result) {
            String content = String.format(Locale.US, "{\"testtype\":\"speedtest\", \"qos_type\":\"ping\", \"rtt_avg\":%.2f}",
                    result.getAvgDelay());
            listener.report_qos(content);
        }
    }

    private class DownloadTestCallback implements TaskListener<SpeedConfig, SpeedSample, SpeedSampler> {

        @Override
        public void onStart(SpeedConfig task) {

        }

        @Override
        public void onProgress(SpeedSample sample) {
            // Every sample is forwarded with its speed and a 1/0 preheat flag.
            String content = String.format(Locale.US, "{\"testtype\":\"speedtest\", \"qos_type\":\"download\", \"cur_speed\":%.2f, \"preheat\":%d}",
                    sample.getValue(), sample.isPreheat() ? 1 : 0);
            listener.report_qos(content);
        }

        @Override
        public void onEnd(SpeedSampler data) {
            // The final download figure is the sampler's trimmed average, the same value the speed
            // test's final record reports.
            String content = String.format(Locale.US, "{\"testtype\":\"speedtest\", \"qos_type\":\"download_result\", \"down_speed\":%.2f}",
                    data.getTrimmedAverage());
            listener.report_qos(content);
        }
    }

    private class UploadTestCallback implements TaskListener<SpeedConfig, SpeedSample, SpeedSampler> {

        @Override
        public void onStart(SpeedConfig task) {

        }

        @Override
        public void onProgress(SpeedSample sample) {
            String content = String.format(Locale.US, "{\"testtype\":\"speedtest\", \"qos_type\":\"upload\", \"cur_speed\":%.2f, \"preheat\":%d}",
                    sample.getValue(), sample.isPreheat() ? 1 : 0);
            listener.report_qos(content);
        }

        @Override
        public void onEnd(SpeedSampler data) {
            String content = String.format(Locale.US, "{\"testtype\":\"speedtest\", \"qos_type\":\"upload_result\", \"up_speed\":%.2f}",
                    data.getTrimmedAverage());
            listener.report_qos(content);
        }
    }

    private class SpeedTestResultCallback implements TaskListener<SpeedConfig, TaskProgress, SpeedReport> {

        @Override
        public void onStart(SpeedConfig task) {

        }

        @Override
        public void onProgress(TaskProgress data) {

        }

        @Override
        public void onEnd(SpeedReport result) {
            String outip = netMonitor.getInfoManager().getOuterIp();

            String type = TaskTypeNames.getNameByCode(result.getType());
            // The loss rate is divided by 100 before formatting, so a loss rate of 5 is sent as
            // 0.05.
            String content = String.format(Locale.US, "{\"test_time\":\"%s\", \"testtype\":\"%s\",\"autotest\":0,\"server\":\"%s\",\"result\":%d,\"rtt_avg\":%.2f,\"pkg_loss\":%.2f,\"rtt_jitter\":%.2f,\"down_speed\":%.2f,\"up_speed\":%.2f, \"outer_ip\":\"%s\"}",
                    result.getTestTime(), type, result.getServer().getHostname(), result.getResult(),
                    result.getPingStats().getAvgDelay(), result.getPingStats().getLossRate() / 100.00f, result.getPingStats().getJitter(),
                    result.getDownStats().getTrimmedAverage(), result.getUpStats().getTrimmedAverage(), outip);
            listener.report_result(content);

            // Cleared before reportPendingNetworkChange so that a deferred network change triggers
            // a rematch.
            speedTestStarted = false;

            if (settings.getAutoTest().isEnabled()) {
                if (settings.getAutoTest().isNetworkReady()) {
                    // Logs are uploaded only for failures: 0 (success), 108 (network-change
                    // cancel) and 990 (user stop) are excluded, and runPrecheck throttles what
                    // remains.
                    if (result.getResult() != 0 &&
                            result.getResult() != 108 &&
                            result.getResult() != 990)
                        runPrecheck();
                }
            }

            reportPendingNetworkChange();
        }
    }

    private class PingTestCallback implements TaskListener<PingConfig, PingResult.PingLine, PingResult> {
        /**
         * The counters live in the callback object, and startTask creates a new one per ping
         * request, so counts start at zero each run.
         */
        int sendCount = 0, recvCount = 0;
        int packetCount = 0;

        @Override
        public void onStart(PingConfig task) {
            // The configured packet count is kept so that the final statistics line can report it
            // as the sent count.
            packetCount = task.getCount();
        }

        @Override
        public void onProgress(PingResult.PingLine data) {
            String content = "";
            String line = data.getText();

            // A reply line contains "time=" and no "DUP", so duplicate replies are not counted.
            // For "icmp_seq=3 ttl=55 time=12 ms" recvCount goes up by one and sendCount becomes 3,
            // the text between "icmp_seq=" and " ttl".
            if ((line.indexOf("time=") != -1) && (line.indexOf("DUP") == -1)) {
                recvCount++;
                if (line.indexOf("icmp_seq=") != -1) {
                    String strGeqSeq = StringUtils.substringBetween(line, "icmp_seq=", " ttl");
                    sendCount = Integer.valueOf(strGeqSeq);
                }
                content = String.format(Locale.US, "{\"testtype\":\"ping\", \"sendpkg_count\":%d,\"recvpkg_count\":%d}",
                        sendCount, recvCount);
            } else if (line.indexOf("ping statistics") != -1) {
                // The statistics line sets the sent count to the configured total, so a run ending
                // in timeouts still reports every packet as sent.
                sendCount = packetCount;
                content = String.format(Locale.US, "{\"testtype\":\"ping\", \"sendpkg_count\":%d,\"recvpkg_count\":%d}",
                        sendCount, recvCount);
            } else {
                // Any other line, such as the header or a timeout notice, produces no QoS report.
                return;
            }

            listener.report_qos(content);
        }

        @Override
        public void onEnd(PingResult result) {
            String outip = netMonitor.getInfoManager().getOuterIp();

            String type = TaskTypeNames.getNameByCode(result.getType());
            // The loss rate is divided by 100.0 as in the speed test, and the sent and received
            // counts come from the result, not from this callback's counters.
            String content = String.format(Locale.US, "{\"test_time\":\"%s\", \"testtype\":\"%s\",\"autotest\":0,\"target\":\"%s\",\"result\":%d, \"rtt_avg\":%.2f,\"pkg_loss\":%.2f,\"rtt_jitter\":%.2f,\"sendpkg_count\":%d,\"recvpkg_count\":%d,\"outer_ip\":\"%s\"}",
                    result.getTestTime(), type, result.getTargetAddress(), result.getResult(), result.getAvgDelay(), result.getLossRate() / 100.0, result.getJitter(),
                    result.getSentCount(),
                    result.getReceivedCount(),
                    outip);
            listener.report_result(content);
            reportPendingNetworkChange();
        }
    }

    private class DnsTestCallback implements TaskListener<DnsRequest, TaskProgress, DnsResult> {
        @Override
        public void onStart(DnsRequest task) {

        }

        @Override
        public void onProgress(TaskProgress data) {

        }

        @Override
        public void onEnd(DnsResult result) {
            String outip = netMonitor.getInfoManager().getOuterIp();

            String type = TaskTypeNames.getNameByCode(result.getType());
            // The DNS record reports the resolved IP and the lookup cost time, with the domain as
            // the target.
            String content = String.format(Locale.US, "{\"test_time\":\"%s\", \"testtype\":\"%s\", \"autotest\":0, \"target\":\"%s\", \"result\":%d, \"ip\":\"%s\", \"delay\":%d, \"outer_ip\":\"%s\"}",
                    result.getTestTime(), type, result.getDomainName(), result.getResult(), result.getIp(), result.getCostTime(), outip);
            listener.report_result(content);
            reportPendingNetworkChange();
        }
    }

    private class VideoTestCallback implements TaskListener<VideoTaskConfig, VideoSpeedRecord, SpeedTestResult> {

        @Override
        public void onStart(VideoTaskConfig task) {

        }

        @Override
        public void onProgress(VideoSpeedRecord data) {
            // 进度最高为100
            long progress = data.getProgressValue();
            // Progress is capped at 100, so a reported 120 is sent as 100; lower values pass
            // unchanged.
            progress = (progress >= 100L) ? 100L : progress;
            String content = String.format(Locale.US, "{\"testtype\":\"video\", \"cur_speed\":%.2f, \"cur_progress\":%d }",
                    data.getSpeed(), progress);
            listener.report_qos(content);
        }

        @Override
        public void onEnd(SpeedTestResult result) {
            String outip = netMonitor.getInfoManager().getOuterIp();

            String type = TaskTypeNames.getNameByCode(result.getType());
            // rating is written inside quotes here, so the listener gets the delay grade as a JSON
            // string.
            String content = String.format(Locale.US, "{\"test_time\":\"%s\", \"testtype\":\"%s\",\"autotest\":0,\"video_name\":\"%s\",\"result\":%d," +
                            "\"initbuff_delay\":%d, \"stalling_ratio\":%.2f, \"avg_speed\":%.2f, \"outer_ip\":\"%s\", \"rating\":\"%d\"}",
                    result.getTestTime(),
                    type,
                    result.getVideoName(),
                    result.getResult(),
                    result.getFirstBufferDelay(),
                    result.getStallRate(),
                    result.getAvgSpeed(),
                    outip,
                    result.getDelayGrade());
            listener.report_result(content);
            reportPendingNetworkChange();
        }
    }

    private class FileDownTestCallback implements TaskListener<DownloadTarget, SpeedSample, DownloadResult> {
        @Override
        public void onStart(DownloadTarget task) {

        }

        @Override
        public void onEnd(DownloadResult result) {

            String outip = netMonitor.getInfoManager().getOuterIp();

            String type = TaskTypeNames.getNameByCode(result.getType());
            // The file-download record carries the average speed and a quoted rating from the
            // speed level.
            String content = String.format(Locale.US, "{\"test_time\":\"%s\", \"testtype\":\"%s\",\"autotest\":0,\"file_name\":\"%s\",\"result\":%d," +
                            "\"avg_speed\":%.2f, \"outer_ip\":\"%s\", \"rating\":\"%d\"}",
                    result.getTestTime(),
                    type,
                    result.getFileName(),
                    result.getResult(),
                    result.getAvgSpeed(),
                    outip,
                    result.getSpeedLevel());
            listener.report_result(content);
            reportPendingNetworkChange();
        }

        @Override
        public void onProgress(SpeedSample data) {
            // Each download sample is forwarded as the current speed, with no preheat flag, unlike
            // the speed-test samples.
            String content = String.format(Locale.US, "{\"testtype\":\"filedown\", \"cur_speed\":%.2f}",
                    data.getValue());
            listener.report_qos(content);
        }
    }

    private class BrowserTestCallback implements TaskListener<PageRequest, TaskProgress, PageResult> {

        @Override
        public void onStart(PageRequest task) {

        }

        @Override
        public void onProgress(TaskProgress data) {
            // 进度最高为100
            long progress = data.getProgressValue();
            // Capped at 100 in the same way as the video progress.
            progress = (progress >= 100L) ? 100L : progress;
            String content = String.format(Locale.US, "{\"testtype\":\"browser\", \"cur_progress\":%d}",
                    progress);
            listener.report_qos(content);
        }

        @Override
        public void onEnd(PageResult result) {
            String outip = netMonitor.getInfoManager().getOuterIp();

            String type = TaskTypeNames.getNameByCode(result.getType());
            // Both page delays are whole numbers, and the score is sent as a quoted rating.
            String content = String.format(Locale.US, "{\"test_time\":\"%s\", \"testtype\":\"%s\",\"autotest\":0,\"site_name\":\"%s\",\"result\":%d," +
                            "\"firstscreen_delay\":%d, \"pagetotal_delay\":%d, \"outer_ip\":\"%s\", \"rating\":\"%d\"}",
                    result.getTestTime(),
                    type,
                    result.getPageName(),
                    result.getResult(),
                    result.getFirstScreenDelay(),
                    result.getPageOpenDelay(),
                    outip,
                    result.getScore());
            listener.report_result(content);
            reportPendingNetworkChange();
        }
    }

    private class GameTestCallback implements TaskListener<GameTarget, TaskProgress, GameResult> {
        @Override
        public void onStart(GameTarget task) {

        }

        @Override
        public void onProgress(TaskProgress data) {
            // 进度最高为100
            long progress = data.getProgressValue();
            // Capped at 100 in the same way as the browser and video progress.
            progress = (progress >= 100L) ? 100L : progress;
            String content = String.format(Locale.US, "{\"testtype\":\"game\", \"cur_progress\":%d}",
                    progress);
            listener.report_qos(content);
        }

        @Override
        public void onEnd(GameResult result) {
            String outip = netMonitor.getInfoManager().getOuterIp();

            String type = TaskTypeNames.getNameByCode(result.getType());
            // Unlike the other records, rating is an unquoted number here, from the delay level
            // cast to int.
            String content = String.format(Locale.US, "{\"test_time\":\"%s\", \"testtype\":\"%s\",\"autotest\":0,\"game_name\":\"%s\",\"result\":%d," +
                            "\"rtt_avg\":%.2f,\"pkg_loss\":%.2f,\"rtt_jitter\":%.2f, \"outer_ip\":\"%s\", \"rating\":%d}",
                    result.getTestTime(),
                    type,
                    result.getGameName(),
                    result.getResult(),
                    result.getStats().getAvgDelay(),
                    result.getStats().getLossRate() / 100.0f,
                    result.getStats().getJitter(),
                    outip,
                    (int) result.getDelayLevel());
            listener.report_result(content);
            reportPendingNetworkChange();
        }
    }

    public void stopTask() {
        if (taskExecutor.isThreadBusy()) {
            // 990 marks a user stop; SpeedTestResultCallback skips runPrecheck for it. A stop
            // during the server match keeps the speed test from starting after it.
            taskExecutor.cancelTask(990);
            speedTestStarted = false;
        }
        // Updated even when nothing was running, so a runPrecheck within 15 seconds of any stop
        // call uploads nothing.
        lastPrecheckTime = TimeUtil.elapsedRealtime();
    }

    /**
     * Looks up hostid in the stored server list and saves that entry as the configured server.
     * Returns false when the id is absent or the list cannot be parsed.
     */
    public boolean selectServer(String hostid) {
        Logger.info("SpeedTaskExecutor", "setServer");
        String jsonString = PreferenceStore.getServerList(context);
        // A quick text check for the quoted id. It can also match another field's value, so the
        // loop below still compares hostid.
        if (! jsonString.contains("\""+hostid+"\"")) {
            return false;
        }

        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            int i = 0;

            while (i < jsonArray.length()) {
                // Each array element must be a JSON object, or the cast throws ClassCastException,
                // which is not caught here.
                JSONObject jb = (JSONObject) jsonArray.get(i);
                SpeedServer item = new SpeedServer();
                item.id = jb.getString("hostid");

                if (!item.id.equals(hostid)) {
                    i++;
                    continue;
                }
                item.province = jb.getString("pname");
                item.city = jb.getString("city");
                item.port = jb.getString("port");
                item.hostname = jb.getString("hostname");
                item.ip = jb.getString("hostip");
                item.isIpv6 = HostResolver.isIpv6(item.ip);

                // The auto flag is stored as false before the chosen server is saved, and both
                // writes happen only for the entry whose hostid matches.
                PreferenceStore.saveSpeedServerAuto(context, false);
                PreferenceStore.saveServerConfig(context, item);
                Logger.info("SpeedTaskExecutor", "select "+item.hostname);
                return true;
            }
            // Reached when the text check passed but no element's hostid equals the id.
            return false;

        } catch (JSONException e) {
            Logger.exception("SpeedTaskExecutor", e);
            return false;
        }
    }

    public boolean isServerMatched() {
        return serverMatched;
    }

    /**
     * Unregisters the network listener and forgets the match. A task already running is not
     * cancelled, and its callbacks can still report.
     */
    public void release() {

        serverMatched = false;
        netMonitor.removeListener(networkListener);
    }

    /**
     * Uploads logs when auto test is enabled, at most once per 15 seconds of elapsed realtime.
     */
    public void runPrecheck() {
        if (settings.getAutoTest().isEnabled()) {
            // The gap must exceed 15000 ms: with the last run at 10000 and now 24000 the gap is
            // 14000, so nothing is uploaded.
            if (TimeUtil.elapsedRealtime() - lastPrecheckTime > 15000L) { //防止频繁触发
                new LogUploader(this.context, true).uploadAsync();
                lastPrecheckTime = TimeUtil.elapsedRealtime();
            }
        }
    }
}
