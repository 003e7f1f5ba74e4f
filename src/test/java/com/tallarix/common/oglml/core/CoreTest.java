/*
 * Each test writes a panel document to a temporary folder, opens it through TestPanels the way a
 * user would, and checks what was built. Components are found by id with TestPanels.byId, and
 * label texts are read in tree order with the labels and collect helpers. Any Swing call is
 * wrapped in TestPanels.edt so that it runs on the event thread. TestPanels.settle waits for the
 * build queue to empty, so assertions made after it see the finished window. Most tests end with
 * TestPanels.close; the context-tree test instead disposes the frame itself and checks what
 * closing ran.
 */
package com.tallarix.common.oglml.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.oglml.IReloadAndChangeContentContainer;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.TestPanels;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.swing.AbstractElementFactory;
import com.tallarix.common.oglml.elementfactories.swing.DefaultElementFactory;
import com.tallarix.common.oglml.ogscript.IOGScriptHandlerProcessor;
import com.tallarix.common.oglml.swing.OGLMLViewer;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JWindow;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Contexts, ids, the build queue, string fixing and lookups, each run from the start on a panel file.
 */
public class CoreTest {

	/** Every label text in the window; red ones are prefixed "RED:". */
	private static List<String> labels(OGLMLViewer v) throws Exception {
		// Settling first makes sure containers filled later through the build queue are included
		// in the list.
		TestPanels.settle(v);
		return TestPanels.edt(() -> collect(v.frame.getContentPane(), new ArrayList<String>()));
	}

