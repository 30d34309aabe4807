/*
 * Finds the server with the lowest latency for a game and measures it more closely. Every server
 * host is resolved and timed, and each host that resolves is pinged 3 times. The one with the
 * lowest positive average delay is then pinged 10 times for the final statistics. Progress reaches
 * 30 during resolution, 80 during the short pings and 100 after the long ping.
 */
package app.speed.game;

import android.content.Context;

import app.device.info.DnsResolver;
import app.net.Logger;
import app.net.TimeUtil;
import app.ping.task.PingResult;
import app.ping.task.PingRunner;
import app.task.BaseTask;
import app.task.TaskProgress;

import java.util.ArrayList;
import java.util.List;

public class GameTask extends BaseTask<GameTarget, TaskProgress, GameResult> {
    private Context context;


    public GameTask(Context context, GameTarget param) {
        super(param);
        this.context = context;
    }

    private void reportProgress(int value) {
        final TaskProgress progress = new TaskProgress();
        progress.setProgressValue(value);
        publishProgress(progress);
    }

    @Override
    public GameResult doWork(GameTarget param) {
        result = new GameResult();
        final String[] servers = param.getServers();
        final List<GameResult> subResults = new ArrayList<>();
        // With an empty server list no sub-result exists, so the result stays a blank GameResult
        // and gets drop reason -9001.
        for (int i = 0; i < servers.length; ++i) {
            GameResult sub = new GameResult();
            sub.setGameName(param.getName());
            sub.setServerType(param.getSummary());
            sub.setServerName(servers[i]);
            sub.setUrl(param.getUrl());

            final long start = TimeUtil.elapsedRealtime();
            final String ip = DnsResolver.resolveHost(sub.getServerName(), param.getName().endsWith("IPV6"));
            Logger.info("GameTask", "servername: " + sub.getServerName() + " ip: " + ip);
            final long end = TimeUtil.elapsedRealtime();
            // Resolution time in ms, clamped to 0 if the clock did not advance. A server that did
            // not resolve is excluded from pinging.
            final int dnsDelay = (int) (end > start ? (end - start) : 0);
            sub.setResolvedIp(ip);
            sub.setDnsDelay(dnsDelay);
            // resolveHost must not return null here; an empty string drops the server.
            if (!ip.isEmpty()) {
                subResults.add(sub);
            }
            // The first server becomes the result even when it fails to resolve, so failure
            // reports still carry its names.
            if (i == 0) {
                result = sub;
            }

            // For example, with 4 servers, finishing the second one reports (2/4)*30 = 15.
            reportProgress((int) ((i + 1.0) / servers.length * 30.0));
        }

        if (subResults.isEmpty()) {
            result.setDropReason(-9001);
            result.setStatus(999);
        } else {
            // If the task is cancelled before pinging starts, the first server's result is
            // returned unpinged.
            if (!cancelled) {
                // Any positive average below 9999 wins, and done stays at -1 unless at least one
                // candidate improved on it.
                float devMin = 9999;
                int done = -1;
                double i = 0;
                for (GameResult candidate : subResults) {
                    candidate.setStats(PingRunner.ping(context, candidate.getResolvedIp(), 3, 140, param.getName().endsWith("IPV6"), false, false, 0));
                    ++i;
                    reportProgress((int) (i / subResults.size() * 80.0));
                    if (candidate.getStats() != null && candidate.getStats().getAvgDelay() > 0 && candidate.getStats().getAvgDelay() < devMin) {
                        devMin = candidate.getStats().getAvgDelay();
                        result = candidate;
                        done++;
                    }
                }
                if (done != -1) {
                    if (!cancelled) {
                        // The longer ping is skipped if the task was cancelled meanwhile, and its
                        // stats are discarded if the task is cancelled during the ping.
                        PingResult stats = PingRunner.ping(context, result.getResolvedIp(), 10, 140, param.getName().endsWith("IPV6"), false, false, 0);
                        reportProgress(100);
                        if (stats != null) {
                            if (!cancelled) {
                                result.setStats(stats);
                            }
                        } else {
                            result.setDropReason(-9009);
                            result.setStatus(999);
                        }
                    }
                } else {
                    result.setDropReason(-9009);
                    result.setStatus(999);
                }
            }
        }
        return result;
    }

    @Override
    protected void onCancel(int reason) {
        if (result != null) {
            result.setDropReason(cancelCode);
            result.setStatus(reason);
        }
    }
}
