/*
 * Stand-in of the operator's free-traffic gateway, written from the app's calls (com.cn21.flowcon): its order server
 * (/api/v1/0/getOrderKey.do, answering the order set here) and, on one local port, the proxy the order names:
 * SOCKS5 with the gateway's method 0x81 (user "orderId|package", password md5(orderId|orderKey|target host); the
 * answer carries the order status and balances) and HTTP proxying (absolute-URI requests and CONNECT, authorised by
 * the header X-Meteorq "1|orderId|package|md5(orderId|orderKey|target host)"; a CONNECT, which carries no request
 * headers, is let through). Every relayed target is recorded. With setBasicCredentials (the Gmail sign-in's proxy,
 * whose credentials MailAPI's getGmailAuth.do hands out) a request carrying Proxy-Authorization: Basic must carry
 * those; the targets relayed with them are recorded in authorised.
 */
package standin;

import static standin.MailApiHandler.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlowProxy {
    /** "host:port" of every connection relayed, in order. */
    public final List<String> relayed = Collections.synchronizedList(new ArrayList<String>());
    /** "host:port" of every connection relayed with the Basic credentials, in order. */
    public final List<String> authorised = Collections.synchronizedList(new ArrayList<String>());
    private volatile String orderId, orderKey, packageName, basic;
    private ServerSocket listener;

    /** The order the order server hands out (status 3, bound to the package), served by this proxy. */
    public void setOrder(String orderId, String orderKey, String packageName) {
        this.orderId = orderId;
        this.orderKey = orderKey;
        this.packageName = packageName;
    }

    public void setBasicCredentials(String user, String password) {
        basic = "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    void registerWith(StandInServer server) {
        server.register("/api/v1/0/getOrderKey.do", r -> {
            if (orderId == null || listener == null) {
                return StandInServer.Response.json(200, obj("resCode", 10011, "resMsg", "no order"));
            }
            JsonObject order = obj("orderId", orderId, "flowPackageId", "standin", "orderStatus", 3, "bindApps", packageName,
                    "domain", "localhost", "port", String.valueOf(port()), "orderKey", orderKey, "flowBalance", 1048576,
                    "dayUsedFlow", 0, "maxBindNum", 1, "keyEffectiveDuration", 86400000);
            JsonArray detail = new JsonArray();
            detail.add(order);
            JsonObject answer = obj("resCode", 10000, "resMsg", "");
            answer.add("detail", detail);
            return StandInServer.Response.json(200, answer);
        });
    }

    public synchronized void start() throws IOException {
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket client = listener.accept();
                    new Thread(() -> serve(client), "flow-proxy-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "flow-proxy");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() throws IOException {
        if (listener != null) {
            listener.close();
        }
    }

    public int port() { return listener.getLocalPort(); }

    private void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            int first = in.read();
            if (first == 5) {
                socks(in, out, c);
            } else if (first >= 0) {
                http((char) first + readLine(in), in, out, c);
            }
        } catch (Exception ignored) {
        }
    }

    private void socks(DataInputStream in, OutputStream out, Socket c) throws Exception {
        byte[] methods = new byte[in.read()];
        in.readFully(methods);
        out.write(new byte[] {5, (byte) 0x81});
        in.read();
        String user = new String(bytes(in, in.read()), StandardCharsets.UTF_8);
        String pass = new String(bytes(in, in.read()), StandardCharsets.UTF_8);
        boolean known = (orderId + "|" + packageName).equals(user);
        // version, result, order status, day used (4, little-endian), order balance (4), company balance (8)
        byte[] reply = new byte[19];
        reply[0] = 1;
        reply[1] = (byte) (known ? 0 : -5);
        reply[2] = 3;
        reply[8] = 0x10;
        reply[16] = 0x10;
        out.write(reply);
        if (!known) {
            return;
        }
        byte[] head = bytes(in, 4);
        String host;
        if (head[3] == 3) {
            host = new String(bytes(in, in.read()), StandardCharsets.UTF_8);
        } else {
            host = InetAddress.getByAddress(bytes(in, head[3] == 4 ? 16 : 4)).getHostAddress();
        }
        int port = in.readUnsignedShort();
        if (!StandInServer.md5Hex(orderId + "|" + orderKey + "|" + host).equals(pass)) {
            out.write(new byte[] {5, 2, 0, 1, 0, 0, 0, 0, 0, 0});
            return;
        }
        Socket target = new Socket(host, port);
        relayed.add(host + ":" + port);
        out.write(new byte[] {5, 0, 0, 1, 127, 0, 0, 1, 0, 0});
        relay(c, target, null);
    }

    private void http(String requestLine, DataInputStream in, OutputStream out, Socket c) throws Exception {
        String[] parts = requestLine.split(" ");
        StringBuilder headers = new StringBuilder();
        String auth = null, proxyAuth = null;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            String name = line.substring(0, Math.max(0, line.indexOf(':'))).trim();
            if (name.equalsIgnoreCase("X-Meteorq")) {
                auth = line.substring(line.indexOf(':') + 1).trim();
            } else if (name.equalsIgnoreCase("Proxy-Authorization")) {
                proxyAuth = line.substring(line.indexOf(':') + 1).trim();
            } else if (!name.equalsIgnoreCase("Connection") && !name.toLowerCase().startsWith("proxy-")) {
                headers.append(line).append("\r\n");
            }
        }
        boolean connect = parts[0].equals("CONNECT");
        URI uri = URI.create(connect ? "//" + parts[1] : parts[1]);
        String host = uri.getHost();
        int port = uri.getPort() != -1 ? uri.getPort() : connect ? 443 : 80;
        if (host == null || proxyAuth != null && !proxyAuth.equals(basic) || proxyAuth == null && !connect && !("1|" + orderId + "|" + packageName + "|" + StandInServer.md5Hex(orderId + "|" + orderKey + "|" + host)).equals(auth)) {
            out.write("HTTP/1.1 407 Proxy Authentication Required\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        Socket target = new Socket(host, port);
        relayed.add(host + ":" + port);
        if (proxyAuth != null) {
            authorised.add(host + ":" + port);
        }
        if (connect) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            relay(c, target, null);
        } else {
            String path = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            relay(c, target, (parts[0] + " " + path + " " + parts[2] + "\r\n" + headers + "Connection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private static void relay(Socket client, Socket target, byte[] prefix) throws IOException {
        try (Socket t = target) {
            if (prefix != null) {
                t.getOutputStream().write(prefix);
            }
            Thread up = new Thread(() -> copy(client, t), "flow-proxy-up");
            up.start();
            copy(t, client);
            try {
                up.join(30000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static byte[] bytes(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }
}
