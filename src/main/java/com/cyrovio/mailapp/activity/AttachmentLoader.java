package com.cyrovio.mailapp.activity;

import java.io.Serializable;

/**
 * The quoted HTML document of a reply, forward or draft, with the places where its body starts
 * (header offset) and ends (footer offset). The text the user writes goes in at the header offset
 * (before the quote) or at the footer offset (after the quote); toString gives the whole mail body.
 */
public class AttachmentLoader implements Serializable {

    public enum QuotePosition { BEFORE_QUOTE, AFTER_QUOTE }

    private StringBuilder content = new StringBuilder();
    private int headerOffset;
    private int footerOffset;
    private QuotePosition position = QuotePosition.BEFORE_QUOTE;
    private String userContent = "";

    /** The quoted document. */
    public void setContent(StringBuilder content) {
        this.content = content;
    }

    public void setQuotedContent(StringBuilder content) {
        setContent(content);
    }

    /**
     * A quote edited by the user replaces the document; the user's text then goes at the start or
     * the end of its body (of the whole text when it has no body tags).
     */
    public void setPrefix(StringBuilder content) {
        setContent(content);
        int body = content.indexOf("<body");
        headerOffset = body < 0 ? 0 : content.indexOf(">", body) + 1;
        int bodyEnd = content.lastIndexOf("</body>");
        footerOffset = bodyEnd < headerOffset ? content.length() : bodyEnd;
    }

    /** The user's own text. */
    public void setContent(String userContent) {
        this.userContent = userContent == null ? "" : userContent;
    }

    public void insertUserContent(String userContent) {
        setContent(userContent);
    }

    public String getContent() {
        return content.toString();
    }

    public String getHtml() {
        return getContent();
    }

    public String toHtml() {
        return getContent();
    }

    public String getBody() {
        return getContent();
    }

    public void setHeaderOffset(int offset) {
        headerOffset = offset;
    }

    public void setContentStart(int offset) {
        setHeaderOffset(offset);
    }

    public void setFooterOffset(int offset) {
        footerOffset = offset;
    }

    public void setContentEnd(int offset) {
        setFooterOffset(offset);
    }

    /** A draft's quote with the place its user text was cut out of. */
    public void setInsertionPoint(int offset) {
        headerOffset = offset;
        footerOffset = offset;
    }

    /** Inserts text at the start of the quoted body (e.g. "X wrote:"). */
    public void insertHeader(String text) {
        content.insert(headerOffset, text);
        footerOffset += text.length();
    }

    /** Inserts text at the end of the quoted body (e.g. the closing blockquote). */
    public void insertFooter(String text) {
        content.insert(footerOffset, text);
        footerOffset += text.length();
    }

    public void setQuotePosition(QuotePosition position) {
        this.position = position;
    }

    /** Where the user's text starts in toString(). */
    public int getOffset() {
        return position == QuotePosition.AFTER_QUOTE ? footerOffset : headerOffset;
    }

    public int getInsertionOffset() {
        return getOffset();
    }

    @Override
    public String toString() {
        return new StringBuilder(content).insert(getOffset(), userContent).toString();
    }
}
