/*
 * Rebuilds SMSHistoryItemBean objects from a Parcel by handing it to the bean's (Parcel, byte)
 * constructor, and allocates arrays of the bean for Parcel array reads.
 */
package com.cyrovio.mailapp.smsrecord.bean;

import android.os.Parcel;
import android.os.Parcelable;

final class ItemBeanCreator implements Parcelable.Creator<SMSHistoryItemBean> {
    @Override
    public SMSHistoryItemBean createFromParcel(Parcel in) {
        return new SMSHistoryItemBean(in, (byte) 0);
    }

    @Override
    public SMSHistoryItemBean[] newArray(int size) {
        return new SMSHistoryItemBean[size];
    }
}
