/*
 * Supplies the Swing side of a styled element context: it installs default OGScript handler
 * processors into a context-local map, rebuilds components on the Swing event dispatch thread, and
 * marshals work onto that thread. initOGScript finds or creates the "ogscriptHandlerInstaller"
 * map, then fills in any handler names it lacks. rebuild moves itself onto the UI thread if
 * needed, then walks upward from the given object until some container rebuilds, falling back to
 * the root container.
 */
package com.tallarix.common.oglml.swing.context;

import com.tallarix.common.connection.util.HierarchyHashMap;
import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.AbstractStyledElementContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.AbstractOGScriptCommandsFactory;
import com.tallarix.common.oglml.ogscript.AttributeChangeHandler;
import com.tallarix.common.oglml.ogscript.IOGScriptHandlerProcessor;
import com.tallarix.common.oglml.swing.ogscript.ButtonActionHandler;
import com.tallarix.common.oglml.swing.ogscript.LassoActionHandler;
import com.tallarix.common.oglml.swing.ogscript.MouseDragValueHandler;
import com.tallarix.common.oglml.swing.ogscript.MouseDropHandler;
import com.tallarix.common.oglml.swing.ogscript.OGScriptCommandsFactory;
import com.tallarix.common.oglml.swing.ogscript.ResizeActionHandler;
import com.tallarix.common.oglml.swing.ogscript.StandardKeyHandlers;
import com.tallarix.common.oglml.swing.ogscript.StandardMouseHandlers;
import com.tallarix.common.util.ISimpleContext;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * <p>AbstractSwingStyledElementContext provides default implementation for some abstract classes in the
 * context hierarchy as well as providing Swing based utility methods for UI thread safety.</p>
 * 
 * <p>This class provides the override implementations of the IStyledElementContext.xxxUIxxx methods for safe access
 * from the Swing EDT thread or any other thread making use of those methods.</p>
 *
 */
public abstract class AbstractSwingStyledElementContext extends AbstractStyledElementContext<Component>{

	public AbstractSwingStyledElementContext(IStyledElementContext<Component> parentContext) {
		super(parentContext);
	}
	
	protected AbstractOGScriptCommandsFactory createOgScriptCommandsFactory() {
		return new OGScriptCommandsFactory();
	}
	
	@Override
	protected void initOGScript(){
		super.initOGScript();
		
		// A map stored locally is reused as is; otherwise a new one is built and stored locally,
		// so later calls on this context find it directly.
		Map<String, IOGScriptHandlerProcessor> processorMap = (Map<String, IOGScriptHandlerProcessor>)getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "ogscriptHandlerInstaller");
		if (processorMap == null) {
			Object parentMap = getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_PARENT_ONLY, "ogscriptHandlerInstaller");
			
