package com.tallarix.common.oglml;

import org.w3c.dom.Element;

public interface IXMLLayoutDescriptor extends ILayoutDescriptor {

	/** The element to build, or null if there is none. */
	public Element getLayoutElement();
}
