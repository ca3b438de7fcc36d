/*
 * Holds a code, a message and a list of SmartLabel rows.
 */
package com.cyrovio.mailapp.mailapi.data;

import java.util.List;

public class SmartLabelInfo {
    public int code;
    public String msg;

    public List<SmartLabel> smartLabelList;

    /**
     * Each row stores its parent as an int parentId, alongside a name, counts and a color string.
     */
    public class SmartLabel {
        public int id;
        public String name;
        public int mailCount;
        public int newMailCount;
        public String color;
        public int parentId;


    }
}
