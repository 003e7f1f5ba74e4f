/*
 * Builds a wizard for a "wizard" element: with dialog set to "true" it returns a button that
 * launches the wizard, otherwise the superclass path creates a RossWizard and populates it.
 * Populating sets a controller built from the element and runs the wizard's init either at once or
 * queued first on the context's work queue.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.IOGLMLAttribute;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.oglml.elementfactories.wizard.OGLMLWizardControllerFactory;
import com.tallarix.common.oglml.elementfactories.wizard.OGLMLWizardLaunchingButton;
import com.tallarix.common.oglml.wizard.RossWizard;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.w3c.dom.Element;

public class WizardElementFactory extends AbstractReloadableContainerFactory<JComponent> implements IOGLMLAttribute{

	public final static String TAG_NAME = "wizard";
	
	protected void clearContainer(Container container) {
		super.clearContainer(container);
	}

	@Override
	public Component[] getStyledElement(Element xmlElement, IStyledElementContext<Component> context) throws OGLMLException {
	    // Only an exact "true" after fixID gives the launching button; any other value builds the
	    // wizard inline.
	    boolean dialog = "true".equals(StringFixerRegistry.getSingleton().fixID(xmlElement.getAttribute("dialog"), context));
	    
	    if(dialog){
	    	Component c = new OGLMLWizardLaunchingButton(xmlElement, context);
	    	fixComponentStyle(xmlElement,context,c);
	    	return new Component[]{c};
	    }
	    else return super.getStyledElement(xmlElement, context);
	}
	
	/* (non-Javadoc)
	 * @see com.tallarix.common.oglml.elementfactories.swing.AbstractReloadableContainerFactory#createContainer()
	 */
	@Override
	protected JComponent createContainer() {
		return new RossWizard();
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.oglml.elementfactories.swing.AbstractReloadableContainerFactory#populateContainer(javax.swing.JComponent, org.w3c.dom.Element, com.tallarix.common.oglml.context.IStyledElementContext)
	 */
	@Override
	public boolean populateContainer(final JComponent container, Element element,
			IStyledElementContext<Component> context) throws OGLMLException {
		
		// Any container other than a RossWizard is left untouched and reported as not populated.
		if (!(container instanceof RossWizard))
			return false;
		
		final RossWizard wizard = (RossWizard) container;
		
		OGLMLContainerWorkQueue.OGLMLWork work = new OGLMLContainerWorkQueue.OGLMLWork() {
			public void run() {
				wizard.init();
			}
		};
		
		boolean isInQueue = false;
		// In a non-blocking build, init is queued first on the context's queue; in a blocking
		// build it runs directly below, after the controller has been set.
		if (!ContainerProcessorWork.isBlockingBuild(context)) {
			isInQueue = true;
			OGLMLContainerWorkQueue.invokeFirst(context, work);
		}
		
		wizard.setController(OGLMLWizardControllerFactory.getDefault().createController(element, context));
		
		if (!isInQueue)
			work.run();
		
		return true;
	}

	/**
	 * A bad-value label goes at the top of a RossWizard and replaces its layout with BorderLayout;
	 * other containers get no label.
	 */
	protected void addBadValueLabel(JComponent container, JLabel alertLabel) {
		if (!(container instanceof RossWizard))
			return;
		
		container.setLayout(new BorderLayout());
		container.add(alertLabel, BorderLayout.PAGE_START);
	}
		
}
