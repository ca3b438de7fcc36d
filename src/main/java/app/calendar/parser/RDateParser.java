package app.calendar.parser;

import java.util.Date;

import net.fortuna.ical4j.model.Dur;

import app.calendar.exception.ParseException2;

/** Reads an RFC 5545 duration such as "PT1H" or "P1D" and applies it to a start time. */
public class RDateParser {
	private Dur dur;

	public void parse(String text) throws ParseException2 {
		try {
			dur = new Dur(text.trim());
		} catch (RuntimeException e) {
			throw new ParseException2("Bad duration: " + text);
		}
	}

	/** The start plus the parsed duration, in ms. */
	public long computeEnd(long start) {
		return dur.getTime(new Date(start)).getTime();
	}
}
