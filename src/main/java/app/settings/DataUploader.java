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

    private Context appContext;

    public DataUploader(Context context) {
        this.appContext = context;
    }

    // Builds the CSV lines for one result; with isFirst the header line for its type comes first.
    private String buildCsvRow(UserProfile user, ClientInfo client, NetInfo netInfo, TestSettings settings, TaskResult result, boolean isFirst) {
        StringBuilder csvBuilder = new StringBuilder();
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

            csvBuilder.append("AutoSeq;Imei;Imsi;Model;Manufacture;OsVersion;BaseBand;Kernel;InnerVersion;AppName;Province;City;Address;Longitude;Latitude;Soure;NetClassId;NetTypeName;OperatorClassId;Operator;WifiSsid;WifiBssid;WifiRssi;WifiSnr;WifiStandard;WifiFrequency;WifiLinkspeed;LteCi;LtePci;LteTac;LteRssi;LteRsrp;LteRsrq;LteSinr;nrPci;nrTac;nrCi;nrRsrp;nrRsrq;nrSinr;InnerIP;InnerIPv6;WifiIPv6;ImsIPv6;OuterIP;RouteMac;RouteSn\r\n");
        }

        for (int i = 0; i < result.getCategory(); i++) {
            // Type-specific columns; an unknown type adds none and no separator.
            if (result instanceof SpeedReport) {
                SpeedReport speedReport = (SpeedReport) result;
                csvBuilder.append(speedReport.getEventTime()).append(";");
                csvBuilder.append(speedReport.getServer().serverId).append(";");
                String serverName = speedReport.getServer().serverName;
                if (speedReport.getServer().ipv6) serverName += "_IPV6";
                csvBuilder.append(serverName).append(";");
                csvBuilder.append(speedReport.getServer().ipv6 ? 1 : 0).append(";");
                csvBuilder.append(speedReport.getPingStats().getAvgRtt()).append(";");
                csvBuilder.append(speedReport.getPingStats().getAvgRtt()).append(";");
                csvBuilder.append(SpeedFormatter.scaleKilo(speedReport.getDownloadStats().getAvgSpeed())).append(";");
                csvBuilder.append(SpeedFormatter.scaleKilo(speedReport.getDownloadStats().getMaxSpeed())).append(";");
                csvBuilder.append(SpeedFormatter.scaleKilo(speedReport.getUploadStats().getAvgSpeed())).append(";");
                csvBuilder.append(SpeedFormatter.scaleKilo(speedReport.getUploadStats().getMaxSpeed())).append(";");
                csvBuilder.append(PreferenceStore.getContractBand(appContext)).append(";");
                csvBuilder.append(speedReport.getPingStats().getJitter()).append(";");
                csvBuilder.append(speedReport.getPingStats().getLoss()).append(";");
            } else if (result instanceof PageResult) {
                PageResult pageResult = (PageResult) result;
                csvBuilder.append(pageResult.getEventTime()).append(";");
                csvBuilder.append(pageResult.getPageName()).append(";");
                csvBuilder.append(pageResult.getPageUrl()).append(";");
                csvBuilder.append(pageResult.getPageIp()).append(";");
                csvBuilder.append(pageResult.getHttpCode()).append(";");
                csvBuilder.append(pageResult.getDnsDelay()).append(";");
                csvBuilder.append(pageResult.getConnectDelay()).append(";");
                csvBuilder.append(pageResult.getRequestDelay()).append(";");
                csvBuilder.append(pageResult.getFirstByteDelay()).append(";");
                csvBuilder.append(pageResult.getResponseDelay()).append(";");
                csvBuilder.append(pageResult.getDownDelay()).append(";");
                csvBuilder.append(pageResult.getDownSize()).append(";");
                csvBuilder.append(pageResult.getPageOpenDelay()).append(";");
                csvBuilder.append(pageResult.getPageDownSize()).append(";");
                csvBuilder.append(pageResult.getFirstScreenDelay()).append(";");
                csvBuilder.append(pageResult.getFailReason()).append(";");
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
                csvBuilder.append(speedTestResult.getReproductionDelay()).append(";");
                // Speeds are only reported when playback did not fail (fail reason -1).
                csvBuilder.append(speedTestResult.getPlayFailReason() == -1 ? SpeedFormatter.scaleKilo((double) speedTestResult.getAvgSpeed()) : -1.0).append(";");
                csvBuilder.append(speedTestResult.getPlayFailReason() == -1 ? SpeedFormatter.scaleKilo((double) speedTestResult.getMaxSpeed()) : -1.0).append(";");
                csvBuilder.append(speedTestResult.getRebufferCount()).append(";");
                csvBuilder.append(speedTestResult.getRebufferTotalTime()).append(";");
                csvBuilder.append(speedTestResult.getVideoFrequency()).append(";");
                csvBuilder.append(speedTestResult.getRtt()).append(";");
                csvBuilder.append(speedTestResult.getServerLocation()).append(";");
                csvBuilder.append(speedTestResult.getPlayBitrate()).append(";");
                csvBuilder.append(speedTestResult.getTotalBitrate()).append(";");
                csvBuilder.append(speedTestResult.getVideoWidth()).append(";");
                csvBuilder.append(speedTestResult.getVideoHeight()).append(";");
                csvBuilder.append(speedTestResult.getVideoDuration()).append(";");
                csvBuilder.append(speedTestResult.getMaxSingleRebufferLatency()).append(";");
                csvBuilder.append(speedTestResult.getReceiveLatency()).append(";");
                csvBuilder.append(speedTestResult.getStallingRatio()).append(";");
                csvBuilder.append(speedTestResult.getPlayDuration()).append(";");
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
                csvBuilder.append(downloadResult.getFileUrl()).append(";");
                csvBuilder.append(downloadResult.getDnsDelay()).append(";");
                csvBuilder.append(downloadResult.getConnectDelay()).append(";");
                csvBuilder.append(downloadResult.getRequestDelay()).append(";");
                csvBuilder.append(downloadResult.getDownDelay()).append(";");
                csvBuilder.append(downloadResult.getDownBytes()).append(";");
                csvBuilder.append(downloadResult.getHttpCode()).append(";");
                csvBuilder.append(downloadResult.getFileIp()).append(";");
                csvBuilder.append(downloadResult.getAvgSpeed()).append(";");
                csvBuilder.append(downloadResult.getMaxSpeed()).append(";");
                csvBuilder.append(PreferenceStore.getContractBand(appContext)).append(";");
                csvBuilder.append(downloadResult.getRedirectUrl()).append(";");
                csvBuilder.append(downloadResult.getRedirectIp()).append(";");
                csvBuilder.append(downloadResult.getFailReason()).append(";");
                csvBuilder.append(downloadResult.getRedirectCount()).append(";");
            } else if (result instanceof PingResult) {
                PingResult pingResult = (PingResult) result;
                csvBuilder.append(pingResult.getEventTime()).append(";");
                csvBuilder.append(pingResult.getPingUrl()).append(";");
                csvBuilder.append(pingResult.getPingTool()).append(";");
                csvBuilder.append(pingResult.getPacketSize()).append(";");
                csvBuilder.append(pingResult.getTryCount()).append(";");
                csvBuilder.append(pingResult.getSuccessCount()).append(";");
                csvBuilder.append(pingResult.getPacketLoss()).append(";");
                csvBuilder.append(pingResult.getAvgDelay()).append(";");
                csvBuilder.append(escapeCsvValue(pingResult.getTerminalResult())).append(";");
                csvBuilder.append((int) (pingResult.getJitter() * 1000.0F)).append(";");
            } else if (result instanceof DnsResult) {
                DnsResult dnsResult = (DnsResult) result;
                csvBuilder.append(dnsResult.getEventTime()).append(";");
                csvBuilder.append(dnsResult.getDnsName()).append(";");
                csvBuilder.append(dnsResult.getProtocol()).append(";");
                csvBuilder.append(dnsResult.getDnsIp()).append(";");
                csvBuilder.append(dnsResult.getDnsDelay()).append(";");
                csvBuilder.append(dnsResult.getTerminalResult()).append(";");
            } else if (result instanceof TracerouteResult) {
                TracerouteResult tracerouteResult = (TracerouteResult) result;
                csvBuilder.append(tracerouteResult.getEventTime()).append(";");
                csvBuilder.append(tracerouteResult.getTracertUrl()).append(";");
                csvBuilder.append(tracerouteResult.getProtocol()).append(";");
                csvBuilder.append(tracerouteResult.getRouteCount()).append(";");
                csvBuilder.append(escapeCsvValue(tracerouteResult.getTerminalResult())).append(";");
            } else if (result instanceof HttpResult) {
                HttpResult httpResult = (HttpResult) result;
                csvBuilder.append(httpResult.getEventTime()).append(";");
                csvBuilder.append(httpResult.getDigName()).append(";");
                csvBuilder.append(httpResult.getSiteName()).append(";");
                csvBuilder.append(httpResult.getReplyStatus()).append(";");
                csvBuilder.append(httpResult.getAnswerCount()).append(";");
                csvBuilder.append(httpResult.getAuthorityCount()).append(";");
                csvBuilder.append(httpResult.getAdditionalCount()).append(";");
                csvBuilder.append(httpResult.getCnames()).append(";");
                csvBuilder.append(httpResult.getIps()).append(";");
                csvBuilder.append(httpResult.getQueryTime()).append(";");
                csvBuilder.append(httpResult.getServer()).append(";");
                csvBuilder.append(escapeCsvValue(httpResult.getOutputFormat())).append(";");
                csvBuilder.append(httpResult.getDigType()).append(";");
            } else if (result instanceof GameResult) {
                GameResult gameResult = (GameResult) result;
                csvBuilder.append(gameResult.getEventTime()).append(";");
                csvBuilder.append(gameResult.getGameName()).append(";");
                csvBuilder.append(gameResult.getServerName()).append(";");
                csvBuilder.append(gameResult.getServerType()).append(";");
                csvBuilder.append(gameResult.getServerIp()).append(";");
                csvBuilder.append(gameResult.getDnsDelay()).append(";");
                csvBuilder.append(gameResult.getPingStats().getLoss()).append(";");
                csvBuilder.append(gameResult.getPingStats().getAvgRtt()).append(";");
                csvBuilder.append(gameResult.getDropReason()).append(";");
                csvBuilder.append(gameResult.getPingStats().getJitter()).append(";");
            }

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

            if (AppConfig.logEnabled) {
                ServerNode regionInfo = PreferenceStore.getRegionInfo(appContext);
                csvBuilder.append(regionInfo.serverId).append(";");
                csvBuilder.append(regionInfo.serverName).append(";");
                csvBuilder.append(regionInfo.getDisplayName()).append(";");
                csvBuilder.append(regionInfo.latitude).append(";");
                csvBuilder.append(regionInfo.longitude).append(";");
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
            csvBuilder.append(netInfo.getOperator()).append(";");
            if (settings != null) {
                csvBuilder.append(settings.serverAddr).append(";");
                csvBuilder.append(settings.serverName).append(";");
                csvBuilder.append(settings.protocol).append(";");
                csvBuilder.append(settings.pingCount).append(";");
                csvBuilder.append(settings.pingInterval).append(";");
                csvBuilder.append(settings.packetSize).append(";");
                csvBuilder.append(settings.timeout).append(";");
            } else {
                csvBuilder.append(";;;;;;;");
            }

            if (netInfo.getCellInfo() != null) {
                csvBuilder.append(netInfo.getCellInfo().getBssid()).append(";");
                csvBuilder.append(netInfo.getCellInfo().getRssi()).append(";");
                csvBuilder.append(netInfo.getCellInfo().getSnr()).append(";");
                csvBuilder.append(netInfo.getCellInfo().getStandard()).append(";");
                csvBuilder.append(netInfo.getCellInfo().getFrequency()).append(";");
                csvBuilder.append(netInfo.getCellInfo().getLinkSpeed()).append(";");
                csvBuilder.append(netInfo.getCellInfo().getCi()).append(";");
                csvBuilder.append(netInfo.getCellInfo().getPci()).append(";");
                csvBuilder.append(netInfo.getCellInfo().getTac()).append(";");
                csvBuilder.append(netInfo.getCellInfo().getRssiLte()).append(";");
                csvBuilder.append(netInfo.getCellInfo().getRsrp()).append(";");
                csvBuilder.append(netInfo.getCellInfo().getRsrq()).append(";");
                csvBuilder.append(netInfo.getCellInfo().getSinr()).append(";");
            } else {
                csvBuilder.append(";;;;;;;;;;;;;");
            }

            csvBuilder.append(netInfo.getInnerIp()).append(";");
            csvBuilder.append(netInfo.getInnerIpv6()).append(";");
            csvBuilder.append(netInfo.getWifiIpv6()).append(";");
            csvBuilder.append(netInfo.getImsIpv6()).append(";");
            csvBuilder.append(netInfo.getOuterIp()).append(";");
            csvBuilder.append(PreferenceStore.getRouteMac(appContext)).append(";");
            csvBuilder.append(PreferenceStore.getRouteSn(appContext)).append("\r\n");
        }

        return csvBuilder.toString();
    }

    private String escapeCsvValue(String input) {
        return input.replace(",", " ").replace(";", "#").replace("\n", "||");
    }

    public boolean exportAndUpload(Context context, UserProfile user, ClientInfo client, NetInfo netInfo, List<TaskResult> results, TestSettings settings) {
        StringBuilder csvBuilder = new StringBuilder();
        Map<String, String> fileDataMap = new HashMap<>();
        String currentFileName = "";
        int lastCategory = -1;

        String currentDateStr = DateUtil.compactTimestamp();
        String currentTimeStr = DateUtil.millisPart();
        String taskName = "";

        // One CSV file per run of results with the same task type.
        for (TaskResult result : results) {
            if (result.getTaskType() != lastCategory) {
                if (csvBuilder.length() > 0 && !currentFileName.equals("")) {
                    fileDataMap.put(currentFileName, csvBuilder.toString());
                }

                csvBuilder = new StringBuilder();
                taskName = TaskTypeNames.getNameByCode(result.getTaskType());
                currentFileName = user.getImei() + "_" + currentDateStr + "_" + currentTimeStr + "_ver_10_" + taskName + ".csv";
                csvBuilder.append(this.buildCsvRow(user, client, netInfo, settings, result, true));
                lastCategory = result.getTaskType();
            } else {
                csvBuilder.append(this.buildCsvRow(user, client, netInfo, settings, result, false));
            }
        }

        if (csvBuilder.length() > 0 && !currentFileName.equals("")) {
            fileDataMap.put(currentFileName, csvBuilder.toString());
        }
        if (fileDataMap.isEmpty()) {
            Logger.error("DataUploader", "file_data_map empty");
            return false;
        }

        String zipFileName = user.getImei() + "_" + currentDateStr + "_" + currentTimeStr + "_ver_10_" + taskName + ".zip";

        String zipFilePath = AppConfig.workDir + zipFileName;
        File zipFile = new File(zipFilePath);
        try {
            ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
            for (Map.Entry<String, String> entry : fileDataMap.entrySet()) {
                String fileName = entry.getKey();
                ZipEntry zipEntry = new ZipEntry(fileName);
                zipOut.putNextEntry(zipEntry);
                String fileData = entry.getValue();
                Logger.info("DataUploader", fileName);
                Logger.info("DataUploader", fileData);
                zipOut.write(fileData.getBytes("UTF-8"));
            }
            zipOut.close();
        } catch (Exception e) {
            Logger.exception("DataUploader", e);
            return false;
        }
        if (!NetworkUtils.isNetworkConnected(context)) return false;
        // Upload every pending zip; a file is deleted only after the server accepted it.
        String[] fileList = FileUtil.listFiles(AppConfig.workDir, new String[]{".zip"});
        for (String fileName : fileList) {
            zipFile = new File(AppConfig.workDir + fileName);
            byte[] fileBytes = FileUtil.readBytes(AppConfig.workDir + fileName);
            if (fileName.contains("_ver_10")) {
                String signature = Md5Util.md5("Android" + Md5Util.md5(fileName) + user.getImei());
                HttpUtil.HttpResult result = HttpUtil.postFile(AppConfig.uploadDataUrl + "?m=Android&i=" + user.getImei() + "&t=" + signature, fileName, fileBytes);
                if (!result.failed && result.replyCode == 200) {
                    if (zipFile.exists()) {
                        zipFile.delete();
                    }
                }
            }
        }

        return true;
    }
}
