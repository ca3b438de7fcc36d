/*
 * Holds a result type with a code and error message.
 */
package com.cn21.android.utils.task;

public class CollectMailToYixinTaskUtil {
    
    public class CollectMailResult {
        public String               code;
        public String               errmsg;
        
    }
}
