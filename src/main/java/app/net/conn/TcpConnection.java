/*
 * Drives one HTTP or HTTPS connection for a throughput test: with GET it counts downloaded body
 * bytes, otherwise it streams random bytes as a POST upload. Calls run openChannel, connect,
 * sendRequest, then run on a worker thread, which repeats transferData until stop sets the flag or
 * a transfer fails; a non-blocking channel is polled with finishConnect and setAvailable before
 * sendRequest. Plain HTTP uses the SocketChannel and m_buffer, HTTPS the SSLSocket and
 * m_sslReadBuffer, chosen per connect by m_secure. The first GET read is parsed as the response
 * header, and timing fields hold -1 until measured.
 */
package app.net.conn;

import app.device.info.DnsResolver;
import app.net.DateUtil;
import app.net.HostResolver;
import app.net.Logger;
import app.net.StringUtils;
import app.net.TimeUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TcpConnection implements Runnable {
    SSLSocket sslSocket;
    private URL m_url;
    private SocketChannel m_channel = null;
    private boolean m_ipv6 = false;
    private boolean m_headerReceived = false;
    private boolean m_closed = false;
    private boolean m_available = false;
    private boolean m_blocking = false;

    private String m_originalUrl = "";
    private String m_firstHost = "";
    private String m_redirectUrl = "";
    private String m_lastHost = "";
    private String m_connectUrl = "";
    private String m_resolvedHost = "";
    private String m_key = "";
    private Random m_random = new Random();
    /**
     * Scratch chunk that fillRandom refills with random bytes and copies into the upload buffer,
     * 100 bytes at a time.
     */
    byte[] m_randomChunk = new byte[100];
    /**
     * HTTPS reads land here instead of m_buffer, and the first download read is decoded from it to
     * parse the response header.
     */
    byte[] m_sslReadBuffer = new byte[64 * 1024];

    /**
     * Records the time from m_connectStart to the end of the TLS handshake; the -1 check keeps
     * only the first handshake measured.
     */
    private HandshakeCompletedListener handshakeListener = new HandshakeCompletedListener() {
        @Override
        public void handshakeCompleted(HandshakeCompletedEvent handshakeCompletedEvent) {
            if (m_handshakeTime < 0) {
                m_handshakeTime = TimeUtil.elapsedRealtime() - m_connectStart;
            }
        }
    };
    private boolean m_secure;
    private int m_statusCode;
    private long m_dnsDelay;
    private long m_connectStart;
    private long m_connectEnd;
    private long m_connectDelay;
    private long m_handshakeTime;
    private long m_requestTime;
    private long m_responseTime;
    private long m_totalTime;
    private boolean m_useGet;

    private int m_mode;
    /**
     * Volatile because stop is called from another thread while run checks it between transfers.
     */
    private volatile boolean m_stopFlag;
    private long m_receivedBytes;
    private Stoppable m_callback;
    private int m_redirectCount;
    SSLSocketFactory sslFactory;

    private int m_bufferSize;
    ByteBuffer m_buffer;

    public TcpConnection(int index, String url, boolean ipv6, boolean use_get, int mode, String key, Stoppable callback) {
        this.m_headerReceived = false;
        this.m_ipv6 = ipv6;
        this.m_closed = false;
        this.m_available = false;
        // Mode 5 is the only non-blocking one: connect may return before the TCP connect
        // completes, so the caller polls finishConnect, and setAvailable records the connect
        // delay.
        this.m_blocking = (mode != 5);
        this.m_originalUrl = url;
        this.m_secure = false;
        this.m_statusCode = 0;
        this.m_dnsDelay = -1;
        this.m_connectStart = -1;
        this.m_connectEnd = -1;
        this.m_connectDelay = -1;
        this.m_handshakeTime = -1;
        this.m_requestTime = 0;
        this.m_responseTime = -1;
        this.m_totalTime = -1;
        this.m_useGet = use_get;
        this.m_mode = mode;
        this.m_stopFlag = false;
        this.m_key = key;
        this.m_receivedBytes = 0;
        this.m_callback = callback;
        this.m_redirectCount = 0;
        this.sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

        // Downloads read up to 64 KiB per call; uploads send from a buffer of 16 KiB capacity.
        if (use_get)
            m_bufferSize = 64 * 1024;
        else
            m_bufferSize = 16 * 1024;

        m_buffer = ByteBuffer.allocate(m_bufferSize);
        if (!this.m_useGet) {
            fillRandom(m_buffer);
        }
    }

    private String resolveUrl(String loc) {
        String prefix = "http://";
        if (!loc.startsWith(prefix) && !loc.startsWith("https://") && loc.startsWith("/")) {
            if (this.m_secure) {
                prefix = "https://";
            }
            loc = prefix + this.hostPort() + loc;
        }
        return loc;
    }

    /**
     * Adds 100-byte chunks while k is below capacity minus 100, then flips: a 16384-byte buffer
     * gets 163 chunks, so position 0 and limit 16300, with the last 84 bytes outside the limit.
     */
    private void fillRandom(ByteBuffer bb) {
        bb.clear();
        for (int k = 0; k < bb.capacity() - m_randomChunk.length; k += m_randomChunk.length) {
            m_random.nextBytes(m_randomChunk);
            bb.put(m_randomChunk);
        }
        bb.flip();
    }

    /**
     * On HTTPS the whole backing array is written and its capacity reported, ignoring position and
     * limit; on the channel only position to limit is written and that count returned. An
     * IOException yields 0, which transferData treats as the end.
     */
    private int writeBuffer(ByteBuffer bb) {
        try {
            if (this.m_secure) {
                OutputStream os = sslSocket.getOutputStream();
                os.write(bb.array());
                return bb.capacity();
            }
            return m_channel.write(bb);
        } catch (IOException e) {
            Logger.exception("TcpConnection", e);
            return 0;
        }
    }

    private URL toUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            Logger.exception("TcpConnection", e);
            return null;
        }
    }

    /**
     * Any lookup or parse failure becomes an IllegalArgumentException, which the catch in connect
     * turns into a false result.
     */
    public static byte[] ipToBytes(String ip) {
        try {
            return InetAddress.getByName(ip).getAddress();
        } catch (Exception e) {
            throw new IllegalArgumentException(ip + " is invalid IP");
        }
    }

    /**
     * Values taken from a response header; headerEnd is the offset of the blank line, or -1 when
     * the text had none.
     */
    private class HttpHeaderParams {
        public int statusCode = 0;
        public String location = "";
        public long contentLength = 0;
        public int headerEnd = 0;

        @Override
        public String toString() {
            return "HttpHeaderParams{" + this.statusCode + "," + this.location + "," + this.contentLength + "," + this.headerEnd + "," + this.location + "}";
        }
    }

    /**
     * Cuts the text at the first blank line, splits it into lines and accepts it only when the
     * status line starts with "HTTP/1.1 ", otherwise returning null. Characters 9 to 11 give the
     * status ("HTTP/1.1 302 Found" gives 302), header names match in any case, values are trimmed,
     * and Location is made absolute through resolveUrl.
     */
    private HttpHeaderParams parseHeader(String content) {
        int k = content.indexOf("\r\n\r\n");
        if (k > 0) {
            content = content.substring(0, k);
        }
        String lines[] = content.split("\r\n");
        if (lines == null || lines.length == 0 || !lines[0].startsWith("HTTP/1.1 ")) {
            Logger.error("TcpConnection", "not found HTTP/1.1");
            return null;
        } else {
            HttpHeaderParams params = new HttpHeaderParams();
            params.headerEnd = k;
            params.statusCode = StringUtils.toInt(lines[0].substring(9, 12));
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                String content_lower = line.toLowerCase();
                if (content_lower.startsWith("content-length:")) {
                    params.contentLength = StringUtils.toLong(line.substring(15).trim());
                }
                if (content_lower.startsWith("location:")) {
                    params.location = resolveUrl(line.substring(9).trim());
                }
            }
            return params;
        }
    }

    /**
     * Called by every sendRequest, so a redirected request counts bytes and times its response
     * from zero and has its header parsed again.
     */
    private void resetTimers() {
        this.m_receivedBytes = 0;
        this.m_requestTime = 0;
        this.m_responseTime = -1;
        this.m_totalTime = -1;
        this.m_headerReceived = false;
    }

    /**
     * ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets and headerEnd
     * can be subtracted from the read count. HTTPS decodes the whole 64 KiB array; HTTP decodes
     * m_buffer from position to limit.
     */
    private String bufferToString() {
        try {
            return StandardCharsets.ISO_8859_1.newDecoder().decode(this.m_secure ? ByteBuffer.wrap(m_sslReadBuffer) : m_buffer.asReadOnlyBuffer()).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Leaves out the port when it is absent, 80 or 443, whatever the scheme; port 8080 gives
     * "host:8080".
     */
    private String hostPort() {
        if (this.m_url.getPort() <= 0 || this.m_url.getPort() == 80 || this.m_url.getPort() == 443) {
            return this.m_url.getHost();
        } else {
            return this.m_url.getHost() + ":" + this.m_url.getPort();
        }
    }

    /**
     * Both paths return -1 at end of stream; an IOException is logged and returns 0, which also
     * ends the run loop.
     */
    private int readChannel() {
        try {
            if (this.m_secure) {
                return sslSocket.getInputStream().read(m_sslReadBuffer);
            } else {
                return m_channel.read(m_buffer);
            }
        } catch (IOException e) {
            Logger.exception("TcpConnection", e);
            return 0;
        }
    }

    /**
     * One step of the run loop: an upload refills and writes the random buffer, a download clears
     * m_buffer and reads into it. A result of 0 or less notifies the callback, and any false
     * return ends the loop.
     */
    private boolean transferData() {
        int ret;
        try {
            if (!this.m_useGet) {
                fillRandom(m_buffer);
                ret = writeBuffer(m_buffer);
            } else {
                m_buffer.clear();
                ret = readChannel();
            }
        } catch (Exception e) {
            Logger.exception("TcpConnection", e);
            return false;
        }
        if (ret <= 0) {
            Logger.info("TcpConnection", "trans_data failed or finish. ret=" + ret);
            m_callback.stop();
            return false;
        }
        // Only the first download read is parsed as a header, so the whole header is expected to
        // arrive in that read.
        if (this.m_useGet && !this.m_headerReceived) {
            this.m_headerReceived = true;
            // Flip so the HTTP path decodes only the bytes just read.
            m_buffer.flip();
            String recv = bufferToString();
            HttpHeaderParams header = parseHeader(recv);
            if (header == null) {
                Logger.error("TcpConnection", "headerParams null receivedString" + recv);
                return false;
            }
            this.m_statusCode = header.statusCode;
            long contentLength = header.contentLength;
            Logger.info("TcpConnection", header.toString());

            // Mode 7 follows a 3xx up to 10 times: it closes, opens a new channel, connects to
            // Location (connect prefers m_redirectUrl) and sends again; that request's resetTimers
            // clears m_headerReceived, so the next read is parsed as the new header.
            if (this.m_mode == 7 && (header.statusCode >= 300 && header.statusCode < 400) && this.m_redirectCount < 10) {
                this.m_redirectUrl = header.location;
                this.m_redirectCount++;
                close();
                if (!openChannel()) return false;
                if (!connect()) return false;
                return sendRequest();
            }
            // A status below 200 or from 400 up notifies the callback and ends the loop; in modes
            // other than 7 a 3xx passes and its body is counted.
            if (this.m_statusCode < 200 || this.m_statusCode >= 400) {
                m_callback.stop();
                return false;
            }

            long now = TimeUtil.elapsedRealtime();
            // Response time runs from the request's send to the first read.
            this.m_responseTime = now - this.m_requestTime;
            // Header bytes, blank line included, are not counted: a 1460-byte read with headerEnd
            // 300 adds 1156. A first read with no blank line is all header and adds nothing.
            ret -= header.headerEnd < 0 ? ret : header.headerEnd + 4;
        }

        this.m_receivedBytes += ret;
        return true;
    }

    /**
     * m_closed is set even if a close throws; openChannel clears it again.
     */
    public void close() {
        try {
            if (m_channel != null) {
                Logger.info("TcpConnection", "close_fd");
                m_channel.close();
                m_channel = null;
            }
            if (sslSocket != null) {
                Logger.info("TcpConnection", "close_ssl");
                sslSocket.close();
                sslSocket = null;
            }
        } catch (IOException e) {
            Logger.exception("TcpConnection", e);
        }
        this.m_closed = true;
    }

    /**
     * Blocking connections were already timed in connect, so this only stores the flag. For a
     * non-blocking one, each call with true stamps m_connectEnd, sets the delay once and then
     * takes the channel's own connected state as the flag.
     */
    public void setAvailable(boolean available) {
        this.m_available = available;
        if (!this.m_available || m_blocking) return;
        long now = TimeUtil.elapsedRealtime();
        this.m_connectEnd = now;
        if (this.m_connectDelay < 0) {
            this.m_connectDelay = now - this.m_connectStart;
        }
        this.m_available = m_channel.isConnected();
    }

    public boolean connect() {
        // A redirect URL, once set by transferData, replaces the original for this and every later
        // connect.
        this.m_connectUrl = (this.m_redirectUrl == "") ? this.m_originalUrl : this.m_redirectUrl;
        long start, end;
        Logger.info("TcpConnection", "connect " + this.m_connectUrl);
        this.m_url = toUrl(this.m_connectUrl);
        if (this.m_url == null) return false;
        this.m_secure = this.m_connectUrl.startsWith("https://");

        String host = this.m_url.getHost();
        int port = this.m_url.getPort();
        // Literal IPs skip the lookup and report a DNS delay of 0; names are resolved with the
        // ipv6 flag, a result equal to "" fails the connect, and only the first lookup's delay is
        // kept.
        if (!HostResolver.isIpv4(host) && !HostResolver.isIpv6(host)) {
            start = TimeUtil.elapsedRealtime();
            String ip = DnsResolver.resolveHost(host, this.m_ipv6);
            if (ip == "") {
                return false;
            }
            end = TimeUtil.elapsedRealtime();
            if (this.m_dnsDelay < 0) {
                this.m_dnsDelay = end - start;
            }
            host = ip;
        } else {
            this.m_dnsDelay = 0;
        }

        // The first connect's address stays in m_firstHost; each later one, such as after a
        // redirect, overwrites m_lastHost.
        this.m_resolvedHost = host;
        if (this.m_firstHost == "") {
            this.m_firstHost = host;
        } else {
            this.m_lastHost = host;
        }
        if (port <= 0) {
            port = this.m_secure ? 443 : 80;
        }

        m_connectStart = TimeUtil.elapsedRealtime();
        try {
            // Binds the resolved bytes to the URL's hostname, so no second lookup happens while
            // the name stays available for the certificate check configured below.
            InetAddress addr = InetAddress.getByAddress(this.m_url.getHost(), ipToBytes(this.m_resolvedHost));
            InetSocketAddress sockAddr = new InetSocketAddress(addr, port);
            if (!this.m_secure) {
                // In non-blocking mode this may return before the connection exists; finishConnect
                // then reports false until it completes.
                m_channel.connect(sockAddr);
                if (this.m_blocking) {
                    end = TimeUtil.elapsedRealtime();
                    this.m_connectEnd = end;
                    if (this.m_connectDelay < 0) {
                        this.m_connectDelay = end - this.m_connectStart;
                    }
                    this.m_available = m_channel.isConnected();
                }
                return finishConnect();
            } else {
                // HTTPS uses a blocking SSLSocket with a 10-second connect timeout whatever the
                // mode, and endpoint identification checks the certificate against the hostname.
                // The handshake runs on the first read or write, which the listener times.
                sslSocket = (SSLSocket) sslFactory.createSocket();
                SSLParameters sslParams = sslSocket.getSSLParameters();
                sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(sslParams);
                sslSocket.addHandshakeCompletedListener(this.handshakeListener);
                sslSocket.connect(sockAddr, 10000);
                end = TimeUtil.elapsedRealtime();
                this.m_connectEnd = end;
                if (this.m_connectDelay < 0) {
                    this.m_connectDelay = end - this.m_connectStart;
                }
                this.m_available = sslSocket.isConnected();
                Logger.info("TcpConnection", "connect_delay:" + this.m_connectDelay + " m_available:" + this.m_available);
                return true;
            }
        } catch (Exception e) {
            Logger.exception("TcpConnection", e);
            return false;
        }
    }

    public long getConnectDelay() {
        return this.m_connectDelay;
    }

    public String getFirstHost() {
        return this.m_firstHost;
    }

    public long getDnsDelay() {
        return this.m_dnsDelay;
    }

    public long getTotalTime() {
        return this.m_totalTime;
    }

    public int getStatusCode() {
        return this.m_statusCode;
    }

    public String getLastHost() {
        return this.m_lastHost;
    }

    public String getRedirectUrl() {
        return this.m_redirectUrl;
    }

    public int getRedirectCount() {
        return this.m_redirectCount;
    }

    public long getResponseTime() {
        return this.m_responseTime;
    }

    public long getHandshakeTime() {
        return this.m_handshakeTime;
    }

    public long getReceivedBytes() {
        return this.m_receivedBytes;
    }

    public boolean isAvailable() {
        return this.m_available;
    }

    public boolean isClosed() {
        return this.m_closed;
    }

    public boolean isConnected() {
        if (this.m_secure) {
            return this.m_available;
        } else {
            return m_channel.isConnected();
        }
    }

    /**
     * For the channel this completes a pending non-blocking connect: true once connected, false
     * while pending or, through the catch, when the connect failed.
     */
    public boolean finishConnect() {
        try {
            if (this.m_secure) {
                return this.m_available;
            } else {
                return m_channel.finishConnect();
            }
        } catch (Exception e) {
            Logger.exception("TcpConnection", e);
            return false;
        }
    }

    /**
     * Called before the first connect and again for each redirect; the blocking mode set here is
     * what connect and setAvailable rely on.
     */
    public boolean openChannel() {
        try {
            m_channel = SocketChannel.open();
            m_channel.socket().setSoTimeout(5000);
            m_channel.configureBlocking(this.m_blocking);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        this.m_closed = false;
        return true;
    }

    /**
     * The total time, taken once, runs from the last request's send to the end of the loop; it
     * stays -1 if no request was sent.
     */
    @Override
    public void run() {
        while (!m_stopFlag) {
            if (!transferData()) break;
        }
        if (this.m_totalTime < 0 && this.m_requestTime > 0) {
            this.m_totalTime = TimeUtil.elapsedRealtime() - m_requestTime;
        }
        Logger.info("TcpConnection", "stop_flag:" + m_stopFlag);
    }

    public boolean sendRequest() {
        String fileName, part;
        try {
            StringBuilder sb = new StringBuilder();
            // A non-blocking channel is switched to blocking so later reads and writes wait for
            // data, since a read of 0 bytes would end the run loop.
            if (!this.m_blocking) {
                m_channel.configureBlocking(true);
            }
            this.resetTimers();

            if (this.m_useGet) {
                sb.append("GET " + (this.m_url.getFile() == "" ? "/" : this.m_url.getFile()) + " HTTP/1.1\r\n");
                sb.append("Accept: */*\r\n");
                sb.append("Connection: close\r\n");
                sb.append("User-Agent: Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.4896.60 Safari/537.36\r\n");
                // For GET the Host line is the last header, and the blank line appended below ends
                // the request.
                part = "Host:" + this.hostPort() + "\r\n";
            } else {
                // The upload declares a 900000000-byte multipart body, so the server keeps reading
                // while run streams random buffers after this header.
                sb.append("POST " + this.m_url.getPath() + " HTTP/1.1\r\n");
                sb.append("Connection: close\r\n");
                sb.append("Cache-Control: no-cache\r\n");
                sb.append("Charset: UTF-8\r\n");
                sb.append("Key: " + this.m_key + "\r\n");
                sb.append("Content-Type: multipart/form-data;boundary=00content0boundary00\r\n");
                sb.append("User-Agent: Dalvik/1.6.0 (Linux; U; Android 4.2.2; GT-I9505 Build/JDQ39)\r\n");
                sb.append("Host: " + this.hostPort() + "\r\n");
                sb.append("Accept-Encoding: gzip\r\n");
                sb.append("Content-Length: 900000000\r\n");
                sb.append("\r\n");
                sb.append("--00content0boundary00\r\n");
                fileName = "SPEED_" + DateUtil.formatTime("yyyyMMdd_HHmmss_SSS");
                part = "Content-Disposition: form-data; name=\"upload\";filename=\"" + fileName + "\"\r\n";
            }
            sb.append(part);
            sb.append("\r\n");

            this.m_requestTime = TimeUtil.elapsedRealtime();
            if (this.m_mode != 5) {
                // the key header is masked in the log
                Logger.info("TcpConnection", sb.toString().replace("Key: " + this.m_key + "\r\n", "Key: ***\r\n"));
            }
            byte[] bytes = sb.toString().getBytes();
            ByteBuffer payload = ByteBuffer.wrap(bytes);
            int wrote = writeBuffer(payload);
            return wrote > 0;
        } catch (IOException e) {
            Logger.exception("TcpConnection", e);
            return false;
        }
    }

    /**
     * The loop sees the flag only between transfers, so a read or write in progress finishes
     * first.
     */
    public void stop() {
        this.m_stopFlag = true;
    }
}
