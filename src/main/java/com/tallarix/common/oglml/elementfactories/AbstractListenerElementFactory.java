/*
 * Turns a listener element into a loopback TCP server that hands each received text line to the
 * element's task children as an event. parseSettings and loadTasks read the attributes and tasks,
 * and createListener wraps them in a LineServer whose stop is tied to the context's clean-up. One
 * daemon thread accepts clients and one more reads each client, while every line runs the shared
 * task queue on the UI thread.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.connection.util.IGenericServer;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptTaskQueue;
import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractButton;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the listener tag: a TCP server on this machine, on the port the element names, that
 * runs the element's task children with each line it receives (the line is the event).
 */
public abstract class AbstractListenerElementFactory<T> implements IStyledElementFactory<T> {

	/** The element's attributes, as text. */
	protected Map<String, Object> parseSettings(Element element) {
		Map<String, Object> settings = new HashMap<String, Object>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			settings.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		return settings;
	}

	/** The element's task children as one queue. */
	protected OGScriptTaskQueue<T> loadTasks(Element element, IStyledElementContext<T> context) {
		OGScriptTaskQueue<T> tasks = new OGScriptTaskQueue<T>(new ArrayList<ScriptRunnable>());
		NodeList nl = element.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			// Only direct children named task count, in document order; text nodes and other tags
			// are skipped.
			if (node instanceof Element && "task".equals(((Element) node).getTagName())) {
				tasks.addTask(context, null, (Element) node);
			}
		}
		return tasks;
	}

	/**
	 * A server on the loopback address and the "port" setting, stopped when the context closes.
	 * A button control shows whether it runs.
	 */
	protected IGenericServer createListener(Map<String, Object> settings, OGScriptTaskQueue<T> tasks,
			IStyledElementContext<T> context, Object control) {
		// A missing port setting fails with a NullPointerException and non-digit text with a
		// NumberFormatException; blanks are trimmed first, so " 8080 " gives port 8080.
		LineServer server = new LineServer(Integer.parseInt(settings.get("port").toString().trim()), tasks, context, control);
		context.addElementToCleanUp(server::stop);
		return server;
	}

	private class LineServer implements IGenericServer {
		private final int port;
		private final OGScriptTaskQueue<T> tasks;
		private final IStyledElementContext<T> context;
		private final Object control;
		/**
		 * A concurrent set, because the accept and reader threads add and remove clients while
		 * stop walks it.
		 */
		private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
		private ServerSocket server;

		LineServer(int port, OGScriptTaskQueue<T> tasks, IStyledElementContext<T> context, Object control) {
			this.port = port;
			this.tasks = tasks;
			this.context = context;
			this.control = control;
		}

		@Override
		public synchronized void start() throws IOException {
			if (server == null) {
				// The accept thread gets the socket directly, so it keeps its own reference after
				// stop sets the field to null.
				final ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
				server = socket;
				daemon(() -> accept(socket));
			}
			showState();
		}

		@Override
		public synchronized void stop() {
			if (server != null) {
				// Closing the server socket makes the pending accept throw, ending the accept
				// thread; closing each client likewise ends its reader, which then removes itself
				// from the set.
				close(server);
				server = null;
				for (Socket client : clients) {
					close(client);
				}
			}
			showState();
		}

		@Override
		public synchronized boolean isStarted() {
			return server != null;
		}

		private void accept(ServerSocket socket) {
			try {
				while (true) {
					final Socket client = socket.accept();
					clients.add(client);
					daemon(() -> read(client));
				}
			} catch (IOException ex) {
				// closed
			}
		}

		private void read(Socket client) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					final String event = line;
					// Each line gets its own final copy for the lambda; lines from every client
					// run the same task queue.
					context.runInUIThread(() -> tasks.executeTasks(context, event), true);
				}
			} catch (IOException ex) {
				// closed
			} finally {
				clients.remove(client);
			}
		}

		private void showState() {
			if (control instanceof AbstractButton) {
				// The state is read under the caller's lock, so the UI shows the state at the time
				// of the call.
				final boolean started = isStarted();
				context.runInUIThread(() -> ((AbstractButton) control).setSelected(started), true);
			}
		}

		private void daemon(Runnable r) {
			Thread t = new Thread(r, "listener " + port);
			// Daemon threads do not keep the JVM running once the rest of the program ends.
			t.setDaemon(true);
			t.start();
		}

		private void close(Closeable c) {
			try {
				c.close();
			} catch (IOException ex) {
				// already closed
			}
		}
	}
}
