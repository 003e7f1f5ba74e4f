package com.tallarix.common.oglml.swing.context;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.w3c.dom.Element;

/**
 * <p>Creates placholder contexts to wait for the location of some critical parse objects to wait for sub trees</p>
 *
 */
public class PlaceholderContextFactory {
	private static PlaceholderContextFactory single = null;
	
	/**
	 * Lazily created with no synchronization. Setting null through setFactory makes the next call
	 * create a new default.
	 */
	public static PlaceholderContextFactory getFactory() {
		if (single == null) {
			single = new PlaceholderContextFactory();
		}
		
		return single;
	}
	
	public static void setFactory(PlaceholderContextFactory factory) {
		single = factory;
	}
	
	protected PlaceholderContextFactory() {
	}
	
	/**
	 * The raw parentContext is passed unchecked to a constructor that expects
	 * IStyledElementContext<Component>.
	 */
	public PlaceholderContext createPlaceholder(IStyledElementContext parentContext, final String primaryIdentifier, Element definingElement,
			PlaceholderContext.RestoreDataSourceAction dataSourceAction) {
		
		return new PlaceholderContext(parentContext, primaryIdentifier, definingElement, dataSourceAction);
	}

}
