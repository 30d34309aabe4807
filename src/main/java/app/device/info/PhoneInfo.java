/*
 * Collects device, SIM and network facts for reports and logs through one shared instance. The
 * constructor stores the context, loads the active subscriptions and finds the default data one,
 * then logs everything; onCardChanged repeats that load. The matched list position, slotIndex,
 * decides whether MCC, MNC and carrier name come from that subscription or from the telephony
 * manager's SIM operator code. getNetType tries a 5G check, then the telephony network types, then
 * a type reported through notifySingleNetType, then an LTE default for mobile links.
 */
package app.device.info;

import app.net.AppInfo;
import app.net.HwUtil;
import app.net.Logger;
import app.net.Md5Util;
import app.net.StringUtils;
import app.speedtest.model.UserProfile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PhoneInfo {
    /**
     * Created by the first getInstance call and reused afterwards, along with the context passed
     * to that first call.
     */
    private static PhoneInfo instance = null;
    /**
     * Replaced by a manager bound to the default data subscription when one is matched, so later
     * SIM and network queries read that subscription.
     */
    private TelephonyManager telephonyManager = null;
    /**
     * Active subscriptions. The list stays empty until phone permission is granted, and a null
     * reply from the system is replaced by an empty list.
     */
    private List<SubscriptionInfo> mSubInfoList = new ArrayList<SubscriptionInfo>();
    private static Context appContext;
    /**
     * Number of active subscriptions; it stays 1 until a list has been loaded.
     */
    private int slotCount = 1;
    // slotIndex ==-1 表示没有找到默认数据卡,默认是-1
    private int slotIndex = -1;
    /**
     * Label naming the check that produced the last network type. checkFiveGNetwork,
     * getNetworkType and getNetType set it, and logDeviceInfo writes it out.
     */
    private String netModeDesc = "";
    // 单次测试得到的链接类型
    private int singleNetType = 0;
    /**
     * Set true when getNetType starts and set false only on its fallback path after the telephony
     * types gave 0. notifySingleNetType returns its negation.
     */
    private boolean netTypeChecking = false;

    /**
     * A ctx passed after the first call is ignored.
     */
    public static PhoneInfo getInstance(Context ctx) {
        if (instance == null)
            instance = new PhoneInfo(ctx);
        return instance;
    }

    /**
     * Substrings searched for in the ServiceState text. A match on any one of them counts as 5G in
     * checkFiveGNetwork.
     */
    private static String[] nrStateMarkers = {
            "nrState=CONNECTED",
            "nsaState=5",
            "nsaState=2",
            "mConfigRadioTech=20",
            "nrStatus=NOT_RESTRICTED",
            "isNrAvailable = true"
    };

    /**
     * Subscriptions must be loaded before logDeviceInfo, because MCC, MNC and operator name depend
     * on slotIndex and the bound telephony manager.
     */
    private PhoneInfo(Context ctx) {
        appContext = ctx;
        refreshSubscriptions();
        logDeviceInfo(false);
    }

    /**
     * Tries four SubscriptionManager method names by reflection, in turn. The first call that
     * yields something other than -1 wins. Each failure is silently ignored, and -1 comes back
     * when all four fail.
     */
    private static int getDefaultDataSubId(Context mContext) {
        int uidSubscriptionId = -1;
        try {
            SubscriptionManager sManager = SubscriptionManager.from(mContext.getApplicationContext());
            Method method = sManager.getClass().getMethod("getDefaultDataSubId");
            if (method != null) {
                uidSubscriptionId = (int) method.invoke(sManager);
            }
        } catch (Exception e) {

        }

        if (uidSubscriptionId == -1) {
            try {
                SubscriptionManager sManager = SubscriptionManager.from(mContext.getApplicationContext());
                Method method = sManager.getClass().getMethod("getDefaultDataSubscrptionId");
                if (method != null) {
                    uidSubscriptionId = (int) method.invoke(sManager);
                }
            } catch (Exception e) {

            }
        }

        if (uidSubscriptionId == -1) {
            try {
                SubscriptionManager sManager = SubscriptionManager.from(mContext.getApplicationContext());
                Method method = sManager.getClass().getMethod("getDefaultDataSubscriptionId");
                if (method != null) {
                    uidSubscriptionId = (int) method.invoke(sManager);
                }
            } catch (Exception e) {

            }
        }

        if (uidSubscriptionId == -1) {
            try {
                SubscriptionManager sManager = SubscriptionManager.from(mContext.getApplicationContext());
                Method method = sManager.getClass().getMethod("getDefaultDataPhoneId");
                if (method != null) {
                    uidSubscriptionId = (int) method.invoke(sManager);
                }
            } catch (Exception e) {

            }
        }
        return uidSubscriptionId;

    }

    @SuppressLint("PrivateApi")
    private static int getHuaweiRadioTech(ServiceState ss) {
        if (ss == null) {
            return 0;
        }
        try {
            Class<?> serviceStateExClass = Class.forName("com.huawei.android.telephony.ServiceStateEx");
            Method getConfigRadioTechnologyMethod = serviceStateExClass.getDeclaredMethod("getConfigRadioTechnology", ServiceState.class);
            return (int) getConfigRadioTechnologyMethod.invoke(null, ss);
        } catch (Exception e) {
            Logger.exception("MyPhone", e);
        }
        return 0;
    }

    private boolean containsFiveGState(String stateString) {
        for (int i = 0; i < nrStateMarkers.length; i++) {
            if (stateString.contains(nrStateMarkers[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a SIM operator code (MCC followed by MNC) to one of four carrier names. Any code that
     * is not listed gets the "other" label.
     */
    private String operatorName(String mccMnc) {
        String carrierName;
        switch (mccMnc) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
            case "46020":
            case "46099":
                carrierName = "中国移动";
                break;
            case "46001":
            case "46009":
            case "46006":
                carrierName = "中国联通";
                break;
            case "46003":
            case "46011":
            case "46013":
            case "46005":
            case "46012":
                carrierName = "中国电信";
                break;
            case "46015":
                carrierName = "中国广电";
                break;
            default:
                carrierName = "其他";
                break;
        }
        return carrierName;
    }

    // 将分号替换成减号，并去掉换行符
    private String sanitize(String text) {
        return text.replace(";", "-").replace("\r", "").replace("\n", "");
    }

    private void refreshSubscriptions() {
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Both the stored phone permission flag and the READ_PHONE_STATE grant are required.
            // Without them the list, slotCount and slotIndex keep their current values.
            if (PreferenceStore.isPhoneGranted(appContext) && ActivityCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                mSubInfoList = SubscriptionManager.from(appContext).getActiveSubscriptionInfoList();
                if (mSubInfoList == null) {
                    mSubInfoList = new ArrayList<>();
                }
                Logger.info("MyPhone", "mSubInfoList:" + mSubInfoList.toString());
                slotCount = mSubInfoList.size();
                if(slotCount > 0) {
                    // This id is matched against subscription ids, so slotIndex ends up as a
                    // position in mSubInfoList, not a SIM slot number.
                    int uidSubscriptionId = getDefaultDataSubId(appContext);

                    // If several entries match, the last one wins. slotIndex is -1 when none match,
                    // so an index from an earlier, longer list is never kept.
                    slotIndex = -1;
                    for (int i = 0; i < mSubInfoList.size(); i++) {
                        if (mSubInfoList.get(i).getSubscriptionId() == uidSubscriptionId) {
                            slotIndex = i;
                        }
                    }

                    Logger.info("MyPhone", "subScriptionId:" + uidSubscriptionId + "mCurrSlotIndex:" + slotIndex + " SlotCount:" + slotCount);
                    //sometimes the slotIndex is invalid
                    if (slotIndex != -1) {
                        // later SIM queries use the default data subscription
                        telephonyManager = telephonyManager.createForSubscriptionId(uidSubscriptionId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the vendor build class reports the brand checked below. Any failure,
     * including a missing class, gives false.
     */
    private static boolean isHarmonyOs(){
        try{
            Class<?> ec = Class.forName("com.huawei.system.BuildEx");
            Object invoke = ec.getMethod("getOsBrand").invoke(ec);
            return "Harmony".equalsIgnoreCase(invoke.toString());
        }
        catch (Throwable throwable ){
            return false;
        }
    }

    /**
     * Requires API 26 or later plus both the phone-state and the coarse-location grants; otherwise
     * returns false. On matching vendor devices at API 29 or later, only the vendor
     * radio-technology value decides, and the ServiceState text check is skipped.
     */
    private boolean checkFiveGNetwork() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                ServiceState serviceState = telephonyManager.getServiceState();
                if(HwUtil.isHuaweiDevice()&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    int radioTech = getHuaweiRadioTech(serviceState);
                    if (radioTech == TelephonyManager.NETWORK_TYPE_NR) {
                        netModeDesc = "Mode:networkTypeOnHw [Method]";
                        return true;
                    }
                    return false;
                }
                if (serviceState != null && containsFiveGState(serviceState.toString())) {
                    netModeDesc = "Mode:isServiceStateFiveGAvailable [Method]";
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Reads the stored id, or creates a random UUID and stores it when none is saved, so later
     * calls reuse it. The result is "TS" followed by the upper-cased short MD5 of that UUID.
     */
    public String getUniqueId() {
        String androidID = "";
        String uniqueID;
        if (StringUtils.isEmpty(androidID)) {
            uniqueID = PreferenceStore.getUniqueId(appContext);
            if (StringUtils.isEmpty(uniqueID)) {
                uniqueID = UUID.randomUUID().toString();
                PreferenceStore.saveUniqueId(appContext, uniqueID);
            }

            String deviceId = "TS" + Md5Util.shortMd5(uniqueID).toUpperCase();
            Logger.info("MyPhone", "uniqueID:" + uniqueID);
            return deviceId;
        }
        return "";
    }

    /**
     * Stores a network type from a single test, then logs the SIM and network details again. That
     * logging calls getNetType, so this returns true only when that call reached its fallback
     * after the telephony types gave 0.
     */
    public boolean notifySingleNetType( int netType){
        Logger.info("MyPhone", "notifySingleCheckNetType netType:"+netType);
        singleNetType = netType;
        logDeviceInfo(true);
        return !netTypeChecking;
    }

    /**
     * force true skips the fixed device lines and logs only SIM, network and operator details,
     * which can change with the card or the connection.
     */
    private void logDeviceInfo(boolean force) {
        if (!force) {
            Logger.info("MyPhone", "Manufacturer: " + getManufacturer());
            Logger.info("MyPhone", "DeviceModel:" + getModel());
            Logger.info("MyPhone", "OSVersion:" + getOsVersion());
            Logger.info("MyPhone", "KernalVersion: " + getKernelVersion());
            Logger.info("MyPhone", "InnerVersion: " + getBoard());
            Logger.info("MyPhone", "RadioVersion: " + getRadioVersion());
            Logger.info("MyPhone", "DeviceId: " + getUniqueId());
        }
        Logger.info("MyPhone", "SimState: " + getSimState());
        Logger.info("MyPhone", "NetType: " + getNetType() + "\t" + netModeDesc);
        Logger.info("MyPhone", "SingleNetType: " + singleNetType);
        Logger.info("MyPhone", "MobileOperatorName: " + getOperatorName());
        Logger.info("MyPhone", "MccFromImsi: " + getMcc());
        Logger.info("MyPhone", "MncFromImsi: " + getMnc());
    }


    /**
     * The imei field receives the generated unique id, not a hardware identifier. Operator, MCC
     * and MNC go through the profile's validate setters.
     */
    public UserProfile buildDeviceInfo() {
        UserProfile deviceInfo = new UserProfile();
        String unique = getUniqueId();
        if (unique == null) {
            unique = "";
        }

        deviceInfo.setImei(unique);
        deviceInfo.setModel(getModel());
        deviceInfo.setOsVersion(getOsVersion());
        deviceInfo.setBaseband(getRadioVersion());
        deviceInfo.setKernel(getKernelVersion());
        deviceInfo.setInnerVersion(getBoard());

        deviceInfo.validateOperatorName(getOperatorName()); // 中国移动/中国联通/中国电信/中国广电/其他
        deviceInfo.validateMcc(getMcc());               // 移动国家码
        deviceInfo.validateMnc(getMnc());              // 运营商区号，中国移动00/02/04/07/08/20
        deviceInfo.setAppName(AppInfo.getAppName(appContext) + AppInfo.getAppVersionCode(appContext));
        deviceInfo.setManufacturer(Build.MANUFACTURER.toLowerCase());             // 制造商
        return deviceInfo;
    }

    public String getModel() {
        String deviceModel;
        try {
            deviceModel = Build.MODEL;
        } catch (Exception e) {
            deviceModel = "";
            e.printStackTrace();
        }
        return deviceModel;
    }

    public String getDeviceIdOrEmpty() {
        String deviceId = getUniqueId();
        if(deviceId == null) {
            deviceId = "";
        }
        return deviceId;
    }

    public String getBoard() {
        String board = "";
        try {
            board = sanitize(Build.BOARD);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return board;
    }

    /**
     * Runs cat on /proc/version, joins all output lines, and takes the word after the first
     * "version ". For example, "Linux version 4.14.1-abc (b@h) ..." gives "4.14.1-abc".
     */
    public String getKernelVersion() {
        String kernelVersion = "";
        Process process = null;
        InputStreamReader ir = null;
        BufferedReader input = null;
        try {
            process = Runtime.getRuntime().exec("cat" + " /proc/version");
        } catch (IOException e) {
            e.printStackTrace();
        }

        InputStream inputStream = process.getInputStream();
        ir = new InputStreamReader(inputStream);
        input = new BufferedReader(ir, 8 * 1024);
        String procVersion = "";
        String line = "";
        try {
            while ((line = input.readLine()) != null) {
                procVersion += line;

            }
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            process.destroy();
        }
        if (procVersion != "") {
            int beginIndex = procVersion.indexOf("version ");
            String afterVersion = procVersion.substring(beginIndex + 8);
            int endIndex = afterVersion.indexOf(" ");
            kernelVersion = afterVersion.substring(0, endIndex);
        }
        Logger.info("MyPhone", "getKernalVersion:" + kernelVersion);
        return sanitize(kernelVersion);
    }

    public String getManufacturer() {
        String manufacturer;
        try {
            manufacturer = Build.MANUFACTURER;
        } catch (Exception e) {
            manufacturer = "";
            e.printStackTrace();
        }
        return manufacturer;
    }


    /**
     * When a default data subscription was matched, its MCC is used: the string form on API 29 and
     * later, the int form before that. Otherwise the first three characters of the SIM operator
     * code are used, so 46001 gives 460.
     */
    public String getMcc() {
        String mcc = "";
        if (slotIndex > -1 && slotCount > 0) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mcc = String.valueOf(mSubInfoList.get(slotIndex).getMccString());
            }else {
                mcc = String.valueOf(mSubInfoList.get(slotIndex).getMcc());
            }
        } else {
            // fallback
            String mccMnc = telephonyManager.getSimOperator();
            if (mccMnc != null && !mccMnc.equals("")) {
                mcc = mccMnc.substring(0, 3);
            }
        }
        return mcc;
    }

    /**
     * Makes the same choice as getMcc. The fallback takes characters 3 and 4 of the operator code,
     * so 46001 gives 01, and a three-digit MNC is cut to two digits.
     */
    public String getMnc() {
        String mnc = "";
        if (slotIndex > -1 && slotCount > 0) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mnc = String.valueOf(mSubInfoList.get(slotIndex).getMncString());
            }else {
                mnc = String.valueOf(mSubInfoList.get(slotIndex).getMnc());
            }
        } else {
            // fallback
            String mccMnc = telephonyManager.getSimOperator();
            if (mccMnc != null && !mccMnc.equals("")) {
                mnc = mccMnc.substring(3, 5);
            }
        }
        return mnc;
    }

    /**
     * On API 29 and later with a matched subscription, joins getMcc and getMnc. Otherwise returns
     * the SIM operator code, or "0" when that code is empty.
     */
    public String getMccMnc() {
        String mccMnc = "0";
        String temp;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if ((mSubInfoList.size() > 0 && slotIndex > -1)) {
                temp = getMcc() + getMnc();
                return temp;
            }
        }
        temp = telephonyManager.getSimOperator();
        if (!temp.isEmpty())
        {
            mccMnc = temp;
        }

        return mccMnc;
    }

    public String getOperatorName() {
        // 有些手机有两张卡，优先获取默认数据卡的信息
        String name = "";
        // The matched subscription's carrier name is used first. Otherwise the SIM operator code
        // is mapped by operatorName, and only an empty code falls back to the network operator
        // name with separators stripped.
        if (mSubInfoList.size() > 0 && slotIndex > -1) {
            name = String.valueOf(mSubInfoList.get(slotIndex).getCarrierName());
        } else {
            String mccMnc = telephonyManager.getSimOperator();
            if (!mccMnc.isEmpty()) {
                name = operatorName(mccMnc);
            } else {
                name = sanitize(telephonyManager.getNetworkOperatorName());
            }
        }
        return name;
    }

    /**
     * Checks in this order: 5G, then the telephony types. A result of 0 falls back to the type
     * reported by notifySingleNetType, then to LTE when a mobile link is up, and otherwise 0 is
     * returned.
     */
    public int getNetType(){
        netTypeChecking = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        int netType = 0;
        if (checkFiveGNetwork()) {
            netType = TelephonyManager.NETWORK_TYPE_NR;
        } else {
            netType = getNetworkType();

            // 如果是失败了，就返回明确的链接状态
            if (netType == 0) {

                netTypeChecking = false;

                // A type reported through notifySingleNetType takes priority over the LTE default.
                if(singleNetType != 0) {
                    netModeDesc = "Mode: singleCheckNetType[Status]";
                    return singleNetType;
                }

                if (NetworkUtils.isMobileConnected(appContext)) {
                    netModeDesc = "Mode: [default LTE]";
                    return TelephonyManager.NETWORK_TYPE_LTE;
                }
            }
        }
        return netType;
    }

    /**
     * Prefers a vendor platform-version system property and uses Build.VERSION.RELEASE when that
     * property is empty. The result is the prefix plus a space plus the version, for example
     * "Android 13".
     */
    public String getOsVersion() {
        String prefix = "Android";
        if (isHarmonyOs()) {
            prefix = "Harmony";
        }
        String osVersion = getSystemProperty("hw_sc.build.platform.version","");
        if(osVersion.isEmpty())
            osVersion = Build.VERSION.RELEASE;
        return prefix + " " + osVersion;
    }

    /**
     * Reads a hidden system property by reflection. An empty value or any failure returns
     * defaultVal.
     */
    private static String getSystemProperty(String propName,String defaultVal){
        try
        {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method getValue = SystemProperties.getDeclaredMethod("get",new Class[]{String.class });
            String t = (String) getValue.invoke(SystemProperties, new Object[]{propName });
            if(t.isEmpty())
                return defaultVal;
            return t;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return defaultVal;
    }

    public String getRadioVersion() {
        String version = "";
        try {
            version = Build.getRadioVersion();
            if (version != null) {
                // Keeps only the text before the first comma, so "A1,A1" gives "A1". A null radio
                // version gives an empty string.
                String[] vers = version.split(",");
                version = vers[0];
            }
            version = version == null ? "" : sanitize(version);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Tries the general, then the data, then the voice network type and keeps the first positive
     * value. When none is positive, 0 is returned and netModeDesc keeps its previous label. A
     * SecurityException returns the value reached before it was thrown.
     */
    public int getNetworkType() {
        int networkType = 0;
        try {
            networkType = telephonyManager.getNetworkType();
            if (networkType > 0) {
                netModeDesc = "Mode:TelephonyManager getNetworkType [Method]";
            } else {
                networkType = telephonyManager.getDataNetworkType();
                if (networkType > 0) {
                    netModeDesc = "Mode:TelephonyManager getDataNetworkType [Method]";
                } else {
                    networkType = telephonyManager.getVoiceNetworkType();
                    if (networkType > 0) {
                        netModeDesc = "Mode:TelephonyManager getVoiceNetworkType [Method]";
                    }
                   else{
                       networkType = 0;
                }
                }
            }

        } catch (SecurityException e) {

        }
        return networkType;
    }

    public int getSimState() {
        return telephonyManager.getSimState();
    }

    /**
     * To be called when the SIM changes. It reloads the subscriptions and the default data match,
     * then logs the details that may have changed.
     */
    public void onCardChanged() {
        Logger.info("MyPhone", "notifyCardChange");
        refreshSubscriptions();
        logDeviceInfo(true);
    }
}
