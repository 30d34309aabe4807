/*
 * Holds the player configuration as a lazily created single instance with public mutable fields.
 * applySettings overwrites the externally supplied fields from a PlayerSettings, and logInfo
 * writes the values to the log in two messages. Resolver reads the same instance through
 * getInstance, so a change made here is seen by later readers.
 */
package app.media.measure;

import app.media.measure.MeasureTypes.PlayerSettings;
import app.net.Logger;

public class PlayerConfig {
	// 日志Tag
	public static String TAG = "Config";
	public boolean psCall = false;
	// 地址
	public String url = "";
	public boolean onlyIpv6 = false;
	public String resFile = "";
	// 播放的质量
	public int mediaQuality = 2;
	public int playTimeMs = 0;
	public int mediaPlayTimeMs = 0;
	public int mediaPlayPercent = 0;
	public boolean useMediaPlayPercent = false;
	public int bufferingTimeMs = 0;
	public int bufferingPercent = 0;
	public boolean useBufferingPercent = false;
	public int bufferingCounts = 0; // 缓冲的次数
	// buffer设定
	public int bufferMaxTimeMs = 60000; // Buffer最大值
	public int prebufferTimeMs = 4000;
	public int rebufferTimeMs = 4000;
	// 其他
	public int prebufferTimeoutMs = 15000;
	public boolean justFirstFile = true;
	
	private static PlayerConfig instance = null;
	
	private PlayerConfig() {}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static PlayerConfig getInstance() {
		if (instance == null) {
			instance = new PlayerConfig(); 
		}
		
		return instance;
	}
	
	// 日志的显示
	public void logInfo() {
		// Each value sits on its own line, separated by "\r\n"; the two fields outside
		// PlayerSettings go into the second message.
		String msg = "Start info-> " + "\r\n" +
				" ps_call:" + psCall + "\r\n" + 
		        " url:" + url + "\r\n" +
		        " media_quality:" + mediaQuality + "\r\n" +
				" only_ipv6:" + onlyIpv6 + "\r\n" +
		        " resfile:" + resFile + "\r\n" +
		        " playtime_ms:" + playTimeMs + "\r\n" +
		        " media_play_time_ms:" + mediaPlayTimeMs + "\r\n" +
		        " media_play_percent:" + mediaPlayPercent + "\r\n" + 
		        " use_media_play_percent:" + useMediaPlayPercent + "\r\n" +
		        " buffering_time_ms:" + bufferingTimeMs + "\r\n" +
		        " buffering_percent:" + bufferingPercent + "\r\n" +
		        " use_buffering_percent:" + useBufferingPercent + "\r\n" +
		        " buffering_counts:" + bufferingCounts + "\r\n" +
		        " buffer_max_time_ms:" + bufferMaxTimeMs + "\r\n" +
		        " prebuffer_time_ms:" + prebufferTimeMs + "\r\n" + 
		        " rebuffer_time_ms:" + rebufferTimeMs;
		
		Logger.info(TAG, msg);
		
		String otherInfo = "Other info->" + "\r\n" +
		        " prebuffer_timeout_ms:" + prebufferTimeoutMs + "\r\n" +
		        " just_first_file:" + justFirstFile;
		
		Logger.info(TAG, otherInfo);
	}
	
	// 从外面设置相关的参数
	public void applySettings(PlayerSettings s) {
		// Plain field-by-field assignment, so a null url or resFile in the settings is stored as
		// null here.
		psCall = s.psCall;
		url = s.url;
		onlyIpv6 = s.onlyIpv6;
		resFile = s.resFile;
		mediaQuality = s.mediaQuality;
		playTimeMs = s.playTimeMs;
		mediaPlayTimeMs = s.mediaPlayTimeMs;
		mediaPlayPercent = s.mediaPlayPercent;
		useMediaPlayPercent = s.useMediaPlayPercent;
		bufferingTimeMs = s.bufferingTimeMs;
		bufferingPercent = s.bufferingPercent;
		useBufferingPercent = s.useBufferingPercent;
		bufferingCounts = s.bufferingCounts;
		bufferMaxTimeMs = s.bufferMaxTimeMs;
		prebufferTimeMs = s.prebufferTimeMs;
		rebufferTimeMs = s.rebufferTimeMs;
	}
}
