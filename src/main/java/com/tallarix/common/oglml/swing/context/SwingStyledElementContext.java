/*
 * Swing context for OGLML: every context, root or sub, uses the shared default element factory and
 * its own control formatter chained to its parent's. Reveal requests show or hide components by id
 * through one shared listener, and getRootContainer returns whatever IReloadableContainer is
 * stored under "rootContainer".
 */
package com.tallarix.common.oglml.swing.context;

import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.elementfactories.swing.DefaultElementFactory;
import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.oglml.format.swing.ControlFormatter;

import java.awt.Component;
import java.awt.Container;
import java.util.Collection;

import javax.swing.JTabbedPane;

import org.w3c.dom.Element;

/**
 * The context of a window and of every scope inside it. The window's root container (the
 * content panel) is kept as the window attribute "rootContainer".
 */
public class SwingStyledElementContext extends AbstractSwingStyledElementContext {
	/** Reveals (state 0) or hides (state 1) the components registered under the id. */
	private static final IRevealListener REVEALER = new IRevealListener() {
		@Override
		public void revealStateChange(IStyledElementContext<Component> executionContext, String id, int state, boolean passFocus) {
			// An id with nothing registered is ignored.
			Collection<Object> objs = executionContext.getElementsById(id);
			if (objs == null) {
				return;
			}
			for (Object obj : objs) {
				if (obj instanceof Component) {
					Component comp = (Component) obj;
					// Any state other than 0 hides, not only 1.
					comp.setVisible(state == 0);
					// A revealed component is brought to the front of every tabbed pane above it.
					for (Component c = comp; state == 0 && c.getParent() != null; c = c.getParent()) {
						// For nested panes each level selects the child on the path: a field in
						// pane B, itself on a tab of pane A, makes B select the field's ancestor
						// tab and A select the tab holding B.
						if (c.getParent() instanceof JTabbedPane) {
							((JTabbedPane) c.getParent()).setSelectedComponent(c);
						}
					}
					// Focus moves only on reveal; hiding never requests it.
					if (state == 0 && passFocus) {
						comp.requestFocusInWindow();
					}
					// Visibility changes alter layout, so the parent is laid out and painted
					// again.
					Container parent = comp.getParent();
					if (parent != null) {
						parent.revalidate();
						parent.repaint();
					}
				}
			}
		}
	};

	private final ControlFormatter formatter;

	public SwingStyledElementContext(IStyledElementContext<Component> parentContext) {
		super(parentContext);
		// A root context gets a formatter with no parent; a sub-context's formatter is made over
		// its parent's.
		formatter = ControlFormatter.createForContext(parentContext == null ? null : parentContext.getControlFormatter(), this);
	}

	@Override
	public IStyledElementFactory<Component> getOglmlElementFactory() {
		return DefaultElementFactory.getDefault();
	}

	@Override
	public GenericControlFormatter<Component> getControlFormatter() {
		return formatter;
	}

	@Override
	public IRevealListener getRootRevealListener() {
		return REVEALER;
	}

	@Override
	public IReloadableContainer getRootContainer() {
		Object root = getAttribute("rootContainer");
		return root instanceof IReloadableContainer ? (IReloadableContainer) root : null;
	}

	@Override
	public IStyledElementContext<Component> createSubContext(Element element) {
		// Each sub-context has this one as parent, so its formatter chains to this one's.
		return new SwingStyledElementContext(this);
	}
}
