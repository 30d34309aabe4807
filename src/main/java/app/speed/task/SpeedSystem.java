/*
 * Wraps a speed-testing SDK behind the ISpeedSystem interface. init checks a token natively,
 * prepares directories and logging, then returns while two background threads probe ping support
 * and look for a reachable check server. When a server answers valid, the main Handler builds and
 * starts the worker objects and is polled until the test runner reports a matched server. The
 * outcome goes to the listener as an "init" result. The flags tokenChecked, hasInited,
 * validHttpServer and matchSuccess are shared between the caller's thread, the Handler's thread
 * and the validation thread, and they gate the public calls. Methods returning JSON build it by
 * string concatenation.
 */
package app.speed.task;

import app.collect.history.HistoryCollector;
import app.collect.history.HistoryRecord;
import app.collect.history.RecordBase;
import app.device.info.PreferenceStore;
import app.device.info.RequestSigner;
import app.monitor.NetworkMonitor;
import app.net.AppInfo;
import app.net.CryptoUtil;
import app.net.DateUtil;
import app.net.FileUtil;
import app.net.HttpUtil;
import app.net.IpSearcher;
import app.net.Logger;
import app.net.ShellUtil;
import app.net.StringUtils;
import app.net.TimeUtil;
import app.ping.ParseConfig;
import app.settings.DeviceConfig;
import app.settings.SettingsHelper;
import app.settings.TaskExecutor;
import app.settings.TestResultHandler;
import app.speedtest.model.AppConfig;
import app.speedtest.model.ClientInfo;
import app.speedtest.model.SpeedServer;
import app.task.TaskTypeNames;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.SurfaceView;

