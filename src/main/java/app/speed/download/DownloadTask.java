/*
 * Runs one timed download against the target URL and fills a DownloadResult. doWork prepares and
 * connects the connection helper, then starts the sampler and the channels. It polls every 10 ms
 * until the sampler calls onFinished, the task is cancelled or stopped, or 10 seconds pass. While
 * this runs, the sampler pulls byte counts through getBytesRead and reports readings to onSample,
 * which tracks the peak and publishes progress. Afterwards the average speed comes from total
 * bytes over elapsed time. Failures set an error code or status on the result instead of throwing.
 */
package app.speed.download;

import android.os.SystemClock;

import app.net.Logger;
import app.net.TimeUtil;
import app.net.conn.SpeedSample;
import app.net.conn.Stoppable;
import app.net.conn.TcpConnection;
import app.net.conn.TcpConnectionHelper;
import app.net.conn.ThroughputSampler;
import app.task.BaseTask;

public class DownloadTask extends BaseTask<DownloadTarget, SpeedSample, DownloadResult> implements ThroughputSampler.SampleListener, Stoppable {
    private TcpConnectionHelper monitor;
    private ThroughputSampler sampler;
    private float maxSpeed = 0;
    private boolean ipv6;
    /**
     * stop and finished are volatile because the polling loop in doWork reads them while stop()
     * and onFinished set them.
     */
    private volatile boolean stop = false;

    private int sampleCount = 0;
    private float totalSpeed = 0.0f;
    private volatile boolean finished = false;


    public DownloadTask(DownloadTarget param) {
        super(param);
        // getName must be non-null here, or construction throws.
        this.ipv6 = param.getName().endsWith("_IPV6");
        this.sampler = new ThroughputSampler(16, 500, 0, this);
        this.monitor = new TcpConnectionHelper(1, true, ipv6, "", 7, this);
    }

    @Override
    public void stop() {
        stop = true;
    }

    @Override
    public long getBytesRead() {
        // Gives the sampler the helper's transfer delta on each call.
        return monitor.takeTransDelta();
    }

    /** Warm-up readings are neither counted nor reported. */
    @Override
    public void onPreheat(SpeedSample sample) {
    }

    @Override
    public void onFinished() {
        finished = true;
    }

    /**
     * Each reading raises maxSpeed if it is higher; doWork later compares that peak with the
     * overall average.
     */
    @Override
    public void onSample(SpeedSample sample) {
        ++sampleCount;
        final float speed = sample.getValue();
        totalSpeed += speed;
        maxSpeed = maxSpeed < speed ? speed : maxSpeed;
        Logger.info("FileDownTask", "onSample" + speed);
        publishProgress(sample);
    }

