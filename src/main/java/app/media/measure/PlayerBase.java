/*
 * Measures one media playback test as a chain of phases (init, URL parse, DNS, connect, GET sent,
 * first data, reproduction start, rebuffering, receive and play finish), stamping each phase's
 * time into a shared PlayState and posting one Handler message per phase so MeasureListener
 * callbacks run on the main looper. Each process* method acts once per test and returns early if
 * its flag is already set, and several of them fill in a skipped earlier phase before recording
 * their own. OperateThread polls TrafficMonitor every 10 ms, infers phases from byte counts, emits
 * QoS reports once per second, and ends the test when a timeout or buffering limit is hit. The
 * expected order is startTest, then requestStartTest and startOperateThread, with stopTest or the
 * thread itself ending the test.
 */
package app.media.measure;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import app.net.Logger;
import app.ping.ParseConfig;
import app.ping.ParsedUrl;

/**
 * Base for player measurements; subclasses supply shouldHandle, which gates every message before
 * it reaches the listener.
 */
public class PlayerBase implements MeasureTypes
{
	protected Context context;
    /**
     * Phase flags and timestamps, written both by OperateThread and by calls made on the caller's
     * thread.
     */
    protected PlayState state;

    protected String serverIp;
	protected String serverLocation;
	protected String url;
	protected long dnsDelay = 0;
	/**
	 * Byte, RTT, buffering and playback counters read by the polling thread and by the QoS and
	 * reproduction-start reports.
	 */
	protected TrafficMonitor stats;
	
	/**
	 * Highest speed sample, in bits per second, taken between first data and reproduction start;
	 * copied when the prebuffer fills.
	 */
	protected int maxSpeed;

	/**
	 * Polling loop that turns traffic counters into phase events; it stops when stopped is set or
	 * when a terminating condition fires.
	 */
	protected class OperateThread extends Thread {
		/**
		 * Volatile so the value set by stopOperateThread on another thread is seen on the next
		 * loop pass, at most about one 10 ms sleep later.
		 */
		public volatile boolean stopped = false;
		private long qosIntervalMs = 1 * 1000;
		/**
		 * Milliseconds of QoS already reported since first data; grows by qosIntervalMs per
		 * report, so reports fall at 1000, 2000, 3000 ms and so on.
		 */
		private long elapsedQosMs = 0;
		private boolean speedSampled = false;
		private int lastRecvBytes = 0;
		private long speedSampleTime = 0;
		private long speedSampleIntervalMs = 100;
		private int maxSpeedSample = 0;

