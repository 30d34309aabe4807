/*
 * Parses the settings XML with a pull parser into fresh lists and, only when the whole file
 * parses, copies them into the same DeviceConfig lists callers already hold. The constructor loads
 * once and start loads again; both run the same synchronized load. The autotest switches are
 * written into config as soon as that element is read, so they change even when a later part of
 * the file fails to parse.
 */
package app.settings;

import android.content.Context;
import android.util.Xml;

import app.dns.DnsRequest;
import app.net.Logger;
import app.pageload.PageRequest;
import app.ping.task.PingConfig;
import app.speed.download.DownloadTarget;
import app.speed.game.GameTarget;
import app.video.VideoTaskConfig;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads settings_v3.xml from the app's files directory into the one DeviceConfig it hands out.
 * Each element is one item; its attributes are the item's fields:
 * autotest (enabled, networkready, downthreads, uploadthreads), browser (name, url, catg, summary),
 * video (name, url, qos, carrier, line), filedown (name, url), game (name, url, servers as a
 * comma list, summary), dns (host), ping (host, ip, count, size, wait, port); every item may
 * carry enabled.
 */
public class SettingsHelper {

    private static final String FILE_NAME = "settings_v3.xml";

    /**
     * Needed only to locate the file in the app's files directory.
     */
    private final Context context;
    /**
     * Created once and never replaced; every load refills its lists, so references taken from
     * getDeviceConfig stay current.
     */
    private final DeviceConfig config = new DeviceConfig();

    public SettingsHelper(Context context) {
        this.context = context;
        // Loading here gives getDeviceConfig items right away; a missing or broken file is logged
        // and leaves the lists empty.
        load();
    }

    public DeviceConfig getDeviceConfig() {
        return config;
    }

    /** Reads the file again, so a file replaced since construction takes effect. */
    public void start() {
        load();
    }

    /** Nothing runs in the background between start and stop. */
    public void stop() {
    }

    /**
     * Synchronized so a start racing the constructor's load, or another start, cannot interleave
     * their replace steps.
     */
    private synchronized void load() {
        File file = context.getFileStreamPath(FILE_NAME);
        List<PageRequest> browsers = new ArrayList<>();
        List<VideoTaskConfig> videos = new ArrayList<>();
        List<DnsRequest> dnsItems = new ArrayList<>();
        List<PingConfig> pings = new ArrayList<>();
        List<DownloadTarget> downloads = new ArrayList<>();
        List<GameTarget> games = new ArrayList<>();
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Only start tags are acted on, wherever they sit in the tree; text, end tags and
            // nesting are ignored.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // Read for every element, defaulting to true; Boolean.parseBoolean accepts only
                // "true" in any letter case, so "yes" or "1" disables the item.
                boolean enabled = Boolean.parseBoolean(text(parser, "enabled", "true"));
                // Any element name not listed below falls to default and is skipped.
                switch (parser.getName()) {
                    case "autotest":
                        config.autoTest.enabled = enabled;
                        config.autoTest.networkReady = Boolean.parseBoolean(text(parser, "networkready", "false"));
                        config.autoTest.downThreads = number(parser, "downthreads", 0);
                        config.autoTest.uploadThreads = number(parser, "uploadthreads", 0);
                        break;
                    case "browser":
                        PageRequest page = new PageRequest();
                        page.setName(text(parser, "name", ""));
                        page.setUrl(text(parser, "url", ""));
                        page.setIp(text(parser, "catg", ""));
                        page.setSummary(text(parser, "summary", ""));
                        page.setEnabled(enabled);
                        browsers.add(page);
                        break;
                    case "video":
                        VideoTaskConfig video = new VideoTaskConfig();
                        video.setName(text(parser, "name", ""));
                        video.setUrl(text(parser, "url", ""));
                        video.setQosLevel(number(parser, "qos", 3));
                        video.setCarrierId(number(parser, "carrier", 0));
                        video.setLineType(number(parser, "line", 0));
                        video.setEnabled(enabled);
                        videos.add(video);
                        break;
                    case "filedown":
                        DownloadTarget download = new DownloadTarget();
                        download.setName(text(parser, "name", ""));
                        download.setUrl(text(parser, "url", ""));
                        download.setEnabled(enabled);
                        downloads.add(download);
                        break;
                    case "game":
                        GameTarget game = new GameTarget();
                        game.setName(text(parser, "name", ""));
                        game.setUrl(text(parser, "url", ""));
                        String servers = text(parser, "servers", "");
                        // An empty attribute gives no servers; otherwise the text is split on
                        // commas without trimming, e.g. "a, b" gives "a" and " b".
                        game.setServers(servers.isEmpty() ? new String[0] : servers.split(","));
                        game.setSummary(text(parser, "summary", ""));
                        game.setEnabled(enabled);
                        games.add(game);
                        break;
                    case "dns":
                        DnsRequest dns = new DnsRequest();
                        dns.setHost(text(parser, "host", ""));
                        dns.setEnabled(enabled);
                        dnsItems.add(dns);
                        break;
                    case "ping":
                        PingConfig ping = new PingConfig();
                        ping.setHost(text(parser, "host", ""));
                        ping.setIp(text(parser, "ip", ""));
                        // Defaults when an attribute is missing or not a whole number: count 5,
                        // size 64, wait 3, port 0.
                        ping.setCount(number(parser, "count", 5));
                        ping.setPacketSize(number(parser, "size", 64));
                        ping.setWaitTime(number(parser, "wait", 3));
                        ping.setPort(number(parser, "port", 0));
                        ping.setEnabled(enabled);
                        pings.add(ping);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Returning here skips the replace calls, so the lists keep what the last successful
            // load put in them.
            Logger.exception("SettingsHelper", e);
            return;
        }
        replace(config.browserItems, browsers);
        replace(config.videoItems, videos);
        replace(config.dnsItems, dnsItems);
        replace(config.pingItems, pings);
        replace(config.filedownItems, downloads);
        replace(config.gameItems, games);
        Logger.info("SettingsHelper", "loaded " + file + ": " + browsers.size() + " browser, " + videos.size()
                + " video, " + downloads.size() + " filedown, " + games.size() + " game");
    }

    /**
     * Clears and refills the caller-held list in place rather than assigning a new one, which the
     * final fields of DeviceConfig would not allow anyway.
     */
    private static <T> void replace(List<T> target, List<T> items) {
        target.clear();
        target.addAll(items);
    }

    private static String text(XmlPullParser parser, String name, String fallback) {
        // Attributes are looked up with no namespace; a missing one, not an empty one, takes the
        // fallback.
        String value = parser.getAttributeValue(null, name);
        return value == null ? fallback : value;
    }

    private static int number(XmlPullParser parser, String name, int fallback) {
        try {
            // The fallback passes through as text so one parse path serves both cases; trim lets "
            // 5 " parse as 5.
            return Integer.parseInt(text(parser, name, String.valueOf(fallback)).trim());
        } catch (NumberFormatException e) {
            // Non-numeric text such as "abc", or a value beyond int range such as "3000000000",
            // yields the fallback.
            return fallback;
        }
    }
}
