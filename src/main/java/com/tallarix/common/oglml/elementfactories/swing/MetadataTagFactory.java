/*
 * Handles a meta element by processing its children through a ContainerProcessorWork whose
 * processChildComponents places nothing in a layout. It only registers each child component that
 * is IMustBeClosed for clean-up with the context. When buildCanContinue is false, the work is
 * queued at the front of the context's work queue. Otherwise it runs at once. An empty array is
 * returned either way.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.util.IMustBeClosed;

import java.awt.Component;

import org.w3c.dom.Element;

public class MetadataTagFactory implements IStyledElementFactory<Component> {

	/**
	 * The name of this tag.
	 */
	public static final String TAG_NAME = "meta";

	/**
	 * Defaults initialization.
	 */
	public MetadataTagFactory() {
	}

	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException {
		OGLMLContainerWorkQueue.OGLMLWork work = new ContainerProcessorWork(element, context) {

			@Override
			protected void processChildComponents(Component[] comps, Element child, IStyledElementContext<Component> context) {
				// A null or empty result from a child is skipped.
				if (comps != null && comps.length > 0) {
					for (Component comp : comps) {
						if (comp instanceof IMustBeClosed) {
							context.addElementToCleanUp((IMustBeClosed) comp);
						}
					}
				}
			}

		};
		if (!ContainerProcessorWork.buildCanContinue(context)) {
			// Queued first, the work runs ahead of other pending work once the build can continue.
			OGLMLContainerWorkQueue.invokeFirst(context, work);
		} else {
			work.run();
		}

		return new Component[0];

	}

}
