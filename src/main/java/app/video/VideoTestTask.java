/*
 * Runs one video playback test and reports it as a SpeedTestResult. doWork seeds the result with
 * the config values, starts a SurfacePlayer with a VideoMeasureListener, then polls every 100 ms
 * until the player quits or a deadline passes. As the player reports events, the listener writes
 * into the shared result: speed samples become progress records, failures set error codes or
 * status 999, and onKpisReport copies the final statistics. The volatile state field links the two
 * sides, since onInited and onQuit write it while the polling loop reads it. After playback,
 * doWork compares the server's IP location with the stored operator and province and settles the
 * final status.
 */
package app.video;

import app.device.info.NetworkUtils;
import app.device.info.PreferenceStore;
import app.media.measure.PlayerBase;
import app.media.measure.SurfacePlayer;
import app.media.measure.MeasureTypes.AddressInfo;
import app.media.measure.MeasureTypes.CodeInfo;
import app.media.measure.MeasureTypes.CountInfo;
import app.media.measure.MeasureTypes.EmptyInfo;
import app.media.measure.MeasureTypes.HostInfo;
import app.media.measure.MeasureTypes.MeasureListener;
import app.media.measure.MeasureTypes.MeasureStats;
import app.media.measure.MeasureTypes.NamedValue;
import app.media.measure.MeasureTypes.PairInfo;
import app.media.measure.MeasureTypes.PlaceholderInfo;
import app.media.measure.MeasureTypes.PlayerSettings;
import app.media.measure.MeasureTypes.RangeStats;
import app.media.measure.MeasureTypes.RatioInfo;
import app.media.measure.MeasureTypes.SequencedInfo;
import app.media.measure.MeasureTypes.ServerInfo;
import app.media.measure.MeasureTypes.UrlInfo;
import app.net.Logger;
import app.net.TimeUtil;
import app.ping.ParseConfig;
import app.task.BaseTask;