		public void run() {
			Logger.info("PlayerBase", "OperateThread running...");
			while (!stopped) {
				try {
					// The 10 ms sleep sets the polling granularity for every threshold and timeout
					// checked below.
					sleep(10);
				} catch (Exception e) {
					Logger.error("PlayerBase", "MeasQosThread sleep failed. msg:" + e.getMessage());
					break;
				}
				long nowtime = System.currentTimeMillis();
				// If the loop stalls, for example 3500 ms after first data with nothing yet
				// reported, one report goes out per pass until elapsedQosMs catches up.
				if (state.firstDataArrived && (int) (nowtime - state.firstDataMs) >= (elapsedQosMs + qosIntervalMs)) {
					RangeStats info = new RangeStats();
					processQos(info);
					elapsedQosMs += qosIntervalMs;
				}

				// Any sent byte means a connection attempt is under way, so DNS success and
				// connect start are reported if they were not seen.
				if (!state.connectStarted) {
					int total_bytes = stats.sentBytes();
					if (total_bytes > 0) {
						HostInfo info = new HostInfo();
						info.host = serverIp;
						info.ip = url;
						// A zero delay makes processDnsSuccess substitute the dnsDelay field;
						// because DNS start is not yet flagged, it also reports DNS start, sending
						// both messages.
						info.dnsDelay = 0;
						processDnsSuccess(info, true);
						Logger.info("PlayerBase", "ProcessConnectStart. trans_bytes:" + total_bytes);
						processConnectStart();
					}
				}

				if (!state.connected && state.connectStarted) {
					int total_bytes = stats.sentBytes();
					// More than 50 sent bytes is taken as a finished connection and a sent GET,
					// reported together.
					if (total_bytes > 50) {
						Logger.info("PlayerBase", "ProcessConnectSuccess. trans_bytes:" + total_bytes);
						processConnectSuccess();
						NamedValue info = new NamedValue();
						processSendGetCmd(info);
					}
				}

				if (!state.firstDataArrived && state.connected) {
					int total_bytes = stats.receivedBytes();
					// More than 100 received bytes is taken as the arrival of first data, which
					// also starts the QoS timer above.
					if (total_bytes > 100) {
						Logger.info("PlayerBase", "ProcessFirstDataArrived. recv_bytes:" + total_bytes);
						processFirstDataArrived();
					}
				}
				
				if (!state.reproductionStarted && state.firstDataArrived) {
					// The first pass after first data only sets the baseline byte count and time
					// for speed sampling.
					if (!speedSampled) {
						speedSampled = true;
						lastRecvBytes = stats.receivedBytes();
						speedSampleTime = System.currentTimeMillis();
					}
					
					if (nowtime >= speedSampleTime + speedSampleIntervalMs) {
						int curRecvBytes = stats.receivedBytes();
						long recvTime = nowtime - speedSampleTime;
						int curRecvBytesDiff = curRecvBytes - lastRecvBytes;
						int curSpeed = 0;
						if (recvTime > 0) {
							// Bits per second over the sample window; for example, 50000 bytes in
							// 200 ms gives 50000 * 8 / 0.2 = 2,000,000.
							curSpeed = (int) (curRecvBytesDiff * 8 / (recvTime / 1000.0));
						}
						if (curSpeed > maxSpeedSample) {
							maxSpeedSample = curSpeed;
						}
						lastRecvBytes = curRecvBytes;
						speedSampleTime = nowtime;
					}
					
					long total_recv_bytes = stats.receivedBytes();
					// Reproduction is deemed started once total received bytes reach
					// prebufferSize, 400000 by default.
					if (total_recv_bytes >= prebufferSize) {
						maxSpeed = maxSpeedSample;
						PairInfo info= new PairInfo();
						processReproductionStart(info);
					}
					
				}
				
				// Assigned only inside the media-play-time test, when the earlier conditions of
				// that test hold, and read only in that branch.
				long cur_pos;
				// Only the first matching branch runs; any branch except the last ends with
				// requestStopTest and leaves the loop, and the last idles and keeps polling.
				if ((config.prebufferTimeoutMs > 0 && state.testRequested && !state.reproductionStarted) &&
					(nowtime - state.requestStartMs) >= config.prebufferTimeoutMs) {
					Logger.info("PlayerBase", "prebuffer timeout. timeout_ms:" + config.prebufferTimeoutMs);
					processError(4, "Buffer Timeout");
					
				} else if (config.playTimeMs > 0 && state.testRequested &&
					((int) (nowtime - state.requestStartMs)) >= config.playTimeMs) {
					Logger.info("PlayerBase", "playtime_ms timeout.");
					if (!state.reproductionStarted) {
						Logger.info("PlayerBase", "mStateReproductionStart false");
						processError(1000, "unknown");
					} else if (!state.receiveFinished) {
						int play_time_ms = (int) (nowtime - state.requestStartMs);
						Logger.info("PlayerBase", "play time finish. play_time_ms:" + play_time_ms);
						// With psCall set, reaching the time limit counts as a normal finish;
						// otherwise it is reported as a drop with code 4.
						if (config.psCall) {
							RatioInfo info = new RatioInfo();
							processReceiveFinish(info);
							processPlayFinish();
						} else {
							processReceiveDrop(4, "Buffer Timeout");
						}
					} else {
						processPlayFinish();
					}
					
				} else if (config.mediaPlayTimeMs > 0 && state.reproductionStarted &&
					(cur_pos = stats.playedMs()) >= config.mediaPlayTimeMs) {
					Logger.info("PlayerBase", "media play time finish. cur_pos:" + cur_pos);
					if (config.psCall) {
						RatioInfo info = new RatioInfo();
						processReceiveFinish(info);
						processPlayFinish();
					} else {
						processReceiveDrop(4, "Buffer Timeout");
					}
				} else if (config.bufferingTimeMs > 0 && state.reproductionStarted &&
					stats.bufferingMs() >= config.bufferingTimeMs) {
					String info = "Buffer Timeout";
					int code = 4;
					// The useBufferingPercent setting changes only the code and text of the drop,
					// from 4 to 5.
					if (config.useBufferingPercent) {
						code = 5;
						info = "Exceed the percentage of buffering";
					}
					processReceiveDrop(code, info);
				} else if (config.bufferingCounts > 0 && state.reproductionStarted &&
					stats.getEventCount() >= config.bufferingCounts) {
					processReceiveDrop(6, "Exceed the number of buffering");
				} else {
					onIdle();
					continue;
				}
				requestStopTest();
				break;
			}
			Logger.info("PlayerBase", "OperateThread finish");
		}	
	}

