package com.tallarix.common.oglml.elementfactories.wizard;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.IOGLMLAttribute;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.oglml.elementfactories.swing.AbstractElementFactory;
import com.tallarix.common.oglml.elementfactories.swing.ContainerProcessorWork;
import com.tallarix.common.oglml.wizard.BasicWizardModel;
import com.tallarix.common.oglml.wizard.BasicWizardPage;
import com.tallarix.common.oglml.wizard.IWizardController;
import com.tallarix.common.oglml.wizard.IWizardEventListener;
import com.tallarix.common.oglml.wizard.IWizardModel;
import com.tallarix.common.oglml.wizard.WizardEvent;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** This is a standard wizard controller -- it doesn't pay any attention to validation and will perform all moves
 *
 */
public class OGLMLWizardController implements IWizardController, IMustBeClosed, IOGLMLAttribute {

	/** The context of this wizard
	 * 
	 */
	private IStyledElementContext<Component> wizardContext;
	
	/** The model for this wizard
	 * 
	 */	
	private BasicWizardModel	model;
	/** The list of listeners
	 * 
	 */
	private Collection<IWizardEventListener> listeners = new CopyOnWriteArrayList<IWizardEventListener>();
	
	/** Override this to create a different basic model
	 * 
	 * @return
	 */
	protected BasicWizardModel createWizardModel() {
		return new BasicWizardModel();
	}
	
	/** Return the context
	 * 
	 * @return the context of the wizard
	 */
	public ISimpleContext getWizardContext() {
		return wizardContext;
	}
	
	/** Create the basic model you want to use for this wizard
	 * 
	 * @param element
	 * @param context
	 * @throws OGLMLException
	 */
	public void init(Element element, IStyledElementContext<Component> context) throws OGLMLException {
		// A second init closes this controller and then replaces the context and model, so pages
		// from the earlier call are dropped.
		if (model != null) {
			/* Wow -- a second init call
			 * 
			 */
			close();
		}
		this.wizardContext = context;
		this.model = createWizardModel();
		/* Grab the wizards name
		 * 
		 */
		String wizardTitle = StringFixerRegistry.getSingleton().fixID(element.getAttribute("name"), this.wizardContext);
		
		// Only the exact fixed value "false" hides the tabs; any other value, including an empty
		// one, leaves them visible.
		boolean tabsVisible = (false == "false".equals(StringFixerRegistry.getSingleton().fixID(element.getAttribute("tabsvisible"), this.wizardContext)));
		model.setTabsVisible(tabsVisible);
		
		// The progress bar follows the same rule: only "false" hides it.
		boolean progressBarVisible = (false == "false".equals(StringFixerRegistry.getSingleton().fixID(element.getAttribute("progressbarvisible"), this.wizardContext)));
		model.setProgressBarVisible(progressBarVisible);
		
		model.setTitle(wizardTitle);
		
		/* For every child element create a wizard page
		 * 
		 */
		NodeList nl = element.getChildNodes();		
		// This work keeps its position in i between runs, so each run resumes at the next
		// unprocessed child node.
		OGLMLContainerWorkQueue.OGLMLWork work = new OGLMLContainerWorkQueue.OGLMLWork() {

			private int i = 0;
			
			@Override
			public void run() {
				boolean isInQueue = false;
				while (i < nl.getLength()) {
					Node node = nl.item(i);
					// i is advanced before the child is built, so a resumed run never builds the
					// same child twice.
					i++;
					if (node instanceof Element) {
						Element child = (Element) node;
						// On a non-blocking build each run queues itself at the front once. If
						// buildCanContinue stops the run early, the queued copy picks up the rest.
						// A run that finishes every child leaves a queued run that finds nothing
						// left.
						if ((!isInQueue) && (false == OGLMLContainerWorkQueue.isBlockingBuild(context))) {
							isInQueue = true;
							/* Put this on the 'do tasks first queue'
							 * 
							 */
							OGLMLContainerWorkQueue.invokeFirst(context, this);
						}
					
						Component[] comps = null;
						try {
							comps = context.getOglmlElementFactory().getStyledElement(child, context);
						}catch (OGLMLException ex) {
							// A child that fails to build still becomes a page that shows the
							// error, and the remaining children are still processed.
							comps = new Component[] { AbstractElementFactory.displayBadValueException(child, context, ex) };
						}
						if ((comps != null) && (comps.length > 0)) {
							/* Setup a basic wizard page
							 * 
							 */
							String title = StringFixerRegistry.getSingleton().fixID(child.getAttribute("name"), wizardContext);
							String help = StringFixerRegistry.getSingleton().fixID(child.getAttribute("help"), wizardContext);
							String helpTitle = StringFixerRegistry.getSingleton().fixID(child.getAttribute("helptitle"), wizardContext);
							String message = StringFixerRegistry.getSingleton().fixID(child.getAttribute("message"), wizardContext);
							/* Is the component supposed to fill the entire width or height? If so then give the preferred size
							 * these constraints and allow the wizard system to layout the panel from there
							 * 
							 */
							int width =  StringParseUtils.parseIntSafe(StringFixerRegistry.getSingleton().fixID(child.getAttribute("width"), wizardContext));
							int height = StringParseUtils.parseIntSafe(StringFixerRegistry.getSingleton().fixID(child.getAttribute("height"), wizardContext));
							// Each component returned for one child becomes its own page, and all
							// of them share that child's title, help and message.
							for (Component c : comps) {
								if ((width > 0) || (height > 0)) {
									/* Override only the given dimensions of the preferred size
									 * 
									 */
									Dimension d = c.getPreferredSize();
									// Example: width 400 with no height, on a preferred size of
									// 300x200, gives 400x200.
									Dimension newPref = new Dimension(((width > 0) ? width : d.width),((height > 0) ? height : d.height));
									c.setPreferredSize(newPref);
								}
								BasicWizardPage page = new BasicWizardPage(title,helpTitle, help, c, message);
								model.addPage(page);
							}
						}
						// The run stops here when the build has to yield; the copy queued above
						// continues from i.
						if (false == ContainerProcessorWork.buildCanContinue(context)) {
							return;
						}
					}
				}
			}
		};
		// On a non-blocking build, pages are added later from the queue, so the model may still
		// have no pages when init returns.
		if (false == OGLMLContainerWorkQueue.isBlockingBuild(context)) {
			OGLMLContainerWorkQueue.invokeFirst(context, work);	
		}else {
			/* If this is a blocking build then go ahead and run this work on the current thread
			 * 
			 */
			work.run();
		}
	}
	
