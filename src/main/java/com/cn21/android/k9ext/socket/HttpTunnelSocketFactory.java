/*
 * Opens a TCP connection through an HTTP proxy using the CONNECT method. configure must run first:
 * it reads the proxy host, port and optional user:password from a URI. createSocket then connects
 * to that proxy and sends CONNECT for the requested target, with any Basic credentials and extra
 * headers. It reads the reply up to the blank line. The socket is returned only after a 200
 * status; any other reply or I/O error closes it and throws.
 */
package com.cn21.android.k9ext.socket;

import android.text.TextUtils;
import android.util.Base64;

import app.flowcontrol.ProxyFlowControl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class HttpTunnelSocketFactory implements SocketFactory {
	/**
	 * Proxy address set by configure; createSocket connects here, not to its own host and port
	 * arguments.
	 */
	private String host;
	private int port;

	/**
	 * Extra request headers, each written as one "Name: value" line after any Proxy-Authorization
	 * line.
	 */
	private HashMap<String, String> headers;
	private HttpTunnelSocketFactory.CredentialsProvider2 proxyCredentials;

	public HttpTunnelSocketFactory() {
		headers = new HashMap<String, String>();
	}

	public void configure(URI tunnelUri) {
		// A null URI leaves the factory unconfigured.
		if (tunnelUri == null) {
			return;
		}
		String host = tunnelUri.getHost();
		int port = tunnelUri.getPort();
		if (!"http".equalsIgnoreCase(tunnelUri.getScheme())) {
			throw new IllegalStateException("Unexpected type!");
		}
		if (port <= 0) {
			port = 80;
		}
		this.host = host;
		this.port = port;

		String userInfo = tunnelUri.getUserInfo();
		if (!TextUtils.isEmpty(userInfo)) {
			// Only exactly two parts give credentials: "u:p" works, while "u" or "u:p:q" sets
			// none.
			final String[] credentials = userInfo.split(":");
			if (credentials != null && credentials.length == 2) {
				HttpTunnelSocketFactory.CredentialsProvider2 proxyCredentials = new HttpTunnelSocketFactory.CredentialsProvider2() {

					@Override
					public PasswordAuthentication getCredentials() {
						return new PasswordAuthentication(credentials[0],
								credentials[1].toCharArray());
					}
				};
				setProxyCredentials(proxyCredentials);
			}
		}
	}

	@Override
	public Socket createSocket(String host, int port) throws SocketException,
			IOException {

		StringBuffer sb = new StringBuffer();
		sb.append("CONNECT " + host + ":" + port + " HTTP/1.0\r\n");

		// Authorization
		if (proxyCredentials != null) {
			// Dropping any stored Proxy-Authorization header keeps it from being sent twice next
			// to the one built here.
			removeHeader("Proxy-Authorization");
			PasswordAuthentication creds = proxyCredentials.getCredentials();
			if (creds != null) {
				String up;
				try {
					up = creds.getUserName()
							+ ":"
							+ new String(creds
									.getPassword());

					// Basic auth value is base64 of the UTF-8 bytes of "user:password";
					// NO_WRAP keeps it on one header line.
					String encoded = Base64.encodeToString(
							up.getBytes("UTF-8"), Base64.NO_WRAP);
					sb.append("Proxy-Authorization: Basic ");
					sb.append(encoded);
					sb.append("\r\n");
				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}

			}
		}

		for (Map.Entry<String, String> header : headers.entrySet()) {
			sb.append(header.getKey());
			sb.append(": ");
			sb.append(header.getValue());
			sb.append("\r\n");
		}

		sb.append("\r\n");
		String request = sb.toString();

		Socket s = null;

		try {
			// Dials the proxy from configure. getProxySocket2 is called first, and a plain socket
			// with a 15-second connect timeout is used when it returns null.
			InetAddress inetAddress = InetAddress.getByName(this.host);
			SocketAddress socketAddress = new InetSocketAddress(inetAddress,
					this.port);
			s = ProxyFlowControl.getProxySocket2(this.host, this.port, 15000);
			if (s == null) {
				s = new Socket();
				s.connect(socketAddress, 15000);
			}

			ProxyFlowControl.logDebug("-->socketAddress: " + socketAddress);
			ProxyFlowControl.logDebug("-->TunnelConnection  socket: "
					+ s.getRemoteSocketAddress());

			// Send the connect request
			OutputStream out = s.getOutputStream();
			byte[] bytes;
			try {
				// If the charset named ASCII7 is unavailable, the platform default charset encodes
				// the request instead.
				bytes = request.getBytes("ASCII7");
			} catch (UnsupportedEncodingException e) {
				bytes = request.getBytes();
			}
			out.write(bytes);
			out.flush();

			// Read the response
			byte[] buf = new byte[200];
			InputStream in = s.getInputStream();
			int i = 0;
			int nlCount = 0;
			boolean gotNewLine = false;
			// Counts consecutive line feeds while ignoring carriage returns, so the loop ends at
			// the blank line after the headers. Only bytes before the first line feed are kept, at
			// most 200. For "HTTP/1.1 200 OK\r\nVia: x\r\n\r\n" the kept line is "HTTP/1.1 200
			// OK".
			while (nlCount < 2) {
				int read = in.read();
				if (read < 0) {
					throw new IOException("Unexpected EOF from proxy");
				}
				if (read == '\n') {
					nlCount++;
					gotNewLine = true;
				} else if (read != '\r') {
					if (!gotNewLine && (i < buf.length))
						buf[i++] = (byte) read;
					nlCount = 0;
				}
			}

			String line;
			try {
				line = new String(buf, 0, i, "ASCII7");
			} catch (UnsupportedEncodingException e) {
				line = new String(buf, 0, i);
			}

			// Upper-casing lets a lower-case "http/1.1 200" reply pass too.
			line = line.toUpperCase();

			if (line.startsWith("HTTP/1.0 200")
					|| line.startsWith("HTTP/1.1 200")) {
				// ok
			} else {
				throw new IOException("Unable to tunnel through " + host + ":"
						+ port + ".  Proxy returns \"" + line + "\"");
			}
		} catch (SocketException e) {
			// Closing here means a failed tunnel does not leave the half-open socket behind; the
			// exception is rethrown unchanged.
			IOUtils.closeQuietly(s);
			throw e;
		} catch (IOException e) {
			IOUtils.closeQuietly(s);
			throw e;

		}
		return s;
	}

    /**
     * Remove a header from the proxy CONNECT request.
     * @param name header name
     * @return the removed header value, or null
     */
    public String removeHeader(String name) {
    	return headers.remove(name);
    }
    
    /**
     * Set an object to provide user credentials for basic authentication
     * when doing proxy CONNECT.
     * @param ia object that can return credentials
     */
	public void setProxyCredentials(CredentialsProvider2 ia) {
		this.proxyCredentials = ia;
	}

	public static interface CredentialsProvider2 {
		PasswordAuthentication getCredentials();
	}
}
