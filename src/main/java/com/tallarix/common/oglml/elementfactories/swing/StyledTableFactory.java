/*
 * Creates a StyledTablePanel for a "table" element and fills it by clearing it, then passing the
 * element and context to the panel's init, which does the layout.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.widgets.StyledTablePanel;

import java.awt.Component;

import org.w3c.dom.Element;

public class StyledTableFactory extends AbstractReloadableContainerFactory<StyledTablePanel> {
	
	public final static String TAG_NAME = "table";

	@Override
	protected StyledTablePanel createContainer() {
		return new StyledTablePanel();
	}

	@Override
	public boolean populateContainer(StyledTablePanel container, Element element,
			IStyledElementContext<Component> context) throws OGLMLException {

		// Clearing first means a reload does not keep components from the previous build.
		clearContainer(container);
		
		container.init(element, context);
		
		return true;
	}

}
