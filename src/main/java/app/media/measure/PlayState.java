/*
 * Records, for one playback measurement, whether each phase was reached and the wall-clock time in
 * ms when it was, mostly as a boolean flag paired with a long timestamp. The fields are public and
 * written directly; reset returns every flag to false and every time to 0, so the same object can
 * serve the next measurement.
 */
package app.media.measure;

/**
 * The phases of one playback measurement: a flag and the wall-clock time (ms) each was reached.
 * PlayerBase writes it; TrafficMonitor and SurfacePlayer read the same object.
 */
public class PlayState {
    public boolean started;
    public long startTimeMs;
    public boolean inited;
    public long initedMs;
    public boolean urlParseStarted;
    public long urlParseStartMs;
    public boolean urlParseDone;
    public long urlParseSuccessMs;
    public boolean testRequested;
    public long requestStartMs;
    public boolean stopRequested;
    public long stopRequestMs;
    public boolean dnsStarted;
    public long dnsStartMs;
    public boolean dnsDone;
    public long dnsSuccessMs;
    public boolean connectStarted;
    public long connectStartMs;
    public boolean connected;
    public long connectSuccessMs;
    public boolean getCmdSent;
    public long getCmdMs;
    public boolean firstDataArrived;
    public long firstDataMs;
    public boolean reproductionStarted;
    public long reproductionStartMs;
    /**
     * Unlike its neighbours, prepareStartTime has no flag of its own, and the rebuffering flag
     * below carries both a start and an end time.
     */
    public long prepareStartTime;
    public boolean rebuffering;
    public long rebufferStartMs;
    public long rebufferEndMs;
    public boolean receiveFinished;
    public long receiveFinishMs;
    public boolean playFinished;
    public long playFinishMs;
    public boolean errorReported;
    public boolean quit;
    public long quitMs;

    /**
     * Every field is cleared here, including those without a flag such as prepareStartTime; a
     * field added to the class must join these chains too, or its value carries over into the next
     * measurement.
     */
    public void reset() {
        started = inited = urlParseStarted = urlParseDone = testRequested = stopRequested = false;
        dnsStarted = dnsDone = connectStarted = connected = getCmdSent = firstDataArrived = false;
        reproductionStarted = rebuffering = receiveFinished = playFinished = errorReported = quit = false;
        startTimeMs = initedMs = urlParseStartMs = urlParseSuccessMs = requestStartMs = stopRequestMs = 0;
        dnsStartMs = dnsSuccessMs = connectStartMs = connectSuccessMs = getCmdMs = firstDataMs = 0;
        reproductionStartMs = prepareStartTime = rebufferStartMs = rebufferEndMs = 0;
        receiveFinishMs = playFinishMs = quitMs = 0;
    }
}
