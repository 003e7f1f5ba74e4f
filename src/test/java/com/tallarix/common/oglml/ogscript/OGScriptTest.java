/*
 * Drives whole panels end to end. Each test builds OGLML markup, opens it through open, fires
 * dispatched or Robot-made input on the event thread, and waits for the panel's scripts to report
 * back. A script reports by calling the static hit method through the Packages path in H, and open
 * rewrites every 'H(' in the markup into that call. HITS is static and shared: it is cleared
 * before each test and polled by await, because handlers may run after the event that triggered
 * them. The viewer field keeps the last opened panel so closeViewer can close it when a test did
 * not.
 */
package com.tallarix.common.oglml.ogscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.oglml.TestPanels;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.smartgpi.GPIEvent;
import com.tallarix.common.oglml.swing.OGLMLViewer;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.swingbean.IPageScrollingViewport;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The OGScript handlers and commands, each run from the start on a panel file. */
public class OGScriptTest {

	/** What the panels' scripts reported, in order. */
	static final List<String> HITS = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * The fully qualified path to hit as a script reaches it through Rhino's Packages object; open
	 * puts it in place of each 'H(' so the markup stays short.
	 */
	private static final String H = "Packages.com.tallarix.common.oglml.ogscript.OGScriptTest.hit";

	private OGLMLViewer viewer;

	/**
	 * Scripts may call this from threads other than the test thread, such as a listener's, hence
	 * the synchronized list; String.valueOf records a null argument as "null" rather than failing.
	 */
	public static void hit(Object what) {
		HITS.add(String.valueOf(what));
	}

	@Before
	public void clear() {
		// HITS outlives each test, so without this a hit left from an earlier test could satisfy a
		// later await.
		HITS.clear();
	}

	@After
	public void closeViewer() throws Exception {
		// Some tests close the viewer themselves, such as the onload and onclose test, so only a
		// viewer still open is closed here.
		if (viewer != null && !viewer.context.isClosed()) {
			TestPanels.close(viewer);
		}
	}

	private OGLMLViewer open(String body) throws Exception {
		// Every 'H(' in the body is replaced, so H('load') becomes a call to hit with 'load'; a
		// body must not use 'H(' for anything else.
		viewer = TestPanels.open("<oglml>" + body.replace("H(", H + "(") + "</oglml>");
		return viewer;
	}

	/** Waits (up to 5 s) until the scripts reported all the given hits. */
	private static void await(String... expected) throws Exception {
		// Each try passes an empty task through TestPanels.edt and sleeps 10 ms, and 500 tries
		// give the roughly 5 s limit. containsAll ignores order and extra hits, so tests that care
		// about order check HITS themselves.
		for (int i = 0; i < 500 && !HITS.containsAll(List.of(expected)); i++) {
			TestPanels.edt(() -> null);
			Thread.sleep(10);
		}
		// The message shows the expected hits next to everything that did arrive, so a timeout
		// tells which handler stayed silent.
		assertTrue("missing " + List.of(expected) + " in " + HITS, HITS.containsAll(List.of(expected)));
	}

	private static void dispatch(Component c, AWTEvent e) throws Exception {
		// Events go to the component on the event thread, where Swing expects them, instead of on
		// the test thread.
		TestPanels.edt(() -> {
			c.dispatchEvent(e);
			return null;
		});
	}

