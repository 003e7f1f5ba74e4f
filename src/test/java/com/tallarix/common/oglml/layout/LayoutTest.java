/*
 * Tests the container and widget tags of the panel language by opening panels, sizing the window
 * and comparing component bounds and properties. One further test drives AbsolutePanel and
 * AbsoluteLayoutManager by hand. The helpers all, one and label search under the layered pane on
 * the event thread, which also reaches popups and balloons above the content pane. size() repeats
 * setSize until the window system keeps the requested size, and balloons() lists the visible
 * BalloonTips. Geometry is read through TestPanels.edt, so it reflects the last layout.
 */
package com.tallarix.common.oglml.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.oglml.TestPanels;
import com.tallarix.common.oglml.elementfactories.swing.DefaultElementFactory;
import com.tallarix.common.oglml.elementfactories.swing.StyledTabFactory;
import com.tallarix.common.oglml.swing.OGLMLViewer;
import com.tallarix.common.oglml.widgets.ComboBalloonTipControl;
import com.tallarix.common.oglml.widgets.HTMLSnippetPane;
import com.tallarix.common.oglml.widgets.ImagePane;
import com.tallarix.common.oglml.widgets.StyledTablePanel;
import com.tallarix.common.oglml.widgets.help.HelpBalloonTip;
import com.tallarix.swingbean.LineSegments;
import com.tallarix.swingbean.PageScrollingViewport;
import com.tallarix.swingbean.drawer.DrawerControl;
import com.tallarix.swingbean.ui.AbsoluteLayoutManager;
import com.tallarix.swingbean.ui.AbsolutePanel;
import com.tallarix.swingbean.ui.HiddenTabUI;
import com.tallarix.swingbean.ui.StrictGridLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import net.java.balloontip.BalloonTip;

import org.junit.Test;

/**
 * The container and widget tags, each run from the start on a panel file, and
 * the layout rules they rest on.
 */
public class LayoutTest {

	/** All components of the type under root (root included) that pass the test. */
	private static <T> List<T> all(Component root, Class<T> type, Predicate<T> test) {
		// TestPanels.all lists the components of the type, and the predicate narrows them.
		return TestPanels.all(root, type).stream().filter(test).collect(Collectors.toList());
	}

	private static <T> T one(OGLMLViewer v, Class<T> type, Predicate<T> test) throws Exception {
		// Starts from the layered pane so that balloons above the content pane are found too.
		// get(0) throws if nothing matches, which fails the test at the lookup.
		return TestPanels.edt(() -> all(v.frame.getLayeredPane(), type, test).get(0));
	}

	private static JLabel label(OGLMLViewer v, String text) throws Exception {
		// Matches exact label text. If several labels match, the first in search order is taken.
		return one(v, JLabel.class, l -> text.equals(l.getText()));
	}

	private static Rectangle bounds(Component c) throws Exception {
		// Bounds are read on the event thread, after layout has run there.
		return TestPanels.edt(() -> c.getBounds());
	}

	/** Sizes the window and lays it out, again until the window system's answer keeps that size. */
	private static void size(OGLMLViewer v, int w, int h) throws Exception {
		// Up to 50 tries. If the size never holds, the method returns quietly and the later
		// assertions fail instead.
		for (int i = 0; i < 50; i++) {
			TestPanels.edt(() -> {
				v.frame.setSize(w, h);
				v.frame.validate();
				return null;
			});
			TestPanels.settle(v);
			// The window system may answer setSize with another size, so the real size is checked
			// after settling.
			if (TestPanels.edt(() -> v.frame.getWidth() == w && v.frame.getHeight() == h)) {
				return;
			}
		}
	}

	/** Visible balloons in the window. */
	private static List<BalloonTip> balloons(OGLMLViewer v) throws Exception {
		TestPanels.settle(v);
		return TestPanels.edt(() -> all(v.frame.getLayeredPane(), BalloonTip.class, BalloonTip::isVisible));
	}

	private static void click(OGLMLViewer v, String buttonText) throws Exception {
		// Finds the button by its exact text, then clicks it on the event thread.
		AbstractButton b = one(v, AbstractButton.class, x -> buttonText.equals(x.getText()));
		TestPanels.edt(() -> {
			b.doClick();
			return null;
		});
	}

