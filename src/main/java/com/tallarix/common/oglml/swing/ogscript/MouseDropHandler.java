/*
 * Turns an ondrop script into a DropTarget that accepts copy drops on a Swing component. On each
 * drop it chooses a data flavor, reads the data and reports completion to the source. It then
 * wraps the value with the drop location and type flags in a MouseDragValueHandler.DDEvent and
 * runs the script with it. A drop that yields no data completes with false and runs no script.
 */
package com.tallarix.common.oglml.swing.ogscript;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.lnf.util.SerializableWrapper;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptHandlerProcessor;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.IOException;
import java.util.Collection;

import javax.swing.JComponent;

import org.w3c.dom.Element;

public class MouseDropHandler implements IOGScriptHandlerProcessor<Component> {
	final public static String H_MOUSE_DROP = "ondrop";

	@Override
	public HandleInstalled attatchHandler(String handler,
			String scriptContent, Element element,
			final IStyledElementContext context, final Component component) {
		if (!(component instanceof JComponent))
			return HandleInstalled.NOT_HANDLED;
		final ScriptRunnable dropRunnable = RunOGScriptTask.createRunnable(context, component, scriptContent, null,
				handler);
		if (dropRunnable == null)
			return HandleInstalled.NOT_HANDLED;
		
		((JComponent)component).setDropTarget(new DropTarget(component,DnDConstants.ACTION_COPY, new DropTargetAdapter() {
			@Override
			public void drop(final DropTargetDropEvent dtde) {
				if (dropRunnable != null) {
					dtde.acceptDrop(DnDConstants.ACTION_COPY);
					DataFlavor df = null;
					Object retObj = null;
					// The first offered flavor that is a file list, a JVM-local object reference
					// or a serialized object wins, in the source's order. For example, a source
					// listing a serialized object before a file list yields the serialized object.
					for (DataFlavor offered : dtde.getCurrentDataFlavors()) {
						if (offered.equals(DataFlavor.javaFileListFlavor)) {
							df = offered;
							break;
						} else if (offered.getMimeType().startsWith("application/x-java-jvm-local-objectref")) {
							df = offered;
							break;
						} else if (offered.getMimeType().startsWith("application/x-java-serialized-object")) {
							df = offered;
							break;
						}
					}
					if (df != null) {
						try {
								retObj = dtde.getTransferable().getTransferData(df);
							} catch (UnsupportedFlavorException e) {
								// A failed read resets df, so the text-flavor fallback below is
								// tried.
								df = null;
							} catch (IOException e) {
								System.err.println(e.getMessage() + " for mime type: " + df.getMimeType());
								df = null;
							}
					}
					if (retObj == null) {
						// The fallback takes the best text flavor among all offered; if none is
						// text, df becomes null and nothing more is read.
						df = DataFlavor.selectBestTextFlavor(dtde.getTransferable().getTransferDataFlavors());
					}
					if (retObj == null && df != null) {
						try {
							retObj = dtde.getTransferable().getTransferData(df);
						} catch (UnsupportedFlavorException e) {
							e.printStackTrace();
						} catch (IOException e) {
							System.err.println(e.getMessage() + " for mime type: " + df.getMimeType());
						}
					}
					// Tells the drag source whether data was received.
					dtde.dropComplete(retObj != null);
					if (retObj != null) {
						if (retObj instanceof SerializableWrapper) {
							// Unwrapping means the script sees the object inside a
							// SerializableWrapper, not the wrapper.
							retObj = ((SerializableWrapper)retObj).wrapped;
						}
						MouseDragValueHandler.DDEvent dropEvent = new MouseDragValueHandler.DDEvent(dtde.getSource());
						dropEvent.parentEvent = dtde;
						dropEvent.x = dtde.getLocation().x;
						dropEvent.y = dtde.getLocation().y;
						// A Collection becomes an array only when the file-list flavor was the one
						// read. Other values, including ConnectionSettings, pass through unchanged
						// and at most gain a flag.
						if (df != null && df.equals(DataFlavor.javaFileListFlavor) && retObj instanceof Collection) {
							dropEvent.isFileList = true;
							dropEvent.dropData = ((Collection)retObj).toArray();
						} else {
							if (retObj instanceof ConnectionSettings) {
								dropEvent.isConnectionSettings = true;
								dropEvent.dropData = retObj;
							} else {
								dropEvent.dropData = retObj;
							}
						}
						dropRunnable.event = dropEvent;
						dropRunnable.run();
					}
				}
			}
		}, true));

		return null;
	}
}
