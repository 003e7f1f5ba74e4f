/*
 * Builds no visible component for an ogscript element. Instead it routes each name in the handles
 * attribute to the onload or onclose lists, or to a handler processor. Processors are looked up in
 * the map stored under the context attribute ogscriptHandlerInstaller. Handles that must wait for
 * targets, or that a processor asks to re-run, are collected and attached by an on-load command.
 * The addEvents methods attach scripts through those processors. For onchange on a JTabbedPane,
 * addEvents also installs a ChangeListener that runs the script with the selected tab's index and
 * title substituted.
 */
package com.tallarix.common.oglml.elementfactories.swing;

import com.tallarix.common.connection.util.HierarchyHashMap;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.ogscript.IOGScriptHandlerProcessor;
import com.tallarix.common.oglml.ogscript.IScriptFixer;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class OGScriptElementFactory implements IStyledElementFactory<Component> {

	private static Logger cat = LoggerFactory.getLogger(OGScriptElementFactory.class);

	public static final String TAG_NAME = "ogscript";

	public static IOGScriptHandlerProcessor getProcessor(String handle, ISimpleContext ctx) {
		@SuppressWarnings("unchecked")
		Map<String, IOGScriptHandlerProcessor> processors = (Map<String, IOGScriptHandlerProcessor>) ctx
				.getAttribute("ogscriptHandlerInstaller");
		if (processors != null) {
			return processors.get(handle);
		}
		return null;
	}

	public static Collection<String> getProcessorList(ISimpleContext ctx) {
		@SuppressWarnings("unchecked")
		Map<String, IOGScriptHandlerProcessor> processors = (Map<String, IOGScriptHandlerProcessor>) ctx
				.getAttribute("ogscriptHandlerInstaller");

		if (processors instanceof HierarchyHashMap) {
			return ((HierarchyHashMap<String, IOGScriptHandlerProcessor>) processors).getCombinedKeySet();
		} else if (processors == null) {
			return null;
		} else {
			return processors.keySet();
		}
	}

	@Override
	public Component[] getStyledElement(final Element element, final IStyledElementContext<Component> context)
			throws OGLMLException {

		// Skips the element when use is "online" on an offline device or "offline" on an online
		// one; returning null yields no components.
		if (element.hasAttribute("use")) {
			String useStr = element.getAttribute("use");
			boolean isOffline = Boolean.TRUE.equals(context.getAttribute("OfflineDevice"));
			if ((isOffline && "online".equals(useStr)) || (!isOffline && "offline".equals(useStr))) {
				return null;
			}
		}

		final Map<String, String> events = new HashMap<String, String>();
		// A script attribute, when present, takes precedence over the element's text body.
		String script = element.getTextContent();
		if (element.hasAttribute("script")) {
			script = element.getAttribute("script");
		}

		// For example, "onLoad; onClick" splits to "onLoad" and " onClick", which the loop trims
		// and lower-cases to "onload" and "onclick".
		String[] handles = element.getAttribute("handles").split("[,;]");
		for (String handle : handles) {
			handle = handle.trim().toLowerCase();
			// With a targetid, handlers are deferred to load time so that the target components
			// exist before anything is attached to them.
			if (element.hasAttribute("targetid") && !"onload".equals(handle)
					&& !"onclose".equals(handle)) {

				events.put(handle, script);
			} else if (!"onload".equals(handle) && !"onclose".equals(handle)) {
				IOGScriptHandlerProcessor processor = getProcessor(handle, context);
				if (processor != null) {
					IOGScriptHandlerProcessor.HandleInstalled result = processor.attatchHandler(handle, script,
							element, context, null);

					// RUN_ON_LOAD keeps the handle so that it is attached again, with a null
					// target, once the page has loaded.
					if (result == IOGScriptHandlerProcessor.HandleInstalled.RUN_ON_LOAD) {
						events.put(handle, script);
					}
				}
			} else if ("onload".equals(handle)) {
				OGScriptStatics.addOnLoad(context, script);
			} else if ("onclose".equals(handle)) {
				OGScriptStatics.addOnClose(context, script);
			}
		}

		if (!events.isEmpty()) {
			// Runs after the page is built, when getElementsById can resolve the target ids.
			OGScriptStatics.getOnLoadCommands(context).add(new Runnable() {
				@Override
				public void run() {
					// Without targetid the handlers are attached again with no target, as at build
					// time.
					if (!element.hasAttribute("targetid")) {
						addEvents(context, element, events, null);
						return;
					}
					String targetIds = StringFixerRegistry.getSingleton()
							.fixID(element.getAttribute("targetid"), context);
					String[] ids = targetIds.split("[,;]");
					for (String id : ids) {
						Collection<Object> objs = context.getElementsById(id.trim());
						if (objs != null) {
							for (Object obj : objs) {
								if (obj instanceof Component) {
									addEvents(context, element, events, (Component) obj);
								}
							}
						}
					}
				}
			});
		}
		// The element contributes an empty array, so nothing is added to the layout.
		return new Component[0];
	}

	public static void addEvents(final IStyledElementContext<Component> context, final Element element,
			final Map<String, String> scripts, final Component component) {

		for (String handle : scripts.keySet()) {
			IOGScriptHandlerProcessor processor = getProcessor(handle, context);
			if (processor != null) {

				processor.attatchHandler(handle, scripts.get(handle), element, context, component);
			}
		}

		// Runs in addition to any onchange processor; a null or non-tab component gets no listener
		// here.
		if (scripts.containsKey("onchange")) {
			final String script = scripts.get("onchange");
			if (component instanceof JTabbedPane) {

				IScriptFixer fixer = new IScriptFixer() {
					@Override
					public String fixScript(String text) {
						text = text.replace("%selectedIndex%",
								String.valueOf(((JTabbedPane) component).getSelectedIndex()));

						Component selComp = ((JTabbedPane) component).getSelectedComponent();
						// Stays empty when no tab is selected, so %selectedName% is replaced with
						// nothing.
						String compName = "";
						if (selComp != null) {
							compName = ((JTabbedPane) component).getTitleAt(((JTabbedPane) component).getSelectedIndex());
						}

						text = text.replace("%selectedName%", compName);

						return text;
					}
				};

				final ScriptRunnable scriptRunnable = RunOGScriptTask.createRunnable(context, component, script, fixer,
						"onchange");

				((JTabbedPane) component).addChangeListener(new ChangeListener() {

					@Override
					public void stateChanged(ChangeEvent e) {
						// Event and thisObj are refreshed before each run, so the script sees the
						// event that fired it and its source tab.
						scriptRunnable.event = e;
						scriptRunnable.thisObj = e.getSource();

						scriptRunnable.run();
					}
				});
			}
		}

	}

	public static void addEvents(final IStyledElementContext<Component> context, final Element element,
			final Component component) {

		// Applies the same online/offline use filter as getStyledElement.
		if (element.hasAttribute("use")) {
			String useStr = element.getAttribute("use");
			boolean isOffline = Boolean.TRUE.equals(context.getAttribute("OfflineDevice"));
			if ((isOffline && "online".equals(useStr)) || (!isOffline && "offline".equals(useStr))) {
				return;
			}
		}

		Map<String, String> events = null;
		Collection<String> attribsToCheck = getProcessorList(context);

		if (attribsToCheck == null) {
			return;
		}

		// Only attributes whose names match registered handle names are collected; for example, a
		// registered "onclick" plus onclick="x" gives {onclick: x}.
		for (String attrib : attribsToCheck) {
			if (element.hasAttribute(attrib)) {
				if (events == null) {
					events = new HashMap<String, String>();
				}
				events.put(attrib, element.getAttribute(attrib));
			}
		}

		// No map is built and nothing is attached when no attribute matched.
		if (events != null) {
			addEvents(context, element, events, component);
		}
	}
}
