/*
 * Holds a list of strings, relatedList, together with an error code and a message.
 */
package com.cyrovio.mailapp.mailapi.data;

import java.util.List;

public class RelatedEmailInfo {
    public List<String> relatedList;
    public int errorCode;
    public String message;
}
