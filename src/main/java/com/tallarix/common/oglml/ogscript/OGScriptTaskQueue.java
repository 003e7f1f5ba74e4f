package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/** The OGScript of one or more task elements, run together with the triggering event. */
public class OGScriptTaskQueue<T> {

	private final List<ScriptRunnable> tasks;

	public OGScriptTaskQueue(List<ScriptRunnable> tasks) {
		this.tasks = tasks;
	}

	/**
	 * A queue for the task element, which is also recorded on the component. With a null task the
	 * queue runs every task recorded on the component, including those recorded later. Returns null
	 * when the task has no script.
	 */
	@SuppressWarnings("unchecked")
	public static <T> OGScriptTaskQueue<T> createQueueAndAddTask(Object component, IStyledElementContext<T> context,
			Element task) {
		List<ScriptRunnable> all = null;
		if (component instanceof JComponent) {
			all = (List<ScriptRunnable>) ((JComponent) component).getClientProperty("ogscript.tasks");
			if (all == null) {
				all = new ArrayList<ScriptRunnable>();
				((JComponent) component).putClientProperty("ogscript.tasks", all);
			}
		}
		if (task == null) {
			return all == null ? null : new OGScriptTaskQueue<T>(all);
		}
		OGScriptTaskQueue<T> queue = new OGScriptTaskQueue<T>(new ArrayList<ScriptRunnable>());
		ScriptRunnable runnable = queue.addTask(context, component, task);
		if (runnable == null) {
			return null;
		}
		if (all != null) {
			all.add(runnable);
		}
		return queue;
	}

	/** Add the task element's script; returns its runnable, or null when it has none. */
	public ScriptRunnable addTask(IStyledElementContext<T> context, Object component, Element task) {
		ScriptRunnable runnable = RunOGScriptTask.createRunnable(context, component, task.getTextContent(), null,
				task.hasAttribute("name") ? task.getAttribute("name") : "task");
		if (runnable != null) {
			tasks.add(runnable);
		}
		return runnable;
	}

	/** Run every task with the event, unless the context is closed. */
	public void executeTasks(IStyledElementContext<T> context, Object event) {
		if (context.isClosed()) {
			return;
		}
		for (ScriptRunnable task : tasks) {
			task.event = event;
			task.run();
		}
	}
}
