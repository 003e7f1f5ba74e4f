package com.tallarix.common.oglml.context;

import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;

import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The scope every element is built in: attributes, objects registered by id, the factories and
 * formatter used for building, and the clean-up run when the scope closes.
 */
public interface IStyledElementContext<T> extends ISimpleContext, IMustBeClosed {
	public IStyledElementContext<T> getParentContext();

	public IStyledElementFactory<T> getOglmlElementFactory();

	public GenericControlFormatter<T> getControlFormatter();

	public IRevealListener getRootRevealListener();

	public IReloadableContainer getRootContainer();

	/** A new context below this one, or null when this context makes none. */
	public IStyledElementContext<T> createSubContext(Element element);

	public boolean isClosed();

	/** Closed, in order, when this context closes. */
	public void addElementToCleanUp(IMustBeClosed obj);

	/** Registers obj under id here and in every parent context. */
	public void putElementById(String id, Object obj);

	/** Removes just this object from the id, here and in every parent context. */
	public void removeElementById(String id, Object obj);

	/** The objects registered under id in this context or, when none, in the nearest parent that has some; null when none. */
	public Collection<Object> getElementsById(String id);

	public void registerProductRoot(String contextType, IProductRootContext<T> root);

	/** The product root registered for the type here or in a parent, or null. */
	public IProductRootContext<T> getProductRoot(String contextType);

	/** Rebuilds the container that holds component (walking up until one accepts). */
	public void rebuild(Object component, RebuildEvent evt);

	/** Signals that component was rebuilt: runs pending on-loads and refreshes the display. */
	public void rebuildComplete(Object component, RebuildEvent evt);

	/** Pending on-load work of this context, run (and emptied) by runOnLoads. */
	public List<Runnable> getOnLoadCommands();

	/** Work run when this context closes. */
	public List<Runnable> getOnCloseCommands();

	/** Runs the pending on-loads of this context and of its open sub-contexts. */
	public void runOnLoads(RebuildEvent evt);

	public boolean isUIThread();

	public void runInUIThread(Runnable runnable);

	public void runInUIThread(Runnable runnable, boolean later);
}
