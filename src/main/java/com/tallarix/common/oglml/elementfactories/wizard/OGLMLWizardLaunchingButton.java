/*
 * A Swing button that builds and shows a wizard dialog from an XML element when it is clicked or
 * when a reveal callback reports state 0. Launching runs as a staged work item: create a
 * sub-context, controller and wizard; initialise the wizard; then open a document-modal dialog,
 * size it, register the button as the controller's listener and show it. Finish and cancel events
 * dispose the dialog on the event thread, after which the controller is closed if it must be and
 * the sub-context is released.
 */
package com.tallarix.common.oglml.elementfactories.wizard;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.IOGLMLAttribute;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.oglml.wizard.IWizardController;
import com.tallarix.common.oglml.wizard.IWizardEventListener;
import com.tallarix.common.oglml.wizard.RossWizard;
import com.tallarix.common.oglml.wizard.WizardEvent;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.swingbean.RossButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/** An OGLML element for creating wizards
 *
 */
public class OGLMLWizardLaunchingButton extends RossButton implements IRevealListener, IWizardEventListener,IOGLMLAttribute {

	private static Logger cat = LoggerFactory.getLogger(OGLMLWizardLaunchingButton.class);
	
	/** The wizard dialog
	 * 
	 */
	private JDialog wizardDialog;
	/** The wizard controller
	 * 
	 */
	private IWizardController wizardController;
	
	/** The serial version
	 * 
	 */
	private static final long serialVersionUID = -6782301514690344319L;
	
	/** The context
	 * 
	 */
	private IStyledElementContext<Component> context;
	
	/** The element that configures this wizard
	 * 
	 */
	private Element xmlElement;
	
	/** Is the wizard already launching (recursion protection)
	 * 
	 */
	private boolean wizardLaunching = false;
	