	@Test
	public void absPlacesByEdgesAndScalesWithTheWindow() throws Exception {
		// The root's virtual space is 200 x 100. Each child's edges and sizes scale from it by the
		// real-to-virtual ratio on each axis.
		OGLMLViewer v = TestPanels.open("<abs id=\"root\" virtualwidth=\"200\" virtualheight=\"100\">"
				+ "<label name=\"A\" left=\"20\" top=\"10\" width=\"50\" height=\"20\"/>"
				+ "<label name=\"B\" right=\"10\" bottom=\"10\" width=\"40\" height=\"20\"/>"
				+ "<label name=\"C\" left=\"0\" right=\"0\" top=\"40\" height=\"10\"/></abs>");
		// Runs at 400 x 200 and then 800 x 400, to show the bounds follow the window.
		for (int w : new int[] {400, 800}) {
			size(v, w, w / 2);
			Component root = TestPanels.byId(v, "root");
			Dimension r = TestPanels.edt(() -> root.getSize());
			// Scale factors come from the root's real size, so a 400-wide root gives sx = 2 and
			// A's left of 20 lands at x 40.
			double sx = r.width / 200.0, sy = r.height / 100.0;
			Rectangle a = bounds(label(v, "A")), b = bounds(label(v, "B")), c = bounds(label(v, "C"));
			assertEquals(20 * sx, a.x, 1);
			assertEquals(50 * sx, a.width, 1);
			assertEquals(20 * sy, a.height, 1);
			// B is anchored by right and bottom, so its far edges sit 10 virtual units, scaled,
			// inside the root's edges.
			assertEquals(r.width - 10 * sx, b.x + b.width, 1);
			assertEquals(r.height - 10 * sy, b.y + b.height, 1);
			// C has both left and right at 0, so it stretches over the root's full width.
			assertEquals(r.width, c.width);
		}
		TestPanels.close(v);
	}

	@Test
	public void tablePlacesCellsWithSpansWrapsAtMaxPerRowAndFills() throws Exception {
		// maxperrow=2 wraps after two cells. A spans both columns of row 0, and B spans rows 1 and
		// 2 in column 0.
		OGLMLViewer v = TestPanels.open("<table id=\"t\" maxperrow=\"2\">"
				+ "<tr><label name=\"A\" colspan=\"2\" fill=\"horizontal\" weightx=\"1\"/></tr>"
				+ "<tr><label name=\"B\" rowspan=\"2\" fill=\"both\" weighty=\"1\"/><label name=\"C\" insets=\"1,2,3,4\" anchor=\"east\"/><label name=\"D\"/></tr>"
				+ "</table>");
		size(v, 400, 300);
		JLabel a = label(v, "A"), b = label(v, "B"), c = label(v, "C"), d = label(v, "D");
		// Each cell keeps its GridBagConstraints as a client property under PROP_GRID_CONSTRAINTS.
		GridBagConstraints gc = (GridBagConstraints) c.getClientProperty(StyledTablePanel.PROP_GRID_CONSTRAINTS);
		GridBagConstraints gd = (GridBagConstraints) d.getClientProperty(StyledTablePanel.PROP_GRID_CONSTRAINTS);
		// C follows B at (1, 1). D is the third cell in a row of two, so it wraps to row 2, and
		// column 0 there is still held by B, putting D at (1, 2).
		assertEquals(new Point(1, 1), new Point(gc.gridx, gc.gridy));
		assertEquals(GridBagConstraints.EAST, gc.anchor);
		// The insets 1,2,3,4 are top, left, bottom, right, so left is 2.
		assertEquals(2, gc.insets.left);
		assertEquals(new Point(1, 2), new Point(gd.gridx, gd.gridy));
		// The labels sit directly in the StyledTablePanel, with no wrapper around them.
		StyledTablePanel t = (StyledTablePanel) a.getParent();
		// getFromTable takes column then row. (0, 2) gives B although B starts at row 1, so a
		// spanned cell answers for every slot it covers.
		assertEquals(b, t.getFromTable(0, 2));
		// A fills horizontally across both columns with weightx 1, so it is as wide as the table.
		assertEquals(t.getWidth(), bounds(a).width);
		Rectangle rb = bounds(b);
		// B fills both ways with weighty 1, so its bottom edge meets the table's.
		assertEquals(t.getHeight(), rb.y + rb.height);
		TestPanels.close(v);
		// The script pauses the build inside the second row, which wraps; the next row still starts
		// below the wrap, and a vertical cell's placeholders stack under it.
		Path dir = TestPanels.dir();
		TestPanels.write(dir, "s.js", "var x = 1;");
		// In row 1, E and F fill the row and G wraps to row 2, so H's row starts at row 3 even
		// though the api tag interrupts the build.
		v = TestPanels.open(TestPanels.write(dir, "panel.xml", "<table maxperrow=\"2\"><tr><label name=\"A\"/></tr>"
				+ "<tr><api src=\"s.js\" immediate=\"true\"/><label name=\"E\"/><label name=\"F\"/><label name=\"G\"/></tr>"
				+ "<tr><label name=\"H\"/><label name=\"I\" orientation=\"vertical\" placeholders=\"2\"/></tr></table>"));
		t = (StyledTablePanel) label(v, "A").getParent();
		assertEquals(label(v, "H"), t.getFromTable(0, 3));
		assertTrue(t.getFromTable(1, 4) instanceof JPanel);
		TestPanels.close(v);
	}