	protected int type;
	protected boolean active = true;
	protected PlayerConfig config;
	protected long prebufferSize;
	protected OperateThread operateThread;
	protected MeasureListener callback;

	/**
	 * Bound to the main looper, so listener callbacks run on the main thread no matter which
	 * thread posted the message; messages are dropped when shouldHandle rejects them or no
	 * listener is set.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg)
        {
            if (shouldHandle(msg))
            {
                if (callback != null)
                {
                    PlayerBase.this.dispatchMessage(msg);
                }
            }
        }
    };

    /**
     * Shares the PlayerConfig singleton, so settings applied by one instance are seen by every
     * other instance.
     */
    public PlayerBase(Context ctx, MeasureListener listener, int type)
	{
		context = ctx;
        state = new PlayState();
		config = PlayerConfig.getInstance();
		
		if (ParseConfig.verbose) {
			Logger.openLog(ParseConfig.logPath, true);
		}
		String version = "20170308";
		Logger.info("PlayerBase", "----------------- Version " + version + " -----------------");
		
		stats = new TrafficMonitor(ctx, state);
		operateThread = null;

		callback = listener;
		this.type = type;
		// Byte count that must arrive before reproduction is deemed started; see OperateThread.
		prebufferSize = 400000;
		serverIp = "";
		url = "";
		serverLocation = "";
		dnsDelay = 0;
		extraInfo = "";
	}

	/**
	 * Maps each message code to one listener method, casting msg.obj to the payload type its
	 * sender attached; codes with no case, including 1001 and 1006, do nothing here.
	 */
	protected void dispatchMessage(Message msg)
	{
		switch (msg.what)
		{
		case 1:
			Logger.info("PlayerBase", "HTTPVS_INITED");
                callback.onInited();
			break;

		case -1:
			Logger.info("PlayerBase", "HTTPVS_INIT_FAILED");
			callback.onInitFailed((SequencedInfo)msg.obj);
			break;

		case 2:
			Logger.info("PlayerBase", "HTTPVS_SENDGETCMD");
			callback.onSendGet((NamedValue)msg.obj);
			break;

		case 5:
			Logger.info("PlayerBase", "HTTPVS_REPRODUCTION_START");
			callback.onReproductionStart((PairInfo)msg.obj);
			break;

		case 6:
			Logger.info("PlayerBase", "HTTPVS_REPRODUCTION_START_FAILED");
			callback.onReproductionStartFailed((EmptyInfo)msg.obj);
			break;

		case 4:
			Logger.info("PlayerBase", "HTTPVS_SENDGETCMD_FAILED");
			callback.onSendGetFailed((SequencedInfo)msg.obj);
			break;

		case 3:
			Logger.info("PlayerBase", "HTTPVS_FIRSTDATA_ARRIVED");
                callback.onFirstDataArrived();
			break;

		case 9:
			Logger.info("PlayerBase", "HTTPVS_RECV_FINISH");
                callback.onRecvFinish((RatioInfo)msg.obj);
			break;

		case 15:
			Logger.info("PlayerBase", "HTTPVS_PLAY_FINISH");
                callback.onPlayFinish();
			break;

		case 10:
			Logger.info("PlayerBase", "HTTPVS_RECV_DROP");
                callback.onRecvDrop((CountInfo)msg.obj);
			break;

		case 11:
			Logger.info("PlayerBase", "HTTPVS_REBUFFERING_START");
                callback.onReBufferingStart();
			break;

		case 12:
			Logger.info("PlayerBase", "HTTPVS_REBUFFERING_END");
                callback.onReBufferingEnd();
			break;
			
		case 7:
			Logger.info("PlayerBase", "HTTPVS_QOS_ARRIVED");
			callback.onQosArrived((RangeStats)msg.obj);
			break;

		case 42:
			Logger.info("PlayerBase", "HTTPVS_SEG_REPORT");
			callback.onSegReport((PlaceholderInfo)msg.obj);
			break;
			
		case 41:
			Logger.info("PlayerBase", "HTTPVS_KPIS_REPORT");
			callback.onKpisReport((MeasureStats)msg.obj);
			break;

		case 16:
			Logger.info("PlayerBase", "HTTPVS_QUIT");
                callback.onQuit();
			break;
				
		case 8:
			Logger.info("PlayerBase", "HTTPVS_PLAY_QOS_ARRIVED");
			callback.onPlayQosArrived((CodeInfo)msg.obj);
			break;

		case 101:
			Logger.info("PlayerBase", "HTTPVS_MSG");
			callback.onMsg((ServerInfo)msg.obj);
			break;

		case 20:
			Logger.info("PlayerBase", "HTTPVS_DNS_START");
			callback.onDnsStart((AddressInfo)msg.obj);
			break;

		case 21:
			Logger.info("PlayerBase", "HTTPVS_DNS_SUCCESS");
			callback.onDnsSuccess((HostInfo)msg.obj);
			break;

		case 22:
			Logger.info("PlayerBase", "HTTPVS_DNS_FAILED");
			callback.onDnsFailed((UrlInfo)msg.obj);
			break;

		case 23:
			Logger.info("PlayerBase", "HTTPVS_CONNECT_START");
                callback.onConnectStart();
			break;

		case 24:
			Logger.info("PlayerBase", "HTTPVS_CONNECT_SUCCESS");
                callback.onConnectSuccess();
			break;

		case 25:
			Logger.info("PlayerBase", "HTTPVS_CONNECT_FAILED");
			callback.onConnectFailed((SequencedInfo)msg.obj);
			break;
			
		case 30:
			Logger.info("PlayerBase", "HTTPVS_URL_PARSE_START");
                callback.onUrlParseStart();
			break;

		case 31:
			Logger.info("PlayerBase", "HTTPVS_URL_PARSE_SUCCESS");
                callback.onUrlParseSuccess();
			break;

		case 32:
			Logger.info("PlayerBase", "HTTPVS_URL_PARSE_FAILED");
			callback.onUrlParseFailed((SequencedInfo)msg.obj);
			break;

		default:
			break;
		}
	}

