package com.tallarix.common.oglml.ogscript.task;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IScriptFixer;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;

import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Makes the runnables that run OGScript handlers and tasks. */
public class RunOGScriptTask {
	private static Logger cat = LoggerFactory.getLogger(RunOGScriptTask.class);

	/**
	 * @param script script text or a Rhino Function
	 * @param fixer applied to the text on each run, or null
	 * @param name the script's name in error messages
	 * @return the runnable, or null when there is no script or the text does not compile
	 */
	public static ScriptRunnable createRunnable(IStyledElementContext context, Object component, Object script,
			IScriptFixer fixer, String name) {
		if (!(script instanceof Function) && (!(script instanceof String) || ((String) script).trim().isEmpty())) {
			return null;
		}
		try {
			return new ScriptRunnable(context, component, script, fixer, name);
		} catch (EvaluatorException ex) {
			cat.error("Script " + name + " does not compile: " + ex.getMessage());
			return null;
		}
	}
}
