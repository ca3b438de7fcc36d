/*
 * Cloneable item exposing start, end and selected state, read by EventItem and EventLayout.
 */
package com.cn21.calendar.ui.yadview;

public class DataItem implements Cloneable {

	public int getStart() {
		throw null;
	}

	public int getEnd() {
		throw null;
	}

	public boolean isSelected() {
		throw null;
	}
	
}
