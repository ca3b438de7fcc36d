/*
 * Interface that opens a socket from a type string and a set of ConnectionSettings.
 */
package com.cn21.android.k9ext.socket;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

public interface ParamSocketFactory {
	Socket createSocket2(String type, ConnectionSettings cs) throws SocketException, IOException;
}
