/*
 * Builds the list of mailbox provider settings from an XML resource by pulling parser events one
 * at a time. A mailbox start tag begins a config and reads its top-level attributes. Later imap,
 * smtp, pop and folder start tags write into that same config. The mailbox end tag appends the
 * config to the result and clears the current config and its folder map. Any exception stops the
 * walk, and the configs finished so far are returned.
 */
package com.cn21.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.fsck.k9.helper.EmailHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class MailboxConfigParser {
    /**
     * Returns an empty list when the resource holds no mailbox element, and keeps the configs in
     * the order their mailbox elements appear in the file.
     */
    public static ArrayList<MailboxConfig> loadMailboxConfigs(
            Context context, int xmlRes) {

        ArrayList<MailboxConfig> allMailboxConfigs = new ArrayList<MailboxConfig>();

        Resources rs = context.getApplicationContext().getResources();
        XmlResourceParser xml = rs.getXml(xmlRes);

        // Created up front so the first mailbox reuses it. After each mailbox end tag it is set to
        // null, and the next mailbox start tag creates a fresh one.
        MailboxConfig mailboxConfig = new MailboxConfig();

        HashMap<String, MailboxConfig.MailboxFolder> folders = null;

        try {
            int type;
            // getEventType reads the current event and xml.next() at the loop bottom advances, so
            // each event is handled once.
            while ((type = xml.getEventType()) != XmlResourceParser.END_DOCUMENT) {
                switch (type) {
                    case XmlResourceParser.START_TAG:
                        if (xml.getName().equalsIgnoreCase("mailbox")) {
                            if (mailboxConfig == null) {
                                mailboxConfig = new MailboxConfig();
                            }
                            // A new map per mailbox, so folders from one mailbox never end up in
                            // another.
                            folders = new HashMap<String, MailboxConfig.MailboxFolder>();
                            mailboxConfig.mailInfo = xml.getAttributeValue(null, "mailInfo");
                            mailboxConfig.mailSuffix = xml.getAttributeValue(null, "mailSuffix");
                            mailboxConfig.iconName = (xml.getAttributeValue(null, "iconName"));
                            if (mailboxConfig.iconName != null) {
                                // Looks the name up as a drawable in the app's own package;
                                // getIdentifier yields 0 when no such drawable exists.
                                int id = context.getResources().getIdentifier(context.getPackageName() + ":drawable/" + mailboxConfig.iconName, null, null);
                                mailboxConfig.iconResId = id;
                            }
                            String noNotify = xml.getAttributeValue(null, "mailNotify");

                            // Only the attribute's presence matters: any mailNotify value, even
                            // "true", turns notifications off.
                            if (noNotify != null) {
                                mailboxConfig.notifyEnabled = false;
                            }
                            String loginType = xml.getAttributeValue(null, "loginType");
                            if (!TextUtils.isEmpty(loginType)) {
                                mailboxConfig.loginType = loginType;
                            }
                            String incomingCheck = xml.getAttributeValue(null, "incomingCheck");
                            // Boolean.parseBoolean gives true only for "true" in any letter case,
                            // so a present but different value such as "yes" disables the check.
                            // An absent attribute keeps the default true.
                            if (incomingCheck != null) {
                                mailboxConfig.incomingCheck = Boolean.parseBoolean(incomingCheck);
                            }
                            String outgoingCheck = xml.getAttributeValue(null, "outgoingCheck");
                            if (outgoingCheck != null) {
                                mailboxConfig.outgoingCheck = Boolean.parseBoolean(outgoingCheck);
                            }
                        } else if (xml.getName().equalsIgnoreCase("imap")) {

                            mailboxConfig.imapServer = xml.getAttributeValue(null, "server");

                            String imapPort = xml.getAttributeValue(null, "port");
                            // A missing or empty port becomes -1. A non-numeric port throws, which
                            // ends the whole parse.
                            imapPort = EmailHelper.isNullOrEmpty(imapPort) ? "-1" : imapPort;
                            mailboxConfig.imapPort = Integer.parseInt(imapPort);

                            String imapSsl = xml.getAttributeValue(null, "ssl");
                            imapSsl = EmailHelper.isNullOrEmpty(imapSsl) ? "-1" : imapSsl;
                            mailboxConfig.imapSsl = Integer.parseInt(imapSsl);

                            String imapTls = xml.getAttributeValue(null, "tls");
                            // Any non-empty tls value, whatever its text, switches TLS on, and so
                            // does ssl equal to "1". For example, ssl="1" with no tls gives
                            // imapSsl 1 and imapTls true.
                            if (!EmailHelper.isNullOrEmpty(imapTls) || imapSsl.equals("1")) {
                                mailboxConfig.imapTls = true;
                            }
                        } else if (xml.getName().equalsIgnoreCase("smtp")) {
                            // Same rules as the imap element: port and ssl default to -1, and TLS
                            // follows a non-empty tls value or ssl "1".
                            mailboxConfig.smtpServer = xml.getAttributeValue(null, "server");

                            String smtpPort = xml.getAttributeValue(null, "port");
                            smtpPort = EmailHelper.isNullOrEmpty(smtpPort) ? "-1" : smtpPort;
                            mailboxConfig.smtpPort = Integer.parseInt(smtpPort);

                            String smtpSsl = xml.getAttributeValue(null, "ssl");
                            smtpSsl = EmailHelper.isNullOrEmpty(smtpSsl) ? "-1" : smtpSsl;
                            mailboxConfig.smtpSsl = Integer.parseInt(smtpSsl);

                            String smtpTls = xml.getAttributeValue(null, "tls");
                            if (!EmailHelper.isNullOrEmpty(smtpTls) || smtpSsl.equals("1")) {
                                mailboxConfig.smtpTls = true;
                            }
                        } else if (xml.getName().equalsIgnoreCase("pop")) {
                            mailboxConfig.popServer = xml.getAttributeValue(null, "server");

                            String popPort = xml.getAttributeValue(null, "port");
                            popPort = EmailHelper.isNullOrEmpty(popPort) ? "-1" : popPort;
                            mailboxConfig.popPort = Integer.parseInt(popPort);

                            String popSsl = xml.getAttributeValue(null, "ssl");
                            popSsl = EmailHelper.isNullOrEmpty(popSsl) ? "-1" : popSsl;
                            mailboxConfig.popSsl = Integer.parseInt(popSsl);

                            String popTls = xml.getAttributeValue(null, "tls");
                            if (!EmailHelper.isNullOrEmpty(popTls) || popSsl.equals("1")) {
                                mailboxConfig.popTls = true;
                            }
                        } else if (xml.getName().equalsIgnoreCase("folder")) {
                            MailboxConfig.MailboxFolder mailboxFolder = new MailboxConfig.MailboxFolder();
                            mailboxFolder.name = xml.getAttributeValue(null, "name");
                            mailboxFolder.usecase = xml.getAttributeValue(null, "usecase");
                            if (folders != null) {
                                // Keyed by usecase, so a second folder with the same usecase
                                // replaces the first. Outside a mailbox, folders is null and the
                                // folder is dropped.
                                folders.put(mailboxFolder.usecase, mailboxFolder);
                            }

                            // Assigned on every folder tag; a mailbox with no folder children
                            // keeps folders null.
                            mailboxConfig.folders = folders;
                        }
                        break;
                    case XmlResourceParser.END_TAG:
                        if (xml.getName().equalsIgnoreCase("mailbox")) {

                            if (mailboxConfig != null) {
                                // The null check skips an end tag that follows a mailbox already
                                // closed.
                                allMailboxConfigs.add(mailboxConfig);

                                mailboxConfig = null;
                                folders = null;
                            }
                        }
                    // END_TAG falls through to here and just breaks; the remaining event types
                    // need no handling.
                    case XmlResourceParser.START_DOCUMENT:
                    case XmlResourceParser.TEXT:
                    default:
                        break;
                }
                xml.next();
            }
        } catch (Exception e) {
        }

        return allMailboxConfigs;

    }
}
