/*
 * Measures traffic and timing for one playback run from the device-wide TrafficStats counters, a
 * PingUtil and the timestamps held in the shared PlayState. start or reset sets the byte
 * baselines, sampleRxRate moves the receive baseline on each sample, recordRxBytes marks a
 * snapshot, and countEvent and recordBuffering accumulate rebuffering. fillStats then turns these
 * into a MeasureStats snapshot. Byte counts cover the whole device, not only this player.
 */
package app.media.measure;

import android.content.Context;
import android.net.TrafficStats;

import app.media.measure.MeasureTypes.MeasureStats;
import app.net.Logger;
import app.ping.PingUtil;
import app.ping.PingUtil.PingResult;
import app.ping.PingUtil.PingState;

import java.util.HashMap;

public class TrafficMonitor {
    // 播放器
    private PlayState player;    
    // 日志的TAG
    private String tag = "DMPlayerMeasurement";
    // 缓冲时间
    private int bufferingTotalMs = 0;
    private int eventCount = 0;
    // 最大的buffer间隔
    private int maxBufferingMs = 0;
    // 起始状态的收包
    private long startRxBytes = 0;
    // 结束状态的收包
    private long snapshotRxBytes = 0;
    // 上一次的收包
    private long lastRxBytes = 0;
    // 上一次测的时间
    private long lastSampleTime = 0;
    // 发送包
    private long startTxBytes = 0;
    // 最大速率
    private long peakRate = 0;
    private PingUtil pinger = new PingUtil();
    
    // 构造函数
    public TrafficMonitor(Context context, PlayState playerInfo) {
    	this.player = playerInfo;    	
    }
    
    // 接收速率(bps)
    public int sampleRxRate() {
        long now = System.currentTimeMillis();
        long baseline = TrafficStats.getTotalRxBytes();
        
        // If the counter did not grow, or reports -1, it returns 0 and leaves the baseline and
        // sample time unchanged.
        if (baseline <= lastRxBytes) {
        	Logger.info(tag, "CurRxBytes:" + 0);
        	return 0;
        }	

        // Bytes × 8 × 1000 / ms gives bits per second; e.g. 150000 bytes over 1000 ms → 1200000.
        long rate = (baseline - lastRxBytes) * 8000 / (now - lastSampleTime);
        lastRxBytes = baseline;
        lastSampleTime = now;
        if (rate > peakRate) {
            peakRate = rate;
        }
        
        return (int)rate;
    }

    // 启动测试
    public void start(int type) {
        long rxBytes = TrafficStats.getTotalRxBytes();
        // TrafficStats returns -1 when unsupported; that becomes a baseline of 0.
        startRxBytes = rxBytes == -1L ? 0 : rxBytes;
        lastRxBytes = startRxBytes;
        lastSampleTime = System.currentTimeMillis();
        long txBytes = TrafficStats.getTotalTxBytes();
        startTxBytes = txBytes == -1L ? 0 : txBytes;
    }

    // 填充测试返回的结果(这个结果是一个快照)
    public void fillStats(MeasureStats report) {
        long now = System.currentTimeMillis();
        // The time between URL-parse start and success, or the running time while parsing is still
        // in progress.
        report.urlParseMs = firstFrameMs();
        report.initBufferMs = connectMs();
        long snapshot = snapshotRxBytes;
        // The bytes between start and the snapshot count as initial buffering; those from the
        // snapshot to the last rate sample count as play bytes.
        report.initBufferBytes = (int)(snapshot - startRxBytes);
        report.playMs = (int)(now - player.reproductionStartMs);
        report.playBytes = (int)(lastRxBytes - snapshot);
        report.rebufferCount = eventCount;
        report.rebufferTotalMs = bufferingMs();
        report.maxRebufferMs = getMaxBufferingMs();
        // averageRttMs stops a still-running ping, so the loss rate and handshake delay below come
        // from a finished ping.
        report.rtt = averageRttMs();
        report.pingLossRate = pinger.getResult().lossPercent;
        report.tcpShakeDelay = pinger.getResult().tcpShakeDelay;
    }

    // ping 命令
    public void pingAll(String hostPort, int port, HashMap<String, String> initialParams) {    	
        Logger.info(tag, "PingAll. dest:" + hostPort);
        		
        // Polls every 100 ms until the pinger reports STOPED, blocking the calling thread; an
        // interrupt or other exception during sleep ends the wait early.
        pinger.startPingWithHeaders(512, 3, 1, hostPort, port, false, initialParams);            
        while (pinger.getState() != PingState.STOPED) {
        	try {
				Thread.sleep(100);
			} catch (Exception e) {
				Logger.error(tag, e.getMessage());
				break;
			}
        }            
    }