	protected boolean shouldHandle(Message msg)
	{
		// Must be overridden; the base class has no message filter.
		throw null;
	}

	protected String extraInfo;
	
	/**
	 * The test's own facts: the page URL it was given and the media server it resolved.
	 */
	protected void fillBaseInfo(MeasureStats info)
	{
		info.urlText = url;
		info.resolvedUrl = serverIp;
	}

	/**
	 * Writes the given stats to the log in two entries; no message is sent to the listener.
	 */
	protected void logKpiReport(MeasureStats info)
	{
		Logger.info("PlayerBase", "Kpi report-> \n" +
			"         UrlParseLatency:" + info.urlParseMs +
			" InitBuffLatency:" + info.initBufferMs +
			" InitBuffRecvBytes:" + info.initBufferBytes + " \n" +
			"         PlayDuration:" + info.playMs +
			" PlayPhaseRecvBytes:" + info.playBytes +
			" ReBufferCount:" + info.rebufferCount +
			" ReBufferDuration:" + info.rebufferTotalMs +
			" MaxSingleRebuffLatency:" + info.maxRebufferMs + " \n" +
			"         rtt:" + info.rtt +
			" tcp_shake_delay:" + info.tcpShakeDelay +
			" video_server_ip:" + info.videoServerIp +
			" video_server_loc:" + info.videoServerLoc + " \n" +
			"         total_bitrate:" +  info.totalBitrate +
			" media_quality:" + info.mediaQuality +
			" url:" + info.playUrl + " \n" +
			"         ping_loss_rate:" + info.pingLossRate +
			" video_size:" + info.videoSize
			);
		Logger.info("PlayerBase", "Kpi vmos-> \n" +
			"         Mobile_vMos:" + info.avgSpeed +
			" Quality_Score:" + info.maxSpeed +
			" Stalling_Score:" + info.ratio +
			" Loading_Score:" + info.curSpeed
			);
	}
	
	/**
	 * Records a silent URL parse start and success (no messages) if no parse was ever started or
	 * finished, so later phases have timestamps to measure against.
	 */
	protected void requestStartTest()
	{
		if (!state.urlParseStarted && !state.urlParseDone) {
			Logger.info("PlayerBase", "Patch process url parse.");
			processUrlParseStart(false);
			processUrlParseSuccess(false);
		}
		Logger.info("PlayerBase", "RequestStartTest()");
		// A repeat call after the first returns here and keeps the original requestStartMs.
		if (state.testRequested)
		{
			return;
		}
		state.requestStartMs = System.currentTimeMillis();
		state.testRequested = true;

       handler.obtainMessage(1001).sendToTarget();
	}