    @Override
    public DownloadResult doWork(DownloadTarget param) {
        // The result is created only here, which is why onCancel checks for null.
        this.result = new DownloadResult();
        result.setFileName(param.getName());
        result.setIp(param.getUrl());
        result.setStatus(0);

        // When prepare fails, the result keeps the file name and URL, and status becomes 999.
        final boolean isInited = monitor.prepare(param.getUrl());
        if (!isInited) {
            sampler.stop();
            result.setStatus(999);
            return this.result;
        }

        // The connection is fetched before connectAll because its DNS and connect delays are read
        // in both the success and the failure branch.
        TcpConnection conn = monitor.getActiveConnection();

        final boolean connected = monitor.connectAll();
        if (connected) {
            result.setDnsDelay((int) conn.getDnsDelay());
            result.setUrl(conn.getFirstHost());
            // A DNS lookup of 2500 ms or more ends the test with -9001 before any timing starts.
            if (result.getDnsDelay() >= 2500) {
                monitor.stopChannels();
                sampler.stop();
                result.errorCode = -9001;
                return result;
            }
            result.setConnDelay((int) conn.getConnectDelay());

            // The clock starts before the sampler and channels so that the download delay covers
            // the whole wait.
            long now = TimeUtil.elapsedRealtime();
            sampler.start();
            monitor.startChannels();
            Logger.info("FileDownTask", "waiting sampler...");
            while (!finished && !cancelled && !stop) {
                if (SystemClock.elapsedRealtime() - now > 10000) {
                    Logger.info("FileDownTask", "speed timeout");
                    break;
                }
                TimeUtil.sleep(10);
            }
            // On cancel, onCancel supplies the codes, so this only stops I/O and returns the
            // partial result.
            if (cancelled) {
                monitor.stopChannels();
                sampler.stop();
                return result;
            }
            now = TimeUtil.elapsedRealtime() - now;
            // The total is read before stopChannels.
            result.setTotalBytes((int) monitor.getTotalTransferred());
            monitor.stopChannels();
            sampler.stop();

            result.setRequestDelay((int) conn.getResponseTime());
            result.setDownloadDelay((int) now);
            result.setRedirectUrl(conn.getRedirectUrl());
            result.setRedirectIp(conn.getLastHost());
            result.setResponseCode(conn.getStatusCode());

            // A status code of 0 or less gives -9003; any other non-200 code gives -9009 when a
            // redirect URL was recorded and -9004 otherwise. The redirect count is only stored for
            // a 200 response.
            if (conn.getStatusCode() <= 0) {
                result.errorCode = -9003;
                return result;
            } else if (conn.getStatusCode() != 200) {
                if (!"".equals(result.getRedirectUrl())) {
                    result.errorCode = -9009;
                } else {
                    result.errorCode = -9004;
                }
                return result;
            }

            result.setRedirectCount(conn.getRedirectCount());

            // get download_speed; with no time measured there is no speed
            float _download_speed = result.getDownloadDelay() <= 0 ? 0
                    : (float) ((result.getTotalBytes() * 8.0) / 1024 / 1024 / (result.getDownloadDelay() / 1000.0));
            // This keeps the reported maximum from falling below the average.
            maxSpeed = maxSpeed < _download_speed ? _download_speed : maxSpeed;
            result.setAvgSpeed(_download_speed);
            result.setMaxSpeed(maxSpeed);

            StringBuffer sb = new StringBuffer(" dns_delay:");
            sb.append(result.getDnsDelay()).append(" conn_delay:").append(result.getConnDelay())
                    .append(" conn0_down_delay:").append(conn.getTotalTime()).append(" down_delay:")
                    .append(result.getDownloadDelay()).append(" total_bytes:").append(result.getTotalBytes())
                    .append(" avg_speed:").append(_download_speed).append(" max_speed:")
                    .append(maxSpeed);

            Logger.info("FileDownTask", sb.toString());

            if (cancelled) {
                return result;
            }


        } else {
            // Channels are stopped first, then the failure is put into one category: negative DNS
            // delay gives -9001, negative connect delay gives -9002, and an https URL with a
            // negative handshake time gives -9005. Anything else gets status 999.
            monitor.stopChannels();
            sampler.stop();
            result.setDnsDelay((int) conn.getDnsDelay());
            result.setUrl(conn.getFirstHost());
            if (result.getDnsDelay() < 0) {
                result.errorCode = -9001;
                return result;
            }

            result.setConnDelay((int) conn.getConnectDelay());
            if (result.getConnDelay() < 0) {
                result.errorCode = -9002;
                return result;
            }

            if (param.getUrl().startsWith("https://") && conn.getHandshakeTime() < 0) {
                result.errorCode = -9005;
                return result;
            }
            Logger.error("FileDownTask", "connect failed. unknown reason, not upload");
            result.setStatus(999);
        }

        return result;
    }

    @Override
    protected void onCancel(int reason) {
        // Copies the task's cancelCode into errorCode and the cancel reason into status.
        if (result != null) {
            result.setErrorCode(cancelCode);
            result.setStatus(reason);
        }
    }
}
