/*
 * Builds a DrawerControl from an XML element: a child whose anchor names a side other than center
 * becomes a tab on that side, and any other child becomes drawer content. populateContainer clears
 * the control, applies tab fill and tab size attributes, then runs a ContainerProcessorWork that
 * calls append for each child and finally adds an empty transparent panel if no content panel
 * exists. append works on the Swing event thread, styles the built components and reads name,
 * anchor, tabstyle, width, height and tabhidden from the child. setTabStyle builds a formatter
 * style string for every new tab.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.common.oglml.widgets.StyledTablePanel;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.swingbean.drawer.DrawerControl;
import com.tallarix.swingbean.drawer.TabPanel;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

public class StyledDrawerControlFactory extends AbstractReloadableContainerFactory<DrawerControl> {

    public static final String TAG_NAME = "drawer";
    public static final String TAG_NAME_DEP = "drawerlayout";
    
    

    @Override
    protected DrawerControl createContainer() {
        return new DrawerControl();
    }

   
   
    	
		@Override
		public boolean append(final DrawerControl container, final Element drawerXML, final Element childXML, final IStyledElementContext<Component> context) throws OGLMLException {
			// Null arguments or a closed context give false before any scheduling.
			if (context == null || context.isClosed() || drawerXML == null || childXML == null || container == null)
				return false;
			
			// Off the event thread this reschedules itself and returns true at once, and a
			// child that fails in that later run is reported and given to addBadValueLabel, as in
			// populateContainer.
			if(!SwingUtilities.isEventDispatchThread()) {
        		SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						try {
							StyledDrawerControlFactory.this.append(container, drawerXML, childXML, context);
						} catch (OGLMLException e) {
							addBadValueLabel(container, AbstractElementFactory.displayBadValueException(childXML, context, e));
						}
					}

        		});
        		return true;
        	}

			Component[] comps = context.getOglmlElementFactory().getStyledElement(childXML, context);
			if(comps != null) {
			
				// scan for attributes that define where the drawer should appear
				// default is alone (no tab)
				fixComponentStyle(childXML,context,comps);
				
				String drawerName = StringFixerRegistry.getSingleton().fixID(childXML.getAttribute("name"),context);
				String direction = StringFixerRegistry.getSingleton().fixID(childXML.getAttribute("anchor"),context);
				String iconStyle = StringFixerRegistry.getSingleton().fixID(childXML.getAttribute("tabstyle"),context);
				// Both sizes go to addTab; content children ignore them.
				int width = StringParseUtils.parseIntSafe( StringFixerRegistry.getSingleton().fixID(childXML.getAttribute("width"),context)  );
				int height = StringParseUtils.parseIntSafe( StringFixerRegistry.getSingleton().fixID(childXML.getAttribute("height"),context)  );
                boolean tabHidden = "true".equals(StringFixerRegistry.getSingleton().fixID(childXML.getAttribute("tabhidden"),context));
				
                // Lowercased, so "West" and "west" match. An empty direction or center in any case
                // makes the child content.
                if(direction != null)
					direction = direction.toLowerCase();
				
				for(Component comp : comps) {
				    StyledTablePanel.updateDimensions(childXML, comp, context);
				    
					// make the drawer layout manager sort this out!...
					if(direction != null && direction.length() > 0 && ! "center".equals(direction)) {
						// A tabbed component must be a JComponent, since it receives client
						// properties linking it to this control and to its tab.
						Component tab = container.addTab(comp, direction, drawerName, null, width, height,tabHidden);
						setTabStyle(tab, iconStyle, context.getControlFormatter());
						((JComponent)comp).putClientProperty(DrawerControl.DRAWER_CONTROL,container);
						((JComponent)comp).putClientProperty(TabPanel.TAB_PANEL,tab);

					} else {
						container.addContent(comp);
					}
				}
				
			}
			return true;
		}	
				
	

		
    @Override
    public boolean populateContainer(final DrawerControl container, final Element element, final IStyledElementContext<Component> context) throws OGLMLException {
		// Cleared before the closed check, so a closed context still leaves an empty control.
		clearContainer(container);
		if (context == null || context.isClosed())
			return false;
        // look for global tab fill direction request
        String tabFill = StringFixerRegistry.getSingleton().fixID(element.getAttribute("tabfill"), context);
        if(tabFill != null) {

        	DrawerControl.TabFill tf = DrawerControl.TabFill.NONE;
        	
        	// Unlisted values keep NONE. For example "true" and "both" both give BOTH.
        	switch( tabFill ) {
        	case "horizontal":
        		tf = DrawerControl.TabFill.HORIZONTAL;
				break;
        	case "vertical":
        		tf = DrawerControl.TabFill.VERTICAL;
        		break;
        	case "both":
        	case "true":
        		tf = DrawerControl.TabFill.BOTH;
				break;
        	case "none":
        	case "false":
        		tf = DrawerControl.TabFill.NONE;
				break;
        	}
        	
        	container.setTabFill(tf);
        }
        
        // Read raw without fixID; a value of zero or less falls back to 40, so "0" gives 40 and
        // "60" gives 60. tabheight follows the same rule.
        String tabWidth = element.getAttribute("tabwidth");
        if(tabWidth != null) {
            int width = StringParseUtils.parseIntSafe(tabWidth);
            container.setTabWidth(width > 0 ? width : 40);
        }
        
        String tabHeight = element.getAttribute("tabheight");
        if(tabHeight != null) {
            int height = StringParseUtils.parseIntSafe(tabHeight);
            container.setTabHeight(height > 0 ? height : 40);
        }
        
        final OGLMLContainerWorkQueue.OGLMLWork work = new ContainerProcessorWork(element, context) {
	    	protected void processChildElement(final Element child, final IStyledElementContext<Component> context)
	    	{
	    		try {
	    			// Each child goes through the four-argument append, which reschedules itself
	    			// off the event thread.
	    			StyledDrawerControlFactory.this.append(container, element, child, context);
	    		} catch(final OGLMLException ex) {
					addBadValueLabel(container, AbstractElementFactory.displayBadValueException(child, context, ex));
				}

	    	}
	    
	    	// Hook of ContainerProcessorWork; the fallback panel is transparent so it shows
	    	// nothing of its own.
	    	protected void tagProcessingComplete() {
	    		// make sure the drawer always has a content panel
	    		if(container.getContentPanel() == null) {
	    			JPanel jp = new JPanel();
	    			jp.setOpaque(false);
	    			container.addContent(jp);
	    		}
	    	}
	    	
        };
	    
	    if(!ContainerProcessorWork.buildCanContinue(context)) {
    		OGLMLContainerWorkQueue.invokeFirst(context, work);
    	} else {
    		work.run();
    	}

        return true;

    }
    
    
    /**
     * A null formatter is replaced by ControlFormatter's default. Large fonts select size
     * "normal", otherwise "small".
     */
    private void setTabStyle(Component tab, String iconStyle, GenericControlFormatter<Component> cf)
    {
    	if(cf == null)
    		cf = ControlFormatter.getDefault();
    	
    	String size = UIUtils.isLargeFonts() ? "normal" : "small";

		// iconStyle comes last so its settings follow the defaults. With small size and iconStyle
		// "fg:red" the string is
		// "<look:label;bg-fill:fit;size:small;txt-align:center;nudge:0,0,0,0;m:0,0,0,0;bdr:none;fg:red>".
		String style = new StringBuilder("<look:label;bg-fill:fit;size:").append(size) 
				.append(";txt-align:center;nudge:0,0,0,0;m:0,0,0,0;")
				.append("bdr:none;")
				.append(iconStyle).append(">")
				.toString();
		
		cf.formatControl(style, tab);
    }

}
