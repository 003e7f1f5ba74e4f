package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;
import com.tallarix.common.util.ParserWithInput;

import java.lang.reflect.Array;

import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSException;

/**
 * Base of the api tag: runs the element's script in the context's scope and, with a
 * contentfunction, builds the OGLML that function returns.
 */
public abstract class BasicAPIElementFactory<T> implements IStyledElementFactory<T> {
	private static Logger cat = LoggerFactory.getLogger(BasicAPIElementFactory.class);

	private final Class<T> componentClass;

	public BasicAPIElementFactory(Class<T> componentClass) {
		this.componentClass = componentClass;
	}

	/** The script to run: the element's text. */
	protected String fetchScriptContent(Element element, IStyledElementContext<?> context) {
		return element.getTextContent();
	}

	/**
	 * Runs the script; then, when the element names a contentfunction, calls that function and
	 * returns the OGLML it gives (an Element or XML text) as an element, else null.
	 */
	protected Element executeScript(Element element, IStyledElementContext<T> context) {
		ScriptRunnable runnable = RunOGScriptTask.createRunnable(context, null, fetchScriptContent(element, context),
				null, "api");
		if (runnable != null) {
			runnable.run();
		}
		if (!element.hasAttribute("contentfunction")) {
			return null;
		}
		String name = element.getAttribute("contentfunction");
		ScriptRunnable function = RunOGScriptTask.createRunnable(context, null,
				ScriptableObject.getProperty(ScriptRunnable.getScope(context), name), null, name);
		Object result = function == null ? null : function.run();
		if (result instanceof Element) {
			return (Element) result;
		}
		if (result == null) {
			return null;
		}
		try {
			ParserWithInput parser = ParserWithInput.getParserWithInput();
			return parser.getParser().parse(parser.createInput(result.toString())).getDocumentElement();
		} catch (LSException ex) {
			cat.error("Content of " + name + " is not OGLML: " + ex.getMessage());
			return null;
		}
	}

	/** Build the OGLML the script gave with the context's factory; none gives an empty array. */
	@SuppressWarnings("unchecked")
	protected T[] createElementsFromScriptResult(Element element, Element result, IStyledElementContext<T> context)
			throws OGLMLException {
		T[] comps = result == null ? null : context.getOglmlElementFactory().getStyledElement(result, context);
		return comps != null ? comps : (T[]) Array.newInstance(componentClass, 0);
	}
}
