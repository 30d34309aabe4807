/*
 * Serialises a batch of measurement results into semicolon-separated CSV text, packs it into a zip
 * under the work directory and uploads every pending zip found there. exportAndUpload walks the
 * results in order and starts a new CSV file whenever the task type changes. It calls buildCsvRow
 * with isFirst set for the first result of each file, so the header line is written once per file.
 * Each row has type-specific columns followed by a shared block of device, location, network,
 * Wi-Fi and cell columns. The upload step runs only when the network is connected. A zip is
 * deleted only after the server accepts it, so failed uploads are retried by later calls.
 */
package app.settings;

import app.device.info.NetworkUtils;
import app.device.info.PreferenceStore;
import app.device.info.SpeedFormatter;
import app.dns.DnsResult;
import app.dns.http.HttpResult;
import app.monitor.net.NetInfo;
import app.net.DateUtil;
import app.net.FileUtil;
import app.net.HttpUtil;
import app.net.Logger;
import app.net.Md5Util;
import app.ping.task.PingResult;
import app.net.conn.SpeedReport;
import app.pageload.PageResult;
import app.speed.download.DownloadResult;
import app.speed.game.GameResult;
import app.speedtest.model.AppConfig;
import app.speedtest.model.ClientInfo;
import app.speedtest.model.ServerNode;
import app.speedtest.model.TestSettings;
import app.speedtest.model.UserProfile;
import app.task.TaskResult;
import app.task.TaskTypeNames;
import app.traceroute.TracerouteResult;
import app.video.SpeedTestResult;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DataUploader {

    /**
     * Used by buildCsvRow for the preference lookups (contract band, region, route MAC and SN).
     * exportAndUpload takes its own context for the network check.
     */
    private Context appContext;

    public DataUploader(Context context) {
        this.appContext = context;
    }

    // Builds the CSV lines for one result; with isFirst the header line for its type comes first.
    private String buildCsvRow(UserProfile user, ClientInfo client, NetInfo netInfo, TestSettings wifi, TaskResult result, boolean isFirst) {
        // Only the header (when isFirst) and the data rows below go into this builder; the caller
        // concatenates the results per file.
        StringBuilder csvBuilder = new StringBuilder();
        // Each type header ends with ";" so the shared device and network header can follow on the
        // same line. An unknown result type gets only the shared header.
        if (isFirst) {
            if (result instanceof SpeedReport) {
                csvBuilder.append("event_time;server_id;server_name;test_protol;ping_delay;tcp_shake_delay;down_avg;down_max;up_avg;up_max;qianyue_band;rtt_jitter;ping_loss;");
            } else if (result instanceof PageResult) {
                csvBuilder.append("event_time;page_name;page_url;page_ip;http_code;dns_delay;connect_delay;request_delay;firstbyte_delay;response_delay;down_delay;down_size;pageopen_delay;pagedown_size;firstscreen_delay;test_fail_reason;qianyue_band;");
            } else if (result instanceof SpeedTestResult) {
                csvBuilder.append("event_time;video_name;video_url;video_redirect_url;video_ip;video_quality;dns_delay;reproduction_delay;avg_speed;max_speed;rebuff_count;rebuff_totaltime;video_frequency;rtt;video_server_loc;play_bitrate;total_bitrate;video_width;video_height;video_duration;max_single_rebufflatency;recv_latency;stalling_ratio;play_duration;request_result;play_result;play_fail_reason;video_server_isinner;pkg_loss;tcp_shake_delay;vidoe_province_isinner;band_limit;qianyue_band;");
            } else if (result instanceof DownloadResult) {
                csvBuilder.append("event_time;file_name;file_url;dns_delay;conn_delay;req_delay;down_delay;down_bytes;http_code;file_ip;avg_speed;max_speed;qianyue_band;redirect_url;redirect_ip;test_fail_reason;redt_count;");
            } else if (result instanceof PingResult) {
                csvBuilder.append("event_time;ping_url;ping_tool;pkg_size;try_num;suc_num;pkg_loss;avg_delay;terminal_result;rtt_jitter;");
            } else if (result instanceof DnsResult) {
                csvBuilder.append("event_time;dns_name;test_protol;dns_ip;dns_delay;terminal_result;");
            } else if (result instanceof TracerouteResult) {
                csvBuilder.append("event_time;tracert_url;test_protol;route_count;terminal_result;");
            } else if (result instanceof HttpResult) {
                csvBuilder.append("event_time;dig_name;site_name;rep_status;answer_count;authority_count;additional_count;cnames;ips;query_time;server;output_format;dtype;");
            } else if (result instanceof GameResult) {
                csvBuilder.append("event_time;game_name;server_name;server_type;server_ip;dns_delay;pkg_loss;rtt_avg;drop_reason;rtt_jitter;");
            }

            // This shared header holds 47 column names and is the only line that ends in CRLF; the
            // rows below must produce the same 47 fields in this order.
            csvBuilder.append("AutoSeq;Imei;Imsi;Model;Manufacture;OsVersion;BaseBand;Kernel;InnerVersion;AppName;Province;City;Address;Longitude;Latitude;Soure;NetClassId;NetTypeName;OperatorClassId;Operator;WifiSsid;WifiBssid;WifiRssi;WifiSnr;WifiStandard;WifiFrequency;WifiLinkspeed;LteCi;LtePci;LteTac;LteRssi;LteRsrp;LteRsrq;LteSinr;nrPci;nrTac;nrCi;nrRsrp;nrRsrq;nrSinr;InnerIP;InnerIPv6;WifiIPv6;ImsIPv6;OuterIP;RouteMac;RouteSn\r\n");
        }

        // The data row is written getCategory() times; a value of zero or less leaves only the
        // header, if any.
        for (int i = 0; i < result.getCategory(); i++) {
            // Type-specific columns; an unknown type adds none and no separator.
            if (result instanceof SpeedReport) {
                // The server name gets "_IPV6" appended for IPv6 servers ("node1" becomes
                // "node1_IPV6"), and the test_protol column holds 1 for IPv6 and 0 otherwise.
                SpeedReport speedReport = (SpeedReport) result;
                csvBuilder.append(speedReport.getEventTime()).append(";");
                csvBuilder.append(speedReport.getServer().id).append(";");
                String serverName = speedReport.getServer().hostname;
                if (speedReport.getServer().isIpv6) serverName += "_IPV6";
                csvBuilder.append(serverName).append(";");
                csvBuilder.append(speedReport.getServer().isIpv6 ? 1 : 0).append(";");
                csvBuilder.append(speedReport.getPingStats().getAvgDelay()).append(";");
                csvBuilder.append(speedReport.getPingStats().getAvgDelay()).append(";");
                csvBuilder.append(SpeedFormatter.scaleKilo(speedReport.getDownStats().getTrimmedAverage())).append(";");
                csvBuilder.append(SpeedFormatter.scaleKilo(speedReport.getDownStats().getPeak())).append(";");
                csvBuilder.append(SpeedFormatter.scaleKilo(speedReport.getUpStats().getTrimmedAverage())).append(";");
                csvBuilder.append(SpeedFormatter.scaleKilo(speedReport.getUpStats().getPeak())).append(";");
                // The contract band is read from preferences for every row rather than taken from
                // the result.
                csvBuilder.append(PreferenceStore.getContractBand(appContext)).append(";");
                csvBuilder.append(speedReport.getPingStats().getJitter()).append(";");
                csvBuilder.append(speedReport.getPingStats().getLossRate()).append(";");
            } else if (result instanceof PageResult) {
                // The bare ";" appends leave request_delay and response_delay empty, so this
                // branch writes 17 fields, matching the 17 names in the PageResult header.
                PageResult pageResult = (PageResult) result;
                csvBuilder.append(pageResult.getEventTime()).append(";");
                csvBuilder.append(pageResult.getPageName()).append(";");
                csvBuilder.append(pageResult.getPageUrl()).append(";");
                csvBuilder.append(pageResult.getPageIp()).append(";");
                csvBuilder.append(pageResult.getHttpCode()).append(";");
                csvBuilder.append(pageResult.getDnsDelay()).append(";");
                csvBuilder.append(pageResult.getConnectDelay()).append(";");
                csvBuilder.append(";");
                csvBuilder.append(pageResult.getFirstPacketDelay()).append(";");
                csvBuilder.append(";");
                csvBuilder.append(";");
                csvBuilder.append(pageResult.getDownDelay()).append(";");
                csvBuilder.append(pageResult.getPageOpenDelay()).append(";");
                csvBuilder.append(pageResult.getPageDownSize()).append(";");
                csvBuilder.append(pageResult.getFirstScreenDelay()).append(";");
                csvBuilder.append(pageResult.getDropReason()).append(";");
                csvBuilder.append(PreferenceStore.getContractBand(appContext)).append(";");
            } else if (result instanceof SpeedTestResult) {
                SpeedTestResult speedTestResult = (SpeedTestResult) result;
                csvBuilder.append(speedTestResult.getEventTime()).append(";");
                csvBuilder.append(speedTestResult.getVideoName()).append(";");
                csvBuilder.append(speedTestResult.getVideoUrl()).append(";");
                csvBuilder.append(speedTestResult.getRedirectUrl()).append(";");
                csvBuilder.append(speedTestResult.getVideoIp()).append(";");
                csvBuilder.append(speedTestResult.getVideoQuality()).append(";");
                csvBuilder.append(speedTestResult.getDnsDelay()).append(";");
                csvBuilder.append(speedTestResult.getFirstBufferDelay()).append(";");
                // Speeds are only reported when playback did not fail (fail reason -1).
                csvBuilder.append(speedTestResult.getPlayFailReason() == -1 ? SpeedFormatter.scaleKilo((double) speedTestResult.getAvgSpeed()) : -1.0).append(";");
                csvBuilder.append(speedTestResult.getPlayFailReason() == -1 ? SpeedFormatter.scaleKilo((double) speedTestResult.getMaxSpeed()) : -1.0).append(";");
                csvBuilder.append(speedTestResult.getRebufferCount()).append(";");
                csvBuilder.append(speedTestResult.getRebufferTotalTime()).append(";");
                csvBuilder.append(speedTestResult.getVideoFrequency()).append(";");
                csvBuilder.append(speedTestResult.getRtt()).append(";");
                csvBuilder.append(speedTestResult.getIpLocation()).append(";");
                csvBuilder.append(speedTestResult.getPlayBitrate()).append(";");
                csvBuilder.append(speedTestResult.getTotalBitrate()).append(";");
                csvBuilder.append(speedTestResult.getVideoWidth()).append(";");
                csvBuilder.append(speedTestResult.getVideoHeight()).append(";");
                csvBuilder.append(speedTestResult.getVideoDuration()).append(";");
                csvBuilder.append(speedTestResult.getMaxSingleRebufferLatency()).append(";");
                csvBuilder.append(speedTestResult.getReceiveLatency()).append(";");
                csvBuilder.append(speedTestResult.getStallRate()).append(";");
                csvBuilder.append(speedTestResult.getPlayDuration()).append(";");
                // Booleans are written as 1 or 0 rather than as true or false.
                csvBuilder.append(speedTestResult.isRequestSuccess() ? 1 : 0).append(";");
                csvBuilder.append(speedTestResult.isPlaySuccess() ? 1 : 0).append(";");
                csvBuilder.append(speedTestResult.getPlayFailReason()).append(";");
                csvBuilder.append(speedTestResult.getServerInner()).append(";");
                csvBuilder.append(speedTestResult.getPacketLoss()).append(";");
                csvBuilder.append(speedTestResult.getTcpShakeDelay()).append(";");
                csvBuilder.append(speedTestResult.getProvinceInner()).append(";");
                csvBuilder.append(speedTestResult.getBandLimit()).append(";");
                csvBuilder.append(PreferenceStore.getContractBand(appContext)).append(";");
            } else if (result instanceof DownloadResult) {
                DownloadResult downloadResult = (DownloadResult) result;
                csvBuilder.append(downloadResult.getEventTime()).append(";");
                csvBuilder.append(downloadResult.getFileName()).append(";");
                csvBuilder.append(downloadResult.getUrl()).append(";");
                csvBuilder.append(downloadResult.getDnsDelay()).append(";");
                csvBuilder.append(downloadResult.getConnDelay()).append(";");
                csvBuilder.append(downloadResult.getRequestDelay()).append(";");
                csvBuilder.append(downloadResult.getDownloadDelay()).append(";");
                csvBuilder.append(downloadResult.getTotalBytes()).append(";");
                csvBuilder.append(downloadResult.getResponseCode()).append(";");
                csvBuilder.append(downloadResult.getIp()).append(";");
                csvBuilder.append(downloadResult.getAvgSpeed()).append(";");
                csvBuilder.append(downloadResult.getMaxSpeed()).append(";");
                csvBuilder.append(PreferenceStore.getContractBand(appContext)).append(";");
                csvBuilder.append(downloadResult.getRedirectUrl()).append(";");
                csvBuilder.append(downloadResult.getRedirectIp()).append(";");
                csvBuilder.append(downloadResult.getErrorCode()).append(";");
                csvBuilder.append(downloadResult.getRedirectCount()).append(";");
            } else if (result instanceof PingResult) {
                PingResult pingResult = (PingResult) result;
                // All ten PingResult fields map to the ten names in its header.
                csvBuilder.append(pingResult.getEventTime()).append(";");
                csvBuilder.append(pingResult.getTargetAddress()).append(";");
                csvBuilder.append(pingResult.getTtl()).append(";");
                csvBuilder.append(pingResult.getPacketBytes()).append(";");
                csvBuilder.append(pingResult.getSentCount()).append(";");
                csvBuilder.append(pingResult.getReceivedCount()).append(";");
                csvBuilder.append(pingResult.getLossRate()).append(";");
                csvBuilder.append(pingResult.getAvgDelay()).append(";");
                // The raw tool output is escaped so its semicolons and line breaks cannot split
                // the field or the row.
                csvBuilder.append(escapeCsvValue(pingResult.getRawOutput())).append(";");
                // Jitter is scaled by 1000 and truncated, not rounded: 0.0123F becomes 12.3 and
                // then 12.
                csvBuilder.append((int) (pingResult.getJitter() * 1000.0F)).append(";");
            } else if (result instanceof DnsResult) {
                DnsResult dnsResult = (DnsResult) result;
                csvBuilder.append(dnsResult.getEventTime()).append(";");
                csvBuilder.append(dnsResult.getQueryType()).append(";");
                // The empty field fills the test_protol column, keeping the six DNS fields aligned
                // with the header.
                csvBuilder.append(";");
                csvBuilder.append(dnsResult.getIp()).append(";");
                csvBuilder.append(dnsResult.getCostTime()).append(";");
                csvBuilder.append(dnsResult.getRawAnswers()).append(";");
            } else if (result instanceof TracerouteResult) {
                TracerouteResult tracerouteResult = (TracerouteResult) result;
                csvBuilder.append(tracerouteResult.getEventTime()).append(";");
                csvBuilder.append(tracerouteResult.getUrl()).append(";");
                // As with DNS, test_protol is left empty so the five traceroute fields match the
                // header.
                csvBuilder.append(";");
                csvBuilder.append(tracerouteResult.getHopCount()).append(";");
                csvBuilder.append(escapeCsvValue(tracerouteResult.getRawOutput())).append(";");
            } else if (result instanceof HttpResult) {
                HttpResult httpResult = (HttpResult) result;
                csvBuilder.append(httpResult.getEventTime()).append(";");
                csvBuilder.append(httpResult.getHost()).append(";");
                csvBuilder.append(httpResult.getTitle()).append(";");
                csvBuilder.append(httpResult.getResultState()).append(";");
                csvBuilder.append(httpResult.getResultCode()).append(";");
                csvBuilder.append(httpResult.getStatusCode()).append(";");
                csvBuilder.append(httpResult.getRetryCount()).append(";");
                csvBuilder.append(httpResult.getCnames()).append(";");
                csvBuilder.append(httpResult.getIp()).append(";");
                csvBuilder.append(httpResult.getLookupTime()).append(";");
                csvBuilder.append(httpResult.getServerAddress()).append(";");
                // This value is escaped so any separators or line breaks it holds stay inside the
                // field.
                csvBuilder.append(escapeCsvValue(httpResult.getTestState())).append(";");
                csvBuilder.append(httpResult.getDigType()).append(";");
            } else if (result instanceof GameResult) {
                GameResult gameResult = (GameResult) result;
                csvBuilder.append(gameResult.getEventTime()).append(";");
                csvBuilder.append(gameResult.getGameName()).append(";");
                csvBuilder.append(gameResult.getServerName()).append(";");
                csvBuilder.append(gameResult.getServerType()).append(";");
                csvBuilder.append(gameResult.getResolvedIp()).append(";");
                csvBuilder.append(gameResult.getDnsDelay()).append(";");
                // Loss, delay and jitter come from the game result's own stats object.
                csvBuilder.append(gameResult.getStats().getLossRate()).append(";");
                csvBuilder.append(gameResult.getStats().getAvgDelay()).append(";");
                csvBuilder.append(gameResult.getDropReason()).append(";");
                csvBuilder.append(gameResult.getStats().getJitter()).append(";");
            }

            // The shared block starts here for every result type, including types that wrote no
            // specific columns.
            csvBuilder.append(result.getAutoSeq()).append(";");
            csvBuilder.append(user.getImei()).append(";");
            csvBuilder.append(user.getImsi()).append(";");
            csvBuilder.append(user.getModel()).append(";");
            csvBuilder.append(user.getManufacturer()).append(";");
            csvBuilder.append(user.getOsVersion()).append(";");
            csvBuilder.append(user.getBaseband()).append(";");
            csvBuilder.append(user.getKernel()).append(";");
            csvBuilder.append(user.getInnerVersion()).append(";");
            csvBuilder.append(user.getAppName()).append(";");

            // When AppConfig.logEnabled is set, location comes from the region stored in
            // preferences; otherwise it comes from the ClientInfo passed in.
            if (AppConfig.logEnabled) {
                ServerNode regionInfo = PreferenceStore.getRegionInfo(appContext);
                csvBuilder.append(regionInfo.province).append(";");
                csvBuilder.append(regionInfo.city).append(";");
                csvBuilder.append(regionInfo.getDisplayName()).append(";");
                csvBuilder.append(regionInfo.longitude).append(";");
                csvBuilder.append(regionInfo.latitude).append(";");
                // Neither branch ends the Source field with a separator; the append after the
                // if/else supplies it for both.
                csvBuilder.append(client.getSource() + 10);
            } else {
                csvBuilder.append(client.getProvince()).append(";");
                csvBuilder.append(client.getCity()).append(";");
                csvBuilder.append(client.getAddress()).append(";");
                csvBuilder.append(client.getLongitude()).append(";");
                csvBuilder.append(client.getLatitude()).append(";");
                csvBuilder.append(client.getSource());
            }

            csvBuilder.append(";");
            csvBuilder.append(netInfo.getNetClassId()).append(";");
            csvBuilder.append(netInfo.getNetTypeName()).append(";");
            csvBuilder.append(netInfo.getOperatorClassId()).append(";");
            csvBuilder.append(netInfo.getSimOperator()).append(";");
            // Without Wi-Fi data, seven empty fields stand in for SSID through link speed. With
            // Wi-Fi data, the WifiSnr column is always left empty.
            if (wifi != null) {
                csvBuilder.append(wifi.ssid).append(";");
                csvBuilder.append(wifi.bssid).append(";");
                csvBuilder.append(wifi.rssi).append(";");
                csvBuilder.append(";");
                csvBuilder.append(wifi.wifiStandard).append(";");
                csvBuilder.append(wifi.frequency).append(";");
                csvBuilder.append(wifi.linkSpeed).append(";");
            } else {
                csvBuilder.append(";;;;;;;");
            }

            // Without signal data, thirteen empty fields stand in for the seven LTE and six NR
            // columns.
            if (netInfo.getSignal() != null) {
                csvBuilder.append(netInfo.getSignal().getLteCi()).append(";");
                csvBuilder.append(netInfo.getSignal().getLtePci()).append(";");
                csvBuilder.append(netInfo.getSignal().getLteTac()).append(";");
                csvBuilder.append(netInfo.getSignal().getLteRssi()).append(";");
                csvBuilder.append(netInfo.getSignal().getLteRsrp()).append(";");
                csvBuilder.append(netInfo.getSignal().getLteRsrq()).append(";");
                csvBuilder.append(netInfo.getSignal().getLteRssnr()).append(";");
                csvBuilder.append(netInfo.getSignal().getNrPci()).append(";");
                csvBuilder.append(netInfo.getSignal().getNrTac()).append(";");
                csvBuilder.append(netInfo.getSignal().getNrCi()).append(";");
                csvBuilder.append(netInfo.getSignal().getNrRsrp()).append(";");
                csvBuilder.append(netInfo.getSignal().getNrRsrq()).append(";");
                csvBuilder.append(netInfo.getSignal().getNrSinr()).append(";");
            } else {
                csvBuilder.append(";;;;;;;;;;;;;");
            }

            csvBuilder.append(netInfo.getInnerIp()).append(";");
            csvBuilder.append(netInfo.getInnerIpv6()).append(";");
            csvBuilder.append(netInfo.getWifiIpv6()).append(";");
            csvBuilder.append(netInfo.getImsIpv6()).append(";");
            csvBuilder.append(netInfo.getOuterIp()).append(";");
            csvBuilder.append(PreferenceStore.getRouteMac(appContext)).append(";");
            // RouteSn is the last column, so it ends the row with CRLF instead of a separator.
            csvBuilder.append(PreferenceStore.getRouteSn(appContext)).append("\r\n");
        }

        return csvBuilder.toString();
    }

    /**
     * Commas become spaces, semicolons become "#" and line feeds become "||", so "a;b\nc" becomes
     * "a#b||c". Carriage returns are left as they are. A null input throws NullPointerException.
     */
    private String escapeCsvValue(String input) {
        return input.replace(",", " ").replace(";", "#").replace("\n", "||");
    }

    /**
     * Returns false when no CSV was produced, when the zip could not be written or when there is
     * no network. Otherwise it returns true, whatever the individual uploads return.
     */
    public boolean exportAndUpload(Context context, UserProfile user, ClientInfo client, NetInfo netInfo, List<TaskResult> results, TestSettings wifi) {
        StringBuilder csvBuilder = new StringBuilder();
        Map<String, String> fileDataMap = new HashMap<>();
        String currentFileName = "";
        // -1 makes the first result open a new file, unless its own task type is -1. In that case
        // its rows have no file name and are never stored.
        int lastTaskType = -1;

        // The date and time are taken once, so every CSV and the zip from one call share the same
        // stamp.
        String currentDateStr = DateUtil.compactTimestamp();
        String currentTimeStr = DateUtil.millisPart();
        String taskName = "";

        // One CSV file per run of results with the same task type.
        for (TaskResult result : results) {
            // Only adjacent results are grouped. A later run of an earlier type builds the same
            // file name, and its text replaces the earlier run in fileDataMap.
            if (result.getTaskType() != lastTaskType) {
                // Flushes the finished run before the builder is replaced.
                if (csvBuilder.length() > 0 && !currentFileName.equals("")) {
                    fileDataMap.put(currentFileName, csvBuilder.toString());
                }

                csvBuilder = new StringBuilder();
                taskName = TaskTypeNames.getNameByCode(result.getTaskType());
                // With IMEI "123", date "D", time "T" and task name "ping", the entry is
                // "123_D_T_ver_10_ping.csv".
                currentFileName = user.getImei() + "_" + currentDateStr + "_" + currentTimeStr + "_ver_10_" + taskName + ".csv";
                csvBuilder.append(this.buildCsvRow(user, client, netInfo, wifi, result, true));
                lastTaskType = result.getTaskType();
            } else {
                csvBuilder.append(this.buildCsvRow(user, client, netInfo, wifi, result, false));
            }
        }

        // The last run is never followed by a type change, so it is flushed here.
        if (csvBuilder.length() > 0 && !currentFileName.equals("")) {
            fileDataMap.put(currentFileName, csvBuilder.toString());
        }
        // Reached only when results is empty or every run lacked a file name.
        if (fileDataMap.isEmpty()) {
            Logger.error("DataUploader", "file_data_map empty");
            return false;
        }

        // The zip takes the task name of the last run, even when it holds CSV files of several
        // types.
        String zipFileName = user.getImei() + "_" + currentDateStr + "_" + currentTimeStr + "_ver_10_" + taskName + ".zip";

        // The name is appended straight onto workDir, so workDir must end with a path separator.
        String zipFilePath = AppConfig.workDir + zipFileName;
        File zipFile = new File(zipFilePath);
        // A zip that could not be written whole is deleted, so no partial file waits for upload.
        try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (Map.Entry<String, String> entry : fileDataMap.entrySet()) {
                String fileName = entry.getKey();
                ZipEntry zipEntry = new ZipEntry(fileName);
                zipOut.putNextEntry(zipEntry);
                String fileData = entry.getValue();
                Logger.info("DataUploader", fileName);
                Logger.info("DataUploader", fileData);
                // Entries are written in HashMap iteration order. Each entry is closed by the next
                // putNextEntry or by the stream closing at the end of the try block.
                zipOut.write(fileData.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            Logger.exception("DataUploader", e);
            zipFile.delete();
            return false;
        }
        // Without a network, the new zip stays in workDir, and a later connected call uploads it
        // along with any others.
        if (!NetworkUtils.isNetworkConnected(context)) return false;
        // Upload every pending zip; a file is deleted only after the server accepted it.
        String[] fileList = FileUtil.listFiles(AppConfig.workDir, new String[]{".zip"});
        for (String fileName : fileList) {
            zipFile = new File(AppConfig.workDir + fileName);
            // Bytes are read for every listed zip, though only names containing "_ver_10" are
            // posted.
            byte[] fileBytes = FileUtil.readBytes(AppConfig.workDir + fileName);
            if (fileName.contains("_ver_10")) {
                // The t parameter is md5("Android" + md5(fileName) + IMEI), so it changes with
                // every file name.
                String signature = Md5Util.md5("Android" + Md5Util.md5(fileName) + user.getImei());
                HttpUtil.HttpResult result = HttpUtil.postFile(AppConfig.uploadDataUrl + "?m=Android&i=" + user.getImei() + "&t=" + signature, fileName, fileBytes);
                // A file is removed only when the request did not fail and the reply code was 200.
                // Any other outcome leaves it in place for the next call.
                if (!result.failed && result.replyCode == 200) {
                    if (zipFile.exists()) {
                        zipFile.delete();
                    }
                }
            }
        }

        // True here means the zip was written and the upload pass ran, not that every file was
        // accepted.
        return true;
    }
}
