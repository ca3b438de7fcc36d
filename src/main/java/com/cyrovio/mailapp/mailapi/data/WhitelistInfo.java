/*
 * Holds a single list of strings named whitelist.
 */
package com.cyrovio.mailapp.mailapi.data;

import java.util.ArrayList;

public class WhitelistInfo {
    public ArrayList<String> whitelist;
}
