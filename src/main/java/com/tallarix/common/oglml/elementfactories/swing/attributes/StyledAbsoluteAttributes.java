package com.tallarix.common.oglml.elementfactories.swing.attributes;

import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.IElementAttributeDescriptorProvider;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/** An example attribute class that handles conversion to and from XML values
 * 
 */
public class StyledAbsoluteAttributes implements IElementAttributeDescriptorProvider {

	/** The attribute descriptors for this element factory
	 * 
	 */
	private Map<String,IAttributeDescriptor> descriptors = null;
	
	/** Nothing special to see here
	 * 
	 */
	public StyledAbsoluteAttributes() {
		
	}
	
	/** Get the tag name handled by this provider
	 * 
	 */
	@Override
	public String getTagName() {	
		return "abs";
	}


	/** Get the IDs of the supported attributes
	 * 
	 */
	@Override
	public String[] getAttributeIDs() {
		// A new array is built on every call, so a caller that changes it does not affect later
		// calls.
		return new String[] {
				"anchor",
				"left",
				"right",
				"top",
				"bottom",
				"width",
				"height"
		};
	}

	/** Create the map of attributes
	 * 
	 */
	protected void checkMap() {
		// The descriptor map is built once, on the first lookup, and reused by every later call.
		if (descriptors != null) {
			return;
		}
		// The keys are the same seven IDs returned by getAttributeIDs.
		descriptors = new HashMap<String, IAttributeDescriptor>();
		
		// Anchor is the only attribute not typed as an int; it uses the named corner-direction
		// type instead.
		descriptors.put("anchor", new SimpleAttributeDescriptor("anchor", "Anchor", "How this control should stretch/shrink in its container ", 
				"com.tallarix.misc.direction:corner", null));

		descriptors.put("left", new SimpleAttributeDescriptor("left", "Left", "Distance (in pixels) from the left ", 
				IAttributeDescriptor.CLASS_INT, null));

		descriptors.put("right", new SimpleAttributeDescriptor("right", "Right", "Distance (in pixels) from the right ", 
				IAttributeDescriptor.CLASS_INT, null));

		descriptors.put("top", new SimpleAttributeDescriptor("top", "Top", "Distance (in pixels) from the top ", 
				IAttributeDescriptor.CLASS_INT, null));

		descriptors.put("bottom", new SimpleAttributeDescriptor("bottom", "Bottom", "Distance (in pixels) from the bottom ", 
				IAttributeDescriptor.CLASS_INT, null));

		descriptors.put("width", new SimpleAttributeDescriptor("width", "Width", "The width of the component ", 
				IAttributeDescriptor.CLASS_INT, null));

		descriptors.put("height", new SimpleAttributeDescriptor("height", "Height", "The height of the component ", 
				IAttributeDescriptor.CLASS_INT, null));

	}
	

	/** Get the attribute descriptor for the specified attribute
	 * 
	 */
	@Override
	public IAttributeDescriptor getDescriptor(String attributeName) {
		checkMap();
		// Names other than the seven built here return null.
		return descriptors.get(attributeName);
	}

	/** Get the value of the specified attribute as a string
	 * 
	 */
	@Override
	public String getValueFor(Element element,
			Component comp, IAttributeDescriptor desc) {
		// No value is read from the component
		return null;
	}

	/** Convert the value for this attribute into a set of XML attributes
	 * 
	 */
	@Override
	public void applyValue(
			Element element,
			Component comp, IAttributeDescriptor desc, String value) {
		// Nothing is applied
	}
}
