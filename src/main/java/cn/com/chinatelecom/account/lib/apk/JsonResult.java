package cn.com.chinatelecom.account.lib.apk;

import org.json.JSONObject;

/** A server answer read from its JSON; a missing object or key reads as null / 0. */
public abstract class JsonResult {

    public abstract void parse(JSONObject rawObject);

    protected static String getJsonString(JSONObject o, String name) {
        return o == null || o.isNull(name) ? null : o.optString(name);
    }

    protected static int getJsonInt(JSONObject o, String name) {
        return o == null ? 0 : o.optInt(name);
    }

    protected static long getJsonLong(JSONObject o, String name) {
        return o == null ? 0L : o.optLong(name);
    }
}
