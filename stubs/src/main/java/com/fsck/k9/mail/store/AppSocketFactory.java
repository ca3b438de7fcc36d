// Replacement of the mail engine's socket hook, written from the app's calls: JavaMail's sockets are made by the app's
// socket factory (MailComponents' ParamSocketFactory, which may route them through the free-traffic proxy); their bytes
// go through the app's counting streams (per-account traffic).
package com.fsck.k9.mail.store;

import com.cn21.android.k9ext.factory.MailComponents;
import com.cn21.android.utils.CountingInputStream;
import com.cn21.android.utils.FlowOutputStream;
import com.cn21.android.k9ext.socket.ConnectionSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOptions;

public final class AppSocketFactory extends javax.net.SocketFactory {
    private final String type;
    private final ConnectionSettings settings;

    /** type is "store" or "send", as the app's factory expects; cs is handed on as it is (the app's factory looks at
     *  its class), and asks for no TLS, which JavaMail adds itself. */
    public AppSocketFactory(String type, final ConnectionSettings cs) {
        this.type = type;
        this.settings = cs;
    }

    @Override public Socket createSocket() throws IOException { return new Socket(new Impl()) { }; }
    @Override public Socket createSocket(String host, int port) throws IOException { return open(); }
    @Override public Socket createSocket(InetAddress host, int port) throws IOException { return open(); }
    @Override public Socket createSocket(String h, int p, InetAddress la, int lp) throws IOException { return open(); }
    @Override public Socket createSocket(InetAddress h, int p, InetAddress la, int lp) throws IOException { return open(); }

    private Socket open() throws IOException { return MailComponents.getInstance().getSocketFactory().createSocket2(type, settings); }

    /** A socket whose connect opens the app's socket and uses its streams. */
    private final class Impl extends SocketImpl {
        private Socket s;
        private InputStream in;
        private OutputStream out;
        private int timeout;
        @Override protected void create(boolean stream) { }
        @Override protected void connect(String host, int port) throws IOException { connect((SocketAddress) null, 0); }
        @Override protected void connect(InetAddress address, int port) throws IOException { connect((SocketAddress) null, 0); }
        @Override protected void connect(SocketAddress address, int t) throws IOException { s = open(); s.setSoTimeout(timeout);
            this.address = s.getInetAddress(); this.port = s.getPort(); this.localport = s.getLocalPort();
            in = new CountingInputStream(s.getInputStream(), 1024); out = new FlowOutputStream(s.getOutputStream()); }
        @Override protected void bind(InetAddress host, int port) throws IOException { throw new SocketException("bind not supported"); }
        @Override protected void listen(int backlog) throws IOException { throw new SocketException("listen not supported"); }
        @Override protected void accept(SocketImpl si) throws IOException { throw new SocketException("accept not supported"); }
        @Override protected InputStream getInputStream() throws IOException { return in; }
        @Override protected OutputStream getOutputStream() throws IOException { return out; }
        @Override protected int available() throws IOException { return in.available(); }
        @Override protected void close() throws IOException { if (s != null) s.close(); }
        @Override protected void sendUrgentData(int data) throws IOException { s.sendUrgentData(data); }
        @Override public void setOption(int id, Object value) throws SocketException {
            if (id == SocketOptions.SO_TIMEOUT) { timeout = (Integer) value; if (s != null) s.setSoTimeout(timeout); }
        }
        @Override public Object getOption(int id) throws SocketException { return id == SocketOptions.SO_TIMEOUT ? timeout : null; }
    }
}
