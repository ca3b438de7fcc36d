/*
 * Lists the editor styles reported to listeners, each with a fixed numeric code, and builds a
 * code-to-style map when the class loads.
 */
package com.cyrovio.mailapp.jsapi;

import java.util.HashMap;
import java.util.Map;

public enum EditorStyle {
    SIZE(0), // 字号
    COLOR(1), // 字体颜色
    BOLD(2), // 粗体
    UNORDERED_LIST(3), // 无序列表
    JUSTIFY_CENTER(4), // 居中
    BLOCK_QUOTE(5);  // 引用

    EditorStyle(int code) {
        this.code = code;
    }

    /**
     * Enum constants are created before this static initializer runs, so values() is complete when
     * the map is filled.
     */
    private static final Map<Integer, EditorStyle> byCode = new HashMap<Integer, EditorStyle>();

    static {
        for(EditorStyle s : EditorStyle.values()) {
            byCode.put(s.getCode(), s);
        }
    }

    private int code;

    public int getCode() {
        return code;
    }
}
