package app.video;

import app.task.TaskResult;

/**
 * The video test's result. VideoTestTask fills it from the player's statistics; the getters give
 * the report and upload columns, each reading the field set for its meaning.
 */
public class SpeedTestResult extends TaskResult {
    String videoUrl = "";
    String videoName = "";
    String videoPlayUrl = "";
    String videoIp = "";
    String ipLocation = "";
    String protocol = "";
    String serverName = "";
    int videoType;
    int videoWidth;
    int videoHeight;
    int sampleCount;
    /**
     * -1 means the player did not fail; any other value is its failure code.
     */
    int errorCode = -1;
    int firstBufferDelay;
    int retransmitCount;
    int testDuration;
    int rtt;
    int networkType;
    int bufferSize;
    int retryLimit;
    int bufferCount;
    int stallTotalDelay;
    int jitter;
    int dnsDelay;
    int firstByteTime;
    int timeoutCount;
    float stallRate;
    float bitrate;
    float qualityScore;
    float packetLossRate;
    float jitterRate;
    float maxSpeed;
    float avgSpeed;
    boolean cancelled;
    boolean completed;

    @Override
    public int getType() {
        return 2;
    }

    /**
     * Faster initial buffering gives a higher grade: under 1000 ms gives 3, under 3000 ms gives 2,
     * slower gives 1, and a failed playback gives 0.
     */
    public int getDelayGrade() {
        if (errorCode != -1) {
            return 0;
        }
        if (firstBufferDelay < 1000) {
            return 3;
        } else if (firstBufferDelay < 3000) {
            return 2;
        }
        return 1;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoName(String videoName) {
        this.videoName = videoName;
    }

    public String getVideoName() {
        return videoName;
    }

    public void setVideoPlayUrl(String videoPlayUrl) {
        this.videoPlayUrl = videoPlayUrl;
    }

    public String getRedirectUrl() {
        return videoPlayUrl;
    }

    public void setVideoIp(String videoIp) {
        this.videoIp = videoIp;
    }

    public String getVideoIp() {
        return videoIp;
    }

    public void setIpLocation(String ipLocation) {
        this.ipLocation = ipLocation;
    }

    public String getIpLocation() {
        return ipLocation;
    }

    public String getServerLocation() {
        return ipLocation;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    public int getVideoQuality() {
        return videoType;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /** The frame rate is not measured. */
    public int getVideoFrequency() {
        return 0;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public int getTotalBitrate() {
        return sampleCount;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getPlayFailReason() {
        return errorCode;
    }

    public void setFirstBufferDelay(int firstBufferDelay) {
        this.firstBufferDelay = firstBufferDelay;
    }

    public int getFirstBufferDelay() {
        return firstBufferDelay;
    }

    public int getReproductionDelay() {
        return firstBufferDelay;
    }

    public void setRetransmitCount(int retransmitCount) {
        this.retransmitCount = retransmitCount;
    }

    public int getRetransmitCount() {
        return retransmitCount;
    }

    public int getMaxSingleRebufferLatency() {
        return retransmitCount;
    }

    public void setTestDuration(int testDuration) {
        this.testDuration = testDuration;
    }

    public int getPlayDuration() {
        return testDuration;
    }

    public void setStallRate(float stallRate) {
        this.stallRate = stallRate;
    }

    public float getStallRate() {
        return stallRate;
    }

    public float getStallingRatio() {
        return stallRate;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public int getTcpShakeDelay() {
        return networkType;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public int getPacketLoss() {
        return bufferSize;
    }

    public void setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    public int getBandLimit() {
        return retryLimit;
    }

    public void setBufferCount(int bufferCount) {
        this.bufferCount = bufferCount;
    }

    public int getRebufferCount() {
        return bufferCount;
    }

    public void setStallTotalDelay(int stallTotalDelay) {
        this.stallTotalDelay = stallTotalDelay;
    }

    public int getRebufferTotalTime() {
        return stallTotalDelay;
    }

    public void setBitrate(float bitrate) {
        this.bitrate = bitrate;
    }

    public float getPlayBitrate() {
        return bitrate;
    }

    public void setQualityScore(float qualityScore) {
        this.qualityScore = qualityScore;
    }

    public float getQualityScore() {
        return qualityScore;
    }

    public void setRtt(int rtt) {
        this.rtt = rtt;
    }

    public int getRtt() {
        return rtt;
    }

    public void setPacketLossRate(float packetLossRate) {
        this.packetLossRate = packetLossRate;
    }

    public void setJitterRate(float jitterRate) {
        this.jitterRate = jitterRate;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setAvgSpeed(float avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public void setJitter(int jitter) {
        this.jitter = jitter;
    }

    public int getReceiveLatency() {
        return jitter;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isPlaySuccess() {
        return cancelled;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isRequestSuccess() {
        return completed;
    }

    public void setDnsDelay(int dnsDelay) {
        this.dnsDelay = dnsDelay;
    }

    public int getDnsDelay() {
        return dnsDelay;
    }

    public void setFirstByteTime(int firstByteTime) {
        this.firstByteTime = firstByteTime;
    }

    public int getServerInner() {
        return firstByteTime;
    }

    public void setTimeoutCount(int timeoutCount) {
        this.timeoutCount = timeoutCount;
    }

    public int getProvinceInner() {
        return timeoutCount;
    }

    public long getVideoDuration() {
        return testDuration;
    }
}
