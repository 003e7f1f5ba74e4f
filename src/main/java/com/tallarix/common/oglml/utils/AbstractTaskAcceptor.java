package com.tallarix.common.oglml.utils;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.w3c.dom.Element;

/**
 * Accepts the task elements of a built element: each is wired up by {@link #processNewTask}.
 */
public abstract class AbstractTaskAcceptor {

	/**
	 * @param context the context the element was built in
	 * @param element the built element
	 * @param taskTagName the tag name of the accepted task elements
	 */
	public AbstractTaskAcceptor(IStyledElementContext<?> context, Element element, String taskTagName) {
	}

	/** Wire up a task element of the accepted tag. */
	public abstract void processNewTask(Element taskElement);
}
