package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.AbstractContainerProcessorWork;

import java.awt.Component;

import org.w3c.dom.Element;

/**
 * This class is designed to handle the 'background' processing needed when a child element of the
 * container is affected. This 'background' processing is an AbstractContainerProcessorWork that has
 * been base lined.
 * 
 *
 */
public abstract class ContainerProcessorWork extends
    AbstractContainerProcessorWork<Component> {

    
    public ContainerProcessorWork(final Element pElement,
            final IStyledElementContext<Component> pContext) {
        super(pElement, pContext);
    }

    /**
     * When building a child fails, that child is replaced by one component that shows the
     * bad-value error, so the container still gets exactly one entry for it.
     */
    @Override
    protected Component[] createExceptionComponent(final Element pChild,
            final IStyledElementContext<Component> pContext, final Exception pEx) {
        return new Component[] {
            AbstractElementFactory.displayBadValueException(pChild, pContext, pEx)
        };
    }
}
