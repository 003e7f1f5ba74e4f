/*
 * Builds a MemoryControl meter for a "memory" element, sized by optional width and height
 * attributes with defaults of 60 by 20, and styled from the element.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.widgets.MemoryControl;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;

import javax.swing.JComponent;

import org.w3c.dom.Element;

public class StyledMemoryControlFactory extends AbstractElementFactory {

	// XML tag name
	public static final String TAG_NAME = "memory";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	
	private static final int DEFAULT_WIDTH = 60;
	private static final int DEFAULT_HEIGHT = 20;
	
	@Override
	public Component[] getStyledElement(Element e, IStyledElementContext<Component> context) throws OGLMLException {
		// Stays null for a null element or any tag other than memory.
		Component[] retVal = null;
		
		if(e != null && TAG_NAME.equals(e.getTagName())){	
			int width = DEFAULT_WIDTH;
			int height = DEFAULT_HEIGHT;
			
			if (e.hasAttribute(WIDTH)) {
				// Values are string-fixed and then parsed with Integer.parseInt, so a non-numeric
				// value throws NumberFormatException to the caller.
				width = Integer.parseInt(StringFixerRegistry.getSingleton().fixID(e.getAttribute(WIDTH), context));
			}
			if (e.hasAttribute(HEIGHT)) {
				height = Integer.parseInt(StringFixerRegistry.getSingleton().fixID(e.getAttribute(HEIGHT), context));
			}
			
			MemoryControl control = new MemoryControl(width, height);
			// Only the meter component is styled and returned; the factory keeps no reference to
			// the MemoryControl.
			JComponent memoryComponent = control.getMeter();
			
			fixComponentStyle(e, context, memoryComponent);
			
			retVal = new Component[] { memoryComponent };
		} 
		
		return retVal;
		
	}
}
