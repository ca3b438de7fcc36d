// Replacement of the mail engine's HtmlUtil, written from the app's calls.
package com.fsck.k9.helper;

public class HtmlUtil {
    /** The body part of an HTML document, ready to be put in the editor (scripts removed). */
    public static String prepareForEditor(String html) {
        if (html == null) return "";
        String s = html.replaceAll("(?is)<script[^>]*>.*?</script>", "");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)<body[^>]*>(.*)</body>").matcher(s);
        return m.find() ? m.group(1) : s;
    }
}
