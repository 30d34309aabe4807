package app.media.measure;

/**
 * Plain serializable value types plus the listener callbacks. Nested classes in an interface are
 * implicitly public and static.
 */
public interface MeasureTypes {
    class AddressInfo implements java.io.Serializable {
        public String address = "";
    }

    class PairInfo implements java.io.Serializable {
        public int first = 0;
        public int second = 0;
    }

    class HostInfo implements java.io.Serializable {
        public String host = "";
        public String ip = "";
        public int port = 0;
    }

    class CodeInfo implements java.io.Serializable {
        public int code = 0;
    }

    class UrlInfo implements java.io.Serializable {
        public String url = "";
    }

    class SequencedInfo implements java.io.Serializable {
        public int seq = 0;
        public String text = "";
        public int flags = 0;
    }

    class ServerInfo implements java.io.Serializable {
        public int port = 0;
        public int timeoutMs = 0;
        public String host = "";
    }

    class RangeStats implements java.io.Serializable {
        /**
         * minMs has no initializer, but as an int field it still starts at 0.
         */
        public int minMs, maxMs = 0, avgMs = 0, stddevMs = 0, sampleCount = 0;
    }

    class NamedValue implements java.io.Serializable {
        /**
         * name is null until set. SurfacePlayer.processSendGetCmd fills it only when request
         * params exist.
         */
        public String name;
        public int value;
    }

    class CountInfo implements java.io.Serializable {
        public int count = 0;
    }

    class EmptyInfo implements java.io.Serializable {
    }

    class PlaceholderInfo implements java.io.Serializable {
    }

    class RatioInfo implements java.io.Serializable {
        public float ratio;
    }

    /**
     * Callbacks for test progress and results. Each report method receives one of the value types
     * above.
     */
    interface MeasureListener {
        void reportStats(MeasureStats stats);

        void onReset();

        void reportPlaceholder(PlaceholderInfo info);

        void reportRange(RangeStats stats);

        void reportNamed(NamedValue value);

        void reportText(ServerInfo info);

        void reportHost(HostInfo info);

        void reportSequence(SequencedInfo info);

        void reportPair(PairInfo info);

        void reportUrl(UrlInfo info);

        void reportCount(CountInfo info);

        void reportSequenceEnd(SequencedInfo info);

        void onPrepared();

        void reportAddress(AddressInfo info);

        void reportEmpty(EmptyInfo info);

        void reportSequenceAlt(SequencedInfo info);

        void onStart();

        void onStop();

        void onBuffering();

        void onPause();

        void reportRatio(RatioInfo info);

        void onResume();

        void onSeek();

        void reportCode(CodeInfo info);

        void onFinish();

        void onError();

        void reportSequenceRetry(SequencedInfo info);
    }

    /**
     * Snapshot filled by TrafficMonitor.fillStats, then by SurfacePlayer.fillVideoInfo and
     * processKpiReport. Several fields hold values their names do not describe, as noted below.
     */
    class MeasureStats implements java.io.Serializable {
        public String hostName = "";
        public String serverIp = "";
        public int errorCode;
        public String urlText = "";
        public String resolvedUrl = "";

        public int videoWidth;
        public int videoHeight;

        public int frameCount;
        public int dropCount;

        public int sampleRate;

        public String encodingName = "";

        /**
         * fillStats stores the ping loss percent here.
         */
        public int sampleCount;

        public long timestampMs;


        // 首帧时长,ms
        public int firstFrameMs;
        // 连接建立时长,ms
        public int connectMs;
        // 已接收的字节数
        public int receivedBytes;
        // 测试进行的时长,ms
        public int totalTimeMs;
        // 当前缓存的字节
        public int pendingBytes;
        /**
         * Holds the TrafficMonitor.countEvent total.
         */
        public int retryCount;
        // 当前的缓冲时间,ms
        public int bufferingMs;
        /**
         * fillStats stores the longest single buffering interval here, in ms.
         */
        public int peakRate;
        /**
         * fillStats stores the ping tcpShakeDelay here.
         */
        public int bitrate;
        /**
         * fillStats stores the average ping RTT here, or tcpShakeDelay when there is no RTT.
         */
        public int rebufferMs;

        public float avgSpeed = 0;
        public float maxSpeed;
        public float curSpeed;
        public float ratio;
    }

    /**
     * 播放器的配置参数
     */
    class PlayerSettings implements java.io.Serializable{
        /**
         * Defaults match PlayerConfig except mediaQuality (0 here, 2 there). applySettings copies
         * all of these, so the values here win.
         */
        public boolean psCall = false;
        // 要进行测试的URL
        public String url = "";
        // 是否只用IPV6
        public boolean onlyIpv6 = false;
        public String resFile = "";
        // 媒体播放的质量
        public int mediaQuality = 0;
        // 播放器播放的总时间(ms)
        public int playTimeMs = 0;
        // 媒体播放的时长(ms)
        public int mediaPlayTimeMs = 0;
        // 媒体播放时长的百分比
        public int mediaPlayPercent = 0;
        // 是否用媒体播放百分比
        public boolean useMediaPlayPercent = false;
        // 缓冲的时长(ms)
        public int bufferingTimeMs = 0;
        // 缓冲时长的百分比
        public int bufferingPercent = 0;
        // 是否用缓冲时间百分比
        public boolean useBufferingPercent = false;
        // 缓冲的次数
        public int bufferingCounts = 0;
        // 最大的缓冲大小(ms)
        public int bufferMaxTimeMs = 60000;
        // 初始缓冲(ms)
        public int prebufferTimeMs = 4000;
        // 重缓冲
        public int rebufferTimeMs = 4000;
    }
}
