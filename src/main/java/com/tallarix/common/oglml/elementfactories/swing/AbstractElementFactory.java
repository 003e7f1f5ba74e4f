/*
 * Attaches shared behaviour to Swing components that element factories build from XML elements. It
 * wires GPI listeners that run a component's queued script tasks, records style and client
 * properties, and draws a rubber-band lasso on the root pane's glass pane. It also builds context
 * menus from nested child elements, applies container borders, registers ids and can wrap a
 * component for scrolling. Most attribute values pass through StringFixerRegistry.fixID with the
 * current context before use. applyContainerAttributes can return a different component than it
 * was given (a scroll pane or page viewer around it), so callers must display the returned one.
 * Lasso state lives in one listener per lasso container; later components see it through a
 * "lasso-adapter" attribute in the context's local scope.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.ISelfScrollHandler;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.ogscript.IOGScriptUtils;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;
import com.tallarix.common.oglml.ogscript.OGScriptTaskQueue;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;
import com.tallarix.common.oglml.smartgpi.GPIEvent;
import com.tallarix.common.oglml.smartgpi.GPIService;
import com.tallarix.common.oglml.utils.CloseableGPIListener;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.swingbean.PageScrollingViewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Common functions for all element factories. This handles common boilerplate tasks.
 * 
 */
public abstract class AbstractElementFactory implements IStyledElementFactory<Component>
{
    /**
     * Does nothing unless the element has a "gpi" attribute. The listener name comes from
     * "gpiname", else "name", else stays null. The trimmed, fixed "gpi" value is the key the
     * listener is registered under. Each notification runs the component's task queue with the
     * event. The listener is handed to the context for clean-up, which is what gives its close()
     * method a caller.
     */
    public void addGPIListener(JComponent component, Element element, final IStyledElementContext<Component> context)
    {
        if (element.hasAttribute("gpi"))
        {
            // Stays null when neither "gpiname" nor "name" is present, and is then passed as null
            // to the service.
            String gpiName = null;
            if (element.hasAttribute("gpiname"))
            {
                gpiName = StringFixerRegistry.getSingleton().fixID(element.getAttribute("gpiname"), context);
            }
            else if (element.hasAttribute("name"))
            {
                gpiName = StringFixerRegistry.getSingleton().fixID(element.getAttribute("name"), context);
            }
            String gpi = StringFixerRegistry.getSingleton().fixID(element.getAttribute("gpi"), context);
            // A value that is blank after fixing registers nothing, so an attribute that resolves
            // to "" is silently ignored.
            if (gpi != null && !gpi.trim().isEmpty())
            {
                gpi = gpi.trim();
                // close() must remove the listener under exactly the key it was added with, so the
                // trimmed value is captured in a final for the anonymous class.
                final String fGPI = gpi;
                final OGScriptTaskQueue taskQueue = OGScriptTaskQueue.createQueueAndAddTask(component, context, null);
                final GPIService service = OGScriptStatics.getLocalGPIService(context, true);
                // If either the GPI service or the task queue could not be obtained, no listener
                // is created and the attribute has no effect.
                if (service != null && taskQueue != null)
                {
                    CloseableGPIListener listener = new CloseableGPIListener()
                    {
                        public void gpiNotify(GPIEvent e)
                        {
                            // Runs against the context captured when the component was built, not
                            // a context current at notification time.
                            taskQueue.executeTasks(context, e);
                        }

                        @Override
                        public void close()
                        {
                            // Uses the same trimmed key as the registration below; a different
                            // string would leave the listener attached to the service.
                            service.removeGPIListener(fGPI, this);
                        }

                    };
                    service.addGPIListener(fGPI, gpiName, listener);
                    // The listener never removes itself; registering it here ties its removal to
                    // the context's clean-up.
                    context.addElementToCleanUp(listener);
                }
            }
        }
    }

    /**
     * This fixes/processes styles and adds style-based connections to the common component as well as tracking the element that was used to create it. Most associated element factories will want to call this method after the have created their respective components.
     * 
     * @param element The element that was used to create the given component
     * @param context The current context
     * @param comps An array of the components that were created. This method will process them all.
     */
    public void fixComponentStyle(Element element, IStyledElementContext<Component> context, Component[] comps)
    {
        // A null array is a no-op. Null entries inside the array are passed on, and the static
        // overload tolerates a null component.
        if (comps == null)
        {
            return;
        }
        for (Component comp : comps)
        {
            // Qualified with the class name so that it resolves to the static single-component
            // overload rather than recursing into this array version.
            AbstractElementFactory.fixComponentStyle(element, context, comp);
        }
    }

