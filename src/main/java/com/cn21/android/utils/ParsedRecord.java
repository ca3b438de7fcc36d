/*
 * Parses one ampersand-separated record into a name, flags, count, value and extra text. The
 * fields it does not keep are read only to skip them.
 */
package com.cn21.android.utils;

import app.crypto.Base64Codec;

import java.io.Serializable;
import java.util.StringTokenizer;

public class ParsedRecord implements  Serializable {
	private String name;
	private int count;
	private int flags = 0;
	private String extra;
	
	private String value;
	
	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}
	
	public String getExtra() {
		return extra;
	}

	/**
	 * Tests only the lowest bit, so flags 1 and 3 report set while 2 does not.
	 */
	public boolean isFlagSet() {
		return (flags & 1) != 0;
	}

	public void parse(StringBuffer buff) {
		StringTokenizer tk = new StringTokenizer(buff.toString(), "&");
		// Fields are read by position, and this first token is discarded. A missing required token
		// makes nextToken throw NoSuchElementException.
		tk.nextToken().equalsIgnoreCase("true");
		name = tk.nextToken();
		flags = Integer.parseInt(tk.nextToken());
		count = Integer.parseInt(tk.nextToken());
        value = tk.nextToken();
        // A value with the {B} prefix holds Base64 text, which is decoded as UTF-8. If decoding
        // fails, the raw value is kept.
        if ( value.startsWith("{B}") ) {
            try {
                value = new String(Base64Codec.decode(value.substring(3)), "UTF-8");
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
		
		// The next three tokens are read only to move past them. A non-numeric token here still
		// throws NumberFormatException.
		Integer.parseInt(tk.nextToken());
		tk.nextToken();
		Long.parseLong(tk.nextToken());
		if( tk.hasMoreTokens() )
			tk.nextToken();
		
		// extra is the tenth token when present, and an empty string otherwise.
		if( tk.hasMoreTokens() )
			extra = tk.nextToken();
		else{
			extra = "";
		}

		
		if( tk.hasMoreTokens() )
			tk.nextToken();
	}
}
