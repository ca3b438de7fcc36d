/*
 * Builds the arrangement request from the values the setters store, runs it on a pool thread and
 * turns the answer into handler messages. run() checks the network, posts the parameters as a form
 * body, and hands out the raw answer and the server's response headers as what 10 before any
 * parsing. Only after that does it check ret and deliver the parsed AdResponse as what 7. The
 * setters must be called before the task runs, and unset numbers go out as 0.
 */
package com.cyrovio.ads.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.cyrovio.ads.log.LogUtil;
import com.cyrovio.ads.manage.AdManager;
import com.cyrovio.ads.model.AdResponse;
import com.cyrovio.ads.model.AdSpace;
import com.cyrovio.ads.util.DeviceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the ad server which platforms serve an ad space, in order (fixed/app/adArrange.do). The
 * answer goes to the handler twice: what 10 with the raw answer ("json") and its headers
 * ("header"), which later reports carry, then what 7 with "status" and, on success, the parsed
 * AdResponse ("data"): its ads (title = platform, "self" or "youdao"), the default ad space and
 * whether the app handles the ad's events itself (success).
 */
public class AdRequestTask extends BaseRequest {
    private String spaceId;
    private int type;
    private int width;
    private int height;
    private String channel;
    private int refreshInterval;

    public AdRequestTask(Context context, Handler handler) {
        super(context, handler);
    }

    public void setSpaceInfo(String spaceId, int type) {
        this.spaceId = spaceId;
        this.type = type;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    @Override
    protected int getRequestType() {
        // Errors use 7 as well, because getTrackType falls back to this value, so the handler
        // tells success from failure only by status.
        return 7;
    }

    @Override
    public void run() {
        // Without a network nothing is sent, and the handler gets status -2 under what 7 with no
        // what 10 message.
        if (!DeviceUtil.isNetworkConnected(context)) {
            notifyNoNetwork();
            return;
        }
        try {
            JSONObject params = new JSONObject();
            params.put("spaceId", spaceId);
            params.put("type", type);
            params.put("width", width);
            params.put("height", height);
            params.put("channel", channel);
            params.put("refreshInterval", refreshInterval);
            params.put("sspId", AdManager.getInstance().getSSPId());
            // This map is passed as the response-header map, so after the post it holds the
            // server's answer headers (the first value of each) rather than request headers.
            HashMap<String, String> headers = new HashMap<String, String>();
            String result = HttpClient2.post(serverUrl() + "fixed/app/adArrange.do", encodeParams(params.toString()), null, headers);
            LogUtil.log("AdRequestTask--result:" + result);
            // A null result covers a non-200 answer and a transport failure alike, so both end
            // here with status -1 and no what 10 message.
            if (TextUtils.isEmpty(result)) {
                notifyError(-1, "广告数据为空");
                return;
            }
            Bundle raw = new Bundle();
            raw.putString("json", result);
            raw.putSerializable("header", headers);
            // This is sent before ret is checked, so even a rejected answer reaches the handler
            // with its headers.
            send(10, raw);

            JSONObject json = new JSONObject(result);
            // A missing ret reads as 0, so an answer without it fails with status 0 and its msg,
            // or "" when msg is absent.
            if (json.optInt("ret") != 1) {
                notifyError(json.optInt("ret"), json.optString("msg"));
                return;
            }
            Bundle data = new Bundle();
            data.putInt("status", 1);
            data.putSerializable("data", parse(json));
            deliver(data);
        } catch (Exception e) {
            notifyError(-1, e.getMessage());
        }
    }

    /**
     * Every field is read with opt methods, so absent keys become "", 0 or false instead of
     * errors. Non-object entries in ads are skipped, so the list can be shorter than the array.
     */
    private static AdResponse parse(JSONObject json) {
        AdResponse response = new AdResponse();
        response.setRequestId(json.optString("requestId"));
        response.setTimestamp(json.optLong("timestamp"));
        response.setSuccess(json.optBoolean("success"));
        List<AdResponse.AdItem> ads = new ArrayList<AdResponse.AdItem>();
        JSONArray items = json.optJSONArray("ads");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null)
                continue;
            AdResponse.AdItem item = new AdResponse.AdItem();
            item.setTitle(o.optString("title"));
            item.setUrl(o.optString("url"));
            item.setImageUrl(o.optString("imageUrl"));
            item.setClickUrl(o.optString("clickUrl"));
            item.setDeepLink(o.optString("deepLink"));
            item.setDescription(o.optString("description"));
            item.setBrand(o.optString("brand"));
            item.setImages(strings(o.optJSONArray("images")));
            item.setAutoPlay(o.optBoolean("autoPlay"));
            item.setClickable(o.optBoolean("clickable"));
            ads.add(item);
        }
        response.setAds(ads);
        // Without adConfig the response has no default ad space. The space is keyed by the
        // answer's requestId, and a missing position reads as -1, not 0.
        JSONObject config = json.optJSONObject("adConfig");
        if (config != null) {
            AdSpace space = new AdSpace(json.optString("requestId"));
            space.setSlotId(config.optString("slotId"));
            space.setTitle(config.optString("title"));
            space.setKeyword(config.optString("keyword"));
            space.setTags(strings(config.optJSONArray("tags")));
            space.setPriority(config.optInt("priority"));
            space.setPosition(config.optInt("position", -1));
            response.setAdConfig(space);
        }
        return response;
    }

    /**
     * Returns null for a missing array rather than an empty one; for example, ["a","b"] gives
     * {"a","b"}.
     */
    private static String[] strings(JSONArray array) {
        if (array == null)
            return null;
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++)
            values[i] = array.optString(i);
        return values;
    }
}
