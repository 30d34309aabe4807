/*
 * Collects Wi-Fi, connectivity and cellular-signal events and passes them on to registered
 * MonitorListener objects. It owns two child monitors, a WifiRssiMonitor and a NetworkInfoManager,
 * and observes both through java.util.Observable. It is also the PhoneStateListener that receives
 * signal-strength and data-subscription callbacks. start attaches to and starts the children
 * before it subscribes to telephony, and stop undoes both steps. The latest SignalInfo from the
 * signal callback is cached and merged into each NetInfo that getNetInfo builds, while the
 * location is cached in memory and persisted through PreferenceStore.
 */
package app.monitor;

import app.device.info.NetworkUtils;
import app.device.info.PhoneInfo;
import app.device.info.PreferenceStore;
import app.monitor.base.BaseMonitor;
import app.monitor.net.NetInfo;
import app.monitor.net.NetworkInfoManager;
import app.monitor.net.SignalHelper;
import app.monitor.net.SignalInfo;
import app.net.Logger;
import app.speedtest.model.ClientInfo;
import app.speedtest.model.NetworkClass;
import app.speedtest.model.UserProfile;
import app.wifi.WifiRssiMonitor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class NetworkMonitor extends PhoneStateListener implements Observer {
    /**
     * In-memory location. setLocation sets it, and getLocation loads it lazily from
     * PreferenceStore while it is null.
     */
    private ClientInfo location;
    protected List<BaseMonitor> monitors = new ArrayList();
    private UserProfile deviceInfo = new UserProfile();
    private NetInfo netInfo = new NetInfo();
    private PhoneInfo phoneInfo = null;
    /**
     * Latest reading from onSignalStrengthsChanged. It stays null until the first callback, so
     * getNetInfo can attach a null signal.
     */
    private SignalInfo signalInfo = null;
    private TelephonyManager telephonyManager = null;
    private ConnectivityManager connectivityManager = null;
    private WifiManager wifiManager = null;
    private NetworkInfoManager infoManager = null;
    /**
     * The notify loops iterate this ArrayList directly, so a listener must not call addListener or
     * removeListener from inside a callback, or the iterator throws
     * ConcurrentModificationException.
     */
    private List<MonitorListener> monitorListeners = new ArrayList<MonitorListener>();
    private Context appContext;

    public NetworkMonitor(Context context) {
        this.appContext = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        phoneInfo = PhoneInfo.getInstance(appContext);
        infoManager = new NetworkInfoManager(telephonyManager, connectivityManager, wifiManager, appContext);
        // Replaces the list from the field initializer. After construction it holds exactly the
        // Wi-Fi monitor and then infoManager, and start and stop walk them in that order.
        this.monitors = new ArrayList();
        this.monitors.add(new WifiRssiMonitor(appContext));
        this.monitors.add(infoManager);
    }

    private void notifyLevelChanged(int level) {
        for (MonitorListener monitorListener : this.monitorListeners) {
            monitorListener.onLevelChanged(level);
        }
    }

    private void notifyNetChanged(NetworkClass netState) {
        for (MonitorListener monitorListener : this.monitorListeners) {
            monitorListener.onNetChanged(netState);
        }
    }

    private void notifyWifiChanged(WifiInfo info) {
        for (MonitorListener monitorListener : this.monitorListeners) {
            monitorListener.onWifiChanged(info);
        }
    }

    /**
     * Hook run by reset. It is empty here, so reset does nothing unless a subclass overrides it.
     */
    protected void onReset() {
    }

    public void setLocation(ClientInfo location) {
        if (location == null) {
            return;
        }
        // Listeners run before the field is stored, so a getLocation call made inside
        // onLocationChanged still returns the previous location.
        for (MonitorListener monitorListener : this.monitorListeners) {
            monitorListener.onLocationChanged(location);
        }
        this.location = location;
        PreferenceStore.saveLocation(appContext, location);
    }

    public void addListener(MonitorListener monitorListener) {
        this.monitorListeners.add(monitorListener);
    }

    public UserProfile getDeviceInfo() {
        // Rebuilds the profile from PhoneInfo on every call; the field only keeps the latest
        // result.
        this.deviceInfo = PhoneInfo.getInstance(appContext).buildDeviceInfo();
        return this.deviceInfo;
    }

    public void removeListener(MonitorListener monitorListener) {
        this.monitorListeners.remove(monitorListener);
    }

    public ClientInfo getLocation() {
        if (this.location == null) {
            // If the store has nothing either, the field stays null and the next call queries the
            // store again.
            this.location = PreferenceStore.getLocation(appContext);
        }
        return this.location;
    }

    public NetworkInfoManager getInfoManager() {
        return infoManager;
    }

    public NetInfo getNetInfo() {
        // Each call builds a fresh snapshot and then attaches the cached signal reading, which
        // buildNetInfo leaves unset.
        this.netInfo = this.infoManager.buildNetInfo();
        this.netInfo.setSignal(this.signalInfo);
        return this.netInfo;
    }

    public void reset() {
        onReset();
    }

    public void start() {
        Logger.info("Monitor", "start");
        for (BaseMonitor baseMonitor : this.monitors) {
            // The observer is attached before start, so any notification a child raises while
            // starting already reaches update.
            baseMonitor.addObserver(this);
            baseMonitor.start();
        }
        try {
            // A failure to subscribe is only logged; the child monitors started above keep running
            // without signal callbacks.
            this.telephonyManager.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                    | PhoneStateListener.LISTEN_ACTIVE_DATA_SUBSCRIPTION_ID_CHANGE);
        } catch (Exception e) {
            Logger.exception("Monitor", e);
        }
    }

    public void stop() {
        Logger.info("Monitor", "stop");
        for (BaseMonitor baseMonitor : this.monitors) {
            // Each child is stopped before it is detached, so anything it reports while stopping
            // still reaches update.
            baseMonitor.stop();
            baseMonitor.deleteObserver(this);
        }
        try {
            // Passing 0 (LISTEN_NONE) cancels both telephony subscriptions made in start.
            this.telephonyManager.listen(this, 0);
        } catch (Exception e) {
            Logger.exception("Monitor", e);
        }
    }

    public interface MonitorListener {
        void onLocationChanged(ClientInfo location);

        void onLevelChanged(int i);

        void onNetChanged(NetworkClass networkClass);

        void onWifiChanged(WifiInfo wifiInfo);
    }

    @Override
    public void onActiveDataSubscriptionIdChanged(int subId) {
        Logger.debug("Monitor", "Active data subscription changed: " + subId);
        // Without READ_PHONE_STATE the change is only logged, and PhoneInfo is not told about it.
        if (ActivityCompat.checkSelfPermission(appContext,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Logger.debug("Monitor", "no phone permission, ignore it" + subId);
            return;
        }
        super.onActiveDataSubscriptionIdChanged(subId);
        PhoneInfo.getInstance(appContext).onCardChanged();
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // The cached reading is rebuilt on every callback, even when no listener is notified
        // below.
        this.signalInfo = SignalHelper.buildSignalInfo(appContext, telephonyManager, this.phoneInfo.getNetType(), signalStrength);
        // Proceeds only when mobile data is connected, the reading names a type (0 means none was
        // found), and that type differs from PhoneInfo's. For example, PhoneInfo reporting LTE
        // while the cell list reports NR passes this test.
        if (NetworkUtils.isMobileConnected(appContext) && this.signalInfo.getNetType() != 0
                && this.phoneInfo.getNetType() != this.signalInfo.getNetType()) {
            NetworkClass networkType = NetworkUtils.buildNetworkType(this.signalInfo.getNetType(), appContext);
            // PhoneInfo decides whether the new type is adopted; listeners hear of it only when
            // this returns true.
            boolean willUseSingleNetType = phoneInfo.notifySingleNetType(this.signalInfo.getNetType());
            Logger.info("Monitor", "onSignalStrengthsChanged willUseSingleNetType=" + willUseSingleNetType);
            if (willUseSingleNetType) {
                notifyNetChanged(networkType);
            }
        }
    }

    /**
     * A ClientInfo from any child becomes the location. Other payloads are routed by their source.
     * From NetworkInfoManager, any payload that is not a NetworkClass is unboxed as an Integer, so
     * that child may only send NetworkClass or non-null Integer values.
     */
    @Override
    public void update(Observable observable, Object obj) {
        if (obj instanceof ClientInfo) {
            setLocation((ClientInfo) obj);
        } else if (observable instanceof WifiRssiMonitor) {
            // Payloads of any other type from the Wi-Fi monitor are dropped, and observables other
            // than the two children are ignored entirely.
            if (obj instanceof WifiInfo) {
                notifyWifiChanged((WifiInfo) obj);
            }
        } else if (observable instanceof NetworkInfoManager) {
            if (obj instanceof NetworkClass) {
                notifyNetChanged((NetworkClass) obj);
            } else {
                notifyLevelChanged((Integer) obj);
            }
        }
    }
}
