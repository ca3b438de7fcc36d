/*
 * Holds a push payload: one pushMessage field grouping the message text, links, icon and skip
 * type.
 */
package com.cyrovio.mailapp.push.data;

public class AllPushDataBean {
	public class MessageDataBean {
		public String pushContent;
		public String pushSummary;
		public String pushTittle;
		public String pushURL;
		public String pushIconURL;
		public String pushSkipType;
	}
	
	public MessageDataBean pushMessage;
}
