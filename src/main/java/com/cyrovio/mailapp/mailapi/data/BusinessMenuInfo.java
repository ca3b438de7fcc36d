/*
 * Holds a code, a description, a long update time and a list of menu entries that nest through
 * childrenList into a tree.
 */
package com.cyrovio.mailapp.mailapi.data;

import java.util.List;

/**
 * 职员商务提醒列表
 *
 */

public class BusinessMenuInfo {


    /**
     * code : 200
     * desc : 成功
     * updateTime : 1476869742891
     */

    public int code;
    public String desc;
    public long updateTime;
    public List<BusinessMenuTable> businessMenuList;

    public static class BusinessMenuTable {
    public String businessId;

    public String menuUrl;

    public String imgUrl;

    public String menuText;

    /**
     * The boxed Integer fields may be null; check them before unboxing.
     */
    public Integer menuOrder;

    public Integer posType;

    public String parentId;

    public String id;

    public List<BusinessMenuTable> childrenList;
    }
}
