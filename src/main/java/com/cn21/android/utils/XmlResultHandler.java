/*
 * Parses an XML response with SAX and returns the text of its majorName element. A new handler
 * instance tracks which element is being read. The values it finds go into static fields, and
 * parseMajorName returns majorName once parsing ends.
 */
package com.cn21.android.utils;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlResultHandler extends DefaultHandler {
    // =========================================================================
    // Fields
    // =========================================================================

    private String currentElement = null;
    /**
     * Static, so it keeps its value between parses and is shared by every handler instance.
     */
    private static String majorName = "";
    private static String result;
    // =========================================================================
    // Methods
    // =========================================================================
    public static String parseMajorName(InputSource xmlInput) throws Exception {
        /* Get a SAXParser from the SAXPArserFactory. */
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Namespace awareness fills in localName, which startElement stores and characters
        // compares.
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();

        /* Get the XMLReader of the SAXParser we created. */
        XMLReader xr = sp.getXMLReader();
        /* Do not resolve external entities */
        xr.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                // Every external entity resolves to empty input, so the parser opens no external
                // file or URL.
                return new InputSource(new StringReader(""));
            }
        });
        /* Create a new ContentHandler and apply it to the XML-Reader*/
        XmlResultHandler RetrieveRecsHandler = new XmlResultHandler();
        xr.setContentHandler(RetrieveRecsHandler);

        // Parse errors reach the caller as exceptions.
        xr.parse(xmlInput);
        return majorName;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // Text is recorded only while an element is current.
        if (this.currentElement != null) {
            String tmp = new String(ch, start, length);
            if ("majorName".equals(this.currentElement)) {
                majorName = tmp;
            } else if (this.currentElement.equals("Result")) {
                result = tmp;
            } else if (this.currentElement.equals("MDN")) {
                if (result.equals("0")) {

                }

            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if ("res".equals(localName)) {
        }
        // After any end tag no element is current until the next start tag, so text following a
        // nested element's end is ignored.
        this.currentElement = null;
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        if ("res".equals(qName)) {
        }
        // Stores the local name, not qName, so a prefixed element such as x:majorName still
        // matches.
        this.currentElement = localName;
    }

}
