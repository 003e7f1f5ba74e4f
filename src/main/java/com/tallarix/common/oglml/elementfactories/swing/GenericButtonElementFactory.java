/*
 * Builds one Swing button for a button element, picking its class from the buttontype attribute,
 * and wires each task child to run on the button's action events. Task elements can also arrive
 * later through the acceptor stored as the button's "AddTaskAcceptor" client property, which sends
 * them through the same processSingleTask used for the child tasks.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptTaskQueue;
import com.tallarix.common.oglml.utils.AbstractTaskAcceptor;
import com.tallarix.swingbean.RossButton;
import com.tallarix.swingbean.RossToggleButton;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class simply builds a button from the equivalent OGML tag.
 * 
 *
 */
public class GenericButtonElementFactory extends AbstractElementFactory {
    /**
     * The tag name handled by this class.
     */
    public static final String TAG_NAME = "button";

    /**
     * One queue and one ActionListener per task element, so with two task children a single click
     * runs both queues; a null queue adds no listener.
     */
    private void processSingleTask(final AbstractButton button,
            final Element element,
            final IStyledElementContext<Component> context) {
        final OGScriptTaskQueue<Component> taskQueue = OGScriptTaskQueue
                .createQueueAndAddTask(button, context, element);
        if (taskQueue != null) {
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent evt) {
                    taskQueue.executeTasks(context, evt);
                }
            });
        }
    }

    @Override
    public Component[] getStyledElement(final Element element,
            final IStyledElementContext<Component> context)
            throws OGLMLException {
        final AbstractButton button;
        // buttontype is compared exactly and case-sensitively against the raw attribute, without
        // the string fixer; any other value, or none, gives a plain JButton.
        if ("push".equals(element
                .getAttribute("buttontype"))) {
            button = new RossButton();
        } else if ("toggle".equals(element
                .getAttribute("buttontype"))) {
            button = new RossToggleButton();
        } else if ("checkbox".equals(element
                .getAttribute("buttontype"))) {
            button = new JCheckBox();
        } else if ("radio".equals(element
                .getAttribute("buttontype"))) {
            button = new JRadioButton();
        } else { // default button type
            button = new JButton();
        }
        // Only an exact "true" for toggled preselects the button, whatever its type.
        if ("true".equals(element.getAttribute("toggled"))) {
            button.setSelected(true);
        }
        // Unlike label tags, the name is used as written, not passed through the string fixer,
        // before format info is removed.
        if (element.hasAttribute("name")) {
            button.setText(context.getControlFormatter().removeFormatInfo(
                    element.getAttribute("name")));
        }
        // flat does nothing but set the component name.
        if ("true".equals(element.getAttribute("flat"))) {
            button.setName("Button.Arrow.Flat");
        }
        final AbstractTaskAcceptor buttonTaskAcceptor = new AbstractTaskAcceptor(
                context, element, "task") {

            public void processNewTask(final Element taskElement) {
                processSingleTask(button, taskElement, context);
            }
        };
        button.putClientProperty("AddTaskAcceptor",
                buttonTaskAcceptor);
        final NodeList nl = element.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            final Node node = nl.item(i);
            if (node instanceof Element) {
                // Only direct children tagged exactly "task" are wired here; later tasks come
                // through the acceptor above.
                if ("task".equals(((Element) node).getTagName())) {
                    processSingleTask(button, (Element) node, context);
                }
            }
        }
        addGPIListener(button, element, context);
        // Styling is applied after the listeners and tasks are attached, as the last step before
        // returning the single button.
        fixComponentStyle(element, context, button);
        return new Component[] { button };
    }
}
