package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.context.IStyledElementContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the child elements of a container one by one through the context's element factory.
 * When the build has to yield ({@link #buildCanContinue} is false) the work puts itself at the
 * front of the queue and carries on from the next child when run again.
 */
public abstract class AbstractContainerProcessorWork<T> extends OGLMLContainerWorkQueue.OGLMLWork {
	protected final Element element;
	protected final IStyledElementContext<T> context;
	private int index = 0;

	public AbstractContainerProcessorWork(Element element, IStyledElementContext<T> context) {
		this.element = element;
		this.context = context;
	}

	public static boolean buildCanContinue(IStyledElementContext<?> context) {
		return OGLMLContainerWorkQueue.buildCanContinue(context);
	}

	public static boolean isBlockingBuild(IStyledElementContext<?> context) {
		return OGLMLContainerWorkQueue.isBlockingBuild(context);
	}

	@Override
	public void run() {
		if (context.isClosed()) {
			return;
		}
		NodeList nl = element.getChildNodes();
		while (index < nl.getLength() && continueProcessingTags()) {
			Node node = nl.item(index++);
			if (node instanceof Element) {
				processChildElement((Element) node, context);
				if (index < nl.getLength() && !buildCanContinue(context)) {
					OGLMLContainerWorkQueue.invokeFirst(context, this);
					return;
				}
			}
		}
		tagProcessingComplete();
	}

	/** Builds one child; a failure becomes the components of createExceptionComponent. */
	protected void processChildElement(Element child, IStyledElementContext<T> context) {
		T[] comps;
		try {
			comps = context.getOglmlElementFactory().getStyledElement(child, context);
		} catch (Exception ex) {
			comps = createExceptionComponent(child, context, ex);
		}
		processChildComponents(comps, child, context);
	}

	/** Receives the components built for one child (null or empty when it shows nothing). */
	protected void processChildComponents(T[] comps, Element child, IStyledElementContext<T> context) {
	}

	protected abstract T[] createExceptionComponent(Element child, IStyledElementContext<T> context, Exception ex);

	/** False stops the processing of further children. */
	protected boolean continueProcessingTags() {
		return true;
	}

	/** Called once every child has been processed. */
	protected void tagProcessingComplete() {
	}
}
