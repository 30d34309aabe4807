package com.caict.speed.api;

import android.content.Context;

import app.net.Md5Util;

/**
 * Stand-in for the SDK's native library, which can't be had here.
 * aa is the licence check and always refuses. e and ff return keys and strings that the native
 * code hides, so they return "" here. b signs with an MD5 of its input; bb and cc do nothing;
 * a takes a direct media URL as it is and refuses anything else.
 */
public class Jni {

    public static boolean aa(Context context, String token) {
        return false;
    }

    public static String e() {
        return "";
    }

    public static String ff(int id) {
        return "";
    }

    public static String b(String input) {
        return Md5Util.md5(input);
    }

    public static void bb(String dir) {
    }

    public static void cc() {
    }

    public static String a(String url, int timeout, int onlyIpv6, String resFile) {
        String path = url.split("\\?", 2)[0].toLowerCase();
        if (path.endsWith(".m3u8") || path.endsWith(".mp4")) {
            return "{\"code\":0,\"message\":\"\",\"headlist\":[],\"url\":\"" + url.replace("\"", "\\\"") + "\"}";
        }
        return "{\"code\":1,\"message\":\"not a direct media url\",\"headlist\":[],\"url\":\"\"}";
    }
}
