/*
 * Extends the basic lookup factory by merging entries from a properties resource named by src. The
 * base factory runs first and its components are returned unchanged. The text comes from
 * APIElementFactory.fetchScriptCache. Each parsed entry goes into the lookup map when there is
 * one, and into context attributes in the element's scope when this is an attribute lookup. Parse
 * and I/O errors are dropped. Because loading finishes before the loop, a failed file adds no
 * entries at all.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.BasicLookupElementFactory;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

public class LookupElementFactory extends BasicLookupElementFactory<Component> {
	public LookupElementFactory() {
		super(Component.class);
	}

	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException {
		Component[] ret = super.getStyledElement(element, context);

		// Without src, only the base factory's work applies.
		if (element.hasAttribute("src")) {
			final boolean isAttributeLookup = isAttributeLookup(element);
			final Map<String, String> lookup = getLookup(element, context);
			final ISimpleContext.AttributeScope attributeScope = getAttributeScope(element);
			try {

				String scriptText = APIElementFactory.fetchScriptCache(context, element,
						StringFixerRegistry.getSingleton().fixID(element.getAttribute("src"), context));

				// Null or empty text adds nothing.
				if (scriptText != null && !scriptText.isEmpty()) {

					Properties properties = new Properties();
					// Text starting with '<' is read as XML properties. Anything else is read as
					// key=value lines, so "a=1" yields key "a" with value "1".
					if (scriptText.startsWith("<")) {
						properties.loadFromXML(new ByteArrayInputStream(scriptText.getBytes("UTF-8")));
					} else {
						properties.load(new ByteArrayInputStream(scriptText.getBytes("UTF-8")));
					}
					for (Map.Entry<Object, Object> entry : properties.entrySet()) {
						// Entries can still become attributes when there is no lookup map.
						if (lookup != null) {
							lookup.put(entry.getKey().toString(), entry.getValue().toString());
						}
						if (isAttributeLookup) {
							context.putAttribute(attributeScope, entry.getKey().toString(), entry.getValue().toString());
						}
					}
				}
			} catch (MalformedURLException | InvalidPropertiesFormatException | UnsupportedEncodingException e) {

			} catch (IOException e) {
			}
		}
		return ret;
	}
}
