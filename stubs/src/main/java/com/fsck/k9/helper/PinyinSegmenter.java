// Replacement of the mail engine's file naming helper that the app reaches as PinyinSegmenter, written from the app's calls.
package com.fsck.k9.helper;

import java.io.File;

public class PinyinSegmenter {
    public static File createUniqueFile(File dir, String name) { return FileHelper.createUniqueFile(dir, name); }
}
