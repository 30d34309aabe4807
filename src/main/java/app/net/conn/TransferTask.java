/*
 * Moves data in one direction, download or upload, across several connections while a
 * ThroughputSampler measures the speed. initConnection must run before doWork, because doWork uses
 * the connection it creates. doWork connects and starts the sampler and channels, then polls every
 * 100 ms until the sampler finishes, the task is cancelled or 20 s pass, and stops both before
 * setting a status. The sampler callbacks add samples to stats and publish progress.
 */
package app.net.conn;

import android.os.Build;
import android.os.SystemClock;

import app.net.Logger;
import app.net.TimeUtil;
import app.task.BaseTask;

public class TransferTask extends BaseTask<SpeedConfig, SpeedSample, SpeedSampler> implements ThroughputSampler.SampleListener, Stoppable {
    /**
     * Set by onFinished on the sampler's timer thread and read by the polling loop in doWork,
     * hence volatile.
     */
    private volatile boolean finished;
    private TcpConnectionHelper httpConnection;
    private SpeedSampler stats;
    private ThroughputSampler sampler;
    private boolean download;

    public TransferTask(SpeedConfig param, boolean download) {
        super(param);
        this.sampler = null;
        this.httpConnection = null;
        this.stats = null;
        this.finished = false;
        this.download = download;
        this.stats = new SpeedSampler(download);
        // The sample counts are read now, so the config timing must be set before the task is
        // built; the short sample count serves as the preheat count.
        this.sampler = new ThroughputSampler(param.getSampleCount(), param.getSampleIntervalMs(), param.getShortSampleCount(), this);
    }

    @Override
    public SpeedSampler doWork(SpeedConfig param) {
        result = this.stats;
        String ip = this.param.getServer().ip;
        if (this.param.getServer().isIpv6) {
            ip = "[" + ip + "]";
        }
        String url = "";
        // The request path and query depend on the direction. Only the download carries a
        // timestamp and the key.
        if (this.download) {
            // Only the download URL carries a time in seconds and the key.
            url = "http://" + ip + ":" + this.param.getServer().port + "/speed/File(1G).dl?r=" + (System.currentTimeMillis() / 1000) + "&key=" + this.param.getKey();
        } else {
            url = "http://" + ip + ":" + this.param.getServer().port + "/speed/doAnalsLoad.do";
        }
        this.httpConnection.setKey(this.param.getKey());
        // Sampling starts only after both prepare and connectAll succeed; if prepare fails,
        // connectAll is not tried.
        if (this.httpConnection.prepare(url) && this.httpConnection.connectAll()) {
            this.sampler.start();
            this.httpConnection.startChannels();
            Logger.info("SpeedUpDownTask", "waiting sampler...");
            long begin = SystemClock.elapsedRealtime();
            // The 20000 ms cap is a backstop; the default 20 ticks at 500 ms finish in about 10 s.
            while (!this.finished && !this.cancelled) {
                if (SystemClock.elapsedRealtime() - begin > 20000) {
                    Logger.info("SpeedUpDownTask", "speed timeout");
                    break;
                } else {
                    TimeUtil.sleep(100);
                }
            }
            Logger.info("SpeedUpDownTask", "waiting sampler finish.");
            this.httpConnection.stopChannels();
            this.sampler.stop();
            // On cancel, the status already set by onCancel is kept.
            if (this.cancelled) {
                return this.stats;
            }
            // A near-zero average means no usable samples: 137 for download, 138 for upload.
            if (this.stats.getTrimmedAverage() < 0.001d) {
                Logger.error("SpeedUpDownTask", "getAvgSpeedAI zero");
                if (this.download) {
                    this.stats.setStatus(137);
                } else {
                    this.stats.setStatus(138);
                }
                return this.stats;
            }
            if (!this.cancelled) {
                this.stats.setStatus(0);
            }
            return this.stats;
        }
        // Connection setup failed. The status is 990 if cancelled meanwhile, otherwise 130.
        this.httpConnection.stopChannels();
        this.sampler.stop();
        if (this.cancelled) {
            this.stats.setStatus(990);
        } else {
            this.stats.setStatus(130);
        }
        return this.stats;
    }

    @Override // app.net.conn.ThroughputSampler.SampleListener
    public void onPreheat(SpeedSample sample) {
        // Preheat readings never enter stats. They are published only when warmupSeconds is 1.
        if (this.param.getWarmupSeconds() == 1) {
            publishProgress(sample);
        }
    }

    @Override // app.net.conn.ThroughputSampler.SampleListener
    public void onFinished() {
        this.finished = true;
    }

    @Override // app.net.conn.ThroughputSampler.SampleListener
    public void onSample(SpeedSample sample) {
        // Only post-preheat samples feed the trimmed average that decides the 137/138 check and
        // the report.
        this.stats.addSample(sample.getValue());
        publishProgress(sample);
    }

    @Override // app.net.conn.Stoppable
    public void stop() {
    }

    @Override // app.task.BaseTask
    protected void onCancel(int reason) {
        // The reason stays in stats because doWork returns early on cancel without overwriting it.
        this.stats.setStatus(reason);
    }

    @Override // app.net.conn.ThroughputSampler.SampleListener
    public long getBytesRead() {
        // Below API 35 the traffic delta is used as it is; from API 35 on, the transfer delta is
        // scaled by 1.04, e.g. 1000000 becomes 1040000.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return this.httpConnection.takeTrafficDelta();
        }
        return (long) (((double) this.httpConnection.takeTransDelta()) * 1.04d);
    }

    /**
     * Reads the thread count and key at call time, so it must run after the SpeedTestTask
     * constructor and after validate.
     */
    public void initConnection() {
        int thread_count;
        if (this.download) {
            thread_count = this.param.getDownThreads();
        } else {
            thread_count = this.param.getUploadThreads();
        }
        this.httpConnection = new TcpConnectionHelper(thread_count, this.download, this.param.getServer().isIpv6, this.param.getKey(), 5, this);
    }
}
