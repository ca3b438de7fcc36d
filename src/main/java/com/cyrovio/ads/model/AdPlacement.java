/*
 * Serializable ad placement identified by an id, holding a timeout and a list of ad groups.
 */
package com.cyrovio.ads.model;

import java.io.Serializable;
import java.util.List;

public class AdPlacement implements Serializable {

    /**
     * 广告位id
     */
    private String placementId;

    /**
     * 广告位优先级
     */
    private int priority;

    /**
     * 广告位超时时间
     */
    private int timeout;

    private List<AdGroup> groups;

    /**
     * Priority and timeout start at 0 and groups at null, so callers must check getGroups() for
     * null before iterating.
     */
    public AdPlacement(String placementId) {
        this.priority = 0;
        this.timeout = 0;
        this.groups = null;
        this.placementId = placementId;
    }

    public List<AdGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<AdGroup> groups) {
        this.groups = groups;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

}
