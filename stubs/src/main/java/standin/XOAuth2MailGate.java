/*
 * Stand-in of Gmail's mail servers' sign-in (imap.gmail.com:993 and smtp.gmail.com:465, which resolve here through
 * stubs/server/hosts), for runs and tests; it is not the service. GreenMail does no XOAUTH2 (its IMAP AUTHENTICATE
 * and SMTP AUTH know only PLAIN and LOGIN), so this gate takes the TLS connections (the stand-in's certificate),
 * announces AUTH=XOAUTH2 (IMAP CAPABILITY, SMTP EHLO), accepts IMAP AUTHENTICATE XOAUTH2 / SMTP AUTH XOAUTH2 when
 * the bearer token is the one GoogleSignInHandler issued for that user, and then signs that user in to the plain
 * IMAP / SMTP server behind it (a GreenMail with authentication disabled) with LOGIN / AUTH PLAIN and relays the rest
 * as it is. Other sign-ins are refused, and so is SMTP mail before a sign-in.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XOAuth2MailGate {
    private static final String REFUSAL = Base64.getEncoder().encodeToString(
            "{\"status\":\"400\",\"schemes\":\"Bearer\",\"scope\":\"https://mail.google.com/\"}".getBytes(StandardCharsets.UTF_8));
    private final List<ServerSocket> listeners = new ArrayList<>();

    /** IMAPS on imapsPort in front of plain IMAP on imapTarget, SMTPS on smtpsPort in front of plain SMTP on smtpTarget. */
    public synchronized void start(int imapsPort, int imapTarget, int smtpsPort, int smtpTarget) throws Exception {
        listen(imapsPort, imapTarget, true);
        listen(smtpsPort, smtpTarget, false);
    }

    public synchronized void stop() throws IOException {
        for (ServerSocket s : listeners) {
            s.close();
        }
        listeners.clear();
    }

    private void listen(int port, int target, boolean imap) throws Exception {
        ServerSocket listener = StandInServer.sslContext().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        listeners.add(listener);
        Thread t = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket client = listener.accept();
                    new Thread(() -> serve(client, target, imap), "xoauth2-gate-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "xoauth2-gate");
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Socket client, int target, boolean imap) {
        try (Socket c = client; Socket s = new Socket(InetAddress.getLoopbackAddress(), target)) {
            InputStream cin = c.getInputStream(), sin = s.getInputStream();
            OutputStream cout = c.getOutputStream(), sout = s.getOutputStream();
            boolean signedIn = imap ? imap(cin, cout, sin, sout) : smtp(cin, cout, sin, sout);
            if (signedIn) {
                Thread up = new Thread(() -> FlowProxy.copy(c, s), "xoauth2-gate-up");
                up.start();
                FlowProxy.copy(s, c);
                up.join(30000);
            }
        } catch (Exception ignored) {
        }
    }

    /** The IMAP dialogue up to a sign-in: true once signed in, false when the client left. */
    private static boolean imap(InputStream cin, OutputStream cout, InputStream sin, OutputStream sout) throws IOException {
        write(cout, readLine(sin));
        Pattern auth = Pattern.compile("(?i)(\\S+) AUTHENTICATE XOAUTH2(?: (\\S+))?");
        for (String line = readLine(cin); line != null; line = readLine(cin)) {
            String tag = line.split(" ")[0];
            Matcher m = auth.matcher(line);
            if (m.matches()) {
                String ir = m.group(2);
                if (ir == null) {
                    write(cout, "+ ");
                    ir = readLine(cin);
                }
                String user = user(ir);
                if (user == null) {
                    write(cout, "+ " + REFUSAL);
                    readLine(cin);
                    write(cout, tag + " NO [AUTHENTICATIONFAILED] Invalid credentials (Failure)");
                    continue;
                }
                write(sout, tag + " LOGIN \"" + user + "\" \"xoauth2\"");
                return relayImapAnswer(tag, sin, cout).startsWith(tag + " OK");
            }
            if (line.toUpperCase().startsWith(tag.toUpperCase() + " LOGIN") || line.toUpperCase().startsWith(tag.toUpperCase() + " AUTHENTICATE")) {
                write(cout, tag + " NO [AUTHENTICATIONFAILED] Sign in with XOAUTH2");
                continue;
            }
            write(sout, line);
            if (relayImapAnswer(tag, sin, cout).toUpperCase().startsWith(tag.toUpperCase() + " OK LOGOUT")) {
                return false;
            }
        }
        return false;
    }

    /** Relays the server's answer up to its tagged line (returned), announcing XOAUTH2 in capabilities. */
    private static String relayImapAnswer(String tag, InputStream sin, OutputStream cout) throws IOException {
        for (String line = readLine(sin); line != null; line = readLine(sin)) {
            write(cout, line.replaceFirst("(?i)^(\\* CAPABILITY .*|\\S+ OK \\[CAPABILITY [^\\]]*)", "$1 AUTH=XOAUTH2"));
            if (line.startsWith(tag + " ")) {
                return line;
            }
        }
        throw new IOException("server left");
    }

    /** The SMTP dialogue up to a sign-in: true once signed in, false when the client left. */
    private static boolean smtp(InputStream cin, OutputStream cout, InputStream sin, OutputStream sout) throws IOException {
        relaySmtpAnswer(sin, cout, false);
        for (String line = readLine(cin); line != null; line = readLine(cin)) {
            String verb = line.split(" ")[0].toUpperCase();
            if (line.toUpperCase().startsWith("AUTH XOAUTH2")) {
                String ir = line.length() > 13 ? line.substring(13).trim() : "";
                if (ir.isEmpty()) {
                    write(cout, "334 ");
                    ir = readLine(cin);
                }
                String user = user(ir);
                if (user == null) {
                    write(cout, "334 " + REFUSAL);
                    readLine(cin);
                    write(cout, "535-5.7.8 Username and Password not accepted.");
                    write(cout, "535 5.7.8 BadCredentials");
                    continue;
                }
                write(sout, "AUTH PLAIN " + Base64.getEncoder().encodeToString(("\0" + user + "\0xoauth2").getBytes(StandardCharsets.UTF_8)));
                return relaySmtpAnswer(sin, cout, false).startsWith("235");
            }
            if (verb.equals("AUTH")) {
                write(cout, "504 5.7.4 Unrecognized authentication type.");
            } else if (verb.equals("MAIL") || verb.equals("RCPT") || verb.equals("DATA")) {
                write(cout, "530 5.7.0 Authentication Required.");
            } else {
                write(sout, line);
                if (relaySmtpAnswer(sin, cout, verb.equals("EHLO")).startsWith("221")) {
                    return false;
                }
            }
        }
        return false;
    }

    /** Relays one (multi-line) SMTP answer, returning its last line; an EHLO answer announces AUTH XOAUTH2 only. */
    private static String relaySmtpAnswer(InputStream sin, OutputStream cout, boolean ehlo) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line = readLine(sin); ; line = readLine(sin)) {
            if (line == null) {
                throw new IOException("server left");
            }
            lines.add(line);
            if (line.length() < 4 || line.charAt(3) != '-') {
                break;
            }
        }
        if (ehlo) {
            String code = lines.get(0).substring(0, 3);
            lines.removeIf(l -> l.substring(4).toUpperCase().startsWith("AUTH"));
            lines.add(code + " AUTH XOAUTH2");
            for (int i = 0; i < lines.size(); i++) {
                lines.set(i, code + (i < lines.size() - 1 ? "-" : " ") + lines.get(i).substring(4));
            }
        }
        for (String l : lines) {
            write(cout, l);
        }
        return lines.get(lines.size() - 1);
    }

    /** The user of an XOAUTH2 initial response ("user=..^Aauth=Bearer ..^A^A", Base64) whose token was issued for that user, else null. */
    private static String user(String initialResponse) {
        try {
            String user = null, token = null;
            for (String part : new String(Base64.getDecoder().decode(initialResponse.trim()), StandardCharsets.UTF_8).split("\u0001")) {
                if (part.startsWith("user=")) {
                    user = part.substring(5);
                } else if (part.startsWith("auth=Bearer ")) {
                    token = part.substring(12);
                }
            }
            return user != null && user.equalsIgnoreCase(GoogleSignInHandler.emailOf(token)) ? user : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void write(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** One line without its CRLF, null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString("UTF-8");
    }
}
