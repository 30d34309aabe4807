/*
 * Robolectric tests for the networking helpers: address classification and resolution, HTTP result
 * fields, random URL suffixes, carrier-name ids, IP lookup against a local server, mixed encrypted
 * and plain log lines, and how the phone-info singleton reacts to a changed SIM list. One
 * StandInServer is started for the whole class, and the HTTP tests reach it through base. The
 * address passed to its constructor is the one lookupIp is expected to return. The lookup test
 * rewrites the static IpSearcher.baseUrl, and that change stays in place for tests that run later.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.device.info.PhoneInfo;
import app.http.RandomPayloadTask;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetUtilitiesTest {

    private static StandInServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // A temporary directory holds the server's files and store folders, so nothing is left in
        // the project tree.
        File dir = Files.createTempDirectory("standin").toFile();
        // Port 0 lets the system choose a free port, which getPort reads back to build base.
        server = new StandInServer(0, "203.0.113.7", new File(dir, "files"), new File(dir, "store"));
        server.start();
        base = "http://127.0.0.1:" + server.getPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void classifiesAddresses() {
        assertTrue(HostResolver.isIpv4("203.0.113.7"));
        assertFalse(HostResolver.isIpv4("256.1.1.1"));
        assertFalse(HostResolver.isIpv4("example.com"));
        assertTrue(HostResolver.isIpv6("2001:db8::1"));
        // A bracketed IPv6 literal is not plain IPv6, but isIp accepts it, and resolve is expected
        // to return it without the brackets.
        assertFalse(HostResolver.isIpv6("[2001:db8::1]"));
        assertTrue(HostResolver.isIp("[2001:db8::1]"));
        assertFalse(HostResolver.isIpv6("speed.example"));
        assertFalse(HostResolver.isIpv6("127.0.0.1"));

        // The private set also includes loopback, link-local, the 100.64/10 shared range and IPv6
        // local addresses, not only the classic private IPv4 blocks.
        for (String ip : new String[]{"10.1.2.3", "172.16.0.1", "192.168.1.1", "127.0.0.1", "169.254.1.1", "100.64.0.1", "fd00::2", "fe80::1", "::1"}) {
            assertTrue(ip, HostResolver.isPrivate(ip));
        }
        for (String ip : new String[]{"0.0.0.0", "224.0.0.1", "240.0.0.1", "::", "ff02::1"}) {
            assertTrue(ip, HostResolver.isReserved(ip));
        }
        for (String ip : new String[]{"203.0.113.7", "172.32.0.1", "2001:db8::1"}) {
            assertFalse(ip, HostResolver.isPrivate(ip) || HostResolver.isReserved(ip));
        }
        assertEquals("127.0.0.1", HostResolver.resolve("127.0.0.1", true));
        assertEquals("2001:db8::1", HostResolver.resolve("[2001:db8::1]"));
        // A name that cannot be resolved yields empty text, not null and not an exception.
        assertEquals("", HostResolver.resolve("no-such-host.invalid", true));
    }

    @Test
    public void replyCodeIsNotAFailure() throws Exception {
        // A 404 is a completed request: failed stays false, and both the status and the body are
        // kept.
        HttpUtil.HttpResult missing = HttpUtil.get(base + "/nothing-here");
        assertFalse(missing.failed);
        assertEquals(404, missing.replyCode);
        assertEquals("not found", missing.reply);

        int closedPort;
        // Binding a socket and closing it again gives a port with no listener, so the connection
        // to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        HttpUtil.HttpResult refused = HttpUtil.getWithHeaders("http://127.0.0.1:" + closedPort + "/", null, 1000);
        assertTrue(refused.failed);
        assertEquals("", refused.reply);
    }

    @Test
    public void aRandomSuffixReplacesThePlaceholder() {
        String url = new RandomPayloadTask().appendRandomSuffix("http://h/x?r=[random]");
        // The [random] placeholder becomes exactly eight lowercase letters, and the rest of the
        // URL is left as it was.
        assertTrue(url, url.matches("http://h/x\\?r=[a-z]{8}"));
    }

    @Test
    public void operatorIdsMapBothWays() {
        // A full carrier name and its short form map to the same id, and unknown or null text maps
        // to 0. operatorName maps an id back to the short name, or to empty text for an id it does
        // not know, such as -2.
        assertEquals(1, IpSearcher.parseOperatorId("中国移动"));
        assertEquals(3, IpSearcher.parseOperatorId("中国电信"));
        assertEquals(6, IpSearcher.parseOperatorId("中国广电"));
        assertEquals(0, IpSearcher.parseOperatorId("其他"));
        assertEquals(0, IpSearcher.parseOperatorId(null));
        assertEquals("广电", IpSearcher.operatorName(6));
        assertEquals("电信", IpSearcher.operatorName(IpSearcher.parseOperatorId("电信")));
        assertEquals("", IpSearcher.operatorName(-2));
    }

    @Test
    public void looksUpThePublicAddressAndAnyOther() {
        // This static field stays pointed at the local server for any test that runs after this
        // one.
        IpSearcher.baseUrl = base;
        IpSearcher.IpInfo info = new IpSearcher.IpInfo();
        // The call fills info in place and is expected to return true when the lookup succeeds.
        assertTrue(IpSearcher.lookupIp(info, 1));
        assertEquals("203.0.113.7", info.ip);
        assertEquals(3, info.operatorId);
        assertEquals("江苏", info.province);

        IpSearcher.Result other = IpSearcher.searchIp("198.51.100.9");
        assertTrue(other.isp, other.isp.contains("北京") && other.isp.contains("联通"));

        // Port 1 on loopback has no listener, so both lookups fail: searchIp gives empty location
        // text and lookupIp returns false.
        IpSearcher.baseUrl = "http://127.0.0.1:1";
        assertEquals("", IpSearcher.searchIp("198.51.100.9").location);
        assertFalse(IpSearcher.lookupIp(new IpSearcher.IpInfo(), 1));
    }

    @Test
    public void logLinesAreEncryptedAndStayText() throws Exception {
        File log = File.createTempFile("speedtest", ".log");
        // The key is set before the file is opened, and the static encrypt flag is switched
        // between calls, so one file can hold both encrypted and plain lines.
        Logger.setKey(CryptoUtil.encrypt("key"));
        Logger.openLogFile(log.getPath(), 1, false);
        Logger.encrypt = true;
        Logger.info("Test", "secret message");
        Logger.encrypt = false;
        Logger.info("Test", "plain message");
        String[] lines = FileUtil.readText(log.getPath()).split("\n");
        assertEquals(2, lines.length);
        assertFalse(lines[0].contains("secret"));
        // An encrypted line is written as a single Base64 line with no plaintext and no prefix,
        // which is why splitting on newlines still gives exactly two lines.
        assertTrue(lines[0], lines[0].matches("[A-Za-z0-9+/]+=*"));
        // A plain line ends in the level letter, a slash, the tag, a colon and the message.
        assertTrue(lines[1].endsWith("I/Test: plain message"));
    }

    @Test
    public void aShorterSubscriptionListDropsTheOldDataSlot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The phone-state permission and the grant_phone preference are both set before PhoneInfo
        // is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("grant_phone", true).commit();
        SubscriptionManager subscriptions = app.getSystemService(SubscriptionManager.class);
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("one").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setCarrierName("two").buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(2);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(2, telephony);
        // Clears the private static singleton by reflection so that getInstance builds a fresh
        // PhoneInfo from these shadows. It is cleared again at the end so later tests also start
        // fresh.
        Field instance = PhoneInfo.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PhoneInfo phone = PhoneInfo.getInstance(app);
        assertEquals("two", phone.getOperatorName());

        // The new list holds one card whose id differs from the default data id 2; after
        // onCardChanged, the operator name must not change to that remaining card's name.
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(3).setCarrierName("three").buildSubscriptionInfo());
        phone.onCardChanged();
        assertFalse("three".equals(phone.getOperatorName()));
        instance.set(null, null);
    }
}
