/*
 * Parses a dollar-separated list into ParsedRecord objects. It first reads a leading version
 * number and, from version 2 on, one more header number.
 */
package com.cn21.android.utils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class ParsedRecordList implements Serializable {

	private List records = new LinkedList();
	
	
	public void clearRecords()
	{
		records.clear();
	}
	
	public List getRecords(){
		return records;
	}



	public void parse(StringBuffer buff) {
		// Clears first, so input without record tokens leaves the list empty.
		clearRecords();
		StringTokenizer tk = new StringTokenizer(buff.toString(), "$");
		if (!tk.hasMoreTokens())
			return;

		int keyVer = Integer.parseInt(tk.nextToken());

		if (!tk.hasMoreElements())
			return;

		// For the input 2$7$a$b, version 2 causes 7 to be skipped, and a and b are parsed as two
		// records.
		if (keyVer >= 2)
			Integer.parseInt(tk.nextToken());

		if (!tk.hasMoreElements())
			return;

		StringBuffer sb = new StringBuffer(1024);
		while (tk.hasMoreTokens()) {
			sb.setLength(0);
			ParsedRecord record = new ParsedRecord();
			sb.append(tk.nextToken());
			record.parse(sb);
			records.add(record);
		}

	}
}
