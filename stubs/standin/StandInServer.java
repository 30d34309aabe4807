package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's backend and speed-test server, which can't be had here. It listens on
 * 127.0.0.1 only and serves:
 * - GET /dataServer/valid_server.php: valid when the token is md5(version + pkg + rnd + signature)
 *   for a signature it knows: "null", which an app whose signature can't be read sends; else
 *   invalid with reason 995.
 * - GET /dataServer/mobilematch_many.php: the one speed server it knows, itself.
 * - GET /dataServer/ip_search.php?ip=: where an address is, from a small table; an empty ip asks
 *   for the caller's own address, and a caller on loopback gets the public address given at start.
 * - POST /dataServer/upload_data_std.php?m=&i=&t=: keeps the posted zip when
 *   t = md5("Android" + md5(fileName) + i), else 403.
 * - POST /TaierAndroid/upload_log_std.php: keeps the posted zip.
 * - GET /speed/dovalid: hands out a new key as "1|key"; POST /speed/dovalid?key=: 200 for a key it
 *   gave, else 403.
 * - GET /speed/File(1G).dl?key=: streams bytes until the client closes; POST /speed/doAnalsLoad.do
 *   reads and drops the upload.
 * - GET /files/NAME: the file NAME from the files folder.
 * Start: java -cp target/classes standin.StandInServer PORT [PUBLIC_IP] [FILES_DIR] [STORE_DIR]
 */
public class StandInServer {

    /** Address prefix, province, city, operator, operator id. */
    private static final String[][] PLACES = {
            {"203.0.113.", "江苏", "南京", "中国电信", "3"},
            {"198.51.100.", "北京", "北京", "中国联通", "2"},
            {"192.0.2.", "广东", "广州", "中国移动", "1"},
    };

    private final ServerSocket socket;
    private final String publicIp;
    private final File filesDir;
    private final File storeDir;
    private final Set<String> keys = ConcurrentHashMap.newKeySet();

