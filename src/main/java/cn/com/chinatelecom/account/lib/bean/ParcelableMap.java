/*
 * Carries two raw maps through a Parcel so that an intent can deliver the login screen's
 * parameters and its extra request headers. writeToParcel and CREATOR must keep the same order:
 * params first, then headers.
 */
package cn.com.chinatelecom.account.lib.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/** The login screen's parameters and extra request headers, carried in an intent. */
public class ParcelableMap implements Parcelable {

    /**
     * Raw maps: every value must be a type Parcel.writeMap can write, or writing the parcel
     * throws.
     */
    private final Map params;
    private final Map additionalHeaders;

    public ParcelableMap(Map params, Map additionalHeaders) {
        this.params = params;
        this.additionalHeaders = additionalHeaders;
    }

    public Map getParams() {
        return params;
    }

    public Map getAdditionalHeaders() {
        return additionalHeaders;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(params);
        dest.writeMap(additionalHeaders);
    }

    public static final Creator<ParcelableMap> CREATOR = new Creator<ParcelableMap>() {
        public ParcelableMap createFromParcel(Parcel in) {
            // The SDK's own class loader lets readHashMap rebuild values whose classes belong to
            // the SDK.
            ClassLoader loader = ParcelableMap.class.getClassLoader();
            // Read back in write order; a map written as null comes back as null.
            return new ParcelableMap(in.readHashMap(loader), in.readHashMap(loader));
        }

        public ParcelableMap[] newArray(int size) {
            return new ParcelableMap[size];
        }
    };
}
