/*
 * Builds a JTabbedPane from a "tab" element: attributes set tab placement, minimum tab height and
 * tab layout, then each child element becomes one or more tabs. Children marked for delay, or all
 * children when the system property delaytabs is "true" and the child does not say "false", get a
 * PlaceHolderPanel. This panel builds the real content only when populate is called: at once for
 * the tab selected when processing ends, and otherwise when its tab is first selected, through its
 * ChangeListener. append adds tabs for a new element later, first moving itself onto the event
 * dispatch thread.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.ILayoutDescriptor;
import com.tallarix.common.oglml.ISelfScrollHandler;
import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.oglml.widgets.StyledTablePanel;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.swingbean.ui.HiddenTabUI;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;

public class StyledTabFactory extends AbstractReloadableContainerFactory<JTabbedPane> {
	
	public final static String TAG_NAME = "tab";

	/**
	 * Populates the tabbed pane with the element's children.
	 */
	public boolean populateContainer(final JTabbedPane jTab, Element element, 
			final IStyledElementContext<Component> context) throws OGLMLException {
		
		//start by clearing the container
		clearContainer(jTab);
		boolean noTabs = false;
		
	    String value = element.getAttribute("tabposition");
	       // Missing or unknown values leave placement as it is; "none" swaps in HiddenTabUI and
	       // sets noTabs, which later skips the per-tab formatting.
	       if ("south".equals(value)){
	    	   jTab.setTabPlacement(SwingConstants.BOTTOM);
	       } else if ("west".equals(value)){
	    	   jTab.setTabPlacement(SwingConstants.LEFT);
	       } else if ("east".equals(value)){
	    	   jTab.setTabPlacement(SwingConstants.RIGHT);
	       } else if ("none".equals(value)){
	    	   jTab.setUI(new HiddenTabUI());
	    	   jTab.setBorder(BorderFactory.createEmptyBorder());
	    	   jTab.setOpaque(false);
	    	   noTabs = true;
	       } 
	    //else default to north tab placement
	       
	       
	    value = StringFixerRegistry.getSingleton().fixID(element.getAttribute("tabheight"), context);
	    
	    // Only all-digit values apply: "24" sets the client property Tab.minHeight to 24, while
	    // "24px" is ignored.
	    if(value != null && value.matches("\\d+")){
	    	jTab.putClientProperty("Tab.minHeight", Integer.parseInt(value));
	    }
		
		//check if the tabs scroll
		boolean scrollTabs = "scroll".equals(element.getAttribute("tablayout"));
		if(scrollTabs){
	    	   jTab.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		} else {
	    	   jTab.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
		}

		// The anonymous work class needs a final copy of noTabs.
		final boolean fNoTabs = noTabs;
		
		ContainerProcessorWork work = new ContainerProcessorWork(element, context) {
			@Override
			protected void processChildElement(Element child, 
					IStyledElementContext<Component> context) {
				Component[] comps = null;
				
				// The property is read again for each child, so a change takes effect for the
				// children that follow.
				boolean autoDelay = "true".equals(System.getProperty("delaytabs"));
				
				if ("true".equals(child.getAttribute("delay")) || (autoDelay && !"false".equals(child.getAttribute("delay")))) {
					// A delayed non-include child gets a placeholder directly; a delayed include
					// with src resolves its layout now, copies attributes between the included
					// layout element and the child, and gives the returned names to the
					// placeholder, which removes them from the child before building or when
					// closed.
					if(!child.getTagName().toLowerCase().equals("include")){
					    comps = new Component[]{new PlaceHolderPanel(jTab, child, context)};		
					} else if (child.hasAttribute("src")){
						try{
							ILayoutDescriptor descriptor  = IncludeReloadableContainer.getLayoutDescriptor(StringFixerRegistry.getSingleton().fixID
									(child.getAttribute("src"), context),context,child);
							if(descriptor instanceof IXMLLayoutDescriptor){
								Element realChild  = ((IXMLLayoutDescriptor)descriptor).getLayoutElement();
								String[] attribs = XMLUtils.copyAttributes(realChild, child);
								comps = new Component[]{new PlaceHolderPanel(jTab, child, context,attribs)};
							}
						
						}catch(Exception e){
							// If the include cannot be resolved, this child is skipped and no tab
							// is added for it.
							return;
						}
					}
					if (comps != null) {
						// The placeholder gets the child's container attributes so it is styled
						// like the content it stands for.
						applyContainerAttributes(child, context, comps[0]);
					}
				}
				// An include without src, or whose layout is not XML, is built at once instead.
				if (comps == null) {
				
					try {
						comps = context.getOglmlElementFactory().getStyledElement(child, context);
					} catch (OGLMLException ex) {
						// A build failure becomes the component from displayBadValueException,
						// which then appears as the tab.
						comps = new Component[] {
							displayBadValueException(child, context, ex)
						};
					}

				}
				
				if (comps != null && comps.length > 0) {
					for(Component comp : comps) {
						// When tabs are shown, nested tabbed panes are formatted as tab pages and
						// other Swing components are made opaque; hidden tabs leave them as they
						// are.
						if (!fNoTabs) {
							if (comp instanceof JTabbedPane)
								UIUtils.formatTabPage(comp);
							else if(comp instanceof JComponent){
								((JComponent) comp).setOpaque(true);
							}
						}
						if (comp != null) {
							StyledTablePanel.updateDimensions(child, comp, context);
						}
						String tabName = StringFixerRegistry.getSingleton().fixID(child
							.getAttribute("name")
						, context);
	
						// A non-empty name becomes the tab title; otherwise add is used and the
						// tabbed pane takes the title from the component.
						if ((tabName != null) && (tabName.length() > 0)) {
							jTab.addTab(tabName,comp);
						} else {
							jTab.add(comp);
						}
	
						String selected = StringFixerRegistry.getSingleton().fixID(child
								.getAttribute("selected")
							, context);
				
						// "default" or "force" selects this tab, and a later child with either
						// value overrides an earlier one; RestoreSelection is true for "default"
						// and false for "force".
						if ("default".equals(selected) || "force".equals(selected)) {
							jTab.setSelectedComponent(comp);
							jTab.putClientProperty("RestoreSelection", (!"force".equals(selected)));
						}
					}
				}
			}
			
			@Override
			protected void tagProcessingComplete() {
				// After all children are added, the selected placeholder builds now and every
				// other placeholder waits for its tab to be selected.
				for (int i = 0; i < jTab.getTabCount(); i++) {
					Component comp = jTab.getComponentAt(i);
					if (comp instanceof IPlaceHolderPanel) {
						if (i == jTab.getSelectedIndex())
							((IPlaceHolderPanel) comp).populate();
						else
							((IPlaceHolderPanel) comp).waitToLoad();
					}
				}
			}
		};
		
		if (!ContainerProcessorWork.buildCanContinue(context)) {
			OGLMLContainerWorkQueue.invokeFirst(context, work);
		} else {
			work.run();
		}

		return true;
	}

	@Override
	public boolean append(JTabbedPane container, Element originalXML, Element newXML,
			IStyledElementContext<Component> context) throws OGLMLException {
		// Appending through this entry point always lays out and reports rebuild completion.
		return append(container,originalXML, newXML,context,true);
	}

	public boolean append(final JTabbedPane container, final Element originalXML, final Element childElement,
			final IStyledElementContext<Component> context, final boolean doLayout) throws OGLMLException {
		
		// A closed context gets no new tabs and the call returns false.
		if (context.isClosed())
			return false;
		
		//ALWAYS invoke later if we're not on th EDT
		if (!SwingUtilities.isEventDispatchThread()) {
			// Off the event dispatch thread, the same call is posted to it and true is returned at
			// once; an OGLMLException there is only printed.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						append(container, originalXML, childElement, context, doLayout);
					} catch (OGLMLException e) {
						e.printStackTrace();
					}
				}
			});
			return true;
		}
		
		// Every component built from one element gets that element's name as its tab title.
		Component [] comps = context.getOglmlElementFactory().getStyledElement(childElement, context);
		if (comps != null) {
			if (comps.length != 0) {
	
				//Add each child in turn, but also we should honor the templating
				//by checking the name of the child.
				String tabName = StringFixerRegistry.getSingleton().fixID(childElement
						.getAttribute("name")
					, context);
				
				for(Component comp : comps) {
					if (comp != null) {
						StyledTablePanel.updateDimensions(childElement, comp, context);
					}
					if ((tabName != null) && (tabName.length() > 0)) {
						container.addTab(tabName, comp);
					}
					else {
						container.add(comp);
					}
				}
			}
			// With doLayout, the pane is invalidated and its parent validated before
			// rebuildComplete is reported.
			if (doLayout) {
				container.invalidate();
				if (container.getParent() != null) 
					container.getParent().validate();
			}
		}
		
		if (doLayout && (context !=null) && (!context.isClosed()))
			context.rebuildComplete(this, new RebuildEvent(this));
		
		return true;
	}

	@Override
	protected JTabbedPane createContainer() {
		return new JTabbedPane();
	}
	
	/**
	 * waitToLoad defers building until the tab is selected, while populate builds at once.
	 */
	public static interface IPlaceHolderPanel extends IMustBeClosed {
		public void waitToLoad();
		public void populate();
	}
	
	public static class PlaceHolderPanel extends JPanel implements ChangeListener, IPlaceHolderPanel, ISelfScrollHandler {
		
		private static final long serialVersionUID = 714863556766106831L;
		private Element myElement = null;
		private IStyledElementContext<Component> context;
		/**
		 * Set once building starts, so each placeholder builds at most once.
		 */
		private boolean populated = false;
		private JTabbedPane jtp;
		private String[] copiedAttributes;

		public PlaceHolderPanel(JTabbedPane jtp, Element element, IStyledElementContext<Component> context) {
			this(jtp,element, context, null);
		}
		
		public PlaceHolderPanel(JTabbedPane jtp, Element element, IStyledElementContext<Component> context, String[] copiedAttributes) {
			this.copiedAttributes = copiedAttributes;
			this.jtp = jtp;
			this.myElement = element;
			this.context = context;
			setLayout(new BorderLayout());
		}
		
		/**
		 * Once the panel is populated, it no longer registers for selection changes.
		 */
		public void waitToLoad() {
			if (!populated)
				jtp.addChangeListener(this);
		}
		
		public void populate() {
			if (populated)
				return;
			
			// The flag and listener removal come first because insertTab and setSelectedComponent
			// below fire change events, which would otherwise call populate again.
			populated = true;
			jtp.removeChangeListener(this);
			
			// The element is built without the attributes that were copied onto it for the
			// placeholder.
			removeCopiedAttributes();
			
			try {
				Component comps[] = context.getOglmlElementFactory().getStyledElement(myElement, context);
				// Only a single non-null component replaces the placeholder; otherwise it stays in
				// place, already marked populated and empty.
				if (comps != null && (comps.length == 1)) {
					if (comps[0] != null) {
						String tabName = StringFixerRegistry.getSingleton().fixID(myElement
								.getAttribute("name")
							, context);
						if ((tabName != null) && (tabName.length() > 0)) {
							// The real tab is inserted at the placeholder's index, which pushes
							// the placeholder one place right; it is then removed, so the new tab
							// keeps the old position, e.g. index 2.
							jtp.insertTab(tabName, null, comps[0], null, jtp.indexOfComponent(this));
						}
						else {
							// Without a name attribute, the tab title falls back to the built
							// component's own name.
							jtp.insertTab(comps[0].getName(),null, comps[0], null, jtp.indexOfComponent(this));
						}
						jtp.setSelectedComponent(comps[0]);
						jtp.remove(jtp.indexOfComponent(this));
				
						StyledTablePanel.updateDimensions(myElement, comps[0], context);
						
						context.rebuildComplete(jtp, new RebuildEvent(this));
					}
				}
			} catch (Exception e) {
				// The failure is shown in the placeholder, as a failed tab without delay shows it.
				add(displayBadValueException(myElement, context, e));
				revalidate();
			}
		}


		/**
		 * Selecting this placeholder's tab triggers its build.
		 */
		public void stateChanged(ChangeEvent e) {
			if (jtp.getSelectedComponent() == this)
				populate();
		}
		
		protected void removeCopiedAttributes(){
			
			XMLUtils.removeAttributes(myElement, copiedAttributes);
			copiedAttributes = null;
		}
		
		@Override
		public void close() {
			removeCopiedAttributes();
			jtp.removeChangeListener(this);
		}
	}

}
