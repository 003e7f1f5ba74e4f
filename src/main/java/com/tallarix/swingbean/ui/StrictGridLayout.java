package com.tallarix.swingbean.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;

/**
 * A GridLayout in which, with preserveAspect, each child keeps the aspect of its preferred size:
 * it is made as large as its cell allows and placed in the cell by the alignment. Otherwise each
 * child fills its cell.
 */
public class StrictGridLayout extends GridLayout {
	private static final long serialVersionUID = 1L;

	public enum Alignment { North, Northeast, East, Southeast, South, Southwest, West, Northwest, Center }

	private final boolean preserveAspect;
	private final Alignment alignment;

	public StrictGridLayout(int rows, int cols, int hGap, int vGap, boolean preserveAspect, Alignment alignment) {
		super(rows, cols, hGap, vGap);
		this.preserveAspect = preserveAspect;
		this.alignment = alignment;
	}

	@Override
	public void layoutContainer(Container parent) {
		super.layoutContainer(parent);
		if (!preserveAspect)
			return;
		synchronized (parent.getTreeLock()) {
			String a = alignment.name().toLowerCase();
			for (Component c : parent.getComponents()) {
				Rectangle cell = c.getBounds();
				Dimension p = c.getPreferredSize();
				if (p.width <= 0 || p.height <= 0)
					continue;
				double s = Math.min(cell.width / (double) p.width, cell.height / (double) p.height);
				int w = (int) (p.width * s), h = (int) (p.height * s);
				int x = a.endsWith("east") ? cell.width - w : a.endsWith("west") ? 0 : (cell.width - w) / 2;
				int y = a.startsWith("north") ? 0 : a.startsWith("south") ? cell.height - h : (cell.height - h) / 2;
				c.setBounds(cell.x + x, cell.y + y, w, h);
			}
		}
	}
}
