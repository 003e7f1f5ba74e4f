/*
 * Builds an absolutely positioned Swing panel from an XML element, placing each child by edge and
 * size constraints read from the child's attributes. populateContainer clears the panel, records
 * the element, applies optional virtual proportions and a local grid size, then feeds every child
 * through a ContainerProcessorWork, run inline or handed to OGLMLContainerWorkQueue.invokeFirst
 * when the build cannot continue. Each child goes through append, which works on the UI thread,
 * wraps several built components in a one-row grid panel, and records which element made each
 * added component so getElement can map back. Relayout and rebuildComplete happen only for appends
 * made with doLayout true, not during population.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.swingbean.ui.AbsoluteLayoutManager;
import com.tallarix.swingbean.ui.AbsolutePanel;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.w3c.dom.Element;

public class StyledAbsoluteFactory extends AbstractReloadableContainerFactory<StyledAbsoluteFactory.AbsolutePanelOGLML> 
{
	public static final String TAG_NAME = "abs";
	
    
    /** a simple extension of AbsolutePanel class : this will give us an easy way to keep a link between controls and their originating XML element */
    public static class AbsolutePanelOGLML extends AbsolutePanel {
        private static final long serialVersionUID = -7700355307345235730L;
        
        // this map was created to allow users to find the element responsible for a particular component in this panel
        private Map<Component,Element> componentElementMap = new HashMap<Component,Element>();
        
        // this is the element that created this container
        private Element myElement = null;
        
        public void setElement(Element element) {
            this.myElement = element;
        }
        
        /**
         * The panel itself maps to the element given to setElement. Any other component is looked
         * up in the map, and an unknown one gives null.
         */
        public Element getElement(Component comp) {
            if (comp == this)
                return this.myElement;
            return this.componentElementMap.get(comp);
        }
        
        /**
         * The entry is recorded before the component reaches the layout; adding the same component
         * again replaces its element.
         */
        public void add(Component comp, Object constraints, Element element) {
            this.componentElementMap.put(comp, element);
            super.add(comp,constraints);
        }
        
        public void remove(Component comp) {
        	this.componentElementMap.remove(comp);
        	super.remove(comp);
        }
        
        public void removeAll() {
        	this.componentElementMap.clear();
        	super.removeAll();
        }
        
    }

	
	@Override
	protected AbsolutePanelOGLML createContainer() {
		AbsolutePanelOGLML panel = new AbsolutePanelOGLML();
        // Transparent, so whatever is behind the panel shows through.
        panel.setOpaque(false);
		return panel;
	}
	
	@Override
	public boolean append(final AbsolutePanelOGLML container, final Element originalXML, final Element newXML, final IStyledElementContext<Component> context) throws OGLMLException {

	    /**
	     * Do the append in the UI thread
	     */
		return append(container, originalXML, newXML, context, true);
	}		

	/**
	 * Off the UI thread this reschedules itself and returns true at once, and a child that fails in
	 * that later run is reported and given to addBadValueLabel, as in populateContainer. It returns
	 * false only when the context is already closed.
	 */
	public boolean append(final AbsolutePanelOGLML container, final Element originalXML, final Element childElement, final IStyledElementContext<Component> context,final boolean doLayout) throws OGLMLException {
		if (context.isClosed())
			return false;
		
		// The rescheduled call repeats this method with the same doLayout, and on the UI thread it
		// passes this check and does the work.
		if (!context.isUIThread()) {
			context.runInUIThread(new Runnable() {
				public void run() {
					try {
						StyledAbsoluteFactory.this.append(container, originalXML, childElement, context,doLayout);
					} catch (OGLMLException e) {
						addBadValueLabel(container, AbstractElementFactory.displayBadValueException(childElement, context, e));
					}
				}
			});
			return true;
		}

		// One constraints object serves the wrapper and its inner components. GridLayout is not a
		// LayoutManager2 and the constraints are not a String, so the inner adds ignore them.
		AbsoluteLayoutManager.AbsoluteConstraints con = createConstraints(childElement,context);
			
		Component[] comps = context.getOglmlElementFactory().getStyledElement(childElement, context);
		
		if(comps != null && comps.length != 0) {
			// GridLayout(1,0,2,2) means one row with a column per component and 2 pixel gaps. The
			// element and context are kept on the wrapper, and each inner XMLElement property is
			// cleared, so only the wrapper maps back to the child element. Null entries are
			// skipped.
			if(comps.length != 1) {
				JPanel panel = new JPanel(new GridLayout(1,0,2,2));
				panel.putClientProperty("SimpleContainer",Boolean.TRUE);
				panel.putClientProperty("XMLElement", childElement);
				panel.putClientProperty("populatedContext", context);
						
				for(Component comp : comps) {
					if (comp instanceof JComponent)
						((JComponent)comp).putClientProperty("XMLElement", null);
					if (comp != null)
						panel.add(comp,con);
				}
				
				container.add(panel, con, childElement);
				// Only the fixed value "false" hides the component.
				panel.setVisible(! "false".equals(StringFixerRegistry.getSingleton().fixID(childElement.getAttribute("visible"),context)));
			} else {
				
				container.add(comps[0], con, childElement);
				comps[0].setVisible(! "false".equals(StringFixerRegistry.getSingleton().fixID(childElement.getAttribute("visible"),context)));
			}
		}		
		// A null result adds nothing and skips relayout, while an empty array still relayouts.
		// Invalidating and then validating the parent makes the new child get laid out.
		if (comps != null && doLayout) {
			container.invalidate();
			if (container.getParent() != null)
				container.getParent().validate();
		}
		
		// Fired once per direct append; populateContainer passes doLayout false, so adding its
		// children fires nothing.
		if (doLayout && context != null && ! context.isClosed())
			context.rebuildComplete(this, new RebuildEvent(this));
		
		return true;
		
	}

    /**
     * Each of the six constraint fields is set only when its attribute is present and otherwise
     * keeps the AbsoluteConstraints default. For example left="10" width="50" sets left to 10 and
     * width to 50 and leaves the other four fields unchanged.
     */
    public AbsoluteLayoutManager.AbsoluteConstraints createConstraints(final Element childElement,final IStyledElementContext context) {

        AbsoluteLayoutManager.AbsoluteConstraints con = new AbsoluteLayoutManager.AbsoluteConstraints();
		if(childElement.hasAttribute("left")) {
			con.left = StringParseUtils.parseIntSafe(StringFixerRegistry.getSingleton().fixID(childElement.getAttribute("left"),context));
		}
		if(childElement.hasAttribute("right")) {
			con.right = StringParseUtils.parseIntSafe(StringFixerRegistry.getSingleton().fixID(childElement.getAttribute("right"),context));
		}
		if(childElement.hasAttribute("top")) {
			con.top = StringParseUtils.parseIntSafe(StringFixerRegistry.getSingleton().fixID(childElement.getAttribute("top"),context));
		}
		if(childElement.hasAttribute("bottom")) {
			con.bottom = StringParseUtils.parseIntSafe(StringFixerRegistry.getSingleton().fixID(childElement.getAttribute("bottom"),context));
		}
		if(childElement.hasAttribute("width")) {
			con.width = StringParseUtils.parseIntSafe(StringFixerRegistry.getSingleton().fixID(childElement.getAttribute("width"),context));
		}
		if(childElement.hasAttribute("height")) {
			con.height = StringParseUtils.parseIntSafe(StringFixerRegistry.getSingleton().fixID(childElement.getAttribute("height"),context));
		}
        return con;
    }
	
	
    @Override
    public boolean populateContainer(final AbsolutePanelOGLML container, final Element element, final IStyledElementContext context) throws OGLMLException 
	{
		// Clears even when the context is closed, and false is returned in that case.
		clearContainer(container);
		
		if(context != null && ! context.isClosed()) {
            container.setElement(element);
            
            AbsoluteLayoutManager layout = container.getAbsoluteLayout(true);
		
			/*
			 * 'logical' width and height, used alongside the preserve-aspect flag
			 */
			
			if(element.hasAttribute("virtualwidth") && element.hasAttribute("virtualheight")) {
				// Applied only when both virtual sizes are present, and aspect is preserved only
				// for the exact value "true".
				layout.lockProportions(
					StringParseUtils.parseInt( StringFixerRegistry.getSingleton().fixID(element.getAttribute("virtualwidth"),context)  ),
					StringParseUtils.parseInt( StringFixerRegistry.getSingleton().fixID(element.getAttribute("virtualheight"),context)  ),
				
					"true".equals( StringFixerRegistry.getSingleton().fixID(element.getAttribute("preserveaspect"),context)  )
				);
			}

			if(element.hasAttribute("gridsize")) {
				// The grid size is stored under "GridSize" in the context's local scope; this
				// class does not read it back.
				context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "GridSize", StringParseUtils.parseInt( StringFixerRegistry.getSingleton().fixID(element.getAttribute("gridsize"),context)  ) );
			}

			final OGLMLContainerWorkQueue.OGLMLWork work = new ContainerProcessorWork(element, context) {
		        protected void processChildElement(final Element child, final IStyledElementContext context)
		        {
		            try {
		            	// doLayout false keeps each child from forcing a relayout and a
		            	// rebuildComplete event.
		            	StyledAbsoluteFactory.this.append(container, element, child, context, false);
		            } catch(final OGLMLException ex) {
		            	addBadValueLabel(container, AbstractElementFactory.displayBadValueException(child, context, ex));
		            }
		        }
		    };
		    
		    // True is returned on both branches, so it does not mean the children are already
		    // added.
		    if(!ContainerProcessorWork.buildCanContinue(context)) {
	    		OGLMLContainerWorkQueue.invokeFirst(context, work);
	    	} else {
	    		work.run();
	    	}

			return true;
		}
		return false;
	}
	
}