	/**
	 * Sets stopRequested once, which also makes later stopTest calls return at once.
	 */
	protected void requestStopTest()
	{
		Logger.info("PlayerBase", "RequestStopTest()");
		if (state.stopRequested)
		{
			return;
		}
		state.stopRequestMs = System.currentTimeMillis();
		state.stopRequested = true;

        handler.obtainMessage(1006).sendToTarget();
	}

	/**
	 * Any running thread is stopped and joined first, so at most one polling thread exists per
	 * instance.
	 */
	protected void startOperateThread()
	{
		Logger.info("PlayerBase", "StartOperateThread()");
		stopOperateThread();
		operateThread = new OperateThread();
		operateThread.start();
	}

	protected void stopOperateThread()
	{
		if (operateThread != null) {
			Logger.info("PlayerBase", "StopOperateThread()");
			operateThread.stopped = true;
			try {
				// Waits for run to exit, which takes at most about one sleep period after stopped
				// is set.
				operateThread.join();
			} catch (Exception e) {
				Logger.error("PlayerBase", "OperateThread stop failed. msg:" + e.getMessage());
			}
			operateThread = null;
		}
	}

	/**
	 * Called on every polling pass that ends no test; subclasses can override it for periodic
	 * work.
	 */
	protected void onIdle()
	{
		// Do nothing
	}

	/**
	 * With send false only the state is updated, which lets requestStartTest fill in a missing
	 * parse without notifying the listener.
	 */
	protected void processUrlParseStart(boolean send)
	{
		Logger.info("PlayerBase", "ProcessUrlParseStart()");
		if (state.urlParseStarted)
		{
			return;
		}
		state.urlParseStartMs = System.currentTimeMillis();
		state.urlParseStarted = true;

		if (send)
        {
            handler.obtainMessage(30).sendToTarget();
        }
	}

	protected void processUrlParseSuccess(boolean send)
	{
		Logger.info("PlayerBase", "ProcessUrlParseSuccess()");
		if (state.urlParseDone)
		{
			return;
		}
		state.urlParseSuccessMs = System.currentTimeMillis();
		state.urlParseDone = true;
		if (send)
		{
			handler.obtainMessage(31).sendToTarget();
		}
	}

	/**
	 * Like every failure report here, this one is sent only for the first error of a test, because
	 * errorReported is shared by all of them.
	 */
	protected void processUrlParseFailed(int code, String info)
	{
		Logger.info("PlayerBase", "ProcessUrlParseFailed()");
		if (state.errorReported)
		{
			return;
		}
		state.errorReported = true;

		SequencedInfo t = new SequencedInfo();
		t.seq = code;
		t.text = info;
		handler.obtainMessage(32, t).sendToTarget();
	}

	/**
	 * Only warns when the test was not requested; the DNS phase is still recorded.
	 */
	protected void processDnsStart(AddressInfo t, boolean send)
	{
		Logger.info("PlayerBase", "ProcessDNSStart()");
		if (!state.testRequested)
		{
			Logger.warn("PlayerBase", "***Warning*** Missing RequestStartTest()");
		}
		if (state.dnsStarted)
		{
			return;
		}
		state.dnsStartMs = System.currentTimeMillis();
		state.dnsStarted = true;
		if (send)
		{
			handler.obtainMessage(20, t).sendToTarget();
		}
	}

	/**
	 * Reports DNS start first if it was skipped, using t.host as the address and passing the same
	 * send flag on.
	 */
	protected void processDnsSuccess(HostInfo t, boolean send)
	{
		if (!state.dnsStarted)
		{
			Logger.warn("PlayerBase", "***Warning*** Patch ProcessDNSStart.");
			AddressInfo info = new AddressInfo();
			info.address = t.host;
			processDnsStart(info, send);
		}
		
		Logger.info("PlayerBase", "ProcessDNSSuccess()");
		// Returns before the dnsDelay substitution, so a second call leaves t unchanged.
		if (state.dnsDone)
		{
			Logger.info("PlayerBase", "already ProcessDNSSuccess?");
			return;
		}
		state.dnsSuccessMs = System.currentTimeMillis();
		state.dnsDone = true;

		// A DNS delay of 0 or less is replaced with the measured dnsDelay.
		if (t.dnsDelay <= 0) {
			t.dnsDelay = (int)dnsDelay;
		}
		Logger.info("PlayerBase", "ProcessDNSSuccess dns_delay:" + t.dnsDelay);
		if (send)
		{
			handler.obtainMessage(21, t).sendToTarget();
		}
	}

