/*
 * Sends callbacks that are JavaFX JSObjects back into a web page. The call runs on the JavaFX
 * application thread and invokes the page's runCallback function through the WebEngine stored
 * under the context's "web" attribute. Every other callback is handled by ExecutorThread.
 */
package com.tallarix.common.oglml.swing.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.ExecutorThread;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

import netscape.javascript.JSObject;

public class SwingContextExecutorThread extends ExecutorThread
{
	public SwingContextExecutorThread(String name, IStyledElementContext<?> context)
	{
		super(name, context);
	}
	

	@Override
	protected void executeCallback(IStyledElementContext<?> context, Object callback)
	{
		if (callback instanceof JSObject)
		{
			// WebEngine must be used on the JavaFX application thread, so the call is queued
			// there.
			Platform.runLater(() -> {
				WebEngine engine = (WebEngine)context.getAttribute("web");

				// With no engine stored under "web", the callback is dropped.
				if (engine != null)
				{
					JSObject window = (JSObject)engine.executeScript("window");

					window.call("runCallback", callback);
				}
			});
		}
		else
		{
			super.executeCallback(context, callback);
		}
	}
}
