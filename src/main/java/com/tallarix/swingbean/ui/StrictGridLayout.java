package com.tallarix.swingbean.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

/**
 * A grid of equal cells like GridLayout (a zero row or column count is worked out from the child
 * count). With preserveAspect each child keeps the aspect of its preferred size, is made as large
 * as its cell allows and is placed in the cell by the alignment; otherwise it fills the cell.
 */
public class StrictGridLayout implements LayoutManager2 {
	public enum Alignment { North, Northeast, East, Southeast, South, Southwest, West, Northwest, Center }

	private final int rows, cols, hGap, vGap;
	private final boolean preserveAspect;
	private final Alignment alignment;

	public StrictGridLayout(int rows, int cols, int hGap, int vGap, boolean preserveAspect, Alignment alignment) {
		this.rows = rows;
		this.cols = cols;
		this.hGap = hGap;
		this.vGap = vGap;
		this.preserveAspect = preserveAspect;
		this.alignment = alignment;
	}

	/** {rows, cols} for n children. */
	private int[] grid(int n) {
		if (rows > 0)
			return new int[] {rows, Math.max(1, (n + rows - 1) / rows)};
		return new int[] {Math.max(1, (n + cols - 1) / cols), cols};
	}

	@Override
	public void layoutContainer(Container parent) {
		Component[] comps = parent.getComponents();
		int[] g = grid(comps.length);
		Insets in = parent.getInsets();
		double cw = (parent.getWidth() - in.left - in.right - (g[1] - 1) * hGap) / (double) g[1];
		double ch = (parent.getHeight() - in.top - in.bottom - (g[0] - 1) * vGap) / (double) g[0];
		for (int i = 0; i < comps.length; i++) {
			int x = in.left + (int) Math.round((i % g[1]) * (cw + hGap));
			int y = in.top + (int) Math.round((i / g[1]) * (ch + vGap));
			int w = (int) cw, h = (int) ch;
			Dimension p = comps[i].getPreferredSize();
			if (preserveAspect && p.width > 0 && p.height > 0) {
				double s = Math.min(cw / p.width, ch / p.height);
				w = (int) (p.width * s);
				h = (int) (p.height * s);
				String a = alignment.name().toLowerCase();
				x += a.endsWith("east") ? (int) cw - w : a.endsWith("west") ? 0 : ((int) cw - w) / 2;
				y += a.startsWith("north") ? 0 : a.startsWith("south") ? (int) ch - h : ((int) ch - h) / 2;
			}
			comps[i].setBounds(x, y, w, h);
		}
	}

	/** Every cell takes the largest preferred size among the children. */
	@Override
	public Dimension preferredLayoutSize(Container parent) {
		Component[] comps = parent.getComponents();
		int[] g = grid(comps.length);
		int w = 0, h = 0;
		for (Component c : comps) {
			w = Math.max(w, c.getPreferredSize().width);
			h = Math.max(h, c.getPreferredSize().height);
		}
		Insets in = parent.getInsets();
		return new Dimension(in.left + in.right + g[1] * w + (g[1] - 1) * hGap, in.top + in.bottom + g[0] * h + (g[0] - 1) * vGap);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		Insets in = parent.getInsets();
		return new Dimension(in.left + in.right, in.top + in.bottom);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	@Override
	public void invalidateLayout(Container target) {
	}
}
