/*
 * Renders OGLML elements into Swing components by tag name. Six tags (oglml, blank, label, image,
 * lines, baseurl) are built inline; every other tag name is looked up in a map of delegate
 * factories keyed by lower-cased name, which getDefault fills once with the standard set and which
 * setElementFactory and unsetElementFactory change later. The public getStyledElement wraps the
 * private builder: it builds the components, then applies container attributes to them except for
 * oglml, context and pager results. Children of an oglml element are rendered through the
 * context's own factory rather than through this instance directly. Labels can carry task children
 * that run on mouse presses, with an acceptor stored on the component for tasks added later.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.ogscript.OGScriptTaskQueue;
import com.tallarix.common.oglml.timers.TimerTagElementFactory;
import com.tallarix.common.oglml.utils.AbstractTaskAcceptor;
import com.tallarix.common.oglml.widgets.HTMLSnippetPane;
import com.tallarix.common.oglml.widgets.ImagePane;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.swingbean.LineSegments;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This ia a simple class that maps element names to factories used to render them. At this level of
 * indirection we allow ourselves to override the behavior of an element without altering it at its
 * own level, for instance when a generic OGLML file is used with a different template (equipment
 * front panel).
 * 
 *
 */
public class DefaultElementFactory extends AbstractElementFactory {
    /**
     * Tag name to delegate factory; keys are lower-cased by setElementFactory, and reads and
     * writes happen under this object's monitor.
     */
    private Map<String, IStyledElementFactory<Component>> factories = new HashMap<String, IStyledElementFactory<Component>>();
    /**
     * Shared instance, created and filled only inside the synchronized getDefault.
     */
    private static DefaultElementFactory fact;

    /**
     * This method returns the generic OGML element factory.
     */
    public static synchronized DefaultElementFactory getDefault() {
        // The whole fill runs under the class lock, so other getDefault callers wait until every
        // registration is done before getting the instance.
        if (fact == null) {
            fact = new DefaultElementFactory();
            fact.setElementFactory("table",
                    new StyledTableFactory());
            fact.setElementFactory("borderlayout",
                    new StyledBorderLayoutFactory());
            // drawer and drawerlayout get two separate StyledDrawerControlFactory instances, while
            // hide/reveal, style/color and timer/timertask below each share one instance between
            // two tags.
            fact.setElementFactory("drawer",
                    new StyledDrawerControlFactory());
            fact.setElementFactory(
                    "drawerlayout",
                    new StyledDrawerControlFactory());
            fact.setElementFactory("flow",
                    new StyledFlowFactory());
            fact.setElementFactory("tab",
                    new StyledTabFactory());
            fact.setElementFactory("split",
                    new StyledSplitFactory());
            fact.setElementFactory("popup",
                    new StyledPopupFactory());
            fact.setElementFactory("help",
                    new StyledHelpPopupFactory());
            fact.setElementFactory("memory",
                    new StyledMemoryControlFactory());
            IStyledElementFactory<Component> subFact = new HideOrRevealElementFactory();
            fact.setElementFactory(HideOrRevealElementFactory.TAG_NAME_HIDE,
                    subFact);
            fact.setElementFactory(HideOrRevealElementFactory.TAG_NAME_REVEAL,
                    subFact);
            fact.setElementFactory("include",
                    new IncludeElementFactory());
            fact.setElementFactory("meta",
                    new MetadataTagFactory());
            fact.setElementFactory("lookup",
                    new LookupElementFactory());
            fact.setElementFactory(ContextElementFactory.TAG_NAME,
                    new ContextElementFactory());
            subFact = new StyleClassTagFactory();
            fact.setElementFactory("style", subFact);
            fact.setElementFactory("color", subFact);
            fact.setElementFactory("abs",
                    new StyledAbsoluteFactory());
            fact.setElementFactory("ogscript",
                    new OGScriptElementFactory());
            fact.setElementFactory(GenericButtonElementFactory.TAG_NAME,
                    new GenericButtonElementFactory());
            subFact = new TimerTagElementFactory();
            fact.setElementFactory("timer", subFact);
            fact.setElementFactory("timertask", subFact);
            fact.setElementFactory("listener",
                    new ListenerElementFactory());
            fact.setElementFactory("simplegrid",
                    new StyledGridFactory());
            fact.setElementFactory("api",
                    new APIElementFactory());
            fact.setElementFactory(DropSpotElementFactory.TAG_NAME,
                    new DropSpotElementFactory());
            fact.setElementFactory("pager",
                    new PagingElementFactory());
            fact.setElementFactory("wizard",
                    new WizardElementFactory());
        }
        return fact;
    }