	private static List<String> collect(Component c, List<String> out) {
		if (c instanceof JLabel) {
			// Example: a red label with text "x" gives "RED:x" and a black one gives "x"; a null
			// foreground does not equal red, so it gets no prefix.
			out.add((Color.RED.equals(c.getForeground()) ? "RED:" : "") + ((JLabel) c).getText());
		}
		// Non-containers give an empty array, which ends the recursion; the walk is depth-first
		// with the parent first, so the list follows component order and includes hidden
		// components.
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			collect(child, out);
		}
		return out;
	}

	/** The rebuilder of the container registered under the id. */
	private static IReloadAndChangeContentContainer rebuilder(OGLMLViewer v, String id) throws Exception {
		// The container registered under the id carries its rebuilder in the "rebuilder" client
		// property; byId returns the first Component registered under that id.
		return (IReloadAndChangeContentContainer) ((JComponent) TestPanels.byId(v, id)).getClientProperty("rebuilder");
	}

	@Test
	public void documentBlankLabelBaseurlAndSkip() throws Exception {
		OGLMLViewer v = TestPanels.open("<oglml><baseurl value=\"http://localhost/base/\"/><blank id=\"b\" width=\"30\" height=\"20\"/>"
				+ "<label id=\"n\" name=\"N\" align=\"right\"/><label header=\"true\">TEXT</label><label name=\"S\" skip=\"true\"/></oglml>");
		// The skipped label "S" is missing and the blank adds no label, so only the named label
		// and the header text remain.
		assertEquals("[N, TEXT]", labels(v).toString());
		assertEquals(new Dimension(30, 20), TestPanels.byId(v, "b").getPreferredSize());
		assertEquals(SwingConstants.RIGHT, ((JLabel) TestPanels.byId(v, "n")).getHorizontalAlignment());
		// The baseurl element is stored as a URL in the root context's "srcurl" attribute.
		assertEquals(new URL("http://localhost/base/"), v.context.getAttribute("srcurl"));
		assertTrue(v.frame.isShowing());
		TestPanels.close(v);
	}

	@Test
	public void idsAreFoundByScriptsAndHideRevealAndDroppedWhenRemoved() throws Exception {
		OGLMLViewer v = TestPanels.open("<oglml><table id=\"tb\"><tr><label id=\"l\" name=\"A\"/></tr><tr><hide id=\"h\" name=\"H\" targetid=\"l\"/>"
				+ "<reveal id=\"r\" name=\"R\" targetid=\"l\"/></tr></table><ogscript handles=\"onload\">ogscript.rename('l', 'B');</ogscript></oglml>");
		// The onload script has already renamed label l from "A" to "B" by the time the window
		// settles.
		assertEquals("[B]", labels(v).toString());
		Component l = TestPanels.byId(v, "l");
		AbstractButton hide = (AbstractButton) TestPanels.byId(v, "h"), reveal = (AbstractButton) TestPanels.byId(v, "r");
		assertNotNull(TestPanels.byId(v, "tb"));
		TestPanels.edt(() -> {
			hide.doClick();
			return null;
		});
		// invokeAndWait has returned, so the click and its hide action have finished before
		// visibility is read.
		assertFalse(l.isVisible());
		TestPanels.edt(() -> {
			reveal.doClick();
			l.getParent().remove(l);
			return null;
		});
		assertTrue(l.isVisible());
		assertNull(TestPanels.byId(v, "l"));
		TestPanels.close(v);
	}

	@Test
	public void includeGetsItsOwnAttributesAndItsRootsOnce() throws Exception {
		Path dir = TestPanels.dir();
		TestPanels.write(dir, "sub.xml", "<button id=\"x\" buttontype=\"push\" name=\"X\" onaction=\"1\"/>");
		OGLMLViewer v = TestPanels.open(TestPanels.write(dir, "panel.xml",
				"<oglml><button id=\"a\" buttontype=\"push\" name=\"A\" onaction=\"1\"/><include src=\"sub.xml\" scroll=\"true\"/></oglml>"));
		AbstractButton x = (AbstractButton) TestPanels.byId(v, "x");
		// Both buttons carry the same onaction, so equal listener counts show that the included
		// element's attributes were applied like those of a top-level element.
		assertEquals(((AbstractButton) TestPanels.byId(v, "a")).getActionListeners().length, x.getActionListeners().length);
		// The include's scroll="true" puts x two levels below a JScrollPane.
		assertTrue(x.getParent().getParent() instanceof JScrollPane);
		TestPanels.close(v);
	}

	@Test
	public void contextBuildsInSubContextAndUnservedTypeWaits() throws Exception {
		OGLMLViewer v = TestPanels.open("<oglml><lookup><entry key=\"p\">P</entry></lookup><context><lookup><entry key=\"k\">V</entry></lookup>"
				+ "<label id=\"in\" name=\"%p%%k%\"/></context><label name=\"%p%%k%\"/><context contexttype=\"device\" id=\"dev\"><label name=\"X\"/></context></oglml>");
		// The inner label sees both lookups and shows "PV". The outer label sees only p, so "%k%"
		// is left as it is. The device context has no type to serve it and shows a waiting message
		// naming "dev".
		assertEquals("[PV, P%k%, <html><center><strong>Waiting to locate:</strong><br/>dev</center></html>]", labels(v).toString());
		Object sub = ((JComponent) TestPanels.byId(v, "in")).getClientProperty("populatedContext");
		// The "populatedContext" client property holds the sub-context that the context element
		// built in, and its parent is the root context.
		assertSame(v.context, ((IStyledElementContext<?>) sub).getParentContext());
		// A rebuild deferred until the component is in a window runs once, then stops listening.
		JPanel p = new JPanel();
		int own = p.getHierarchyListeners().length;
		TestPanels.edt(() -> {
			// doRebuild on a panel that is not yet in a window is deferred; adding it to a JWindow
			// fires the hierarchy event that runs it.
			v.context.getProductRoot("device").doRebuild(p);
			return new JWindow().add(p);
		});
		// The listener count returns to the panel's own count, so the deferred rebuild removed its
		// listener after running once.
		assertEquals(own, p.getHierarchyListeners().length);
		TestPanels.close(v);
	}

	@Test
	public void metaBuildsChildrenButShowsNothing() throws Exception {
		OGLMLViewer v = TestPanels.open("<oglml><meta><lookup><entry key=\"m\">M</entry></lookup><label name=\"HIDDEN\"/></meta>"
				+ "<label name=\"%m%\"/></oglml>");
		// The lookup inside meta still fills "%m%", while meta's label "HIDDEN" never appears.
		assertEquals("[M]", labels(v).toString());
		TestPanels.close(v);
	}

	@Test
	public void lookupEntriesFillLaterAttributesAndAttributeFormFillsContext() throws Exception {
		OGLMLViewer v = TestPanels.open("<oglml><lookup><entry key=\"who\">World</entry></lookup><table><tr>"
				+ "<lookup type=\"attribute\" scope=\"window\"><entry key=\"att\">AV</entry></lookup><label name=\"Hello %who%\"/></tr></table></oglml>");
		assertEquals("[Hello World]", labels(v).toString());
		// An attribute-type lookup with window scope writes into the root context.
		assertEquals("AV", v.context.getAttribute("att"));
		// Plain lookup entries fill text but never become context attributes.
		assertNull(v.context.getAttribute("who"));
		TestPanels.close(v);
	}

	@Test
	public void containersPopulateThroughQueueAndFailingChildShowsError() throws Exception {
		Path file = TestPanels.write(TestPanels.dir(), "panel.xml", "<oglml><table><tr><label name=\"Q\"/></tr></table>"
				+ "<table wait=\"true\"><tr><label name=\"W\"/></tr></table><flow><lines><point x=\"bad\" y=\"0\"/></lines></flow><abs id=\"ab\"/></oglml>");
		List<String> atStart = new ArrayList<>();
		// The viewer is opened without settling, and the labels are collected in the same
		// event-thread task, before any queued build work can run.
		OGLMLViewer v = TestPanels.edt(() -> {
			OGLMLViewer viewer = OGLMLViewer.open(file.toUri().toURL());
			collect(viewer.frame.getContentPane(), atStart);
			return viewer;
		});
		// Only the wait="true" table is filled at once; the plain table is populated later through
		// the queue.
		assertEquals("[W]", atStart.toString());
		List<String> all = labels(v);
		assertEquals("[Q, W]", all.subList(0, 2).toString());
		// The flow with a bad point becomes a red label whose text starts with the failing
		// element's xml; the text is passed as the assertion message.
		assertTrue(all.get(2), all.get(2).startsWith("RED:<lines"));
		assertEquals(0, v.context.getAttribute("OnLoadCount"));
		// A container added later: the last one to finish revalidates the window.
		IReloadAndChangeContentContainer abs = rebuilder(v, "ab");
		// append is called inside edt's Callable, so its result is returned rather than used.
		TestPanels.edt(() -> abs.append("<abs><label name=\"L\"/></abs>"));
		TestPanels.settle(v);
		// After the appended container settles, the window is valid again.
		assertTrue(TestPanels.edt(() -> v.frame.isValid()));
		TestPanels.close(v);
	}

	@Test
	public void rebuildSetXmlAppendAndSelectedTabSurvives() throws Exception {
		OGLMLViewer v = TestPanels.open("<oglml><tab id=\"t\"><abs name=\"A\"><label name=\"a\"/></abs><abs name=\"B\"><label name=\"b\"/></abs></tab>"
				+ "<abs id=\"ab\" width=\"200\" height=\"100\"><label name=\"x\"/></abs><label id=\"top\" name=\"T\"/></oglml>");
		JTabbedPane t = (JTabbedPane) TestPanels.byId(v, "t");
		IReloadAndChangeContentContainer ab = rebuilder(v, "ab"), tabs = rebuilder(v, "t");
		TestPanels.edt(() -> {
			t.setSelectedIndex(1);
			tabs.rebuild(new RebuildEvent(null));
			// setXml replaces ab's content, so "x" gives way to "y"; append at 707 adds after it.
			return ab.setXml("<label name=\"y\"/>");
		});
		// Both tab pages are listed because collect walks hidden components too.
		assertEquals("[a, b, y, T]", labels(v).toString());
		assertEquals(1, (int) TestPanels.edt(() -> t.getSelectedIndex()));
		TestPanels.edt(() -> ab.append("<label name=\"z\"/>"));
		assertEquals("[a, b, y, z, T]", labels(v).toString());
		// A top-level element has no container but the window's: the whole document is built
		// again, and what the earlier build made is closed.
		Object oldSub = ((JComponent) TestPanels.byId(v, "ab")).getClientProperty("populatedContext");
		Component top = TestPanels.byId(v, "top");
		TestPanels.edt(() -> {
			// Rebuilding a top-level element rebuilds the whole document, which brings back "x"
			// and drops "y" and "z".
			v.context.rebuild(top, new RebuildEvent(null));
			return null;
		});
		assertEquals("[a, b, x, T]", labels(v).toString());
		assertTrue(((IStyledElementContext<?>) oldSub).isClosed());
		TestPanels.close(v);
	}

	@Test
	public void scrollWrapsAndContainertypeBorders() throws Exception {
		OGLMLViewer v = TestPanels.open("<oglml><table id=\"s1\" scroll=\"vertical\"><tr><label name=\"a\"/></tr></table>"
				+ "<table id=\"s2\" scroll=\"always\"><tr><label name=\"b\"/></tr></table><table id=\"e\" containertype=\"etched\"/></oglml>");
		JScrollPane s1 = (JScrollPane) TestPanels.byId(v, "s1").getParent().getParent();
		JScrollPane s2 = (JScrollPane) TestPanels.byId(v, "s2").getParent().getParent();
		// scroll="vertical" turns off horizontal scrolling, and scroll="always" forces the
		// vertical bar.
		assertEquals(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER, s1.getHorizontalScrollBarPolicy());
		assertEquals(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, s2.getVerticalScrollBarPolicy());
		assertTrue(((JComponent) TestPanels.byId(v, "e")).getBorder() instanceof EtchedBorder);
		TestPanels.close(v);
	}

	@Test
	public void fixIdLeavesNullEmptyAndUnknownTextAlone() throws Exception {
		OGLMLViewer v = TestPanels.open("<oglml><lookup><entry key=\"k\">V</entry></lookup></oglml>");
		StringFixerRegistry f = StringFixerRegistry.getSingleton();
		assertNull(f.fixID(null, v.context));
		assertEquals("", f.fixID("", v.context));
		// Unknown keys and lone percent signs are left unchanged.
		assertEquals("50% %none% a%b", f.fixID("50% %none% a%b", v.context));
		// Only the closed "%k%" becomes "V"; the trailing "%k" has no closing percent and stays.
		assertEquals("xVy%k", f.fixID("x%k%y%k", v.context));
		TestPanels.close(v);
	}

	@Test
	public void idsAttributesAndClosingFollowTheContextTree() throws Exception {
		OGLMLViewer v = TestPanels.open("<oglml/>");
		List<String> ran = new ArrayList<>();
		IStyledElementContext<Component> sub = TestPanels.edt(() -> v.context.createSubContext(null));
		TestPanels.edt(() -> {
			Object o1 = "o1", o2 = "o2";
			sub.putElementById("x", o1);
			v.context.putElementById("x", o2);
			// Removing o1 through the sub-context leaves o2, which was put through the root, so
			// both share one id registry.
			sub.removeElementById("x", o1);
			assertEquals(Collections.singletonList(o2), new ArrayList<>(v.context.getElementsById("x")));
			sub.putAttribute(ISimpleContext.AttributeScope.SCOPE_WINDOW, "w", "W");
			sub.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "l", "L");
			// A window-scoped attribute put through the sub-context is found by a fetch limited to
			// the parent.
			assertEquals("W", sub.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_PARENT_ONLY, "w"));
			assertNull(v.context.getAttribute("l"));
			// Putting null for a local attribute removes it, as the next line checks.
			sub.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "l", null);
			assertNull(sub.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "l"));
			sub.getOnCloseCommands().add(() -> ran.add("sub"));
			v.context.getOnCloseCommands().add(() -> ran.add("root"));
			// Disposing the frame closes the context tree and runs the close commands.
			v.frame.dispose();
			return null;
		});
		// An empty event-thread task waits for anything that disposing queued.
		TestPanels.edt(() -> null);
		// The sub-context's command runs before the root's.
		assertEquals("[sub, root]", ran.toString());
		assertTrue(sub.isClosed() && v.context.isClosed());
	}

	@Test
	public void factoriesAndHandlersAddedByAHostProgramAreJoinedAsBuiltIns() throws Exception {
		// Factories are registered before the panel is opened so that the document can use the new
		// element names.
		DefaultElementFactory.getDefault().setElementFactory("canvas", new AbstractElementFactory() {
			@Override
			public Component[] getStyledElement(Element e, IStyledElementContext<Component> context) {
				Canvas canvas = new Canvas();
				// fixComponentStyle applies the element's style, so "bg#ff0000" gives the red
				// background checked at 787.
				fixComponentStyle(e, context, canvas);
				return new Component[] { canvas };
			}
		});
		// This factory returns a single null component, which the split skips; "R" still ends up
		// as the right component.
		DefaultElementFactory.getDefault().setElementFactory("nothing", (e, context) -> new Component[] { null });
		OGLMLViewer v = TestPanels.open("<oglml><abs width=\"100\" height=\"50\"><canvas id=\"awt\" left=\"0\" top=\"0\" width=\"20\" height=\"20\""
				+ " style=\"bg#ff0000\"/></abs><split><nothing/><label id=\"right\" name=\"R\"/></split>"
				+ "<ogscript handles=\"onping\">1</ogscript><label id=\"top\" name=\"T\"/></oglml>");
		List<Canvas> awt = TestPanels.edt(() -> TestPanels.all(v.frame.getContentPane(), Canvas.class));
		assertEquals(Color.RED, awt.get(0).getBackground());
		// The canvas has an id, yet the id lookup returns null for it.
		assertNull(TestPanels.byId(v, "awt"));
		assertSame(TestPanels.byId(v, "right"), ((JSplitPane) TestPanels.byId(v, "right").getParent()).getRightComponent());
		// A handler that asks to be attached again at load time, declared without targetid.
		List<Object> attached = new ArrayList<>();
		IOGScriptHandlerProcessor<Component> ping = (handler, script, element, context, component) -> {
			attached.add(String.valueOf(component));
			return IOGScriptHandlerProcessor.HandleInstalled.RUN_ON_LOAD;
		};
		Component top = TestPanels.byId(v, "top");
		TestPanels.edt(() -> {
			((Map<String, Object>) v.context.getAttribute("ogscriptHandlerInstaller")).put("onping", ping);
			v.context.rebuild(top, new RebuildEvent(null));
			return null;
		});
		TestPanels.settle(v);
		// The processor ran twice, and both times it received a null component.
		assertEquals("[null, null]", attached.toString());
		TestPanels.close(v);
	}
}
