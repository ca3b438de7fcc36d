/*
 * Holds a share URL, an error code, a message, a subject and a mailAbstract string.
 */
package com.cyrovio.mailapp.mailapi.data;

public class SociaEmaillinfo {
public String shareUrl;
public int errorCode;
public String message;
public String subject;
public String mailAbstract;
}
