package com.tallarix.common.oglml.wizard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.oglml.TestPanels;
import com.tallarix.common.oglml.swing.OGLMLViewer;

import javax.swing.JLabel;
import javax.swing.Timer;

import org.junit.Test;

/**
 * A timer with a task, run from the start on a panel file.
 */
public class TimerTest {

	private static int count(OGLMLViewer viewer) throws Exception {
		JLabel label = (JLabel) TestPanels.byId(viewer, "count");
		return Integer.parseInt(TestPanels.edt(() -> label.getText()));
	}

	@Test
	public void taskRunsOnEveryTickUntilPanelCloses() throws Exception {
		// An empty task is left out, and the timer's other tasks keep running.
		OGLMLViewer viewer = TestPanels.open("<oglml><timertask timerid=\"t\"></timertask><timertask timerid=\"t\">"
				+ "ogscript.rename('count', '' + (parseInt(ogscript.getComponentsById('count')[0].getText()) + 1));"
				+ "</timertask><timer id=\"t\" rate=\"50\" start=\"true\"/><label id=\"count\" name=\"0\"/></oglml>");
		Timer timer = TestPanels.edt(() -> (Timer) viewer.context.getElementsById("t").iterator().next());
		for (int i = 0; i < 100 && count(viewer) < 3; i++) {
			Thread.sleep(20);
		}
		assertTrue(count(viewer) >= 3);
		assertTrue(TestPanels.edt(() -> timer.isRunning()));
		TestPanels.close(viewer);
		assertFalse(TestPanels.edt(() -> timer.isRunning()));
	}
}
