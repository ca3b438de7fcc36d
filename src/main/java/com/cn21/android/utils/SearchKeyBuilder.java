/*
 * Builds a lowercase search key from text by joining the segments PinyinSegmenter returns. Each
 * segment contributes its hanzi when its type is 2 and its pinyin otherwise.
 */
package com.cn21.android.utils;

import java.util.ArrayList;

public class SearchKeyBuilder {
    
    public static String build(String field) {
		ArrayList<PinyinSegmenter.PinyinSegment> pinyins = PinyinSegmenter.getInstance().segment(field);
        StringBuilder searchKeyBuilder = new StringBuilder();
        // A null or empty segment list gives an empty string.
        if (pinyins != null && pinyins.size() > 0) {
            for (PinyinSegmenter.PinyinSegment pinyinStruct : pinyins) {
                if (pinyinStruct.type == 2) {
                    searchKeyBuilder.append(pinyinStruct.hanzi);
                } else {
                    searchKeyBuilder.append(pinyinStruct.pinyin);
                }
            }
        }
        return searchKeyBuilder.toString().toLowerCase();
    }
}
