package com.cyrovio.mailapp.businessvo;

import com.cyrovio.mailapp.business.BusinessVoCenter;
import com.cyrovio.mailapp.mailapi.data.BusinessListInfo;

import java.util.List;

/**
 * Lookups in the service accounts loaded in memory, which BusinessVoCenter keeps per account
 * address.
 */
public class BusinessListCache {
    private static final BusinessListCache instance = new BusinessListCache();

    public static BusinessListCache getInstance() {
        return instance;
    }

    /** Service accounts whose name contains keyword; never null. */
    public List<BusinessListInfo.BusinessVo> getBusinessList(String account, String keyword) {
        return BusinessVoCenter.getInstance().searchBusinessVos(account, keyword);
    }

    /** Name of the service account that sends from address, or null. */
    public String getBusinessName(String account, String address) {
        BusinessListInfo.BusinessVo vo = BusinessVoCenter.getInstance().findBusinessVoByEmail(account, address);
        return vo != null ? vo.text : null;
    }
}
