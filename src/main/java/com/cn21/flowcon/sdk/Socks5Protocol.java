/*
 * Provides helpers for a proxy client: building credentials from a session, rewriting a User-Agent
 * with a signature, and running a SOCKS5 exchange over raw streams. authenticateUserPass
 * negotiates the method and sends the user/password packet; sendConnectRequest then sends a
 * command and parses the reply. Both write requests into and read replies back into a buffer the
 * caller supplies, so its contents are overwritten at each step. Every read goes through
 * readFully, so short socket reads are completed, or turn into an IOException when the stream
 * ends.
 */
package com.cn21.flowcon.sdk;

import android.text.TextUtils;

import com.cn21.flowcon.model.TwoTuple;
import com.cn21.flowcon.utils.HashUtil;
import com.cn21.flowcon.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * socks5 协议工具
 */
public class Socks5Protocol {


    public static class Socks5Reply {
        public int replyCode;      // 0x00=成功
        public byte addrType;
        public String boundAddr;
        public int boundPort;
        public byte[] trailer;     // 命令为4时额外返回的 8 字节
    }

    // ========================================================================
    // 连接握手
    // ========================================================================

    public static TwoTuple<String, String> buildAuthTuple(ProxySession session,String orderKey) {
        // awaitReady may block until the order's refresh ends. Null covers a missing session, app
        // or order, and an order whose proxy parameters are not ready.
        if(session == null || session.boundApp == null ||session.order == null || !session.order.awaitReady()) {
            return null; // 当前代理参数错误
        }

        TwoTuple<String, String> tup = new TwoTuple<>();

        // The user part is proxyId|packageName. The password part hashes proxyId, the order's key
        // and the orderKey argument, joined by pipes.
        tup.one = session.proxyId + "|" + session.boundApp.getPackageName();
        tup.two = HashUtil.hash(session.proxyId + "|" + session.order.getOrderKey() + "|" + orderKey);

        return tup;
    }

    /**
     * 替换掉老的UA字符串
     * @param oldUa 老的UA字符串
     * @param signature 签名串
     * @return 替换或追加签名串后的UA字符串
     */
    public static String replaceUserAgent(String oldUa,String signature) {
        LogUtil.d("旧的UA字符串是：" + oldUa);

        if(TextUtils.isEmpty(oldUa)) {
            return signature;
        }

        try {
            Pattern pattern = Pattern.compile("(Meteorq\\(2\\|([a-zA-Z0-9\\.]+\\|){2}[a-zA-Z0-9]+\\))");
            StringBuffer result = new StringBuffer();
            Matcher matcher = pattern.matcher(oldUa);
            // Only the first match is replaced. appendReplacement treats $ and backslash in the
            // signature as group references or escapes, and malformed ones throw into the catch
            // below.
            if(matcher.find()) {
                // 成功匹配到了名称
                matcher.appendReplacement(result, signature);
                // 将尾部的额外字符全部接上
                matcher.appendTail(result);
                return result.toString();
            }else {
                // 添加到整个user-agent
                return oldUa + " " + signature;
            }

        }catch(Exception e) {
            LogUtil.e("修改替换UA失败",e);
            // 异常时直接追加签名串
            return oldUa + " " + signature;
        }
    }

    /** 保证读满 n 字节 */
    public static void readFully(InputStream in, byte[] buf, int len)
            throws IOException {
        readFully(in, buf, 0, len);
    }
    public static void readFully(InputStream in, byte[] buf, int off, int len)
            throws IOException {
        // read may return fewer bytes than asked, so the loop continues until len bytes arrive. A
        // return of 0 or -1 means the stream ended early and throws.
        int done = 0;
        while (done < len) {
            int n = in.read(buf, off + done, len - done);
            if (n <= 0)
                throw new IOException("socks5认证过程突然断开");
            done += n;
        }
    }

    // ========================================================================
    // SOCKS5 认证
    // ========================================================================

    public static class Socks5Info {
        /**
         * Stays -1 unless the 0x81 branch parses a reply.
         */
        public int status=-1;
        public long dayUsed;
        public long orderBalance;
        public long companyBalance;
    }

