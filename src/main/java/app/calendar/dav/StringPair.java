/*
 * Holds two public, mutable strings set together by the constructor.
 */
package app.calendar.dav;

/**
 * 字符串对象。
 */
public class StringPair {
    public String first;
    public String second;

    public StringPair(String s1, String s2) {
        first = s1;
        second = s2;
    }
}
