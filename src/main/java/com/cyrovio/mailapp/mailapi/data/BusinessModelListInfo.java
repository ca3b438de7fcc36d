/*
 * Holds a versioned list of service models; each model reuses BusinessListInfo's BusinessVo and
 * SimpleMailHeader types beside its own mail count.
 */
package com.cyrovio.mailapp.mailapi.data;

import java.util.List;

/**
 * 商务提醒列表
 */

public class BusinessModelListInfo {

    public int version;
    public int code;
    public String desc;
    public int total;

    public List<ServiceModel> serviceModelList;

    public static class ServiceModel {
        public BusinessListInfo.BusinessVo serviceInfo;
        public int mailCount;
        public BusinessListInfo.SimpleMailHeader simpleMailHeader;

    }

}
