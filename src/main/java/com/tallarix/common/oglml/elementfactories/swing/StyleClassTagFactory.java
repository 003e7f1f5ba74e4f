/*
 * Registers named style classes and colors on the context's control formatter from style and color
 * elements, and builds no components. The value comes from a "value" attribute when present,
 * otherwise from the element's text. Both id and value go through the singleton string fixer
 * registry before registration.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;

import org.w3c.dom.Element;

/**
 * This factory will process the &lt;style&gt; and &lt;color&gt; tags.
 * USed mainly for swing but it is safe to use elsewhere.
 */
public class StyleClassTagFactory implements IStyledElementFactory<Component> {

    public static final String TAG_NAME_STYLE = "style";
    public static final String TAG_NAME_COLOR = "color";

    @Override
    public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException {
        // Lowercasing makes "Style" or "STYLE" match too; tags other than style and color register
        // nothing.
        if (element.getTagName().toLowerCase().equals(TAG_NAME_STYLE)) {
            if (element.hasAttribute("value")) {
                context.getControlFormatter().registerStyleClass(StringFixerRegistry.getSingleton().fixID(element.getAttribute("id"), context), StringFixerRegistry.getSingleton().fixID(element.getAttribute("value"), context));
            } else {
                // Without a value attribute, the style value is read via
                // XMLUtils.getSimpleTextContent.
                context.getControlFormatter().registerStyleClass(StringFixerRegistry.getSingleton().fixID(element.getAttribute("id"), context), StringFixerRegistry.getSingleton().fixID(XMLUtils.getSimpleTextContent(element), context));
            }
        } else if (element.getTagName().toLowerCase().equals(TAG_NAME_COLOR)) {
            if (element.hasAttribute("value")) {
                // The fixed value is converted by parseColor before being registered under the
                // fixed id.
                context.getControlFormatter().registerColor(StringFixerRegistry.getSingleton().fixID(element.getAttribute("id"), context), context.getControlFormatter().parseColor(StringFixerRegistry.getSingleton().fixID(element.getAttribute("value"), context)), true);
            } else {
                // Surrounding whitespace in the text is trimmed before fixing and parsing.
                context.getControlFormatter().registerColor(StringFixerRegistry.getSingleton().fixID(element.getAttribute("id"), context), context.getControlFormatter().parseColor(StringFixerRegistry.getSingleton().fixID(element.getTextContent().trim(), context)), true);
            }
        }

        // Every path returns null, not an empty array.
        return null;
    }
}
