package app.net;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Looks up where an IP address is and which operator serves it, at the server in baseUrl:
 * GET baseUrl + "/dataServer/ip_search.php?ip=" answers
 * {"ip","province","city","operator","operatorId"}; an empty ip asks for the caller's own
 * public address.
 */
public class IpSearcher {

    public static String baseUrl = "";

    /** Operator ids and names: 0 other, 1 mobile, 2 unicom, 3 telecom, ... 8 great wall. */
    private static final String[] OPERATORS = {"其他", "移动", "联通", "电信", "鹏博士", "铁通", "广电", "教育网", "长城宽带"};

    public static class IpInfo {
        public String ip = "";
        public String province = "";
        public String city = "";
        public String operator = "";
        public int operatorId = 0;
    }

    public static class Result {
        public String location = "";
        public String isp = "";
    }

    /** Fills out with this device's public address and its place, trying up to tries times. */
    public static boolean lookupIp(IpInfo out, int tries) {
        for (int i = 0; i < tries; i++) {
            JSONObject reply = query("");
            if (reply != null) {
                out.ip = reply.optString("ip");
                out.province = reply.optString("province");
                out.city = reply.optString("city");
                out.operator = reply.optString("operator");
                out.operatorId = reply.optInt("operatorId", parseOperatorId(out.operator));
                return !out.ip.isEmpty();
            }
        }
        return false;
    }

    /** Where ip is: location is province, city and operator; isp is province and operator. */
    public static Result searchIp(String ip) {
        Result result = new Result();
        JSONObject reply = query(ip == null ? "" : ip);
        if (reply != null) {
            String province = reply.optString("province");
            String operator = reply.optString("operator");
            result.location = province + reply.optString("city") + operator;
            result.isp = province + operator;
        }
        return result;
    }

    /** The id of the operator a name such as a SIM's operator name stands for; 0 for none known. */
    public static int parseOperatorId(String name) {
        if (name != null) {
            for (int id = 1; id < OPERATORS.length; id++) {
                if (name.contains(OPERATORS[id])) {
                    return id;
                }
            }
        }
        return 0;
    }

    /** The operator's name for an id; "" for an id with none. */
    public static String operatorName(int id) {
        return id >= 0 && id < OPERATORS.length ? OPERATORS[id] : "";
    }

    private static JSONObject query(String ip) {
        try {
            HttpUtil.HttpResult result = HttpUtil.get(baseUrl + "/dataServer/ip_search.php?ip=" + URLEncoder.encode(ip, "UTF-8"));
            if (!result.failed && result.replyCode == 200) {
                return new JSONObject(result.reply);
            }
        } catch (Exception e) {
            Logger.exception("IpSearcher", e);
        }
        return null;
    }
}
