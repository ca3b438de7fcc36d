/*
 * Holds a result code, description and total, with a list of ReceivedRecordInfo rows; the only
 * logic is toString.
 */
package com.cyrovio.mailapp.mailapi.data;

import java.util.ArrayList;

public class MessageHistoryInfo {
    public int code;
    public String desc;
    public int total;

    public ArrayList<ReceivedRecordInfo> receivedRecordList;


    /**
     * A non-static inner class, so each instance needs an enclosing MessageHistoryInfo instance
     * when created directly.
     */
    public class ReceivedRecordInfo {
        public String from;
        public String fromNick;
        public String subject;
        public String sendTime;
        public String sendState;
        public int blackState;
        public String trustType;
        public String mailState;
        public String messageId;
        public String mailId;
        public String canResend;
        public int receivedTimes;


        /**
         * Prints every field, with fromNick moved to the end and the two int fields unquoted; null
         * strings print as 'null'.
         */
        @Override
        public String toString() {
            return "ReceivedRecordInfo{" +
                    "from='" + from + '\'' +
                    ", subject='" + subject + '\'' +
                    ", sendTime='" + sendTime + '\'' +
                    ", sendState='" + sendState + '\'' +
                    ", blackState=" + blackState +
                    ", trustType='" + trustType + '\'' +
                    ", mailState='" + mailState + '\'' +
                    ", messageId='" + messageId + '\'' +
                    ", mailId='" + mailId + '\'' +
                    ", canResend='" + canResend + '\'' +
                    ", receivedTimes=" + receivedTimes +
                    ", fromNick='" + fromNick + '\'' +
                    '}';
        }
    }
}
