/*
 * Checks that style command strings on panel tags reach the built Swing components. Most tests
 * open a panel through TestPanels, look components up by id, assert colours, fonts, borders and
 * client properties, and close the viewer. Tests that need icon or include files write them into
 * TestPanels.dir() first, so relative sources resolve beside panel.xml. The last test calls
 * ControlFormatter directly on command text, with no window.
 */
package com.tallarix.common.oglml.format;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.oglml.TestPanels;
import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.common.oglml.swing.OGLMLViewer;
import com.tallarix.swingbean.PropertyLineBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import org.junit.Test;

/**
 * The styles, each run from the start on a panel file, and the rules of the command text.
 */
public class StyleTest {

	/**
	 * The cast throws at once if an id names something other than a JComponent, so a wrong tag
	 * fails here rather than in a later assertion.
	 */
	private static JComponent comp(OGLMLViewer v, String id) throws Exception {
		return (JComponent) TestPanels.byId(v, id);
	}

	@Test
	public void styleColoursLabelButtonAndContainerAndAlphaZeroIsTransparent() throws Exception {
		// Label t sets bg twice, and the later colour has alpha zero. The assertions expect that
		// to leave t not opaque and with no background set of its own, so an alpha-zero background
		// means transparent, not black.
		OGLMLViewer v = TestPanels.open("<abs id=\"a\" style=\"bg#ff0000\">"
				+ "<label id=\"l\" name=\"L\" style=\"bg#ff0000;fg#ffffff\"/>"
				+ "<button id=\"b\" buttontype=\"push\" name=\"B\" style=\"bg#ff0000;fg#ffffff\"/>"
				+ "<label id=\"t\" name=\"T\" style=\"bg#ff0000;bg#00000000\"/></abs>");
		// The id is passed as the assertion message, so a failure names the component.
		for (String id : new String[] { "a", "l", "b" })
			assertEquals(id, Color.RED, comp(v, id).getBackground());
		assertEquals(Color.WHITE, comp(v, "l").getForeground());
		assertEquals(Color.WHITE, comp(v, "b").getForeground());
		// Swing labels are not opaque by default, so this shows that a bg command also makes the
		// label opaque.
		assertTrue(comp(v, "l").isOpaque());
		assertFalse(comp(v, "t").isOpaque());
		assertFalse(comp(v, "t").isBackgroundSet());
		TestPanels.close(v);
	}

	@Test
	public void namedColourAndNamedStyle() throws Exception {
		// A color tag defines a name that bg#name resolves, and a style tag bundles commands that
		// style:name applies as if written in place.
		OGLMLViewer v = TestPanels.open("<abs><color id=\"brand\" value=\"#336699\"/>"
				+ "<style id=\"big\" value=\"size:Bigger;font:mono\"/>"
				+ "<label id=\"c\" name=\"C\" style=\"bg#brand\"/><label id=\"s\" name=\"S\" style=\"style:big\"/></abs>");
		assertEquals(new Color(0x336699), comp(v, "c").getBackground());
		Font f = comp(v, "s").getFont();
		assertEquals(Font.MONOSPACED, f.getName());
		// Bigger scales the look-and-feel label font by 1.5, so a 12-point Label.font gives 18.
		assertEquals(UIManager.getFont("Label.font").getSize2D() * 1.5f, f.getSize2D(), 0.01);
		TestPanels.close(v);
	}

	@Test
	public void subFormatterCommandsChangeTheComponent() throws Exception {
		Path dir = TestPanels.dir();
		// The image must exist before the panel opens, so that icon:i.png loads a 4-pixel-wide
		// icon.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("i.png").toFile());
		OGLMLViewer v = TestPanels.open(TestPanels.write(dir, "panel.xml", "<abs>"
				+ "<label id=\"f\" name=\"F\" style=\"size:small;bdr:etched;txt-align:east;tooltip:Tip\"/>"
				+ "<label id=\"c\" name=\"C\" style=\"bdr#00ff00;nudge:1,2,3,4\"/>"
				+ "<button id=\"b\" buttontype=\"push\" name=\"B\" style=\"look:label;m:5,5,5,5;icon:i.png\"/>"
				+ "<button id=\"r\" buttontype=\"push\" name=\"R\" style=\"icon:i.png;noicon:\"/></abs>"));
		JLabel f = (JLabel) comp(v, "f");
		// small scales the label font by 0.9, so 20 points gives 18.
		assertEquals(UIManager.getFont("Label.font").getSize2D() * 0.9f, f.getFont().getSize2D(), 0.01);
		assertTrue(f.getBorder() instanceof EtchedBorder);
		// txt-align:east maps to the Swing constant RIGHT.
		assertEquals(JLabel.RIGHT, f.getHorizontalAlignment());
		assertEquals("Tip", f.getToolTipText());
		JComponent c = comp(v, "c");
		// bdr# followed by a colour builds a PropertyLineBorder in that colour, so this cast is
		// expected to hold.
		assertEquals(Color.GREEN, ((PropertyLineBorder) c.getBorder()).getLineColor());
		// The nudge values go into an Insets in the order top, left, bottom, right and are stored
		// as a client property.
		assertEquals(new Insets(1, 2, 3, 4), c.getClientProperty("nudge"));
		AbstractButton b = (AbstractButton) comp(v, "b");
		// look:label turns off painting of the content area, so the button draws like a label.
		assertFalse(b.isContentAreaFilled());
		assertEquals(new Insets(5, 5, 5, 5), b.getMargin());
		assertEquals(4, b.getIcon().getIconWidth());
		// noicon: with an empty value comes after icon: and removes the icon again, so a later
		// command in the same string overrides an earlier one.
		assertNull(((JButton) comp(v, "r")).getIcon());
		TestPanels.close(v);
	}

