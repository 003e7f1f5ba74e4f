/*
 * Builds a Swing panel with BorderLayoutAspectLock and puts each child's components in the border
 * region named by the child's "anchor" attribute. populateContainer clears the panel and runs a
 * ContainerProcessorWork, inline or through OGLMLContainerWorkQueue.invokeFirst when the build
 * cannot continue, whose processChildComponents sizes each component and adds it. When the
 * container element has "grow", the component in that region becomes the layout's locked
 * component. getAnchor turns the accepted words into BorderLayout region names.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.oglml.widgets.StyledTablePanel;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.swingbean.ui.BorderLayoutAspectLock;

import java.awt.Component;

import javax.swing.JPanel;

import org.w3c.dom.Element;

public class StyledBorderLayoutFactory extends AbstractReloadableContainerFactory<JPanel> {

    public static final String TAG_NAME = "borderlayout";
    

    @Override
    protected JPanel createContainer() {
        return new JPanel(new BorderLayoutAspectLock());
    }


    @Override
    public boolean populateContainer(final JPanel container, final Element element, final IStyledElementContext<Component> context) throws OGLMLException {
        clearContainer(container);
        
        final OGLMLContainerWorkQueue.OGLMLWork work = new ContainerProcessorWork(element, context) {
            @Override
            protected void processChildComponents(final Component[] comps, final Element child, final IStyledElementContext<Component> context) {
                
                if(comps != null) {

                    String lockArea = null;
                    // The grow region is looked up again after every child, so the locked
                    // component follows whatever occupies that region after the latest child.
                    if (element.hasAttribute("grow")) {
                    	lockArea = StringFixerRegistry.getSingleton().fixID(element.getAttribute("grow"),context);
                    }
                
                	
                    for(Component comp : comps) {

                        if(comp != null) {
                            StyledTablePanel.updateDimensions(child, comp, context);

                            // Read once per child, so every component built from one child goes to
                            // the same region.
                            String attrib = StringFixerRegistry.getSingleton().fixID(child.getAttribute("anchor"),context);
                            
                            // note anchor defaults to "center"
                            String anchor = getAnchor(attrib);
                            
                           
                            
                            container.add(comp, anchor);
                        }
                    }
                    
                	if (lockArea != null) {
                		// grow goes through getAnchor too, so it accepts the same words as anchor.
                		// No lock is set while that region is empty.
                		Component c = ((BorderLayoutAspectLock)container.getLayout()).getChild(getAnchor(lockArea));
                		if (c != null) {
                		    ((BorderLayoutAspectLock)container.getLayout()).setLockedComponent(c);
                		}
                	}	
                }
                
                
            }
                      
        };
        
        if(!ContainerProcessorWork.buildCanContinue(context)) {
    		OGLMLContainerWorkQueue.invokeFirst(context, work);
    	} else {
    		work.run();
    	}
    	
    	// Always true; unlike the other containers there is no closed-context check here.
    	return true;

    }
    
    
    /**
     * Matching is exact and lowercase, so "Left", an unknown word or null all give "Center". For
     * example "top" gives "North" and "right" gives "East".
     */
    protected String getAnchor(String attrib)
    {
        String anchor = "Center";
        
        if("center".equals(attrib)) {
            anchor = "Center";
        } else if("west".equals(attrib) || "left".equals(attrib)) {
            anchor = "West";
        } else if("north".equals(attrib) || "top".equals(attrib)) {
            anchor = "North";
        } else if("east".equals(attrib) || "right".equals(attrib)) {
            anchor = "East";
        } else if("south".equals(attrib) || "bottom".equals(attrib)) {
            anchor = "South";
        }
        
        return anchor;
    }
}