import com.caict.speed.api.ISpeedSystem;
import com.caict.speed.api.Jni;
import com.caict.speed.api.SpeedLocation;
import com.caict.speed.api.SpeedTaskListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedSystem implements ISpeedSystem{

    /**
     * Held for the object's lifetime and passed to each member created in createMembers.
     */
    private Context context;

    private SettingsHelper settings;
    private NetworkMonitor monitor;
    private TestResultHandler resultHandler;
    private HistoryCollector collectionBuffer;
    private TaskExecutor taskExecutor;
    private SpeedTaskExecutor testRunner;
    /**
     * Supplied by init and passed to SpeedTaskExecutor, so init must run before createMembers.
     */
    private SpeedTaskListener taskListener;

    private boolean tokenChecked = false;
    /**
     * True between startSystem and stopSystem; it keeps both from running their steps twice.
     */
    private boolean started = false;
    private boolean validHttpServer = false;
    /**
     * Starts true and becomes false only when a check server answers invalid with reason 995; it
     * picks between 993 and 995 in the failure report.
     */
    private boolean serverValid = true;
    private boolean matchSuccess = false;
    /**
     * Set only after the match poll succeeds; most public calls return their empty or error value
     * until then.
     */
    private boolean hasInited = false;

    /**
     * Built with the Looper of the thread that constructs SpeedSystem, so createMembers,
     * startSystem, the match check and the listener callback all run on that thread, while the
     * validation thread only posts messages. Message 2 refreshes matchSuccess, which the
     * validation thread reads after its next sleep; message 3 carries the init result code in
     * arg1.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    createMembers();
                    startSystem();
                    break;
                case 2:
                    // Counts as matched only when the test runner has found a server and the task
                    // executor is not running at this moment.
                    matchSuccess = testRunner.isServerMatched() && !taskExecutor.isRunning();
                    break;
                case 3:
                    // For arg1 0 the listener receives {"testtype":"init","result":0}.
                    String str = String.format(Locale.US,
                            "{\"testtype\":\"init\",\"result\":%d}", msg.arg1);
                    taskListener.report_result(str);
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    public SpeedSystem(Context context) {
        this.context = context;
    }

    /**
     * Readiness depends on tokenChecked alone; the other flags are only logged. Each public method
     * except init calls this first.
     */
    private boolean isReady(){
        if(!tokenChecked)
            return false;

        Logger.info("SpeedSystem",
                "mTokenChecked:" + this.tokenChecked +
                        " mStarted:" + this.started +
                        " mValidHttpServer:" + this.validHttpServer +
                        " mMatchSuccess:" + this.matchSuccess +
                        " mHasInited:" + this.hasInited);
        return true;
    }

    /**
     * Construction order follows the constructor arguments: the result handler needs the monitor
     * and history buffer, the task executor needs the result handler, and the test runner needs
     * the executor, the monitor and the listener set by init. Runs on the Handler thread in
     * response to message 1.
     */
    private void createMembers() {
        Logger.info("SpeedSystem", "createMembers");
        Logger.info("SpeedSystem", "create SettingsHelper");
        this.settings = new SettingsHelper(this.context);
        Logger.info("SpeedSystem", "create Monitor");
        this.monitor = new NetworkMonitor(this.context);
        Logger.info("SpeedSystem", "create CollectionBuffer");
        this.collectionBuffer = new HistoryCollector(this.context);
        Logger.info("SpeedSystem", "create TestResultHandler");
        this.resultHandler = new TestResultHandler(this.context, this.monitor, this.collectionBuffer);
        Logger.info("SpeedSystem", "create TaskExecutor");
        this.taskExecutor = new TaskExecutor(this.context, this.resultHandler, this.settings.getDeviceConfig());
        // The task executor receives network change events from the monitor's info manager.
        this.monitor.getInfoManager().setNetChangeListener(this.taskExecutor);
        PreferenceStore.appContext = this.context;
        // Stores an empty route MAC and serial number, overwriting any saved earlier.
        setRouteInfo("", "");

        Logger.info("SpeedSystem", "createDefaultTaierServer");
        // The default server is saved marked invalid with automatic server choice on, so the test
        // runner must pick a server before the match check can pass.
        SpeedServer speedserver = SpeedServer.defaultServer();
        speedserver.markInvalid();
        PreferenceStore.saveServerConfig(this.context, speedserver);
        PreferenceStore.saveSpeedServerAuto(this.context, true);
        this.testRunner = new SpeedTaskExecutor(this.taskExecutor, this.taskListener, this.monitor,
                this.context, this.settings.getDeviceConfig());

    }

    /**
     * Returns as soon as both threads are started; the real outcome of init arrives later through
     * the listener.
     */
    private void initSdk() {

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // The tag is set before AppConfig.init, which fills the directory and log paths used
        // below.
        AppConfig.appTag = "globalspeed_sdk";
        AppConfig.init(this.context);

        // Each working directory is created only when missing.
        if(!FileUtil.exists(AppConfig.rootDir))
            FileUtil.mkdirs(AppConfig.rootDir);
        if(!FileUtil.exists(AppConfig.dataDir))
            FileUtil.mkdirs(AppConfig.dataDir);
        if(!FileUtil.exists(AppConfig.logDir))
            FileUtil.mkdirs(AppConfig.logDir);
        if(!FileUtil.exists(AppConfig.tmpDir))
            FileUtil.mkdirs(AppConfig.tmpDir);

        // Log output goes only to the file, encrypted with a key derived from the native library.
        Logger.enabled = true;
        Logger.logToLogcat = false;
        Logger.encrypt = true;
        Logger.setKey(CryptoUtil.encrypt(Jni.e()));
        Logger.openLogFile(AppConfig.logFilePath, 1, true);

        Logger.info("SpeedSystem", "----------------------------");
        Logger.info("SpeedSystem", AppInfo.getAppVersion(this.context) + AppInfo.getBuildInfo(this.context));
        Logger.info("SpeedSystem", "onCreate sdk_version: 20260310");
        Logger.info("SpeedSystem", "work_path:" + AppConfig.rootDir);
        // The bundled settings file is copied only when no copy exists yet, so an existing one is
        // kept.
        File file = this.context.getFileStreamPath("settings_v3.xml");
        if (!file.exists()) {
            Logger.info("SpeedSystem", "copy settings_v3.xml");
            AppInfo.copyAsset(this.context, "settings_v3.xml", "settings_v3.xml");
        }

        Thread ping_thread = new Thread() {
            @Override
            public void run() {
                Logger.info("SpeedSystem", "check quick ping start.");
                // Any output line containing "interval" from ping's help counts as support for
                // quick ping; an empty result leaves both flags unchanged.
                List<String> str = ShellUtil.runShell("ping -h 2>&1 |grep interval\n");
                if (!str.isEmpty()) {
                    Logger.info("SpeedSystem", "support quick ping.");
                    AppConfig.quickPing = true;
                    ParseConfig.fastMode = true;
                }

                Logger.info("SpeedSystem", "check quick ping stop.");
            }
        };
        ping_thread.start();

        // Tries each check server in turn until one answers valid or one answers invalid with
        // reason 995; failures and other invalid replies move on to the next URL. If none answers
        // valid, AppConfig.serverUrl keeps its prior value.
        Thread valid_server_thread = new Thread() {
            @Override
            public void run() {
                ArrayList<String> testUrls;
                testUrls = new ArrayList<>();
                testUrls.add("https://speed-a.example:8443");
                testUrls.add("http://check-b.example:8096");
                testUrls.add("http://check-c.example:8088");

                SpeedSystem.this.validHttpServer = false;
                for(String url : testUrls) {

                    DateUtil.currentTimestamp();
                    String onlineCheckurl = url + AppConfig.validServerPath
                            + "?model=Android&mac=02:00:00:00:00:00&tag=speed&";
                    // The signed query from RequestSigner is appended after the fixed parameters,
                    // which end in "&".
                    onlineCheckurl += RequestSigner.buildQuery(SpeedSystem.this.context);

                    HttpUtil.HttpResult valid_result = HttpUtil.getWithHeaders(onlineCheckurl, null, 1000);
                    // A failed request or any status other than 200 skips this URL without
                    // touching the flags.
                    if (valid_result.failed || valid_result.replyCode != 200) {
                        continue;
                    }

                    boolean valid = false;
                    int online_check_reason;
                    // A reply that fails to parse leaves valid false with reason 0, so the loop
                    // goes on to the next URL.
                    try {
                        JSONObject valid_resp = new JSONObject(valid_result.reply);
                        valid = valid_resp.getBoolean("valid");
                        if(valid_resp.has("reason"))
                            online_check_reason = valid_resp.getInt("reason");
                        else
                            online_check_reason = 0;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        online_check_reason = 0;
                    }

                    if (valid) {
                        SpeedSystem.this.validHttpServer = true;
                        SpeedSystem.this.serverValid = true;
                        AppConfig.serverUrl = url;
                        Logger.info("SpeedSystem", "set server " + url);
                        break;
                    }

                    // Reason 995 ends the search at once, so later URLs are not tried and
                    // serverValid turns false.
                    if(!valid && online_check_reason == 995) {
                        SpeedSystem.this.validHttpServer = false;
                        SpeedSystem.this.serverValid = false;
                        Logger.info("SpeedSystem", "valid false, " + "reason=" + online_check_reason);
                        break;
                    }
                }

                // Runs after the loop whether or not a server was chosen, so the derived URLs and
                // IpSearcher use whatever serverUrl holds at this point.
                AppConfig.initServerUrls();

                IpSearcher.baseUrl = AppConfig.serverUrl;

                if(SpeedSystem.this.validHttpServer) {
                    Message m = new Message();
                    m.what = 1;
                    handler.sendMessage(m);

                    // poll the handler thread until the match succeeds or the retries run out
                    for (int retry = 200; retry > 0; retry--) {
                        // The loop allows at most 200 polls with a 20 ms sleep each, about four
                        // seconds, before giving up.
                        TimeUtil.sleep(20);

                        Message m1 = new Message();
                        m1.what = 2;
                        handler.sendMessage(m1);

                        // This reads the value set by an earlier message 2, since the one just
                        // sent may not have been handled yet.
                        if (SpeedSystem.this.matchSuccess) {
                            // Initialised before the report, so calls made on it are accepted.
                            SpeedSystem.this.hasInited = true;
                            Message m2 = new Message();
                            m2.what = 3;
                            m2.arg1 = 0; //成功
                            handler.sendMessage(m2);
                            break;
                        }
                    }
                }
                // This branch is reached when no server validated or the polls ran out. Members
                // that were started are stopped and all readiness flags are reset, so every public
                // call except init becomes a no-op until init succeeds again.
                if(!SpeedSystem.this.matchSuccess) {
                    // Read before the flags are reset below.
                    boolean validated = SpeedSystem.this.validHttpServer;
                    // stopSystem only acts if startSystem ran, so it does nothing when no server
                    // validated.
                    SpeedSystem.this.stopSystem();
                    SpeedSystem.this.tokenChecked = false;
                    SpeedSystem.this.hasInited = false;
                    SpeedSystem.this.validHttpServer = false;
                    SpeedSystem.this.matchSuccess = false;

                    Message m2 = new Message();
                    m2.what = 3;
                    // Example: all three URLs fail, so serverValid stays true and the listener
                    // gets 993; a reply of valid false with reason 995 gives 995.
                    if(SpeedSystem.this.serverValid)
                        m2.arg1 = 993; // 失败
                    else
                        m2.arg1 = 995; // 服务器连接不可用

                    handler.sendMessage(m2);
                    // The precheck runs only when a server validated but the match poll ran out.
                    if(validated)
                        SpeedSystem.this.testRunner.runPrecheck();

                }
            }
        };

        valid_server_thread.start();
        Logger.info("SpeedSystem", "valid_server_thread.join finish");
    }

    /**
     * Requires a checked token and runs once, since started blocks repeats. Settings, history
     * storage, monitor and result handler start in this order, and history collection is enabled
     * last.
     */
    private void startSystem(){
        if(!this.isReady()) return;
        Logger.info("SpeedSystem", "start_system");
        if(!this.started){
            Logger.info("SpeedSystem", "start");
            this.started = true;
            this.settings.start();
            this.collectionBuffer.open();
            this.monitor.start();
            this.resultHandler.onStart();
            this.collectionBuffer.setEnabled(true);
        }
    }
    /**
     * Public so the validation thread can call it on failure. Stops the members and releases the
     * test runner; a second call finds started false and does nothing.
     */
    public void stopSystem(){
        if(!this.isReady()) return;
        Logger.info("SpeedSystem", "stop_system");
        if(this.started){
            this.started = false;

            this.resultHandler.onStop();
            this.settings.stop();
            this.monitor.stop();
            this.collectionBuffer.close();
            this.testRunner.release();
        }
    }

    /**
     * Before init finishes, stopTask is skipped.
     */
    @Override
    public void cancel_task() {
        if(!this.isReady()) return;
        Logger.info("SpeedSystem", "cancel_task");
        if(this.hasInited)
            this.testRunner.stopTask();
    }

    @Override
    public void clear_history() {
        if(!this.isReady()) return;
        Logger.info("SpeedSystem", "clear_history");
        if(this.hasInited)
            this.collectionBuffer.clearHistory();
    }

    /**
     * If the JSON fails to parse or lacks a key, that value stays an empty string and
     * deleteRecords is still called with it.
     */
    @Override
    public void clear_specific_history(String json) {
        if(!this.isReady())
            return;
        Logger.info("SpeedSystem", "clear_specific_history:" + json);
        if(!this.hasInited)
            return;
        String testtype = "";
        String testid = "";
        try {
            JSONObject request = new JSONObject(json);
            testtype = request.getString("testtype");
            testid = request.getString("testid");
        } catch (JSONException e) {
            Logger.exception("SpeedSystem", e);
        }
        // The test type name is mapped to its stored label before deletion.
        this.collectionBuffer.deleteRecords(TaskTypeNames.getLabelByName(testtype), testid);
    }

    /**
     * Returns 991 before the token check or before init finishes; otherwise returns the test
     * runner's own code.
     */
    @Override
    public int do_task(String json, SurfaceView surfaceView) {
        if(!this.isReady())
            return 991;
        Logger.info("SpeedSystem", "do_task params:" + json);
        if(!this.hasInited)
            return 991;
        return this.testRunner.startTask(json, surfaceView);
    }

    /**
     * Reads the saved server list and keeps only hostid and hostname, renamed id and name.
     * Example: two saved servers give "[\n{\"id\": ..., \"name\": ...},\n{...}\n]". A parse error
     * or missing key returns "[]".
     */
    @Override
    public String getServerList() {
        if(!this.isReady())
            return "[]";
        Logger.info("SpeedSystem", "getServerList");
        if(!this.hasInited)
            return "[]";
        String serverStr = PreferenceStore.getServerList(this.context);
        try {
            JSONArray aServers = new JSONArray(serverStr);
            JSONObject serverObj;
            String reply = "[\n";
            for(int i = 0; i < aServers.length(); i++){
                // A separator goes before every entry but the first.
                if(i > 0) reply += ",\n";
                serverObj = (JSONObject) aServers.get(i);
                reply += "{\"id\": \"" + serverObj.getString("hostid") + "\"," +
                        "\"name\": \"" + serverObj.getString("hostname") + "\"}";
            }
            reply += "\n]";
            return reply;
        } catch (JSONException e) {
            Logger.exception("SpeedSystem", e);
            return "[]";
        }
    }

    /**
     * Lists configured task items by category; browser entries also carry their IP as "catg".
     */
    @Override
    public String getSettings() {
        if(!this.isReady())
            return "{}";
        Logger.info("SpeedSystem", "getSettings");
        if(!this.hasInited)
            return "{}";
        // A section appears only when its list is non-empty, so an empty config yields "{}".
        // Sections are separated by commas, so none follows the last.
        String reply = "{\n";
        DeviceConfig config = this.settings.getDeviceConfig();
        int i;
        if(config.getBrowserItems().size() > 0) {
            reply += "\"browser\":[\n";
            for (i = 0; i < config.getBrowserItems().size(); i++) {
                reply += "{\"name\":\"" + config.getBrowserItems().get(i).getName() +
                        "\",\"catg\":\"" + config.getBrowserItems().get(i).getIp() + "\"}";
                if (i != (config.getBrowserItems().size() - 1)) reply += ",";
            }
            reply += "],\n";
        }
        if(config.getVideoItems().size() > 0) {
            reply += "\"video\":[\n";
            for (i = 0; i < config.getVideoItems().size(); i++) {
                reply += "\"" + config.getVideoItems().get(i).getName() + "\"";
                if (i != (config.getVideoItems().size() - 1)) reply += ",";
            }
            reply += "],\n";
        }
        if(config.getFiledownItems().size() > 0) {
            reply += "\"filedown\":[\n";
            for (i = 0; i < config.getFiledownItems().size(); i++) {
                reply += "\"" + config.getFiledownItems().get(i).getName() + "\"";
                if (i != (config.getFiledownItems().size() - 1)) reply += ",";
            }
            reply += "],\n";
        }
        if(config.getGameItems().size() > 0) {
            reply += "\"game\":[\n";
            for (i = 0; i < config.getGameItems().size(); i++) {
                reply += "{\"name\":\"" + config.getGameItems().get(i).getName() + "\"}";
                if (i != (config.getGameItems().size() - 1)) reply += ",";
            }
            reply += "]\n";
        }
        // Example: with only browser and video items, the video section ends in "],\n", whose
        // comma is cut here; the game section ends with "]\n" and needs no cut.
        if(reply.endsWith(",\n"))
            reply = reply.substring(0, reply.length() - 2) + "\n";
        return reply + "}";
    }

    /**
     * -1 means not ready or not initialised, 1 a busy task thread, 0 idle.
     */
    @Override
    public int getStatus() {
        if(!this.isReady())
            return -1;
        Logger.info("SpeedSystem", "getStatus");
        if(!this.hasInited)
            return -1;
        if(this.taskExecutor.isThreadBusy())
            return 1;
        return 0;
    }

    @Override
    public String get_history() {
        if(!this.isReady())
            return "[]";
        Logger.info("SpeedSystem", "get_history");
        if(!this.hasInited)
            return "[]";
        Log.i("SpeedSystem", "get_history: " + this.collectionBuffer.queryRecords());
        // Each record is cast to HistoryRecord, and its test type label is turned back into a name
        // for the reply.
        List<? extends RecordBase> records = this.collectionBuffer.queryRecords();
        String reply = "[";
        if(records.size() > 0){
            for(RecordBase record : records){
                HistoryRecord tmp = (HistoryRecord)record;
                reply += String.format("{\"id\":\"%s\",\"test_time\":\"%s\",\"test_type\":\"%s\",\"net_type\":\"%s\",\"kpis\":%s},",
                        tmp.getId(),
                        tmp.getTestTime(),
                        TaskTypeNames.getNameByLabel(tmp.getTestType()),
                        tmp.getNetType(),
                        tmp.getKpis());
            }
            // Every entry ends with a comma, so the last one is dropped here; with no records the
            // reply is "[]".
            reply = reply.substring(0, reply.length() - 1);
        }

        return reply + "]";
    }

    /**
     * A second call after a passed check returns true at once and keeps the first listener. The
     * token is upper-cased before the native check; on failure nothing changes and false is
     * returned.
     */
    @Override
    public boolean init(String token, SpeedTaskListener trigger) {
        if(this.tokenChecked){
            return true;
        }

        if(!Jni.aa(this.context, token.toUpperCase())){
            return false;
        }
        // Set before initSdk because message 1 later runs startSystem, which needs isReady to
        // pass.
        this.tokenChecked = true;
        this.taskListener = trigger;
        initSdk();
        return true;
    }

    @Override
    public void setLocation(SpeedLocation speedLocation) {
        if(!this.isReady())
            return;
        Logger.info("SpeedSystem", "setLocation " + speedLocation.toString());
        if(!this.hasInited)
            return;
        ClientInfo clientInfo = new ClientInfo();
        // Double.MIN_VALUE prints as "4.9E-324" and is sent as an empty coordinate.
        String tmp = String.valueOf(speedLocation.getLongitude());
        if(tmp.equals("4.9E-324"))
            tmp = "";
        clientInfo.setLongitude(tmp);
        tmp = String.valueOf(speedLocation.getLatitude());
        if(tmp.equals("4.9E-324"))
            tmp = "";
        clientInfo.setLatitude(tmp);
        clientInfo.setSource(speedLocation.getSoure());
        // Each text field is passed through StringUtils.sanitize and set only when not null.
        if(speedLocation.getDistrict() != null)
            clientInfo.setCity(StringUtils.sanitize(speedLocation.getDistrict()));
        if(speedLocation.getCity() != null)
            clientInfo.setCity(StringUtils.sanitize(speedLocation.getCity()));
        if(speedLocation.getProvince() != null)
            clientInfo.setProvince(StringUtils.sanitize(speedLocation.getProvince()));
        if(speedLocation.getAddrStr() != null)
            clientInfo.setAddress(StringUtils.sanitize(speedLocation.getAddrStr()));
        this.monitor.setLocation(clientInfo);
    }

    /**
     * Gated only by the token check, so it works before init finishes; createMembers calls it with
     * empty strings.
     */
    @Override
    public void setRouteInfo(String mac, String sn) {
        if(!this.isReady())
            return;
        Logger.info("SpeedSystem", "setRouteInfo Mac: " + mac + " sn:" + sn);
        PreferenceStore.saveRouteMac(this.context, mac);
        PreferenceStore.saveRouteSn(this.context, sn);
    }

    /**
     * Does nothing unless startSystem ran; otherwise it stops the members and clears all flags so
     * the next init runs the full check again.
     */
    @Override
    public void uninit() {
        if(!this.isReady())
            return;
        Logger.info("SpeedSystem", "uninit");
        if(!this.started)
            return;
        this.stopSystem();
        this.tokenChecked = false;
        this.hasInited = false;
        this.validHttpServer = false;
        this.matchSuccess = false;
    }

    @Override
    public void upload_log() {
        if(!this.isReady())
            return;
        Logger.info("SpeedSystem", "upload_log");
        // The precheck runs only when a check server validated during init.
        if(this.validHttpServer)
            this.testRunner.runPrecheck();
    }

}
