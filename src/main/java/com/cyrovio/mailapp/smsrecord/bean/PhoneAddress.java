/*
 * Holds an SMS recipient's phone number with an optional display name and writes both to a Parcel,
 * from which CREATOR reads them back in the same order.
 */
package com.cyrovio.mailapp.smsrecord.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.util.Rfc822Token;

/**
 * An SMS recipient: a phone number and an optional name. toString() gives the number, or
 * "name <number>" when there is a name, in the form Rfc822Tokenizer reads back.
 */
public class PhoneAddress implements Parcelable {

    public static final Creator<PhoneAddress> CREATOR = new Creator<PhoneAddress>() {
        @Override
        public PhoneAddress createFromParcel(Parcel in) {
            // Reads address before personal, matching writeToParcel; Java evaluates arguments left
            // to right, so the order of these two calls decides which field gets which string.
            return new PhoneAddress(in.readString(), in.readString());
        }

        @Override
        public PhoneAddress[] newArray(int size) {
            return new PhoneAddress[size];
        }
    };

    private String address;
    private String personal;

    public PhoneAddress(String address) {
        this(address, null);
    }

    public PhoneAddress(String address, String personal) {
        this.address = address;
        this.personal = personal;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPersonal() {
        return personal;
    }

    @Override
    public String toString() {
        // A null or empty name yields the bare number, and a null number yields an empty string
        // rather than "null".
        if (TextUtils.isEmpty(personal)) {
            return address == null ? "" : address;
        }
        // With no comment, Rfc822Token formats as name <address> and quotes the name where needed:
        // personal Ann and address 12345 give Ann <12345>.
        return new Rfc822Token(personal, address, null).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(personal);
    }
}