	protected void processDnsFailed(int code, String info)
	{
		Logger.info("PlayerBase", "ProcessDNSFailed()");
		if (state.errorReported)
		{
			return;
		}
		state.errorReported = true;

		// The URL sent with this failure is always empty, and the given code and text are only
		// used by the errorReported guard path.
		UrlInfo t = new UrlInfo();
		t.url = "";
		handler.obtainMessage(22, t).sendToTarget();
	}

	/**
	 * If neither DNS start nor success was seen, both are recorded silently with empty payloads
	 * before connect start is reported.
	 */
	protected void processConnectStart()
	{
		if (!state.dnsStarted && !state.dnsDone) {
			Logger.info("PlayerBase", "Patch process DNS.");
			AddressInfo dnsStart = new AddressInfo();
			processDnsStart(dnsStart, false);
			
			HostInfo dnsSuccess = new HostInfo();
			processDnsSuccess(dnsSuccess, false);
		}
		Logger.info("PlayerBase", "ProcessConnectStart()");
		if (state.connectStarted)
		{
			return;
		}
		state.connectStartMs = System.currentTimeMillis();
		state.connectStarted = true;
		handler.obtainMessage(23).sendToTarget();
	}

	protected void processConnectSuccess()
	{
		Logger.info("PlayerBase", "ProcessConnectSuccess()");
		if (state.connected)
		{
			return;
		}
		state.connectSuccessMs = System.currentTimeMillis();
		state.connected = true;
		handler.obtainMessage(24).sendToTarget();
	}

	protected void processConnectFailed(int code, String info)
	{
		Logger.info("PlayerBase", "ProcessConnectFailed()");
		if (state.errorReported)
		{
			return;
		}
		state.errorReported = true;

		SequencedInfo t = new SequencedInfo();
		t.seq = code;
		t.text = info;
		handler.obtainMessage(25, t).sendToTarget();
	}
	
	protected void processSendGetCmd(NamedValue info)
	{
		Logger.info("PlayerBase", "ProcessSendGetCmd()");
		if (state.getCmdSent)
		{
			return;
		}
		state.getCmdMs = System.currentTimeMillis();
		state.getCmdSent = true;
		handler.obtainMessage(2, info).sendToTarget();
	}

	protected void processSendGetCmdFailed(int code, String info)
	{
		Logger.info("PlayerBase", "ProcessSendGetCmdFailed()");
		if (state.errorReported)
		{
			return;
		}
		state.errorReported = true;

		SequencedInfo t = new SequencedInfo();
		t.seq = code;
		t.text = info;
		handler.obtainMessage(4, t).sendToTarget();
	}
	
	protected void processFirstDataArrived()
	{
		Logger.info("PlayerBase", "ProcessFirstDataArrived()");
		if (state.firstDataArrived)
		{
			return;
		}
		state.firstDataMs = System.currentTimeMillis();
		state.firstDataArrived = true;
		handler.obtainMessage(3).sendToTarget();
	}	

	/**
	 * Counters are read after stats.recordRxBytes, so the byte count and connect time sent reflect
	 * the moment reproduction began.
	 */
	protected void processReproductionStart(PairInfo t)
	{
		if (state.reproductionStarted)
		{
			Logger.info("PlayerBase", "already processReproductionStart?");
			return;
		}
		state.reproductionStartMs = System.currentTimeMillis();
		state.reproductionStarted = true;
		stats.recordRxBytes();
		t.first = stats.receivedBytes();
		t.second = stats.connectMs();
		Logger.info("PlayerBase", "ProcessReproductionStart prebuffer_size:" + this.prebufferSize + " recv_bytes:" + t.first + " timestamp:" + state.reproductionStartMs + " initBufferLatency:" + t.second + " rtt:" + stats.averageRttMs());
		handler.obtainMessage(5, t).sendToTarget();
	}

