// Replacement of the mail engine's FileHelper, written from the app's calls.
package com.fsck.k9.helper;

import java.io.File;
import java.io.IOException;

public class FileHelper {
    /** A file named after the name in the directory, with characters not allowed in file names replaced. */
    public static File createFile(File dir, String name) {
        dir.mkdirs();
        return new File(dir, sanitize(name));
    }
    /** Like createFile, but "name (1).ext", "name (2).ext"... when the file exists. */
    public static File createUniqueFile(File dir, String name) {
        File f = createFile(dir, name);
        if (!f.exists()) return f;
        String n = sanitize(name), base = n, ext = "";
        int dot = n.lastIndexOf('.');
        if (dot > 0) { base = n.substring(0, dot); ext = n.substring(dot); }
        for (int i = 1; ; i++) { f = new File(dir, base + " (" + i + ")" + ext); if (!f.exists()) return f; }
    }
    static String sanitize(String name) { return name == null || name.length() == 0 ? "noname" : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_"); }
}
