/*
 * Turns a "help" element into one styled HelpControl; a null element or a different tag gives
 * null, otherwise the name, optional title, popup size and message are resolved through the string
 * fixer before the control is built.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.widgets.help.HelpControl;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;

import org.w3c.dom.Element;

/**
 * This element factory generates a help control that shows a message in a popup.
 */
public class StyledHelpPopupFactory extends AbstractElementFactory {

	// XML tag name
	public static final String TAG_NAME = "help";

	// Supported attributes
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_MESSAGE = "message";
	private static final String ATTRIBUTE_TITLE = "title";
	private static final String ATTRIBUTE_POPUP_WIDTH = "popupwidth";
	private static final String ATTRIBUTE_POPUP_HEIGHT = "popupheight";

	@Override
	public Component[] getStyledElement(Element e, IStyledElementContext<Component> context) throws OGLMLException {
		// Is there actually a help tag to process?
		if (e == null) {
			return null;
		}

		// Check if this is a help tag
		if (!e.getTagName().equals(TAG_NAME)) {
			return null;
		}
		String name = StringFixerRegistry.getSingleton().fixID(e.getAttribute(ATTRIBUTE_NAME), context);
		String title = null, message = null;
		// Title stays null and width or height stays -1 when its attribute is absent, and these
		// values are passed to HelpControl unchanged.
		int width = -1, height = -1;
		if (e.hasAttribute(ATTRIBUTE_TITLE)) {
			title = StringFixerRegistry.getSingleton().fixID(e.getAttribute(ATTRIBUTE_TITLE), context);
		}
		if (e.hasAttribute(ATTRIBUTE_POPUP_WIDTH)) {
			// Integer.parseInt throws NumberFormatException for a non-numeric resolved value, and
			// it is not caught here.
			width = Integer
					.parseInt(StringFixerRegistry.getSingleton().fixID(e.getAttribute(ATTRIBUTE_POPUP_WIDTH), context));
		}
		if (e.hasAttribute(ATTRIBUTE_POPUP_HEIGHT)) {
			height = Integer
					.parseInt(StringFixerRegistry.getSingleton().fixID(e.getAttribute(ATTRIBUTE_POPUP_HEIGHT), context));
		}
		// The message attribute takes precedence; without it, the element's text content is used.
		if (e.hasAttribute(ATTRIBUTE_MESSAGE)) {
			message = StringFixerRegistry.getSingleton().fixID(e.getAttribute(ATTRIBUTE_MESSAGE), context);
		} else {
			message = StringFixerRegistry.getSingleton().fixID(XMLUtils.getSimpleTextContent(e), context);
		}
		// Formatting markup is stripped with removeFormatInfo before the text reaches the control.
		message = context.getControlFormatter().removeFormatInfo(message);
		HelpControl control = new HelpControl(name, title, width, height, message);

		fixComponentStyle(e, context, control);
		return new Component[] { control };
	}
}
