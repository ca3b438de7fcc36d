package com.cn21.sdk.ecloud.netapi.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Download addresses by file id.
 */
public class FileDownloadUrlList {
	public Map<Long, String> urls = new LinkedHashMap<Long, String>();
}
