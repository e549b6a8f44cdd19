/*
 * Parses an XML stream with the platform DOM parser and maps each direct element child of the root
 * to its text. For example, <update><version>2</version></update> gives {version=2}.
 */
package com.zalderix.smeet;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads app_version.xml, whose root element holds version, name and url, into element name to
 * text.
 */
class ParseXmlService {

	public HashMap<String, String> parseXml(InputStream inStream) throws Exception {
		HashMap<String, String> hashMap = new HashMap<String, String>();

		// Malformed or truncated XML throws from parse, so the caller gets no map at all.
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inStream).getDocumentElement();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Whitespace and comment nodes are skipped. If an element name repeats, the last one's
			// text wins, and getTextContent flattens any nested markup.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				hashMap.put(child.getNodeName(), child.getTextContent());
			}
		}
		return hashMap;
	}
}
