/*
 * Forwards connect, bind, addresses, streams, TCP options, timeout, shutdown, close and state
 * queries to a plain socket it holds. The wrapper never opens a connection itself, so the
 * overridden getters report the wrapped socket's state. Subclasses can override the stream getters
 * to wrap the real streams, and they reach the socket through the protected field. Methods not
 * overridden here act on the unconnected wrapper object.
 */
package com.cn21.sdk.android.network.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * A socket that hands every call to a wrapped socket, so subclasses can watch its streams.
 */
public class SocketWrapper extends Socket {
    /**
     * Assigned once, in the constructor; the wrapper shares this socket's state and lifetime.
     */
    protected final Socket socket;

    public SocketWrapper(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        // Connects the wrapped socket; the wrapper's own connection state is never used.
        socket.connect(endpoint, timeout);
    }

    @Override
    public void bind(SocketAddress bindpoint) throws IOException {
        // Binds the wrapped socket, so the local address getters report that binding.
        socket.bind(bindpoint);
    }

    @Override
    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    @Override
    public int getPort() {
        return socket.getPort();
    }

    @Override
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return socket.getLocalSocketAddress();
    }

    /**
     * Returns the wrapped socket's stream itself; a subclass that watches traffic overrides this.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        socket.setKeepAlive(on);
    }

    /**
     * Synchronized like Socket.close; closing the wrapper also closes the wrapped socket.
     */
    @Override
    public synchronized void close() throws IOException {
        socket.close();
    }

    /**
     * Half-closes only the wrapped socket, so isInputShutdown and isOutputShutdown report its
     * state.
     */
    @Override
    public void shutdownInput() throws IOException {
        socket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        socket.shutdownOutput();
    }

    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    @Override
    public boolean isBound() {
        return socket.isBound();
    }

    @Override
    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public boolean isInputShutdown() {
        return socket.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return socket.isOutputShutdown();
    }

    @Override
    public String toString() {
        return "SocketWrapper[" + socket + "]";
    }
}
