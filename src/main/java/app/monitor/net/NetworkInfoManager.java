/*
 * Tracks connectivity changes and, after larger ones, looks up the public IP and operator on a
 * background thread, persisting what it finds through PreferenceStore. NetworkCallbackImpl feeds
 * ConnectivityManager callbacks into handleNetChange, which compares each new NetworkClass with
 * currentNetState and publishes it to observers when the change is positive. When the change is
 * larger than 1, handleNetChange also clears the stored address and operator and starts
 * ipLookupTask. The lookup reports an Integer result to observers on the main thread, while
 * NetworkClass changes are delivered on the thread that called handleNetChange. buildNetInfo
 * merges NetworkUtils, PhoneInfo and the cached outerIp and operatorId into a fresh NetInfo.
 */
package app.monitor.net;

import app.device.info.NetworkUtils;
import app.device.info.PhoneInfo;
import app.device.info.PreferenceStore;
import app.monitor.base.BaseMonitor;
import app.net.HostResolver;
import app.net.IpSearcher;
import app.net.Logger;
import app.net.RegionNameUtil;
import app.net.TimeUtil;
import app.settings.TaskExecutor;
import app.speedtest.model.ClientInfo;
import app.speedtest.model.NetworkClass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

public class NetworkInfoManager extends BaseMonitor {
    private BroadcastReceiver connectionReceiver;
    /**
     * When set and reporting a busy thread or a running task, handleNetChange drops category-0
     * readings.
     */
    private TaskExecutor netChangeListener;
    private ConnectivityManager connectivityManager = null;
    private WifiManager wifiManager = null;
    private Context context = null;
    private String outerIp = "";
    /**
     * Operator id from the last successful lookup, 0 after resetNetInfo. It stays the looked-up
     * value even when the stored id is replaced by the SIM operator's id.
     */
    private int operatorId = 0;
    /**
     * Last NetworkClass accepted by handleNetChange. ipLookupTask also reads its category to
     * decide whether the SIM operator overrides the looked-up one.
     */
    private NetworkClass currentNetState = new NetworkClass();
    /**
     * Each start runs on a new Thread, so two lookups can overlap when several large changes
     * arrive close together.
     */
    private Runnable ipLookupTask = new Runnable() {
        @Override
        public void run() {
            TimeUtil.sleep(100);
            IpSearcher.IpInfo ipInfo = new IpSearcher.IpInfo();
            // A result counts only when lookupIp returns true and the address parses as IPv4 or
            // IPv6 and is neither private nor reserved; anything else takes the failure branch
            // below.
            if (IpSearcher.lookupIp(ipInfo, 3) && (HostResolver.isIpv4(ipInfo.ip) || HostResolver.isIpv6(ipInfo.ip))
                    && !HostResolver.isPrivate(ipInfo.ip) && !HostResolver.isReserved(ipInfo.ip)) {
                NetworkInfoManager.this.setOuterIp(ipInfo.ip);
                PreferenceStore.saveOuterIp(context, ipInfo.ip);
                NetworkInfoManager.this.setOperatorId(ipInfo.operatorId);
                ClientInfo clientInfo = new ClientInfo();
                // An empty province or city leaves that ClientInfo field unset, yet the ClientInfo
                // is saved anyway.
                if (!ipInfo.province.isEmpty()) {
                    clientInfo.setProvince(RegionNameUtil.expandRegionName(ipInfo.province));
                }
                if (!ipInfo.city.isEmpty()) {
                    // A fixed suffix is appended to the city name.
                    clientInfo.setCity(ipInfo.city + "市");
                }
                // Only the store is updated. NetworkMonitor.getLocation reads the store only while
                // its in-memory location is null.
                PreferenceStore.saveLocation(context, clientInfo);
                PreferenceStore.saveOperatorId(context, ipInfo.operatorId);
                PreferenceStore.saveOperatorDesc(context, ipInfo.operator);
                String simOper = PhoneInfo.getInstance(context).getOperatorName();
                int simOperatorId = IpSearcher.parseOperatorId(simOper);
                // When the category is not 2 and the SIM operator name parses to a positive id,
                // that id and name overwrite the stored values just saved. For example, a SIM id
                // of 3 replaces a looked-up id of 5 in the store, while operatorId in memory keeps
                // 5.
                if (NetworkInfoManager.this.currentNetState.getCategory() != 2 && simOperatorId > 0) {
                    Logger.info("NetworkInfoMgr", "use simcard_oper:" + simOper + ", " + simOperatorId + " replace ipinfo_oper:" + ipInfo.operator + ", " + ipInfo.operatorId);
                    PreferenceStore.saveOperatorId(context, simOperatorId);
                    PreferenceStore.saveOperatorDesc(context, simOper);
                }
                PhoneInfo.getInstance(context).onCardChanged();
                Logger.info("NetworkInfoMgr", "onNetInfoInitFinish success");
                // Result 1 is sent after success and 2 after failure, boxed to Integer, which
                // NetworkMonitor.update unboxes.
                NetworkInfoManager.this.notifyListeners(1);
                return;
            }
            // Failure stores -2, while handleNetChange stores -1 just before it starts a lookup.
            PreferenceStore.saveOperatorId(context, -2);
            Logger.info("NetworkInfoMgr", "onNetInfoInitFinish failed");
            NetworkInfoManager.this.notifyListeners(2);
        }
    };
    private boolean networkAvailable = true;
    private NetworkCallbackImpl networkCallback;

