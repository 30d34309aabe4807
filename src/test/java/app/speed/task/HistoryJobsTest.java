/*
 * Covers what surrounds a task rather than the task itself. The tests store results in the
 * history, list and delete rows, trim to 300 rows, read the settings as JSON, upload results as
 * zip files into the local server's store directory, and check that numbers keep a decimal point
 * in any locale. The private HistoryCollector and TestResultHandler are reached by reflection on
 * SpeedSystem fields. The last test runs a DNS task on a TaskExecutor with no result handler and
 * checks that it still reports an end and frees its thread.
 */
package app.speed.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.collect.history.HistoryCollector;
import app.collect.history.HistoryRecord;
import app.dns.DnsRequest;
import app.dns.DnsResult;
import app.monitor.net.NetInfo;
import app.settings.SettingsHelper;
import app.settings.TaskExecutor;
import app.settings.TestResultHandler;
import app.speed.download.DownloadResult;
import app.speedtest.model.AppConfig;
import app.task.TaskListener;
import app.task.TaskProgress;
import app.task.TaskTypeNames;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    @Test
    public void aFinishedTaskIsStoredListedAndUploaded() throws Exception {
        SdkHarness sdk = new SdkHarness();
        SpeedSystem system = sdk.start();
        assertEquals(0, system.getStatus());
        sdk.networkAvailable();
        // Reporting the network starts the IP lookup and server match. The wait also requires the
        // SDK to be idle again.
        assertTrue(SdkHarness.await(() -> sdk.result("server_match") != null && system.getStatus() == 0, 15000));
        JSONArray servers = new JSONArray(system.getServerList());
        assertEquals("stand-in", servers.getJSONObject(0).getString("name"));

        // A pkg_count of 1 keeps the ping short.
        assertEquals(0, system.do_task("{\"testtype\":\"ping\",\"params\":\"127.0.0.1\",\"pkg_count\":1}", null));
        // This first wait accepts either the running state or a result that has already arrived.
        assertTrue(SdkHarness.await(() -> system.getStatus() == 1 || sdk.result("ping") != null, 5000));
        assertTrue(sdk.results.toString(), SdkHarness.await(() -> sdk.result("ping") != null, 20000));
        // The history row is written after the result is reported, so it needs its own wait.
        assertTrue(SdkHarness.await(() -> system.get_history().contains("\"ping\""), 10000));
        JSONObject row = new JSONArray(system.get_history()).getJSONObject(0);
        assertEquals("ping", row.getString("test_type"));
        assertEquals("127.0.0.1", row.getJSONObject("kpis").getString("target"));
        assertEquals(0, system.getStatus());

        File store = new File(sdk.dir, "store");
        assertTrue(SdkHarness.await(() -> store.list().length > 0, 10000));
        // The uploaded zip lands in the store directory, and its name ends with a version and the
        // test type.
        assertTrue(store.list()[0].endsWith("_ver_10_ping.zip"));

        // Deleting the only row by its type and id leaves the history empty.
        system.clear_specific_history("{\"testtype\":\"ping\",\"testid\":\"" + row.getString("id") + "\"}");
        assertEquals("[]", system.get_history());
    }

    @Test
    public void settingsAreValidJsonWhateverSectionsAreEmpty() throws Exception {
        SdkHarness sdk = new SdkHarness();
        // Only the browser and video sections are given. Browser entries come out as objects
        // carrying catg, video entries as bare names, and the game key is absent.
        sdk.settings("<settings><browser name='p' catg='c' url='u'/><video name='v' url='u'/></settings>");
        SpeedSystem system = sdk.start();
        JSONObject settings = new JSONObject(system.getSettings());
        assertEquals("c", settings.getJSONArray("browser").getJSONObject(0).getString("catg"));
        assertEquals("v", settings.getJSONArray("video").getString(0));
        assertTrue(!settings.has("game"));
    }

    @Test
    public void historyKeepsNamesDeletesByTypeAndTrimsTo300() throws Exception {
        SdkHarness sdk = new SdkHarness();
        SpeedSystem system = sdk.start();
        Field field = SpeedSystem.class.getDeclaredField("collectionBuffer");
        field.setAccessible(true);
        HistoryCollector history = (HistoryCollector) field.get(system);
        // Adds 305 rows one second apart, each waited on through get(). Only 300 are kept.
        for (int i = 0; i < 305; i++) {
            DownloadResult result = new DownloadResult();
            result.setTime(1700000000000L + i * 1000L);
            history.submitRecord(result, new NetInfo(), null).get();
        }
        assertEquals(300, new JSONArray(system.get_history()).length());
        // A DownloadResult row is listed with test type filedown.
        assertEquals("filedown", new JSONArray(system.get_history()).getJSONObject(0).getString("test_type"));
        assertEquals("带宽测速", TaskTypeNames.getLabelByName("speedtest"));
        // Looking up the label of speedtest and then the name of that label gives speedtest back.
        assertEquals("speedtest", TaskTypeNames.getNameByLabel(TaskTypeNames.getLabelByName("speedtest")));

        // An empty type, text that is not JSON, and a type with no rows each leave all 300 rows. A
        // type that has rows, given with an empty id, removes all of them.
        system.clear_specific_history("{\"testtype\":\"\",\"testid\":\"\"}");
        system.clear_specific_history("not json");
        system.clear_specific_history("{\"testtype\":\"speedtest\",\"testid\":\"\"}");
        assertEquals(300, new JSONArray(system.get_history()).length());
        system.clear_specific_history("{\"testtype\":\"filedown\",\"testid\":\"\"}");
        assertEquals("[]", system.get_history());

        // clear_history removes the fresh row as well.
        history.submitRecord(new DownloadResult(), new NetInfo(), null).get();
        system.clear_history();
        assertEquals("[]", system.get_history());
    }

    @Test
    public void theCacheAnswersRightAfterOpenAndWritesQueuedRowsBeforeClosing() throws Exception {
        // Uses its own collector, separate from any SpeedSystem.
        HistoryCollector history = new HistoryCollector(RuntimeEnvironment.getApplication());
        history.open();
        // A query made right after open must already return a non-null answer.
        assertNotNull(history.queryRecords());
        List<Future<Long>> rows = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            rows.add(history.submitRecord(new DownloadResult(), new NetInfo(), null));
        }
        // Closes before reading the futures. Every queued row must still get an id above 0, so
        // close has to finish the queued writes.
        history.close();
        for (Future<Long> row : rows) {
            assertTrue(row.get() > 0);
        }
        history.clearHistory();
    }

    @Test
    public void nothingIsUploadedWhileUploadIsDisabled() throws Exception {
        SdkHarness sdk = new SdkHarness();
        SpeedSystem system = sdk.start();
        Field field = SpeedSystem.class.getDeclaredField("resultHandler");
        field.setAccessible(true);
        TestResultHandler handler = (TestResultHandler) field.get(system);
        File store = new File(sdk.dir, "store");
        // A static flag, restored in finally so that later tests upload again.
        AppConfig.uploadEnabled = false;
        try {
            handler.uploadResults(List.of(new DownloadResult()));
            // The result still reaches the history, but a second later the store directory is
            // still empty.
            assertTrue(SdkHarness.await(() -> system.get_history().contains("\"filedown\""), 10000));
            SdkHarness.await(() -> false, 1000);
            assertEquals(0, store.list().length);
        } finally {
            AppConfig.uploadEnabled = true;
        }
    }

    @Test
    public void historyJsonKeepsDecimalPointsInACommaLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale writes 1.5 as 1,5 when formatting follows the default locale. The kpis
        // JSON must still parse as 1.5.
        Locale.setDefault(Locale.GERMANY);
        try {
            DownloadResult result = new DownloadResult();
            result.setAvgSpeed(1.5f);
            HistoryRecord record = new HistoryRecord(result, new NetInfo(), null, true);
            assertEquals(1.5, new JSONObject(record.getKpis()).getDouble("avg_speed"), 0.0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void anExecutorWithoutAHandlerStillEndsItsRun() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Passes null as the result handler.
        TaskExecutor executor = new TaskExecutor(context, null, new SettingsHelper(context).getDeviceConfig());
        List<DnsResult> ended = new ArrayList<>();
        // runDnsTestTask returns true when it accepts the run.
        assertTrue(executor.runDnsTestTask(new TaskListener<DnsRequest, TaskProgress, DnsResult>() {
            public void onStart(DnsRequest param) {
            }

            public void onProgress(TaskProgress progress) {
            }

            public void onEnd(DnsResult result) {
                ended.add(result);
            }
        }, "localhost", false));
        assertTrue(SdkHarness.await(() -> !ended.isEmpty(), 15000));
        // After the end is reported, the executor must also stop reporting a busy thread.
        assertTrue(SdkHarness.await(() -> !executor.isThreadBusy(), 5000));
    }
}
