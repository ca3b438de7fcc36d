// Replacement of the mail engine's Address, written from the app's calls: an email address with an optional personal name (parsing by javax.mail).
package com.fsck.k9.mail;

import com.fsck.k9.helper.Contacts;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

public class Address {
    private String address;
    private String personal;

    public Address(String address) { this(address, null); }
    public Address(String address, String personal) {
        this.address = address;
        this.personal = personal == null || personal.trim().length() == 0 ? null : personal.trim();
    }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getPersonal() { return personal; }
    public void setPersonal(String personal) { this.personal = personal; }

    /** Parses a header value (encoded words are decoded); bad entries are skipped. */
    public static Address[] parse(String list) {
        List<Address> out = new ArrayList<Address>();
        if (list == null || list.trim().length() == 0) return new Address[0];
        try {
            for (InternetAddress ia : InternetAddress.parseHeader(list, false)) {
                if (ia.getAddress() == null || ia.getAddress().length() == 0) continue;
                out.add(new Address(ia.getAddress(), ia.getPersonal()));
            }
        } catch (AddressException e) {
            for (String piece : list.split("[,;]")) {
                String s = piece.trim();
                int lt = s.indexOf('<'), gt = s.indexOf('>');
                if (lt >= 0 && gt > lt) out.add(new Address(s.substring(lt + 1, gt).trim(), s.substring(0, lt).replace("\"", "").trim()));
                else if (s.contains("@")) out.add(new Address(s));
            }
        }
        return out.toArray(new Address[0]);
    }

    /** Parses typed text, where names are not encoded. */
    public static Address[] parseUnencoded(String list) {
        List<Address> out = new ArrayList<Address>();
        if (list == null) return new Address[0];
        for (String piece : list.split("[,;]")) {
            String s = piece.trim();
            if (s.length() == 0) continue;
            int lt = s.indexOf('<'), gt = s.lastIndexOf('>');
            if (lt >= 0 && gt > lt) out.add(new Address(s.substring(lt + 1, gt).trim(), s.substring(0, lt).replace("\"", "").trim()));
            else out.add(new Address(s));
        }
        return out.toArray(new Address[0]);
    }

    /** The form used in headers, with the name encoded when it is not ASCII. */
    public String toEncodedString() {
        if (personal == null) return address;
        try { return new InternetAddress(address, personal, "UTF-8").toString(); }
        catch (UnsupportedEncodingException e) { return toString(); }
    }

    @Override public String toString() {
        if (personal == null) return address;
        return (personal.matches("[\\w .-]*") ? personal : "\"" + personal.replace("\"", "\\\"") + "\"") + " <" + address + ">";
    }

    /** Name when there is one, otherwise the address. */
    public CharSequence toFriendly() { return personal != null ? personal : address; }

    /**
     * The contacts argument is ignored in this stub, so names always come from the addresses
     * themselves, while the engine's version uses it to look up contact names for the addresses.
     */
    public static CharSequence toFriendly(Address[] addresses, Contacts contacts) {
        if (addresses == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) { if (i > 0) sb.append(','); sb.append(addresses[i].toFriendly()); }
        return sb.toString();
    }

    public static String toString(Address[] addresses) {
        if (addresses == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) { if (i > 0) sb.append(", "); sb.append(addresses[i].toString()); }
        return sb.toString();
    }

    public static String toEncodedString(Address[] addresses) {
        StringBuilder sb = new StringBuilder();
        if (addresses != null) for (int i = 0; i < addresses.length; i++) { if (i > 0) sb.append(", "); sb.append(addresses[i].toEncodedString()); }
        return sb.toString();
    }

    static String decode(String s) {
        try { return s == null ? null : MimeUtility.decodeText(s); } catch (UnsupportedEncodingException e) { return s; }
    }

    @Override public boolean equals(Object o) { return o instanceof Address && address != null && address.equalsIgnoreCase(((Address) o).address); }
    @Override public int hashCode() { return address == null ? 0 : address.toLowerCase().hashCode(); }
}
