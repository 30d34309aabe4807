/*
 * Runs a set of TcpConnection workers against one URL and sums their progress. Calls go prepare,
 * which builds the connections, opens their channels and creates the pool; connectAll;
 * startChannels, which sends each available connection's request and hands it to the pool;
 * repeated takeTransDelta or takeTrafficDelta polls; and stopChannels. Every connection gets the
 * same mode, key and callback.
 */
package app.net.conn;

import app.device.info.PreferenceStore;
import app.net.AppInfo;
import app.net.Logger;
import app.net.TimeUtil;

import android.net.TrafficStats;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TcpConnectionHelper {
    private int m_threadCount = 5;
    private boolean m_isDownload = true;
    private int m_mode = 5;
    private String m_key = "";
    private ExecutorService executorService = null;
    private List<TcpConnection> connections = new ArrayList<>();
    private boolean m_ipv6;
    private long m_trans_delta;
    private long m_startTraffic;
    private long m_trans_delta_traffic;
    private Stoppable m_callback;

    public TcpConnectionHelper(int threadCount, boolean isDownload, boolean ipv6, String key, int mode, Stoppable callback) {
        this.m_threadCount = threadCount;
        this.m_isDownload = isDownload;
        this.m_mode = mode;
        this.m_key = key;
        this.m_ipv6 = ipv6;
        this.m_trans_delta = 0;
        this.m_startTraffic = 0;
        this.m_trans_delta_traffic = 0;
        this.m_callback = callback;
    }

    /**
     * The app's received or sent byte count from TrafficStats, minus the baseline taken in
     * startChannels; 0 when the uid is unknown or the count is unsupported.
     */
    private long uidBytes() {
        int uid = AppInfo.getUid(PreferenceStore.appContext);
        if (uid <= 0) return 0;
        long bytes;
        if (m_isDownload) {
            if (TrafficStats.getUidRxBytes(uid) == TrafficStats.UNSUPPORTED) return 0;
            bytes = TrafficStats.getUidRxBytes(uid);
        } else {
            if (TrafficStats.getUidTxBytes(uid) == TrafficStats.UNSUPPORTED) return 0;
            bytes = TrafficStats.getUidTxBytes(uid);
        }
        return bytes - m_startTraffic;
    }

    public boolean connectAll() {
        Logger.info("TcpConnectionHelper", "start_connect");
        boolean ret = true;
        for (int i = 0; i < this.m_threadCount; i++) {
            // The &= still calls connect on every connection after one fails.
            ret &= this.connections.get(i).connect();
        }
        Logger.info("TcpConnectionHelper", "wait finish_connect...(now_allFinishConnected=" + ret + ")");
        long start = SystemClock.elapsedRealtime();
        // Polls finishConnect every 100 ms until all report true or about 5 seconds pass.
        while (!ret) {
            ret = true;
            for (int i = 0; i < this.m_threadCount; i++) {
                ret &= this.connections.get(i).finishConnect();
            }
            if (ret) {
                Logger.info("TcpConnectionHelper", "finish connected within time");
                break;
            }
            if (SystemClock.elapsedRealtime() - start > 5000) {
                Logger.info("TcpConnectionHelper", "connect timeout");
                break;
            }
            TimeUtil.sleep(100L);
        }
        Logger.info("TcpConnectionHelper", "now check available conn");
        int availableCount = 0;
        for (int i = 0; i < this.m_threadCount; i++) {
            TcpConnection conn = this.connections.get(i);
            boolean available = conn.finishConnect() && conn.isConnected();
            // setAvailable also records the connect delay for non-blocking connections.
            conn.setAvailable(available);
            if (!available) {
                Logger.info("TcpConnectionHelper", "connection " + i + " not available");
            } else {
                availableCount++;
            }
        }
        Logger.info("TcpConnectionHelper", "conn_available:" + availableCount + "/" + this.m_threadCount);
        // At least half must be available: with 5 connections the bar is 2.5, so 3 pass and 2
        // fail.
        if (((double) availableCount) < ((double) this.m_threadCount) / 2.0d) {
            Logger.info("TcpConnectionHelper", "too less conn_available_count");
            return false;
        }
        return true;
    }

    public boolean prepare(String originalUrl) {
        Logger.info("TcpConnectionHelper", "prepare");

        // One thread per connection, so each run loop gets its own thread.
        executorService = Executors.newFixedThreadPool(m_threadCount);

        for (int i = 0; i < this.m_threadCount; i++) {
            TcpConnection conn = new TcpConnection(i, originalUrl, this.m_ipv6, this.m_isDownload, this.m_mode, this.m_key, this.m_callback);
            if (!conn.openChannel()) return false;
            this.connections.add(conn);
        }
        return true;
    }

    public TcpConnection getActiveConnection() {
        // Outside mode 5 the first connection is returned whether or not it is available; in mode
        // 5 the first available one, or null.
        if (this.m_mode != 5) {
            return this.connections.get(0);
        } else {
            for (int i = 0; i < this.connections.size(); i++) {
                TcpConnection conn = this.connections.get(i);
                if (conn.isAvailable()) return conn;
            }
            return null;
        }
    }

    void setKey(String key) {
        this.m_key = key;
    }

    public long getTotalTransferred() {
        long receivedTotal = 0L;
        for (int i = 0; i < this.connections.size(); i++) {
            receivedTotal += this.connections.get(i).getReceivedBytes();
        }
        return receivedTotal;
    }

    /**
     * Bytes since the previous call: totals of 5000 then 12000 give 7000. A drop, such as a count
     * reset by a redirect, returns 0 and moves the baseline down to the new total.
     */
    public long takeTransDelta() {
        long receivedTotal = getTotalTransferred();
        long transDelta = receivedTotal - this.m_trans_delta;
        if (transDelta < 0) {
            Logger.error("TcpConnectionHelper", "can't be here. tran_delta<0");
            this.m_trans_delta = receivedTotal;
            return 0;
        }
        Logger.info("TcpConnectionHelper", "getTransDelta:" + transDelta);
        this.m_trans_delta = receivedTotal;
        return transDelta;
    }

    /**
     * Unlike takeTransDelta, a drop keeps the old baseline: 900 then 700 returns 0, and a later
     * 1000 returns 100.
     */
    public long takeTrafficDelta() {
        long traffic = uidBytes();
        long transDeltaTraffic = traffic - this.m_trans_delta_traffic;
        if (transDeltaTraffic < 0) {
            Logger.error("TcpConnectionHelper", "can't be here. tran_delta_traffic<0");
            return 0;
        }
        this.m_trans_delta_traffic = traffic;
        return transDeltaTraffic;
    }

    public boolean startChannels() {
        Logger.info("TcpConnectionHelper", "startChannels");
        // The baseline is taken before any request, so uidBytes measures from this point and the
        // first takeTrafficDelta returns everything since.
        this.m_startTraffic = uidBytes();
        for (int i = 0; i < this.connections.size(); i++) {
            TcpConnection conn = this.connections.get(i);
            if (conn.isAvailable()) {
                // A failed send returns false at once; connections already handed to the pool keep
                // running.
                if (!conn.sendRequest()) return false;
                executorService.execute(conn);
            }
        }
        return true;
    }

    public void stopChannels() {
        Logger.info("TcpConnectionHelper", "stopChannels");
        for (int i = 0; i < this.connections.size(); i++) {
            TcpConnection conn = this.connections.get(i);
            conn.stop();
            // The 20 ms pause gives the run loop time to exit before the channel is closed;
            // shutdownNow then interrupts any worker still running.
            TimeUtil.sleep(20L);
            if (!conn.isClosed()) conn.close();
        }
        if (executorService != null) {
            Logger.info("TcpConnectionHelper", "executorService shutdownNow");
            executorService.shutdownNow();
            executorService = null;
        }
    }
}
