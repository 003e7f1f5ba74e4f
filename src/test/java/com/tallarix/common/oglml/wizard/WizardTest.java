/*
 * Checks the wizard element in three setups: embedded in the panel, opened in a modal dialog by a
 * launching button, and steered by a model script from a config element. A last case drives
 * BasicWizardModel and BasicWizardController with no panel at all. The helpers find controls by
 * type with TestPanels.all and find buttons by their exact text, reading everything through
 * TestPanels.edt. texts relies on label order: the wizard's title, its message, then the label of
 * the page shown.
 */
package com.tallarix.common.oglml.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.oglml.TestPanels;
import com.tallarix.common.oglml.elementfactories.wizard.OGLMLWizardLaunchingButton;
import com.tallarix.common.oglml.swing.OGLMLViewer;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Wizards embedded, in a dialog and driven by a model script, each run from the start on a panel file.
 */
public class WizardTest {

	/**
	 * Three pages, each a label whose name is the page text and whose message attribute becomes
	 * the wizard message shown above it; only the first page has help.
	 */
	private static final String PAGES = "<label name=\"One\" message=\"First step\" help=\"Help one\"/>"
			+ "<label name=\"Two\" message=\"Second step\"/><label name=\"Three\" message=\"Last step\"/>";

	private static AbstractButton button(Component c, String text) {
		// Takes the first button with exactly that text; get() throws when there is none, so a
		// relabelled button fails here.
		return TestPanels.all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/** The label texts of the wizard: title, message, then the page shown. */
	private static List<String> texts(Component c) throws Exception {
		return TestPanels.edt(() -> {
			List<String> out = new ArrayList<>();
			TestPanels.all(c, JLabel.class).forEach(l -> out.add(l.getText()));
			return out;
		});
	}

	private static void click(Component c, String text) throws Exception {
		TestPanels.edt(() -> {
			button(c, text).doClick();
			return null;
		});
	}

	private static boolean enabled(Component c, String text) throws Exception {
		return TestPanels.edt(() -> button(c, text).isEnabled());
	}

	private static RossWizard wizard(OGLMLViewer viewer) throws Exception {
		// The first RossWizard under the frame's content pane; each panel here holds one wizard.
		return TestPanels.edt(() -> TestPanels.all(viewer.frame.getContentPane(), RossWizard.class).get(0));
	}

	@Test
	public void embeddedWizardMovesBetweenPagesAndFinishes() throws Exception {
		OGLMLViewer viewer = TestPanels.open("<oglml><wizard name=\"Setup\">" + PAGES + "</wizard></oglml>");
		RossWizard w = wizard(viewer);
		assertEquals(List.of("Setup", "First step", "One"), texts(w));
		// On the first page there is nothing to go back to, and Finish stays disabled until the
		// last page.
		assertFalse(enabled(w, "< Back"));
		assertFalse(enabled(w, "Finish"));
		assertTrue(TestPanels.edt(() -> w.helpControl.isVisible() && TestPanels.all(w, JProgressBar.class).get(0).isShowing()));
		click(w, "Next >");
		assertEquals(List.of("Setup", "Second step", "Two"), texts(w));
		click(w, "< Back");
		assertEquals(List.of("Setup", "First step", "One"), texts(w));
		click(w, "Next >");
		click(w, "Next >");
		assertEquals(List.of("Setup", "Last step", "Three"), texts(w));
		// On the last page Next is disabled, and the one selected tab toggle carries the current
		// page's name.
		assertFalse(enabled(w, "Next >"));
		assertEquals("Three", TestPanels.edt(() -> TestPanels.all(w, JToggleButton.class).stream().filter(JToggleButton::isSelected).findFirst().get().getText()));
		click(w, "Finish");
		// After Finish, both Finish and Cancel are disabled in the embedded wizard.
		assertFalse(enabled(w, "Finish"));
		assertFalse(enabled(w, "Cancel"));
		TestPanels.close(viewer);

		// With tabsvisible and progressbarvisible set to false, the tab toggles and the progress
		// bar still exist but are not showing.
		viewer = TestPanels.open("<oglml><wizard name=\"Setup\" tabsvisible=\"false\" progressbarvisible=\"false\">" + PAGES + "</wizard></oglml>");
		RossWizard hidden = wizard(viewer);
		assertFalse(TestPanels.edt(() -> TestPanels.all(hidden, JToggleButton.class).get(0).isShowing()));
		assertFalse(TestPanels.edt(() -> TestPanels.all(hidden, JProgressBar.class).get(0).isShowing()));
		TestPanels.close(viewer);
	}

	/** The visible dialog with the title, waiting for it to come up; null if none does. */
	private static JDialog dialog(String title) throws Exception {
		// Polls up to 200 times with a 20 ms pause, about 4 s, matching on visibility and the
		// exact title.
		for (int i = 0; i < 200; i++) {
			JDialog found = TestPanels.edt(() -> {
				for (Window win : Window.getWindows()) {
					if (win instanceof JDialog && win.isVisible() && title.equals(((JDialog) win).getTitle())) {
						return (JDialog) win;
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
			Thread.sleep(20);
		}
		return null;
	}

	private static void waitHidden(JDialog d) throws Exception {
		for (int i = 0; i < 200 && TestPanels.edt(() -> d.isVisible()); i++) {
			Thread.sleep(20);
		}
		assertFalse(TestPanels.edt(() -> d.isVisible()));
	}

	@Test
	public void dialogWizardClosesOnFinishAndCancel() throws Exception {
		OGLMLViewer viewer = TestPanels.open("<oglml><wizard dialog=\"true\" name=\"Setup\">" + PAGES + "</wizard></oglml>");
		OGLMLWizardLaunchingButton launch = TestPanels.edt(() -> TestPanels.all(viewer.frame.getContentPane(), OGLMLWizardLaunchingButton.class).get(0));
		assertEquals("Setup", TestPanels.edt(() -> launch.getText()));
		// The dialog is modal, so the click that opens it does not return until it closes.
		SwingUtilities.invokeLater(launch::doClick);
		JDialog d = dialog("Setup");
		assertNotNull(d);
		assertTrue(TestPanels.edt(() -> d.isModal()));
		click(d, "Next >");
		click(d, "Next >");
		click(d, "Finish");
		waitHidden(d);

		SwingUtilities.invokeLater(launch::doClick);
		JDialog again = dialog("Setup");
		// A dialog opened a second time starts again on the first page.
		assertEquals(List.of("Setup", "First step", "One"), texts(again.getContentPane()));
		click(again, "Cancel");
		waitHidden(again);
		TestPanels.close(viewer);
	}

	@Test
	public void modelScriptDecidesNextAndFinish() throws Exception {
		// requestPageChange refuses the first move, posting a message instead, and allows every
		// move after it. verifyData refuses the first Finish and then leaves the decision to the
		// model's canFinish.
		OGLMLViewer viewer = TestPanels.open("<oglml><wizard name=\"Setup\"><config key=\"w.model\">"
				+ "var moves = 0, finishes = 0, WE = Packages.com.tallarix.common.oglml.wizard.WizardEvent;"
				+ " function requestPageChange(page) { if (++moves &gt; 1) return true;"
				+ " model.fireWizardEvent(new WE(WE.EventTypes.MESSAGE_UPDATE, model, 'Tick the box first')); return false; }"
				+ " function verifyData() { return ++finishes &gt; 1 &amp;&amp; model.getModel().canFinish(); }"
				+ "</config><label name=\"One\" message=\"First step\"/><label name=\"Two\" message=\"Last step\"/></wizard></oglml>");
		RossWizard w = wizard(viewer);
		click(w, "Next >");
		// The refused move keeps page One, and the message posted by the script replaces "First
		// step".
		assertEquals(List.of("Setup", "Tick the box first", "One"), texts(w));
		click(w, "Next >");
		assertEquals(List.of("Setup", "Last step", "Two"), texts(w));
		click(w, "Finish");
		// The first Finish was refused by verifyData, so the wizard stays open with Finish still
		// enabled.
		assertTrue(enabled(w, "Finish"));
		click(w, "Finish");
		assertFalse(enabled(w, "Finish"));
		TestPanels.close(viewer);
	}

	@Test
	public void basicControllerStaysOnLastPage() {
		// Two pages only: the second performNext has nowhere to go, so the index stays at 1 and
		// the model can finish.
		BasicWizardModel model = new BasicWizardModel();
		model.addPage(new BasicWizardPage("One", null, null, new JLabel(), null));
		model.addPage(new BasicWizardPage("Two", null, null, new JLabel(), null));
		BasicWizardController controller = new BasicWizardController(model);
		controller.performNext();
		controller.performNext();
		assertEquals(1, model.getCurrentPageIndex());
		assertTrue(model.canFinish());
	}
}
