/*
 * Runs one video playback measurement with an Android MediaPlayer drawn into a SurfaceView.
 * startTest resets state and starts MetaInfoThread, which resolves the media URL, times DNS, finds
 * the segment host of an HLS playlist, pings it and then calls requestStartTest; shouldHandle's
 * message 1001 builds and prepares the player and message 1006 releases it. MediaPlayer callbacks
 * turn buffering, completion and errors into the inherited process* events, and processKpiReport
 * assembles the MeasureStats snapshot from the monitor, the view and the request params.
 * requestParams, mediaPlayer and the buffering flag are shared between the meta thread, the
 * callbacks and the message handler.
 */
package app.media.measure;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.media.measure.MeasureTypes.AddressInfo;
import app.media.measure.MeasureTypes.MeasureStats;
import app.media.measure.MeasureTypes.NamedValue;
import app.media.measure.MeasureTypes.PlayerSettings;
import app.media.measure.MeasureTypes.RatioInfo;
import app.net.HostResolver;
import app.net.HttpUtil;
import app.net.HttpUtil.HttpResult;
import app.net.IpSearcher;
import app.net.Logger;
import app.net.TimeUtil;
import app.ping.ParsedUrl;

import java.net.URL;

public class SurfacePlayer extends PlayerBase {
	private PlayerRequester requester;
	private PlayerRequester.RequestParams requestParams;
	private String hlsUrl;
	private SurfaceView surfaceView = null;
	private MediaPlayer mediaPlayer = null;
	private SurfaceHolder surfaceHolder = null;
	/**
	 * Remembered so onPrepared can reapply them once the player exists.
	 */
	private boolean showVideo = true;
	private boolean playVoice = true;
	/**
	 * True from resetState until the first BUFFERING_END; while true, buffering belongs to the
	 * initial load and is not reported as rebuffering.
	 */
	private boolean buffering;
	private MetaInfoThread metaInfoThread;

    private OnBufferingUpdateListener bufferingUpdateListener = new OnBufferingUpdateListener() {
        public void onBufferingUpdate(MediaPlayer mp, int bufferingPercent) {
        }
    };