	@Test
	public void borderLayoutAnchorsChildrenAndGrowKeepsTheAspect() throws Exception {
		// grow=north lets the north child grow while keeping its 100 x 20 aspect. left and bottom
		// are accepted as west and south.
		OGLMLViewer v = TestPanels.open("<borderlayout id=\"bl\" grow=\"north\">"
				+ "<label name=\"N\" anchor=\"north\" width=\"100\" height=\"20\"/>"
				+ "<label name=\"C\"/><label name=\"W\" anchor=\"left\"/><label name=\"S\" anchor=\"bottom\"/></borderlayout>");
		size(v, 500, 400);
		Rectangle n = bounds(label(v, "N")), c = bounds(label(v, "C")), w = bounds(label(v, "W")), s = bounds(label(v, "S"));
		// The height stays at width / 5, so a 480-wide north would be 96 high.
		assertEquals(n.width / 5.0, n.height, 1);
		// C and W start right under the north, C starts right of W, and S starts right under C.
		assertEquals(n.height, c.y);
		assertEquals(n.height, w.y);
		assertEquals(w.width, c.x);
		assertEquals(c.y + c.height, s.y);
		// Too low for the aspect: the north grows only as far as the centre row can give up.
		size(v, 500, 100);
		JLabel cl = label(v, "C");
		n = bounds(label(v, "N"));
		c = bounds(cl);
		assertEquals(n.height, c.y);
		// The centre keeps its preferred height, and the north's growth stops there.
		assertEquals((int) TestPanels.edt(() -> cl.getPreferredSize().height), c.height);
		assertEquals(c.y + c.height, bounds(label(v, "S")).y);
		TestPanels.close(v);
		// The same rule applies across the window: a west child with a 2:1 aspect grows with the
		// height, but stops where the centre would drop below its preferred width.
		v = TestPanels.open("<borderlayout grow=\"west\"><label name=\"W\" anchor=\"west\" width=\"20\" height=\"10\"/><label name=\"C\"/></borderlayout>");
		size(v, 150, 200);
		JLabel wc = label(v, "C");
		assertEquals(bounds(label(v, "W")).width, bounds(wc).x);
		// The centre keeps exactly its preferred width, and the west takes what is left.
		assertEquals((int) TestPanels.edt(() -> wc.getPreferredSize().width), bounds(wc).width);
		TestPanels.close(v);
	}

