/*
 * Parses an XML reply into a DOM and throws ECloudStoreException when the root element has a
 * non-zero errorcode child. parse2 is the entry point: it builds the document, runs checkErrorCode
 * on the root, and only then calls handleElement. handleElement is empty here; it is a protected
 * hook that subclasses can override to read the payload once the error check has passed.
 */
package com.cyrovio.mailapp.cloudstore.response;

import com.cyrovio.mailapp.ecloudstore.exception.ECloudStoreException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ResponseParser {
	
	public ResponseParser () {
		factory = DocumentBuilderFactory.newInstance();
		try {
			// reject DOCTYPE declarations so no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// the platform parser does not support this feature
		}
    }
	
	public void parse2 (InputStream in) throws ParserConfigurationException, SAXException, IOException, ECloudStoreException {
		if (in == null) {
            throw new IOException("No content to parse!");
        }
        // A new DocumentBuilder is made on each call, from the one factory created in the
        // constructor.
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(in);
        Element root = document.getDocumentElement();
        checkErrorCode(root);
        handleElement(root);
	}
	
	protected void handleElement(Element root) throws ParserConfigurationException, SAXException, IOException, ECloudStoreException {
		
	}
	
	protected void checkErrorCode(Element element) throws ParserConfigurationException, SAXException, IOException, ECloudStoreException {
        NodeList nodes = element.getChildNodes();
        int nodeSize = nodes.getLength();
        // Zero means success. It stays zero when the root has no errorcode child.
        int errorcode = 0;
        String description = null;
        // Only direct children of the root are examined, and when a name repeats the last one
        // wins. For example, <r><errorcode>3</errorcode><description>x</description></r> throws
        // code 3 with "x".
        for (int index = 0; index < nodeSize; index++) {
            Node node = nodes.item(index);
            Node child = node.getFirstChild();
            if (node.getNodeName().compareTo(ERROR_CODE) == 0) {
                // Non-numeric text makes parseInt throw NumberFormatException.
                errorcode = Integer.parseInt(node.getFirstChild().getNodeValue());
            } else if (node.getNodeName().compareTo(DESCRIPTION) == 0) {
                if (child != null) {
                    description = child.getNodeValue();
                } else {
                    // An empty description element gives "", which still selects the two-argument
                    // exception.
                    description = "";
                }
            }
        }
        // Any description is ignored when the code is zero.
        if (errorcode != 0) {
            if (description != null) {
                throw new ECloudStoreException(errorcode, description);
            } else {
                throw new ECloudStoreException(errorcode);
            }
        }
    }
	
	private static final String ERROR_CODE  = "errorcode";
	
	private static final String DESCRIPTION = "description";
	
	private DocumentBuilderFactory factory;
}
