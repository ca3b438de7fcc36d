/*
 * Opens mail-server sockets for store and transport connections. createSocket2 first tries an HTTP
 * tunnel from the settings' tunnel URI. Without one, it resolves the host, times the lookup into
 * the store or send report data, orders the addresses by the configured connect way, and tries
 * each in turn until one connects. The chosen IP is written back to the account, and ssl or tls
 * settings wrap the result in a TLS socket.
 */
package com.cn21.android.k9ext.socket;

import android.util.Log;

import com.cn21.android.k9ext.report.MailSendData;
import com.cn21.android.k9ext.report.MailSynData;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.mail.store.TrustManagerFactory;

import app.flowcontrol.ProxyFlowControl;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.io.IOUtils;

public class MailSocketConnector implements ParamSocketFactory{
	
	/**
	 * Returns null when the settings have no tunnel URI, which tells createSocket2 to connect
	 * directly.
	 */
	private Socket connectViaTunnel(String type,ConnectionSettings cs) throws SocketException,
	IOException {
		SocketFactory factory = createTunnelFactory(cs);
		if (factory != null){
			return factory.createSocket(cs.getHost(), cs.getPort());
		}else{
			return null;
		}
	}
	
	/**
	 * Splits addresses into IPv6 and IPv4 lists, keeping their order within each. connectWay "1"
	 * puts IPv6 first, "2" puts IPv4 first, and anything else, including null, keeps the resolver
	 * order. Example: [v4a, v6a, v4b] with "1" gives [v6a, v4a, v4b].
	 */
	public ArrayList<InetAddress> sortAddresses(InetAddress[] addresses,String connectWay){
		if(K9.DEBUG) Log.d("ipv6_test","connectWay : "+connectWay);
		ArrayList<InetAddress> addressArray = new ArrayList<InetAddress> ();
		ArrayList<InetAddress> ipv4_address = new ArrayList<InetAddress> ();
		ArrayList<InetAddress> ipv6_address = new ArrayList<InetAddress> ();
		for(int i = 0; i< addresses.length; i++){
			if(K9.DEBUG) Log.d("ipv6_test","addresses : "+ addresses[i]);
			if(addresses[i] instanceof Inet6Address){
				ipv6_address.add(addresses[i]);
			}else {
				ipv4_address.add(addresses[i]);
			}
		}
		
		if("1".equals(connectWay)){
			addressArray.addAll(ipv6_address);
			addressArray.addAll(ipv4_address);
		}else if("2".equals(connectWay)){
			addressArray.addAll(ipv4_address);
			addressArray.addAll(ipv6_address);
		}else {
			addressArray = new ArrayList<InetAddress> (Arrays.asList(addresses));
		}
		return addressArray ;
	}
	
	
	@Override
	public Socket createSocket2(String type,ConnectionSettings cs) throws IOException{
		String secketType = cs.getSecketType();
		Socket socket = this.connectViaTunnel(type,cs);
		if(socket == null){
			// 不用隧道再尝试使用下级连接
			if("store".equals(type)){
				// Reset before the lookup, so a lookup that throws leaves the time at 0 rather
				// than an earlier value.
				MailSynData.dnsTimes = 0;
			}else {
				MailSendData.dnsTimes = 0;
			}
			long parseBegin = System.currentTimeMillis();
			InetAddress[] addresses = InetAddress.getAllByName(cs.getHost());//DNS
			if("store".equals(type)){
				MailSynData.dnsTimes = System.currentTimeMillis() - parseBegin;
			}else {
				MailSendData.dnsTimes = System.currentTimeMillis() - parseBegin;
			}
			ArrayList<InetAddress> addressArray = this.sortAddresses(addresses, K9.getConnectWay());
			// getAllByName throws instead of returning an empty array, so the loop has at least
			// one address to try.
			for(int i= 0;i< addressArray.size();i++){
				if(K9.DEBUG) Log.d("ipv6_test", "imap try connect ip : "+ addressArray.get(i).getHostAddress());
				InetAddress address = addressArray.get(i);
				try {
					if (K9.DEBUG)
						Log.d("k9", "Connecting to " + cs.getHost()
								+ " as " + address);
					SocketAddress socketAddress = new InetSocketAddress(
							address, cs.getPort());
					String hostname = address.getHostName();
					if (hostname == null) {
						hostname = address.getHostAddress();
					}
					socket = ProxyFlowControl.getProxySocket2(hostname, cs.getPort(), cs.getConnectTimeout());
					if (socket == null) {
						socket = new Socket();
						socket.connect(socketAddress, cs.getConnectTimeout());
						if(K9.DEBUG) Log.d("ipv6_test", "imap try connect ip success : "+ addressArray.get(i).getHostAddress());
					}
					// The IP is recorded only on success, under the store or transport field
					// matching type; any type other than "store" counts as transport.
					Account account = cs.getAccount();
					if (account != null) {
						if ("store".equals(type)) {
							
							account.setStoreIp(addressArray
									.get(i).getHostAddress());
						} else {
							account.setTransportIp(addressArray
									.get(i).getHostAddress());
						}
					}
					
					ProxyFlowControl.logDebug("-->socketAddress: "
							+ socketAddress);
					ProxyFlowControl.logDebug("-->SocketConnection  socket: "
							+ socket.getRemoteSocketAddress());
					break;
				} catch (IOException e) {
					if(K9.DEBUG) Log.d("ipv6_test", "IOException connect ip : "+ address.getHostAddress());
					// On failure the socket is closed and cleared so the next address starts
					// fresh; only the last address's exception escapes.
					if (socket != null) {
						IOUtils.closeQuietly(socket);
						socket = null;
					}
	
					if(i >= addressArray.size() - 1){
						// failed to connect
						throw e;
					}
				}
			}
		}
		
		if (socket == null) {
			throw new IllegalStateException("Unexpected!");
		}
		// The TLS layer wraps whichever socket was made, tunnel or direct, and the final true
		// closes the underlying socket with it. Setup errors become an IOException carrying only
		// the message.
		if ("ssl".equals(secketType) || "tls".equals(secketType)) {
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(
						null,
						new TrustManager[] { TrustManagerFactory.get(
								cs.getHost(),
								true) }, new SecureRandom());
				socket = sslContext
						.getSocketFactory()
						.createSocket(
								socket,
								cs.getHost(),
								cs.getPort(),
								true);
			} catch (KeyManagementException e) {
				throw new IOException(e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(e.getMessage());
			}
		}
		return socket;
	}
	
	protected SocketFactory createTunnelFactory(ConnectionSettings cs) throws SocketException, IOException{
		// Any scheme other than HTTP, compared without case, throws rather than falling back to a
		// direct connection.
		URI uri  = cs.getTunnelUri();
		if(uri == null)
			return null;
		
		if(!"HTTP".equalsIgnoreCase(uri.getScheme())){
			throw new IllegalStateException("Not implemented proxy type!");
		}
		
		HttpTunnelSocketFactory factory = new HttpTunnelSocketFactory();
		factory.configure(uri);
		return factory;
	}
}
