package app.speed.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import app.ping.ParseConfig;
import app.ping.PingUtil;
import app.ping.task.PingConfig;
import app.ping.task.PingResult;
import app.ping.task.PingTask;
import app.task.TaskListener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Section;

@RunWith(RobolectricTestRunner.class)
public class PingDnsJobsTest {

    @Test
    public void pingReportsEachReplyAndTheSummary() throws Exception {
        SdkHarness sdk = new SdkHarness();
        SpeedSystem system = sdk.ready();
        // A device locale with decimal commas still gets valid JSON.
        Locale locale = Locale.getDefault();
        // The default locale is global to the process, so it is restored in finally before the
        // assertions run.
        Locale.setDefault(Locale.GERMANY);
        JSONObject result;
        try {
            assertEquals(0, system.do_task("{\"testtype\":\"ping\",\"params\":\"127.0.0.1\",\"pkg_count\":3}", null));
            assertTrue(sdk.results.toString(), SdkHarness.await(() -> sdk.result("ping") != null, 20000));
            result = new JSONObject(sdk.result("ping"));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(0, result.getInt("result"));
        assertEquals("127.0.0.1", result.getString("target"));
        // Over loopback, 3 sent must come back as 3 received with zero loss.
        assertEquals(3, result.getInt("sendpkg_count"));
        assertEquals(3, result.getInt("recvpkg_count"));
        assertEquals(0.0, result.getDouble("pkg_loss"), 0.0);
        assertTrue(result.getDouble("rtt_avg") > 0);
        // Expects at least four qos reports, and the third already carries a received count of 3.
        assertTrue(sdk.qos.toString(), sdk.qos.size() >= 4);
        assertTrue(sdk.qos.get(2).contains("\"recvpkg_count\":3"));
    }

    @Test
    public void pingOfAnUnknownNameFails() throws Exception {
        SdkHarness sdk = new SdkHarness();
        SpeedSystem system = sdk.ready();
        system.do_task("{\"testtype\":\"ping\",\"params\":\"no-such-host.invalid\",\"pkg_count\":1}", null);
        assertTrue(SdkHarness.await(() -> sdk.result("ping") != null, 20000));
        // A name that never resolves gives result code 999.
        assertEquals(999, new JSONObject(sdk.result("ping")).getInt("result"));
    }

    @Test
    public void aTaskThatThrowsStillEndsWithAFailure() {
        // A config without a host makes doWork throw.
        PingConfig config = new PingConfig();
        config.setHost(null);
        PingTask task = new PingTask(RuntimeEnvironment.getApplication(), config, false, false);
        List<PingResult> ended = new ArrayList<>();
        task.setListener(new TaskListener<PingConfig, PingResult.PingLine, PingResult>() {
            public void onStart(PingConfig param) {
            }

            public void onProgress(PingResult.PingLine progress) {
            }

            public void onEnd(PingResult result) {
                ended.add(result);
            }
        });
        // call runs on this thread. idle then runs the main looper's pending work before the end
        // count is checked.
        task.call();
        SdkHarness.idle();
        assertEquals(1, ended.size());
        // The task ends exactly once, with status 999.
        assertEquals(999, ended.get(0).getStatus());
    }

    @Test
    public void aPingStartedRightAfterAStopKeepsItsOwnResult() throws Exception {
        // fastMode is static, so it is saved here and restored in finally.
        boolean fast = ParseConfig.fastMode;
        ParseConfig.fastMode = false;
        try {
            PingUtil pinger = new PingUtil();
            // The first run asks for 3 packets and is stopped after 300 ms.
            pinger.startPing(56, 3, 1, "127.0.0.1", -1, false);
            Thread.sleep(300);
            pinger.stopPing();
            // The stopped run, were it still reading, would end first and write its own summary.
            pinger.startPing(56, 4, 1, "127.0.0.1", -1, true);
            // The second run asks for 4 and must report 4 transmitted, not numbers from the
            // stopped run.
            assertEquals(4, pinger.getResult().transmitted);
        } finally {
            ParseConfig.fastMode = fast;
        }
    }

    @Test
    public void pingOutputIsParsed() {
        PingResult result = new PingResult();
        // Output in the form of the Linux ping command, with reply icmp_seq 2 absent.
        String[] lines = {
                "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.100 ms",
                "64 bytes from 127.0.0.1: icmp_seq=3 ttl=64 time=0.300 ms",
                "--- 127.0.0.1 ping statistics ---",
                "3 packets transmitted, 2 received, 33.3333% packet loss, time 2003ms",
                "rtt min/avg/max/mdev = 0.100/0.200/0.300/0.100 ms"};
        for (String text : lines) {
            PingResult.PingLine line = new PingResult.PingLine();
            line.setText(text);
            result.addLine(line);
        }
        assertEquals(3, result.getSentCount());
        assertEquals(2, result.getReceivedCount());
        // A loss of 33.3333% is read as 33, and the average delay comes out as 0.2 ms.
        assertEquals(33, result.getLossRate());
        assertEquals(0.2, result.getAvgDelay(), 0.0001);
    }

    @Test
    public void dnsResolvesAtTheNetworksServer() throws Exception {
        // Bound before the SDK starts, so the first query has somewhere to go.
        DatagramSocket socket = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"));
        Thread responder = new Thread(() -> answer(socket));
        // A daemon thread, so a responder still blocked in receive does not keep the JVM alive.
        responder.setDaemon(true);
        responder.start();
        try {
            SdkHarness sdk = new SdkHarness();
            ConnectivityManager cm = (ConnectivityManager) sdk.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties properties = new LinkProperties();
            properties.setDnsServers(Collections.singletonList(InetAddress.getByName("127.0.0.1")));
            shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), properties);
            SpeedSystem system = sdk.ready();

            system.do_task("{\"testtype\":\"dns\",\"params\":\"site.test\"}", null);
            assertTrue(SdkHarness.await(() -> sdk.result("dns") != null, 10000));
            JSONObject found = new JSONObject(sdk.result("dns"));
            assertEquals(0, found.getInt("result"));
            // The address comes from the A record the responder adds for site.test.
            assertEquals("127.0.0.9", found.getString("ip"));

            sdk.results.clear();
            // Waits for idle status before starting the second DNS task.
            SdkHarness.await(() -> system.getStatus() == 0, 5000);
            system.do_task("{\"testtype\":\"dns\",\"params\":\"missing.test\"}", null);
            assertTrue(SdkHarness.await(() -> sdk.result("dns") != null, 10000));
            // The NXDOMAIN reply for an unknown name is expected to give result 201.
            assertEquals(201, new JSONObject(sdk.result("dns")).getInt("result"));
        } finally {
            // Closing the socket makes receive throw, which ends the responder loop.
            socket.close();
        }
    }

    /** A DNS server that knows site.test only. */
    private static void answer(DatagramSocket socket) {
        // 512 bytes is the classic limit for a DNS message over UDP. The buffer is reused on each
        // pass, and copyOf trims it to the packet's length before parsing.
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                Message query = new Message(java.util.Arrays.copyOf(buf, packet.getLength()));
                // The reply reuses the query's ID so the client can match them, sets QR to mark a
                // response, and echoes the question.
                Message reply = new Message(query.getHeader().getID());
                reply.getHeader().setFlag(Flags.QR);
                reply.addRecord(query.getQuestion(), Section.QUESTION);
                Name name = query.getQuestion().getName();
                if (name.equals(Name.fromString("site.test."))) {
                    // Class 1 is IN. The record has a TTL of 60 seconds and points the name at
                    // 127.0.0.9.
                    reply.addRecord(new ARecord(name, 1, 60, InetAddress.getByName("127.0.0.9")), Section.ANSWER);
                } else {
                    reply.getHeader().setRcode(Rcode.NXDOMAIN);
                }
                byte[] out = reply.toWire();
                socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
            } catch (Exception e) {
                // Any error, including the one caused by close, ends the loop.
                return;
            }
        }
    }
}