	@Override
	public void performNext() {
		if (model == null) {
			return;
		}
		// On the last page, Next tries to finish the wizard instead of moving on.
		if (model.hasNextPage()) {
			requestPageChange(model.getCurrentPageIndex() + 1);			
		}else {
			performFinish();
		}
	}

	/** Override this method to verify final data
	 * 
	 * @return
	 */
	protected boolean verifyData() {
		// The default accepts everything; subclasses return false to block finishing.
		return true;
	}
	
	@Override
	public void performFinish() {
		if (this.model == null) {
			return;
		}
		
		// Finishing needs both canFinish and verifyData. If either fails, the model is not marked
		// done and no event is fired.
		if ((model.canFinish()) && (verifyData())) {
			model.setDone(true);
			fireWizardEvent(new WizardEvent(WizardEvent.EventTypes.FINISH,this,""));						
		}

	}

	@Override
	public void performCancel() {
		if (this.model == null) {
			return;
		}
		// Cancel marks the model done and tells the listeners, so a launching dialog closes.
		model.setDone(true);
		fireWizardEvent(new WizardEvent(WizardEvent.EventTypes.CANCEL,this,""));
	}

	@Override
	public void performPrevious() {
		if (model == null) {
			return;
		}
		if (model.hasPreviousPage()) {
			// requestPageChange has already fired PAGE_UPDATE; a STATE_UPDATE follows it.
			requestPageChange(model.getCurrentPageIndex() - 1);
			fireWizardEvent(new WizardEvent(WizardEvent.EventTypes.STATE_UPDATE,this,""));						
		}

	}

	@Override
	public boolean requestPageChange(int page) {
		if (model == null) {
			return false;
		}
		model.setCurrentPageIndex(page);
		// The index in the event is read back from the model, not taken from the requested value.
		fireWizardEvent(new WizardEvent(WizardEvent.EventTypes.PAGE_UPDATE,this,Integer.valueOf(model.getCurrentPageIndex())));			
		return true;
	}

	@Override
	public IWizardModel getModel() {
		return model;
	}
	
	/** Register a listener for wizard page transitions, events, etc
	 * 
	 * @param listener
	 */
	@Override
	public void addEventListener(IWizardEventListener listener) {
		listeners.add(listener);		
	}

	/** Remove the specified event listener
	 * 
	 */
	@Override
	public void removeEventListener(IWizardEventListener listener) {
		listeners.remove(listener);
	}

	/** Fire a wizard event (for page changes, finish, cancel, etc...)
	 * 
	 * @param event
	 */
	public void fireWizardEvent(WizardEvent event) {
		// The listener list is copy-on-write, so a listener may add or remove listeners during
		// dispatch without disturbing this loop.
		for (IWizardEventListener listener : listeners) {
			listener.wizardEvent(event);
		}
	}
	
	@Override
	public void close() {
	}
}
