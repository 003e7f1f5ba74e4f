package com.tallarix.common.oglml.context;

import com.tallarix.common.oglml.swing.context.PlaceholderContext;
import com.tallarix.common.oglml.swing.context.PlaceholderContextFactory;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import org.w3c.dom.Element;

/**
 * Makes the context an element is built in. A context can hold its own registry as its
 * "contextFactoryRegistry" attribute; otherwise the default one is used.
 */
public class ContextFactoryRegistry {
	private static final ContextFactoryRegistry defaultRegistry = new ContextFactoryRegistry();

	public static ContextFactoryRegistry getDefault() {
		return defaultRegistry;
	}

	/**
	 * A sub-context of the parent. A &lt;context contexttype="..."&gt; is made by the product root
	 * registered for that type; when no root serves the type, it becomes a placeholder that shows
	 * "Waiting to locate" until the product is found.
	 */
	@SuppressWarnings("unchecked")
	public <T> IStyledElementContext<T> createContext(Class<T> type, IStyledElementContext<T> parent, Element element) {
		if (element != null && "context".equalsIgnoreCase(element.getTagName()) && element.hasAttribute("contexttype")) {
			String contextType = StringFixerRegistry.getSingleton().fixID(element.getAttribute("contexttype"), parent);
			IProductRootContext<T> root = parent.getProductRoot(contextType);
			if (root instanceof IStyledElementContext && !(root instanceof PlaceholderContext)) {
				return ((IStyledElementContext<T>) root).createSubContext(element);
			}
			String primaryID = element.hasAttribute("id") ? element.getAttribute("id") : contextType;
			return (IStyledElementContext<T>) PlaceholderContextFactory.getFactory().createPlaceholder(parent, primaryID, element, null);
		}
		return parent.createSubContext(element);
	}
}