			// A parent value that is not a Map, including null, leads to a plain empty map.
			if (parentMap instanceof Map) {
				//Do not create a new map instance as this could be a large and unnecessary task. Simply layer the parent map.
				processorMap = new HierarchyHashMap<String, IOGScriptHandlerProcessor>((Map<String, IOGScriptHandlerProcessor>)parentMap);
			}
			else {
				processorMap = new HashMap<String, IOGScriptHandlerProcessor>();
			}
			putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "ogscriptHandlerInstaller", processorMap);
		}
		
		//install OGScript processors
		
		installOGScriptHandlerProcessors(processorMap);
		
	}
	
	/**
	 * A name already in the map keeps its processor. One StandardMouseHandlers instance is shared
	 * by every mouse name this loop fills.
	 */
	protected void installOGScriptHandlerProcessors(Map<String, IOGScriptHandlerProcessor> processorMap) {
		IOGScriptHandlerProcessor processor = null;
		
		for (String cmd : StandardMouseHandlers.HANDLERS) {
			if (!processorMap.containsKey(cmd)) {
				if (processor == null) {
					processor = new StandardMouseHandlers();
				}
				processorMap.put(cmd, processor);
			}
		}
		
		// Reset so the key loop creates its own StandardKeyHandlers instance rather than reusing
		// the mouse processor.
		processor = null;
		
		for (String key : StandardKeyHandlers.HANDLERS) {
			if (!processorMap.containsKey(key)) {
				if (processor == null) {
					processor = new StandardKeyHandlers();
				}
				processorMap.put(key, processor);
			}
		}
		
		if (!processorMap.containsKey("dragvalue")) {
			processorMap.put("dragvalue", new MouseDragValueHandler());
		}
		
		if (!processorMap.containsKey("ondrop")) {
			processorMap.put("ondrop", new MouseDropHandler());
		}
		
		if (!processorMap.containsKey("attributechange")) {
			processorMap.put("attributechange", new AttributeChangeHandler());
		}
		
		if (!processorMap.containsKey("onaction")) {
			processorMap.put("onaction", new ButtonActionHandler());
		}
		
		// Each lasso event name that is filled gets a separate LassoActionHandler instance.
		if (!processorMap.containsKey("onlassoover")) {
			processorMap.put("onlassoover", new LassoActionHandler());
		}
		
		if (!processorMap.containsKey("onlassoout")) {
			processorMap.put("onlassoout", new LassoActionHandler());
		}
		
		if (!processorMap.containsKey("onlassostart")) {
			processorMap.put("onlassostart", new LassoActionHandler());
		}
		
		if (!processorMap.containsKey("onlassostop")) {
			processorMap.put("onlassostop", new LassoActionHandler());
		}
		
		if (!processorMap.containsKey("onresize")) {
			processorMap.put("onresize", new ResizeActionHandler());
		}

	}
	
	/**
	 * Runs onload handlers, then lays out and repaints the reloaded object if it is a JComponent,
	 * and validates and repaints the root container if it is an AWT Component.
	 */
	protected void refreshRebuiltComponentInEDT(Object reloadedObj, RebuildEvent rebuildEvent) {
		runOnLoads(rebuildEvent);
		
		if (reloadedObj instanceof JComponent) {
			((JComponent)reloadedObj).doLayout();
			((JComponent)reloadedObj).repaint();
		}
		
		IReloadableContainer root = getRootContainer();
		if (root instanceof Component) {
			((Component)root).validate();
			((Component)root).repaint();
		}
	}
	
	@Override
	public void rebuild(final Object component, final RebuildEvent evt) {
		if (isClosed()) {
			return;
		}
		
		// Off the event dispatch thread, the same call is handed to runInUIThread and this
		// invocation returns without doing any work itself.
		if (!isUIThread()) {
			runInUIThread(new Runnable() {
				@Override
				public void run() {
					rebuild(component, evt);
				}
			});
			return;
		}
		
		boolean success = false;
		
		Object current = component;
		// A context stands for the container it populated, read from its "populatedContainer"
		// attribute.
		if (current instanceof IStyledElementContext) {
			current = ((IStyledElementContext<Component>)current).getAttribute("populatedContainer");
		}
		
		// The walk stops with success when a container's rebuild returns true or when the Swing
		// parent chain runs out; it stops without success when it reaches an object that is not a
		// Component.
		while (current != null) {
			// Checked on each step, since a rebuild may close this context while the walk is still
			// running.
			if (isClosed()) {
				return;
			}
			
			if (current instanceof IReloadableContainer) {
				try {
					if (!((IReloadableContainer)current).rebuild(evt)) {
						current = ((IReloadableContainer)current).getParentObject();
					}
					else {
						success = true;
						break;
					}
						
				} catch (OGLMLException ex) {
					// A failing container is treated like one that declined, and the walk moves on
					// to its parent object.
					ex.printStackTrace();
					
					current = ((IReloadableContainer)current).getParentObject();
				}
			}
			else if (current instanceof JComponent) {
				// A plain JComponent may carry its rebuilder as the "rebuilder" client property;
				// for example, a panel whose rebuilder returns false sends the walk to that
				// rebuilder's parent object.
				Object reload = ((JComponent)current).getClientProperty("rebuilder");

				if (reload instanceof IReloadableContainer) {
					try {
						if (!((IReloadableContainer)reload).rebuild(evt)) {
							current = ((IReloadableContainer)reload).getParentObject();
							continue;
						}
						else {
							success = true;
							break;
						}
							
					} catch (OGLMLException ex) {
						ex.printStackTrace();
						
						current = ((IReloadableContainer)reload).getParentObject();
						continue;
					}
				}
				else {
					current = ((JComponent)current).getParent();
					// Reaching the top of the Swing hierarchy without finding a rebuilder counts
					// as success, so the root fallback is skipped.
					if (current == null) {
						success = true;
						break;
					}
					else {
						continue;
					}
				}
			}
			else if (current instanceof Component) {
				current = ((Component)current).getParent();
				if (current == null) {
					success = true;
					break;
				}
			}
			else {
				// Any other object ends the walk with success still false.
				current = null;
			}
		}
		
		// If no ancestor rebuilt, the whole root container is rebuilt instead, and rebuildComplete
		// is not called on this path.
		if (!success) {
			IReloadableContainer root = getRootContainer();			
			if (root != null) {
				try {
					root.rebuild(evt);
				} catch (OGLMLException ex) {
					ex.printStackTrace();
				}
			}
		}
		else {
			rebuildComplete(component, evt);
		}
	}
	
	
	@Override
	public boolean isUIThread() {
		return SwingUtilities.isEventDispatchThread();
	}
	
	@Override
	public void runInUIThread(Runnable runnable, boolean later) {
		if (runnable == null) {
			return;
		}
		// Only a call already on the event dispatch thread with later false runs inline; every
		// other call is queued with invokeLater and runs after this method returns.
		if (later || !isUIThread()) {
			SwingUtilities.invokeLater(runnable);
		}
		else {
			runnable.run();
		}
	}

}
