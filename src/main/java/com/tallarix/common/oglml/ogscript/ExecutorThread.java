/*
 * A daemon thread that drains a queue of callbacks in arrival order, handing each to the context's
 * ogscript commands; close interrupts it to end the loop.
 */
package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.IMustBeClosed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Runs a context's queued callbacks one after another until closed. */
public abstract class ExecutorThread extends Thread implements IMustBeClosed {

	private final IStyledElementContext<?> context;
	/**
	 * Unbounded, so addCallback never blocks the scripting thread that queues work.
	 */
	private final BlockingQueue<Object> callbacks = new LinkedBlockingQueue<Object>();

	public ExecutorThread(String name, IStyledElementContext<?> context) {
		super(name);
		this.context = context;
		// Daemon, so an executor that is never closed doesn't keep the JVM alive.
		setDaemon(true);
	}

	public void addCallback(Object callback) {
		callbacks.add(callback);
	}

	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				executeCallback(context, callbacks.take());
			}
		} catch (InterruptedException ex) {
			// closed
		}
	}

	/** Run one callback through the context's ogscript commands. */
	protected void executeCallback(IStyledElementContext<?> context, Object callback) {
		// When the context has no commands under that attribute, the callback is dropped.
		Object commands = context.getAttribute("ogscript");
		if (commands instanceof AbstractOGScriptCommands) {
			((AbstractOGScriptCommands<?>) commands).executeCallback(callback);
		}
	}

	@Override
	public void close() {
		interrupt();
	}
}
