package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.w3c.dom.Element;

/**
 * Accepts task elements added to a built element later on: each becomes a child of the element
 * and is wired up by {@link #processNewTask}.
 */
public abstract class AbstractTaskAcceptor {

	private final Element element;
	private final String taskTagName;

	/** @param context the context the element was built in (the subclass wires tasks with it) */
	public AbstractTaskAcceptor(IStyledElementContext<?> context, Element element, String taskTagName) {
		this.element = element;
		this.taskTagName = taskTagName;
	}

	/** Add a task element; elements with another tag name are ignored. */
	public void addTask(Element task) {
		if (taskTagName.equals(task.getTagName())) {
			Element own = (Element) element.getOwnerDocument().importNode(task, true);
			element.appendChild(own);
			processNewTask(own);
		}
	}

	/** Wire up a task element of the accepted tag. */
	public abstract void processNewTask(Element taskElement);
}
