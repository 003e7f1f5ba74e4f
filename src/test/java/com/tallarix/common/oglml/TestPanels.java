package com.tallarix.common.oglml;

import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.oglml.swing.OGLMLViewer;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/**
 * Starts the program on a panel file the way a user does and gives tests access to what it built.
 */
public final class TestPanels {

	private TestPanels() {
	}

	/** A fresh folder for a panel and the files beside it. */
	public static Path dir() throws Exception {
		return Files.createTempDirectory("panel");
	}

	public static Path write(Path dir, String name, String text) throws Exception {
		return Files.writeString(dir.resolve(name), text);
	}

	/** Writes the xml as panel.xml in a fresh folder and opens it. */
	public static OGLMLViewer open(String xml) throws Exception {
		return open(write(dir(), "panel.xml", xml));
	}

	public static OGLMLViewer open(Path file) throws Exception {
		OGLMLViewer viewer = edt(() -> OGLMLViewer.open(file.toUri().toURL()));
		settle(viewer);
		return viewer;
	}

	public static <T> T edt(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception ex) {
				failure[0] = ex;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		return (T) result[0];
	}

	/** Waits until the viewer's build queue is empty and the event thread has nothing left to do. */
	public static void settle(OGLMLViewer viewer) throws Exception {
		for (int quiet = 0, i = 0; quiet < 3 && i < 500; i++) {
			Thread.sleep(10);
			int size = edt(() -> OGLMLContainerWorkQueue.getQueue(viewer.context).getQueueSize());
			quiet = size == 0 ? quiet + 1 : 0;
		}
	}

	/** The first component registered under the id, or null. */
	public static Component byId(OGLMLViewer viewer, String id) throws Exception {
		return edt(() -> {
			Collection<Object> all = viewer.context.getElementsById(id);
			if (all != null) {
				for (Object o : all) {
					if (o instanceof Component) {
						return (Component) o;
					}
				}
			}
			return null;
		});
	}

	/** All components of the type under root (root included), in order. */
	public static <T> List<T> all(Component root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Container) {
			for (Component c : ((Container) root).getComponents()) {
				found.addAll(all(c, type));
			}
		}
		return found;
	}

	public static void close(OGLMLViewer viewer) throws Exception {
		edt(() -> {
			viewer.frame.dispose();
			viewer.context.close();
			return null;
		});
	}
}
