package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Script objects whose functions Java code calls (paging and wizard models). */
public class ScriptableHelper {
	private static Logger cat = LoggerFactory.getLogger(ScriptableHelper.class);

	/**
	 * Run the script in an object of its own, inside the context's scope: the functions and
	 * variables it declares become that object's members, and they see what Java code later puts
	 * into it (such as model). A script that declares nothing gives its value when that is an
	 * object (an object literal, or the name of an object), else null.
	 */
	public static ScriptableObject createScriptableObject(String script, IStyledElementContext<?> context) {
		Context cx = Context.enter();
		try {
			ScriptableObject model = (ScriptableObject) cx.newObject(ScriptRunnable.getScope(context));
			Object result = cx.evaluateString(model, script, "model", 1, null);
			if (model.getIds().length > 0) {
				return model;
			}
			return result instanceof NativeObject ? (NativeObject) result : null;
		} catch (RhinoException ex) {
			cat.error("Error running model script: " + ex.getMessage());
			return null;
		} finally {
			Context.exit();
		}
	}
}
