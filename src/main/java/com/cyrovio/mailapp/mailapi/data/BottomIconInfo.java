/*
 * Holds an error code and message around a nested record made of a version string and a list of
 * bottom-bar icon entries. Each entry gives an int location, title colors in normal and selected
 * forms, and image URLs in normal and selected forms at two sizes, 2X and 3X.
 */
package com.cyrovio.mailapp.mailapi.data;

import java.util.List;

/**
 * 邮箱底部
 *
 */

public class BottomIconInfo {


    /**
     * errorCode : 0
     * msg : success
     * data : {"version":"","icons":[{"location":"1","titleColor":"","selectedTitleColor":"","icon2X":"https://www.baidu.mp4","selectedIcon2X":"https://www.baidu.com/g.jpg","icon3X":"https://www.baidu.mp4","selectedIcon3X":"https://www.baidu.com/g.jpg"}]}
     */

    public int errorCode;
    public String msg;
    public BottomIcon data;


    /**
     * BottomIcon and Icon are non-static inner classes, so an Icon needs a BottomIcon instance,
     * which in turn needs a BottomIconInfo instance.
     */
    public class BottomIcon {
        /**
         * version :
         * icons : [{"location":"1","titleColor":"","selectedTitleColor":"","icon2X":"https://www.baidu.mp4","selectedIcon2X":"https://www.baidu.com/g.jpg","icon3X":"https://www.baidu.mp4","selectedIcon3X":"https://www.baidu.com/g.jpg"}]
         */

        public String version;
        /**
         * Null until assigned; no empty default is set here.
         */
        public List<Icon> icons;

        public class Icon {
            /**
             * location : 1
             * titleColor :
             * selectedTitleColor :
             * icon2X : https://www.baidu.mp4
             * selectedIcon2X : https://www.baidu.com/g.jpg
             * icon3X : https://www.baidu.mp4
             * selectedIcon3X : https://www.baidu.com/g.jpg
             */

            public int location;
            public String titleColor;
            public String selectedTitleColor;
            public String icon2X;
            public String selectedIcon2X;
            public String icon3X;
            public String selectedIcon3X;
        }
    }
}
