package com.cn21.android.k9ext.fetch;

/**
 * Fetch state of one attachment part as the compose screen's listener receives it: the same
 * snapshot as cache.AttachmentInfo.
 */
public class AttachmentInfo extends com.cn21.android.k9ext.cache.AttachmentInfo {
}
