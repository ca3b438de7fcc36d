// Replacement of the mail engine's Utility, written from the app's calls.
package com.fsck.k9.helper;

public class Utility {
    /** Wraps lines longer than the length at spaces. */
    public static String wrap(String text, int length) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\\r?\\n", -1)) {
            if (out.length() > 0) out.append('\n');
            while (line.length() > length) {
                int cut = line.lastIndexOf(' ', length);
                if (cut <= 0) cut = length;
                out.append(line, 0, cut).append('\n');
                line = line.substring(cut).replaceFirst("^ ", "");
            }
            out.append(line);
        }
        return out.toString();
    }
}
