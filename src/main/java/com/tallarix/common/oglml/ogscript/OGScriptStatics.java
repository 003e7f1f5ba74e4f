package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;
import com.tallarix.common.oglml.smartgpi.GPIService;
import com.tallarix.common.util.ISimpleContext;

import java.util.List;

/** Adds on-load and on-close work to a context and finds its GPI service. */
public class OGScriptStatics {

	private static final String GPI_SERVICE = "ogscript.gpiservice";

	/** The context's list of commands run once it has loaded. */
	public static List<Runnable> getOnLoadCommands(IStyledElementContext<?> context) {
		return context.getOnLoadCommands();
	}

	public static void addOnLoad(IStyledElementContext<?> context, Runnable command) {
		context.getOnLoadCommands().add(command);
	}

	/** Run the script once the context has loaded. */
	public static void addOnLoad(IStyledElementContext<?> context, String script) {
		addScript(context.getOnLoadCommands(), context, script, "onload");
	}

	/** Run the script when the context closes. */
	public static void addOnClose(IStyledElementContext<?> context, String script) {
		addScript(context.getOnCloseCommands(), context, script, "onclose");
	}

	private static void addScript(List<Runnable> commands, IStyledElementContext<?> context, String script, String name) {
		final ScriptRunnable runnable = RunOGScriptTask.createRunnable(context, null, script, null, name);
		if (runnable != null) {
			commands.add(() -> runnable.run());
		}
	}

	/** The context's own GPI service, made when create is true and there is none yet. */
	public static synchronized GPIService getLocalGPIService(IStyledElementContext<?> context, boolean create) {
		Object service = context.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, GPI_SERVICE);
		if (!(service instanceof GPIService) && create) {
			service = new GPIService();
			context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, GPI_SERVICE, service);
		}
		return service instanceof GPIService ? (GPIService) service : null;
	}
}