    /**
     * This fixes/processes styles and adds style-based connections to the common component as well as tracking the element that was used to create it. Most associated element factories will want to call this method after the have created their respective components.
     * 
     * @param element The element that was used to create the given component
     * @param context The current context
     * @param comp The component that was created from the element.
     */
    public static void fixComponentStyle(Element element, IStyledElementContext<Component> context, Component comp)
    {
        // Only JComponents receive client properties; a plain AWT component can still be styled by
        // the last step below.
        if (comp instanceof JComponent)
        {
            // The first context to populate a component wins; processing the same component again
            // with another context does not replace it.
            if (((JComponent) comp).getClientProperty("populatedContext") == null)
            {
                ((JComponent) comp).putClientProperty("populatedContext", context);
            }
            // Only add the XMLElement if we aren't a widget root container.
            if (!Boolean.TRUE.equals(context.getAttribute("WidgetRootContainer")))
            {
                ((JComponent) comp).putClientProperty("XMLElement", element);
            }
        }
        // "evenstyle" and "oddstyle" are stored on the view inside a scroll pane, while "style" is
        // applied to the outer component. For a scroll pane around a table, the table receives
        // evenStyle and the scroll pane is formatted.
        Component internal = comp;
        if (internal instanceof JScrollPane)
        {
            internal = ((JScrollPane) internal).getViewport().getView();
        }
        // Each style attribute is checked separately, so an element may set either, both or
        // neither.
        if (internal instanceof JComponent && element != null && element.hasAttribute("evenstyle"))
        {
            ((JComponent) internal).putClientProperty("evenStyle", StringFixerRegistry.getSingleton().fixID(element.getAttribute("evenstyle"), context));
        }
        if (internal instanceof JComponent && element != null && element.hasAttribute("oddstyle"))
        {
            ((JComponent) internal).putClientProperty("oddStyle", StringFixerRegistry.getSingleton().fixID(element.getAttribute("oddstyle"), context));
        }
        if (comp != null && element != null && element.hasAttribute("style"))
        {
            String style = StringFixerRegistry.getSingleton().fixID(element.getAttribute("style"), context);
            // The fixed style is wrapped in angle brackets before formatting, so a style value "x"
            // is passed as "<x>".
            context.getControlFormatter().formatControl("<" + style + ">", comp);
        }
    }

    /**
     * This is a utility method that calls applyContainerAttributes for each of the components in comps.
     * 
     * @param element The element that was used to create comp.
     * @param context The current context
     * @param comps The components
     * @return Returns the same array, with processed components ... this may have completely changed behavior based on attributes
     */
    protected Component[] applyContainerAttributes(Element element, IStyledElementContext<Component> context, Component[] comps)
    {
        // A null array yields null. Otherwise each slot is overwritten in place with the result
        // for that component, so the caller's array ends up holding any wrappers and the same
        // array is returned.
        if (comps == null)
        {
            return null;
        }
        for (int i = 0; i < comps.length; i++)
        {
            comps[i] = applyContainerAttributes(element, context, comps[i]);
        }
        return comps;
    }

