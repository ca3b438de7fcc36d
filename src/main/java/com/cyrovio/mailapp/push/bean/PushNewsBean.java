package com.cyrovio.mailapp.push.bean;

/**
 * One new-mail push: the account it arrived for, its sender, subject and folder.
 */
public class PushNewsBean {
    public String account;
    public String from;
    public String subject;
    public String folder;
}
