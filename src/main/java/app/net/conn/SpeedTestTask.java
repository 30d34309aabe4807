/*
 * Runs a complete speed test against one server: an optional ping, a validation request that
 * obtains a key, the download transfer, the upload transfer, and a closing request. The
 * constructor writes the threshold and thread counts into the shared SpeedConfig. The transfer
 * tasks read that config later, when doWork calls initConnection. Cancellation is checked between
 * phases, and onCancel passes the reason on to both transfers. Status codes 130–134 come from
 * validation, 999 from a transfer exception and 990 from a cancel after the transfers.
 */
package app.net.conn;

import app.device.info.PreferenceStore;
import app.net.HttpUtil;
import app.net.Logger;
import app.ping.task.PingResult;
import app.ping.task.PingTask;
import app.task.BaseTask;
import app.task.TaskProgress;

import com.caict.speed.api.Jni;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SpeedTestTask extends BaseTask<SpeedConfig, TaskProgress, SpeedReport> {
    private PingTask pingTask;
    private TransferTask downloadTask;
    private TransferTask uploadTask;

    /**
     * The threshold is set first because validate sends it as the bandwidth value; the thread
     * counts must be in place before initConnection reads them.
     */
    public SpeedTestTask(SpeedConfig param, PingTask pingTask, TransferTask downloadTask, TransferTask uploadTask) {
        super(param);
        this.pingTask = pingTask;
        this.downloadTask = downloadTask;
        this.uploadTask = uploadTask;
        adjustThreshold();
        adjustThreads();
    }

    /**
     * Servers whose type is not 0 skip validation and count as valid. For type 0 the reply sets
     * the key that both transfers send later.
     */
    private int validate(boolean flag) {
        if (this.param.getServer().type != 0) {
            return 0;
        }
        String new_flag = String.valueOf(flag);
        String ip = this.param.getServer().ip;
        if (this.param.getServer().isIpv6) {
            // An IPv6 address is wrapped in brackets for URL use.
            ip = "[" + ip + "]";
        }
        String label = this.param.getLabel();
        String timestamp = "" + (System.currentTimeMillis() / 1000);
        String user_agent = this.param.getUserAgent();
        // The token input is six comma-joined fields; the first is empty and the threshold is
        // truncated to an int, e.g. 150.0f becomes 150.
        String token = Jni.b(String.format("%s,%s,%s,%s,%d,%s", new Object[]{"", label, "Android", timestamp, Integer.valueOf((int) this.param.getThreshold()), user_agent}));
        // Free-text values are URL-encoded; the token is computed over them as they are.
        String valid_url = String.format("http://%s:%s/speed/dovalid?key=%s&flag=%s&bandwidth=%d&model=%s&imei=%s&time=%s&app=%s&token=%s&pkg=%s", new Object[]{ip, this.param.getServer().port, "", new_flag, Integer.valueOf((int) this.param.getThreshold()), "Android", encode(label), timestamp, encode(user_agent), encode(token), encode(PreferenceStore.appContext.getPackageName())});
        HttpUtil.HttpResult result = null;
        // Up to three attempts with a 3000 ms timeout, stopping at the first one that does not
        // fail; the loop always runs at least once, so result is set afterwards.
        for (int i = 0; i < 3; i++) {
            Logger.info("SpeedTestTask", "enqueue try " + i);
            result = HttpUtil.getWithHeaders(valid_url, null, 3000);
            if (!result.failed) {
                break;
            }
        }
        if (result.failed) {
            return 130;
        }
        if (result.reply.equals("")) {
            return 131;
        }
        // Replies starting with "0", "2" or "-1" each map to their own error; "-1" cannot match
        // the earlier checks because it starts with "-".
        if (result.reply.startsWith("0")) {
            return 132;
        }
        if (result.reply.startsWith("2")) {
            return 133;
        }
        if (result.reply.startsWith("-1")) {
            return 134;
        }
        // Any other reply counts as success, and the text from the third character on becomes the
        // key, e.g. "1,abc" gives "abc".
        this.param.setKey(result.reply.substring(2));
        return 0;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Posts an empty body with the key to the validation path; 200 gives 0, a transport failure
     * gives 130 and any other code gives 131. Type-0 servers only.
     */
    private int checkServer() {
        if (this.param.getServer().type != 0) {
            return 0;
        }
        String ip = this.param.getServer().ip;
        if (this.param.getServer().isIpv6) {
            ip = "[" + ip + "]";
        }
        String key = this.param.getKey();
        HttpUtil.HttpResult result = HttpUtil.postText(String.format("http://%s:%s/speed/dovalid?key=%s", new Object[]{ip, this.param.getServer().port, key}), "");
        if (result.failed) {
            return 130;
        }
        if (result.replyCode == 200) {
            return 0;
        }
        return 131;
    }

    private void adjustThreads() {
        int up_thread;
        int down_thread;
        // If either count is zero, both are replaced, including one that was already set.
        if (this.param.getDownThreads() != 0 && this.param.getUploadThreads() != 0) {
            return;
        }
        int i = this.param.getNetClass();
        // netClass 4 gives 10 down and 4 up, 5 gives 16 and 6, and every other value gives 8 and
        // 4.
        if (i == 4) {
            down_thread = 10;
            up_thread = 4;
        } else if (i != 5) {
            down_thread = 8;
            up_thread = 4;
        } else {
            down_thread = 16;
            up_thread = 6;
        }
        this.param.setDownThreads(down_thread);
        this.param.setUploadThreads(up_thread);
        Logger.info("SpeedTestTask", " netClass: " + this.param.getNetClass() + " down_thread:" + down_thread + " up_thread:" + up_thread);
    }

    @Override
    public SpeedReport doWork(SpeedConfig param) {
        // The report is also stored in the inherited result field, so it is reachable before
        // doWork returns.
        SpeedReport report = result = new SpeedReport();
        report.setServer(param.getServer());
        if (this.pingTask != null) {
            Logger.info("SpeedTestTask", "ping");
            this.pingTask.call();
            report.setPingStats((PingResult) this.pingTask.getResult());
        }
        if (this.cancelled) {
            report.setStatus(this.cancelCode);
            return report;
        }
        // Validation must come before the transfers because it stores the key that initConnection
        // and the download URL read.
        int valid_ret = validate(true);
        if (valid_ret != 0) {
            report.setStatus(valid_ret);
            return report;
        } else if (this.cancelled) {
            report.setStatus(this.cancelCode);
            return report;
        } else {
            try {
                if (this.downloadTask != null) {
                    Logger.info("SpeedTestTask", "download");
                    // initConnection runs here, not in the constructor, so the connection picks up
                    // the key set by validate.
                    this.downloadTask.initConnection();
                    this.downloadTask.call();
                    report.setDownStats((SpeedSampler) this.downloadTask.getResult());
                }
                if (this.cancelled) {
                    report.setStatus(this.cancelCode);
                    return report;
                } else if (this.uploadTask != null) {
                    Logger.info("SpeedTestTask", "upload");
                    this.uploadTask.initConnection();
                    this.uploadTask.call();
                    report.setUpStats((SpeedSampler) this.uploadTask.getResult());
                }
            } catch (Exception e) {
                Logger.exception("SpeedTestTask", e);
                // An exception from either transfer leaves 999, and the merge below keeps it
                // because the status is no longer 0.
                report.setStatus(999);
            }
            if (this.cancelled) {
                // A cancel that arrives during the transfers reports 990, not the cancel reason.
                report.setStatus(990);
                return report;
            }
            // Zero only if both directions succeeded; otherwise the download error wins over the
            // upload error. A failed transfer keeps its 999.
            if (report.getStatus() == 0) {
                report.setStatus((report.getDownStats().getStatus() == 0 && report.getUpStats().getStatus() == 0) ? 0 : report.getDownStats().getStatus() != 0 ? report.getDownStats().getStatus() : report.getUpStats().getStatus());
            }
            // The result of the closing request is only logged and never changes the report
            // status.
            Logger.info("SpeedTestTask", "dequeue=" + checkServer());
            return report;
        }
    }

    @Override
    protected void onCancel(int reason) {
        if (this.downloadTask != null) {
            this.downloadTask.cancel(reason);
        }
        if (this.uploadTask != null) {
            this.uploadTask.cancel(reason);
        }
        this.cancelCode = reason;
    }

    public void adjustThreshold() {
        float threshold;
        // netClass 9 gives 200 whatever the subType. Otherwise subType 20 gives 300, subTypes 13,
        // 18, 19 and 139 give 150, and any other gives 50.
        if (this.param.getNetClass() == 9) {
            this.param.setThreshold(200.0f);
            return;
        }
        switch (this.param.getSubType()) {
            case 13:
                threshold = 150.0f;
                break;
            case 18:
            case 19:
                threshold = 150.0f;
                break;
            case 20:
                threshold = 300.0f;
                break;
            case 139:
                threshold = 150.0f;
                break;
            default:
                threshold = 50.0f;
                break;
        }
        this.param.setThreshold(threshold);
    }
}
