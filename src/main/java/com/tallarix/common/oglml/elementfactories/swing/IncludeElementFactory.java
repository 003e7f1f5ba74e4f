/*
 * Builds the Swing components for an include element in one of two ways. When the inline attribute
 * is "true", the fixed src is resolved to a layout descriptor, and its root element is deep-cloned
 * into the current document and handed straight to the context's element factory. The included
 * markup then becomes ordinary components with no container behind them. Otherwise an
 * IncludeReloadableContainer is built, rebuilt once and its components returned. Any failure is
 * wrapped in OGLMLException.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.ILayoutDescriptor;
import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;

import org.w3c.dom.Element;

public class IncludeElementFactory implements IStyledElementFactory<Component> {

	/**
	 * The name of this tag.
	 */
	public static final String TAG_NAME = "include";

	/**
	 * Defaults initialization.
	 */
	public IncludeElementFactory() {
	}

	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException {
		try {
			if ("true".equals(element.getAttribute("inline"))) {
				String src = StringFixerRegistry.getSingleton().fixID(element.getAttribute("src"), context);
				ILayoutDescriptor descriptor = IncludeReloadableContainer.getLayoutDescriptor(src, context, element);
				if (descriptor instanceof IXMLLayoutDescriptor) {
					Element layoutElement = ((IXMLLayoutDescriptor) descriptor).getLayoutElement();
					// Cloning leaves the descriptor's own element as loaded. Adopting the copy
					// gives the element factory a node owned by the including document.
					element = (Element) element.getOwnerDocument().adoptNode(layoutElement.cloneNode(true));
					return context.getOglmlElementFactory().getStyledElement(element, context);

				} else {
					// A non-XML descriptor, or none at all (for an empty src), yields null rather
					// than an empty array.
					return null;
				}
			} else {
				IncludeReloadableContainer reloadable = new IncludeReloadableContainer(element, context);
				// The event's source is the element, not the container, so rebuild takes its
				// synchronous branch and the components exist when it returns.
				reloadable.rebuild(new RebuildEvent(element));
				return reloadable.getComponents();
			}
		} catch (Exception ex) {
			throw new OGLMLException(ex);
		}

	}

}
