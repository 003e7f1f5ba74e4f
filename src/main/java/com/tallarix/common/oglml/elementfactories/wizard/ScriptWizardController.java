package com.tallarix.common.oglml.elementfactories.wizard;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.Component;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptableObject;

/**
 * A wizard controller whose model script decides the moves: the script object's
 * requestPageChange(page) may refuse a page change (Next, Back or a tab) and its verifyData() may
 * refuse Finish, each by returning false. A missing function allows the move. The script sees this
 * controller as "model", e.g. to call fireWizardEvent.
 */
public class ScriptWizardController extends OGLMLWizardController {

	private ScriptableObject scriptable;

	public ScriptWizardController(IStyledElementContext<Component> context, ScriptableObject scriptable) {
		this.scriptable = scriptable;
		// A script that gives no object leaves a controller that allows every move.
		if (scriptable != null) {
			scriptable.put("model", scriptable, this);
		}
	}

	@Override
	public boolean requestPageChange(int page) {
		return callFunction("requestPageChange", page) && super.requestPageChange(page);
	}

	@Override
	protected boolean verifyData() {
		return callFunction("verifyData");
	}

	/**
	 * Calls a script function with the script object as this. Only a false result refuses; a
	 * missing function or any other result allows.
	 */
	protected boolean callFunction(String functionName, Object... args) {
		// A Rhino context is entered only when none is active on this thread, and only that one is exited.
		boolean exitContext = false;
		Context ctx = Context.getCurrentContext();
		if (ctx == null) {
			ctx = Context.enter();
			ctx.getWrapFactory().setJavaPrimitiveWrap(false);
			exitContext = true;
		}
		try {
			// Functions the object inherits through its prototype count too.
			Object func = (scriptable != null) ? ScriptableObject.getProperty(scriptable, functionName) : null;
			if (!(func instanceof Function)) {
				return true;
			}
			Object result = ((Function) func).call(ctx, scriptable, scriptable, args);
			if (result instanceof NativeJavaObject) {
				result = ((NativeJavaObject) result).unwrap();
			}
			return !Boolean.FALSE.equals(result);
		} finally {
			if (exitContext) {
				Context.exit();
			}
		}
	}
}
