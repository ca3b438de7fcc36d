/*
 * Holds the summary of one conversation: addressee, display name, message count, body snippet and
 * send time. getThreadById fills it from one grouped query row. It is Parcelable: writeToParcel
 * and the private Parcel constructor handle the five fields in the same order, and CREATOR is
 * assigned from GroupBeanCreator in a static block.
 */
package com.cyrovio.mailapp.smsrecord.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SMSHistoryGroupBean implements Parcelable {

    public static final Creator<SMSHistoryGroupBean> CREATOR;

    static {
        CREATOR = new GroupBeanCreator();
    }

    /** 收件人地址 */
    public String addressee;

    /** 收件人名称 */
    public String displayName;

    /** 短信条目 */
    public int count;

    /** 短信内容 */
    public String body;

    /** 发送的时间 */
    public long sendDate;

    /**
     * The marker byte is ignored. It only gives this package-visible constructor a signature
     * distinct from the private one, which does the actual reading.
     */
    SMSHistoryGroupBean(Parcel in, byte marker) {
        this(in);
    }

    public SMSHistoryGroupBean() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly, or the
        // fields would be read back shifted.
        dest.writeString(addressee);
        dest.writeString(displayName);
        dest.writeInt(count);
        dest.writeString(body);
        dest.writeLong(sendDate);
    }

    /**
     * Reads the fields in the order writeToParcel wrote them: three strings, an int and a long
     * interleaved as shown.
     */
    private SMSHistoryGroupBean(Parcel in) {
        addressee = in.readString();
        displayName = in.readString();
        count = in.readInt();
        body = in.readString();
        sendDate = in.readLong();
    }
}
