package com.cn21.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 of files.
 */
public final class Md5Utils {
    private Md5Utils() {
    }

    /** The file's MD5 as lower-case hex; a file that cannot be read throws. */
    public static String getFileMd5(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return DigestUtils.md5Hex(in);
        } finally {
            in.close();
        }
    }
}