import android.content.ContextWrapper;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoTestTask extends BaseTask<VideoTaskConfig, VideoSpeedRecord, SpeedTestResult> {
    // player state: 0 starting, 1 inited, 2 quit
    volatile int state;
    /**
     * Set in onFirstDataArrived. onRecvDrop and onRecvFinish store the elapsed time since this
     * moment as the receive latency.
     */
    private long firstDataTime;
    /**
     * Set to true by onReproductionStart.
     */
    boolean finished;
    /**
     * Latest code from onPlayQosArrived, handed to each progress record built in onQosArrived.
     */
    int playQos = 0;
    /**
     * Created in doWork and null until then; onCancel checks for null before stopping it.
     */
    private PlayerBase player = null;
    private SurfaceView surfaceView = null;
    /**
     * The highest speed seen in onQosArrived. calcAverageSpeed falls back to it.
     */
    float maxSpeed = 0.0f;
    /**
     * Supplies the files directory, the app uid and the PreferenceStore lookups used in doWork.
     */
    private ContextWrapper context;
    /**
     * One speed sample per onQosArrived call, in bytes divided by 1024 twice.
     */
    private List<Float> speeds = new ArrayList();
    /**
     * Set in onConnectStart; doWork's deadlines use a local startTime of their own instead.
     */
    private long startTime;

    /**
     * Callback set passed to the player. Each event writes into the enclosing task's result, state
     * or speed samples, so the final result depends on which callbacks the player invokes.
     */
    class VideoMeasureListener implements MeasureListener {
        VideoMeasureListener() {
        }

        /**
         * Averages only samples above 0.2 and falls back to maxSpeed when none qualify. For
         * samples 0.1, 1.0 and 2.0 the sum is 3.0 over 2 samples, giving 1.5. For 0.1 and 0.15
         * none pass, so maxSpeed, 0.15, is returned.
         */
        private float calcAverageSpeed() {
            float speedAvg;
            float speed_sum = 0.0f;
            int speed_count = 0;
            for (int i = 0; i < VideoTestTask.this.speeds.size(); i++) {
                if (((Float) VideoTestTask.this.speeds.get(i)).floatValue() > 0.2d) {
                    speed_sum += ((Float) VideoTestTask.this.speeds.get(i)).floatValue();
                    int nextCount = speed_count + 1;
                    speed_count = nextCount;
                }
            }
            if (speed_count > 0) {
                speedAvg = speed_sum / speed_count;
            } else {
                speedAvg = VideoTestTask.this.maxSpeed;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("speed_sum:");
            sb.append(speed_sum);
            sb.append(" count:");
            sb.append(speed_count);
            sb.append(" speed_avg:");
            sb.append(speedAvg);
            Logger.info("VideoSDKTest", sb.toString());
            return speedAvg;
        }

        /**
         * State 1 switches doWork's deadline from the 10000 ms init limit to the play timeout plus
         * 30000 ms.
         */
        @Override
        public void onInited() {
            Logger.info("VideoSDKTest", "onInited");
            VideoTestTask.this.state = 1;
        }

        @Override
        public void onConnectFailed(SequencedInfo log) {
            // Connection failure is recorded as error code -9003 without changing state or status.
            Logger.info("VideoSDKTest", "onConnectFailed, can't be here");
            ((SpeedTestResult) VideoTestTask.this.result).setErrorCode(-9003);
        }

        /**
         * Copies the player's final statistics into result. The stall rate is rebufferTotalMs over
         * playMs, e.g. 1500 / 30000 = 0.05. A playMs of 0 gives NaN or infinity, not an
         * exception.
         */
        @Override
        public void onKpisReport(MeasureStats stats) {
            ((SpeedTestResult) VideoTestTask.this.result).setRedirectUrl(stats.playUrl);
            ((SpeedTestResult) VideoTestTask.this.result).setVideoWidth(stats.videoWidth);
            ((SpeedTestResult) VideoTestTask.this.result).setFirstBufferDelay(stats.initBufferMs);
            ((SpeedTestResult) VideoTestTask.this.result).setMaxSingleRebufferLatency(stats.maxRebufferMs);
            ((SpeedTestResult) VideoTestTask.this.result).setPlayDuration(stats.playMs);
            ((SpeedTestResult) VideoTestTask.this.result).setStallRate((float) ((1.0d * stats.rebufferTotalMs) / stats.playMs));
            ((SpeedTestResult) VideoTestTask.this.result).setRtt(stats.rtt);
            ((SpeedTestResult) VideoTestTask.this.result).setVideoIp(stats.videoServerIp);
            ((SpeedTestResult) VideoTestTask.this.result).setIpLocation(stats.videoServerLoc);
            ((SpeedTestResult) VideoTestTask.this.result).setTcpShakeDelay(stats.tcpShakeDelay);
            ((SpeedTestResult) VideoTestTask.this.result).setPacketLoss(stats.pingLossRate);
            ((SpeedTestResult) VideoTestTask.this.result).setBandLimit(stats.frameCount);
            ((SpeedTestResult) VideoTestTask.this.result).setUrlText(stats.urlText);
            ((SpeedTestResult) VideoTestTask.this.result).setResolvedUrl(stats.resolvedUrl);
            ((SpeedTestResult) VideoTestTask.this.result).setRebufferCount(stats.rebufferCount);
            ((SpeedTestResult) VideoTestTask.this.result).setRebufferTotalTime(stats.rebufferTotalMs);
            ((SpeedTestResult) VideoTestTask.this.result).setPlayBitrate(stats.avgSpeed);
            ((SpeedTestResult) VideoTestTask.this.result).setQualityScore(stats.maxSpeed);
            ((SpeedTestResult) VideoTestTask.this.result).setPacketLossRate(stats.curSpeed);
            ((SpeedTestResult) VideoTestTask.this.result).setJitterRate(stats.ratio);
            // A zero from the player keeps the configured value: mediaQuality 0 gives the config's
            // QoS level. The same fallback applies to totalBitrate with carrierId and to
            // videoHeight with lineType.
            if (stats.mediaQuality == 0) {
                ((SpeedTestResult) VideoTestTask.this.result).setVideoQuality(((VideoTaskConfig) VideoTestTask.this.param).getQosLevel());
            } else {
                ((SpeedTestResult) VideoTestTask.this.result).setVideoQuality(stats.mediaQuality);
            }
            if (stats.totalBitrate == 0) {
                ((SpeedTestResult) VideoTestTask.this.result).setTotalBitrate(((VideoTaskConfig) VideoTestTask.this.param).getCarrierId());
            } else {
                ((SpeedTestResult) VideoTestTask.this.result).setTotalBitrate(stats.totalBitrate);
            }
            if (stats.videoHeight == 0) {
                ((SpeedTestResult) VideoTestTask.this.result).setVideoHeight(((VideoTaskConfig) VideoTestTask.this.param).getLineType());
            } else {
                ((SpeedTestResult) VideoTestTask.this.result).setVideoHeight(stats.videoHeight);
            }
        }

        @Override
        public void onMsg(ServerInfo log) {
            Logger.info("VideoSDKTest", "onMsg level:" + log.port + "\r\n"
                    + " code:" + log.timeoutMs + "\r\n" + " msg:" + log.host + "\r\n");
        }

        @Override
        public void onPlayQosArrived(final CodeInfo log) {
            StringBuilder sb = new StringBuilder();
            sb.append("onPlayQosArrived ");
            sb.append(log.code);
            Logger.info("VideoSDKTest", sb.toString());
            // Stored for the records built in onQosArrived.
            VideoTestTask.this.playQos = log.code;
        }

        @Override
        public void onQosArrived(RangeStats stats) {
            Logger.info("VideoSDKTest", "onQosArrived");
            VideoSpeedRecord record = new VideoSpeedRecord();
            // Divides recvSpeed by 1024 twice and rounds it to four decimals. Locale.US keeps '.'
            // as the separator so Float.valueOf can parse it, e.g. 2097152 gives 2.0.
            String temp = String.format(Locale.US, "%.4f", Float.valueOf((stats.recvSpeed / 1024.0f) / 1024.0f));
            float speed = Float.valueOf(temp).floatValue();
            record.setSpeed(speed);
            record.setPlayQos(VideoTestTask.this.playQos);
            record.setRebufferMs(stats.rebufferMs);
            record.setRebufferCount(stats.rebufferCount);
            record.setInitBufferMs(stats.initBufferMs);
            // The rounded sample also goes into speeds for calcAverageSpeed. maxSpeed and the
            // result's max speed track the largest sample so far.
            VideoTestTask.this.speeds.add(Float.valueOf(speed));
            VideoTestTask videoTask = VideoTestTask.this;
            videoTask.maxSpeed = speed > videoTask.maxSpeed ? speed : videoTask.maxSpeed;
            ((SpeedTestResult) VideoTestTask.this.result).setMaxSpeed(VideoTestTask.this.maxSpeed);
            // Progress is the sample count over the timeout in seconds, times 100. With the fixed
            // 10000 ms timeout each sample adds 10, so 5 samples give 50 and more than 10 samples
            // exceed 100.
            record.setProgressValue((long) (((VideoTestTask.this.speeds.size() * 1.0d) / (((VideoTaskConfig) VideoTestTask.this.param).getTimeoutMs() / 1000)) * 100.0d));
            VideoTestTask.this.publishProgress(record);
        }

        @Override
        public void onRecvDrop(CountInfo log) {
            // If onFirstDataArrived never ran, firstDataTime is still 0 and the stored latency is
            // the whole elapsedRealtime reading.
            VideoTestTask videoTask = VideoTestTask.this;
            ((SpeedTestResult) videoTask.result).setReceiveLatency((int) (TimeUtil.elapsedRealtime() - videoTask.firstDataTime));
            // The drop reason, log.count, is logged and then becomes the error code.
            StringBuilder sb = new StringBuilder();
            sb.append("onRecvDrop reason:");
            sb.append(log.count);
            Logger.info("VideoSDKTest", sb.toString());
            ((SpeedTestResult) VideoTestTask.this.result).setErrorCode(log.count);
        }

        /**
         * Sets playSuccess to true. It undoes that and sets -9008 when the longest single
         * rebuffering, set in onKpisReport, exceeds 60000 ms. That check only sees the value if
         * onKpisReport ran first.
         */
        @Override
        public void onRecvFinish(RatioInfo log) {
            // Receive latency is measured as in onRecvDrop, so whichever of the two runs last sets
            // it.
            VideoTestTask videoTask = VideoTestTask.this;
            ((SpeedTestResult) videoTask.result).setReceiveLatency((int) (TimeUtil.elapsedRealtime() - videoTask.firstDataTime));
            Logger.info("VideoSDKTest", "onRecvFinish");
            ((SpeedTestResult) VideoTestTask.this.result).setPlaySuccess(true);
            if (((SpeedTestResult) VideoTestTask.this.result).getMaxSingleRebufferLatency() > 60000) {
                Logger.info("VideoSDKTest", "RC_SINGLEREBUFF_LAGER can't be here");
                ((SpeedTestResult) VideoTestTask.this.result).setPlaySuccess(false);
                ((SpeedTestResult) VideoTestTask.this.result).setErrorCode(-9008);
            }
        }

        /**
         * Start failure is recorded as error code -9007.
         */
        @Override
        public void onReproductionStartFailed(EmptyInfo log) {
            Logger.info("VideoSDKTest", "onReproductionStartFailed");
            ((SpeedTestResult) VideoTestTask.this.result).setErrorCode(-9007);
        }

        @Override
        public void onReproductionStart(PairInfo log) {
            VideoTestTask.this.finished = true;
        }

        @Override
        public void onSegReport(PlaceholderInfo log) {
        }

        /**
         * DNS failure is recorded as error code -9002, whereas onDnsSuccess stores the DNS delay.
         */
        @Override
        public void onDnsFailed(UrlInfo log) {
            StringBuilder sb = new StringBuilder();
            sb.append("onDNSFailed ");
            sb.append(log.url);
            Logger.info("VideoSDKTest", sb.toString());
            ((SpeedTestResult) VideoTestTask.this.result).setErrorCode(-9002);
        }

        @Override
        public void onDnsStart(AddressInfo log) {
            StringBuilder sb = new StringBuilder();
            sb.append("onDNSStart ");
            sb.append(log.address);
            Logger.info("VideoSDKTest", sb.toString());
        }

        @Override
        public void onDnsSuccess(HostInfo log) {
            StringBuilder sb = new StringBuilder();
            sb.append("onDNSSuccess host:");
            sb.append(log.host);
            sb.append(" delay:");
            sb.append(log.dnsDelay);
            sb.append(" ip:");
            sb.append(log.ip);
            Logger.info("VideoSDKTest", sb.toString());
            ((SpeedTestResult) VideoTestTask.this.result).setDnsDelay(log.dnsDelay);
        }

        @Override
        public void onSendGet(NamedValue log) {
            Logger.info("VideoSDKTest", "onSendGet");
        }

        @Override
        public void onUrlParseSuccess() {
            Logger.info("VideoSDKTest", "onUrlParseSuccess");
        }

        @Override
        public void onSendGetFailed(SequencedInfo log) {
            Logger.info("VideoSDKTest", "onSendGetFailed, can't be here");
            // Checked in order: flags 403 gives -9004, otherwise seq 1003 gives -9005, and any
            // other case also gives -9004.
            if (log.flags == 403) {
                ((SpeedTestResult) VideoTestTask.this.result).setErrorCode(-9004);
            } else if (log.seq == 1003) {
                ((SpeedTestResult) VideoTestTask.this.result).setErrorCode(-9005);
            } else {
                ((SpeedTestResult) VideoTestTask.this.result).setErrorCode(-9004);
            }
        }

        @Override
        public void onConnectSuccess() {
            Logger.info("VideoSDKTest", "onConnectSuccess");
        }

        /**
         * Unlike the other failure callbacks, this sets status 999 directly. doWork keeps that
         * status unless the network check replaces it with 108.
         */
        @Override
        public void onInitFailed(SequencedInfo log) {
            StringBuilder sb = new StringBuilder();
            sb.append("onInitFailed reason:");
            sb.append(log.seq);
            Logger.info("VideoSDKTest", sb.toString() + " desc:" + log.text);
            ((SpeedTestResult) VideoTestTask.this.result).setStatus(999);
        }

        /**
         * The average speed is computed only here, so a run that never reaches onPlayFinish keeps
         * the result's default average speed.
         */
        @Override
        public void onPlayFinish() {
            ((SpeedTestResult) VideoTestTask.this.result).setAvgSpeed(calcAverageSpeed());
            Logger.info("VideoSDKTest", "onPlayFinish");
        }

        /**
         * URL parse failure is recorded as error code -9001.
         */
        @Override
        public void onUrlParseFailed(SequencedInfo log) {
            StringBuilder sb = new StringBuilder();
            sb.append("onUrlParseFailed ");
            sb.append(log.text);
            Logger.info("VideoSDKTest", sb.toString());
            ((SpeedTestResult) VideoTestTask.this.result).setErrorCode(-9001);
        }

        @Override
        public void onConnectStart() {
            VideoTestTask.this.startTime = TimeUtil.elapsedRealtime();
            Logger.info("VideoSDKTest", "onConnectStart");
        }

        @Override
        public void onFirstDataArrived() {
            VideoTestTask.this.firstDataTime = TimeUtil.elapsedRealtime();
            Logger.info("VideoSDKTest", "onFirstDataArrived");
            ((SpeedTestResult) VideoTestTask.this.result).setRequestSuccess(true);
        }

        @Override
        public void onReBufferingEnd() {
            Logger.info("VideoSDKTest", "onReBufferingEnd");
        }

        @Override
        public void onReBufferingStart() {
            Logger.info("VideoSDKTest", "onReBufferingStart");
        }

        @Override
        public void onQuit() {
            Logger.info("VideoSDKTest", "onQuit");
            // State 2 ends doWork's polling loop, after which doWork finishes the result.
            VideoTestTask.this.state = 2;
        }

        @Override
        public void onUrlParseStart() {
            Logger.info("VideoSDKTest", "onUrlParseStart");
        }
    }

    /**
     * A single listener instance, created with the task and passed to the player in doWork.
     */
    private MeasureListener measureListener = new VideoMeasureListener();

    public VideoTestTask(VideoTaskConfig param, ContextWrapper ctx, SurfaceView surfaceView) {
        super(param);
        this.context = ctx;
        this.surfaceView = surfaceView;
        this.playQos = 0;
    }

    /**
     * Compares the stored operator id with the operator names found in ipLoc. It returns 0 for ids
     * outside 1 to 8, and -1 when ipLoc is empty or holds none of the listed names. Otherwise it
     * returns 1 if ipLoc holds the name at index oper and 0 if not, with ids 1 and 5 accepting
     * either of those two names. Example: id 3 with an ipLoc holding the name at index 3 gives 1,
     * while one holding only the name at index 2 gives 0.
     */
    private int matchOperator(int oper, String ipLoc) {
        StringBuilder sb = new StringBuilder();
        sb.append("operid:");
        sb.append(oper);
        sb.append("  ipLoc:");
        sb.append(ipLoc);
        Logger.info("VideoSDKTest", sb.toString());
        if (oper <= 0 || oper > 8) {
            return 0;
        }
        if (ipLoc.equals("")) {
            return -1;
        }
        List<String> opers = new ArrayList<>();
        opers.add("other-oper");
        opers.add("移动");
        opers.add("联通");
        opers.add("电信");
        opers.add("鹏博士");
        opers.add("铁通");
        opers.add("广电网");
        opers.add("教育网");
        opers.add("长城宽带");
        // The loop returns at the first listed name that ipLoc contains, so only whether any name
        // occurs matters, not which one.
        for (String sp : opers) {
            if (ipLoc.contains(sp)) {
                if (oper == 1 || oper == 5) {
                    if (ipLoc.contains(opers.get(1)) || ipLoc.contains(opers.get(5))) {
                        return 1;
                    }
                    return 0;
                } else if (ipLoc.contains(opers.get(oper))) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
        return -1;
    }

    /**
     * Returns -1 when either string is empty, else 1 if ipLoc contains the first two characters of
     * province and 0 if not. Only those two characters count, so a province with a longer suffix
     * still matches. A one-character province makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private int matchProvince(String province, String ipLoc) {
        StringBuilder sb = new StringBuilder();
        sb.append("province:");
        sb.append(province);
        sb.append("  ipLoc:");
        sb.append(ipLoc);
        Logger.info("VideoSDKTest", sb.toString());
        if (ipLoc.equals("") || province.equals("")) {
            return -1;
        }
        if (ipLoc.contains(province.substring(0, 2))) {
            return 1;
        }
        return 0;
    }

    @Override
    public SpeedTestResult doWork(VideoTaskConfig videoTaskConfig) {
        // A fresh result is created for each run; the config values written next are defaults that
        // onKpisReport may overwrite.
        this.result = new SpeedTestResult();
        ((SpeedTestResult) this.result).setVideoUrl(videoTaskConfig.getUrl());
        ((SpeedTestResult) this.result).setVideoName(videoTaskConfig.getName());
        ((SpeedTestResult) this.result).setVideoQuality(videoTaskConfig.getQosLevel());
        ((SpeedTestResult) this.result).setVideoHeight(videoTaskConfig.getLineType());
        ((SpeedTestResult) this.result).setTotalBitrate(videoTaskConfig.getCarrierId());
        PlayerSettings playerSettings = new PlayerSettings();
        playerSettings.psCall = true;
        playerSettings.url = videoTaskConfig.getUrl();
        // IPv6-only playback is chosen by a config name ending in "IPV6".
        playerSettings.onlyIpv6 = videoTaskConfig.getName().endsWith("IPV6");
        playerSettings.resFile = this.context.getFilesDir() + "/video_rules.dat";
        playerSettings.mediaQuality = videoTaskConfig.getQosLevel();
        playerSettings.playTimeMs = 0;
        // Play length comes from the config timeout; the other limits are 0 and both percent
        // switches are off.
        playerSettings.mediaPlayTimeMs = videoTaskConfig.getTimeoutMs();
        playerSettings.mediaPlayPercent = 0;
        playerSettings.useMediaPlayPercent = false;
        playerSettings.bufferingTimeMs = 0;
        playerSettings.bufferingPercent = 0;
        playerSettings.useBufferingPercent = false;
        playerSettings.bufferingCounts = 0;
        // These are static fields, so the values apply to every user of ParseConfig, not just this
        // task.
        ParseConfig.tracerouteDir = this.context.getFilesDir().getAbsolutePath() + "/traceroute";
        ParseConfig.verbose = false;
        int uid = this.context.getApplicationInfo().uid;
        // The player gets the listener and the app's uid. startTest then begins the run whose
        // events reach the listener.
        this.player = new SurfacePlayer(this.surfaceView, false, false, this.measureListener, uid, this.context);
        this.player.startTest(playerSettings);
        // This local startTime, not the field of the same name, times both deadlines below.
        long startTime = TimeUtil.elapsedRealtime();
        // wait for the player to quit; on a timeout the player is stopped and the result returned
        while (true) {
            // State 2, set by onQuit, or state 3 ends the wait.
            if (this.state == 3 || this.state == 2) {
                break;
            }

            TimeUtil.sleep(100);
            // Both deadlines count from the start of playback, not from init. Still being in state
            // 0 after 10000 ms, or in state 1 after the timeout plus 30000 ms (40000 ms with the
            // fixed timeout), stops the player and returns status 999. These early returns skip
            // the location matching and the network check below.
            if (this.state == 0 && TimeUtil.elapsedRealtime() - startTime >= 10000) {
                Logger.error("VideoSDKTest", "videoTask init failed!");
                this.player.stopTest();
                ((SpeedTestResult) this.result).setStatus(999);
                return (SpeedTestResult) this.result;
            } else if (this.state == 1 && TimeUtil.elapsedRealtime() - startTime >= videoTaskConfig.getTimeoutMs() + 30000) {
                Logger.error("VideoSDKTest", "VideoTask Run Timeout!");
                this.player.stopTest();
                ((SpeedTestResult) this.result).setStatus(999);
                return (SpeedTestResult) this.result;
            }
        }
        // The default total bitrate, 1200 × 1000, is replaced with the configured carrierId.
        if (((SpeedTestResult) this.result).getTotalBitrate() == 1200000) {
            ((SpeedTestResult) this.result).setTotalBitrate(videoTaskConfig.getCarrierId());
        }

        // Matching runs only when the player reported a server IP location. serverInner and
        // provinceInner then hold 1, 0 or -1 as returned by matchOperator and matchProvince.
        if (!((SpeedTestResult) this.result).getIpLocation().equals("")) {
            int InnerMatch = matchOperator(PreferenceStore.getOperatorId(this.context), ((SpeedTestResult) this.result).getIpLocation());
            ((SpeedTestResult) this.result).setServerInner(InnerMatch);

            int OuterMatch = matchProvince(PreferenceStore.getLocation(this.context).getProvince(), ((SpeedTestResult) this.result).getIpLocation());
            ((SpeedTestResult) this.result).setProvinceInner(OuterMatch);
        }

        // A player failure makes the result invalid, as the deadlines above do.
        if (((SpeedTestResult) this.result).getStatus() == 0 && ((SpeedTestResult) this.result).getPlayFailReason() != -1) {
            ((SpeedTestResult) this.result).setStatus(999);
        }

        // Checked last, so a lost connection replaces any earlier status, including 0 and 999,
        // with 108.
        if (!NetworkUtils.isNetworkConnected(this.context)) {
            ((SpeedTestResult) this.result).setStatus(108);
        }

        return (SpeedTestResult) this.result;
    }

    /**
     * Records the cancel status in the result and stops the player if doWork has created it.
     */
    @Override
    protected void onCancel(int statusCode) {
        ((SpeedTestResult) this.result).setStatus(statusCode);
        PlayerBase playerBase = this.player;
        if (playerBase != null) {
            playerBase.stopTest();
        }
    }
}
