package cn.com.chinatelecom.account.finger.utils;

import cn.com.chinatelecom.account.lib.utils.StateCodeDescription;

/** Result codes of the fingerprint flows and their messages; one table with the SDK's. */
public class FingerStateCodeDescription extends StateCodeDescription {
}
