/*
 * Builds a JSplitPane from a "split" element: it reads continuous layout and orientation, places
 * up to two child components as the first and second side, and sets the divider from their
 * "weight" attributes once child processing ends. The child work either runs at once or is queued
 * first on the context's work queue, depending on ContainerProcessorWork.buildCanContinue.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.oglml.widgets.StyledTablePanel;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;

import org.w3c.dom.Element;

public class StyledSplitFactory extends AbstractReloadableContainerFactory<JSplitPane> {

	public final static String TAG_NAME = "split";

	@Override
	public boolean populateContainer(final JSplitPane splitPane, Element element,
			final IStyledElementContext<Component> context) throws OGLMLException {

		boolean continuousLayout = false;
		String contLayoutAttr = StringFixerRegistry.getSingleton().fixID(element
				.getAttribute("continuousLayout"), context);
		// Continuous layout is on when the attribute is null, empty or "true"; any other value,
		// such as "false", turns it off.
		if ((contLayoutAttr == null) || "".equals(contLayoutAttr)
				|| "true".equals(contLayoutAttr)) {
			continuousLayout = true;
		}

		splitPane.setContinuousLayout(continuousLayout);
		// Emptying both sides first means a reload starts from a bare pane, so the first child
		// lands in the left slot again.
		splitPane.setLeftComponent(null);
		splitPane.setRightComponent(null);

		boolean verticalSplit = "vertical".equals(
				StringFixerRegistry.getSingleton().fixID(element.getAttribute("orientation"), 
						context));
		
		// Only "vertical" changes the orientation; any other value leaves it as it is, which is
		// horizontal for a pane from createContainer.
		if(verticalSplit){
			splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		}
		
		ContainerProcessorWork work = new ContainerProcessorWork(element, context) {
			// elementCount is the number of slots filled so far (0 to 2) and also the index into
			// weightX; a weightX entry stays 0 when its child gives no weight.
			private int elementCount =0;
			
			private double[] weightX = new double[2];
			
			@Override
			protected boolean continueProcessingTags() {
				// Once both slots are filled, the remaining child tags are not read.
				if(elementCount < 2){
					return true;
				}
				return false;
			}
			
			@Override
			protected void processChildComponents(Component[] comps, Element child, 
				IStyledElementContext<Component> context) {
					if(comps != null){
						for (Component comp : comps) {
							// A child giving more components than the slots left has the rest
							// dropped.
							if (elementCount == 2) {
								break;
							}
							if (comp != null) {
								// A zero minimum size lets the divider move fully across this
								// component.
								comp.setMinimumSize(new Dimension(0,0));
								StyledTablePanel.updateDimensions(child, comp, context);
							}
							StyledTablePanel.updateDimensions(child, comp, context);
							
							if (elementCount == 0) {
								splitPane.setLeftComponent(comp);
							} else {
								splitPane.setRightComponent(comp);
							}

							String weightXStr = StringFixerRegistry.getSingleton().fixID(child
									.getAttribute("weight"),
									context);
							
							//XXX: what if the children dont match this way?
							if (weightXStr != null && weightXStr.trim().length() > 0) {
								// A weight that is not a number makes Double.parseDouble throw
								// NumberFormatException.
								weightX[elementCount] = Double.parseDouble(weightXStr);
							}
							
							// Null components also take a slot, so a null first component still
							// pushes the next one to the right side.
							elementCount++;
						}
							
					}
			}

			protected void tagProcessingComplete() {
				//THIS ALL NEEDS TO BE REWORKED TO TAKE THE VALUES FROM THE UI DEFAULTS!!!!!
				if(elementCount == 1) {
					// With one child the divider goes to the far end, which gives the whole pane
					// to the left or top component.
					splitPane.setDividerLocation(1.0);
				} else {
					if(weightX[0] > 0.0 && weightX[1] > 0.0) {
						// With both weights set, their share sets the divider and the resize
						// weight: weights 1 and 3 give 1 / 4 = 0.25.
						splitPane.setDividerLocation(weightX[0] / (weightX[0] + weightX[1]));
						splitPane.setResizeWeight(weightX[0] / (weightX[0] + weightX[1]));
					} else if(weightX[0] <= 1.0 && weightX[0] > 0.0){
						splitPane.setDividerLocation(weightX[0]);
						splitPane.setResizeWeight(weightX[0]);
					} else if(weightX[1] <= 1.0 && weightX[1] > 0.0){
						// With only the second weight, the first side gets the rest: a second
						// weight of 0.3 puts the divider at 0.7.
						splitPane.setDividerLocation(1.0 - weightX[1]);
						splitPane.setResizeWeight(1.0 - weightX[1]);
					}
					splitPane.setOneTouchExpandable(true);
				}
			}

		};
	

		
		// When the build cannot continue now, the work is queued first on the context's queue;
		// otherwise it runs right here.
		if (!ContainerProcessorWork.buildCanContinue(context)) {
			OGLMLContainerWorkQueue.invokeFirst(context, work);
		} else {
			work.run();
		}

		return true;
	}

	@Override
	protected JSplitPane createContainer() {
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
		splitPane.setOpaque(false);
		splitPane.setBorder(BorderFactory.createEmptyBorder());
		return splitPane;
	}


}
