package app.speed.task;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.os.Message;

import app.net.AppInfo;
import app.net.FileUtil;
import app.net.IpSearcher;
import app.net.ShellUtil;
import app.ping.ParseConfig;
import app.speedtest.model.AppConfig;

import com.caict.speed.api.SpeedTaskListener;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Test helper that starts the SDK as init would after an accepted token: the licence stand-in
 * refuses every token, so the steps init and the valid-server thread take after the check are done
 * here, against the stand-in server on 127.0.0.1.
 */
public class SdkHarness implements SpeedTaskListener {

    public final List<String> results = new CopyOnWriteArrayList<>();
    public final List<String> qos = new CopyOnWriteArrayList<>();
    public final Context context = RuntimeEnvironment.getApplication();
    public final File dir;
    public final StandInServer server;
    public SpeedSystem system;

    public SdkHarness() throws Exception {
        this(0);
    }

    /** With the stand-in on the given port; 8096 answers for the check-b.example that init tries. */
    public SdkHarness(int port) throws Exception {
        dir = Files.createTempDirectory("sdk").toFile();
        server = new StandInServer(port, "203.0.113.7", new File(dir, "files"), new File(dir, "store"));
        server.start();
        new File(dir, "files").mkdirs();
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public String base() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** Writes the settings file the SDK reads, with PORT replaced by the stand-in's port. */
    public void settings(String xml) throws Exception {
        Files.write(context.getFileStreamPath("settings_v3.xml").toPath(),
                xml.replace("PORT", String.valueOf(server.getPort())).getBytes("UTF-8"));
    }

    /** The start-up behind the licence check; the network is not yet reported. */
    public SpeedSystem start() throws Exception {
        system = new SpeedSystem(context);
        AppConfig.init(context);
        for (String d : new String[]{AppConfig.rootDir, AppConfig.dataDir, AppConfig.logDir, AppConfig.tmpDir}) {
            FileUtil.mkdirs(d);
        }
        if (!context.getFileStreamPath("settings_v3.xml").exists()) {
            AppInfo.copyAsset(context, "settings_v3.xml", "settings_v3.xml");
        }
        if (!ShellUtil.runShell("ping -h 2>&1 |grep interval\n").isEmpty()) {
            AppConfig.quickPing = true;
            ParseConfig.fastMode = true;
        }
        set("tokenChecked", true);
        set("taskListener", this);
        AppConfig.serverUrl = base();
        AppConfig.initServerUrls();
        IpSearcher.baseUrl = AppConfig.serverUrl;
        set("validHttpServer", true);
        Message m = new Message();
        m.what = 1;
        system.handler.sendMessage(m);
        idle();
        set("hasInited", true);
        return system;
    }

    /** init's own start-up, run as after an accepted token; the network is not yet reported. */
    public void initBehindTheCheck() throws Exception {
        if (system == null) {
            system = new SpeedSystem(context);
        }
        set("tokenChecked", true);
        set("taskListener", this);
        Method initSdk = SpeedSystem.class.getDeclaredMethod("initSdk");
        initSdk.setAccessible(true);
        initSdk.invoke(system);
    }

    /** Reports the network as available, which leads to the IP lookup and a server match. */
    public void networkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
    }

    /** Starts the SDK and waits for the first server match, after which tasks pass the precheck. */
    public SpeedSystem ready() throws Exception {
        start();
        networkAvailable();
        if (!await(() -> result("server_match") != null && system.getStatus() == 0, 15000)) {
            throw new AssertionError("no server match: " + results);
        }
        return system;
    }

    public void set(String name, Object value) throws Exception {
        Field field = SpeedSystem.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(system, value);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, moving the SDK's clock with real time as on
     * a device; false after timeoutMs.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + timeoutMs;
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        idle();
        return condition.getAsBoolean();
    }

    public String result(String testtype) {
        for (String r : results) {
            if (r.contains("\"testtype\":\"" + testtype + "\"")) {
                return r;
            }
        }
        return null;
    }

    @Override
    public void report_result(String json) {
        results.add(json.replace("\"testtype\": \"", "\"testtype\":\""));
    }

    @Override
    public void report_qos(String json) {
        qos.add(json);
    }
}
