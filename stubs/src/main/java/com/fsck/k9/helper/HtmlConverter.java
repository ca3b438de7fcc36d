// Replacement of the mail engine's HtmlConverter, written from the app's calls: text to HTML and back.
package com.fsck.k9.helper;

import android.text.Html;

public class HtmlConverter {
    /** Plain text of an HTML document. */
    public static String htmlToText(String html) {
        if (html == null) return null;
        String s = html.replaceAll("(?is)<(script|style|head)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</(p|div|tr|li|h[1-6])>", "\n")
                .replaceAll("(?s)<[^>]*>", "");
        return Html.fromHtml(s.replace("\n", "<br>")).toString().replace('\u00a0', ' ').trim();
    }

    /** Escapes the text for HTML. */
    public static String escapeHtml(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) { case '&': sb.append("&amp;"); break; case '<': sb.append("&lt;"); break; case '>': sb.append("&gt;"); break; case '"': sb.append("&quot;"); break; default: sb.append(ch); }
        }
        return sb.toString();
    }

    /** HTML fragment for the text: escaped, line breaks kept, links made clickable. */
    public static String textToHtmlFragment(String text) {
        return linkify(escapeHtml(text)).replace("\r\n", "\n").replace("\n", "<br>\n");
    }
    public static String textToHtml(String text) { return MessageTextHelper.prefix() + textToHtmlFragment(text) + MessageTextHelper.suffix(); }
    /** Full HTML document for the text; quoted lines (">") are shown as block quotes when asked. */
    public static String textToHtml(String text, boolean quotes) {
        if (!quotes || text == null) return textToHtml(text);
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\\r?\\n", -1)) {
            int depth = 0;
            while (depth < line.length() && line.charAt(depth) == '>') depth++;
            String body = textToHtmlFragment(line.substring(depth).replaceFirst("^ ", "")).replace("<br>\n", "");
            for (int i = 0; i < depth; i++) body = "<blockquote>" + body + "</blockquote>";
            sb.append(body).append("<br>\n");
        }
        return MessageTextHelper.prefix() + sb + MessageTextHelper.suffix();
    }
    private static String linkify(String s) { return s.replaceAll("(https?://[^\\s<>\"]+)", "<a href=\"$1\">$1</a>"); }
}
