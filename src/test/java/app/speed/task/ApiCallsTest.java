/*
 * Robolectric tests of the SpeedSystem entry points, run through SdkHarness. The harness supplies
 * the context, records results and qos reports, runs a local server with a store folder, and
 * offers await to poll a condition until a time limit. The tests cover tokens that init refuses, a
 * start-up that matches a server once a network is reported, uninit followed by a restart,
 * cancellation, how location and route data reach the zipped CSV that is uploaded, and the
 * upload_log interval. logEnabled is reset in a finally block, and tests that build the harness on
 * port 8096 stop its server in finally.
 */
package app.speed.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import app.device.info.PreferenceStore;
import app.speedtest.model.AppConfig;
import app.speedtest.model.ClientInfo;

import com.caict.speed.api.SpeedLocation;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ApiCallsTest {

    @Test
    public void initRefusesEveryToken() throws Exception {
        SdkHarness sdk = new SdkHarness();
        SpeedSystem system = new SpeedSystem(sdk.context);
        // Each token is refused, whether empty, a plain word or a hex string.
        for (String token : new String[]{"", "TOKEN", "0123456789abcdef"}) {
            assertFalse(system.init(token, sdk));
        }
        // With init refused, do_task returns 991 without running the ping, and getStatus reports
        // -1.
        assertEquals(991, system.do_task("{\"testtype\":\"ping\",\"params\":\"127.0.0.1\"}", null));
        assertEquals(-1, system.getStatus());
        // The condition is never true, so this waits the full 200 ms, which gives any stray report
        // time to arrive before the list is checked.
        SdkHarness.await(() -> false, 200);
        assertTrue(sdk.results.isEmpty());
    }

    @Test
    public void startUpReportsInitOnceMatchedAndStartsAgainAfterAFailure() throws Exception {
        // The port chosen here is expected to appear later in AppConfig.serverUrl, once a server
        // has been matched.
        SdkHarness sdk = new SdkHarness(8096);
        try {
            // Deleting the settings file first shows that start-up writes it back even when the
            // start-up fails.
            sdk.context.getFileStreamPath("settings_v3.xml").delete();
            sdk.initBehindTheCheck();
            // No network is reported, so no server is matched and the start-up fails.
            assertTrue(SdkHarness.await(() -> sdk.result("init") != null, 10000));
            // A start-up with no network reports init with 993, still sets quickPing, and leaves
            // no network callback registered.
            assertEquals(993, new JSONObject(sdk.result("init")).getInt("result"));
            assertTrue(sdk.context.getFileStreamPath("settings_v3.xml").exists());
            assertTrue(AppConfig.quickPing);
            ConnectivityManager cm = (ConnectivityManager) sdk.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());

            sdk.results.clear();
            sdk.initBehindTheCheck();
            // The network is reported only after the callback is registered; reported earlier, no
            // callback would receive it and init would never arrive.
            assertTrue(SdkHarness.await(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty(), 3000));
            sdk.networkAvailable();
            assertTrue(sdk.results.toString(), SdkHarness.await(() -> sdk.result("init") != null, 10000));
            assertEquals(0, new JSONObject(sdk.result("init")).getInt("result"));
            assertEquals("http://check-b.example:8096", AppConfig.serverUrl);
            assertEquals(0, sdk.system.getStatus());
        } finally {
            sdk.server.stop();
        }
    }

    @Test
    public void uninitStopsEverythingAndAStartWorksAgain() throws Exception {
        SdkHarness sdk = new SdkHarness();
        SpeedSystem system = sdk.ready();
        // uninit removes the network callback and returns the status to -1, and a later ready()
        // reports server_match with result 0 again.
        system.uninit();
        ConnectivityManager cm = (ConnectivityManager) sdk.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertEquals(-1, system.getStatus());

        sdk.results.clear();
        sdk.ready();
        assertEquals(0, new JSONObject(sdk.result("server_match")).getInt("result"));
    }

    @Test
    public void cancelStopsTheRunningTask() throws Exception {
        SdkHarness sdk = new SdkHarness();
        SpeedSystem system = sdk.ready();
        // Fifty pings keep the task running long enough to cancel it after at least two qos
        // samples. The cancelled ping still sends a final result, with code 990.
        system.do_task("{\"testtype\":\"ping\",\"params\":\"127.0.0.1\",\"pkg_count\":50}", null);
        assertTrue(SdkHarness.await(() -> sdk.qos.size() > 1, 10000));
        system.cancel_task();
        assertTrue(SdkHarness.await(() -> sdk.result("ping") != null, 20000));
        assertEquals(990, new JSONObject(sdk.result("ping")).getInt("result"));
    }

    @Test
    public void locationAndRouteReachTheUploadedResults() throws Exception {
        SdkHarness sdk = new SdkHarness();
        SpeedSystem system = sdk.ready();
        // Latitude is left at Double.MIN_VALUE and is stored as empty text, while the longitude
        // that was set is stored as the text 118.78.
        SpeedLocation location = new SpeedLocation();
        location.setLongitude(118.78);
        location.setSoure(2);
        location.setProvince("江苏省");
        location.setCity("南京市");
        location.setAddrStr("中山路1号");
        system.setLocation(location);
        system.setRouteInfo("AA:BB:CC:DD:EE:FF", "SN123");

        ClientInfo stored = PreferenceStore.getLocation(sdk.context);
        assertEquals("118.78", stored.getLongitude());
        assertEquals("", stored.getLatitude());
        assertEquals(2, stored.getSource());
        assertEquals("江苏省", stored.getProvince());
        assertEquals("南京市", stored.getCity());

        system.do_task("{\"testtype\":\"ping\",\"params\":\"127.0.0.1\",\"pkg_count\":1}", null);
        File store = new File(sdk.dir, "store");
        // Each upload reaches the server as a zip file in the store folder, and the first file
        // found is read.
        assertTrue(SdkHarness.await(() -> store.list().length > 0, 20000));
        String csv = unzip(store.listFiles()[0]);
        // Within a row, province, city, address, longitude, an empty latitude and the source
        // appear in that order, and the row ends with the MAC address and the serial number
        // followed by CRLF.
        assertTrue(csv, csv.contains(";江苏省;南京市;中山路1号;118.78;;2;"));
        assertTrue(csv, csv.contains(";AA:BB:CC:DD:EE:FF;SN123\r\n"));
    }

    @Test
    public void theRegionBranchUploadsLongitudeThenLatitude() throws Exception {
        SdkHarness sdk = new SdkHarness();
        SpeedSystem system = sdk.ready();
        // With these region preferences set to the same coordinates as the location, the uploaded
        // row is expected to carry the longitude, then the latitude, then 12.
        PreferenceManager.getDefaultSharedPreferences(sdk.context).edit().putString("cun_cun", "320100")
                .putFloat("cun_longitude", 118.5f).putFloat("cun_latitude", 32.25f).commit();
        SpeedLocation location = new SpeedLocation();
        location.setLongitude(118.5);
        location.setLatitude(32.25);
        location.setSoure(2);
        system.setLocation(location);
        // logEnabled is static, so it is restored in finally even if an assertion fails.
        AppConfig.logEnabled = true;
        try {
            assertEquals(0, system.do_task("{\"testtype\":\"ping\",\"params\":\"127.0.0.1\",\"pkg_count\":1}", null));
            File store = new File(sdk.dir, "store");
            assertTrue(SdkHarness.await(() -> store.list().length > 0, 20000));
            String csv = unzip(store.listFiles()[0]);
            assertTrue(csv, csv.contains(";118.5;32.25;12;"));
        } finally {
            AppConfig.logEnabled = false;
        }
    }

    @Test
    public void uploadLogPostsTheLogAtMostEvery15Seconds() throws Exception {
        SdkHarness sdk = new SdkHarness(8096);
        try {
            // The settings file enables auto test before start-up begins.
            sdk.settings("<settings><autotest enabled='true'/></settings>");
            sdk.initBehindTheCheck();
            ConnectivityManager cm = (ConnectivityManager) sdk.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            assertTrue(SdkHarness.await(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty(), 3000));
            sdk.networkAvailable();
            assertTrue(SdkHarness.await(() -> sdk.result("init") != null, 10000));
            File store = new File(sdk.dir, "store");
            // Moving the shadow clock forward 16 seconds passes the 15-second interval, so the
            // first upload_log posts exactly one zip.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
            sdk.system.upload_log();
            assertTrue(SdkHarness.await(() -> store.list().length == 1, 10000));
            assertTrue(unzip(store.listFiles()[0]).length() > 0);
            // This second call falls inside the interval, so after a full second of waiting the
            // store still holds one file.
            sdk.system.upload_log();
            SdkHarness.await(() -> false, 1000);
            assertEquals(1, store.list().length);
        } finally {
            sdk.server.stop();
        }
    }

    /**
     * Joins every zip entry as UTF-8 text; each upload is read as one zip.
     */
    private static String unzip(File zip) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            StringBuilder text = new StringBuilder();
            while (in.getNextEntry() != null) {
                text.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            return text.toString();
        }
    }
}