    // 获取最大的buffer参数
    public int getMaxBufferingMs() {       	
    	return maxBufferingMs;
    }
    
    // 媒体播放时长
    public int playedMs() {
    	// Checked in order: a finished run, then a stop request, then running playback; before
    	// playback starts the result is 0.
    	if (player.receiveFinished && player.playFinished) {
            return (int)(player.receiveFinishMs - player.reproductionStartMs);
    	} else if (player.stopRequested) {
    		return (int)(player.stopRequestMs - player.reproductionStartMs);
    	} else if (player.reproductionStarted) {
    		return (int)(System.currentTimeMillis() - player.reproductionStartMs);
    	} else {
            return 0;
    	}
    }

    // 首帧时间
    public int firstFrameMs() {
    	if (player.urlParseStarted && player.urlParseDone == false) {
    		return (int)(System.currentTimeMillis() - player.urlParseStartMs);
    	} else {
    		return (int)(player.urlParseSuccessMs - player.urlParseStartMs);
    	}
    }

    // 连接时间
    public int connectMs() {
    	// Returns 0 while preparing has begun but playback has not; otherwise playback start −
    	// prepare start + 8 × RTT, e.g. 3000 − 1000 + 8 × 50 = 2400.
    	if (player.prepareStartTime > 0 && !player.reproductionStarted) {
    		return 0;
    	} else {
            return (int)(player.reproductionStartMs - player.prepareStartTime + averageRttMs() * 8);
    	}
    }

    // Ping的延迟
    public int averageRttMs() {    	
        // Stops a running ping first so the result read below is final.
        if (pinger.getState() != PingState.STOPED) {
            pinger.stopPing();
        }
        
        PingResult result = pinger.getResult();

		if (result.rttAvg > 0.0F) {
		    return (int)result.rttAvg;
		} else {
			return result.tcpShakeDelay;
		}
    }

    // 获取计数
    public int getEventCount() {
    	return this.eventCount;
    }
    
    // 获取缓冲时间
    public int bufferingMs() {
    	if (player.reproductionStarted && player.rebuffering) {
           // Adds the interval still in progress; e.g. 3000 ms total plus a rebuffer that began
           // 500 ms ago gives 3500.
           return bufferingTotalMs + (int)(System.currentTimeMillis() - player.rebufferStartMs);
    	} else {
    		return bufferingTotalMs;
    	}
    }

    // 获取收包数量
    public int receivedBytes() {
        long now = TrafficStats.getTotalRxBytes();
        // A counter below the baseline, such as -1, yields 0.
        return now < startRxBytes ? 0 : (int)(now - startRxBytes);
    }

    // 获取发包数量
    public int sentBytes() {
        long now = TrafficStats.getTotalTxBytes();
        return now < startTxBytes ? 0 : (int)(now - startTxBytes);
    }

    // 计数
    public void countEvent() {
    	eventCount++;
	}

    // 记录一次缓冲的时长
    public void recordBuffering() {
    	// Call only after rebufferEndMs is set. maxBufferingMs keeps the longest single
    	// interval.
    	int delta = (int)(player.rebufferEndMs - player.rebufferStartMs);
        bufferingTotalMs += delta;
        if (delta > maxBufferingMs) {
            maxBufferingMs = delta;
        }
    }

    // 获取快照
    public void recordRxBytes() {
        long now = TrafficStats.getTotalRxBytes();
        // Sets the boundary fillStats uses to split initial-buffering bytes from play bytes; -1
        // becomes 0.
        snapshotRxBytes = now == -1L ? 0L : now;
    }

    // 重置
    public void reset() {
    	bufferingTotalMs = 0;
    	eventCount = 0;
        long now = System.currentTimeMillis();
        long rxTotal = TrafficStats.getTotalRxBytes();
        // All receive baselines take the same value, so every byte delta starts from 0 after a
        // reset.
        long rxBaseline = rxTotal == -1L ? 0 : rxTotal;
        lastRxBytes = rxBaseline;
        snapshotRxBytes = rxBaseline;
        startRxBytes = rxBaseline;
        lastSampleTime = now;
        long txTotal = TrafficStats.getTotalTxBytes();
        long txBaseline = txTotal == -1L ? 0 : txTotal;
        startTxBytes = txBaseline;
        peakRate = 0;
    }
    
}
