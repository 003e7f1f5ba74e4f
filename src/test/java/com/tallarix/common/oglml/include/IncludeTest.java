/*
 * Tests the include, api, lookup and delayed-tab tags. Most tests write the panel and its helper
 * files into TestPanels.dir(), open panel.xml and compare the texts of all labels in the window.
 * labels() settles the viewer and walks the content pane on the event thread. It marks red labels,
 * so the error labels built for failed elements can be told apart from normal text. shows() polls
 * labels() for results that arrive from a background reload, and tabs() finds the first tabbed
 * pane. One test calls URLLayoutDescriptor.getCachedScript directly to check its per-document
 * cache.
 */
package com.tallarix.common.oglml.include;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.oglml.TestPanels;
import com.tallarix.common.oglml.URLLayoutDescriptor;
import com.tallarix.common.oglml.elementfactories.swing.IncludeReloadableContainer;
import com.tallarix.common.oglml.swing.OGLMLViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Includes, fetched script and lookup text, and delayed tabs, each run from the start on a panel file.
 */
public class IncludeTest {

	/** Every label text in the window, and red ones prefixed "RED:". */
	private static List<String> labels(OGLMLViewer viewer) throws Exception {
		// Settles the viewer first, then reads the component tree on the event thread, where Swing
		// state is meant to be read.
		TestPanels.settle(viewer);
		return TestPanels.edt(() -> {
			List<String> out = new ArrayList<>();
			collect(viewer.frame.getContentPane(), out);
			return out;
		});
	}

