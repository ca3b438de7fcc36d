package com.cyrovio.mailapp.jssdkapi;

import android.content.Context;

public class LocationAPI {
    private static final String TAG = LocationAPI.class.getSimpleName();

    private Context mContext;

    public final String NAME_SPACE = "Location"; //该API所属命名空间

    public LocationAPI(Context context) {
        mContext = context;
    }

}
