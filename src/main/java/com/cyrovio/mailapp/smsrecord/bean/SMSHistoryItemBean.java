/*
 * Holds one stored SMS: its row id, sender, recipient, display name, body, send time and status.
 * SMSHistoryDbDaoImpl writes these fields in saveItem and fills them in getItemById, which does
 * not read display_name. It is Parcelable: writeToParcel and the private Parcel constructor handle
 * all seven fields in the same order, and CREATOR is assigned from ItemBeanCreator in a static
 * block.
 */
package com.cyrovio.mailapp.smsrecord.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SMSHistoryItemBean implements Parcelable {
	
	public static final Creator<SMSHistoryItemBean> CREATOR;
	
	static {
		CREATOR = new ItemBeanCreator();
	}
	
	/**
	 * Table _id. saveItem sends it only when it is positive, so a new bean with 0 gets an id from
	 * the database.
	 */
	public int mId;
	
	public String addresser;
	
	public String addressee;
	
	public String displayName;
	
	public String mBody;//短信内容
	
	public long sendDate;//指定发送时间
	
	/**
	 * Stored in and read from the sended column.
	 */
	public int sendStatus;
	
	/**
	 * The marker byte is ignored. It only separates this package-visible constructor from the
	 * private Parcel reader it delegates to.
	 */
	SMSHistoryItemBean(Parcel in, byte marker) {
		this(in);
	}
	
	@Override
    public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		// The labels differ from the field names, for example mSender for addresser and mReceiver
		// for addressee.
		return "SMSHistoryItemBean [mId=" + mId + ", mSender="
				+ addresser + ", mReceiver=" + addressee
				+ ", mDisplayName=" + displayName + ", mBody=" + mBody
				+ ", mSendDate=" + sendDate + ", mSendStatu=" + sendStatus + "]";
	}
	
	public SMSHistoryItemBean() {
		super();
	}
	
	@Override
    public void writeToParcel(Parcel dest, int flags) {
		// The order must match the private constructor: int, four strings, long, int.
		dest.writeInt(mId);
		dest.writeString(addresser);
		dest.writeString(addressee);
		dest.writeString(displayName);
		dest.writeString(mBody);
		dest.writeLong(sendDate);
		dest.writeInt(sendStatus);
	}

	private SMSHistoryItemBean(Parcel in) {
		mId = in.readInt();
		addresser = in.readString();
		addressee = in.readString();
		displayName = in.readString();
		mBody = in.readString();
		sendDate = in.readLong();
		sendStatus = in.readInt();
	}
}
