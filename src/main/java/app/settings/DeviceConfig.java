package app.settings;

import app.dns.DnsRequest;
import app.pageload.PageRequest;
import app.ping.task.PingConfig;
import app.speed.download.DownloadTarget;
import app.speed.game.GameTarget;
import app.video.VideoTaskConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The test items of settings_v3.xml. SettingsHelper fills this one object in place, so the
 * executors that keep a reference see every reload. The lists are safe to read from any thread.
 */
public class DeviceConfig {

    /**
     * The autotest switches: whether automatic testing is on, whether it may use the network, and
     * the speed test's thread counts (0 lets the speed test choose).
     */
    public static class AutoTest {
        volatile boolean enabled;
        volatile boolean networkReady;
        volatile int downThreads;
        volatile int uploadThreads;

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isNetworkReady() {
            return networkReady;
        }

        public int getDownThreads() {
            return downThreads;
        }

        public int getUploadThreads() {
            return uploadThreads;
        }
    }

    final List<PageRequest> browserItems = new CopyOnWriteArrayList<>();
    final List<VideoTaskConfig> videoItems = new CopyOnWriteArrayList<>();
    final List<DnsRequest> dnsItems = new CopyOnWriteArrayList<>();
    final List<PingConfig> pingItems = new CopyOnWriteArrayList<>();
    final List<DownloadTarget> filedownItems = new CopyOnWriteArrayList<>();
    final List<GameTarget> gameItems = new CopyOnWriteArrayList<>();
    final AutoTest autoTest = new AutoTest();

    /** Browser pages. */
    public List<PageRequest> getBrowserItems() {
        return browserItems;
    }

    /** Videos. */
    public List<VideoTaskConfig> getVideoItems() {
        return videoItems;
    }

    /** DNS names for autotest. */
    public List<DnsRequest> getDnsItems() {
        return dnsItems;
    }

    /** Ping targets for autotest. */
    public List<PingConfig> getPingItems() {
        return pingItems;
    }

    /** Files to download. */
    public List<DownloadTarget> getFiledownItems() {
        return filedownItems;
    }

    /** Games. */
    public List<GameTarget> getGameItems() {
        return gameItems;
    }

    public AutoTest getAutoTest() {
        return autoTest;
    }
}