    /**
     * Every element's components get the container attributes (id, events, scroll, borders) once.
     * oglml and context pass on their children's components, which have them already, and pager
     * applies them itself. An include gets only its own attributes, taken before its layout
     * root's (applied when the root is built) are copied onto it.
     */
    @Override
    public Component[] getStyledElement(final Element element,
            final IStyledElementContext<Component> context)
            throws OGLMLException {
        // For every tag other than include, own is simply the element itself; for include the deep
        // clone is taken before buildStyledElement runs.
        final Element own = ((element != null) && "include".equalsIgnoreCase(element.getNodeName()))
                ? (Element) element.cloneNode(true) : element;
        final Component[] comps = buildStyledElement(element, context);
        // The null check comes first, so a null element (which makes the builder return null)
        // never reaches getNodeName. The regex must match the whole lower-cased name, e.g.
        // "Context" matches but "contexts" does not.
        if ((comps == null) || element.getNodeName().toLowerCase().matches("oglml|context|pager")) {
            return comps;
        }
        return applyContainerAttributes(own, context, comps);
    }

    private Component[] buildStyledElement(final Element element,
            final IStyledElementContext<Component> context)
            throws OGLMLException {
        // null tells callers there is nothing to add; the oglml branch below and
        // ContextElementFactory both drop null child results.
        if ((element == null) || (context == null) || context.isClosed()) {
            return null;
        }
        // skip is resolved through the string fixer and only an exact "true" skips; the empty
        // array, not null, then still goes through applyContainerAttributes with no components.
        if (element.hasAttribute("skip")) {
            if ("true"
                    .equals(StringFixerRegistry.getSingleton().fixID(
                            element.getAttribute("skip"), context))) {
                return new Component[] { // Just skip it...
                };
            }
        }
        final String elementType = element.getNodeName().toLowerCase();
        if ("oglml".equals(elementType)) {
            // The URL is stored as a local-scope "srcurl" attribute before any child is built; a
            // malformed value is ignored and leaves srcurl as it was.
            if (element.hasAttribute("baseurl")) {
                // Assign the base "source" path to inline replacement tags that need it.
                URL internalURL = null;
                try {
                    internalURL = new URL(StringFixerRegistry.getSingleton()
                            .fixID(element
                                    .getAttribute("baseurl"),
                                    context));
                    context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL,
                            "srcurl", internalURL);
                } catch (MalformedURLException mfe) {
                    // No URL?
                }
            }
            // Created on the first non-empty child result, so an oglml with no component-producing
            // children returns null instead of an empty array.
            Collection<Component> retCol = null;
            final NodeList nl = element.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                final Node node = nl.item(i);
                if (node instanceof Element) {
                    // Children are dispatched through the context's factory, so a factory
                    // installed on the context handles nested tags; null entries inside a child's
                    // result are filtered out.
                    final Component[] result = context
                            .getOglmlElementFactory().getStyledElement(
                                    (Element) node, context);
                    if (result != null) {
                        if (result.length > 0) {
                            if (retCol == null) {
                                retCol = new LinkedList<Component>();
                            }
                            for (final Component comp : result) {
                                if (comp != null) {
                                    retCol.add(comp);
                                }
                            }
                        }
                    }
                }
            }
            if ((retCol != null) && (retCol.size() > 0)) {
                return retCol.toArray(new Component[retCol.size()]);
            }
            return null;
        } else if ("blank".equals(elementType)) {
            final JPanel panel = new JPanel();
            panel.setOpaque(false);
            // A missing width or height stays 0, e.g. width="20" with no height gives a 20x0
            // preferred and minimum size.
            int prefWidth = 0;
            int prefHeight = 0;
            if (element.hasAttribute("width")) {
                prefWidth = StringParseUtils.parseIntSafe(StringFixerRegistry
                        .getSingleton().fixID(element.getAttribute("width"),
                                context));
            }
            if (element.hasAttribute("height")) {
                prefHeight = StringParseUtils.parseIntSafe(StringFixerRegistry
                        .getSingleton().fixID(element.getAttribute("height"),
                                context));
            }
            panel.setPreferredSize(new Dimension(prefWidth, prefHeight));
            panel.setMinimumSize(new Dimension(prefWidth, prefHeight));
            fixComponentStyle(element, context, panel);
            return new Component[] { panel };
        } else if ("label".equals(elementType)) {
            // The name attribute takes precedence over the element's text content; either one is
            // passed through the string fixer.
            String name = null;
            if (element.hasAttribute("name")) {
                name = StringFixerRegistry.getSingleton().fixID(
                        element.getAttribute("name"),
                        context);
            } else {
                name = StringFixerRegistry.getSingleton().fixID(
                        XMLUtils.getSimpleTextContent(element), context);
            }
            // Unless html is exactly "true" a plain JLabel is built; a header label is formatted
            // by UIUtils, any other label is made non-opaque.
            if (!"true".equals(element
                    .getAttribute("html"))) {
                final JLabel label = new JLabel(
                        context.getControlFormatter().removeFormatInfo(name));
                if ("true".equals(element
                        .getAttribute("header"))) {
                    UIUtils.formatHeader(label);
                } else {
                    label.setOpaque(false);
                }
                // Any align other than left, right or center, compared after lower-casing, leaves
                // the label's default horizontal alignment.
                String align = StringFixerRegistry.getSingleton().fixID(
                        element.getAttribute("align"),
                        context);
                if (align != null) {
                    align = align.toLowerCase();
                }
                if ("left".equals(align)) {
                    label.setHorizontalAlignment(SwingConstants.LEFT);
                } else if ("right".equals(align)) {
                    label.setHorizontalAlignment(SwingConstants.RIGHT);
                } else if ("center".equals(align)) {
                    label.setHorizontalAlignment(SwingConstants.CENTER);
                }
                applyMousePressTasks(label, element, context);
                fixComponentStyle(element, context, label);
                return new Component[] { label };
            }
            // The html branch styles the pane before setting its text, sets no alignment, and
            // still gets mouse-press tasks.
            final HTMLSnippetPane label = new HTMLSnippetPane(
                    context.getControlFormatter());
            if ("true".equals(element
                    .getAttribute("header"))) {
                UIUtils.formatHeader(label);
            }
            fixComponentStyle(element, context, label);
            label.setText(context.getControlFormatter().removeFormatInfo(name));
            applyMousePressTasks(label, element, context);
            return new Component[] { label };
        } else if ("image".equals(elementType)) {
            final ImagePane control = new ImagePane(
                    context.getControlFormatter());
            // Width and height are passed as resolved strings and left for ImagePane to interpret.
            control.setImageSize(
                    StringFixerRegistry.getSingleton().fixID(
                            element.getAttribute("width"),
                            context),
                    StringFixerRegistry.getSingleton().fixID(
                            element.getAttribute("height"),
                            context));
            fixComponentStyle(element, context, control);
            control.setSrc(StringFixerRegistry.getSingleton().fixID(
                    element.getAttribute("src"), context));
            return new Component[] { control };
        } else if ("lines".equals(elementType)) {
            // getElementsByTagName finds point elements at any depth in document order, which
            // becomes the order of the line's points; each x and y goes through
            // StringParseUtils.parseInt.
            final NodeList nl = element.getElementsByTagName("point");
            final Point[] points = new Point[nl.getLength()];
            for (int i = 0; i < nl.getLength(); i++) {
                final Element elem = (Element) nl.item(i);
                final int x = StringParseUtils.parseInt(StringFixerRegistry
                        .getSingleton().fixID(
                                elem.getAttribute("x"),
                                context));
                final int y = StringParseUtils.parseInt(StringFixerRegistry
                        .getSingleton().fixID(
                                elem.getAttribute("y"),
                                context));
                points[i] = new Point(x, y);
            }
            // percent, startarrow and endarrow are on only for an exact "true"; diagonals
            // likewise, since noDiagonals is set unless diagonals is "true".
            final LineSegments segments = new LineSegments(
                    points,
                    "true".equals(StringFixerRegistry.getSingleton().fixID(
                            element.getAttribute("percent"),
                            context)));
            segments.setArrowStart("true".equals(StringFixerRegistry
                    .getSingleton().fixID(
                            element.getAttribute("startarrow"),
                            context)));
            segments.setArrowEnd("true".equals(StringFixerRegistry.getSingleton()
                    .fixID(element.getAttribute("endarrow"),
                            context)));
            segments.setNoDiagonals(!"true".equals(StringFixerRegistry
                    .getSingleton().fixID(
                            element.getAttribute("diagonals"),
                            context)));
            // The line width is only set when thickness is present, otherwise LineSegments keeps
            // its own default.
            if (element.hasAttribute("thickness")) {
                segments.setLineWidth(StringParseUtils.parseInt(StringFixerRegistry
                        .getSingleton().fixID(
                                element.getAttribute("thickness"),
                                context)));
            }
            fixComponentStyle(element, context, segments);
            return new Component[] { segments };
        } else if ("baseurl".equals(elementType)) {
            // Assign the base "source" path to inline replacement tags that need it.
            URL internalURL = null;
            // This tag only stores srcurl in the context and returns null, so it adds no component
            // and gets no container attributes.
            try {
                internalURL = new URL(StringFixerRegistry.getSingleton().fixID(
                        element.getAttribute("value"), context));
                context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL,
                        "srcurl", internalURL);
            } catch (MalformedURLException mfe) {
                // No URL?
            }
            return null;
        } else {
            // Only the map lookup runs under the lock; the delegate is called outside it, so a
            // delegate that renders nested tags does not hold this factory's monitor.
            IStyledElementFactory<Component> factory = null;
            synchronized (this) {
                factory = factories.get(elementType);
            }
            // A factory mapped to this instance is ignored, since calling it would re-enter this
            // same dispatch with the same element; an unmapped tag yields null.
            if ((factory != null) && (factory != this)) {
                try {
                    return factory.getStyledElement(element, context);
                } catch (Exception ex) {
                    // A failing delegate does not abort the surrounding render: its exception
                    // becomes an error component in place of that element.
                    return new JComponent[] { AbstractElementFactory
                            .displayBadValueException(element, context, ex) };
                }
            }
            return null;
        }
    }

    public synchronized void setElementFactory(final String element,
            final IStyledElementFactory<Component> factory) {
        // Keys are lower-cased to match the lower-cased tag names looked up in buildStyledElement;
        // registering the same tag again replaces the earlier factory.
        factories.put(element.toLowerCase(), factory);
    }

    /**
     * The entry stays removed only if the given factory is the one currently registered: if X is
     * mapped and Y is passed, X is removed and put back. Removing one's own entry leaves the tag
     * unmapped; the factory it replaced is not brought back.
     */
    public synchronized void unsetElementFactory(final String element,
            final IStyledElementFactory<Component> factory) {
        // Keys are stored in lower case
        final IStyledElementFactory<Component> oldFactory = factories
                .remove(element != null ? element.toLowerCase() : null);
        if (oldFactory != null) {
            if (factory != oldFactory) { // Overriding caller removed, restore
                setElementFactory(element, oldFactory);
            }
        }
    }

    /**
     * Each task element gets its own queue and its own mouse listener, so a label with two task
     * children runs two queues per press; a null queue adds no listener.
     */
    private void processSingleTask(final JComponent component,
            final Element element,
            final IStyledElementContext<Component> context) {
        final OGScriptTaskQueue taskQueue = OGScriptTaskQueue
                .createQueueAndAddTask(component, context, element);
        if (taskQueue != null) {
            component.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(final MouseEvent evt) {
                    taskQueue.executeTasks(context, evt);
                }
            });
        }
    }

    private void applyMousePressTasks(final JComponent component,
            final Element element,
            final IStyledElementContext<Component> context) {
        // The acceptor kept in the "AddTaskAcceptor" client property lets task elements that
        // arrive later be attached the same way as the child tasks handled below.
        final AbstractTaskAcceptor labelTaskAcceptor = new AbstractTaskAcceptor(
                context, element, "task") {

            public void processNewTask(final Element taskElement) {
                processSingleTask(component, taskElement, context);
            }
        };
        component.putClientProperty("AddTaskAcceptor",
                labelTaskAcceptor);
        final NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            final Node node = nl.item(i);
            if (node instanceof Element) {
                // Only direct children whose tag is exactly "task", case-sensitive unlike the tag
                // dispatch, are wired here.
                if ("task".equals(((Element) node).getTagName())) {
                    processSingleTask(component, (Element) node, context);
                }
            }
        }
        addGPIListener(component, element, context);
    }

}
