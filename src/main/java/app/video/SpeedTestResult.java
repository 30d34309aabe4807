/*
 * Holds one video playback test's measurements as plain fields with a setter and getter for most
 * of them, and extends TaskResult with the fixed type code 2. Every text field starts as empty
 * text and errorCode starts at -1, so an instance read before it is filled reports no failure and
 * empty strings rather than null. getDelayGrade combines errorCode and firstBufferDelay into a
 * grade from 0 to 3, and the failure code takes precedence. Some getters read a field with a
 * different name: getPlayFailReason reads errorCode, getVideoDuration reads playDuration, and
 * getVideoFrequency always returns 0.
 */
package app.video;

import app.task.TaskResult;

/**
 * The video test's result. VideoTestTask fills it from the player's statistics; the getters give
 * the report and upload columns, each reading the field set for its meaning.
 */
public class SpeedTestResult extends TaskResult {
    /**
     * Each text field starts as empty text, so its getter returns "" until a setter stores
     * something else.
     */
    String videoUrl = "";
    String videoName = "";
    String redirectUrl = "";
    String videoIp = "";
    String ipLocation = "";
    String urlText = "";
    String resolvedUrl = "";
    /**
     * Numeric and boolean fields start at zero or false, and the setters store values unchecked,
     * with no range or sign test.
     */
    int videoQuality;
    int videoWidth;
    int videoHeight;
    int totalBitrate;
    /**
     * -1 means the player did not fail; any other value is its failure code.
     */
    int errorCode = -1;
    /**
     * Initial buffering time in milliseconds; besides errorCode, it is the only field
     * getDelayGrade reads.
     */
    int firstBufferDelay;
    int maxSingleRebufferLatency;
    int playDuration;
    int rtt;
    int tcpShakeDelay;
    int packetLoss;
    int bandLimit;
    int rebufferCount;
    int rebufferTotalTime;
    int receiveLatency;
    int dnsDelay;
    int serverInner;
    int provinceInner;
    float stallRate;
    float playBitrate;
    float qualityScore;
    float packetLossRate;
    float jitterRate;
    float maxSpeed;
    float avgSpeed;
    /**
     * Both flags start false and are set separately from errorCode, so a caller must set each one
     * on its own.
     */
    boolean playSuccess;
    boolean requestSuccess;

    @Override
    public int getType() {
        // Returns the same constant for every video result, whatever the fields hold.
        return 2;
    }

    /**
     * Faster initial buffering gives a higher grade: under 1000 ms gives 3, under 3000 ms gives 2,
     * slower gives 1, and a failed playback gives 0.
     */
    public int getDelayGrade() {
        // The failure check runs first, so a failed run with a firstBufferDelay of 500 still
        // grades 0 rather than 3.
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

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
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

    public void setUrlText(String urlText) {
        this.urlText = urlText;
    }

    public void setResolvedUrl(String resolvedUrl) {
        this.resolvedUrl = resolvedUrl;
    }

    public void setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
    }

    public int getVideoQuality() {
        return videoQuality;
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

    public void setTotalBitrate(int totalBitrate) {
        this.totalBitrate = totalBitrate;
    }

    public int getTotalBitrate() {
        return totalBitrate;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Returns errorCode unchanged, so -1 here means playback did not fail.
     */
    public int getPlayFailReason() {
        return errorCode;
    }

    public void setFirstBufferDelay(int firstBufferDelay) {
        this.firstBufferDelay = firstBufferDelay;
    }

    public int getFirstBufferDelay() {
        return firstBufferDelay;
    }

    public void setMaxSingleRebufferLatency(int maxSingleRebufferLatency) {
        this.maxSingleRebufferLatency = maxSingleRebufferLatency;
    }

    public int getMaxSingleRebufferLatency() {
        return maxSingleRebufferLatency;
    }

    public void setPlayDuration(int playDuration) {
        this.playDuration = playDuration;
    }

    public int getPlayDuration() {
        return playDuration;
    }

    public void setStallRate(float stallRate) {
        this.stallRate = stallRate;
    }

    public float getStallRate() {
        return stallRate;
    }

    public void setTcpShakeDelay(int tcpShakeDelay) {
        this.tcpShakeDelay = tcpShakeDelay;
    }

    public int getTcpShakeDelay() {
        return tcpShakeDelay;
    }

    public void setPacketLoss(int packetLoss) {
        this.packetLoss = packetLoss;
    }

    public int getPacketLoss() {
        return packetLoss;
    }

    public void setBandLimit(int bandLimit) {
        this.bandLimit = bandLimit;
    }

    public int getBandLimit() {
        return bandLimit;
    }

    public void setRebufferCount(int rebufferCount) {
        this.rebufferCount = rebufferCount;
    }

    public int getRebufferCount() {
        return rebufferCount;
    }

    public void setRebufferTotalTime(int rebufferTotalTime) {
        this.rebufferTotalTime = rebufferTotalTime;
    }

    public int getRebufferTotalTime() {
        return rebufferTotalTime;
    }

    public void setPlayBitrate(float playBitrate) {
        this.playBitrate = playBitrate;
    }

    public float getPlayBitrate() {
        return playBitrate;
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

    public void setReceiveLatency(int receiveLatency) {
        this.receiveLatency = receiveLatency;
    }

    public int getReceiveLatency() {
        return receiveLatency;
    }

    public void setPlaySuccess(boolean playSuccess) {
        this.playSuccess = playSuccess;
    }

    public boolean isPlaySuccess() {
        return playSuccess;
    }

    public void setRequestSuccess(boolean requestSuccess) {
        this.requestSuccess = requestSuccess;
    }

    public boolean isRequestSuccess() {
        return requestSuccess;
    }

    public void setDnsDelay(int dnsDelay) {
        this.dnsDelay = dnsDelay;
    }

    public int getDnsDelay() {
        return dnsDelay;
    }

    public void setServerInner(int serverInner) {
        this.serverInner = serverInner;
    }

    public int getServerInner() {
        return serverInner;
    }

    public void setProvinceInner(int provinceInner) {
        this.provinceInner = provinceInner;
    }

    public int getProvinceInner() {
        return provinceInner;
    }

    /**
     * Widens playDuration to long, so it reports the same number as getPlayDuration.
     */
    public long getVideoDuration() {
        return playDuration;
    }
}