	protected void processReproductionStartFailed(int code, String info)
	{
		Logger.info("PlayerBase", "ProcessReproductionStartFailed()");
		if (state.errorReported)
		{
			return;
		}
		state.errorReported = true;

		EmptyInfo t = new EmptyInfo();
		handler.obtainMessage(6, t).sendToTarget();
	}

		/**
		 * Each rebuffering start adds one to the event count that OperateThread compares against
		 * bufferingCounts.
		 */
		protected void processReBufferingBegin()
	{
		Logger.info("PlayerBase", "ProcessReBufferingBegin()");
		if (state.rebuffering)
		{
			Logger.warn("PlayerBase", "Already in rebuffering.");
			return;
		}
		state.rebufferStartMs = System.currentTimeMillis();
		state.rebuffering = true;
		stats.countEvent();
		handler.obtainMessage(11).sendToTarget();
	}

	/**
	 * A call while not rebuffering only logs a warning, so begin and end stay paired.
	 */
	protected void processReBufferingEnd()
	{
		Logger.info("PlayerBase", "ProcessReBufferingEnd()");
		if (!state.rebuffering)
		{
			Logger.warn("PlayerBase", "Already not in rebuffering.");
			return;
		}
		state.rebufferEndMs = System.currentTimeMillis();
		state.rebuffering = false;
		stats.recordBuffering();
		
		handler.obtainMessage(12).sendToTarget();
	}

	/**
	 * Ends any open rebuffering first so its duration is recorded before the drop; also sets
	 * errorReported, so no later failure report is sent.
	 */
	protected void processReceiveDrop(int code, String info)
	{
		if (state.rebuffering)
		{
			Logger.warn("PlayerBase", "***Warning*** Patch ProcessReBufferingEnd.");
			processReBufferingEnd();
		}
		Logger.info("PlayerBase", "ProcessReceiveDrop()");
		if (state.receiveFinished)
		{
			return;
		}
		state.receiveFinishMs = System.currentTimeMillis();
		state.receiveFinished = true;
		state.errorReported = true;

		// The KPI report is queued before the drop message, so the listener gets message 41 before
		// 10.
		MeasureStats stat = new MeasureStats();
		processKpiReport(stat);

		CountInfo c = new CountInfo();
		c.count = code;
		handler.obtainMessage(10, c).sendToTarget();
	}

	// Reports the error for the earliest phase that started but has not completed.
	protected void processError(int code, String info)
	{
		if (state.started && !state.inited) {
			processInitFailed(code, info);
			
		} else if (state.urlParseStarted && !state.urlParseDone) {
			processUrlParseFailed(code, info);
			
		} else if (state.dnsStarted && !state.dnsDone) {
			processDnsFailed(code, info);
		
		} else if (state.connectStarted && !state.connected) {
			processConnectFailed(code, info);
			
		} else if (state.connected && !state.getCmdSent) {
			processSendGetCmdFailed(code, info);
			
		} else if (state.getCmdSent && !state.firstDataArrived) {
			processReproductionStartFailed(code, info);
			
		} else if (state.firstDataArrived && !state.reproductionStarted) {
			processReproductionStartFailed(code, info);
			
		} else if (!state.started || (state.inited && !state.urlParseStarted)
				|| (state.urlParseDone && !state.dnsStarted)
				|| (state.dnsDone && !state.connectStarted)) {
			processMsg(40, 2, code, info);
		}
	}

	/**
	 * Records a receive finish first if none was seen, so the listener gets message 9 before 15;
	 * the KPI report is queued between them.
	 */
	protected void processPlayFinish()
	{
		if (!state.receiveFinished)
		{
			Logger.warn("PlayerBase", "***Warning*** Patch ProcessReceiveFinish.");
			RatioInfo info = new RatioInfo();
			processReceiveFinish(info);
		}
		Logger.info("PlayerBase", "ProcessPlayFinish()");
		if (state.playFinished)
		{
			return;
		}
		state.playFinishMs = System.currentTimeMillis();
		state.playFinished = true;

		MeasureStats stat = new MeasureStats();
		processKpiReport(stat);

		handler.obtainMessage(15).sendToTarget();
	}
	
	protected void processInitFailed(int code, String info)
	{
		Logger.info("PlayerBase", "ProcessInitFailed()");
		if (state.errorReported)
		{
			return;
		}
		state.errorReported = true;
		SequencedInfo t = new SequencedInfo();
		t.seq = code;
		t.text = info;
		handler.obtainMessage(-1, t).sendToTarget();
	}

