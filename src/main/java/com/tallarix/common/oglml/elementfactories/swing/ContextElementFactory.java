/*
 * Builds a child context for a "context" element and renders the element's children inside it,
 * joining their components into one array. The registry that creates the child context is read
 * from the parent context's "contextFactoryRegistry" attribute, with the default registry used
 * otherwise. When the children yield no components, a ContextReloader is stored under the
 * element's id in the parent context and also handed to the child context for cleanup. A later
 * rebuild through that reloader closes the old child context and renders the element again through
 * the parent context's factory.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.ContextFactoryRegistry;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.swing.context.PlaceholderContext;
import com.tallarix.common.util.IMustBeClosed;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This element factory builds "contexts" to manage scoping and major segments of display
 * hierarchies.
 * 
 *
 */
public class ContextElementFactory extends AbstractElementFactory {
    /**
     * The tag name handled by this class.
     */
    public static final String TAG_NAME = "context";

    /**
     * The class designed to reload this particular context.
     * 
     *
     */
    public static class ContextReloader implements IReloadableContainer,
            IMustBeClosed {
        /**
         * The context the element was first rendered in: rebuild renders the element again against
         * it, and close removes the id entry from it.
         */
        private IStyledElementContext<Component> parentContext;
        /**
         * The element being managed; its "id" attribute is both the registration key and the key
         * removed on close.
         */
        private Element element;
        /**
         * The child context built for the element; rebuild closes it before rendering again, so
         * the fresh render works in a context created anew by getStyledElement.
         */
        private IStyledElementContext<Component> newContext;

        public ContextReloader(final Element pElement,
                final IStyledElementContext<Component> pParentContext,
                final IStyledElementContext<Component> pNewContext) {
            parentContext = pParentContext;
            element = pElement;
            newContext = pNewContext;
        }

        @Override
        public Object getParentObject() {
            return null; // Context is always "immediate"...
        }

        @Override
        public boolean rebuild(final RebuildEvent pEvent) throws OGLMLException {
            // Nothing is rebuilt once either context is closed, and false reports that no rebuild
            // took place.
            if (parentContext.isClosed() || newContext.isClosed()) {
                return false;
            }
            // The old child context is closed before the element is rendered again through the
            // parent's factory, which creates its own new child context.
            newContext.close();
            final Component[] cs = parentContext
                    .getOglmlElementFactory().getStyledElement(element,
                            parentContext);
            // Returns true only when the fresh render gave null or an empty array; any components
            // it returns are not used here and make the result false.
            if ((cs != null) && (cs.length != 0)) {
                return false;
            }
            return true;
        }

        @Override
        public void close() {
            // Undoes the putElementById done in getStyledElement, using the same id attribute and
            // this reloader as the value.
            parentContext.removeElementById(
                    element.getAttribute("id"),
                    this);
        }

    }

    @Override
    public Component[] getStyledElement(final Element pElement,
            final IStyledElementContext<Component> pContext)
            throws OGLMLException {
        try {
            // A registry stored on the context wins; a missing attribute or a value of another
            // type falls back to ContextFactoryRegistry.getDefault().
            Object factoryReg = pContext
                    .getAttribute("contextFactoryRegistry");
            if (!(factoryReg instanceof ContextFactoryRegistry)) {
                factoryReg = ContextFactoryRegistry.getDefault();
            }
            final IStyledElementContext<Component> newContext = ((ContextFactoryRegistry) factoryReg)
                    .createContext(Component.class, pContext, pElement);
            // If the registry creates no context for this element, the whole element renders as
            // null and its children are never built.
            if (newContext == null) {
                return null;
            }
            checkBaseURL(pElement, newContext);
            if (newContext instanceof PlaceholderContext) {
                // Only a placeholder context whose element sits directly under a meta tag,
                // compared after lower-casing, gets headlessWait called; the parent node is cast
                // to Element for this check.
                if ("meta".equals(((Element) pElement.getParentNode()).getTagName()
                        .toLowerCase())) {
                    ((PlaceholderContext) newContext).headlessWait();
                }
            }
            final NodeList nl = pElement.getChildNodes();
            final Collection<Component> returned = new LinkedList<Component>();
            // Each child element is rendered through the new context's own factory and against the
            // new context; text and other non-element nodes are skipped and null results dropped.
            for (int i = 0; i < nl.getLength(); i++) {
                final Node node = nl.item(i);
                if (node instanceof Element) {
                    final Element sub = (Element) node;
                    final Component[] retArray = newContext
                            .getOglmlElementFactory().getStyledElement(sub,
                                    newContext);
                    if (retArray != null) {
                        returned.addAll(Arrays.asList(retArray));
                    }
                }
            }
            // When the children produced components they are returned at once and no reloader is
            // registered for this element's id.
            if (!returned.isEmpty()) {
                return returned.toArray(new Component[returned.size()]);
            }
            // The same reloader goes to the parent context under the element id and to the child
            // context's cleanup list, tying it to both.
            final ContextReloader contextReloader = new ContextReloader(
                    pElement, pContext, newContext);
            pContext.putElementById(
                    pElement.getAttribute("id"),
                    contextReloader);
            newContext.addElementToCleanUp(contextReloader);
            return new Component[] { // We have to return something...
            };
        } catch (Exception ex) {
            // Every exception, checked or runtime, is rethrown wrapped in an OGLMLException.
            throw new OGLMLException(ex);
        }
    }

}