	@Test
	public void toggleCommandsFollowSelection() throws Exception {
		// Commands after t: apply while the button is selected and those after f: while it is not.
		// The button starts unselected, so it shows red first.
		OGLMLViewer v = TestPanels.open("<abs><button id=\"t\" buttontype=\"toggle\" name=\"T\" style=\"t:bg#00ff00;f:bg#ff0000\"/></abs>");
		JToggleButton t = (JToggleButton) comp(v, "t");
		assertEquals(Color.RED, t.getBackground());
		// The click runs on the event thread. Each click flips the selection, and the background
		// follows it both ways.
		TestPanels.edt(() -> { t.doClick(); return null; });
		assertEquals(Color.GREEN, t.getBackground());
		TestPanels.edt(() -> { t.doClick(); return null; });
		assertEquals(Color.RED, t.getBackground());
		TestPanels.close(v);
	}

	@Test
	public void setStyleAndRenameRestyleAtRunTime() throws Exception {
		// The onload script restyles a by id. It also renames b with text whose leading <...> part
		// is a command, escaped as &lt; and &gt; inside the XML attribute.
		OGLMLViewer v = TestPanels.open("<abs><ogscript handles=\"onload\">ogscript.setStyle('a', 'bg#00ff00');"
				+ "ogscript.rename('b', '&lt;fg#ff0000&gt;New');</ogscript>"
				+ "<label id=\"a\" name=\"A\"/><label id=\"b\" name=\"B\"/></abs>");
		// These changes come from the onload script, not from the build, so the assertions read
		// only after settle.
		TestPanels.settle(v);
		assertEquals(Color.GREEN, comp(v, "a").getBackground());
		JLabel b = (JLabel) comp(v, "b");
		// Only the text after the command part is left as the label's text.
		assertEquals("New", b.getText());
		assertEquals(Color.RED, b.getForeground());
		TestPanels.close(v);
	}

	@Test
	public void subContextInheritsColoursAndStylesWithoutLeaking() throws Exception {
		Path dir = TestPanels.dir();
		// The included file defines a colour of its own and a brand that clashes with the panel's.
		// Its label also uses the panel's parent colour and the panel's big style.
		TestPanels.write(dir, "sub.xml", "<abs><color id=\"own\" value=\"#00ff00\"/><color id=\"brand\" value=\"#ffffff\"/>"
				+ "<label id=\"in\" name=\"I\" style=\"bg#own;fg#parent;style:big\"/><label id=\"in2\" name=\"J\" style=\"bg#panelbg\"/></abs>");
		// The outer file defines its colours and style before the include, so the included build
		// can resolve them.
		OGLMLViewer v = TestPanels.open(TestPanels.write(dir, "panel.xml", "<oglml><color id=\"parent\" value=\"#0000ff\"/><color id=\"panelbg\" value=\"#010203\"/>"
				+ "<color id=\"brand\" value=\"#336699\"/><style id=\"big\" value=\"bdr:etched\"/><include src=\"sub.xml\"/></oglml>"));
		JComponent in = comp(v, "in");
		assertEquals(Color.GREEN, in.getBackground());
		assertEquals(Color.BLUE, in.getForeground());
		assertTrue(in.getBorder() instanceof EtchedBorder);
		// in2 resolves panelbg, a colour defined only in the outer file.
		assertEquals(new Color(0x010203), comp(v, "in2").getBackground());
		GenericControlFormatter<Component> root = v.context.getControlFormatter();
		// The root formatter does not know own, and brand keeps the panel's value rather than
		// sub.xml's, so names defined inside an include do not flow back out.
		assertNull(root.parseColor("#own"));
		assertEquals(new Color(0x336699), root.parseColor("#brand"));
		TestPanels.close(v);
	}

	@Test
	public void commandTextRules() {
		ControlFormatter cf = ControlFormatter.getDefault();
		// Commands are the text between a leading < and its >, split at ; with surrounding spaces
		// trimmed.
		assertArrayEquals(new String[] { "bg#red", "fg#white" }, cf.getFormatCommands("<bg#red; fg#white>Name"));
		assertNull(cf.getFormatCommands("Name"));
		assertNull(cf.getFormatCommands(null));
		// A < with no closing > gives no commands, just as plain text and null do.
		assertNull(cf.getFormatCommands("<unclosed"));
		assertEquals("Name", cf.removeFormatInfo("<bg#red>Name"));
		assertEquals("Name", cf.removeFormatInfo("Name"));
		assertNull(cf.removeFormatInfo(null));
		// A tag that does not open the string is not counted as formatting.
		assertFalse(cf.containsFormatting("a<b>"));
		// Text that starts with <html> is kept whole. A command part in front of <html> is
		// stripped and the html kept.
		assertEquals("<html><b>Hi</b></html>", cf.removeFormatInfo("<html><b>Hi</b></html>"));
		assertEquals("<html>x", cf.removeFormatInfo("<bg#red><html>x"));
		// Six hex digits give RGB. Eight put alpha first, so #12345678 is alpha 0x12 with RGB
		// 0x345678.
		assertEquals(new Color(0x12, 0x34, 0x56), cf.parseColor("#123456"));
		assertEquals(new Color(0x34, 0x56, 0x78, 0x12), cf.parseColor("#12345678"));
		// An unknown name, a value without # and null all give null rather than throwing.
		assertNull(cf.parseColor("#nosuchname"));
		assertNull(cf.parseColor("123456"));
		assertNull(cf.parseColor(null));
		// A name registered with a null colour still parses to null.
		cf.registerColor("unset", null);
		assertNull(cf.parseColor("#unset"));
	}
}
