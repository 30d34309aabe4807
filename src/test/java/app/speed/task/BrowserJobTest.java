/*
 * Exercises the browser task end to end under Robolectric. Each test writes the settings XML
 * through SdkHarness, starts the SDK until it has matched a server, passes a JSON task to
 * SpeedSystem.do_task, and waits for the JSON result that the harness collects from report_result.
 * The shadow WebView never renders, so the first test drives the WebViewClient and WebChromeClient
 * callbacks by hand once the load request appears. Other tests cancel during a load or between
 * pages, load a page the local server lacks, and check PageResult scoring directly.
 */
package app.speed.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import app.pageload.PageLoadTester;
import app.pageload.PageResult;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserJobTest {

    /**
     * Two entries: 'page' points at a file the tests write, and 'gone' at one that is never
     * written. The harness replaces PORT with the local server's port.
     */
    private static final String SETTINGS = "<settings>"
            + "<browser name='page' catg='portal' url='http://127.0.0.1:PORT/files/index.html'/>"
            + "<browser name='gone' catg='portal' url='http://127.0.0.1:PORT/files/gone.html'/>"
            + "</settings>";

    @Test
    public void browserLoadsThePageAndRatesIt() throws Exception {
        SdkHarness sdk = new SdkHarness();
        Files.write(new File(sdk.dir, "files/index.html").toPath(),
                "<html><title>t</title></html>".getBytes(StandardCharsets.UTF_8));
        sdk.settings(SETTINGS);
        SpeedSystem system = sdk.ready();
        PageLoadTester view = tester(system);
        String url = sdk.base() + "/files/index.html";
        // A return of 0 means do_task accepted the task; the result arrives later through the
        // listener.
        assertEquals(0, system.do_task("{\"testtype\":\"browser\",\"params\":\"page\"}", null));
        // Waits until the task has asked the WebView for the url, so the callbacks below land on a
        // live load.
        assertTrue(SdkHarness.await(() -> url.equals(shadowOf(view).getLastLoadedUrl()), 10000));

        // The renderer's part: Robolectric's WebView fires no callback by itself.
        WebViewClient client = shadowOf(view).getWebViewClient();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        // The calls follow the order of a real load: start, partial progress, title, resources,
        // full progress, finish.
        client.onPageStarted(view, url, null);
        chrome.onProgressChanged(view, 40);
        // Lets time pass between the start and the title, so the measured delays come out above
        // zero.
        Thread.sleep(50);
        chrome.onReceivedTitle(view, "t");
        for (int i = 0; i < 5; i++) {
            client.onLoadResource(view, url + "?r=" + i);
        }
        chrome.onProgressChanged(view, 100);
        client.onPageFinished(view, url);

        // On failure, the message prints every result received so far.
        assertTrue(sdk.results.toString(), SdkHarness.await(() -> sdk.result("browser") != null, 15000));
        JSONObject result = new JSONObject(sdk.result("browser"));
        assertEquals(0, result.getInt("result"));
        assertEquals("page", result.getString("site_name"));
        assertTrue(result.getLong("firstscreen_delay") > 0);
        assertTrue(result.getLong("pagetotal_delay") >= result.getLong("firstscreen_delay"));
        // The rating is reported as a string. A fast local load is expected to rate 3, as the 50
        // ms case in the scoring test below does.
        assertEquals("3", result.getString("rating"));
        // The 40 percent progress step must show up among the qos reports.
        assertTrue(sdk.qos.toString(), sdk.qos.toString().contains("\"cur_progress\":40"));
    }

    @Test
    public void cancelWhileThePageLoadsEndsTheTask() throws Exception {
        SdkHarness sdk = new SdkHarness();
        Files.write(new File(sdk.dir, "files/index.html").toPath(), "<html></html>".getBytes(StandardCharsets.UTF_8));
        sdk.settings(SETTINGS);
        SpeedSystem system = sdk.ready();
        PageLoadTester view = tester(system);
        system.do_task("{\"testtype\":\"browser\",\"params\":\"page\"}", null);
        assertTrue(SdkHarness.await(() -> shadowOf(view).getLastLoadedUrl() != null, 10000));
        // The cancel arrives while the page is still loading, with no callbacks fired.
        system.cancel_task();
        assertTrue(SdkHarness.await(() -> sdk.result("browser") != null, 15000));
        // Any nonzero result code passes, and the rating falls to 0, as it does for a failed
        // status in the scoring test.
        assertTrue(new JSONObject(sdk.result("browser")).getInt("result") != 0);
        assertEquals("0", new JSONObject(sdk.result("browser")).getString("rating"));
    }

    @Test
    public void cancelBetweenPagesEndsTheRun() throws Exception {
        SdkHarness sdk = new SdkHarness();
        sdk.settings(SETTINGS);
        SpeedSystem system = sdk.ready();
        // Both pages are missing, so each ends at once; the run pauses a second between them.
        system.do_task("{\"testtype\":\"browser\",\"params\":\"\"}", null);
        assertTrue(SdkHarness.await(() -> sdk.result("browser") != null, 15000));
        system.cancel_task();
        assertTrue(SdkHarness.await(() -> system.getStatus() == 0, 5000));
        // This condition never holds, so the call only runs the looper for 1.5 s, longer than the
        // pause. A second page would have reported by then.
        SdkHarness.await(() -> false, 1500);
        assertEquals(sdk.results.toString(), 1, sdk.results.stream().filter(r -> r.contains("\"browser\"")).count());
    }

    @Test
    public void aMissingPageIsRatedZero() throws Exception {
        SdkHarness sdk = new SdkHarness();
        sdk.settings(SETTINGS);
        SpeedSystem system = sdk.ready();
        system.do_task("{\"testtype\":\"browser\",\"params\":\"gone\"}", null);
        assertTrue(SdkHarness.await(() -> sdk.result("browser") != null, 15000));
        assertEquals("0", new JSONObject(sdk.result("browser")).getString("rating"));
    }

    @Test
    public void scoresFollowTheFirstScreenDelay() {
        PageResult result = new PageResult();
        // Worked cases: 50 ms and 1200 ms score 3, 2000 ms scores 2, and 30001 ms scores 1.
        long[] delays = {50, 1200, 2000, 30001};
        int[] scores = {3, 3, 2, 1};
        for (int i = 0; i < delays.length; i++) {
            result.setFirstScreenDelay(delays[i]);
            assertEquals(delays[i] + " ms", scores[i], result.getScore());
        }
        // A nonzero status, or a drop reason with status 0, forces a score of 0 whatever the
        // delay.
        result.setStatus(999);
        assertEquals(0, result.getScore());
        result.setStatus(0);
        result.setDropReason(-9004);
        assertEquals(0, result.getScore());
    }

    /**
     * Reads the private testRunner field of SpeedSystem and returns its browserTest, which is the
     * WebView whose shadow the tests drive. Renaming that field makes getDeclaredField throw.
     */
    private static PageLoadTester tester(SpeedSystem system) throws Exception {
        Field runner = SpeedSystem.class.getDeclaredField("testRunner");
        runner.setAccessible(true);
        return ((SpeedTaskExecutor) runner.get(system)).browserTest;
    }
}
