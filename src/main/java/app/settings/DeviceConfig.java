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

    final List<PageRequest> categories = new CopyOnWriteArrayList<>();
    final List<VideoTaskConfig> qualityItems = new CopyOnWriteArrayList<>();
    final List<DnsRequest> thirdItems = new CopyOnWriteArrayList<>();
    final List<PingConfig> cycleItems = new CopyOnWriteArrayList<>();
    final List<DownloadTarget> fourthItems = new CopyOnWriteArrayList<>();
    final List<GameTarget> typeItems = new CopyOnWriteArrayList<>();
    final AutoTest autoTest = new AutoTest();

    /** Browser pages. */
    public List<PageRequest> getCategories() {
        return categories;
    }

    /** Videos. */
    public List<VideoTaskConfig> getQualityItems() {
        return qualityItems;
    }

    /** DNS names for autotest. */
    public List<DnsRequest> getThirdItems() {
        return thirdItems;
    }

    /** Ping targets for autotest. */
    public List<PingConfig> getCycleItems() {
        return cycleItems;
    }

    /** Files to download. */
    public List<DownloadTarget> getFourthItems() {
        return fourthItems;
    }

    /** Games. */
    public List<GameTarget> getTypeItems() {
        return typeItems;
    }

    public AutoTest getAutoTest() {
        return autoTest;
    }
}
