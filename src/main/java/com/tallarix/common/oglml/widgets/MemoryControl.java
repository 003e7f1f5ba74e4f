package com.tallarix.common.oglml.widgets;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/** A meter of the JVM's used memory against its maximum, refreshed every second while shown. */
public class MemoryControl {

	private final JProgressBar meter = new JProgressBar();
	private final Timer timer = new Timer(1000, e -> update());

	public MemoryControl(int width, int height) {
		meter.setStringPainted(true);
		meter.setPreferredSize(new Dimension(width, height));
		meter.addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorAdded(AncestorEvent event) {
				update();
				timer.start();
			}

			@Override
			public void ancestorRemoved(AncestorEvent event) {
				timer.stop();
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
			}
		});
		update();
	}

	/** The bar shows the used memory against the maximum, the text the used megabytes, e.g. "120M". */
	private void update() {
		Runtime rt = Runtime.getRuntime();
		int used = (int) ((rt.totalMemory() - rt.freeMemory()) >> 20), max = (int) (rt.maxMemory() >> 20);
		meter.setMaximum(max);
		meter.setValue(used);
		meter.setString(used + "M");
	}

	public JComponent getMeter() {
		return meter;
	}
}
