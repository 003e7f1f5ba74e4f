package com.tallarix.common.oglml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A parsed document whose layout element is its root.
 */
public class XMLLayoutDescriptor implements IXMLLayoutDescriptor {
	private Document document;

	public XMLLayoutDescriptor(Document document) {
		this.document = document;
	}

	@Override
	public Element getLayoutElement() {
		return document.getDocumentElement();
	}
}
