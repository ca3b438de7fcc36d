/*
 * Rebuilds SMSHistoryGroupBean objects from a Parcel by handing it to the bean's (Parcel, byte)
 * constructor, and allocates arrays of the bean for Parcel array reads.
 */
package com.cyrovio.mailapp.smsrecord.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class GroupBeanCreator implements Parcelable.Creator<SMSHistoryGroupBean> {
    @Override
    public SMSHistoryGroupBean createFromParcel(Parcel in) {
        return new SMSHistoryGroupBean(in, (byte) 0);
    }

    @Override
    public SMSHistoryGroupBean[] newArray(int size) {
        return new SMSHistoryGroupBean[size];
    }
}
