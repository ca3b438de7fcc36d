package app.calendar.parser;

/** The rule reader under its cache-side name; freq is the frequency code after parse. */
public class RRuleParser extends app.calendar.core.rrule.RRuleParser {
	public int freq;

	@Override
	public void parse(String rule) {
		super.parse(rule);
		freq = frequency;
	}
}