    /**
     * Checks if the lasso event should be added and adds the necessary listeners.
     * 
     * @param element the element to check
     * @param context the context
     * @param comp the component being created
     */
    protected void checkLasso(Element element, final IStyledElementContext<Component> context, Component comp)
    {
        // Only the exact fixed value "true" makes this component a lasso container, and only if it
        // is a Container. Any other component falls through to the forwarding branch below.
        if (comp instanceof Container && "true".equals(StringFixerRegistry.getSingleton().fixID(element.getAttribute("lasso"), context)))
        {
            final Container c = (Container) comp;
            // One listener per lasso container holds all drag state. It reacts to press, drag and
            // release only, and keeps its coordinates in root-pane space.
            final MouseAdapter lassoListener = new MouseAdapter()
            {
                // Created lazily on the first paint of a visible box and reused for every later
                // paint.
                private BasicStroke dashed = null;

                // Insertion-ordered set of components whose onlassoover script has run during the
                // current drag. It is null outside a drag.
                private Collection<JComponent> lassoOverComps;

                // Set on any drag event and cleared on release or when onlassostart vetoes the
                // lasso.
                private boolean dragInProgress = false;

                // Recorded on mouse press in root-pane coordinates; the box's stop point is
                // converted into the glass panel, which covers the root pane.
                private Point boxStart;

                private Point boxStop;

                // Normalised rectangle spanning start and stop, used both for painting and for the
                // centre-containment tests.
                private Rectangle boundingBox = null;

                // The glass pane that was installed before the lasso took over; it is restored on
                // release.
                private Component oldGlass = null;

                // Transparent panel installed as the root pane's glass pane during a drag, so the
                // box is drawn over the whole window.
                private JPanel lassoPanel = new JPanel()
                {
                    private static final long serialVersionUID = -3277162388373633455L;

                    {
                        // See-through, so the window's content stays visible under the box.
                        setOpaque(false);
                    }

                    @Override
                    protected void paintComponent(Graphics g)
                    {
                        super.paintComponent(g);
                        // Paints only while a drag is active and both corners and the box exist,
                        // so an installed but idle panel draws nothing.
                        if (boxStart != null && boxStop != null && boundingBox != null && dragInProgress)
                        {
                            if (dashed == null)
                            {
                                // A one-pixel line with a dash pattern of five pixels drawn, five
                                // pixels skipped.
                                dashed = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] { 5.0f }, 0.0f);
                            }
                            ((Graphics2D) g).setStroke(dashed);
                            g.setColor(Color.GREEN);
                            g.drawRect(boundingBox.x, boundingBox.y, boundingBox.width, boundingBox.height);
                        }
                    }

                };

                // Drops tracked components whose centre is no longer inside boundingBox and fires
                // their onlassoout script. Removal goes through the iterator so the set can shrink
                // while it is being walked. The exit test is addNew's entry test, the centre.
                private void removeMissing(MouseEvent e)
                {
                    // Nothing is tracked yet on the first drag step, so there is nothing to leave
                    // the box.
                    if (lassoOverComps == null || lassoOverComps.isEmpty())
                    {
                        return;
                    }
                    // One Rectangle is refilled by getBounds for each component instead of
                    // allocating a new one per iteration.
                    Rectangle bounds = new Rectangle();
                    for (Iterator<JComponent> it = lassoOverComps.iterator(); it.hasNext();)
                    {
                        Component comp = it.next();
                        bounds = comp.getBounds(bounds);
                        // Converts from the parent's coordinate space into the glass panel's,
                        // which matches the space of the bounding box.
                        bounds = SwingUtilities.convertRectangle(comp.getParent(), bounds, lassoPanel);
                        if (!boundingBox.contains(bounds.getCenterX(), bounds.getCenterY()))
                        {
                            it.remove();
                            // The onlassoout script receives the current mouse event and the
                            // component that left before it runs.
                            Object obj = ((JComponent) comp).getClientProperty("onlassoout");
                            if (obj instanceof ScriptRunnable)
                            {
                                ((ScriptRunnable) obj).event = e;
                                ((ScriptRunnable) obj).component = comp;
                                ((ScriptRunnable) obj).run();
                            }
                        }
                    }
                }

                // Walks the tree under start. A showing component whose centre lies inside the box
                // and is not yet tracked has its onlassoover script run and is then searched
                // further. Components outside the box are still searched, because a child can lie
                // inside even when its parent's centre does not.
                private void addNew(Container start, boolean autoAdd, MouseEvent e)
                {
                    Rectangle bounds = new Rectangle();
                    for (Component comp : start.getComponents())
                    {
                        // A hidden component is skipped together with its whole subtree.
                        if (!comp.isShowing())
                        {
                            continue;
                        }
                        bounds = comp.getBounds(bounds);
                        bounds = SwingUtilities.convertRectangle(comp.getParent(), bounds, lassoPanel);
                        if (boundingBox.contains(bounds.getCenterX(), bounds.getCenterY()))
                        {
                            // Once a component is tracked, it and its subtree are not visited
                            // again until it leaves the box and is removed.
                            if (!lassoOverComps.contains(comp))
                            {
                                if (comp instanceof JComponent)
                                {
                                    Object obj = ((JComponent) comp).getClientProperty("onlassoover");
                                    if (obj instanceof ScriptRunnable)
                                    {
                                        ((ScriptRunnable) obj).event = e;
                                        ((ScriptRunnable) obj).component = comp;
                                        ((ScriptRunnable) obj).run();
                                        // A component is tracked only if it carries an onlassoover
                                        // script. One without a script is tested again on every
                                        // drag step and never gets an onlassoout.
                                        lassoOverComps.add((JComponent) comp);
                                    }
                                }
                                if (comp instanceof Container)
                                {
                                    addNew((Container) comp, true, e);
                                }
                            }
                        }
                        else if (comp instanceof Container)
                        {
                            // The second argument only distinguishes this descent from the one
                            // above; containment is still decided per component.
                            addNew((Container) comp, false, e);
                        }
                    }
                }

                @Override
                public void mousePressed(MouseEvent e)
                {
                    // Only records the start point; nothing is shown until the mouse is dragged.
                    // Without a root pane, boxStart keeps its previous value.
                    JRootPane jrp = SwingUtilities.getRootPane(c);
                    if (jrp != null)
                    {
                        boxStart = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), jrp);
                    }
                }

                @Override
                public void mouseReleased(MouseEvent e)
                {
                    // Cleanup happens only when a drag actually happened; a plain click skips it.
                    if (dragInProgress)
                    {
                        dragInProgress = false;
                        // Dropping the set means the next drag starts with no tracked components
                        // and sends no onlassoout for the ones from this drag.
                        lassoOverComps = null;
                        JRootPane jrp = SwingUtilities.getRootPane(c);

                        // The old glass pane is restored only if the lasso panel is still
                        // installed, and it is left hidden.
                        if (jrp != null && jrp.getGlassPane() == lassoPanel && oldGlass != null)
                        {
                            jrp.setGlassPane(oldGlass);
                            oldGlass.setVisible(false);
                        }
                    }
                    // onlassostop runs on every release over the container, including plain clicks
                    // and drags that onlassostart refused.
                    if (c instanceof JComponent)
                    {
                        Object obj = ((JComponent) c).getClientProperty("onlassostop");
                        if (obj instanceof ScriptRunnable)
                        {
                            ((ScriptRunnable) obj).event = e;
                            ((ScriptRunnable) obj).component = c;
                            ((ScriptRunnable) obj).run();
                        }
                    }
                }

                @Override
                public void mouseDragged(MouseEvent e)
                {
                    // Marked before the root pane lookup, so a drag without a root pane still
                    // counts as a drag on release.
                    dragInProgress = true;
                    JRootPane jrp = SwingUtilities.getRootPane(c);
                    if (jrp != null)
                    {
                        // If we are already the lasso...then just handle it
                        if (jrp.getGlassPane() == lassoPanel && lassoPanel.isVisible())
                        {
                            lassoPanel.setSize(jrp.getSize());
                            boxStop = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), lassoPanel);
                            // For example, start (10,20) and stop (50,5) give a box at x=10, y=5
                            // with width 40 and height 15.
                            boundingBox = new Rectangle(boxStart);
                            boundingBox.add(boxStop);
                            // Departures are handled against the new box before arrivals, so the
                            // set matches the box once this step ends.
                            removeMissing(e);
                            // Starts from the lasso container, so only its descendants can be
                            // lassoed, even though the box is drawn over the whole window.
                            addNew(c, false, e);
                            lassoPanel.repaint();
                        }
                        // We need to create a lasso (onlassostart)
                        else
                        {
                            // First drag step: onlassostart may veto the lasso before the glass
                            // pane is swapped.
                            if (c instanceof JComponent)
                            {
                                Object obj = ((JComponent) c).getClientProperty("onlassostart");
                                if (obj instanceof ScriptRunnable)
                                {
                                    ((ScriptRunnable) obj).event = e;
                                    ((ScriptRunnable) obj).component = c;
                                    // If this returns false, then don't lasso.
                                    if (Boolean.FALSE.equals(((ScriptRunnable) obj).run()))
                                    {
                                        // The glass pane is not installed, so the next drag event
                                        // comes back to this branch and asks onlassostart again.
                                        dragInProgress=false;
                                        return;
                                    }
                                }
                            }
                            // Saved before the swap so that release can put it back.
                            oldGlass = jrp.getGlassPane();
                            jrp.setGlassPane(lassoPanel);

                            lassoPanel.setSize(jrp.getSize());
                            // The first step produces a zero-size box at the press point, and no
                            // components are tested until the next drag event.
                            boxStop = boxStart;
                            boundingBox = new Rectangle(boxStart);
                            lassoPanel.setVisible(true);
                            // A fresh set per drag; its ordering keeps entries in the order their
                            // onlassoover scripts ran.
                            lassoOverComps = new LinkedHashSet<JComponent>();
                        }
                    }
                }
            };
            // The same object serves as both mouse and motion listener, since press and release
            // arrive through one and drags through the other.
            c.addMouseListener(lassoListener);
            c.addMouseMotionListener(lassoListener);
            // Container, listener and adapter are stored in the context's local scope so that
            // later components can find them.
            context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "lasso-container", c);
            context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "lasso-listener", lassoListener);
            // The adapter converts events from another component into the container's coordinates
            // before forwarding them. A drag that starts on a child therefore drives the same
            // lasso.
            context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "lasso-adapter", new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent e)
                {
                    lassoListener.mousePressed(SwingUtilities.convertMouseEvent(e.getComponent(), e, c));
                }

                @Override
                public void mouseReleased(MouseEvent e)
                {
                    lassoListener.mouseReleased(SwingUtilities.convertMouseEvent(e.getComponent(), e, c));
                }

                @Override
                public void mouseDragged(MouseEvent e)
                {
                    lassoListener.mouseDragged(SwingUtilities.convertMouseEvent(e.getComponent(), e, c));
                }
            });
        }
        else if (context.getAttribute("lasso-adapter") instanceof MouseAdapter)
        {
            MouseAdapter adapt = (MouseAdapter) context.getAttribute("lasso-adapter");
            comp.addMouseListener(adapt);
            comp.addMouseMotionListener(adapt);
        }
    }

    /**
     * This recursively create a context menu (or submenu).
     * 
     * @param e The element containing the context menu nodes.
     * @param context The current context
     * @param comp The root component that allows the context menu to be looked up.
     * @param topLevel If true, then this returns a JPopupMenu, otherwise this returns a JMenu
     * @return The menu as a Java component.
     */
    protected Object createPopupMenu(Element e, IStyledElementContext<Component> context,  Component comp, boolean topLevel)
    {
        // Builds a menu from the element's children. Each "task" child becomes an item that runs
        // its script, each "contextmenu" child becomes a submenu through recursion, and each
        // "separator" child adds a separator. Other tags and non-element nodes are ignored.
        // Exactly one of the two menu variables is non-null, as chosen by topLevel, and that one
        // is returned.
        NodeList tasks = e.getChildNodes();
        JPopupMenu jpm=topLevel?new JPopupMenu():null;
        JMenu jmen=topLevel?null:new JMenu();
        for (int j = 0; j < tasks.getLength(); j++)
        {
            Node n = tasks.item(j);
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                Element task = (Element) tasks.item(j);
                // The fixed "name" is both the item's label and the name passed when the script is
                // created.
                final String name = StringFixerRegistry.getSingleton().fixID(task.getAttribute("name"), context);
                if ("task".equals(task.getTagName()))
                {
                    // The script source is the task element's text content.
                    String script = XMLUtils.getSimpleTextContent(task);
                    final ScriptRunnable sr = RunOGScriptTask.createRunnable(context, comp, script, null, name);
                    // A task whose script could not be turned into a runnable is left out of the
                    // menu without notice.
                    if (sr == null)
                    {
                        continue;
                    }
                    JMenuItem jmi = new JMenuItem(name);
                    jmi.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            // Runs the script created when the menu was built; the menu's own
                            // action event is not passed to it.
                            sr.run();
                        }
                    });

                    if (jpm!=null)
                    {
                        jpm.add(jmi);
                    } else {
                        jmen.add(jmi);
                    }
                }
                else if ("contextmenu".equals(task.getTagName()))
                {
                    // Nested menus are always built with topLevel false, so the result is a JMenu
                    // and the cast holds.
                    JMenu subMenu=(JMenu)createPopupMenu(task, context, comp,false);
                    subMenu.setText(name);
                    if (subMenu !=null)
                    {
                        if (jpm!=null)
                        {
                            jpm.add(subMenu);
                        } else {
                            jmen.add(subMenu);
                        }
                    }
                }
                else if ("separator".equals(task.getTagName()))
                {
                    // Separators are added at their position among the items, so document order
                    // decides where they fall.
                    if (jpm!=null)
                    {
                        jpm.addSeparator();
                    } else {
                        jmen.addSeparator();
                    }
                }
            }
        }
        if (jpm!=null)
        {
            return jpm;
        } else {
            return jmen;
        }
    }

    /**
     * This applies any behavior/attributes that apply to container like widgets.
     * 
     * @param element The element that was used to create given component.
     * @param context The current context.
     * @param comp The component to apply the behavior to.
     * @return the passed/modified component to actually show.
     */
    protected Component applyContainerAttributes(Element element, IStyledElementContext<Component> context, Component comp)
    {
        // Steps run in this order: events, container type, id registration, image-load mode,
        // context menu, scroll wrapping, touch scroll bars, debug border. Events, id and context
        // menu are attached before any wrapping, so they stay on the inner component, while the
        // touch and debug steps act on the outermost one.
        if (comp == null)
        {
            return null;
        }
        // Events are added to the component as the factory created it, before any scroll wrapper
        // exists.
        OGScriptElementFactory.addEvents(context, element, comp);

        // Style for a Panel/Container
        String panelType = element.getAttribute("containertype");
        // Guards the comparisons below; any type not matched leaves borders and opacity untouched.
        if (panelType == null)
        {
            panelType = "";
        }
        // Only "bottom" and "inset" force the component opaque before UIUtils formats it; the
        // border-only types leave opacity as it was.
        if ("bottom".equals(panelType))
        {
            if (comp instanceof JComponent)
            {
                ((JComponent) comp).setOpaque(true);
            }
            UIUtils.formatBottomJPanel(comp);
        }
        else if ("inset".equals(panelType))
        {
            if (comp instanceof JComponent)
            {
                ((JComponent) comp).setOpaque(true);
            }
            UIUtils.formatInsetJPanel(comp);
        }
        else if ("etched".equals(panelType))
        {
            if (comp instanceof JComponent)
            {
                ((JComponent) comp).setBorder(BorderFactory.createEtchedBorder());
            }
        }
        else if ("raised".equals(panelType))
        {
            if (comp instanceof JComponent)
            {
                ((JComponent) comp).setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
            }
        }
        else if ("lowered".equals(panelType))
        {
            // "lowered" prefers the look-and-feel's inset border when the UIManager holds one and
            // falls back to a lowered bevel otherwise.
            Object obj = UIManager.get("JPanel.insetBorder");
            if (obj instanceof Border)
            {
                if (comp instanceof JComponent)
                {
                    ((JComponent) comp).setBorder((Border) obj);
                }
            }
            else if (comp instanceof JComponent)
            {
                ((JComponent) comp).setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
            }
        }
        else if ("tabpage".equals(panelType))
        {
            // Unlike the other types, this passes any Component, not only JComponents, to the
            // formatter.
            UIUtils.formatTabPage(comp);
        }

        // Register the component by id while it is part of a displayed hierarchy.
        String fixedID = StringFixerRegistry.getSingleton().fixID(element.getAttribute("id"), context);
        // An "id" client property already on the component is kept, so the first id wins there.
        // Registration below still uses this element's id.
        if (fixedID != null && !fixedID.isEmpty() && comp instanceof JComponent)
        {
            if (((JComponent) comp).getClientProperty("id") == null)
            {
                ((JComponent) comp).putClientProperty("id", fixedID);
            }
            // When the component's skipid equals this id, no registration happens, although the id
            // client property may already have been set just above.
            Object skipID = ((JComponent) comp).getClientProperty("skipid");
            if (skipID != null && fixedID.equals(skipID))
            {
                fixedID = null;
            }
        }
        // Copied into a final for the hierarchy listener.
        final String id = fixedID;
        if (id != null && id.trim().length() > 0)
        {
            final Component realComp = comp;
            // The id is registered only while the component sits under a top-level ancestor, and
            // it is removed when it leaves; a component that is not Swing is not registered. reallyAdded stops repeated hierarchy events from
            // putting or removing it twice. realComp is the unwrapped component, even if a scroll
            // pane is wrapped around it later.
            HierarchyListener hl = new HierarchyListener()
            {
                boolean reallyAdded = false;

                public void hierarchyChanged(HierarchyEvent e)
                {
                    // Reacts only to parent changes; showing or displayability changes alone
                    // neither register nor unregister.
                    if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0 && e.getComponent() instanceof JComponent)
                    {
                        if (((JComponent) e.getComponent()).getTopLevelAncestor() != null)
                        {
                            if (!reallyAdded)
                            {
                                reallyAdded = true;
                                context.putElementById(id, realComp);
                            }
                        }
                        else
                        {
                            if (reallyAdded)
                            {
                                reallyAdded = false;
                                context.removeElementById(id, realComp);
                            }
                        }

                    }
                }

            };
            // Hierarchy events also reach a component when an ancestor changes, so registration
            // still follows the component after it has been wrapped.
            comp.addHierarchyListener(hl);
        }

        if (element.hasAttribute("imageload"))
        {
            // "no-wait" is stored as "no-wait" and "short" as "true"; any other value, including
            // an empty one, stores "false". The setting goes into the context's local scope.
            String imLoad = StringFixerRegistry.getSingleton().fixID(element.getAttribute("imageload"), context);
            if ("no-wait".equals(imLoad))
            {
                context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "HttpFetchTimeout", "no-wait");
            }
            else if ("short".equals(imLoad))
            {
                context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "HttpFetchTimeout", "true");
            }
            else
            {
                context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "HttpFetchTimeout", "false");
            }
        }

        // Only the exact value "true" enables context menus.
        if ("true".equals(element.getAttribute("hascontextmenu")))
        {
            Component contextComp = comp;
            // The menu goes on the view inside a scroll pane the factory itself made; wrapping by
            // this method happens later, so it does not apply here.
            if (contextComp instanceof JScrollPane)
            {
                contextComp = ((JScrollPane) contextComp).getViewport().getView();
            }
            NodeList children = element.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node n = children.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element e = (Element)n;
                    if ("contextmenu".equals(e.getTagName()))
                    {
                        // Each "contextmenu" child builds its own popup and mouse listener, so
                        // several such children mean several listeners on the same component.
                        JPopupMenu jpm = (JPopupMenu)createPopupMenu(e, context, contextComp, true);
                        if (jpm!=null)
                        {
                            final JPopupMenu popup=jpm;
                            contextComp.addMouseListener(new MouseAdapter()
                            {
                                @Override
                                public void mousePressed(MouseEvent e)
                                {
                                    // Both press and release are checked because platforms differ
                                    // on which of them reports the popup trigger.
                                    if (e.isPopupTrigger())
                                    {
                                        popup.show(e.getComponent(), e.getX(), e.getY());
                                    }
                                }

                                @Override
                                public void mouseReleased(MouseEvent e)
                                {
                                    if (e.isPopupTrigger())
                                    {
                                        popup.show(e.getComponent(), e.getX(), e.getY());
                                    }
                                }

                            });
                        }
                    }
                }
            }
            
        }
        // Wrapping happens only for the values "true", "vertical", "horizontal" and "always", and
        // is skipped for components that already scroll: Swing or AWT scroll panes and
        // self-scrolling handlers.
        if (("true".equals(element.getAttribute("scroll")) || "vertical".equals(element.getAttribute("scroll")) || "horizontal".equals(element.getAttribute("scroll")) || "always".equals(element.getAttribute("scroll"))) && !(comp instanceof JScrollPane) && !(comp instanceof ScrollPane) && !(comp instanceof ISelfScrollHandler))
        {
            // Need to find a better way to do this eventually...   ... maybe a scroll pane with a special width or height or something
            int tmpWidth = -1;
            int tmpHeight = -1;
            String val = element.getAttribute("width");
            // Only plain digit strings count: "300" gives 300, while "300px" or "50%" leave -1,
            // which later becomes a minimum of 0.
            if (val != null && val.matches("\\d+"))
            {
                tmpWidth = StringParseUtils.parseIntSafe(val);
            }
            val = element.getAttribute("height");
            if (val != null && val.matches("\\d+"))
            {
                tmpHeight = StringParseUtils.parseIntSafe(val);
            }
            final int minWidthOverride = tmpWidth;
            final int minHeightOverride = tmpHeight;
            final String scrolling = element.getAttribute("scroll");
            Border compBorder = null;
            boolean hide = false;
            boolean horizontal = false;
            boolean vertical = false;
            // The component's border moves out to the scroll pane so it frames the viewport,
            // unless it contains a synth border, which stays on the component.
            if (comp instanceof JComponent)
            {
                compBorder = ((JComponent) comp).getBorder();
                if (!UIUtils.containsSynthBorder(compBorder))
                {
                    ((JComponent) comp).setBorder(BorderFactory.createEmptyBorder());
                }
                else
                {
                    compBorder = null;
                }
            }
            // Desktop UIs get a JScrollPane; touch UIs get a PageScrollingViewer instead.
            if (!UIUtils.isTouchUI())
            {
                comp = new JScrollPane(comp)
                {
                    private Dimension oldPrefSize = null;

                    private static final long serialVersionUID = -8602424479394952293L;

                    /**
                     * Adds the viewport border insets and any visible scroll bars to the viewport's preferred size.
                     */
                    @Override
                    public Dimension getPreferredSize()
                    {
                        // The viewport's preferred size, plus any visible scroll bar and the
                        // viewport border insets. For example, a 200x100 viewport with a visible
                        // vertical bar 15 wide and zero insets gives 215x100.
                        Dimension dim = this.getViewport().getPreferredSize();
                        Dimension newDim = new Dimension(dim);
                        JScrollBar bar = this.getHorizontalScrollBar();
                        if (bar != null && bar.isVisible())
                        {
                            newDim.height += bar.getHeight();
                        }
                        bar = this.getVerticalScrollBar();
                        if (bar != null && bar.isVisible())
                        {
                            newDim.width += bar.getWidth();
                        }
                        Insets borderInsets = this.getViewportBorder().getBorderInsets(this.getViewport());
                        newDim.width += borderInsets.left + borderInsets.right;
                        newDim.height += borderInsets.top + borderInsets.bottom;

                        if (this.getParent() instanceof JComponent)
                        {
                            if (!newDim.equals(oldPrefSize))
                            {
                                oldPrefSize = newDim;
                            }
                        }
                        return newDim;
                    }

                    @Override
                    public Dimension getMinimumSize()
                    {
                        Dimension minSize = super.getMinimumSize();
                        // "vertical" keeps the full preferred width as the minimum, since there is
                        // no horizontal bar, but lets the height shrink; "horizontal" does the
                        // opposite.
                        if ("vertical".equals(scrolling))
                        {
                            Dimension prefSize = this.getPreferredSize();
                            return new Dimension(prefSize.width, minSize.height);
                        }
                        else if ("horizontal".equals(scrolling))
                        {
                            Dimension prefSize = this.getPreferredSize();
                            return new Dimension(minSize.width, prefSize.height);
                        }
                        return minSize;
                    }

                };
                ((JScrollPane) comp).setOpaque(false);
                ((JScrollPane) comp).getViewport().setOpaque(false);
                ((JScrollPane) comp).setViewportBorder(BorderFactory.createEmptyBorder());
                // The border taken from the component moves onto the scroll pane; otherwise the
                // scroll pane has no border at all.
                if (compBorder != null)
                {
                    ((JScrollPane) comp).setBorder(compBorder);
                }
                else
                {
                    ((JScrollPane) comp).setBorder(BorderFactory.createEmptyBorder());
                }

                // "true" leaves both policies at the as-needed defaults.
                if ("vertical".equals(scrolling))
                {
                    ((JScrollPane) comp).setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                }
                else if ("horizontal".equals(scrolling))
                {
                    ((JScrollPane) comp).setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
                }
                else if ("always".equals(scrolling))
                {
                    ((JScrollPane) comp).setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
                    ((JScrollPane) comp).setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
                }
                // For example, width "300" with no usable height gives a minimum of 300x0.
                comp.setMinimumSize(new Dimension(Math.max(minWidthOverride, 0), Math.max(minHeightOverride, 0)));
            }
            else
            {
                // "vertical" and "horizontal" enable one direction, and "true" enables both, all
                // with hide set. "always" enables both with hide cleared.
                horizontal = false;
                vertical = false;
                hide = true;
                if ("vertical".equals(scrolling))
                {
                    vertical = true;
                }
                else if ("horizontal".equals(scrolling))
                {
                    horizontal = true;
                }
                else if ("always".equals(scrolling))
                {
                    horizontal = true;
                    vertical = true;
                    hide = false;
                }
                else
                {
                    horizontal = true;
                    vertical = true;
                }
                comp = new PageScrollingViewer(comp, vertical, horizontal, hide);
            }
        }
        // Thickens the scroll bars to 30 pixels when touch="true", or when the context's TouchHint
        // is set and the element does not say touch="false". Only JScrollPanes are affected, not
        // page viewers.
        if (comp instanceof JScrollPane && ("true".equals(element.getAttribute("touch")) || (Boolean.TRUE.equals(context.getAttribute("TouchHint")) && !"false".equals(element.getAttribute("touch")))))
        {
            ((JScrollPane) comp).getHorizontalScrollBar().setPreferredSize(new Dimension(10, 30));
            ((JScrollPane) comp).getVerticalScrollBar().setPreferredSize(new Dimension(30, 10));
        }
        // With the dashbug system property set to "true", a red line is added outside the final
        // component's existing border.
        if ("true".equals(System.getProperty("dashbug")))
        {
            // Add a border to display any components.
            if (comp instanceof JComponent)
            {
                ((JComponent) comp).setBorder(new CompoundBorder(BorderFactory.createLineBorder(Color.RED), ((JComponent) comp).getBorder()));
            }
        }
        // Possibly a wrapper around the original component; callers must add this one to the
        // layout.
        return comp;
    }

    /**
     * This looks for a "baseurl" attribute in the element. If it finds the attribute, it interprets it as an internal URL (this is used for ogml, oglml, local images, local css and other internal links). This then sets the "srcurl" attribute in the context at the local level.
     * 
     * @param xmlElement The element to check for baseurl
     * @param populatedContext The context that will be "fixed" (put srcurl attribute).
     */
    protected void checkBaseURL(Element xmlElement, IStyledElementContext<Component> populatedContext)
    {
        // The fixed baseurl becomes the context's local "srcurl". A value that is not a
        // well-formed URL is ignored and leaves any earlier srcurl in place.
        if (xmlElement.hasAttribute("baseurl"))
        {
            URL internalURL = null;
            try
            {
                internalURL = new URL(StringFixerRegistry.getSingleton().fixID(xmlElement.getAttribute("baseurl"), populatedContext));
                populatedContext.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "srcurl", internalURL);
            }
            catch (MalformedURLException e)
            {
                // Ignore.
            }
        }
    }

    /**
     * Collects direct "config" children into a key-to-content map, with both key and text content
     * fixed. Entries with an empty key or empty content are skipped, and a later duplicate key
     * overwrites an earlier one. Returns null, not an empty map, when no entry qualifies.
     */
    public static Map<String, String> getConfigMap(Element element, IStyledElementContext<Component> context)
    {
        NodeList childNodes = element.getChildNodes();
        int childLen = childNodes.getLength();
        Map<String, String> configOptions = null;
        for (int ii = 0; ii < childLen; ii++)
        {
            Node child = childNodes.item(ii);
            if (child instanceof Element)
            {
                if ("config".equals(((Element) child).getTagName()))
                {
                    String key = StringFixerRegistry.getSingleton().fixID(((Element) child).getAttribute("key"), context);
                    if (key != null && !key.isEmpty())
                    {
                        String content = StringFixerRegistry.getSingleton().fixID(XMLUtils.getSimpleTextContent((Element) child), context);
                        if (content != null && !content.isEmpty())
                        {
                            // The map is created on the first qualifying entry, which is why no
                            // entries yields null.
                            if (configOptions == null)
                            {
                                configOptions = new HashMap<String, String>();
                            }
                            configOptions.put(key, content);
                        }
                    }
                }
            }
        }
        return configOptions;
    }

    /**
     * Rebuilds the element's start tag with its attributes, masks any editlock value, and logs it
     * with the stack trace through OGScriptUtils debug, or to standard error when no utils are in
     * the context. The returned red label carries the same client properties as a normally built
     * component. For example, a slider with min="0" and editlock="x" becomes <slider min="0"
     * editlock="**********"/>.
     */
    public static JLabel displayBadValueException(Element element, IStyledElementContext<Component> context, Exception ex)
    {
        StringBuffer badValue = new StringBuffer("<" + element.getTagName());
        NamedNodeMap nnm = element.getAttributes();
        for (int i = 0; i < nnm.getLength(); i++)
        {
            badValue.append(" ");
            badValue.append(nnm.item(i).getNodeName());
            badValue.append("=\"");
            // Mask the edit lock value.
            if ("editlock".equals(nnm.item(i).getNodeName()))
            {
                badValue.append("**********");
            }
            else
            {
                // Attribute values are written exactly as they appear in the XML, without passing
                // through fixID.
                badValue.append(nnm.item(i).getTextContent());
            }
            badValue.append("\"");
        }
        badValue.append("/>");
        IOGScriptUtils utils = (IOGScriptUtils) context.getAttribute("OGScriptUtils");
        if (utils != null)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            utils.debug("Exception loading: " + badValue.toString() + "\n" + sw.getBuffer().toString());
        }
        else
        {
            ex.printStackTrace();
        }
        JLabel label = new JLabel(badValue + "\n" + ex.toString());
        label.setToolTipText(label.getText());
        label.setForeground(Color.RED);
        // The same client properties that fixComponentStyle sets let code that looks up a
        // component's element and context treat this label like any built component.
        label.putClientProperty("XMLElement", element);
        label.putClientProperty("populatedContext", context);
        return label;
    }
}
