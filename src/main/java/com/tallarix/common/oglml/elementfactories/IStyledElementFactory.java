package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;

import org.w3c.dom.Element;

/** Builds the components of one element. */
public interface IStyledElementFactory<T> {
	/** @return the components, an empty array or null when the element shows nothing. */
	public T[] getStyledElement(Element element, IStyledElementContext<T> context) throws OGLMLException;
}
