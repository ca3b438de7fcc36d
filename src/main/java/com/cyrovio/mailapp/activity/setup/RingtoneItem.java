package com.cyrovio.mailapp.activity.setup;

/**
 * A notification sound in the ring list: its title is the label, its URI the value.
 */
public class RingtoneItem extends ChoiceItem {

	public void setTitle(String title) {
		label = title;
	}

	public void setUri(String uri) {
		value = uri;
	}

	public String getUri() {
		return value;
	}
}
