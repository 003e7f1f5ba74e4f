package com.tallarix.swingbean.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * Places each child by its AbsoluteConstraints. Positions are in virtual units: with
 * lockProportions the virtual size is scaled to the real size (one scale for both axes when the
 * aspect is preserved), otherwise one virtual unit is one pixel.
 */
public class AbsoluteLayoutManager implements LayoutManager2 {

	/** Marks a constraint side that is not set. */
	public static final int UNSET = -100001;

	/** Edges and size of one child, in virtual units; UNSET sides are ignored. */
	public static class AbsoluteConstraints {
		public int left = UNSET, top = UNSET, right = UNSET, bottom = UNSET, width = UNSET, height = UNSET;
	}

	private final Container target;
	private final Map<Component, AbsoluteConstraints> constraints = new HashMap<Component, AbsoluteConstraints>();
	private int virtualWidth = -1, virtualHeight = -1;
	private boolean preserveAspect;

	public AbsoluteLayoutManager(Container target) {
		this.target = target;
	}

	/** Sets the virtual size that is scaled to the container's real size. */
	public void lockProportions(int virtualWidth, int virtualHeight, boolean preserveAspect) {
		this.virtualWidth = virtualWidth;
		this.virtualHeight = virtualHeight;
		this.preserveAspect = preserveAspect;
		target.invalidate();
	}

	/** The live constraints of the component (edits apply on the next layout), or null. */
	public AbsoluteConstraints getConstraints(Component comp) {
		return constraints.get(comp);
	}

	/** Real pixels per virtual unit, {x, y}. */
	private double[] scale() {
		if (virtualWidth <= 0 || virtualHeight <= 0)
			return new double[] {1, 1};
		Insets in = target.getInsets();
		double sx = (target.getWidth() - in.left - in.right) / (double) virtualWidth;
		double sy = (target.getHeight() - in.top - in.bottom) / (double) virtualHeight;
		if (sx <= 0 || sy <= 0)
			return new double[] {1, 1};
		if (preserveAspect)
			sx = sy = Math.min(sx, sy);
		return new double[] {sx, sy};
	}

	/** The container's inner size in virtual units. */
	public Dimension getVirtualContainerSize() {
		Insets in = target.getInsets();
		return realToVirtualSize(new Dimension(target.getWidth() - in.left - in.right, target.getHeight() - in.top - in.bottom));
	}

	public Dimension realToVirtualSize(Dimension d) {
		double[] s = scale();
		return new Dimension((int) Math.round(d.width / s[0]), (int) Math.round(d.height / s[1]));
	}

	public Point realToVirtualLocation(Point p) {
		double[] s = scale();
		Insets in = target.getInsets();
		return new Point((int) Math.round((p.x - in.left) / s[0]), (int) Math.round((p.y - in.top) / s[1]));
	}

	public Rectangle realToVirtualBounds(Rectangle r) {
		return new Rectangle(realToVirtualLocation(r.getLocation()), realToVirtualSize(r.getSize()));
	}

	/** Moves the component to the front of the z-order. */
	public void toTop(Component comp) {
		target.setComponentZOrder(comp, 0);
		target.repaint(comp.getX(), comp.getY(), comp.getWidth(), comp.getHeight());
	}

	public void toBottom(Component comp) {
		target.setComponentZOrder(comp, target.getComponentCount() - 1);
		target.repaint(comp.getX(), comp.getY(), comp.getWidth(), comp.getHeight());
	}

	/**
	 * One axis: start and length from the two edges, the size and the available length. Both edges
	 * stretch the child; one edge with a size (or the preferred size) anchors it to that edge.
	 */
	private static int[] axis(int start, int end, int size, double pref, double avail) {
		double len = size != UNSET ? size : pref;
		if (start != UNSET && end != UNSET)
			return new int[] {start, (int) Math.round(avail - start - end)};
		if (end != UNSET)
			return new int[] {(int) Math.round(avail - end - len), (int) Math.round(len)};
		return new int[] {start != UNSET ? start : 0, (int) Math.round(len)};
	}

	@Override
	public void layoutContainer(Container parent) {
		double[] s = scale();
		Insets in = parent.getInsets();
		Dimension v = getVirtualContainerSize();
		for (Component c : parent.getComponents()) {
			AbsoluteConstraints con = constraints.getOrDefault(c, new AbsoluteConstraints());
			Dimension pref = c.getPreferredSize();
			int[] hx = axis(con.left, con.right, con.width, pref.width / s[0], v.width);
			int[] vy = axis(con.top, con.bottom, con.height, pref.height / s[1], v.height);
			int x = (int) Math.round(hx[0] * s[0]), y = (int) Math.round(vy[0] * s[1]);
			c.setBounds(in.left + x, in.top + y, (int) Math.round((hx[0] + hx[1]) * s[0]) - x, (int) Math.round((vy[0] + vy[1]) * s[1]) - y);
		}
	}

	/** The virtual size when locked, otherwise the extent the children need at their preferred sizes. */
	@Override
	public Dimension preferredLayoutSize(Container parent) {
		Insets in = parent.getInsets();
		Dimension d = new Dimension(virtualWidth, virtualHeight);
		if (virtualWidth <= 0 || virtualHeight <= 0) {
			d.setSize(0, 0);
			for (Component c : parent.getComponents()) {
				AbsoluteConstraints con = constraints.getOrDefault(c, new AbsoluteConstraints());
				Dimension pref = c.getPreferredSize();
				d.width = Math.max(d.width, extent(con.left, con.right, con.width, pref.width));
				d.height = Math.max(d.height, extent(con.top, con.bottom, con.height, pref.height));
			}
		}
		return new Dimension(d.width + in.left + in.right, d.height + in.top + in.bottom);
	}

	private static int extent(int start, int end, int size, int pref) {
		return (start != UNSET ? start : 0) + (size != UNSET ? size : pref) + (end != UNSET ? end : 0);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public void addLayoutComponent(Component comp, Object con) {
		if (con instanceof AbsoluteConstraints)
			constraints.put(comp, (AbsoluteConstraints) con);
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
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
