package com.cn21.android.k9ext.cache;

/**
 * The cached part an attachment list entry came from (a snapshot like AttachmentInfo).
 */
public class CachedAttachment extends AttachmentInfo {
}
