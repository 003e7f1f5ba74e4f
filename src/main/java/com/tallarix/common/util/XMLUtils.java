package com.tallarix.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Small DOM helpers. */
public class XMLUtils {
	/** The element's own text and CDATA children joined, without the text of child elements. */
	public static String getSimpleTextContent(Element element) {
		StringBuilder sb = new StringBuilder();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(n.getNodeValue());
			}
		}
		return sb.toString();
	}

	/** Removes the named attributes; a null list does nothing. */
	public static void removeAttributes(Element element, String[] names) {
		if (names != null) {
			for (String name : names) {
				element.removeAttribute(name);
			}
		}
	}

	/** Copies the attributes of from that the target lacks; returns the names copied. */
	public static String[] copyAttributes(Element from, Element to) {
		return copyAttributesWithExclusions(from, to, new String[0]);
	}

	/** Like copyAttributes, but never copies the excluded names. */
	public static String[] copyAttributesWithExclusions(Element from, Element to, String[] exclusions) {
		List<String> copied = new ArrayList<String>();
		NamedNodeMap attrs = from.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			String name = attrs.item(i).getNodeName();
			if (!to.hasAttribute(name) && !Arrays.asList(exclusions).contains(name)) {
				to.setAttribute(name, attrs.item(i).getNodeValue());
				copied.add(name);
			}
		}
		return copied.toArray(new String[copied.size()]);
	}
}
