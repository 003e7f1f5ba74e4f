package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.connection.util.HierarchyHashMap;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The &lt;lookup&gt; tag: its &lt;entry key="k"&gt;v&lt;/entry&gt; children fill the lookup map that
 * %k% resolves against in later attributes. With type="attribute" the entries become context
 * attributes instead, at scope="local" (default) or scope="window". Shows nothing.
 */
public abstract class BasicLookupElementFactory<T> implements IStyledElementFactory<T> {
	private final Class<T> componentClass;

	public BasicLookupElementFactory(Class<T> componentClass) {
		this.componentClass = componentClass;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T[] getStyledElement(Element element, IStyledElementContext<T> context) throws OGLMLException {
		boolean isAttributeLookup = isAttributeLookup(element);
		Map<String, String> lookup = getLookup(element, context);
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "entry".equals(n.getNodeName())) {
				String key = ((Element) n).getAttribute("key");
				String value = StringFixerRegistry.getSingleton().fixID(XMLUtils.getSimpleTextContent((Element) n), context);
				if (lookup != null) {
					lookup.put(key, value);
				}
				if (isAttributeLookup) {
					context.putAttribute(getAttributeScope(element), key, value);
				}
			}
		}
		return (T[]) Array.newInstance(componentClass, 0);
	}

	protected boolean isAttributeLookup(Element element) {
		return "attribute".equals(element.getAttribute("type"));
	}

	protected ISimpleContext.AttributeScope getAttributeScope(Element element) {
		return "window".equals(element.getAttribute("scope")) ? ISimpleContext.AttributeScope.SCOPE_WINDOW
				: ISimpleContext.AttributeScope.SCOPE_LOCAL;
	}

	/**
	 * The context's own lookup map, made on first use and layered over the parent's, so entries
	 * reach this context and those below it. Null for an attribute lookup.
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, String> getLookup(Element element, IStyledElementContext<T> context) {
		if (isAttributeLookup(element)) {
			return null;
		}
		Object map = context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, StringFixerRegistry.LOOKUP_ATTRIBUTE);
		if (!(map instanceof Map)) {
			Object parent = context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_PARENT_ONLY, StringFixerRegistry.LOOKUP_ATTRIBUTE);
			map = parent instanceof Map ? new HierarchyHashMap<String, String>((Map<String, String>) parent) : new HashMap<String, String>();
			context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, StringFixerRegistry.LOOKUP_ATTRIBUTE, map);
		}
		return (Map<String, String>) map;
	}
}
