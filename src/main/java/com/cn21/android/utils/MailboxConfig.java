/*
 * Holds one mailbox provider's settings as public fields: display text, domain suffix, icon, IMAP,
 * SMTP and POP host, port, SSL and TLS values, notification and login-check flags, login type, and
 * special folders. MailboxConfigParser fills one of these per mailbox element.
 */
package com.cn21.android.utils;

import java.util.HashMap;

public class MailboxConfig {
    public static class MailboxFolder {
        public String name;
        public String usecase;
    }

    public String mailInfo;
    public String mailSuffix;
    public String iconName;
    public int iconResId;

    public String imapServer;
    public int imapPort;
    public int imapSsl;
    public boolean imapTls;
    public String smtpServer;
    public int smtpPort;
    public int smtpSsl;
    public boolean smtpTls;

    public String popServer;
    public int popPort;
    public int popSsl;
    public boolean popTls;

    public boolean notifyEnabled = true;

    //登录的时候是否检测收件服务器
    public boolean incomingCheck = true;

    //登录的时候是否检测发送服务器
    public boolean outgoingCheck = true;

    public HashMap<String, MailboxFolder> folders;

    public String loginType;

}
