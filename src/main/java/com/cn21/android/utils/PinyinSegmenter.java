package com.cn21.android.utils;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Splits text into pieces for search keys: each Han character becomes a pinyin piece, each run
 * of other characters one piece kept as it is.
 */
public final class PinyinSegmenter {
    /** A Han character with its pinyin. */
    public static final int TYPE_PINYIN = 1;
    /** Text that is not Han: kept as it is. */
    public static final int TYPE_OTHER = 2;

    private static final PinyinSegmenter INSTANCE = new PinyinSegmenter();

    public static final class PinyinSegment {
        public int type;
        public String hanzi;
        public String pinyin;
    }

    private PinyinSegmenter() {
    }

    public static PinyinSegmenter getInstance() {
        return INSTANCE;
    }

    public ArrayList<PinyinSegment> segment(String text) {
        ArrayList<PinyinSegment> list = new ArrayList<PinyinSegment>();
        if (TextUtils.isEmpty(text)) {
            return list;
        }
        StringBuilder other = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                flush(list, other);
                PinyinSegment s = new PinyinSegment();
                s.type = TYPE_PINYIN;
                s.hanzi = String.valueOf(c);
                s.pinyin = MailNotifier.toPinyin(s.hanzi);
                list.add(s);
            } else {
                other.append(c);
            }
        }
        flush(list, other);
        return list;
    }

    private static void flush(ArrayList<PinyinSegment> list, StringBuilder other) {
        if (other.length() > 0) {
            PinyinSegment s = new PinyinSegment();
            s.type = TYPE_OTHER;
            s.hanzi = other.toString();
            s.pinyin = s.hanzi;
            list.add(s);
            other.setLength(0);
        }
    }
}
