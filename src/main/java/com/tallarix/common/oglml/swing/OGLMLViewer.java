/*
 * Opens an OGLML document in a Swing window. open reads the document, makes a root context holding
 * the source URL, document element and root panel, builds the panel once through
 * RootPanel.rebuild, then queues a work item that shows the frame after the pending container
 * work. Closing the frame closes the context, and main also exits the JVM.
 */
package com.tallarix.common.oglml.swing;

import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IXMLLayoutDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.URLLayoutDescriptorReader;
import com.tallarix.common.oglml.elementfactories.OGLMLContainerWorkQueue;
import com.tallarix.common.oglml.elementfactories.swing.DefaultElementFactory;
import com.tallarix.common.oglml.swing.context.SwingStyledElementContext;
import com.tallarix.common.util.ISimpleContext;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

/**
 * The start: shows an OGLML panel file in a window. Usage: OGLMLViewer &lt;file or URL&gt;.
 */
public class OGLMLViewer {
	public final JFrame frame;
	public final SwingStyledElementContext context;

	private OGLMLViewer(JFrame frame, SwingStyledElementContext context) {
		this.frame = frame;
		this.context = context;
	}

	/**
	 * The window's content panel; a rebuild closes what the earlier build made and builds the whole
	 * document again.
	 */
	private static class RootPanel extends JPanel implements IReloadableContainer {
		private static final long serialVersionUID = 1L;
		private final SwingStyledElementContext context;
		private final Element element;

		RootPanel(SwingStyledElementContext context, Element element) {
			this.context = context;
			this.element = element;
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		}

		@Override
		public boolean rebuild(RebuildEvent evt) throws OGLMLException {
			context.closeBuilt();
			removeAll();
			Component[] comps = DefaultElementFactory.getDefault().getStyledElement(element, context);
			for (int i = 0; comps != null && i < comps.length; i++) {
				add(comps[i]);
			}
			// Components added after the panel is displayed need revalidate and repaint to be laid
			// out and shown.
			revalidate();
			repaint();
			return true;
		}

		@Override
		public Object getParentObject() {
			return null;
		}
	}

	/**
	 * Reads the panel, builds it in a new root context and returns at once; the window is shown
	 * (after the on-load scripts) once the queued container work is done. Call on the event thread.
	 */
	public static OGLMLViewer open(URL url) throws Exception {
		Element doc = ((IXMLLayoutDescriptor) new URLLayoutDescriptorReader(url, null).getLayoutDescriptor()).getLayoutElement();
		// A null parent makes this a root context, whose formatter has no parent formatter.
		final SwingStyledElementContext context = new SwingStyledElementContext(null);
		context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "srcurl", url);
		context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "documentElement", doc);
		RootPanel root = new RootPanel(context, doc);
		context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "rootContainer", root);
		// The title is the last path segment, e.g. /panels/demo.xml gives demo.xml.
		final JFrame frame = new JFrame(new File(url.getPath()).getName());
		frame.setContentPane(root);
		// Disposing, rather than hiding, is what makes windowClosed fire and close the context.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				context.close();
			}
		});
		// The first build runs synchronously here; nested containers may still queue work on the
		// context.
		root.rebuild(new RebuildEvent(null));
		// This item re-queues itself while the queue holds anything: with two items pending it
		// goes back behind them, and its body runs only on a turn where the size reads 0.
		OGLMLContainerWorkQueue.invokeLast(context, new OGLMLContainerWorkQueue.OGLMLWork() {
			@Override
			public void run() {
				// Work queued after this one (nested containers) goes first.
				if (OGLMLContainerWorkQueue.getQueue(context).getQueueSize() > 0) {
					OGLMLContainerWorkQueue.invokeLast(context, this);
					return;
				}
				// On-load scripts run before pack, so size changes they make count in the window's
				// size.
				context.runOnLoads(null);
				frame.pack();
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
		return new OGLMLViewer(frame, context);
	}

	public static void main(String[] args) throws Exception {
		// An existing file path is turned into a file URL; anything else must parse as a URL, or
		// MalformedURLException ends main.
		final URL url = new File(args[0]).exists() ? new File(args[0]).toURI().toURL() : new URL(args[0]);
		// open builds Swing components, so it runs on the event thread; invokeAndWait rethrows its
		// wrapped exception as an InvocationTargetException out of main.
		SwingUtilities.invokeAndWait(() -> {
			try {
				open(url).frame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) {
						System.exit(0);
					}
				});
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		});
	}
}
