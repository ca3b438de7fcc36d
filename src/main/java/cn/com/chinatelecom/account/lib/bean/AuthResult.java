/*
 * Holds the carrier-network sign-in answer and converts it both ways: parse fills the fields from
 * the server's JSON, and toJSONObject writes the same eight fields back under the same key names.
 */
package cn.com.chinatelecom.account.lib.bean;

import org.json.JSONException;
import org.json.JSONObject;

/** A sign-in result of the carrier-network (gateway) sign-in, as the server sends it. */
public class AuthResult {
    /**
     * Stays -1 until parse runs, and is -1 after parse when the JSON has no numeric result.
     */
    public int result = -1;
    public String msg;
    public String accessToken;
    public String userId;
    public String userName;
    public String mobileName;
    public String openId;
    public long expiresIn;

    public AuthResult parse(JSONObject o) {
        result = o.optInt("result", -1);
        // optString gives "" rather than null for a missing key, so after parse every string field
        // is non-null.
        msg = o.optString("msg");
        accessToken = o.optString("accessToken");
        userId = o.optString("userId");
        userName = o.optString("userName");
        mobileName = o.optString("mobileName");
        openId = o.optString("openId");
        expiresIn = o.optLong("expiresIn");
        return this;
    }

    public JSONObject toJSONObject() {
        JSONObject o = new JSONObject();
        try {
            o.put("result", result).put("msg", msg).put("accessToken", accessToken).put("userId", userId)
                    .put("userName", userName).put("mobileName", mobileName).put("openId", openId)
                    .put("expiresIn", expiresIn);
        } catch (JSONException e) {
            // The puts here have non-null keys and no doubles, so a JSONException is treated as a
            // programming error.
            throw new IllegalStateException(e);
        }
        return o;
    }
}