	/** Create the launching button
	 * 
	 */
	public OGLMLWizardLaunchingButton(Element xmlElement, IStyledElementContext<Component> context) {
		this.xmlElement = xmlElement;
		this.context = context;
		this.setText(StringFixerRegistry.getSingleton().fixID(xmlElement.getAttribute("name"), context));
        addActionListener(
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						launchWizard();
					}
				}
		);
	}

	/** Launch the wizard
	 * 
	 */
	public void launchWizard() {
		// Guards against a second launch while one is in progress. The flag is cleared only in the
		// finally block or the catch below, once the dialog has closed or the launch has failed.
		if (wizardLaunching) {
			return;
		}
		wizardLaunching = true;
		// The work item keeps its progress in its own fields, so each run resumes where the last
		// one stopped: a null ctx means nothing is built yet, wizardInitDone marks that
		// wizard.init has run, and the third pass shows the dialog.
		OGLMLContainerWorkQueue.OGLMLWork work = new OGLMLContainerWorkQueue.OGLMLWork() {

			private IStyledElementContext<Component> ctx;
			private RossWizard wizard;
			private boolean wizardInitDone = false;
			
			@Override
			public void run() {
			   try {
				if (ctx == null) {
					ctx = context.createSubContext(null);
					wizardController = OGLMLWizardControllerFactory.getDefault().createController(xmlElement, ctx);
					/* Create the wizard for the controller
					 * 
					 */
					wizard = new RossWizard (wizardController);
					wizard.helpControl.setConstrainBalloonToContainer(true);
					
					// In a non-blocking build the same work is put at the end of the queue and
					// this run ends, so work queued ahead of it runs first. A blocking build falls
					// straight through to the next stage.
					if (false == OGLMLContainerWorkQueue.isBlockingBuild(ctx)) {
						OGLMLContainerWorkQueue.invokeLast(ctx, this);
						return;
					}
				}
				if (! wizardInitDone) {
					wizardInitDone = true;
					/* Run the ross wizard init
					 * 
					 */
					wizard.init();
					
					if (false == OGLMLContainerWorkQueue.isBlockingBuild(ctx)) {
						OGLMLContainerWorkQueue.invokeLast(ctx, this);
						return;
					}
				}
			    try {
			    	// The dialog is document-modal, so setVisible(true) below blocks until the
			    	// dialog is hidden, and the lines after it run only once the wizard has been
			    	// dismissed.
			    	wizardDialog = UIUtils.createDialog(OGLMLWizardLaunchingButton.this, Dialog.ModalityType.DOCUMENT_MODAL);
			    	wizardDialog.setTitle(wizardController.getModel().getWizardTitle());
			    	wizardDialog.getContentPane().setLayout(new BorderLayout());
					wizardDialog.getContentPane().add(wizard,BorderLayout.CENTER);
					((JComponent) wizardDialog.getContentPane()).putClientProperty("Popups.Resize",false);
					if (UIUtils.isTouchUI()) {
						wizard.addCloseButton(() -> wizardDialog.dispose());
					}
									
					setDialogSize(wizardDialog,OGLMLWizardLaunchingButton.this);
					// Registering the button as a listener lets finish and cancel events close the
					// dialog and lets title events update it.
					wizardController.addEventListener(OGLMLWizardLaunchingButton.this);
	
					UIUtils.setLocationRelative (wizardDialog, OGLMLWizardLaunchingButton.this, true);
					
					ctx.rebuildComplete(null,null);
					
					wizardDialog.setVisible (true);
					// Controllers that must be closed are closed and dropped here; the null
					// reference also makes later title events do nothing.
					if (wizardController instanceof IMustBeClosed) {
						((IMustBeClosed) wizardController).close();
						wizardController = null;
					}
			    	
			    }finally {
			    	wizardLaunching = false;
			        // The sub-context is closed whether the dialog closed normally or a runtime
			        // error escaped. Setting it to null keeps the catch below from closing it a
			        // second time.
			        if (ctx != null) {
			            ctx.close();
			            ctx = null;
			        }
			    }
			    
			   }catch (OGLMLException | RuntimeException ex) {
				   // Failures to create the controller or to build or init the wizard end up here.
				   // The flag is cleared and the sub-context closed, so a later launch can try again.
				   wizardLaunching = false;
				   cat.error("Exception launching wizard",ex);
			        if (ctx != null) {
			            ctx.close();
			            ctx = null;
			        }
			    
			   }
			}
		};
		
		// Outside a blocking build the work goes to the front of the queue; in a blocking build it
		// runs on the calling thread right away.
		if (false == OGLMLContainerWorkQueue.isBlockingBuild(context)) {
			OGLMLContainerWorkQueue.invokeFirst(context, work);
		}else {
			work.run();
		}
	}
	
	/** Set the dialog size
	 * 
	 * @param dialog
	 * @param c
	 */
	private void setDialogSize(JDialog dialog, Component c) {
		/* Let's just grab the dialog size out of the attribute
		 * 
		 */
		IStyledElementContext<Component> wizardContext = this.context.createSubContext(xmlElement);
		// Dialog dimensions are fixed through a sub-context of the element, which is closed once
		// they are read, and then passed straight to UIUtils.setDialogSize.
		int width = StringParseUtils.parseIntSafe(StringFixerRegistry.getSingleton().fixID(xmlElement.getAttribute("dialogwidth"), wizardContext));
		int height = StringParseUtils.parseIntSafe(StringFixerRegistry.getSingleton().fixID(xmlElement.getAttribute("dialogheight"), wizardContext));
		wizardContext.close();
		UIUtils.setDialogSize(dialog, c, width, height);			
	}

	@Override
	public void revealStateChange(IStyledElementContext<Component> executionContext, String id, int state,	boolean passFocus) {
		// A reveal with state 0 opens the wizard and other states are ignored. The launch flag
		// stops repeated reveals from opening a second wizard.
		if (state == 0) {
			launchWizard();
		}
	}
	
	/** Dismiss and destroy this wizard
	 * 
	 */
	public void dismissWizard() {
		if (wizardDialog != null) {
			wizardDialog.setVisible (false);
			wizardDialog.dispose ();
		}		
	}
	
	@Override
	public void wizardEvent(WizardEvent event) {
		switch (event.getEventType()) {
		case WIZARD_TITLE:
			if ((wizardDialog != null) && (wizardController != null)) {
				// A non-null payload becomes the new title; otherwise the title is read back from
				// the controller's model.
				String title = ((event.getPayload() != null) ? event.getPayload().toString() : wizardController.getModel().getWizardTitle());
				wizardDialog.setTitle(title);
			}
			break;
		case CANCEL:
		case FINISH:
	        // Dismissal is deferred to the event thread. Hiding the dialog releases the blocked
	        // setVisible call in launchWizard, which then closes the controller and the
	        // sub-context.
	        SwingUtilities.invokeLater(
		            new Runnable () {
		                
		                public void run () {
		                	dismissWizard();
		                }
		            }
		        );
	        break;
		}
		
	}
}
