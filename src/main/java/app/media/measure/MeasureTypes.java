/*
 * Plain serializable value holders passed with measurement events, the listener interface that
 * receives those events, the MeasureStats snapshot built for KPI reports, and the PlayerSettings
 * given from outside. Nothing here has behaviour; every holder is filled and read by the player
 * and monitor classes.
 */
package app.media.measure;

public interface MeasureTypes {
    /**
     * SurfacePlayer sets address to serverIp, the host taken from the first resolved media URL,
     * before calling processDnsStart.
     */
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
        public int dnsDelay = 0;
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
         * recvBytes has no initializer, but as an int field it still starts at 0. recvSpeed is in
         * bytes per second.
         */
        public int recvBytes, rebufferCount = 0, rebufferMs = 0, recvSpeed = 0, initBufferMs = 0;
    }

    /**
     * name has no initializer, so it is null until set; SurfacePlayer.processSendGetCmd sets it to
     * the first resolved URL when request params exist, and always sets value to 0.
     */
    class NamedValue implements java.io.Serializable {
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

    /**
     * ratio defaults to 0.0f; the completion listener passes a fresh instance, so the ratio stays
     * 0 on that path.
     */
    class RatioInfo implements java.io.Serializable {
        public float ratio;
    }

    /**
     * Events are either no-argument signals or carry one holder from above; SequencedInfo is
     * shared by the init, URL-parse, connect and send-get failure callbacks.
     */
    interface MeasureListener {
        void onKpisReport(MeasureStats stats);

        void onReBufferingEnd();

        void onSegReport(PlaceholderInfo info);

        void onQosArrived(RangeStats stats);

        void onSendGet(NamedValue value);

        void onMsg(ServerInfo info);

        void onDnsSuccess(HostInfo info);

        void onConnectFailed(SequencedInfo info);

        void onReproductionStart(PairInfo info);

        void onDnsFailed(UrlInfo info);

        void onRecvDrop(CountInfo info);

        void onSendGetFailed(SequencedInfo info);

        void onReBufferingStart();

        void onDnsStart(AddressInfo info);

        void onReproductionStartFailed(EmptyInfo info);

        void onInitFailed(SequencedInfo info);

        void onInited();

        void onUrlParseSuccess();

        void onQuit();

        void onConnectSuccess();

        void onRecvFinish(RatioInfo info);

        void onPlayFinish();

        void onUrlParseStart();

        void onPlayQosArrived(CodeInfo info);

        void onConnectStart();

        void onFirstDataArrived();

        void onUrlParseFailed(SequencedInfo info);
    }

    /**
     * Snapshot filled by TrafficMonitor.fillStats, then by SurfacePlayer.fillVideoInfo and
     * processKpiReport. The names follow PlayerBase.logKpiReport's labels.
     */
    class MeasureStats implements java.io.Serializable {
        /**
         * SurfacePlayer.processKpiReport sets this to the resolved IP of the playlist's segment
         * host, and videoServerLoc to the ISP name looked up for that IP.
         */
        public String videoServerIp = "";
        public String videoServerLoc = "";
        public int errorCode;
        public String urlText = "";
        public String resolvedUrl = "";

        /**
         * Width and height are the SurfaceView's measured size, not the size of the decoded
         * stream.
         */
        public int videoWidth;
        public int videoHeight;

        public int frameCount;
        public int totalBitrate;

        public int mediaQuality;

        public String playUrl = "";

        // ping 丢包率, %
        public int pingLossRate;

        public long videoSize;


        // URL解析时长,ms
        public int urlParseMs;
        // 初始缓冲时长,ms
        public int initBufferMs;
        // 初始缓冲接收的字节数
        public int initBufferBytes;
        // 播放时长,ms
        public int playMs;
        // 播放阶段接收的字节
        public int playBytes;
        /**
         * Copied from TrafficMonitor's event counter, which countEvent increments and reset
         * clears.
         */
        public int rebufferCount;
        // 重缓冲总时长,ms
        public int rebufferTotalMs;
        /**
         * The longest single buffering interval, in ms.
         */
        public int maxRebufferMs;
        /**
         * Read from the same ping result as pingLossRate and rtt.
         */
        public int tcpShakeDelay;
        /**
         * The average ping RTT, or tcpShakeDelay when there is no RTT.
         */
        public int rtt;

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
         * Defaults match PlayerConfig except mediaQuality, which is 0 here and 2 there;
         * applySettings copies every field, so an untouched settings object replaces that 2 with
         * 0.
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
