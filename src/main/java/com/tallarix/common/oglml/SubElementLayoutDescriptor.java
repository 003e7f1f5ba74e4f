package com.tallarix.common.oglml;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The element with a given id attribute, searched for in the whole document of another descriptor.
 */
public class SubElementLayoutDescriptor implements IXMLLayoutDescriptor {
	private String id;
	private IXMLLayoutDescriptor parent;

	public SubElementLayoutDescriptor(String id, IXMLLayoutDescriptor parent) {
		this.id = id;
		this.parent = parent;
	}

	public IXMLLayoutDescriptor getParent() {
		return parent;
	}

	/** The first element in document order whose id is this id, or null. */
	@Override
	public Element getLayoutElement() {
		Element root = parent.getLayoutElement();
		if (root == null) {
			return null;
		}
		NodeList all = root.getOwnerDocument().getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			if (id.equals(e.getAttribute("id"))) {
				return e;
			}
		}
		return null;
	}
}
