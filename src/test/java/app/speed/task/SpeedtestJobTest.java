/*
 * Runs one speed test end to end through the harness. The SDK is started and told a network is up,
 * and the task is issued only once a server_match result has appeared. The final report must show
 * success, positive speeds both ways and no packet loss.
 */
package app.speed.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedtestJobTest {

    @Test
    public void speedtestFromDoTaskToTheFinalReport() throws Exception {
        SdkHarness sdk = new SdkHarness();
        SpeedSystem system = sdk.start();
        sdk.networkAvailable();
        // The reports received so far are the failure message, so a timeout shows every result
        // that did arrive.
        assertTrue(sdk.results.toString(), SdkHarness.await(() -> sdk.result("server_match") != null, 15000));
        assertEquals(0, system.do_task("{\"testtype\":\"speedtest\",\"params\":\"\",\"length\":5}", null));
        assertTrue(sdk.results.toString(), SdkHarness.await(() -> sdk.result("speedtest") != null, 60000));
        JSONObject report = new JSONObject(sdk.result("speedtest"));
        assertEquals(0, report.getInt("result"));
        assertTrue(report.getDouble("down_speed") > 0);
        assertTrue(report.getDouble("up_speed") > 0);
        // pkg_loss is compared as a double with a tolerance of 0.001, so any value further than
        // that from zero fails.
        assertEquals(0.0, report.getDouble("pkg_loss"), 0.001);
    }
}
