/*
 * Parses a response stream with a SAX parser, using this object as the handler. Element text
 * collects in one buffer that is cleared at every start and end tag, so onEnd receives only the
 * text after an element's last child. While inside the error element, code and message fill _error
 * and no element reaches the subclass; once the error closes, elements reach the subclass again.
 * Parser and configuration failures are raised as IOException.
 */
package com.cn21.sdk.ecloud.netapi.analysis;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML answer of the cloud API. An &lt;error&gt;&lt;code/&gt;&lt;message/&gt;&lt;/error&gt;
 * element fills _error; every other element is handed to the subclass with its trimmed text.
 */
public abstract class Analysis extends DefaultHandler {
	/**
	 * _code stays 0 when the code text is missing or not a number.
	 */
	public static final class ErrorMessage {
		public int _code;
		public String _message;
	}

	public ErrorMessage _error;
	private final StringBuilder mText = new StringBuilder();
	private boolean mbInError;

	/**
	 * Turning SAX and configuration errors into IOException lets callers handle a malformed answer
	 * the same way as a failed read.
	 */
	public static void parser(Analysis analysis, InputStream in) throws IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.newSAXParser().parse(in, analysis);
		} catch (SAXException e) {
			throw new IOException("Bad response: " + e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Becomes false as soon as an error element opens, even one with no children.
	 */
	public boolean succeeded() {
		return _error == null;
	}

	/** Called when an element other than the error opens. */
	protected void onStart(String name) {
		// Subclasses that override this should call it so the text buffer starts empty.
		mText.setLength(0);
	}

	/** Called when an element other than the error closes, with its trimmed text. */
	protected abstract void onEnd(String name, String text);

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// A parser that is not namespace-aware may report an empty local name, so the qualified
		// name is used in that case.
		String name = localName == null || localName.length() == 0 ? qName : localName;
		mText.setLength(0);
		if (name.equals("error")) {
			// A second error element replaces the first one's values.
			_error = new ErrorMessage();
			mbInError = true;
		} else if (!mbInError) {
			onStart(name);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName == null || localName.length() == 0 ? qName : localName;
		// Surrounding whitespace and line breaks from indented XML are dropped.
		String text = mText.toString().trim();
		mText.setLength(0);
		if (mbInError) {
			if (name.equals("code")) {
				_error._code = toInt(text);
			} else if (name.equals("message")) {
				_error._message = text;
			} else if (name.equals("error")) {
				// From the next element on, elements reach the subclass again.
				mbInError = false;
			}
		} else {
			onEnd(name, text);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver an element's text in several chunks; appending joins them.
		mText.append(ch, start, length);
	}

	/**
	 * Empty or non-numeric text gives 0 instead of an exception.
	 */
	protected static long toLong(String text) {
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	protected static int toInt(String text) {
		// Parses the text as a long and then casts it to int.
		return (int) toLong(text);
	}
}
