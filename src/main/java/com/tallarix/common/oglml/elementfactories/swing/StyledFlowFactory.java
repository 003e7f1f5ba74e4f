/*
 * Configures a ModifiedFlowLayout on a scrollable panel from the element's alignment, fill and gap
 * attributes, then adds each child's built components in document order. populateContainer sets
 * the layout first, clears old components, and runs a ContainerProcessorWork inline or through
 * OGLMLContainerWorkQueue.invokeFirst when the build cannot continue. Each child's non-null
 * components are sized by StyledTablePanel.updateDimensions and added without constraints.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.oglml.widgets.ModifiedFlowLayout;
import com.tallarix.common.oglml.widgets.StyledTablePanel;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.swingbean.SimpleScrollablePanel;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JPanel;

import org.w3c.dom.Element;

/**
 * Builds a scrollable panel that lays out its children with a flow layout.
 */
public class StyledFlowFactory extends AbstractReloadableContainerFactory<JPanel> {

    public static final String TAG_NAME = "flow";
    
    
    @Override
    protected JPanel createContainer() {
        // Starts left aligned with 1 pixel gaps, but populateContainer always resets the alignment
        // and changes the gaps only when hspace or vspace is present.
        return new SimpleScrollablePanel(new ModifiedFlowLayout(FlowLayout.LEFT,1,1));
    }


	@Override
    public boolean populateContainer(final JPanel container, final Element element, final IStyledElementContext<Component> context) throws OGLMLException {

		// An absent or unrecognized align value leaves CENTER.
		int align = FlowLayout.CENTER;

        if(element.hasAttribute("align")) {
        	String alignStr = StringFixerRegistry.getSingleton().fixID(element.getAttribute("align"),context);
        	if ("center".equals(alignStr)) {
        		align = FlowLayout.CENTER;
			} else if ("left".equals(alignStr) || "west".equals(alignStr)) {
        		align = FlowLayout.LEFT;
        	} else if ("right".equals(alignStr) || "east".equals(alignStr)) {
        		align = FlowLayout.RIGHT;
        	}
        }
        
        ((ModifiedFlowLayout)container.getLayout()).setAlignment(align);

        ((ModifiedFlowLayout)container.getLayout()).setFillWidth("true".equals(element.getAttribute("horizontalfill")));
        ((ModifiedFlowLayout)container.getLayout()).setFillHeight("true".equals(element.getAttribute("verticalfill")));
        ((ModifiedFlowLayout)container.getLayout()).setFillSingleLine("true".equals(element.getAttribute("linefill")));
                
        // The three fill flags above read the raw attribute without fixID and are true only for
        // the exact value "true". Without hspace or vspace the gaps from the last population stay.
        if(element.hasAttribute("hspace")) {
            ((ModifiedFlowLayout)container.getLayout()).setHgap(StringParseUtils.parseInt(StringFixerRegistry.getSingleton().fixID(element.getAttribute("hspace"),context)));
        }
        if(element.hasAttribute("vspace")) {
            ((ModifiedFlowLayout)container.getLayout()).setVgap(StringParseUtils.parseInt(StringFixerRegistry.getSingleton().fixID(element.getAttribute("vspace"),context)));
        }
        
		// Layout settings are kept; only the previous children are removed before the new ones go
		// in.
		clearContainer(container);
		
		final OGLMLContainerWorkQueue.OGLMLWork work = new ContainerProcessorWork(element, context) {
		    protected void processChildComponents(final Component[] comps, final Element child, final IStyledElementContext<Component> context) {

		        if(comps != null) {
		                
		            // Null components are skipped, and the others are added in the order the child
		            // produced them.
		            for(Component comp : comps) {
		                if(comp != null) {                
		                    StyledTablePanel.updateDimensions(child, comp, context);
		                    
		                    container.add(comp);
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
		// Always true, even when the work was queued rather than run.
		return true;
		
    }
}
