package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;

import org.mozilla.javascript.ScriptableObject;

/** Script objects whose functions Java code calls (paging and wizard models). */
public class ScriptableHelper {

	/**
	 * Evaluate the script in the context's scope (an object literal, or the name of an object a
	 * script defined) and return the object it gives, or null when it gives none.
	 */
	public static ScriptableObject createScriptableObject(String script, IStyledElementContext<?> context) {
		ScriptRunnable runnable = RunOGScriptTask.createRunnable(context, null, script, null, "model");
		Object result = runnable == null ? null : runnable.run();
		return result instanceof ScriptableObject ? (ScriptableObject) result : null;
	}
}