    private OnInfoListener infoListener = new OnInfoListener() {
        public boolean onInfo(MediaPlayer mp, int what, int bufExt) {
        	Logger.info("SurfacePlayer", "onInfo what:" + what + " extra:" + bufExt);

            // Trace: first START is ignored (buffering true), first END only clears the flag; each
            // later START calls processReBufferingBegin and each later END calls
            // processReBufferingEnd.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            	Logger.info("SurfacePlayer", "Buffering start");
                if (!buffering) {
                    processReBufferingBegin();
                }
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            	Logger.info("SurfacePlayer", "Buffering end");
                if (buffering) {
                    buffering = false;
                } else {
                    processReBufferingEnd();
                }
            }

            return false;
        }
    };

    private OnPreparedListener preparedListener = new OnPreparedListener() {
        public void onPrepared(MediaPlayer mPlayer) {
        	Logger.info("SurfacePlayer", "onPrepared");
        	// Reapplies the stored video and voice choices to the prepared player, then plays.
        	mediaPlayer = mPlayer;
            setShowVideo(showVideo);
            setPlayVoice(playVoice);
            mPlayer.start();
        }
    };

    private OnCompletionListener completionListener = new OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
        	Logger.info("SurfacePlayer", "onCompletion");

            // Completion before reproduction started is reported as error 1000 with "unknown";
            // afterwards it is a normal end, with receive finish reported before play finish.
            if (!state.reproductionStarted) {
                processError(1000, "unknown");
            } else {
                processReceiveFinish(new RatioInfo());
                processPlayFinish();
            }

            // Stop is requested on both paths.
            requestStopTest();
        }
    };

    private OnErrorListener errorListener = new OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int bufExt) {
        	String errMsg = "";

            // A what value matching none of these leaves errMsg empty.
            if (what == MediaPlayer.MEDIA_ERROR_IO) {
            	errMsg = "MEDIA_ERROR_IO";
            } else if (what == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            	errMsg = "MEDIA_ERROR_MALFORMED";
            } else if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            	errMsg = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
            } else if (what == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            	errMsg = "MEDIA_ERROR_TIMED_OUT";
            } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            	errMsg = "MEDIA_ERROR_UNKNOWN";
            } else if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            	errMsg = "MEDIA_ERROR_UNSUPPORTED";
            }

            Logger.info("SurfacePlayer", "onError what:" + what + " extra:" + bufExt +
            		" err_msg:" + errMsg);

            // Errors before playback starts are reported as errors; later ones count as a receive
            // drop with code 0.
            if (!state.reproductionStarted) {
                processError(1000, errMsg);
            } else {
                processReceiveDrop(0, errMsg);
            }

            requestStopTest();
            // Returning true tells MediaPlayer the error was handled, so its OnCompletionListener
            // is not called for this error.
            return true;
        }
    };

    private class MetaInfoThread extends Thread {
        @Override
        public void run() {
        	// Cleared first so fillVideoInfo and processSendGetCmd skip old params while this run
        	// resolves.
        	requestParams = null;
        	Logger.info("SurfacePlayer", "ParseUrlStart...");
            processUrlParseStart(true);

            // The boolean result is not used; a failure still shows up as resultCount 0, because
            // request creates the params before the resolver runs.
            requester.request(config.url, config.mediaQuality);
            requestParams = requester.getParams();            

            if (requestParams == null || requestParams.resultCount <= 0) {
            	Logger.info("SurfacePlayer", "ParseUrlFailed");
                processUrlParseFailed(1172, "urlparse failed");
                requestStopTest();
                return;
            } 

            // Only the first resolved URL is used.
            String media_url = requestParams.urls.get(0);                
            String url_dest = resolveUrl(media_url);
            serverIp = url_dest;
            int dest_port = resolvePort(media_url);

            String url_dest_ip = "";
            // For a named host, dnsDelay times its own lookup; for a literal IP the lookup of
            // config.url's host is timed instead and its result discarded, so a delay is still
            // measured.
            if (!HostResolver.isIp(url_dest)) {
            	long delay_begin = TimeUtil.elapsedRealtime();
                url_dest_ip = HostResolver.resolve(url_dest, !config.onlyIpv6);
                long delay_end = TimeUtil.elapsedRealtime();
                dnsDelay = delay_end - delay_begin;
            } else {
                url_dest_ip = url_dest;                
                String tempHost = resolveUrl(config.url);
                long delay_begin = TimeUtil.elapsedRealtime();
                HostResolver.resolve(tempHost, !config.onlyIpv6);
                long delay_end = TimeUtil.elapsedRealtime();
                dnsDelay = delay_end - delay_begin;
                Logger.info("SurfacePlayer", "resolv tempHost:" + tempHost);
            }

            url = url_dest_ip;
            Logger.info("SurfacePlayer", "url_dest:" + serverIp + " url_dest_ip:" + url_dest_ip + " dns_delay:" + dnsDelay);
            
            // Must run after requestParams is set, since it sends the request headers.
            String hls_url_sub_dest = resolveHlsHost(media_url);
            hlsUrl = hls_url_sub_dest;
            String server_ip = HostResolver.resolve(hls_url_sub_dest, !config.onlyIpv6);
            serverLocation = server_ip;
            Logger.info("SurfacePlayer", "hls_url_sub_dest:" + hls_url_sub_dest + " server_ip:" + server_ip);

            // An empty lookup result aborts with the same code 1172 as a parse failure.
            if (server_ip.equals("")) {
                processUrlParseFailed(1172, "urlparse failed");
                requestStopTest();
                return;
            } 

            extraInfo = IpSearcher.searchIp(server_ip).isp;
            Logger.info("SurfacePlayer", "ParseUrlSuccess");

            processUrlParseSuccess(true);           

            // pingAll blocks this thread until the ping stops, so requestStartTest always comes
            // after it.
            if (active) {
                stats.pingAll(serverLocation, dest_port, requestParams.headers);
            }

            requestStartTest();
        }
    }

    public SurfacePlayer(SurfaceView surfaceView, boolean showVideo, boolean playVoice, 
      MeasureTypes.MeasureListener listener, int type, Context context) {
        super(context, listener, type);
        this.surfaceView = surfaceView;

        // Without video the holder stays null, and the player is later given a null display.
        if (showVideo) {
        	surfaceHolder = surfaceView.getHolder();
        }
        
        this.showVideo = showVideo;
        this.playVoice = playVoice;
        this.requester = new PlayerRequester(context);
        this.requestParams = null;
        this.metaInfoThread = null;
        resetState();
    }

    // m3u8地址取列表中第一个子地址的host
    private String resolveHlsHost(String url) {
    	// An unparsable URL is returned unchanged rather than as a host.
    	ParsedUrl parsedUrl = ParsedUrl.parse(url);
        if (!parsedUrl.isValid()) {
            return url;
        }
        
        String url_sub_dest = parsedUrl.getHost();
        String url_sub_path = parsedUrl.getPath();

        URL url_out = null;
        String new_url = url_sub_dest;

        // Only paths ending in m3u8 are fetched; any other URL yields its own host.
        if (url_sub_path.endsWith("m3u8")) {
        	HttpResult httpResult = HttpUtil.getWithHeaders(url, requestParams.headers, 10000);				 
        	if (!httpResult.failed) {
				String[] result_str = httpResult.reply.split("\n|\r\n|\r");
				for (int i = 0; i < result_str.length; i++) {
					if (result_str[i].startsWith("http://") || result_str[i].startsWith("https://")) {
						try {
							url_out = new URL(result_str[i]);
							break;
						} catch (Exception e) {
						}
					}					
				}
				
				if(url_out != null) {
				    new_url = url_out.getHost();
				}
			} else {
				// A failed fetch also falls back to the playlist's host.
				Logger.error("SurfacePlayer", "Request url failed. url:" + url);
			}				
        }

        return new_url;
    }

    private void fillVideoInfo(MeasureStats report) {
        report.videoWidth = surfaceView.getMeasuredWidth();
        report.videoHeight = surfaceView.getMeasuredHeight();

        if (requestParams != null) {
        	// Stores bitrate × 1000, e.g. 1200 → 1200000. mediaQuality gets the level and
        	// playUrl gets the first URL.
        	report.totalBitrate = (int)(requestParams.bitrate * 1000.0F);
        	report.mediaQuality = requestParams.level;
        	report.playUrl = requestParams.urls.get(0);
        }
    }

    private void resetState() {
    	mediaPlayer = null;
        // Set true so the first buffering phase is treated as the initial load.
        buffering = true;
        hlsUrl = "";
    }

    private void startMetaThread() {
    	// Joins any earlier thread first, so at most one MetaInfoThread runs; the caller blocks
    	// until that thread ends.
    	stopMetaThread();
    	metaInfoThread = new MetaInfoThread();
    	metaInfoThread.start();
    }

    private void stopMetaThread() {
        if (metaInfoThread != null) {
			try {
				// join has no timeout, so this waits through the whole resolve and ping.
				metaInfoThread.join();
			} catch (Exception e) {
				Logger.error("SurfacePlayer", "mRequestMetaInfoThread stop failed. msg:" + 
			        e.getMessage());
			}
				
			// Cleared even when join threw.
			metaInfoThread = null;
		}
    }

    @Override
    public void startTest(PlayerSettings settings) {
    	super.startTest(settings);
    	Logger.info("SurfacePlayer", "StartTest");

        try {
            // A null mediaPlayer throws here and the empty catch lets the test continue; a playing
            // one ends startTest after super.startTest has already run.
            if (mediaPlayer.isPlaying()) {
                return;
            }
        } catch (Exception e) {
        }

        resetState();
        processInited();
        startMetaThread();
    }

    @Override
    protected void processSendGetCmd(NamedValue namedVal) {
        if (requestParams != null) {
            // value is always 0, whether or not params exist.
            namedVal.name = requestParams.urls.get(0);
        }
        
        namedVal.value = 0;
        super.processSendGetCmd(namedVal);
    }

    @Override
    protected boolean shouldHandle(Message msg) {
    	switch (msg.what) {
    	case 1001:
    		Logger.info("SurfacePlayer", "START_TEST");
            // Relies on requestParams holding a URL; MetaInfoThread only reaches requestStartTest
            // after checking resultCount > 0. With bitrate ≤ 0, prebufferSize keeps its earlier
            // value.
            String url = requestParams.urls.get(0);
    		Logger.info("SurfacePlayer", url);

    		if(requestParams.bitrate > 0) {
        		// Example: bitrate 1200 × prebufferTimeMs 4000 / 8 = 600000.
        		prebufferSize = requestParams.bitrate * config.prebufferTimeMs / 8;
    		}

    		Logger.info("SurfacePlayer", "setBufferSize:" + prebufferSize + " TotalBitRate:" + requestParams.bitrate + 
    		         	" prebuffer_time_ms:" + config.prebufferTimeMs);

    		AddressInfo addressInfo = new AddressInfo();
    		addressInfo.address = serverIp;
    		processDnsStart(addressInfo, true);            
            Logger.info("SurfacePlayer", "mMeasurement.InitRecv");
    		// The byte baselines are taken before prepareAsync so the stream's traffic is counted;
    		// prepareStartTime, set just before preparing, is what connectMs subtracts.
    		stats.start(type);
    		startOperateThread();
    		state.prepareStartTime = System.currentTimeMillis();
    		Logger.info("SurfacePlayer", "prepareAsync..." + state.prepareStartTime);

    		try {
                Uri videoUri = Uri.parse(url);
                // A new player per start; listeners and data source are set before prepareAsync,
                // and playback begins in onPrepared.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
                mediaPlayer.setOnPreparedListener(preparedListener);
                mediaPlayer.setOnInfoListener(infoListener);
                mediaPlayer.setOnErrorListener(errorListener);
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.setDataSource(this.context, videoUri, requestParams.headers);
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.prepareAsync();
                surfaceView.requestFocus();
                Logger.info("SurfacePlayer", "prepareAsync ok");
            } catch (Exception e) {
    			Logger.error("SurfacePlayer", "media player err:" + e);
                Logger.exception("SurfacePlayer", e);
                processError(1000, e.toString());
                requestStopTest();
            }
    		break;
    	case 1006:
    		Logger.info("SurfacePlayer", "STOP_TEST");
            stopOperateThread();

            if (mediaPlayer != null) {
                try {
                    // stop throws IllegalStateException in states such as not yet prepared; it is
                    // swallowed so release still runs.
                    mediaPlayer.stop();
                } catch (IllegalStateException ise) {
                }

                mediaPlayer.release();
                mediaPlayer = null;
            }

            surfaceView.requestLayout();
            surfaceView.invalidate();
            mediaPlayer = null;
            processQuit();
            break;
    	}
    	
    	// Every message returns true, including what values with no case.
    	return true;
    }

    @Override
    protected void processKpiReport(MeasureStats report) {
        // fillStats goes first. videoServerIp then gets the resolved server IP and videoServerLoc
        // gets the ISP name.
        stats.fillStats(report);
        fillVideoInfo(report);
        report.videoServerIp = serverLocation;
        report.videoServerLoc = extraInfo;
        fillBaseInfo(report);
        super.processKpiReport(report);
    }

    /**
     * Takes effect at once if a player exists; otherwise onPrepared applies the stored value.
     */
    public void setShowVideo(boolean showVideo) {
        this.showVideo = showVideo;

        if (mediaPlayer != null) {
            if (!showVideo) {
            	Logger.info("SurfacePlayer", "Set no video.");
                mediaPlayer.setDisplay(null);
            } else {
            	Logger.info("SurfacePlayer", "Set show video.");
                mediaPlayer.setDisplay(surfaceHolder);
            }
        }
    }

    public void setPlayVoice(boolean playVoice) {
        this.playVoice = playVoice;

        if (mediaPlayer != null) {
            if (playVoice) {
            	Logger.info("SurfacePlayer", "Set show voice.");
                // Plays at half volume on both channels.
                mediaPlayer.setVolume(0.5F,  0.5F);
            } else {
            	Logger.info("SurfacePlayer", "Set no voice.");
                mediaPlayer.setVolume(0.0F, 0.0F);
            }
        }
    }

    // 测试停止时调用的函数
    @Override
    public void stopTest() {
    	Logger.info("SurfacePlayer", "StopTest");
        // A repeated call returns early; the meta thread is joined before the base stop runs.
        if (state.stopRequested) {
            return;
        }

        stopMetaThread();
        super.stopTest();
    }

}
