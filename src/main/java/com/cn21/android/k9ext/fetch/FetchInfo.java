package com.cn21.android.k9ext.fetch;

/**
 * Fetch state of one attachment part as the listeners of the e-cloud screens read it: the same
 * snapshot as cache.AttachmentInfo (size, fetched, status).
 */
public class FetchInfo extends com.cn21.android.k9ext.cache.AttachmentInfo {
}
