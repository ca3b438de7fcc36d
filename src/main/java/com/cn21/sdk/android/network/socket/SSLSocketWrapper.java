/*
 * Forwards cipher and protocol settings, client-auth flags, session creation, SSL parameters, the
 * handshake, listeners, connection, streams, timeout and close to the SSL socket it wraps. The
 * wrapper does no socket work of its own for these methods, so their state lives entirely in the
 * wrapped socket. Subclasses reach that socket through the protected field and can override the
 * stream getters to put their own streams around the real ones. Methods not overridden here fall
 * back to SSLSocket's own behaviour on the unconnected wrapper object.
 */
package com.cn21.sdk.android.network.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * An SSL socket that hands every call to a wrapped SSL socket, so subclasses can watch its
 * streams.
 */
public class SSLSocketWrapper extends SSLSocket {
    /**
     * Set once in the constructor; the wrapper shares this socket's state and lifetime.
     */
    protected final SSLSocket socket;

    /**
     * Takes the socket as it is, connected or not and handshaken or not, and adds no setup.
     */
    public SSLSocketWrapper(SSLSocket socket) {
        this.socket = socket;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return socket.getSupportedCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return socket.getEnabledCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        socket.setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return socket.getSupportedProtocols();
    }

    @Override
    public String[] getEnabledProtocols() {
        return socket.getEnabledProtocols();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        socket.setEnabledProtocols(protocols);
    }

    @Override
    public SSLSession getSession() {
        return socket.getSession();
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        socket.addHandshakeCompletedListener(listener);
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        socket.removeHandshakeCompletedListener(listener);
    }

    @Override
    public void startHandshake() throws IOException {
        // The handshake runs on the wrapped socket, so listeners added through this wrapper are
        // notified and getSession reflects it.
        socket.startHandshake();
    }

    @Override
    public void setUseClientMode(boolean mode) {
        socket.setUseClientMode(mode);
    }

    @Override
    public boolean getUseClientMode() {
        return socket.getUseClientMode();
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        socket.setNeedClientAuth(need);
    }

    @Override
    public boolean getNeedClientAuth() {
        return socket.getNeedClientAuth();
    }

    @Override
    public void setWantClientAuth(boolean want) {
        socket.setWantClientAuth(want);
    }

    @Override
    public boolean getWantClientAuth() {
        return socket.getWantClientAuth();
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        socket.setEnableSessionCreation(flag);
    }

    @Override
    public boolean getEnableSessionCreation() {
        return socket.getEnableSessionCreation();
    }

    @Override
    public SSLParameters getSSLParameters() {
        return socket.getSSLParameters();
    }

    @Override
    public void setSSLParameters(SSLParameters params) {
        socket.setSSLParameters(params);
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        // Connects the wrapped socket; isConnected and the address getters then report that
        // connection.
        socket.connect(endpoint, timeout);
    }

    @Override
    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    @Override
    public int getPort() {
        return socket.getPort();
    }

    @Override
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    /**
     * Hands out the wrapped socket's own stream; a subclass that watches traffic overrides this
     * and wraps the returned stream.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    /**
     * Same as getInputStream: a subclass wraps this stream to see outgoing bytes.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    /**
     * Synchronized like the Socket method it overrides, which locks the wrapper and not the
     * wrapped socket; closing the wrapper closes the wrapped socket.
     */
    @Override
    public synchronized void close() throws IOException {
        socket.close();
    }

    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    @Override
    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public String toString() {
        // Shows the wrapped socket's text, so logs identify the real connection.
        return "SSLSocketWrapper[" + socket + "]";
    }
}