    public StandInServer(int port, String publicIp, File filesDir, File storeDir) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.publicIp = publicIp;
        this.filesDir = filesDir;
        this.storeDir = storeDir;
        storeDir.mkdirs();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = Integer.parseInt(args[0]);
        String ip = args.length > 1 ? args[1] : "203.0.113.7";
        File files = new File(args.length > 2 ? args[2] : "files");
        File store = new File(args.length > 3 ? args[3] : "store");
        StandInServer server = new StandInServer(port, ip, files, store);
        System.out.println("stand-in server on http://127.0.0.1:" + server.getPort());
        server.start();
        // The accept thread is a daemon: keep the process, and so the server, up until it is stopped.
        Thread.currentThread().join();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Accepts connections on a daemon thread until stop. */
    public void start() {
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    Thread worker = new Thread(() -> serve(client));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String head = readHead(in);
            if (head == null) {
                return;
            }
            String[] lines = head.split("\r\n");
            String[] request = lines[0].split(" ");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
                }
            }
            String method = request[0];
            String target = request.length > 1 ? request[1] : "/";
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> query = parseQuery(q < 0 ? "" : target.substring(q + 1));
            long length = Long.parseLong(headers.getOrDefault("content-length", "0"));

            if (path.equals("/speed/doAnalsLoad.do")) {
                drain(in);
                reply(out, 200, "text/plain", "OK");
            } else if (path.startsWith("/speed/File")) {
                if (!keys.contains(query.getOrDefault("key", ""))) {
                    reply(out, 403, "text/plain", "bad key");
                    return;
                }
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                byte[] chunk = new byte[16384];
                while (true) {
                    out.write(chunk);
                }
            } else if (path.equals("/speed/dovalid")) {
                readBody(in, length);
                if (method.equals("GET")) {
                    String key = UUID.randomUUID().toString().replace("-", "");
                    keys.add(key);
                    reply(out, 200, "text/plain", "1|" + key);
                } else if (keys.contains(query.getOrDefault("key", ""))) {
                    reply(out, 200, "text/plain", "1");
                } else {
                    reply(out, 403, "text/plain", "0");
                }
            } else if (path.equals("/dataServer/valid_server.php")) {
                String expected = md5(query.getOrDefault("version", "") + query.getOrDefault("pkg", "")
                        + query.getOrDefault("rnd", "") + "null");
                reply(out, 200, "application/json", expected.equals(query.get("token"))
                        ? "{\"valid\":true}" : "{\"valid\":false,\"reason\":995}");
            } else if (path.equals("/dataServer/mobilematch_many.php")) {
                reply(out, 200, "application/json", "[{\"hostid\":\"1\",\"pname\":\"local\",\"city\":\"local\",\"port\":\"" + getPort() + "\",\"hostname\":\"stand-in\",\"hostip\":\"127.0.0.1\"}]");
            } else if (path.equals("/dataServer/ip_search.php")) {
                String ip = query.getOrDefault("ip", "");
                if (ip.isEmpty()) {
                    ip = s.getInetAddress().isLoopbackAddress() ? publicIp : s.getInetAddress().getHostAddress();
                }
                String[] place = place(ip);
                reply(out, 200, "application/json", "{\"ip\":\"" + ip + "\",\"province\":\"" + place[1] + "\",\"city\":\""
                        + place[2] + "\",\"operator\":\"" + place[3] + "\",\"operatorId\":" + place[4] + "}");
            } else if (path.equals("/dataServer/upload_data_std.php") || path.equals("/TaierAndroid/upload_log_std.php")) {
                byte[] body = readBody(in, length);
                String[] file = multipartFile(body, headers.getOrDefault("content-type", ""));
                boolean data = path.startsWith("/dataServer");
                String imei = query.getOrDefault("i", "");
                if (file == null || (data && !md5("Android" + md5(file[0]) + imei).equals(query.get("t")))) {
                    reply(out, 403, "text/plain", "rejected");
                    return;
                }
                File kept = new File(storeDir, new File(file[0]).getName());
                try (FileOutputStream fos = new FileOutputStream(kept)) {
                    fos.write(file[1].getBytes(StandardCharsets.ISO_8859_1));
                }
                reply(out, 200, "text/plain", "OK");
            } else if (path.startsWith("/files/")) {
                File f = new File(filesDir, URLDecoder.decode(path.substring(7), "UTF-8"));
                if (!f.isFile() || !f.getCanonicalPath().startsWith(filesDir.getCanonicalPath())) {
                    reply(out, 404, "text/plain", "not found");
                    return;
                }
                byte[] data = Files.readAllBytes(f.toPath());
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type(f.getName()) + "\r\nContent-Length: " + data.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(data);
            } else {
                reply(out, 404, "text/plain", "not found");
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String[] place(String ip) {
        for (String[] place : PLACES) {
            if (ip.startsWith(place[0])) {
                return place;
            }
        }
        return new String[]{"", "", "", "", "0"};
    }

    private static String type(String name) {
        if (name.endsWith(".m3u8")) {
            return "application/vnd.apple.mpegurl";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    /** The file name and bytes (as ISO-8859-1 text) of the first file part; null when none. */
    private static String[] multipartFile(byte[] body, String contentType) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = "--" + contentType.substring(b + 9).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("filename=\"");
        if (name < 0) {
            return null;
        }
        String fileName = text.substring(name + 10, text.indexOf('"', name + 10));
        int start = text.indexOf("\r\n\r\n", name) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        return new String[]{fileName, text.substring(start, end < 0 ? text.length() : end)};
    }

    private static void reply(OutputStream out, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n";
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(head.getBytes(StandardCharsets.ISO_8859_1));
        all.write(data);
        out.write(all.toByteArray());
        out.flush();
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last4 = 0;
        int c;
        while ((c = in.read()) >= 0) {
            head.write(c);
            last4 = (last4 << 8) | c;
            if (last4 == 0x0d0a0d0a) {
                return new String(head.toByteArray(), 0, head.size() - 4, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static byte[] readBody(InputStream in, long length) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (body.size() < length) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, length - body.size()));
            if (n < 0) {
                break;
            }
            body.write(buf, 0, n);
        }
        return body.toByteArray();
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buf = new byte[65536];
        while (in.read(buf) >= 0) {
            // dropped
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