    public NetworkInfoManager(TelephonyManager tm, ConnectivityManager cm, WifiManager wm, Context context) {
        connectivityManager = cm;
        wifiManager = wm;
        this.context = context;
        // One callback object is built here and reused, so register and unregister always refer to
        // the same instance.
        networkCallback = new NetworkCallbackImpl(this);
        // Clears the in-memory and persisted address and operator description. The stored operator
        // id and location are left untouched.
        resetNetInfo();
    }

    private void notifyNetState(NetworkClass netState) {
        if (netState == null) {
            return;
        }
        // java.util.Observable skips notifyObservers unless setChanged was called first, so
        // removing this call would silence the notification.
        setChanged();
        notifyObservers(netState);
    }

    private void notifyListeners(final int ret) {
        // Posting to the main Looper means observers get lookup results on the main thread, even
        // though ipLookupTask runs on its own worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NetworkInfoManager.this.setChanged();
                NetworkInfoManager.this.notifyObservers(ret);
            }
        });
    }

    private void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    private void resetNetInfo() {
        Logger.info("NetworkInfoMgr", "resetNetInfo");
        setOuterIp("");
        setOperatorId(0);
        PreferenceStore.saveOuterIp(this.context, "");
        PreferenceStore.saveOperatorDesc(context, "");
    }

    @Override
    public void start() {
        try {
            // On success the flag is set, so stop will unregister later.
            networkCallback.register(this.connectivityManager);
            this.networkAvailable = true;
        } catch (Exception ex) {
            Logger.exception("NetworkInfoMgr", ex);
            // On failure stop skips unregister. One lookup runs at once, because no network
            // callback will drive handleNetChange.
            this.networkAvailable = false;
            new Thread(this.ipLookupTask).start();
        }
    }

    public void scheduleNetChange(int delay) {
        // Blocks the calling thread for delay ms and then posts handleNetChange a further delay ms
        // later on that thread's Looper. With 1000 it runs about two seconds after the callback.
        // new Handler() requires the calling thread to have a Looper.
        TimeUtil.sleep(delay);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                NetworkInfoManager.this.handleNetChange();
            }
        }, delay);
    }

    public void setNetChangeListener(TaskExecutor listener) {
        this.netChangeListener = listener;
    }

    public void setOuterIp(String outerIp) {
        this.outerIp = outerIp;
    }

    @Override
    public void stop() {
        // Unregisters only when start registered successfully.
        if (networkAvailable) {
            this.networkCallback.unregister(connectivityManager);
        }
    }

    /**
     * Builds a new snapshot on each call. The SSID is read only while Wi-Fi is connected, and that
     * same connected flag is passed to getLocalIp. operatorClassId is the in-memory operatorId as
     * decimal text, for example "0" before any lookup.
     */
    public NetInfo buildNetInfo() {
        NetInfo netInfo = new NetInfo();
        netInfo.setNetTypeCode(NetworkUtils.getNetworkTypeCode(context));
        netInfo.setNetClassId(NetworkUtils.getNetworkType(context).getId());
        boolean connected = NetworkUtils.isWifiConnected(context);
        if (connected) {
            netInfo.setSsid(this.wifiManager.getConnectionInfo().getSSID());
        }
        netInfo.setMcc(PhoneInfo.getInstance(context).getMcc());
        netInfo.setMnc(PhoneInfo.getInstance(context).getMnc());
        netInfo.setNetworkName(NetworkUtils.getNetworkName(context));
        netInfo.setSimOperator(PhoneInfo.getInstance(context).getOperatorName());
        netInfo.setOperatorClassId(this.operatorId + "");
        netInfo.setInnerIp(NetworkUtils.getLocalIp(connected));
        netInfo.setInnerIpv6(NetworkUtils.getAddressByType(2));
        netInfo.setWifiIpv6(NetworkUtils.getAddressByType(0));
        netInfo.setImsIpv6(NetworkUtils.getAddressByType(1));
        netInfo.setOuterIp(getOuterIp());
        return netInfo;
    }

    /** "" until the IP lookup succeeded. */
    public String getOuterIp() {
        return this.outerIp;
    }

    /**
     * synchronized serializes calls from the network-callback thread and from scheduled runnables,
     * so each compare and update of currentNetState happens as one step.
     */
    public synchronized void handleNetChange() {
        NetworkClass netClass = NetworkUtils.getNetworkType(context);
        Logger.info("NetworkInfoMgr", "onNetChangeReceiver " + currentNetState.toString() + " -> " + netClass.toString());
        // A category-0 reading that arrives while the listener's task is busy or running is
        // dropped without touching currentNetState.
        if (netClass.getCategory() == 0 && this.netChangeListener != null && (this.netChangeListener.isThreadBusy() || this.netChangeListener.isRunning())) {
            Logger.info("NetworkInfoMgr", "curNetworkClass invalid(has task running. ignore it");
            return;
        }
        int cmpRet = netClass.compareWith(currentNetState);
        // currentNetState is replaced even when nothing is published below, so the next call
        // compares against this reading.
        currentNetState = netClass;
        Logger.info("NetworkInfoMgr", "change_level " + cmpRet);
        // A result of 1 only notifies observers. A result of 2 or more also resets the stored
        // address, stores operator id -1 and starts a fresh lookup. A category-0 reading is never
        // published.
        if (cmpRet > 0 && netClass.getCategory() != 0) {
            notifyNetState(netClass);
            if (cmpRet > 1) {
                Logger.info("NetworkInfoMgr", "big-network change");
                resetNetInfo();
                PreferenceStore.saveOperatorId(context, -1);
                new Thread(ipLookupTask).start();
            }
        }
    }

    public static class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
        private NetworkInfoManager owner;
        /**
         * Set by the first onAvailable and not cleared anywhere shown, so later onAvailable calls
         * only log. After that, capability, link and loss callbacks drive handleNetChange.
         */
        private boolean registered = false;

        public NetworkCallbackImpl(NetworkInfoManager nm) {
            owner = nm;
        }

        public void register(ConnectivityManager manager) {
            if (manager != null) {
                // Requests callbacks for networks that match a NetworkRequest built with default
                // settings.
                manager.registerNetworkCallback(new NetworkRequest.Builder().build(), this);
            }
        }

        public void unregister(ConnectivityManager manager) {
            if (manager != null) {
                manager.unregisterNetworkCallback(this);
            }
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Logger.error("NetworkCallbackImpl", "onAvailable " + network);
            if (!this.registered) {
                this.registered = true;
                this.owner.handleNetChange();
            }
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            super.onCapabilitiesChanged(network, capabilities);
            // Only capability updates for validated networks reach handleNetChange; other updates
            // return here.
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return;
            }
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }
            this.owner.handleNetChange();
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
            Logger.error("NetworkCallbackImpl", "onLinkPropertiesChanged: " + network + "  if:" + linkProperties.getInterfaceName());
            // Link-property changes and losses go through the delayed scheduleNetChange path,
            // while availability and capability changes call handleNetChange directly.
            this.owner.scheduleNetChange(1000);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Logger.error("NetworkCallbackImpl", "onLost " + network);
            this.owner.scheduleNetChange(1000);
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        private ConnectivityReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only CONNECTIVITY_ACTION broadcasts are routed into handleNetChange; other actions
            // are ignored.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                handleNetChange();
            }
        }
    }
}
