/*
 * Finds a speed test server for the client described by a ClientNetInfo. doWork puts the client
 * values into a GET query on AppConfig.mobileMatchUrl and stores the raw reply in PreferenceStore.
 * It parses the reply as a JSON array of servers, then pings them in list order and keeps the
 * first that answers, falling back to the first listed. The chosen server goes into the result
 * with status 0 and is saved. Status 121 means the request failed; 122 means a non-200 reply,
 * unparseable JSON or an empty list.
 */
package app.server;

import app.device.info.PreferenceStore;
import app.net.HostResolver;
import app.net.HttpUtil;
import app.net.Logger;
import app.net.StringUtils;
import app.ping.task.PingResult;
import app.ping.task.PingRunner;
import app.speedtest.model.AppConfig;
import app.speedtest.model.SpeedServer;
import app.task.BaseTask;
import app.task.TaskProgress;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerMatchTask extends BaseTask<ClientNetInfo, TaskProgress, ServerMatchResult> {

    public ServerMatchTask(ClientNetInfo clientNetInfo) {
        super(clientNetInfo);
    }

    @Override
    public ServerMatchResult doWork(ClientNetInfo clientNetInfo) {
        // The local and the inherited result field refer to the same object.
        ServerMatchResult serverMatchResult = result = new ServerMatchResult();
        // The ip, mobileoperid and pkg values are appended as they are. Only province, city and
        // wifioper go through URLEncoder with UTF-8.
        String urlString = AppConfig.mobileMatchUrl + "?ip=" + clientNetInfo.getIp();
        try {
            int networkType = 5; // 默认值
            if (clientNetInfo.getNetworkType() == 2) {
                networkType = 4;
            }
            urlString = urlString + "&network=" + networkType;
            urlString = urlString + "&province=" + URLEncoder.encode(clientNetInfo.getProvince(), "UTF-8");
            urlString = urlString + "&city=" + URLEncoder.encode(clientNetInfo.getCity(), "UTF-8");
            urlString = urlString + "&wifioper=" + URLEncoder.encode(clientNetInfo.getWifiOperator(), "UTF-8");
            urlString = urlString + "&mobileoperid=" + clientNetInfo.getMobileOperId();
            urlString = urlString + "&ipv6=" + (clientNetInfo.isIpv6() ? 1 : 0);
            urlString = urlString + "&model=" + "Android";
            urlString = urlString + "&pkg=" + PreferenceStore.appContext.getPackageName();
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this handler is not expected to run. If
            // it did, urlString would keep only the parameters appended before the failing step.
            Logger.info("ServerMatchTask", "can't be here");
            Logger.exception("ServerMatchTask", e);
        }
        HttpUtil.HttpResult httpResult = HttpUtil.get(urlString);
        if (httpResult.failed) {
            serverMatchResult.setStatus(121);
            return serverMatchResult;
        } else if (httpResult.replyCode != 200) {
            serverMatchResult.setStatus(122);
            return serverMatchResult;
        } else {
            // The reply is stored before it is parsed, so it is saved even when parsing fails or
            // yields no servers and status 122 is returned.
            PreferenceStore.setServerList(PreferenceStore.appContext, httpResult.reply);
            List<SpeedServer> serverList = new ArrayList();
            try {
                JSONArray servers = new JSONArray(httpResult.reply);
                for (int i = 0; i < servers.length(); i++) {
                    // Each element must be a JSON object with the six string keys read below. A
                    // missing key throws JSONException, which makes the whole result status 122
                    // even if earlier elements parsed.
                    JSONObject item = (JSONObject) servers.get(i);
                    SpeedServer speedServer = new SpeedServer();
                    speedServer.id = item.getString("hostid");
                    speedServer.province = item.getString("pname");
                    speedServer.city = item.getString("city");
                    speedServer.port = item.getString("port");
                    speedServer.hostname = item.getString("hostname");
                    speedServer.ip = item.getString("hostip");
                    // An IPv6 address must be bracketed in URLs; this flag records it.
                    speedServer.isIpv6 = HostResolver.isIpv6(speedServer.ip);
                    serverList.add(speedServer);
                }
            } catch (JSONException e) {
                Logger.exception("ServerMatchTask", e);
                serverMatchResult.setStatus(122);
                return serverMatchResult;
            }
            if (serverList.isEmpty()) {
                Logger.error("ServerMatchTask", "server_list empty exception");
                serverMatchResult.setStatus(122);
                return serverMatchResult;
            }
            // take the first server that answers the ping, otherwise the first one of the list
            SpeedServer bestServer = serverList.get(0);
            for (int i = 0; i < serverList.size(); i++) {
                SpeedServer candidate = serverList.get(i);
                // Two pings go to the server's IP, with its port string converted by
                // StringUtils.toInt.
                PingResult ping = PingRunner.ping(null, candidate.getIp(), 2, StringUtils.toInt(candidate.port));
                if (ping.getStatus() == 0) {
                    double avgDelay = ping.getAvgDelay();
                    // A server counts as answering only with ping status 0 and an average delay
                    // above 0.1. The first such server ends the loop, so later servers are not
                    // pinged.
                    if (avgDelay > 0.1d) {
                        serverMatchResult.setStatus(0);
                        bestServer = candidate;
                        break;
                    }
                }
            }
            // Status 0 is set whether or not any ping succeeded. For example, with three servers
            // and none answering, the first of the three is returned and saved.
            serverMatchResult.setStatus(0);
            serverMatchResult.setServer(bestServer);
            PreferenceStore.saveServerConfig(PreferenceStore.appContext, bestServer);
            StringBuilder sb = new StringBuilder();
            sb.append("saveSpeedServer:");
            sb.append(bestServer.toString());
            Logger.info("ServerMatchTask", sb.toString());
            return serverMatchResult;
        }
    }
}
