/*
 * Plain holder pairing an address string with its personal name kept in encoded form.
 */
package com.cyrovio.mailapp.mail.data;

public final class Mail189Address {
    public String address;
    public String encodedPersonal;
}
