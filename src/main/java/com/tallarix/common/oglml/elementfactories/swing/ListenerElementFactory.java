/*
 * Builds a listener server from the element's settings and tasks, optionally with a toggle button
 * that starts and stops it. The button is created and styled first, because createListener
 * receives it (or null). Its action listener then starts or stops the server to match its
 * selection. Unless the "autostart" setting is "false", a start is queued as an on-load task. The
 * element yields either the button alone or no component.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.connection.util.IGenericServer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.AbstractListenerElementFactory;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Map;

import javax.swing.JToggleButton;

import org.w3c.dom.Element;

/**
 * Factory for listener servers, optionally controlled by a toggle button.
 */
public class ListenerElementFactory extends AbstractListenerElementFactory<Component> {


	/**
	 * Defaults initialization.
	 */
	public ListenerElementFactory() {
	}

	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException {

		final Map<String, Object> settings = parseSettings(element);
		// Only buttontype "toggle" creates a button; any other value, or none, leaves the element
		// without a visible component.
		final boolean showToggle = "toggle".equals(element.getAttribute("buttontype"));
		final JToggleButton connectionControl = (showToggle) ? new JToggleButton() : null;
		if (connectionControl != null) {
			if (element.hasAttribute("name")) {
				connectionControl.setText(StringFixerRegistry.getSingleton().fixID(element.getAttribute("name"), context));
			}
			if ("true".equals(element.getAttribute("flat"))) {
				connectionControl.setName("Button.Arrow.Flat");
			}
			// The flat name is set before fixComponentStyle runs, so styling sees it.
			AbstractElementFactory.fixComponentStyle(element, context, connectionControl);
		}

		final IGenericServer server = createListener(settings, loadTasks(element, context), context, connectionControl);

		if (connectionControl != null) {
			connectionControl.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						// The selection has already changed when the action fires, so a selected
						// button means start and a cleared one means stop.
						if (connectionControl.isSelected()) {
							server.start();
						} else {
							server.stop();
						}
					} catch (IOException ex) {
						// Restore the toggle to the server's actual state.
						connectionControl.setSelected(server.isStarted());
					}

				}
			});

		}

		// The check is against the string "false", so a missing setting or any other value
		// autostarts. An IOException from this start is dropped.
		if (!"false".equals(settings.get("autostart"))) {
			OGScriptStatics.addOnLoad(context, new Runnable() {
				@Override
				public void run() {
					try {
						server.start();
					} catch (IOException ex) {
						// Ignore
					}

				}
			});

		}
		if (connectionControl == null) {
			return new Component[0];
		} else {
			return new Component[] { connectionControl };
		}
	}

}
