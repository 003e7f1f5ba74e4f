package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.IReloadAndChangeContentContainer;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.util.ISimpleContext;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The object scripts see as ogscript. Each context has one; its scope keeps the functions and
 * variables the context's scripts define and inherits those of the parent context.
 */
public abstract class AbstractOGScriptCommands<T> {

	private final IStyledElementContext<T> context;
	private final Class<T> componentClass;
	private Scriptable scope;
	private ExecutorThread executor;

	public AbstractOGScriptCommands(IStyledElementContext<T> context, Class<T> componentClass) {
		this.context = context;
		this.componentClass = componentClass;
	}

	public IStyledElementContext<T> getContext() {
		return context;
	}

	/** The scope this context's scripts run in, made on first use. */
	public synchronized Scriptable getScope() {
		if (scope == null) {
			Object parent = context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_PARENT_ONLY, "ogscript");
			Scriptable proto = parent instanceof AbstractOGScriptCommands
					? ((AbstractOGScriptCommands<?>) parent).getScope() : ScriptRunnable.getGlobalScope();
			Context cx = Context.enter();
			try {
				scope = cx.newObject(proto);
				scope.setPrototype(proto);
				scope.setParentScope(null);
				ScriptableObject.putProperty(scope, "ogscript", Context.javaToJS(this, scope));
			} finally {
				Context.exit();
			}
		}
		return scope;
	}

	/** Everything registered under the id, or null when nothing is. */
	public Object[] getAllById(String id) {
		Collection<Object> objs = context.getElementsById(id);
		return objs == null ? null : objs.toArray();
	}

	/** The components of this binding's type registered under the id, or null when nothing is. */
	@SuppressWarnings("unchecked")
	public T[] getComponentsById(String id) {
		Collection<Object> objs = context.getElementsById(id);
		if (objs == null) {
			return null;
		}
		List<T> comps = new ArrayList<T>();
		for (Object obj : objs) {
			if (componentClass.isInstance(obj)) {
				comps.add((T) obj);
			}
		}
		return comps.toArray((T[]) Array.newInstance(componentClass, comps.size()));
	}

	/** Run the callback (a script function) later, on this context's executor thread. */
	public synchronized void asyncExec(Object callback) {
		if (executor == null) {
			executor = createExecutorThread("OGScript executor", context);
			executor.start();
			context.addElementToCleanUp(executor);
		}
		executor.addCallback(callback);
	}

	/** Make the thread asyncExec callbacks run on. */
	protected abstract ExecutorThread createExecutorThread(String name, IStyledElementContext<T> context);

	/** Run a callback now: a script function is called, a Runnable run. */
	protected void executeCallback(Object callback) throws StackOverflowError {
		if (callback instanceof Runnable) {
			((Runnable) callback).run();
		} else {
			new ScriptRunnable(context, null, callback, null, "callback").run();
		}
	}

	/** Upload a file through the handler, with no parent component. */
	protected void doFileUpload(IUploadHandler uploadHandler, File file) {
		uploadHandler.doFileUpload(file, null);
	}

	/** The object as an IReloadAndChangeContentContainer, or null. */
	protected IReloadAndChangeContentContainer asReloadAndChangeContentContainer(Object object) {
		return object instanceof IReloadAndChangeContentContainer ? (IReloadAndChangeContentContainer) object : null;
	}
}
