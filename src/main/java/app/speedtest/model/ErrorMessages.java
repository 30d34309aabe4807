/*
 * Turns a numeric result code into a fixed Chinese message for display, through one static switch
 * with no state. The codes fall into bands by hundreds: 0 for success, 1xx for phone, signal and
 * speed-server conditions, 2xx for lookup and timeout errors, 3xx for network login and
 * configuration, then single codes for traceroute, scene scanning and a BSSID change. The 99x
 * codes cover aborts, setup and busy states. Any code not listed gets one generic failure text.
 */
package app.speedtest.model;

public class ErrorMessages {
    public static String getMessage(int errorCode) {
        // Each code is matched exactly, so gaps such as 105, 115–117 or 119–120 fall through to
        // default.
        switch (errorCode) {
            // 0 is the only success code; every other case describes a failure or a blocking
            // state.
            case 0:
                return "测试成功";
            case 101:
                return "通话";
            case 102:
                return "有其他应用正在下载";
            case 103:
                return "回落";
            case 104:
                return "无服务";
            case 106:
                return "无线信号差";
            case 107:
                return "数据连接异常";
            case 108:
                return "数据连接掉线";
            case 109:
                return "用户使用流量已超出限制";
            case 110:
                return "未能获取网络运营商信息，请重新连接网络。";
            case 111:
                return "正在获取网络运营商信息,请稍后测试。";
            case 112:
                return "SIM卡运营商未识别，请检查手机与卡的兼容性，如有疑问请进QQ群反馈123456789。";
            case 113:
                return "未能获取网络类型信息，请尝试将测试卡插入主卡槽或禁用非测试卡槽后退出重试，如有疑问请进QQ群反馈123456789。";
            case 114:
                return "请尝试将测试卡插入主卡槽或禁用非测试卡槽后退出重试，如有疑问请进QQ群反馈123456789。";
            case 118:
                return "请指定测试场所。";
            case 121:
                return "云服务器连接失败";
            case 122:
                return "云服务器响应错误";
            case 123:
                return "没匹配到列表中服务器";
            case 130:
                return "测速服务器连接失败";
            case 131:
                return "测速服务器无响应";
            case 132:
                return "测速服务器繁忙,请稍后重试";
            // 132 and 133 give nearly the same wording, so callers can't tell the two apart from
            // the text alone.
            case 133:
                return "测速服务器忙，请稍后再试";
            case 134:
                return "请求排队参数错误";
            case 135:
                return "测速服务器或网络异常";
            case 136:
                return "参数设置错误";
            case 137:
                return "下行测试无响应";
            case 138:
                return "上行测试无响应";
            case 139:
                return "当前未选择测速服务器";
            case 201:
                return "域名未找到";
            case 202:
                return "超时或网络错误";
            case 203:
                return "服务器异常";
            case 204:
                return "DNS解析失败";
            case 301:
                return "网络已登入";
            case 302:
                return "网络连接超时";
            case 303:
                return "网络连接错误";
            case 304:
                return "配置信息错误";
            case 401:
                return "TraceRoute无响应";
            case 501:
                return "扫描场景无效";
            case 601:
                return "BSSID发生切换";
            // 990–992 cover a user abort, an uninitialized SDK and a test already running.
            case 990:
                return "用户中止测试";
            case 991:
                return "SDK未初始化";
            case 992:
                return "正在测试中";
            // 999 has its own generic server or network message, separate from the default text.
            case 999:
                return "服务器或网络异常";
            // Negative, unknown and future codes all end here.
            default:
                return "其他原因失败";
        }
    }
}
