/*
 * Static accessors over the app's default SharedPreferences, plus one in-memory string. Each save
 * method writes a key with commit, which finishes the disk write before returning. Its matching
 * getter reads the same key with a fixed default, so a key renamed on only one side silently reads
 * the default. Grouped records such as the location, the speed server and the region are stored as
 * one key per field and rebuilt into ClientInfo, SpeedServer or ServerNode on read.
 */
package app.device.info;

import app.net.StringUtils;
import app.speedtest.model.ClientInfo;
import app.speedtest.model.ServerNode;
import app.speedtest.model.SpeedServer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {
    /**
     * The server match's reply, a JSON array of servers. Held in memory only and never written to
     * preferences, so it reads "" again after a process restart. The context arguments of
     * setServerList and getServerList are ignored.
     */
    public static String serverList = "";
    public static Context appContext;

    public static void saveSpeedServerAuto(Context context, boolean isAuto) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_speed_server_auto", isAuto).commit();
    }

    /**
     * Paired with getOperatorId through the key cur_operid_byip; reading before any save gives 0.
     */
    public static void saveOperatorId(Context context, int operatorId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("cur_operid_byip", operatorId).commit();
    }

    /**
     * route_mac and route_sn are read back by getRouteMac and getRouteSn, and each defaults to "".
     */
    public static void saveRouteMac(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("route_mac", value).commit();
    }

    public static void saveRouteSn(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("route_sn", value).commit();
    }

    public static void setServerList(Context context, String servers) {
        serverList = servers;
    }

    public static void saveOperatorDesc(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("cur_operdesc_byip", value).commit();
    }

    /**
     * Paired with getUniqueId, which returns "" until this has run, so an empty result means no
     * id, or an empty one, was stored.
     */
    public static void saveUniqueId(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("unique_id", value).commit();
    }

    public static void saveOuterIp(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("outer_ip", value).commit();
    }

    public static int getOperatorId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("cur_operid_byip", 0);
    }

    public static String getRouteMac(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("route_mac", "");
    }

    public static String getRouteSn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("route_sn", "");
    }

    public static String getServerList(Context context) {
        return serverList;
    }

    public static String getOperatorDesc(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("cur_operdesc_byip", "");
    }
    public static String getUniqueId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("unique_id", "");
    }

    public static String getOuterIp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("outer_ip", "");
    }

    /**
     * Each key holds the ClientInfo field of its name. Change a key here and in getLocation
     * together. All nine values go out in one commit.
     */
    public static void saveLocation(Context context, ClientInfo location) {
        // A single editor gathers every field; a null ClientInfo throws before anything is
        // written.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pref_location_longitude", location.getLongitude());
        editor.putString("pref_location_latitude", location.getLatitude());
        editor.putString("pref_location_province", location.getProvince());
        editor.putString("pref_location_city", location.getCity());
        editor.putString("pref_location_district", location.getDistrict());
        editor.putString("pref_location_address", location.getAddress());
        editor.putString("pref_location_town", location.getTown());
        // Source is the only int field and all others are strings, so getLocation must read it
        // with getInt, or SharedPreferences throws ClassCastException.
        editor.putInt("pref_location_source", location.getSource());
        editor.putString("pref_location_radius", location.getRadius());
        editor.commit();
    }

    /**
     * With nothing saved, longitude and latitude read "-1", source reads 1, and every other field
     * is empty.
     */
    public static ClientInfo getLocation(Context context) {
        // Each field goes through its own getDefaultSharedPreferences call. The setter order
        // differs from saveLocation, which does not matter because the keys, not the order, link
        // the two.
        ClientInfo location = new ClientInfo();
        location.setLongitude(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_location_longitude", "-1"));
        location.setLatitude(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_location_latitude", "-1"));
        location.setProvince(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_location_province", ""));
        location.setCity(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_location_city", ""));
        location.setDistrict(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_location_district", ""));
        location.setAddress(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_location_address", ""));
        location.setSource(PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_location_source", 1));
        location.setRadius(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_location_radius", ""));
        location.setTown(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_location_town", ""));
        return location;
    }

    public static SpeedServer getServerConfig(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing host IP key gives null here. Like any value that StringUtils.isEmpty rejects,
        // it makes the method return null, so callers must handle a missing server.
        String hostip = settings.getString("pref_server_hostip", null);
        if (StringUtils.isEmpty(hostip)) {
            return null;
        }
        // Arguments follow the SpeedServer constructor order, and absent keys fall back to ids of
        // "0", port "8080", type 0, valid "1" and "" elsewhere. pref_server_location feeds the
        // city, pref_server_oper the ISP and pref_server_pname the province, matching
        // saveServerConfig.
        SpeedServer server = new SpeedServer(settings.getString("pref_server_cityid", "0"), settings.getString("pref_server_geoid", "0"), settings.getString("pref_server_hostid", "0"), hostip, settings.getString("pref_server_hostname", ""), settings.getString("pref_server_location", ""), settings.getString("pref_server_oper", ""), settings.getString("pref_server_pname", ""), settings.getString("pref_server_port", "8080"), settings.getInt("pref_server_type", 0), settings.getString("pref_server_user", ""), settings.getString("pref_server_passwd", ""), settings.getString("pref_server_downloadfile", ""), settings.getString("pref_server_uploadpath", ""), settings.getString("pref_server_valid", "1"));
        return server;
    }

    /**
     * Keep the keys in step with getServerConfig. Returns the same instance it was given.
     */
    public static SpeedServer saveServerConfig(Context context, SpeedServer server) {
        // Writes all fifteen fields in one commit. Its field-to-key mapping (id to hostid, ip to
        // hostip, city to location, isp to oper, province to pname) must mirror the constructor
        // arguments in getServerConfig. A server whose ip StringUtils.isEmpty rejects is still
        // saved but reads back as null, and a null server throws before any write.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_server_cityid", server.cityId).putString("pref_server_geoid", server.geoId).putString("pref_server_hostid", server.id).putString("pref_server_hostip", server.ip).putString("pref_server_hostname", server.hostname).putString("pref_server_location", server.city).putString("pref_server_oper", server.isp).putString("pref_server_pname", server.province).putString("pref_server_port", server.port).putInt("pref_server_type", server.type).putString("pref_server_user", server.user).putString("pref_server_passwd", server.password).putString("pref_server_downloadfile", server.downloadFile).putString("pref_server_uploadpath", server.uploadPath).putString("pref_server_valid", server.valid).commit();
        return server;
    }

    public static float getUsedFlow(Context context) {
        // Used flow is a float key defaulting to 0.0, while max_flow is an int defaulting to 5120.
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat("used_flow", 0.0f);
    }

    public static int getMaxFlow(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("max_flow", 5120);
    }

    /**
     * This class only reads flow_limit, grant_phone and verCode, which default to false, false and
     * 1.0.
     */
    public static boolean isFlowLimited(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("flow_limit", false);
    }

    public static boolean isPhoneGranted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("grant_phone", false);
    }

    /**
     * verCode must have been written as a float for getFloat to succeed, or a ClassCastException
     * follows.
     */
    public static float getVersionCode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat("verCode", 1.0f);
    }

    public static ServerNode getRegionInfo(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The eleven values go to ServerNode in this order, with latitude before longitude; both
        // are floats defaulting to 0.0, and the strings default to "".
        ServerNode server = new ServerNode(settings.getString("cun_prov", ""), settings.getString("cun_city", ""), settings.getString("cun_district", ""), settings.getString("cun_xiangz", ""), settings.getString("cun_cun", ""), settings.getString("cun_address", ""), settings.getString("cun_changsuo_scene", ""), settings.getString("cun_changsuo_type", ""), settings.getString("cun_changsuo_pos", ""), settings.getFloat("cun_latitude", 0.0f), settings.getFloat("cun_longitude", 0.0f));
        return server;
    }

    public static int getContractBand(Context context) {
        // qianyue_band reads 0 when it was never saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("qianyue_band", 0);
    }
}
