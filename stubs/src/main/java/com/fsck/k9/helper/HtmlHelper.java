// Replacement of the mail engine's HtmlHelper, written from the app's calls.
package com.fsck.k9.helper;

public class HtmlHelper {
    public static String textToHtml(String text) { return HtmlConverter.textToHtmlFragment(text); }
}
