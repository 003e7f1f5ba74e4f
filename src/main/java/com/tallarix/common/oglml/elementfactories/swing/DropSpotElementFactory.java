package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.widgets.DropSpotPanel;

import java.awt.Component;

import org.w3c.dom.Element;

/**
 * This class builds a drop spot to use for drag and drop.
 * 
 *
 */
public class DropSpotElementFactory extends AbstractElementFactory {
    /**
     * The tag name handled by this class.
     */
    public static final String TAG_NAME = "dropspot";

    /**
     * The element is used only for styling. Each call returns a new panel, and the array always
     * holds exactly one component.
     */
    @Override
    public Component[] getStyledElement(final Element pElement,
            final IStyledElementContext<Component> pContext)
            throws OGLMLException {
        final Component[] comps = {
            new DropSpotPanel()
        };
        fixComponentStyle(pElement, pContext, comps);
        return comps;
    }
}
