/*
 * Holds a code, a message, a list of SignetParams entries and a picBase64 string.
 */
package com.cyrovio.mailapp.mailapi.data;

import java.util.ArrayList;

public class SignetInfo {
    public int code;
    public String msg;
    public ArrayList<SignetParams> data;
    public String picBase64;

    /**
     * An inner class of strings only, each instance bound to an enclosing SignetInfo.
     */
    public class SignetParams {
        public String signetId;
        public String mobile;
        public String emailAccountName;
        public String signetName;
        public String signetFlag;
        public String signetStatus;
    }
}
