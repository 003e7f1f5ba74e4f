package com.tallarix.common.oglml.timers;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.Timer;

import org.w3c.dom.Element;

/**
 * Factory for the timer and timertask tags; neither renders anything. A timer is a Swing timer
 * registered under its id that ticks every rate milliseconds, started once the panel has loaded when
 * start="true" and stopped when its context closes. A timertask runs its OGScript on every tick of
 * the timer named by timerid.
 */
public class TimerTagElementFactory implements IStyledElementFactory<Component> {

	@Override
	public Component[] getStyledElement(Element element, IStyledElementContext<Component> context) throws OGLMLException {
		StringFixerRegistry fixer = StringFixerRegistry.getSingleton();
		if ("timer".equalsIgnoreCase(element.getNodeName())) {
			Timer timer = new Timer(StringParseUtils.parseIntSafe(fixer.fixID(element.getAttribute("rate"), context)), null);
			context.putElementById(fixer.fixID(element.getAttribute("id"), context), timer);
			context.addElementToCleanUp(() -> timer.stop());
			if ("true".equals(fixer.fixID(element.getAttribute("start"), context))) {
				OGScriptStatics.addOnLoad(context, () -> timer.start());
			}
		} else {
			ScriptRunnable task = RunOGScriptTask.createRunnable(context, null, XMLUtils.getSimpleTextContent(element), null, "timertask");
			// An empty or uncompilable task (already logged) is left out.
			if (task == null)
				return new Component[0];
			String timerId = fixer.fixID(element.getAttribute("timerid"), context);
			ActionListener tick = e -> task.run();
			// The timer is looked up once the panel has loaded, so it may be declared after its task.
			OGScriptStatics.addOnLoad(context, () -> {
				Collection<Object> found = context.getElementsById(timerId);
				if (found != null) {
					for (Object o : found) {
						if (o instanceof Timer) {
							((Timer) o).addActionListener(tick);
							context.addElementToCleanUp(() -> ((Timer) o).removeActionListener(tick));
						}
					}
				}
			});
		}
		return new Component[0];
	}
}
