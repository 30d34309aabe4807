/*
 * Tests the file download and game tasks through SdkHarness and SpeedSystem, reading each JSON
 * result that the listener collects. It also calls the download code directly to check redirect
 * and missing-file error codes and the mapping from average speed to level. Settings are written
 * first, the SDK is made ready, and then do_task starts each job.
 */
package app.speed.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.speed.download.DownloadResult;
import app.speed.download.DownloadTarget;
import app.speed.download.DownloadTask;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FiledownGameJobsTest {

    /**
     * 'file' points at a file the first test writes. 'game' lists two local names as servers.
     * 'nowhere' lists only a host under the reserved .invalid domain, which never resolves.
     */
    private static final String SETTINGS = "<settings>"
            + "<filedown name='file' url='http://127.0.0.1:PORT/files/file.bin'/>"
            + "<game name='game' url='http://127.0.0.1:PORT/' servers='127.0.0.1,localhost'/>"
            + "<game name='nowhere' servers='no-such-host.invalid'/>"
            + "</settings>";

    @Test
    public void filedownMeasuresTheDownload() throws Exception {
        SdkHarness sdk = new SdkHarness();
        // Writes 8 MiB of zeros, enough data for a measurable average speed.
        Files.write(new File(sdk.dir, "files/file.bin").toPath(), new byte[8 * 1024 * 1024]);
        sdk.settings(SETTINGS);
        SpeedSystem system = sdk.ready();
        assertEquals(0, system.do_task("{\"testtype\":\"filedown\",\"params\":\"file\"}", null));
        assertTrue(sdk.results.toString(), SdkHarness.await(() -> sdk.result("filedown") != null, 20000));
        JSONObject result = new JSONObject(sdk.result("filedown"));
        assertEquals(0, result.getInt("result"));
        assertEquals("file", result.getString("file_name"));
        assertTrue(result.getDouble("avg_speed") > 0);
        assertTrue(result.getInt("rating") > 0);
    }

    @Test
    public void gamePicksAServerAndPingsIt() throws Exception {
        SdkHarness sdk = new SdkHarness();
        sdk.settings(SETTINGS);
        SpeedSystem system = sdk.ready();
        assertEquals(0, system.do_task("{\"testtype\":\"game\",\"params\":\"game\"}", null));
        // The game task gets 40 s, more time than any other wait here.
        assertTrue(sdk.results.toString(), SdkHarness.await(() -> sdk.result("game") != null, 40000));
        JSONObject result = new JSONObject(sdk.result("game"));
        assertEquals(0, result.getInt("result"));
        assertTrue(result.getDouble("rtt_avg") > 0);
        assertEquals(0.0, result.getDouble("pkg_loss"), 0.0);
        assertEquals(3, result.getInt("rating"));
        // The last qos report must carry progress 100.
        assertTrue(sdk.qos.toString(), sdk.qos.get(sdk.qos.size() - 1).contains("\"cur_progress\":100"));

        // Clearing the results makes result("game") find only the second run. Waiting for status 0
        // makes sure the first task has ended before do_task is called again.
        sdk.results.clear();
        assertTrue(SdkHarness.await(() -> system.getStatus() == 0, 10000));
        assertEquals(0, system.do_task("{\"testtype\":\"game\",\"params\":\"nowhere\"}", null));
        assertTrue(SdkHarness.await(() -> sdk.result("game") != null, 20000));
        // An unresolvable server gives result code 999 and rating 0.
        assertEquals(999, new JSONObject(sdk.result("game")).getInt("result"));
        assertEquals(0, new JSONObject(sdk.result("game")).getInt("rating"));
    }

    @Test
    public void anEntryNotInTheSettingsRunsNothing() throws Exception {
        SdkHarness sdk = new SdkHarness();
        sdk.settings(SETTINGS);
        SpeedSystem system = sdk.ready();
        // do_task still returns 0 for a name not in the settings, but nothing runs. No result
        // appears within a second and the status stays 0.
        assertEquals(0, system.do_task("{\"testtype\":\"filedown\",\"params\":\"unknown\"}", null));
        SdkHarness.await(() -> false, 1000);
        assertEquals(null, sdk.result("filedown"));
        assertEquals(0, system.getStatus());
    }

    @Test
    public void ratingsAndRedirectsFollowTheirRules() throws Exception {
        SdkHarness sdk = new SdkHarness();
        // Calls start only, with no network report, because the downloads below call DownloadTask
        // directly rather than through do_task.
        sdk.start();
        try (ServerSocket redirect = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // A one-shot server: it reads the request once, answers 302 to a path the local server
            // lacks, and closes.
            Thread answer = new Thread(() -> {
                try (Socket s = redirect.accept()) {
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write(("HTTP/1.1 302 Found\r\nLocation: " + sdk.base() + "/files/missing.bin\r\n"
                            + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            });
            answer.start();
            // A redirect that leads to a missing file gives -9009. The same missing file asked for
            // directly gives -9004, as the next assertion checks.
            assertEquals(-9009, download("http://127.0.0.1:" + redirect.getLocalPort() + "/file.bin").getErrorCode());
        }
        assertEquals(-9004, download(sdk.base() + "/files/missing.bin").getErrorCode());

        DownloadResult speed = new DownloadResult();
        // Speeds 0, 5, 20 and 40 map to levels 0, 1, 2 and 3 in turn.
        float[] speeds = {0, 5, 20, 40};
        for (int level = 0; level < speeds.length; level++) {
            speed.setAvgSpeed(speeds[level]);
            assertEquals(level, speed.getSpeedLevel());
        }
    }

    /**
     * Builds a named target and runs the download on the calling thread through doWork, returning
     * its result.
     */
    private static DownloadResult download(String url) {
        DownloadTarget target = new DownloadTarget();
        target.setName("f");
        target.setUrl(url);
        return new DownloadTask(target).doWork(target);
    }
}
