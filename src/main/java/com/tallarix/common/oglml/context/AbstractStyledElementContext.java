package com.tallarix.common.oglml.context;

import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.ogscript.AbstractOGScriptCommandsFactory;
import com.tallarix.common.oglml.ogscript.AttributeChangeHandler;
import com.tallarix.common.util.IMustBeClosed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attributes layered over the parent context, objects by id, product roots, on-load and on-close
 * work and the clean-up list. A sub-context puts itself on its parent's clean-up list, so closing
 * a context closes everything below it.
 */
public abstract class AbstractStyledElementContext<T> implements IStyledElementContext<T> {
	private static final Logger log = LoggerFactory.getLogger(AbstractStyledElementContext.class);

	private final IStyledElementContext<T> parentContext;
	private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());
	private final Map<String, List<Object>> elementsById = new HashMap<String, List<Object>>();
	private final Map<String, IProductRootContext<T>> productRoots = Collections.synchronizedMap(new HashMap<String, IProductRootContext<T>>());
	private final List<IMustBeClosed> cleanUp = Collections.synchronizedList(new ArrayList<IMustBeClosed>());
	private final List<Runnable> onLoads = Collections.synchronizedList(new ArrayList<Runnable>());
	private final List<Runnable> onCloses = Collections.synchronizedList(new ArrayList<Runnable>());
	private volatile boolean closed = false;
	private boolean closing = false;

	public AbstractStyledElementContext(IStyledElementContext<T> parentContext) {
		this.parentContext = parentContext;
		if (parentContext != null) {
			parentContext.addElementToCleanUp(this);
		}
		initOGScript();
	}

	protected abstract AbstractOGScriptCommandsFactory<T> createOgScriptCommandsFactory();

	/** Gives this context its own ogscript commands object. */
	protected void initOGScript() {
		createOgScriptCommandsFactory().initOGScript(this);
	}

	/** Refreshes the display after a rebuild; always called on the UI thread. */
	protected abstract void refreshRebuiltComponentInEDT(Object reloadedObj, RebuildEvent rebuildEvent);

	@Override
	public IStyledElementContext<T> getParentContext() {
		return parentContext;
	}

	@Override
	public Object getAttribute(String name) {
		return getAttribute(FetchScope.FETCH_SCOPE_LOCAL_OR_PARENT, name);
	}

	@Override
	public Object getAttribute(FetchScope scope, String name) {
		if (scope != FetchScope.FETCH_SCOPE_PARENT_ONLY) {
			synchronized (attributes) {
				if (attributes.containsKey(name) || scope == FetchScope.FETCH_SCOPE_LOCAL_ONLY) {
					return attributes.get(name);
				}
			}
		}
		return parentContext == null ? null : parentContext.getAttribute(name);
	}

	/** A changed value is reported to this context's "attributechange" scripts. */
	@Override
	public void putAttribute(AttributeScope scope, String name, Object value) {
		if (scope == AttributeScope.SCOPE_WINDOW && parentContext != null) {
			parentContext.putAttribute(scope, name, value);
			return;
		}
		Object old = value == null ? attributes.remove(name) : attributes.put(name, value);
		if (!Objects.equals(old, value)) {
			AttributeChangeHandler.attributeChanged(this, name, old, value);
		}
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Closes what was built (see closeBuilt), then the clean-up list in the order it was filled. A
	 * failing entry is logged and the rest still close.
	 */
	@Override
	public void close() {
		synchronized (this) {
			if (closing) {
				return;
			}
			closing = true;
		}
		closeBuilt();
		closed = true;
		List<IMustBeClosed> toClose = new ArrayList<IMustBeClosed>(cleanUp);
		cleanUp.clear();
		for (IMustBeClosed c : toClose) {
			try {
				c.close();
			} catch (RuntimeException ex) {
				log.warn("Clean-up failed", ex);
			}
		}
	}

	/**
	 * Closes the sub-contexts, then runs the on-close work (the context still counts as open for
	 * it). The window's root panel calls this before it builds the document again.
	 */
	public void closeBuilt() {
		for (Object c : cleanUp.toArray()) {
			if (c instanceof IStyledElementContext) {
				((IStyledElementContext<?>) c).close();
			}
		}
		runAll(onCloses);
	}

	@Override
	public void addElementToCleanUp(IMustBeClosed obj) {
		synchronized (cleanUp) {
			// Closed sub-contexts have nothing left to clean, so the list does not grow with rebuilds.
			cleanUp.removeIf(c -> c instanceof IStyledElementContext && ((IStyledElementContext<?>) c).isClosed());
			cleanUp.add(obj);
		}
	}

	@Override
	public void putElementById(String id, Object obj) {
		synchronized (elementsById) {
			elementsById.computeIfAbsent(id, k -> new ArrayList<Object>()).add(obj);
		}
		if (parentContext != null) {
			parentContext.putElementById(id, obj);
		}
	}

	@Override
	public void removeElementById(String id, Object obj) {
		synchronized (elementsById) {
			List<Object> list = elementsById.get(id);
			if (list != null && list.remove(obj) && list.isEmpty()) {
				elementsById.remove(id);
			}
		}
		if (parentContext != null) {
			parentContext.removeElementById(id, obj);
		}
	}

	@Override
	public Collection<Object> getElementsById(String id) {
		synchronized (elementsById) {
			List<Object> list = elementsById.get(id);
			if (list != null) {
				return new ArrayList<Object>(list);
			}
		}
		return parentContext == null ? null : parentContext.getElementsById(id);
	}

	@Override
	public void registerProductRoot(String contextType, IProductRootContext<T> root) {
		productRoots.put(contextType, root);
	}

	@Override
	public IProductRootContext<T> getProductRoot(String contextType) {
		IProductRootContext<T> root = productRoots.get(contextType);
		return (root != null || parentContext == null) ? root : parentContext.getProductRoot(contextType);
	}

	@Override
	public void rebuildComplete(final Object component, final RebuildEvent evt) {
		if (!isClosed()) {
			runInUIThread(() -> refreshRebuiltComponentInEDT(component, evt), false);
		}
	}

	@Override
	public List<Runnable> getOnLoadCommands() {
		return onLoads;
	}

	@Override
	public List<Runnable> getOnCloseCommands() {
		return onCloses;
	}

	/** On-loads run once: each is taken off the list before it runs. */
	@Override
	public void runOnLoads(RebuildEvent evt) {
		if (isClosed()) {
			return;
		}
		runAll(onLoads);
		for (Object c : cleanUp.toArray()) {
			if (c instanceof IStyledElementContext) {
				((IStyledElementContext<?>) c).runOnLoads(evt);
			}
		}
	}

	private static void runAll(List<Runnable> list) {
		while (!list.isEmpty()) {
			try {
				list.remove(0).run();
			} catch (RuntimeException ex) {
				log.warn("Script failed", ex);
			}
		}
	}

	@Override
	public void runInUIThread(Runnable runnable) {
		runInUIThread(runnable, false);
	}
}