	@Test
	public void flowWrapsAtTheWidthAndFillsLines() throws Exception {
		// The flow is 250 wide with 5-pixel gaps. A and B fit on the first line and C wraps, and
		// horizontalfill stretches each line's labels to the width.
		OGLMLViewer v = TestPanels.open("<abs><flow id=\"f\" left=\"0\" top=\"0\" width=\"250\" height=\"200\" hspace=\"5\" vspace=\"5\" align=\"left\" horizontalfill=\"true\">"
				+ "<label name=\"A\" width=\"100\" height=\"20\"/><label name=\"B\" width=\"100\" height=\"20\"/>"
				+ "<label name=\"C\" width=\"100\" height=\"20\"/></flow></abs>");
		size(v, 400, 300);
		Rectangle a = bounds(label(v, "A")), b = bounds(label(v, "B")), c = bounds(label(v, "C"));
		// Two labels share 250 - 3 × 5 = 235, so each gets 117 after rounding down. C alone on its
		// line gets 250 - 2 × 5 = 240.
		assertEquals(new Rectangle(5, 5, 117, 20), a);
		assertEquals(a.y, b.y);
		// C's line starts at 5 + 20 + 5 = 30.
		assertEquals(new Rectangle(5, 30, 240, 20), c);
		JLabel la = label(v, "A");
		// The preferred height is two lines and three gaps: 5 + 20 + 5 + 20 + 5 = 55.
		assertEquals(55, (int) TestPanels.edt(() -> la.getParent().getPreferredSize().height));
		TestPanels.close(v);
		// In a table row, after one resize the flow is as tall as its lines at the new width; one
		// without fill is one label a line when narrow and back on one line when widened.
		v = TestPanels.open("<table><tr><flow fill=\"horizontal\" weightx=\"1\" hspace=\"5\" vspace=\"5\">"
				+ "<label name=\"D\" width=\"100\" height=\"20\"/><label name=\"E\" width=\"100\" height=\"20\"/>"
				+ "<label name=\"F\" width=\"100\" height=\"20\"/></flow></tr><tr><flow hspace=\"5\" vspace=\"5\">"
				+ "<label name=\"G\" width=\"100\" height=\"20\"/><label name=\"H\" width=\"100\" height=\"20\"/>"
				+ "<label name=\"I\" width=\"100\" height=\"20\"/></flow></tr></table>");
		// Widths 400, 250 and 400: at 250 the lines wrap, and the return to 400 checks that they
		// join again.
		for (int w : new int[] {400, 250, 400}) {
			size(v, w, 300);
			JLabel f = label(v, "F"), i = label(v, "I");
			// At 250, F wraps to a second line at y 30, while at 400 all three labels fit on the
			// first line at y 5.
			assertEquals(w == 250 ? 30 : 5, bounds(f).y);
			// The flow's height follows its last line: that line's y, plus 20 for the label, plus
			// a 5 gap.
			assertEquals(bounds(f).y + 25, bounds(f.getParent()).height);
			assertEquals(w == 250 ? 55 : 5, bounds(i).y);
			assertEquals(bounds(i).y + 25, bounds(i.getParent()).height);
		}
		TestPanels.close(v);
	}

	@Test
	public void simpleGridLocksAspectsAndCollapsesIntoABalloonWhenSmall() throws Exception {
		// The first grid fills the abs and is popup-ready with a title. The second sets popupready
		// false.
		OGLMLViewer v = TestPanels.open("<abs><simplegrid left=\"0\" top=\"0\" right=\"0\" bottom=\"0\" rows=\"1\" cols=\"2\" hspace=\"10\""
				+ " align=\"south\" lockchildaspects=\"true\" popupready=\"true\" pwidth=\"300\" pheight=\"100\" title=\"Grid\">"
				+ "<label name=\"A\" width=\"40\" height=\"20\"/><label name=\"B\" width=\"40\" height=\"20\"/></simplegrid>"
				+ "<simplegrid left=\"0\" top=\"0\" width=\"50\" height=\"20\" popupready=\"false\"><label name=\"C\"/></simplegrid></abs>");
		JLabel unwrapped = label(v, "C");
		// C's grid sits directly in the AbsolutePanel, so a grid that is not popup-ready gets no
		// wrapper.
		assertTrue(TestPanels.edt(() -> unwrapped.getParent().getParent() instanceof AbsolutePanel));
		size(v, 500, 400);
		JLabel a = label(v, "A");
		Container grid = a.getParent();
		assertTrue(grid.getLayout() instanceof StrictGridLayout);
		Rectangle ra = bounds(a);
		// lockchildaspects keeps A at its 40 x 20 ratio, with height half the width, and align
		// south puts it on the grid's bottom edge.
		assertEquals(ra.width / 2.0, ra.height, 1);
		assertEquals(grid.getHeight(), ra.y + ra.height, 1);
		size(v, 200, 150);
		// At 200 x 150, the popup-ready grid is expected to have turned into a combo control,
		// found through its client property.
		JComponent combo = one(v, JComponent.class, c -> c.getClientProperty("ComboBalloonTipControl") != null);
		ComboBalloonTipControl control = (ComboBalloonTipControl) combo.getClientProperty("ComboBalloonTipControl");
		// The control's label shows the grid's title.
		assertEquals("Grid", ((JLabel) control.getLabel()).getText());
		TestPanels.edt(() -> {
			control.getButton().doClick();
			return null;
		});
		BalloonTip balloon = balloons(v).get(0);
		// The opened balloon holds label A itself, the same object, not a copy.
		assertTrue(TestPanels.edt(() -> all(balloon, JLabel.class, l -> l == a).size() == 1));
		size(v, 500, 400);
		// Back at 500 x 400, A is in the same grid again, the grid is in a container inside the
		// AbsolutePanel, and no balloon stays visible.
		assertTrue(TestPanels.edt(() -> a.getParent() == grid && grid.getParent() != null && grid.getParent().getParent() instanceof AbsolutePanel));
		assertTrue(balloons(v).isEmpty());
		TestPanels.close(v);
	}

