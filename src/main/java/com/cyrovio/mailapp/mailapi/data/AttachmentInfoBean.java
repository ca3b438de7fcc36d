package com.cyrovio.mailapp.mailapi.data;

public class AttachmentInfoBean {
    /**
     * id : 1
     * type : 图片
     * contentId :
     * contentType :
     */

    public String id;
    /**
     * All fields are Strings, including id, so "1" and "01" are different ids.
     */
    public String type;
    public String contentId;
    public String contentType;
}
