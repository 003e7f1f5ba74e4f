/*
 * Builds a button for hide and reveal tags that, on each click, sends reveal-state changes for
 * listed ids to the context's root reveal listener. The name, targetid and hideid attributes go
 * through the string fixer once, when the button is built, not on each click.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.w3c.dom.Element;

/**
 * This class builds a dummy button that is used to hide or reveal another section of the UI.
 * 
 *
 */
public class HideOrRevealElementFactory extends AbstractElementFactory {
    /**
     * The tag name handled by this class.
     */
    public static final String TAG_NAME_HIDE = "hide";

    /**
     * The second tag name handled by this class.
     */
    public static final String TAG_NAME_REVEAL = "reveal";

    @Override
    public Component[] getStyledElement(final Element element,
            final IStyledElementContext<Component> context)
            throws OGLMLException {
        final String nodeType = element.getTagName().toLowerCase();
        final String labelName = StringFixerRegistry.getSingleton().fixID(
                element.getAttribute("name"),
                context);
        final String revealID = StringFixerRegistry.getSingleton().fixID(
                element.getAttribute("targetid"),
                context);
        final String hideID = StringFixerRegistry.getSingleton().fixID(
                element.getAttribute("hideid"), context);
        // The tag name is compared after lower-casing, so "Reveal" counts as reveal; any other tag
        // handled here acts as hide.
        final boolean reveal = TAG_NAME_REVEAL.equals(nodeType);
        final JButton button = new JButton(labelName);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // State 0 reveals the target, state 1 hides it
                String[] ids = revealID.split("[,;]");
                for (final String id : ids) {
                    if (id.trim().length() > 0) {
                        // targetid ids get state 0 on a reveal tag and 1 on a hide tag; the final
                        // true is passed the same in every call.
                        if (reveal) {
                            context.getRootRevealListener().revealStateChange(
                                    context, id,
                                    0,
                                    true);
                        } else {
                            context.getRootRevealListener().revealStateChange(
                                    context, id, 1, true);
                        }
                    }
                }
                // hideid ids always get state 1, after the targetid ids, so an id in both lists of
                // a reveal tag receives 0 and then 1.
                ids = hideID.split("[,;]");
                for (final String id : ids) {
                    if (id.trim().length() > 0) {
                        context.getRootRevealListener().revealStateChange(
                                context, id, 1, true);
                    }
                }
            }
        });
        fixComponentStyle(element, context, button);
        return new Component[] { button };
    }
}