	@Test
	public void splitTabAndDrawerLayOutTheirChildren() throws Exception {
		// S1 and S2 weigh 1 and 3. P2 and P3 sit in one oglml child. The first tab is south-placed
		// with a delayed third tab, the second tab hides its tabs, and the drawer has content plus
		// a west drawer 80 wide.
		OGLMLViewer v = TestPanels.open("<abs>"
				+ "<split left=\"0\" top=\"0\" width=\"200\" height=\"200\" orientation=\"vertical\"><label name=\"S1\" weight=\"1\"/><label name=\"S2\" weight=\"3\"/></split>"
				+ "<split left=\"300\" top=\"200\" width=\"200\" height=\"200\"><label name=\"P1\"/><oglml weight=\"1\"><label name=\"P2\"/><label name=\"P3\"/></oglml></split>"
				+ "<tab left=\"200\" top=\"0\" width=\"200\" height=\"200\" tabposition=\"south\" tabheight=\"30\" tablayout=\"scroll\">"
				+ "<label name=\"One\"/><label name=\"Two\" selected=\"default\"/><label name=\"Three\" delay=\"true\"/></tab>"
				+ "<tab left=\"400\" top=\"0\" width=\"100\" height=\"100\" tabposition=\"none\"><label name=\"Only\"/></tab>"
				+ "<drawer left=\"0\" top=\"200\" width=\"300\" height=\"200\" tabwidth=\"30\" tabheight=\"20\">"
				+ "<label name=\"Content\"/><label name=\"Drawer\" anchor=\"west\" width=\"80\"/></drawer></abs>");
		size(v, 600, 500);
		JSplitPane split = (JSplitPane) label(v, "S1").getParent();
		assertEquals(JSplitPane.VERTICAL_SPLIT, split.getOrientation());
		// The resize weight is the first child's share, 1 / (1 + 3) = 0.25.
		assertEquals(0.25, split.getResizeWeight(), 1e-9);
		JSplitPane split2 = (JSplitPane) label(v, "P1").getParent();
		// P2 becomes the split's right component directly, with no pane for the oglml child in
		// between.
		assertSame(label(v, "P2"), split2.getRightComponent());
		JTabbedPane tab = (JTabbedPane) label(v, "One").getParent();
		assertEquals(SwingConstants.BOTTOM, tab.getTabPlacement());
		assertEquals(JTabbedPane.SCROLL_TAB_LAYOUT, tab.getTabLayoutPolicy());
		// selected="default" makes Two the tab shown at start.
		assertEquals("Two", tab.getTitleAt(tab.getSelectedIndex()));
		// The delayed tab holds a placeholder panel until it is first selected, and after that it
		// holds the real label.
		assertTrue(tab.getComponentAt(2) instanceof StyledTabFactory.PlaceHolderPanel);
		TestPanels.edt(() -> {
			tab.setSelectedIndex(2);
			return null;
		});
		assertEquals("Three", ((JLabel) tab.getSelectedComponent()).getText());
		JTabbedPane hidden = (JTabbedPane) label(v, "Only").getParent();
		// tabposition none installs HiddenTabUI, so the child gets the whole 100 x 100.
		assertTrue(hidden.getUI() instanceof HiddenTabUI);
		assertEquals(new Rectangle(0, 0, 100, 100), bounds(label(v, "Only")));
		DrawerControl drawer = (DrawerControl) label(v, "Content").getParent();
		// The drawer's 30-wide tab strip takes the left side, leaving 300 - 30 = 270 for the
		// content.
		assertEquals(new Rectangle(30, 0, 270, 200), bounds(label(v, "Content")));
		JLabel drawn = label(v, "Drawer");
		// The drawer child stays hidden until its tab, kept as the TabPanel client property, is
		// clicked.
		assertFalse(drawn.isVisible());
		Component tabOfDrawer = (Component) drawn.getClientProperty("TabPanel");
		assertEquals(new Rectangle(0, 0, 30, 20), bounds(tabOfDrawer));
		TestPanels.edt(() -> {
			// A click posted at (5, 5) inside the 30 x 20 tab. validate lays out the opened drawer
			// so its bounds can be checked.
			tabOfDrawer.dispatchEvent(new MouseEvent(tabOfDrawer, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			drawer.validate();
			return null;
		});
		assertTrue(drawn.isVisible());
		// The opened drawer is 80 wide, sits beside the strip and is as tall as the control.
		assertEquals(new Rectangle(30, 0, 80, 200), bounds(drawn));
		TestPanels.close(v);
	}

	private static final String LONG = "This help text is long enough to need more than two words on its line.";

	@Test
	public void popupOpensOneBalloonPerGroupAndHelpOpensAHelpBalloon() throws Exception {
		int[] builds = new int[1];
		// Registers a tag whose factory only counts its calls and returns null, to see how often a
		// popup's non-delayed content is built.
		DefaultElementFactory.getDefault().setElementFactory("buildsnothing", (e, context) -> {
			builds[0]++;
			return null;
		});
		OGLMLViewer v = TestPanels.open("<abs><popup name=\"Empty\" left=\"400\" top=\"0\"><buildsnothing delay=\"false\"/></popup>"
				+ "<popup name=\"Open\" group=\"g\" title=\"Title\" left=\"0\" top=\"0\"><label name=\"Inside\" width=\"120\" height=\"40\"/></popup>"
				+ "<popup name=\"Other\" group=\"g\" left=\"100\" top=\"0\"><label name=\"X\" width=\"50\" height=\"20\"/></popup>"
				+ "<help name=\"Help\" title=\"About\" message=\"Some help\" popupwidth=\"200\" left=\"200\" top=\"0\"/>"
				+ "<help name=\"Long\" message=\"" + LONG + "\" left=\"300\" top=\"0\"/>"
				+ "<label name=\"pad\" left=\"0\" top=\"0\" width=\"500\" height=\"300\"/></abs>");
		// Two empty event-thread tasks let work already queued run before the count is read.
		TestPanels.edt(() -> null);
		TestPanels.edt(() -> null);
		// With delay=false, the content is built once, before any click.
		assertEquals(1, builds[0]);
		click(v, "Open");
		List<BalloonTip> open = balloons(v);
		// One balloon, holding both the popup's content and its title label.
		assertEquals(1, open.size());
		assertEquals(1, all(open.get(0), JLabel.class, l -> "Inside".equals(l.getText())).size());
		assertEquals(1, all(open.get(0), JLabel.class, l -> "Title".equals(l.getText())).size());
		click(v, "Other");
		open = balloons(v);
		// Open and Other share group g, so Other's balloon replaces Open's instead of adding a
		// second.
		assertEquals(1, open.size());
		assertEquals(1, all(open.get(0), JLabel.class, l -> "X".equals(l.getText())).size());
		click(v, "Help");
		open = balloons(v);
		// The help balloon has no group, so it opens beside the popup's balloon.
		assertEquals(2, open.size());
		HelpBalloonTip help = (HelpBalloonTip) open.stream().filter(b -> b instanceof HelpBalloonTip).findFirst().get();
		assertEquals(1, all(help, JLabel.class, l -> "About".equals(l.getText())).size());
		// popupwidth 200 sets the message area's preferred width.
		assertEquals(1, all(help, javax.swing.JTextArea.class, t -> "Some help".equals(t.getText()) && t.getPreferredSize().width == 200).size());
		// closed by its own close button, the balloon opens again on the next click
		TestPanels.edt(() -> {
			help.getCloseButton().doClick();
			return null;
		});
		assertEquals(1, balloons(v).size());
		click(v, "Help");
		assertEquals(2, balloons(v).size());
		// A second click on Help while its balloon is open closes it.
		click(v, "Help");
		assertEquals(1, balloons(v).size());
		// Without popupwidth the whole message shows, on its own line.
		click(v, "Long");
		javax.swing.JTextArea text = one(v, javax.swing.JTextArea.class, t -> LONG.equals(t.getText()));
		// The preferred size is compared with a fresh JTextArea holding the same text, so the
		// message is neither wrapped nor narrowed.
		assertEquals(TestPanels.edt(() -> new javax.swing.JTextArea(LONG).getPreferredSize()), TestPanels.edt(() -> text.getPreferredSize()));
		TestPanels.close(v);
	}

	@Test
	public void memoryDropspotImageLinesAndHtmlLabel() throws Exception {
		Path dir = TestPanels.dir();
		BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(img, "png", dir.resolve("img.png").toFile());
		// A memory meter, a drop spot, an image given only a width, red lines with an end arrow
		// and an HTML label, all placed absolutely.
		TestPanels.write(dir, "panel.xml", "<abs>"
				+ "<memory width=\"80\" height=\"16\"/>"
				+ "<dropspot id=\"d\" left=\"0\" top=\"20\" width=\"50\" height=\"50\"/>"
				+ "<image id=\"i\" src=\"img.png\" width=\"40\" left=\"0\" top=\"80\"/>"
				+ "<lines id=\"l\" left=\"0\" top=\"130\" width=\"100\" height=\"100\" thickness=\"3\" endarrow=\"true\" style=\"fg#ff0000\">"
				+ "<point x=\"10\" y=\"10\"/><point x=\"60\" y=\"60\"/></lines>"
				+ "<label id=\"h\" html=\"true\" name=\"Some &lt;b&gt;bold&lt;/b&gt; text\" left=\"0\" top=\"240\"/></abs>");
		OGLMLViewer v = TestPanels.open(dir.resolve("panel.xml"));
		size(v, 400, 400);
		JProgressBar meter = one(v, JProgressBar.class, p -> true);
		assertEquals(new Dimension(80, 16), meter.getSize());
		// The meter shows a live reading, so only that it has a positive value and a string ending
		// in M is checked.
		assertTrue(meter.getMaximum() > 0 && meter.getValue() > 0 && meter.getString().endsWith("M"));
		assertEquals(new Rectangle(0, 20, 50, 50), bounds(TestPanels.byId(v, "d")));
		ImagePane image = one(v, ImagePane.class, p -> true);
		// The image is 20 x 10, so a width of 40 gives a height of 20 and keeps the aspect.
		assertEquals(new Rectangle(0, 80, 40, 20), bounds(image));
		LineSegments lines = one(v, LineSegments.class, p -> true);
		BufferedImage drawn = TestPanels.edt(() -> {
			BufferedImage b = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
			// Painted into a transparent 100 x 100 image. The assertions expect red at (35, 10)
			// and (60, 35) but nothing at (35, 35), so the two points are joined across and then
			// down, not by a diagonal.
			lines.paint(b.getGraphics());
			return b;
		});
		assertEquals(Color.RED.getRGB(), drawn.getRGB(35, 10));
		assertEquals(Color.RED.getRGB(), drawn.getRGB(60, 35));
		assertEquals(0, drawn.getRGB(35, 35));
		HTMLSnippetPane html = one(v, HTMLSnippetPane.class, p -> true);
		// html="true" builds an HTMLSnippetPane, and the escaped tags in name arrive as real <b>
		// markup.
		assertTrue(html.getText().contains("<b>bold</b>"));
		TestPanels.close(v);
	}

	@Test
	public void pagerPagesThroughItsChildAndDraggingTurnsThePage() throws Exception {
		// The config entries make the pager horizontal and have it pan a whole page at a time. The
		// 900-wide label is its content.
		OGLMLViewer v = TestPanels.open("<pager><config key=\"w.orientation\">horizontal</config><config key=\"w.panbypage\">true</config>"
				+ "<abs><label name=\"Wide\" left=\"0\" top=\"0\" width=\"900\" height=\"100\"/></abs></pager>");
		size(v, 300, 200);
		PageScrollingViewport vp = one(v, PageScrollingViewport.class, p -> true);
		int w = TestPanels.edt(() -> vp.getWidth());
		// The page count rounds up: a 300-wide viewport gives 3 pages, and a 280-wide one gives 4.
		assertEquals((900 + w - 1) / w, (int) TestPanels.edt(() -> vp.getNumPagesX()));
		JScrollBar bar = one(v, JScrollBar.class, JScrollBar::isVisible);
		assertEquals(JScrollBar.HORIZONTAL, bar.getOrientation());
		JLabel wide = label(v, "Wide");
		// Press at x 200, drag left to 100 and release. The events go through the system event
		// queue, so the pager's listeners see them as a real drag.
		for (int[] e : new int[][] {{MouseEvent.MOUSE_PRESSED, 200}, {MouseEvent.MOUSE_DRAGGED, 150}, {MouseEvent.MOUSE_DRAGGED, 100}, {MouseEvent.MOUSE_RELEASED, 100}})
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(wide, e[0], 0, InputEvent.BUTTON1_DOWN_MASK, e[1], 50, 1, false, MouseEvent.BUTTON1));
		TestPanels.settle(v);
		// A leftward drag turns to the next page. Pages count from 1 here, while the view sits one
		// page width in and the scroll bar is at 1.
		assertEquals(2, (int) TestPanels.edt(() -> vp.getCurrentPageX()));
		assertEquals(new Point(w, 0), TestPanels.edt(() -> vp.getViewPosition()));
		assertEquals(1, bar.getValue());
		TestPanels.close(v);
	}

	@Test
	public void absoluteLayoutScalingUnsetSidesAndLiveConstraints() throws Exception {
		// Builds the panel by hand on the event thread, with no viewer.
		TestPanels.edt(() -> {
			AbsolutePanel p = new AbsolutePanel();
			AbsoluteLayoutManager layout = p.getAbsoluteLayout(true);
			// lockProportions over a 100 x 100 space puts x and y on one scale.
			layout.lockProportions(100, 100, true);
			JLabel fixed = new JLabel("x"), anchored = new JLabel("y");
			anchored.setPreferredSize(new Dimension(30, 10));
			AbsoluteLayoutManager.AbsoluteConstraints c = new AbsoluteLayoutManager.AbsoluteConstraints();
			c.left = 10;
			c.top = 10;
			c.width = 20;
			c.height = 20;
			AbsoluteLayoutManager.AbsoluteConstraints r = new AbsoluteLayoutManager.AbsoluteConstraints();
			// r sets only right = 0, so the anchored label keeps its 30 x 10 preferred size,
			// unscaled, at x = 400 - 30 = 370.
			r.right = 0;
			p.add(fixed, c);
			p.add(anchored, r);
			p.setSize(400, 200);
			p.doLayout();
			// one scale (2) for both axes; the virtual container is 200 x 100
			assertEquals(new Rectangle(20, 20, 40, 40), fixed.getBounds());
			assertEquals(new Dimension(200, 100), layout.getVirtualContainerSize());
			assertEquals(new Rectangle(370, 0, 30, 10), anchored.getBounds());
			// Mapping back divides by the scale: (10, 10) / 2 = (5, 5).
			assertEquals(new Point(5, 5), layout.realToVirtualLocation(new Point(10, 10)));
			// The returned constraints are live, so changing them and laying out again moves the
			// component.
			layout.getConstraints(fixed).right = 10;
			layout.getConstraints(fixed).left = AbsoluteLayoutManager.UNSET;
			p.doLayout();
			// right of 10 scales to 20, so x = 400 - 20 - 40 = 340.
			assertEquals(new Rectangle(340, 20, 40, 40), fixed.getBounds());
			// A component that was never added has no constraints.
			assertNull(layout.getConstraints(new JLabel()));
			layout.toTop(anchored);
			// Z-order 0 is painted above the other children.
			assertEquals(0, p.getComponentZOrder(anchored));
			return null;
		});
	}

	@Test
	public void tableCollisionDropsTheComponentAndTheNextRowStartsOnTheSameLine() throws Exception {
		// Y spans rows 0 and 1 in column 1, so Z in row 1, spanning two columns from column 0,
		// runs into it.
		OGLMLViewer v = TestPanels.open("<table>"
				+ "<tr><label name=\"X\"/><label name=\"Y\" rowspan=\"2\"/></tr>"
				+ "<tr><label name=\"Z\" colspan=\"2\"/><label name=\"W\"/></tr>"
				+ "<tr><label name=\"V\"/></tr></table>");
		StyledTablePanel t = (StyledTablePanel) label(v, "X").getParent();
		// The colliding Z is dropped and never added to the table.
		assertTrue(TestPanels.edt(() -> all(t, JLabel.class, l -> "Z".equals(l.getText())).isEmpty()));
		GridBagConstraints gv = (GridBagConstraints) label(v, "V").getClientProperty(StyledTablePanel.PROP_GRID_CONSTRAINTS);
		// V lands in row 1 at column 2, the next free slot after W and Y's span, so the third row
		// goes on along the same line instead of starting a new one.
		assertEquals(new Point(2, 1), new Point(gv.gridx, gv.gridy));
		TestPanels.close(v);
	}
}