	protected void processInited()
	{
		Logger.info("PlayerBase", "ProcessInited()");
		if (state.inited)
		{
			return;
		}
		state.initedMs = System.currentTimeMillis();
		state.inited = true;
		handler.obtainMessage(1).sendToTarget();
	}

	/**
	 * Posted with no once-only flag, so every call reaches the handler.
	 */
	protected void processMsg(int level, int code, int timeoutMs, String info)
	{
		Logger.info("PlayerBase", "ProcessMsg()");

		ServerInfo t = new ServerInfo();
		t.port = code;
		t.timeoutMs = timeoutMs;
		t.host = info;
		handler.obtainMessage(101, t).sendToTarget();
	}
	
	protected void processQuit()
	{
		Logger.info("PlayerBase", "ProcessQuit()");
		if (state.quit)
		{
			return;
		}
		state.quitMs = System.currentTimeMillis();
		state.quit = true;
		handler.obtainMessage(16).sendToTarget();
	}

	/**
	 * The stats object is posted as created by the caller; the callers in this class pass a new
	 * MeasureStats without filling it.
	 */
	protected void processKpiReport(MeasureStats info)
	{
		Logger.info("PlayerBase", "ProcessKpiReport()");

		handler.obtainMessage(41, info).sendToTarget();
	}

	/**
	 * Closes any open rebuffering before finishing; the ratio of t is always overwritten with
	 * -9999 here.
	 */
	protected void processReceiveFinish(RatioInfo t)
	{
		if (state.rebuffering)
		{
			Logger.warn("PlayerBase", "***Warning*** Patch ProcessReBufferingEnd.");
			processReBufferingEnd();
		}
		Logger.info("PlayerBase", "ProcessReceiveFinish()");
		if (state.receiveFinished)
		{
			return;
		}
		state.receiveFinishMs = System.currentTimeMillis();
		state.receiveFinished = true;
		t.ratio = -9999;
		handler.obtainMessage(9, t).sendToTarget();
	}

	/**
	 * Filled from the live counters at report time; the byte count is read again for the log line,
	 * so the two may differ.
	 */
	protected void processQos(RangeStats info)
	{
		info.recvBytes = stats.receivedBytes();
		info.rebufferCount = stats.getEventCount();
		info.rebufferMs = stats.bufferingMs();
		info.recvSpeed = stats.sampleRxRate();
		info.initBufferMs = stats.connectMs();
		
		Logger.info("PlayerBase", "Qos-> TotalBytes:" + stats.receivedBytes() + " CurRecvSpeed:" + info.recvSpeed);
		
		handler.obtainMessage(7, info).sendToTarget();
	}
	
	/**
	 * Returns only the host part of a valid URL and the input unchanged when it does not parse.
	 */
	protected String resolveUrl(String url)
	{
		ParsedUrl parsedUrl = ParsedUrl.parse(url);
		if (!parsedUrl.isValid()) {
			return url;
		}
		
		return parsedUrl.getHost();
	}
	
	/**
	 * Gives -1 when the URL does not parse.
	 */
	protected int resolvePort(String url)
	{
		ParsedUrl parsedUrl = ParsedUrl.parse(url);
		if (!parsedUrl.isValid()) {
			return -1;
		}
		
		return parsedUrl.getPort();
	}
	
	/**
	 * Resets state and counters for a new run; it does not request the test or start the polling
	 * thread.
	 */
	public void startTest(PlayerSettings settings) {
		Logger.info("PlayerBase", "++++++++++++StartTest++++++++++++");
		config.applySettings(settings);
		config.logInfo();
		state.reset();
		stats.reset();
		state.startTimeMs = System.currentTimeMillis();
		state.started = true;
	}
	
	/**
	 * Chooses the ending from how far the test got: an error before reproduction start, a drop
	 * with code -101 during playback, or a play finish after receiving ended.
	 */
	public void stopTest() {
		Logger.info("PlayerBase", "StopTest()");
		if (state.stopRequested) {
			return;
		}
		
		// An exception in any step ends stopTest without rethrowing, and requestStopTest is then
		// not reached.
		try {
			if (!state.reproductionStarted) {
				processError(1002, "user stop");
				
			} else if (!state.receiveFinished) {
				processReceiveDrop(-101, "User Stop");
			} else {
				processPlayFinish();
			}
			
			requestStopTest();
		} catch (Exception e) {
			
		}		
	}

}
