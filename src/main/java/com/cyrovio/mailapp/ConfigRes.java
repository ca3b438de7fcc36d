package com.cyrovio.mailapp;

/** Resource ids the code names through ConfigRes: each is its R field. */
public final class ConfigRes {
    public static final int mailboxes = R.xml.mailboxes;
}
