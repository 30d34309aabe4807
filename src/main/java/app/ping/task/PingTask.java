/*
 * Runs one ping measurement and reports it as a PingResult. Unless forceTcp applies, a shell ping
 * runs and each output line is parsed by the result and published to any listener. If that yields
 * no usable average and fallback is allowed, or the config is TCP-only, timed HTTP connects to
 * host:port fill in loss, average and jitter instead. The status code is decided last from the
 * average, connectivity and cancellation.
 */
package app.ping.task;

import app.device.info.NetworkUtils;
import app.net.HostResolver;
import app.net.Logger;
import app.net.TimeUtil;
import app.speedtest.model.AppConfig;
import app.task.BaseTask;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PingTask extends BaseTask<PingConfig, PingResult.PingLine, PingResult> {

    private Context context;
    private boolean tcpFallback;
    private boolean forceTcp;
    private int errorCode = 0;

    /**
     * forceTcp skips the shell ping unless AppConfig.quickPing is set. tcpFallback allows the
     * TCP pass when the shell ping produced an average under 0.1 ms.
     */
    public PingTask(Context context, PingConfig config, boolean forceTcp, boolean tcpFallback) {
        super(config);
        this.context = context;
        this.forceTcp = forceTcp;
        this.tcpFallback = tcpFallback;
    }

    @Override
    public PingResult doWork(PingConfig config) {
        // Each doWork builds a fresh result with the packet size and host copied in.
        result = new PingResult();
        result.setPacketBytes(config.getPacketSize());
        result.setTargetAddress(config.getHost());
        if (!config.getIp().equals("自定义")) {
            result.setResolvedAddress(config.getIp());
        }
        // A cancel seen here returns before any status is set.
        if (cancelled) {
            return result;
        }
        //只TCP ping
        boolean tcpOnly = config.isTcpOnly();
        // The shell ping runs unless forceTcp is set while AppConfig.quickPing is false.
        if (AppConfig.quickPing || !forceTcp) {
            // The one-pass loop lets the tcpOnly break skip the shell ping without nesting.
            do {
                if (tcpOnly) {
                    break;
                }
                result.setTtl(1);
                String command = "ping";
                if (config.getName().equals("ping6")) {
                    command = "ping6";
                    result.setTtl(3);
                }
                if (AppConfig.quickPing) {
                    // Adds a 0.2 s interval between packets.
                    command = command.concat(" -i 0.2");
                }
                // quote the host so the shell treats it as a single argument
                String quotedHost = "'" + config.getHost().replace("'", "'\\''") + "'";
                // With defaults this gives "ping -s 64 -c 5 -W 1 'host'" plus a newline, written
                // to the shell's stdin.
                command = String.format("%s -s %d -c %d -W %d %s\n", command, config.getPacketSize(), config.getCount(), config.getWaitTime(), quotedHost);
                Logger.debug("PingTask", "command: " + command);
                Process process = null;
                DataOutputStream os = null;
                InputStreamReader inputStreamReader = null;
                BufferedReader bufferedReader = null;
                try {
                    // Merging stderr means error output is also passed through addLine.
                    process = new ProcessBuilder("sh")
                            .redirectErrorStream(true)
                            .start();
                    os = new DataOutputStream(process.getOutputStream());
                    InputStream in = process.getInputStream();
                    inputStreamReader = new InputStreamReader(in);
                    bufferedReader = new BufferedReader(inputStreamReader);
                    os.writeBytes(command);
                    os.flush();
                    // exit makes the shell end after ping, so readLine reaches null and the loop
                    // ends.
                    os.writeBytes("exit\n");
                    os.flush();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // cancel sets this flag. Reading stops at the next line, and finally
                        // destroys the process.
                        if (this.cancelled) {
                            break;
                        }
                        PingResult.PingLine p = new PingResult.PingLine();
                        p.setText(line);
                        if (this.listener != null) {
                            this.publishProgress(p);
                        }
                        result.addLine(p);
                    }
                    Logger.info("PingTask", "\n" + result.getRawOutput());
                } catch (Exception ex) {
                    Logger.exception("PingTask", ex);
                } finally {
                    try {
                        if (os != null) {
                            os.close();
                        }
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                        if (inputStreamReader != null) {
                            inputStreamReader.close();
                        }
                    } catch (IOException ex) {
                    }
                    if (process != null) {
                        process.destroy();
                    }
                }
            } while (false);
        }
        //使用tcp模拟
        if (result.getAvgDelay() < 0.1 && this.tcpFallback || tcpOnly) {
            Logger.info("PingTask", "TcpPing start");
            long totalTime = 0;
            long prevTime = 0;
            long jitter = 0;
            int realCount = 0;
            try {
                for (int i = 0; i < config.getTcpCount(); i++) {
                    String host = config.getHost();
                    if (HostResolver.isIpv6(host)) {
                        // IPv6 literals need brackets in a URL, e.g. "[::1]".
                        host = "[" + host + "]";
                    }
                    String url = "http://" + host + ":" + config.getPort();
                    URL u = new URL(url);
                    // The timed span covers openConnection and connect, meaning the connection
                    // setup.
                    long startTime = System.currentTimeMillis();
                    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                    conn.setConnectTimeout(config.getWaitTime() * 1000);
                    conn.setReadTimeout(config.getWaitTime() * 1000);
                    conn.setInstanceFollowRedirects(false);
                    conn.connect();
                    long delay = System.currentTimeMillis() - startTime;
                    conn.disconnect();
                    Logger.info("PingTask", "TcpPing delay: " + delay);
                    // A connect taking waitTime seconds or more is not counted and ends up as
                    // loss.
                    if (delay < config.getWaitTime() * 1000) {
                        ++realCount;
                        totalTime += delay;
                        if (prevTime != 0) {
                            jitter += Math.abs(delay - prevTime);
                        }
                        prevTime = delay;
                    }
                    // An exception from any connect leaves the loop, so the setters below are
                    // skipped for the whole pass.
                    TimeUtil.sleep(50);
                }
                int rtt = 0;
                int rateTime = 0;
                int jittertime = 0;
                // With no counted connect, loss rate, average and jitter are all written as 0.
                if (realCount > 0) {
                    // For 5 attempts with 4 counted totalling 200 ms: rtt 50, loss (5-4)*100/5 =
                    // 20, and jitter is the gap sum divided by 4. Integer division truncates.
                    rtt = (int) totalTime / realCount;
                    rateTime = (config.getTcpCount() - realCount) * 100 / config.getTcpCount();
                    jittertime = (int) jitter / realCount;
                }
                result.setLossRate(rateTime);
                result.setAvgDelay(rtt);
                result.setJitter(jittertime);
            } catch (Exception ex) {
                Logger.exception("PingTask", ex);
            }
        }

        Logger.error("PingTask", "rtt:" + result.getAvgDelay() + " jitter:" + result.getJitter());
        // The checks run in order and later ones overwrite: cancellation 990 beats no-network 108,
        // which beats no-average 999.
        if (result.getAvgDelay() < 0.01) {
            this.errorCode = 999;
        }
        if (context != null && !NetworkUtils.isNetworkConnected(context)) {
            this.errorCode = 108;
        }
        if (cancelled) {
            this.errorCode = 990;
        }
        result.setStatus(this.errorCode);
        return result;
    }

    @Override
    protected void onCancel(int type) {
        // Records the cancel type as the error code. The final checks in doWork may replace it.
        this.errorCode = type;
    }
}
