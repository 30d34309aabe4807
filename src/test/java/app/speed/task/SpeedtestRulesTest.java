/*
 * Checks rules of the SDK's task handling against the harness and small loopback sockets: what a
 * network change reports, how failures become result codes, how a cancel during matching stops the
 * speed test, which codes dovalid replies give, and how speed-test options are clamped. Several
 * tests reach private members by reflection (monitor, testRunner, speedConfig, validate), so
 * renaming any of them breaks these tests only at run time. Most checks poll with SdkHarness.await
 * under a timeout rather than waiting on a signal.
 */
package app.speed.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.device.info.PreferenceStore;
import app.monitor.NetworkMonitor;
import app.net.conn.SpeedConfig;
import app.net.conn.SpeedTestTask;
import app.net.conn.TransferTask;
import app.server.ClientNetInfo;
import app.server.ServerMatchTask;
import app.speedtest.model.AppConfig;
import app.speedtest.model.SpeedServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedtestRulesTest {

    @Test
    public void networkChangeReportsTheOuterIpAndMatchesAgain() throws Exception {
        SdkHarness sdk = new SdkHarness();
        sdk.start();
        sdk.networkAvailable();
        assertTrue(sdk.results.toString(), SdkHarness.await(() -> sdk.result("server_match") != null, 15000));
        // This assumes network_change has already been reported once server_match has, since it is
        // read without a wait of its own.
        JSONObject change = new JSONObject(sdk.result("network_change"));
        assertEquals("203.0.113.7", change.getString("outer_ip"));
        assertEquals("电信", change.getString("outer_oper"));
        assertEquals("江苏省", change.getString("province"));
        assertEquals(0, new JSONObject(sdk.result("server_match")).getInt("result"));
        // The saved server list is matched as raw JSON text, so a space after the colon or a
        // differently quoted value would fail the check.
        assertTrue(PreferenceStore.getServerList(sdk.context).contains("\"hostip\":\"127.0.0.1\""));
    }

    @Test
    public void aNetworkChangeDuringAPingIsReportedWhenThePingEnds() throws Exception {
        SdkHarness sdk = new SdkHarness();
        SpeedSystem system = sdk.ready();
        // Clearing results makes the later network_change and server_match checks see only reports
        // made after the ping starts.
        sdk.results.clear();
        system.do_task("{\"testtype\":\"ping\",\"params\":\"127.0.0.1\",\"pkg_count\":50}", null);
        // More than one qos report shows the ping is under way before the change is injected.
        assertTrue(SdkHarness.await(() -> sdk.qos.size() > 1, 10000));
        Field field = SpeedSystem.class.getDeclaredField("monitor");
        field.setAccessible(true);
        NetworkMonitor monitor = (NetworkMonitor) field.get(system);
        // What the network monitor hears once a new network's address is looked up.
        monitor.update(monitor.getInfoManager(), 1);
        // The ping result is awaited first, and the network_change and server_match checks come
        // after it, so a change that was dropped rather than held until the ping ended fails here.
        assertTrue(SdkHarness.await(() -> sdk.result("ping") != null, 20000));
        assertTrue(sdk.results.toString(), SdkHarness.await(() -> sdk.result("server_match") != null, 15000));
        assertEquals("江苏省", new JSONObject(sdk.result("network_change")).getString("province"));
    }

    @Test
    public void aFailedMatchIsReportedWithItsCode() throws Exception {
        SdkHarness sdk = new SdkHarness();
        SpeedSystem system = sdk.start();
        // Pointing the match URL at a missing page under the harness's base address is expected to
        // give status 122 from a direct doWork call.
        AppConfig.mobileMatchUrl = sdk.base() + "/no-such-page";
        assertEquals(122, new ServerMatchTask(new ClientNetInfo()).doWork(new ClientNetInfo()).getStatus());

        // Binding port 0 picks a free port, and closing the socket at once leaves a port where
        // nothing listens, so the match below cannot connect; that case is expected to give 121,
        // distinct from the 122 above.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        AppConfig.mobileMatchUrl = "http://127.0.0.1:" + closed + "/dataServer/mobilematch_many.php";
        // After a failed IP lookup the precheck refuses the ping; the match that follows needs none.
        PreferenceStore.saveOperatorId(sdk.context, -2);
        // 110 is the precheck refusal. The 0 for the speed test only means it was accepted; its
        // failure shows later as 139 in its own report, after server_match reports 121.
        assertEquals(110, system.do_task("{\"testtype\":\"ping\",\"params\":\"127.0.0.1\"}", null));
        assertEquals(0, system.do_task("{\"testtype\":\"speedtest\",\"params\":\"\"}", null));
        assertTrue(sdk.results.toString(), SdkHarness.await(() -> sdk.result("speedtest") != null, 15000));
        assertEquals(121, new JSONObject(sdk.result("server_match")).getInt("result"));
        assertEquals(139, new JSONObject(sdk.result("speedtest")).getInt("result"));
    }

    @Test
    public void cancelDuringTheMatchKeepsTheSpeedTestFromStarting() throws Exception {
        SdkHarness sdk = new SdkHarness();
        SpeedSystem system = sdk.start();
        system.do_task("{\"testtype\":\"speedtest\",\"params\":\"\"}", null);
        // The match reports on the main looper, which runs only when the test idles it.
        long end = System.currentTimeMillis() + 5000;
        // This busy-waits up to 5 seconds for getStatus() to reach 1. If it never does, the loop
        // simply ends and the cancel still runs.
        while (system.getStatus() != 1 && System.currentTimeMillis() < end) {
            Thread.onSpinWait();
        }
        system.cancel_task();
        assertTrue(SdkHarness.await(() -> sdk.result("server_match") != null, 10000));
        // A speed test that started would report its ping within a few seconds.
        assertFalse(sdk.qos.toString(), SdkHarness.await(() -> !sdk.qos.isEmpty(), 6000));
        // A null speedtest result after the waits above means none was reported.
        assertEquals(null, sdk.result("speedtest"));
    }

    @Test
    public void dovalidRepliesGiveTheirCodes() throws Exception {
        // Each case pairs a dovalid reply body with the code validate(true) must return: an empty
        // body gives 131, "0|no" gives 132, "2|busy" gives 133, "-1|bad" gives 134, and "1|KEY"
        // gives 0.
        String[][] cases = {{"", "131"}, {"0|no", "132"}, {"2|busy", "133"}, {"-1|bad", "134"}, {"1|KEY", "0"}};
        for (String[] c : cases) {
            String[] request = new String[1];
            // A fresh server on a free loopback port serves each case. The answer thread accepts
            // exactly one connection, keeps only the request line and replies with the case's
            // body.
            try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
                Thread answer = new Thread(() -> {
                    try (Socket s = server.accept()) {
                        byte[] in = new byte[4096];
                        // read is called once, so the request line must arrive within the first
                        // 4096 bytes. If read returns -1, the String constructor throws, the
                        // exception is swallowed and request[0] stays null.
                        request[0] = new String(in, 0, s.getInputStream().read(in), StandardCharsets.UTF_8).split("\r\n")[0];
                        OutputStream out = s.getOutputStream();
                        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + c[0].length() + "\r\nConnection: close\r\n\r\n" + c[0])
                                .getBytes(StandardCharsets.UTF_8));
                    } catch (Exception ignored) {
                    }
                });
                answer.start();
                // The application context is set directly because no harness starts the SDK in
                // this test.
                PreferenceStore.appContext = org.robolectric.RuntimeEnvironment.getApplication();
                SpeedServer speedServer = new SpeedServer();
                speedServer.ip = "127.0.0.1";
                speedServer.port = String.valueOf(server.getLocalPort());
                SpeedConfig config = new SpeedConfig();
                config.setServer(speedServer);
                config.setLabel("my phone");
                config.setUserAgent("agent 1.0/x");
                SpeedTestTask task = new SpeedTestTask(config, null, null, null);
                Method validate = SpeedTestTask.class.getDeclaredMethod("validate", boolean.class);
                validate.setAccessible(true);
                // validate is private; its boxed int result is compared with the expected code,
                // and the reply body serves as the failure message.
                assertEquals(c[0], Integer.parseInt(c[1]), validate.invoke(task, true));
                // The join comes before request[0] is read, so the answer thread has finished
                // writing it.
                answer.join();
                // The label and the agent reach the server whole, in one request target.
                assertEquals(request[0], 3, request[0].split(" ").length);
                // Spaces arrive as + and the slash as %2F, and both values sit between &
                // separators, so neither is the first or last parameter.
                assertTrue(request[0], request[0].contains("&imei=my+phone&") && request[0].contains("&app=agent+1.0%2Fx&"));
            }
        }
    }

    @Test
    public void aTransferThatThrowsFailsTheReportAndACancelNeedsNoTransfers() {
        PreferenceStore.appContext = org.robolectric.RuntimeEnvironment.getApplication();
        SpeedServer server = new SpeedServer();
        server.type = 1;
        SpeedConfig config = new SpeedConfig();
        config.setServer(server);
        // The download's own config names no server, so starting it throws.
        TransferTask download = new TransferTask(new SpeedConfig(), true);
        // A transfer that throws is expected to turn the whole report into 999.
        assertEquals(999, new SpeedTestTask(config, null, download, null).doWork(config).getStatus());

        SpeedTestTask cancelled = new SpeedTestTask(config, null, null, null);
        // With all three tasks null, doWork must return the code given to cancel without touching
        // them.
        cancelled.cancel(990);
        assertEquals(990, cancelled.doWork(config).getStatus());
    }

    @Test
    public void speedtestOptionsAreClamped() throws Exception {
        SdkHarness sdk = new SdkHarness();
        SpeedSystem system = sdk.start();
        // With interval 30, length 60 and preqos 1, the expected result is a 100 ms interval, 13
        // seconds of samples at that interval (13 * 1000 / 100 = 130) and a 1 second warmup.
        system.do_task("{\"testtype\":\"speedtest\",\"params\":\"\",\"interval\":30,\"length\":60,\"preqos\":1}", null);
        SpeedConfig config = speedConfig(system);
        assertEquals(100, config.getSampleIntervalMs());
        assertEquals(13 * 1000 / 100, config.getSampleCount());
        assertEquals(1, config.getWarmupSeconds());
        // Cancelling stops the speed test this check started, since only its config was of
        // interest.
        system.cancel_task();
    }

    /**
     * Reads the SpeedConfig held by SpeedSystem.testRunner through SpeedTaskExecutor.speedConfig.
     * It assumes testRunner is a SpeedTaskExecutor and is already set right after do_task returns.
     */
    private static SpeedConfig speedConfig(SpeedSystem system) throws Exception {
        Field runner = SpeedSystem.class.getDeclaredField("testRunner");
        runner.setAccessible(true);
        Field config = SpeedTaskExecutor.class.getDeclaredField("speedConfig");
        config.setAccessible(true);
        return (SpeedConfig) config.get(runner.get(system));
    }
}
