/*
 * Interface that opens a socket to a given host and port.
 */
package com.cn21.android.k9ext.socket;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

public interface SocketFactory {
	//支持一般的socket连接和隧道连接
	Socket createSocket(String host, int port) throws SocketException, IOException;
}
