/*
 * Makes HTTP requests over HttpURLConnection and returns the outcome as an HttpResult. get,
 * getWithHeaders, postText and postFile each set their method, headers and body and hand them to
 * request, which writes any body, reads the reply as UTF-8 text and disconnects.
 * getRedirectLocation opens its own connection with redirects off and returns only the Location
 * target.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP requests. A reply with any status is a reply; only a request that could not be
 * made or timed out is failed.
 */
public class HttpUtil {

    /**
     * Used as both the connect and the read timeout, in milliseconds.
     */
    private static final int DEFAULT_TIMEOUT = 5000;
    /**
     * The same string must appear in the Content-Type header and in the body's delimiter lines, so
     * both take it from here.
     */
    private static final String BOUNDARY = "00content0boundary00";

    /**
     * The defaults describe a request that threw: failed true, replyCode -1, reply empty; request
     * overwrites them only as far as it gets.
     */
    public static class HttpResult {
        public boolean failed = true;
        public int replyCode = -1;
        public String reply = "";
    }

    public static HttpResult get(String url) {
        return getWithHeaders(url, null, DEFAULT_TIMEOUT);
    }

    public static HttpResult getWithHeaders(String url, Map<String, String> headers, int timeoutMs) {
        return request("GET", url, headers, null, null, timeoutMs);
    }

    public static HttpResult postText(String url, String body) {
        return request("POST", url, null, "text/plain; charset=UTF-8",
                body.getBytes(StandardCharsets.UTF_8), DEFAULT_TIMEOUT);
    }

    /** Posts the data as the file field of a multipart form, under fileName. */
    public static HttpResult postFile(String url, String fileName, byte[] data) {
        // The body is built whole in memory, because request sends a fixed-length body whose size
        // must be known before writing.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String head = "--" + BOUNDARY + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n";
        body.write(head.getBytes(StandardCharsets.UTF_8), 0, head.length());
        body.write(data, 0, data.length);
        byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
        body.write(tail, 0, tail.length);
        return request("POST", url, null, "multipart/form-data; boundary=" + BOUNDARY,
                body.toByteArray(), DEFAULT_TIMEOUT);
    }

    /** The Location of a redirect reply, not followed; "" when there is none. */
    public static String getRedirectLocation(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(DEFAULT_TIMEOUT);
            conn.setReadTimeout(DEFAULT_TIMEOUT);
            int code = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            // Integer division tests the 3xx class, e.g. 302 / 100 = 3; a 200, or a 3xx without
            // Location, falls through to the empty string.
            if (code / 100 == 3 && location != null) {
                return new URL(new URL(url), location).toString();
            }
        } catch (Exception e) {
            Logger.exception("HttpUtil", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return "";
    }

    private static HttpResult request(String method, String url, Map<String, String> headers,
                                      String contentType, byte[] body, int timeoutMs) {
        HttpResult result = new HttpResult();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                // Fixing the length sends a Content-Length header and streams the body without the
                // connection buffering it.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            result.replyCode = conn.getResponseCode();
            // For 4xx and 5xx statuses getInputStream throws, so the error stream is read instead;
            // it can be null, which gives an empty reply.
            InputStream in = result.replyCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            result.reply = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
            // Reached only after the body was read, so a 404 with its page counts as a reply, not
            // a failure.
            result.failed = false;
        } catch (Exception e) {
            // replyCode keeps the status if it was read before the failure, e.g. a 200 whose body
            // then failed to read still reports failed.
            Logger.error("HttpUtil", method + " " + url + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Reads to end of stream in 8 KB chunks and then closes the stream; an exception goes to the
     * caller, and the stream is left open if a read throws.
     */
    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