    /**
     * @param buf  事先创建的缓冲区（调用方分配的）
     * @return 认证响应的状态码；用户名或密码为空时返回 -7
     */
    public static int authenticateUserPass(byte[] buf,
                                           String user, String pass,
                                           InputStream in, OutputStream out,
                                           Socks5Info info)
            throws IOException {

        // 用户名或密码为空时不进行认证
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)) {
            return -7; // 自定义错误码
        }
        // 1. 协商认证方法
        buf[0] = 5;
        // The greeting offers one method, 0x81. The server answers with two bytes, VER and the
        // chosen method.
        buf[1] = 0x01;
        buf[2] = (byte) 0x81;
        out.write(buf, 0, 3);
        out.flush();

        readFully(in, buf, 2);
        byte methodReply = buf[1];
        // 2. 协商 用户/密码
        if (methodReply == 2) {
            buf[0] = 0x01; // 用户密码
            int idx = 1;
            // Each length is one byte taken from the string length, and the copy reads it back
            // from the buffer. The packet layout is 0x01, ulen, user, plen, pass.
            buf[idx++] = (byte) user.length();
            System.arraycopy(user.getBytes("UTF-8"), 0, buf, idx, buf[idx - 1]);
            idx += buf[idx - 1];
            buf[idx] = (byte) pass.length();//密码长度
            System.arraycopy(pass.getBytes("UTF-8"), 0, buf, idx + 1, buf[idx]);//密码
            // Example: user "ab" and pass "xyz" end with idx = 8: one version byte, 1+2 for the
            // user and 1+3 for the password.
            idx += buf[idx] + 1;

            out.write(buf, 0, idx);
            out.flush();

            readFully(in, buf, 2);
        }
        else if(methodReply == (byte) 0x81) {
            buf[0] = 0x01; // 用户密码
            int idx = 1;
            buf[idx++] = (byte) user.length();
            System.arraycopy(user.getBytes("UTF-8"), 0, buf, idx, buf[idx - 1]);
            idx += buf[idx - 1];
            buf[idx] = (byte) pass.length();//密码长度
            System.arraycopy(pass.getBytes("UTF-8"), 0, buf, idx + 1, buf[idx]);//密码
            idx += buf[idx] + 1;

            out.write(buf, 0, idx);
            out.flush();

            // This reply is 19 bytes: VER, status at byte 1, byte 2 stored as info.status, then
            // day usage (4 bytes), order balance (4) and company balance (8), read little-endian.
            readFully(in, buf, 19);
            if (info != null) {
                info.status    = buf[2];
                info.dayUsed = ByteParser.readIntLittleEndian(buf, 3, 4);
                info.orderBalance = ByteParser.readIntLittleEndian(buf, 7, 4);
                info.companyBalance = ByteParser.readLongLittleEndian(buf, 11, 8);
            }
        }
        // Returns byte 1 of the last reply: the auth status after sub-negotiation, or the chosen
        // method when neither branch ran. For example, 0xFF sign-extends to -1.
        return buf[1];
    }

    // ========================================================================
    // SOCKS5 CONNECT 请求（参数化后复用）
    // ========================================================================

    /**
     * 发送 SOCKS5 命令请求并读取响应。
     *
     * @param buf          事先创建的缓冲区（调用方分配的）
     * @param cmd          SOCKS5 命令 (0x01=CONNECT)
     * @param addrType     地址类型 (ATYP)
     * @param host         目标地址或域名
     * @param port         目标端口
     * @param in           socks5 的输入流
     * @param out          socks5 的输出流
     * @return Socks5Reply
     */
    public static Socks5Reply sendConnectRequest(byte[] buf, byte cmd, byte addrType,
                                                 String host, int port,
                                                 InputStream in, OutputStream out)
            throws IOException {

        // ---- 构建请求 ----
        buf[0] = 0x05; // VER
        buf[1] = cmd;  // CMD
        buf[2] = 0x00; // RSV
        buf[3] = addrType; // ATYP
        int idx = 4;
        // ATYP 1 and 4 resolve host through InetAddress; a literal is parsed, while a name may
        // trigger a DNS lookup. ATYP 3 writes a length-prefixed domain, and any other value writes
        // no address.
        switch (addrType) {
            case 1:
                byte[] ib4 = Inet4Address.getByName(host).getAddress();
                System.arraycopy(ib4, 0, buf, idx, ib4.length);
                idx += ib4.length;
                break;
            case 3:
                byte[] domainBytes = host.getBytes("UTF-8");
                buf[idx] = (byte) domainBytes.length;
                System.arraycopy(domainBytes, 0, buf, idx + 1, buf[idx]);
                idx += buf[idx] + 1;
                break;
            case 4:
                byte[] ib6 = Inet6Address.getByName(host).getAddress();
                System.arraycopy(ib6, 0, buf, idx, ib6.length);
                idx += ib6.length;
                break;
            default:
                break;
        }
        // The port is written big-endian: 8080 becomes 0x1F 0x90.
        buf[idx++] = (byte) (port >> 8);
        buf[idx++] = (byte) (port & 0xFF);

        out.write(buf, 0, idx);
        out.flush();

        // ---- 读响应 (VN REP RSV ATYP) ----
        readFully(in, buf, 4);//获取响应回应，（4+n+2字节响应）
        Socks5Reply result = new Socks5Reply();
        result.replyCode  = buf[1];

        // For a non-zero reply code the method returns at once, with boundAddr null and boundPort
        // 0.
        if (buf[1] == 0) {
            // 解析 BND.ADDR + BND.PORT（动态长度）
            result.addrType = buf[3];
            switch (buf[3]) {
                case 1:
                    readFully(in, buf, 4);
                    result.boundAddr = ByteParser.formatIpv4(buf, 0, 4);
                    break;
                case 4:
                    readFully(in, buf, 16);
                    result.boundAddr = ByteParser.formatColonHex(buf, 0, 16);
                    break;
                case 3:
                    readFully(in, buf, 1);
                    // The domain length read into buf[0] sets how many name bytes follow; the name
                    // lands at offset 1.
                    readFully(in, buf, 1, buf[0]);
                    result.boundAddr = new String(buf, 1, buf[0], "UTF-8");
                    break;
            }
            readFully(in, buf, 2);
            result.boundPort   = ByteParser.readIntBigEndian(buf, 0, 2);

            LogUtil.d("代理服务器连接返回的地址和端口：" + result.boundAddr + "," + result.boundPort);

            // 命令为4时额外读取 8 字节
            if (cmd == 4) {
                result.trailer = new byte[8];
                readFully(in, result.trailer, 8);
            }
        }

        return result;
    }

    /**
     * A null socket is ignored, and close errors are logged rather than rethrown.
     */
    public static void closeQuietly(Socket sock) {
        if (sock != null) {
            try {
                sock.close();
            } catch (IOException e) {
                LogUtil.log(e);
            }
        }
    }
}