	private static MouseEvent mouse(Component c, int id, int x, int y, boolean popup) {
		// Only a drag carries the left-button-down modifier, as a real drag would; every other id
		// gets no modifiers. The popup flag marks the event as a popup trigger, which is what the
		// context-menu test relies on.
		int mods = id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
		return new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, popup, MouseEvent.BUTTON1);
	}

	private Component byId(String id) throws Exception {
		Component c = TestPanels.byId(viewer, id);
		// Fails with the id as the message when no component has it, so a typo in markup shows by
		// name instead of as a later NullPointerException.
		assertNotNull(id, c);
		return c;
	}

	private static void click(Component button) throws Exception {
		TestPanels.edt(() -> {
			((AbstractButton) button).doClick();
			return null;
		});
	}

	/**
	 * An outer absolute panel whose virtual size equals its real size, so coordinates in the
	 * markup are pixels one to one; each test appends its content and closes the tag itself.
	 */
	private static final String ABS = "<abs width=\"400\" height=\"300\" virtualwidth=\"400\" virtualheight=\"300\">";

	@Test
	public void onLoadAndOnCloseScriptsRun() throws Exception {
		// The close script must not run while the panel is open; only TestPanels.close should
		// trigger it.
		open("<ogscript handles=\"onload\">H('load')</ogscript><ogscript handles=\"onclose\">H('close')</ogscript>"
				+ "<label name=\"x\"/>");
		await("load");
		assertFalse(HITS.contains("close"));
		TestPanels.close(viewer);
		await("close");
	}

	@Test
	public void mouseHandlersByTargetAndAttribute() throws Exception {
		// One ogscript element with targetid "a, b", which has a space after the comma, serves
		// both labels. Component c takes its script from its own onclick attribute instead. Each
		// hit is the event id followed by the label text, for example 500A.
		open(ABS + "<label id=\"a\" left=\"0\" top=\"0\" width=\"100\" height=\"30\" name=\"A\"/>"
				+ "<label id=\"b\" left=\"0\" top=\"50\" width=\"100\" height=\"30\" name=\"B\"/>"
				+ "<abs id=\"c\" left=\"200\" top=\"0\" width=\"100\" height=\"100\" onclick=\"H('attr' + event.getID())\"/></abs>"
				+ "<ogscript handles=\"onclick,onmousedown,onmouseup,onmouseenter,onmouseexit,onmousemove,ondrag\" targetid=\"a, b\">"
				+ "H(event.getID() + this.getText())</ogscript>");
		Component a = byId("a");
		// The MouseEvent ids run without gaps from MOUSE_CLICKED (500) to MOUSE_DRAGGED (506), so
		// this loop fires all seven kinds at label a. They map to onclick, onmousedown, onmouseup,
		// onmousemove, onmouseenter, onmouseexit and ondrag.
		for (int id = MouseEvent.MOUSE_CLICKED; id <= MouseEvent.MOUSE_DRAGGED; id++) {
			dispatch(a, mouse(a, id, 5, 5, false));
		}
		dispatch(byId("b"), mouse(byId("b"), MouseEvent.MOUSE_CLICKED, 5, 5, false));
		dispatch(byId("c"), mouse(byId("c"), MouseEvent.MOUSE_CLICKED, 5, 5, false));
		// Label b only got a click, so 500B alone shows the second target was wired; attr500 shows
		// the attribute handler received the click event.
		await("500A", "501A", "502A", "503A", "504A", "505A", "506A", "500B", "attr500");
	}

	@Test
	public void contextMenuFromScriptObject() throws Exception {
		// The handler's result object becomes the menu. A function value becomes an item that
		// calls it, the string '---' becomes a separator, and a nested object becomes a submenu,
		// in key order.
		open(ABS + "<label id=\"a\" left=\"0\" top=\"0\" width=\"100\" height=\"30\" name=\"A\"/></abs>"
				+ "<ogscript handles=\"oncontextmenu\" targetid=\"a\">"
				+ "({ 'Item': function() { H('item'); }, 'sep': '---', 'Sub': { 'Inner': function() { H('inner'); } } })"
				+ "</ogscript>");
		Component a = byId("a");
		dispatch(a, mouse(a, MouseEvent.MOUSE_PRESSED, 5, 5, true));
		// The popup is searched for among all windows rather than under the label.
		JPopupMenu popup = TestPanels.edt(() -> find(Window.getWindows(), JPopupMenu.class));
		assertNotNull(popup);
		Component[] items = popup.getComponents();
		assertEquals("Item", ((JMenuItem) items[0]).getText());
		assertTrue(items[1] instanceof JSeparator);
		assertEquals("Sub", ((JMenu) items[2]).getText());
		click(items[0]);
		click(((JMenu) items[2]).getItem(0));
		await("item", "inner");
		// The popup is hidden on the event thread so it does not stay up after the test.
		TestPanels.edt(() -> {
			popup.setVisible(false);
			return null;
		});
	}

	/** The first showing component of the type below the windows. */
	private static <C> C find(Object[] roots, Class<C> type) {
		// The search is depth-first in each container's component order. A match must also be
		// showing, so hidden instances of the type are passed over. Any match is cast to
		// Component, so the type must be a component type.
		for (Object root : roots) {
			if (type.isInstance(root) && ((Component) root).isShowing()) {
				return type.cast(root);
			}
			if (root instanceof Container) {
				C found = find(((Container) root).getComponents(), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void keyActionResizeAndTabChange() throws Exception {
		open(ABS + "<label id=\"k\" left=\"0\" top=\"0\" width=\"100\" height=\"30\" name=\"K\"/>"
				+ "<button id=\"go\" left=\"0\" top=\"40\" width=\"100\" height=\"30\" name=\"Go\"/>"
				+ "<abs id=\"r\" left=\"0\" top=\"80\" width=\"100\" height=\"30\"/>"
				+ "<tab id=\"t\" left=\"150\" top=\"0\" width=\"200\" height=\"200\">"
				+ "<abs name=\"First\"/><abs name=\"Second\"/></tab></abs>"
				+ "<ogscript handles=\"onkeypress,onkeyrelease\" targetid=\"k\">H('key' + event.getID() + event.getKeyCode())</ogscript>"
				+ "<ogscript handles=\"onaction\" targetid=\"go\">H('action')</ogscript>"
				+ "<ogscript handles=\"onresize\" targetid=\"r\">H('resize' + this.getWidth())</ogscript>"
				+ "<ogscript handles=\"onchange\" targetid=\"t\">H('tab %selectedIndex% %selectedName%')</ogscript>");
		Component k = byId("k");
		// Key hits join the event id and key code. KEY_PRESSED is 401 and VK_Q is 81, giving
		// key40181; KEY_RELEASED is 402, giving key40281.
		dispatch(k, new KeyEvent(k, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_Q, 'q'));
		dispatch(k, new KeyEvent(k, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_Q, 'q'));
		click(byId("go"));
		Component r = byId("r");
		// Only resize33 is awaited, so the handler must report the width after the last change; a
		// hit for width 10 may also arrive and is not checked.
		TestPanels.edt(() -> {
			r.setSize(10, 10);
			r.setSize(33, 10);
			return null;
		});
		JTabbedPane t = (JTabbedPane) byId("t");
		TestPanels.edt(() -> {
			t.setSelectedIndex(1);
			return null;
		});
		await("key40181", "key40281", "action", "resize33", "tab 1 Second");
	}

	@Test
	public void attributeChangeRunsScript() throws Exception {
		// The script runs for attribute changes and filters on the property name itself; putting
		// "color" as "red" makes event.getNewValue() give "red".
		open("<ogscript handles=\"attributechange\">if (event.getPropertyName() == 'color') H('changed ' + event.getNewValue())</ogscript>"
				+ "<label name=\"x\"/>");
		TestPanels.edt(() -> {
			viewer.context.putAttribute(ISimpleContext.AttributeScope.SCOPE_LOCAL, "color", "red");
			return null;
		});
		await("changed red");
	}

	@Test
	public void dragValueReachesDropScript() throws Exception {
		// The dragvalue script's result, the string 'the value', is what is dragged, and drop
		// scripts read it as event.dropData. One targetid lists both a plain label and a dropspot,
		// and each is tried in turn.
		open(ABS + "<label id=\"src\" left=\"0\" top=\"0\" width=\"100\" height=\"50\" name=\"Drag me\"/>"
				+ "<label id=\"dst\" left=\"200\" top=\"0\" width=\"100\" height=\"50\" name=\"Drop here\"/>"
				+ "<dropspot id=\"spot\" left=\"200\" top=\"150\" width=\"100\" height=\"50\"/></abs>"
				+ "<ogscript handles=\"dragvalue\" targetid=\"src\">'the value'</ogscript>"
				+ "<ogscript handles=\"ondrop\" targetid=\"dst,spot\">H('drop ' + event.dropData)</ogscript>");
		drag(byId("src"), byId("dst"));
		await("drop the value");
		// Cleared so the second await can only be met by the drop on the dropspot.
		HITS.clear();
		drag(byId("src"), byId("spot"));
		await("drop the value");
	}

	/** A real mouse drag from the middle of one component to the middle of another. */
	private static void drag(Component from, Component to) throws Exception {
		// Robot moves the real pointer, so this drag arrives as platform input rather than through
		// dispatchEvent; setAutoDelay(20) adds a 20 ms pause after each robot action.
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		// Without a window manager the window's place on the screen can be reported wrong: move it.
		TestPanels.edt(() -> {
			SwingUtilities.getWindowAncestor(from).setLocation(20, 20);
			return null;
		});
		Point start;
		int tries = 0;
		// Moves the pointer to the source's centre until Swing reports the pointer over the
		// source, for at most 250 tries. The centre is read again on each try in case the window
		// is still settling after the move.
		do {
			start = TestPanels.edt(() -> centre(from));
			robot.mouseMove(start.x, start.y);
		} while (TestPanels.edt(() -> from.getMousePosition()) == null && ++tries < 250);
		Point end = TestPanels.edt(() -> centre(to));
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// The pointer reaches the target in 20 equal steps, where step i lies i/20 of the way with
		// integer division; from x 100 to 300, step 5 is 100 + 200 * 5 / 20 = 150.
		for (int i = 1; i <= 20; i++) {
			robot.mouseMove(start.x + (end.x - start.x) * i / 20, start.y + (end.y - start.y) * i / 20);
			if (i == 5) {
				// The drag starts two event-thread turns after the first drag event: wait for it.
				robot.waitForIdle();
				TestPanels.edt(() -> null);
				TestPanels.edt(() -> null);
			}
		}
		// waitForIdle after the release lets the drop be processed before the caller starts
		// awaiting hits.
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	private static Point centre(Component c) {
		// Screen coordinates, because Robot moves the pointer in screen space.
		Point p = c.getLocationOnScreen();
		return new Point(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
	}

	@Test
	public void lassoScriptsRun() throws Exception {
		// The lasso attributes are spliced into the outer ABS tag, so the whole 400 by 300 panel
		// is the lasso area. Its start and stop scripts come from attributes, while the over and
		// out scripts are ogscript elements targeting label x.
		open(ABS.replace("<abs ", "<abs id=\"area\" lasso=\"true\" onlassostart=\"H('start')\" onlassostop=\"H('stop')\" ")
				+ "<label id=\"x\" left=\"50\" top=\"50\" width=\"20\" height=\"20\" name=\"X\"/></abs>"
				+ "<ogscript handles=\"onlassoover\" targetid=\"x\">H('over')</ogscript>"
				+ "<ogscript handles=\"onlassoout\" targetid=\"x\">H('out')</ogscript>");
		Component area = byId("area");
		// The press at (10,10) anchors the box. Label x spans 50 to 70 with its centre at (60,60),
		// so a drag to (65,65) holds the centre but not the corner at (70,70).
		dispatch(area, mouse(area, MouseEvent.MOUSE_PRESSED, 10, 10, false));
		dispatch(area, mouse(area, MouseEvent.MOUSE_DRAGGED, 20, 20, false));
		// The box holds the label's centre but not the whole label: one over, while the window shows through.
		dispatch(area, mouse(area, MouseEvent.MOUSE_DRAGGED, 65, 65, false));
		dispatch(area, mouse(area, MouseEvent.MOUSE_DRAGGED, 66, 66, false));
		assertFalse(TestPanels.edt(() -> SwingUtilities.getRootPane(area).getGlassPane().isOpaque()));
		// Back at (30,30) the box ends before the centre at 60, which gives the out hit.
		dispatch(area, mouse(area, MouseEvent.MOUSE_DRAGGED, 30, 30, false));
		dispatch(area, mouse(area, MouseEvent.MOUSE_RELEASED, 30, 30, false));
		await("start", "over", "out", "stop");
		// An exact list, so order matters here and no handler may have fired twice, including
		// during the drag from 65 to 66.
		assertEquals(List.of("start", "over", "out", "stop"), HITS);
	}

	@Test
	public void buttonsLabelsAndGpiRunTasks() throws Exception {
		// Each button type runs its nested tasks when clicked, and the push button runs both of
		// its tasks. The push button's gpi attribute ties it to GPI events named g1. The label
		// runs its task on a mouse press, so event.getID() gives 501.
		open(ABS + "<button id=\"push\" buttontype=\"push\" name=\"P\" left=\"0\" top=\"0\" width=\"80\" height=\"30\" gpi=\"g1\">"
				+ "<task>H('push')</task><task>H('push2')</task></button>"
				+ "<button id=\"tog\" buttontype=\"toggle\" toggled=\"true\" flat=\"true\" name=\"T\" left=\"0\" top=\"40\" width=\"80\" height=\"30\">"
				+ "<task>H('toggle ' + this.isSelected())</task></button>"
				+ "<button id=\"chk\" buttontype=\"checkbox\" name=\"C\" left=\"0\" top=\"80\" width=\"80\" height=\"30\"><task>H('check')</task></button>"
				+ "<button id=\"rad\" buttontype=\"radio\" name=\"R\" left=\"0\" top=\"120\" width=\"80\" height=\"30\"><task>H('radio')</task></button>"
				+ "<label id=\"lab\" name=\"L\" left=\"0\" top=\"160\" width=\"80\" height=\"30\"><task>H('label ' + event.getID())</task></label></abs>");
		assertTrue(((AbstractButton) byId("tog")).isSelected());
		// The flat toggle button gets this component name.
		assertEquals("Button.Arrow.Flat", byId("tog").getName());
		for (String id : new String[] { "push", "tog", "chk", "rad" }) {
			click(byId(id));
		}
		Component lab = byId("lab");
		dispatch(lab, mouse(lab, MouseEvent.MOUSE_PRESSED, 5, 5, false));
		// "toggle false" shows the task reads the state after the click has already unselected the
		// toggle that started selected.
		await("push", "push2", "toggle false", "check", "radio", "label 501");
		HITS.clear();
		// The populated context is taken from the push button's client property; firing a g1 event
		// on its local GPI service must run the push button's tasks again without a click.
		IStyledElementContext<?> ctx = (IStyledElementContext<?>) ((JComponent) byId("push")).getClientProperty("populatedContext");
		OGScriptStatics.getLocalGPIService(ctx, false).fireGPIEvent(new GPIEvent(this, "g1", "on"));
		await("push", "push2");
	}

	@Test
	public void hideAndRevealButtons() throws Exception {
		// Hide hides both its targetid and its hideid component, while reveal shows only its
		// targetid and leaves the hideid component hidden.
		open(ABS + "<label id=\"x\" name=\"X\" left=\"0\" top=\"0\" width=\"80\" height=\"30\"/>"
				+ "<label id=\"y\" name=\"Y\" left=\"0\" top=\"40\" width=\"80\" height=\"30\"/>"
				+ "<hide id=\"h\" name=\"Hide\" targetid=\"x\" hideid=\"y\" left=\"100\" top=\"0\" width=\"80\" height=\"30\"/>"
				+ "<reveal id=\"r\" name=\"Show\" targetid=\"x\" hideid=\"y\" left=\"100\" top=\"40\" width=\"80\" height=\"30\"/></abs>");
		Component x = byId("x");
		Component y = byId("y");
		click(byId("h"));
		assertFalse(x.isVisible() || y.isVisible());
		click(byId("r"));
		assertTrue(x.isVisible());
		assertFalse(y.isVisible());
	}

	/**
	 * Exercises every ogscript command. The onload script sets state and reports the results of
	 * pasteText, getImageById and setXML. Clicking n runs the remaining commands and reports the
	 * positions. Clicking l raises l again.
	 */
	@Test
	public void everyCommandFromAScript() throws Exception {
		// Scaled by a half, so positions and sizes are converted to virtual units.
		open(ABS + "<abs left=\"0\" top=\"0\" width=\"400\" height=\"300\" virtualwidth=\"800\" virtualheight=\"600\">"
				+ "<label id=\"l\" left=\"10\" top=\"20\" width=\"100\" height=\"30\" name=\"L\"/>"
				+ "<label id=\"m\" left=\"10\" top=\"60\" width=\"100\" height=\"30\" name=\"M\"/>"
				+ "<label id=\"n\" left=\"10\" top=\"100\" width=\"100\" height=\"30\" name=\"N\"/>"
				+ "<button id=\"b\" left=\"10\" top=\"140\" width=\"100\" height=\"30\" name=\"B\"/>"
				+ "<button id=\"f\" left=\"10\" top=\"180\" width=\"100\" height=\"30\" name=\"F\"/>"
				+ "<abs id=\"box\" left=\"200\" top=\"0\" width=\"150\" height=\"100\"><label name=\"Old\"/></abs>"
				+ "<abs scroll=\"true\" left=\"200\" top=\"110\" width=\"100\" height=\"80\">"
				+ "<label id=\"far\" left=\"0\" top=\"400\" width=\"50\" height=\"20\" name=\"Far\"/></abs>"
				+ "<image id=\"img\" left=\"200\" top=\"250\" width=\"10\" height=\"10\"/></abs></abs>"
				+ "<ogscript handles=\"onload\"><![CDATA["
				+ "ogscript.setEnabled('b', false); ogscript.setStyle('b', 'bg#ff0000'); ogscript.rename('l', 'Renamed');"
				+ "ogscript.hide('m'); ogscript.toBottom('l'); ogscript.toTop('n'); ogscript.copyText('clip');"
				+ "H('paste ' + ogscript.pasteText()); H('image ' + ogscript.getImageById('img').getClass().getSimpleName());"
				+ "H('xml ' + ogscript.setXML('box', '<label name=\"Made\"/>'));"
				+ "]]></ogscript>"
				+ "<ogscript handles=\"onclick\" targetid=\"n\"><![CDATA[ogscript.reveal('m'); ogscript.focus('f'); ogscript.scrollTo('far');"
				+ "H('append ' + ogscript.appendXML('box', '<label name=\"More\"/>'));"
				+ "ogscript.reposition('l', 30, 40); ogscript.setSize('l', 60, 20); ogscript.repositionByPercent('n', 50, 50);"
				+ "ogscript.setAnchorPoints('f', false, false, true, true); ogscript.reposition('f', 10, 20);"
				+ "H('l ' + ogscript.getPosition('l') + ogscript.getSize('l') + ' n ' + ogscript.getPosition('n') + ' f ' + ogscript.getPosition('f'))"
				+ "]]></ogscript><ogscript handles=\"onclick\" targetid=\"l\">ogscript.toTop('l')</ogscript>");
		// Positions are reported in virtual units of the 800 by 600 inner panel. reposition('l',
		// 30, 40) reads back as (30,40), and 50 percent each way puts n at (400,300). f, anchored
		// right and bottom, is placed 10 from the right and 20 from the bottom, so x = 800 - 100 -
		// 10 = 690 and y = 600 - 30 - 20 = 550.
		await("paste clip", "image ImagePane", "xml true");
		TestPanels.settle(viewer);
		Component m = byId("m");
		assertFalse(m.isVisible());
		dispatch(byId("n"), mouse(byId("n"), MouseEvent.MOUSE_CLICKED, 1, 1, false));
		await("append true", "l java.awt.Point[x=30,y=40]java.awt.Dimension[width=60,height=20] n java.awt.Point[x=400,y=300]"
				+ " f java.awt.Point[x=690,y=550]");
		assertTrue(m.isVisible());
		assertEquals("Renamed", ((JLabel) byId("l")).getText());
		assertFalse(byId("b").isEnabled());
		assertEquals(Color.RED, byId("b").getBackground());
		Container abs = m.getParent();
		// In Swing, z-order index 0 is painted last and so sits in front. n was raised to index 0
		// by toTop and l was lowered to the last index by toBottom.
		assertEquals(0, abs.getComponentZOrder(byId("n")));
		assertEquals(abs.getComponentCount() - 1, abs.getComponentZOrder(byId("l")));
		// A new order is painted at once: the moved label's area is marked for repainting.
		Component l = byId("l");
		// Pending dirty regions are painted first, so what remains afterwards comes from the
		// click. That click runs l's toTop, and the region marked dirty on the parent must cover
		// l's bounds.
		Rectangle dirty = TestPanels.edt(() -> {
			RepaintManager.currentManager(l).paintDirtyRegions();
			l.dispatchEvent(mouse(l, MouseEvent.MOUSE_CLICKED, 1, 1, false));
			return RepaintManager.currentManager(l).getDirtyRegion((JComponent) abs);
		});
		assertEquals(0, abs.getComponentZOrder(l));
		assertTrue(dirty.contains(l.getBounds()));
		// setXML replaced the label Old with Made, and appendXML then added More after it.
		assertEquals("[Made, More]", texts((Container) byId("box")).toString());
		Component far = byId("far");
		// far sits 400 units down inside an 80-high scroll area, so scrollTo must have moved the
		// view down from 0.
		assertTrue(((JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, far)).getViewPosition().y > 0);
		// Focus moves asynchronously, so the owner is polled for up to 100 times 20 ms before it
		// is checked.
		for (int i = 0; i < 100 && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != byId("f"); i++) {
			Thread.sleep(20);
		}
		assertSame(byId("f"), KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
	}

	private static List<String> texts(Container c) {
		List<String> texts = new ArrayList<String>();
		for (Component child : c.getComponents()) {
			// The cast assumes every child of the container is a JLabel.
			texts.add(((JLabel) child).getText());
		}
		return texts;
	}

	@Test
	public void pagerModelScriptSeesModel() throws Exception {
		// The config script acts as the pager's model. getNumPages returning 3 sets the scroll
		// bar's maximum, and scrollToPage stores the page and calls model.notifyUpdated. The
		// viewport should report that call as one change event.
		open("<pager><config key=\"w.model\">var page = 1; function getNumPages() { return 3; }"
				+ " function getCurrentPage() { return page; } function scrollToPage(p) { page = p; model.notifyUpdated(); }"
				+ "</config><abs/></pager>");
		JScrollBar bar = TestPanels.edt(() -> find(new Object[] { viewer.frame }, JScrollBar.class));
		// The viewport is taken as the first child of the scroll bar's parent.
		IPageScrollingViewport viewport = (IPageScrollingViewport) bar.getParent().getComponent(0);
		List<ChangeEvent> updates = new ArrayList<ChangeEvent>();
		viewport.addViewportChangeListener(updates::add);
		assertEquals(3, bar.getMaximum());
		TestPanels.edt(() -> {
			bar.setValue(2);
			return null;
		});
		// Bar value 2 reads back as page 3 from the viewport, one more than the bar value.
		assertEquals(3, viewport.getCurrentPageY());
		assertEquals(1, updates.size());
	}

	@Test
	public void apiScriptsAndContentFunction() throws Exception {
		// An immediate api script runs before the onload scripts, and a plain one also runs at
		// load. contentfunction names a function whose returned markup is added to the panel; the
		// &lt; and &gt; escapes keep that markup as a string inside the api text.
		open("<ogscript handles=\"onload\">H('onload')</ogscript>"
				+ "<api>H('api at load')</api>"
				+ "<api immediate=\"true\">H('api now')</api>"
				+ "<api contentfunction=\"make\">function make() { return '&lt;label id=\"made\" name=\"Made\"/&gt;'; }</api>");
		await("api now", "onload", "api at load");
		assertTrue(HITS.indexOf("api now") < HITS.indexOf("onload"));
		assertEquals("Made", ((JLabel) byId("made")).getText());
	}

	@Test
	public void listenerRunsTasksPerLine() throws Exception {
		int port;
		// Binding port 0 picks a free loopback port, and the probe is closed at once so the
		// listener can bind that port.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		// The listener runs its task once per received line, with the line as event; as a toggle
		// it starts selected, which means listening.
		open("<listener id=\"lis\" port=\"" + port + "\" buttontype=\"toggle\" name=\"Listen\"><task>H('got ' + event)</task></listener>");
		send(port, "one\ntwo\n");
		await("got one", "got two");
		AbstractButton toggle = TestPanels.edt(() -> find(new Object[] { viewer.frame }, AbstractButton.class));
		assertTrue(toggle.isSelected());
		click(toggle);
		assertFalse(toggle.isSelected());
		// Closing wakes the accepting thread first, so refusal may take a moment.
		boolean refused = false;
		// Each connection attempt is held open for 20 ms, and refused turns true at the first
		// failed connect, for at most 100 tries.
		for (int i = 0; i < 100 && !refused; i++) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				Thread.sleep(20);
			} catch (IOException stopped) {
				refused = true;
			}
		}
		assertTrue(refused);
		// Selecting the toggle again listens on the same port, which the line "four" must reach.
		click(toggle);
		send(port, "four\n");
		await("got four");
	}

	private static void send(int port, String text) throws IOException {
		// Try-with-resources closes the socket after writing, so each send is one connection
		// carrying whole newline-ended lines.
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port); OutputStream out = s.getOutputStream()) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
