package com.tallarix.common.oglml.swing.context;

import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.util.ISimpleContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

/**
 * <p>A Placeholder Context provides the simplest level of IStyledElement context facility, capable of managing a
 * styled half-way point in parsing.</p>
 * <p>Certain data source products may be optional or in some instances may be provided later. Rather than supply a
 * context reference to data source contexts and implement all of the handle processing here, the lookup responsibility
 * is provided to a higher level. Such context must use IStyledElementFactory to create a context proxy to an auto
 * reloadable component which is aware of the sub context occurrence. The context proxy in turn can receive the
 * requested products.</p>
 * <p>This placeholder context provides a high level facility for a sub-context to locate its product context by deferring
 * to a specific higher level context and searching no further. Such context is specified by specifying and
 * attribute.This context requires that the primary identifier of the context be known.</p>
 *
 */
public class PlaceholderContext extends AbstractSwingStyledElementContext implements IProductRootContext<Component> {
	
	/**
	 * Defines an action to be executed upon a double click of the mouse on the placholder component
	 */
	public static interface RestoreDataSourceAction {
		/**
		 * Receives the context that was handed to the placeholder factory, not necessarily this
		 * placeholder.
		 */
		public void attemptRestore(ISimpleContext context);
	}
	
	//create a local factory method that basically represents a context proxy.
	
	private IStyledElementFactory<Component> placeholderFactory;
	
	private String primaryID;
	private Element element;
	private JComponent placeholderPanel;
	
	private RestoreDataSourceAction dataSourceAction;
	
	public PlaceholderContext(IStyledElementContext<Component> parentContext,
			final String primaryIdentifier, Element definingElement, RestoreDataSourceAction dataSourceAction) {
		super(parentContext);
		
		this.dataSourceAction = dataSourceAction;
		
		element = definingElement;
		primaryID = primaryIdentifier;
		
		putAttribute(AttributeScope.SCOPE_LOCAL, "com.tallarix.common.oglml.context.XMLElement", definingElement);
		
		placeholderFactory = new IStyledElementFactory<Component>() {
			
			@Override
			public Component[] getStyledElement(Element element,
					final IStyledElementContext<Component> context) throws OGLMLException {
				// Each call builds a new label and overwrites placeholderPanel, so it holds only the
				// most recently created panel.
				JComponent ret = createPlaceholderPanel(PlaceholderContext.this, primaryIdentifier);
				
				//double click on the placeholder attempts to restore the data source
				if (ret != null && dataSourceAction != null) {
				
					ret.addMouseListener(new MouseAdapter() {
						@Override
						public void mousePressed(MouseEvent e) {
							// The click count reaches 2 on the second press of a double click, so
							// the restore fires at that moment.
							if (e.getClickCount() == 2) {
								dataSourceAction.attemptRestore(context);
							}
						}
					});
				}
				
				return new Component[] {ret};
			}
		};
		
		//register with product lookups with parent context
		if (parentContext != null) {
			// Registration is skipped when there is no parent context or no defining element.
			String contextType = getContextType();
			if (contextType != null) {
				parentContext.registerProductRoot(contextType, this);
			}
		}

	}
	
	/**
	 * A null argument asks the parent to rebuild this placeholder. It then still reaches the last
	 * branch below, so rebuild(null, ...) runs unless that parent rebuild closed this context.
	 */
	public void doRebuild(final Object rebuildComponent) {
		
		if (rebuildComponent == null) {
			IStyledElementContext<Component> ctx = getParentContext();
			if (ctx != null) {
				ctx.rebuild(this, new RebuildEvent(this));
			}
		}
		
		if (!isClosed()) {
			if (rebuildComponent instanceof Component) {
				final Component rebuildComp = (Component)rebuildComponent;
				
				Window owner = SwingUtilities.getWindowAncestor(rebuildComp);
				// The hierarchy listener removes itself once a window ancestor is found, so the
				// deferred rebuild runs once.
				if (owner == null) {
					//defer the rebuild until the component is placed in a window
					rebuildComp.addHierarchyListener(new HierarchyListener() {

						@Override
						public void hierarchyChanged(HierarchyEvent e) {
							//search for this component's owner
							Window owner = SwingUtilities.getWindowAncestor(rebuildComp);
							if (owner != null) {
								rebuildComp.removeHierarchyListener(this);
								rebuild(rebuildComp, new RebuildEvent(rebuildComp));
							}
						}
					});
				}
				else {
					rebuild(rebuildComp, new RebuildEvent(rebuildComp));
				}
			}
			else {
				rebuild(rebuildComponent, new RebuildEvent(rebuildComponent));
			}
		}
	}
		
	@Override
	public void close() {
		super.close();
		
		// With the element cleared, getContextType and getRootObjectType return null from now on.
		element = null;
	}

	@Override
	public GenericControlFormatter<Component> getControlFormatter() {
		// This and the other delegating methods require a non-null parent context, even though the
		// constructor accepts null.
		return getParentContext().getControlFormatter();
	}
	
	@Override
	public IStyledElementFactory<Component> getOglmlElementFactory() {
		return placeholderFactory;
	}

	@Override
	public IRevealListener getRootRevealListener() {
		return getParentContext().getRootRevealListener();
	}

	@Override
	public IReloadableContainer getRootContainer() {
		return getParentContext().getRootContainer();
	}

	@Override
	public IStyledElementContext<Component> createSubContext(Element element) {
		// A placeholder never creates sub contexts.
		return null;
	}

	public String getPrimaryIdentifier() {
		return primaryID;
	}

	public String getContextType() {
		if (element == null) {
			return null;
		}
		else {
			return element.getAttribute("contexttype");
		}
	}

	public String getRootObjectType() {
		if (element == null) {
			return null;
		}
		else {
			// hasAttribute separates an absent objecttype, which returns null, from one that is
			// present.
			if (element.hasAttribute("objecttype")) {
				return element.getAttribute("objecttype");
			}
			else {
				return null;
			}
		}
	}
	
	public JComponent createPlaceholderPanel(IStyledElementContext<Component> ctx, final String primaryIdentifier) {
		
		JLabel label = new JLabel("<html><center><strong>Waiting to locate:</strong><br/>"+primaryIdentifier+"</center></html>");
		
		label.setOpaque(true);
		label.setBackground(Color.BLACK);
		label.setForeground(Color.WHITE);
		
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setVerticalAlignment(JLabel.TOP);
		
		placeholderPanel = label;
		return placeholderPanel;
	}

	public void headlessWait() {
	}

	@Override
	public boolean isUIThread() {
		return getParentContext().isUIThread();
	}

	@Override
	public void runInUIThread(Runnable runnable, boolean later) {
		getParentContext().runInUIThread(runnable, later);
	}
}