	private static void collect(Component c, List<String> out) {
		// Elements that fail to build show up as red labels carrying the element's markup, so the
		// prefix lets tests find them by that text.
		if (c instanceof JLabel) {
			JLabel l = (JLabel) c;
			out.add((Color.RED.equals(l.getForeground()) ? "RED:" : "") + l.getText());
		}
		// JLabel is itself a Container, so its children are searched too. Texts are collected
		// depth-first in component order.
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				collect(child, out);
			}
		}
	}

	private static OGLMLViewer open(Path dir, String panel) throws Exception {
		return TestPanels.open(TestPanels.write(dir, "panel.xml", panel));
	}

	/** Waits for a background reload to show the text. */
	private static boolean shows(OGLMLViewer viewer, String text) throws Exception {
		// Polls up to 100 times, 20 ms apart, which is about two seconds. It then checks once
		// more, so the result reflects the state after the last wait.
		for (int i = 0; i < 100 && !labels(viewer).contains(text); i++) {
			Thread.sleep(20);
		}
		return labels(viewer).contains(text);
	}

	@Test
	public void includeBuildsOtherFileAgainstItsOwnUrlAndMissingFileShowsErrorLabel() throws Exception {
		Path dir = TestPanels.dir();
		// other.xml lives in sub/ and includes inner.xml relatively, so INNER appears only if that
		// src resolves against sub/other.xml's own URL.
		Files.createDirectories(dir.resolve("sub"));
		TestPanels.write(dir, "sub/other.xml", "<abs><include src=\"inner.xml\"/></abs>");
		TestPanels.write(dir, "sub/inner.xml", "<label name=\"INNER\"/>");
		OGLMLViewer v = open(dir, "<oglml><include src=\"sub/other.xml\"/><include src=\"missing.xml\"/></oglml>");
		List<String> texts = labels(v);
		assertTrue(texts.toString(), texts.contains("INNER"));
		// The missing file becomes a red label whose text starts with the include element's
		// markup.
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("RED:<include src=\"missing.xml\"")));
		TestPanels.close(v);
	}

	@Test
	public void includeOfOneElementByIdInOtherFileAndInSameFile() throws Exception {
		Path dir = TestPanels.dir();
		// Only the element with id part is taken from other.xml, so label A outside it must not
		// appear.
		TestPanels.write(dir, "other.xml", "<abs><label name=\"A\"/><abs><abs id=\"part\"><label name=\"B\"/></abs></abs></abs>");
		// An src of #mine with no file names an element in this same panel. It sits under a
		// skip="true" container, and M is expected in the window through the include.
		OGLMLViewer v = open(dir, "<oglml><include src=\"other.xml#part\"/>"
				+ "<abs skip=\"true\"><label id=\"mine\" name=\"M\"/></abs><include src=\"#mine\"/></oglml>");
		List<String> texts = labels(v);
		assertTrue(texts.toString(), texts.contains("B") && texts.contains("M"));
		assertFalse(texts.toString(), texts.contains("A"));
		TestPanels.close(v);
	}

	@Test
	public void inlineIncludeBuildsInCurrentContext() throws Exception {
		// Inlined, the relative src inside sub/other.xml resolves against the panel, not sub/.
		Path dir = TestPanels.dir();
		Files.createDirectories(dir.resolve("sub"));
		TestPanels.write(dir, "sub/other.xml", "<include src=\"x.xml\"/>");
		TestPanels.write(dir, "sub/x.xml", "<label name=\"SUBDIR\"/>");
		TestPanels.write(dir, "x.xml", "<label name=\"PANELDIR\"/>");
		OGLMLViewer v = open(dir, "<oglml><include inline=\"true\" src=\"sub/other.xml\"/></oglml>");
		// The whole list must equal [PANELDIR], so SUBDIR appearing as well would also fail.
		assertEquals("[PANELDIR]", labels(v).toString());
		TestPanels.close(v);
	}

	@Test
	public void rebuildAndSetSrcReadTheFileAgain() throws Exception {
		Path dir = TestPanels.dir();
		TestPanels.write(dir, "other.xml", "<label name=\"OLD\"/>");
		TestPanels.write(dir, "second.xml", "<label name=\"SECOND\"/>");
		OGLMLViewer v = open(dir, "<oglml><include id=\"inc\" src=\"other.xml\"/></oglml>");
		assertEquals("[OLD]", labels(v).toString());
		// getElementsById can hold several objects for one id, so the filter picks the reloadable
		// container.
		IncludeReloadableContainer inc = TestPanels.edt(() -> (IncludeReloadableContainer) v.context.getElementsById("inc").stream()
				.filter(o -> o instanceof IncludeReloadableContainer).findFirst().get());
		// The file is rewritten after the first build, so NEW can show only if rebuild reads the
		// file again.
		TestPanels.write(dir, "other.xml", "<label name=\"NEW\"/>");
		TestPanels.edt(() -> {
			inc.rebuild();
			return null;
		});
		// rebuild is awaited with shows(), because its result arrives from a background reload.
		assertTrue(labels(v).toString(), shows(v, "NEW"));
		TestPanels.edt(() -> {
			inc.setSrc("second.xml");
			return null;
		});
		assertEquals("[SECOND]", labels(v).toString());
		TestPanels.close(v);
	}

	@Test
	public void apiAndLookupReadTextBesideThePanel() throws Exception {
		Path dir = TestPanels.dir();
		// contentfunction names the script function whose returned string is built as panel
		// markup.
		TestPanels.write(dir, "script.js", "function make() { return '<label name=\"FROMJS\"/>'; }");
		TestPanels.write(dir, "values.properties", "greet=HELLO");
		// This file uses the java.util.Properties XML format and feeds %key% substitution just as
		// the .properties file does.
		TestPanels.write(dir, "values.xml", "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">"
				+ "<properties><entry key=\"xk\">XMLVALUE</entry></properties>");
		OGLMLViewer v = open(dir, "<oglml><lookup src=\"values.properties\"/><lookup src=\"values.xml\"/>"
				+ "<api src=\"script.js\" contentfunction=\"make\"/><label name=\"%greet%\"/><label name=\"%xk%\"/></oglml>");
		// %key% in a name is replaced by the lookup value. Lookups add no labels, so the api label
		// comes first in document order.
		assertEquals("[FROMJS, HELLO, XMLVALUE]", labels(v).toString());
		TestPanels.close(v);
	}

	@Test
	public void scriptTextIsCachedPerDocument() throws Exception {
		Path file = TestPanels.write(TestPanels.dir(), "s.js", "one");
		String url = file.toUri().toURL().toExternalForm();
		// Two fresh DOM documents act as separate cache keys for the same URL.
		Document first = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Document second = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		assertEquals("one", URLLayoutDescriptor.getCachedScript(first, url));
		Files.writeString(file, "two");
		// After the file changes, the first document still gets the text it read before, while a
		// new document reads the file again.
		assertEquals("one", URLLayoutDescriptor.getCachedScript(first, url));
		assertEquals("two", URLLayoutDescriptor.getCachedScript(second, url));
	}

	@Test
	public void delayedTabIsBuiltWhenFirstSelected() throws Exception {
		Path dir = TestPanels.dir();
		TestPanels.write(dir, "other.xml", "<abs><label name=\"THREE\"/></abs>");
		// Every tab but the first is delayed: Second holds markup, Third includes a file, Fourth
		// has no src, and Fifth has a point with x="bad".
		OGLMLViewer v = open(dir, "<oglml><tab><abs name=\"First\"><label name=\"ONE\"/></abs>"
				+ "<abs name=\"Second\" delay=\"true\"><label name=\"TWO\"/></abs>"
				+ "<include name=\"Third\" delay=\"true\" src=\"other.xml\"/><include name=\"Fourth\" delay=\"true\"/>"
				+ "<lines name=\"Fifth\" delay=\"true\"><point x=\"bad\" y=\"0\"/></lines></tab></oglml>");
		// Before any selection, only the first tab's label is built.
		assertEquals("[ONE]", labels(v).toString());
		// Five children produce four tabs, so one child adds no tab.
		assertEquals(4, TestPanels.edt(() -> tabs(v.frame.getContentPane()).getTabCount()).intValue());
		// Selecting indices 1 to 3 builds each remaining delayed tab the first time it is shown.
		for (int i = 1; i <= 3; i++) {
			int index = i;
			TestPanels.edt(() -> {
				tabs(v.frame.getContentPane()).setSelectedIndex(index);
				return null;
			});
		}
		List<String> shown = labels(v);
		// Four labels in all: the three texts and a red error label for the lines tab whose point
		// is bad.
		assertTrue(shown.toString(), shown.size() == 4 && shown.containsAll(List.of("ONE", "TWO", "THREE"))
				&& shown.stream().anyMatch(t -> t.startsWith("RED:<lines delay=\"true\" name=\"Fifth\"/>")));
		TestPanels.close(v);
	}

	private static JTabbedPane tabs(Container c) {
		for (Component child : c.getComponents()) {
			// Depth-first search that returns the first JTabbedPane in component order, or null if
			// there is none.
			JTabbedPane found = child instanceof JTabbedPane ? (JTabbedPane) child
					: child instanceof Container ? tabs((Container) child) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
