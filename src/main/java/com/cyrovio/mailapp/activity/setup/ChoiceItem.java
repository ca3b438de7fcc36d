package com.cyrovio.mailapp.activity.setup;

/**
 * One row of a single-choice list: the label shown and the value it stands for.
 */
public class ChoiceItem {
	protected String label;
	protected String value;

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}
}
