/*
 * Serializable description of a named group of ad slots with an enabled flag and a weight. The
 * no-argument constructor starts the group disabled with zero weight and count, so isEnabled() is
 * false until setEnabled(true) is called. slots stays null until setSlots is called, so readers
 * must check for null.
 */
package com.cyrovio.ads.model;

import java.io.Serializable;
import java.util.List;

public class AdGroup implements Serializable {

    /**
     * 广告组名称
     */
    private String groupName;

    /**
     * 是否可用
     */
    private boolean enabled;

    /**
     * 权重
     */
    private int weight;

    private int maxCount;

    private List<AdSpace> slots;

    public AdGroup() {
        this.enabled = false;
        this.weight = 0;
        this.maxCount = 0;
    }

    public String getGroupName() {
        return groupName;
    }

    public List<AdSpace> getSlots() {
        return slots;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getWeight() {
        return weight;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setSlots(List<AdSpace> slots) {
        this.slots = slots;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

}
