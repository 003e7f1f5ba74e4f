package com.tallarix.common.oglml.ogscript.scripts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.AbstractOGScriptCommands;
import com.tallarix.common.oglml.ogscript.IScriptFixer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One OGScript (script text or a Rhino function) bound to a context and component. The fields are
 * set by the caller before each run; the script sees them as event and this, and the context's
 * commands as ogscript.
 */
public class ScriptRunnable {
	private static Logger cat = LoggerFactory.getLogger(ScriptRunnable.class);

	/** The standard objects every context scope inherits from. */
	private static ScriptableObject globalScope;

	public Object event;
	public Object component;
	/** The script's this; when null the component is used. */
	public Object thisObj;
	public IStyledElementContext oglmlContext;

	private final Object script;
	private final IScriptFixer fixer;
	private final String name;
	private Script compiled;

	/**
	 * @param script the script text or a Rhino Function
	 * @param fixer applied to the text before each run, or null (the text is then compiled once)
	 * @throws org.mozilla.javascript.EvaluatorException when the text does not compile
	 */
	public ScriptRunnable(IStyledElementContext context, Object component, Object script, IScriptFixer fixer, String name) {
		this.oglmlContext = context;
		this.component = component;
		this.script = script;
		this.fixer = fixer;
		this.name = name != null ? name : "ogscript";
		if (fixer == null && script instanceof String) {
			Context cx = Context.enter();
			try {
				compiled = cx.compileString((String) script, this.name, 1, null);
			} finally {
				Context.exit();
			}
		}
	}

	/** The shared top scope with the standard JavaScript objects. */
	public static synchronized Scriptable getGlobalScope() {
		if (globalScope == null) {
			Context cx = Context.enter();
			try {
				globalScope = cx.initStandardObjects();
			} finally {
				Context.exit();
			}
		}
		return globalScope;
	}

	/** The scope of the context's ogscript commands, or the global scope when it has none. */
	public static Scriptable getScope(IStyledElementContext<?> context) {
		Object commands = context != null ? context.getAttribute("ogscript") : null;
		if (commands instanceof AbstractOGScriptCommands) {
			return ((AbstractOGScriptCommands<?>) commands).getScope();
		}
		return getGlobalScope();
	}

	/**
	 * Runs the script on the calling thread. Returns the script's value: Java objects unwrapped,
	 * JS strings as String, undefined as null and JS objects unconverted. Errors are logged and give
	 * null.
	 */
	public Object run() {
		Context cx = Context.enter();
		try {
			cx.getWrapFactory().setJavaPrimitiveWrap(false);
			Scriptable scope = getScope(oglmlContext);
			Object self = thisObj != null ? thisObj : component;
			Scriptable jsThis = self != null ? Context.toObject(self, scope) : scope;
			Object jsEvent = Context.javaToJS(event, scope);
			ScriptableObject.putProperty(scope, "event", jsEvent);
			Object result;
			if (script instanceof Function) {
				result = ((Function) script).call(cx, scope, jsThis, new Object[] { jsEvent });
			} else {
				Script s = fixer != null ? cx.compileString(fixer.fixScript((String) script), name, 1, null) : compiled;
				// A compiled top-level script is also a Function, which lets this be set.
				result = s instanceof Function ? ((Function) s).call(cx, scope, jsThis, new Object[0]) : s.exec(cx, scope);
			}
			return toJava(result);
		} catch (RhinoException ex) {
			cat.error("Error running script " + name + ": " + ex.getMessage());
			return null;
		} catch (RuntimeException ex) {
			cat.error("Error running script " + name, ex);
			return null;
		} finally {
			Context.exit();
		}
	}

	/** Convert a script value for Java callers; JS objects and functions are kept as they are. */
	public static Object toJava(Object value) {
		if (value instanceof Wrapper) {
			return ((Wrapper) value).unwrap();
		}
		if (value instanceof Undefined) {
			return null;
		}
		if (value instanceof CharSequence) {
			return value.toString();
		}
		return value;
	}
}
