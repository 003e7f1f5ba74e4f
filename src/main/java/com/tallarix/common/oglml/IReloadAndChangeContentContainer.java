package com.tallarix.common.oglml;

import org.w3c.dom.Element;

/** A reloadable container whose children can be replaced or extended with new XML. */
public interface IReloadAndChangeContentContainer extends IReloadableContainer {
	public boolean setXml(String xml);

	public boolean setXml(Element element);

	public boolean append(String xml) throws OGLMLException;

	public boolean append(Element element) throws OGLMLException;
}
