package com.tallarix.swingbean.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * A BorderLayout in which one component (the locked one) keeps the aspect ratio of its preferred
 * size. A north or south component grows in height with the width, an east or west one in width
 * with the height, as far as the neighbouring areas can give up the space; a center component is
 * fitted into its area and centered.
 */
public class BorderLayoutAspectLock extends BorderLayout {
	private static final long serialVersionUID = 1L;

	private Component locked;

	/** The component in the area (e.g. BorderLayout.NORTH), or null. */
	public Component getChild(String area) {
		return getLayoutComponent(area);
	}

	public void setLockedComponent(Component c) {
		locked = c;
	}

	/**
	 * What the centre row (vertical) or the centre column can give up: the room between the two edge
	 * areas across it less the most that the given areas in it prefer, and never below 0.
	 */
	private int room(Container target, boolean vertical, String... middle) {
		Insets in = target.getInsets();
		int room = vertical ? target.getHeight() - in.top - in.bottom : target.getWidth() - in.left - in.right;
		for (String a : vertical ? new String[] {NORTH, SOUTH} : new String[] {WEST, EAST}) {
			Component c = getLayoutComponent(a);
			if (c != null)
				room -= vertical ? c.getHeight() + getVgap() : c.getWidth() + getHgap();
		}
		int need = 0;
		for (String a : middle) {
			Component c = getLayoutComponent(a);
			if (c != null)
				need = Math.max(need, vertical ? c.getPreferredSize().height : c.getPreferredSize().width);
		}
		return Math.max(0, room - need);
	}

	@Override
	public void layoutContainer(Container target) {
		super.layoutContainer(target);
		synchronized (target.getTreeLock()) {
			Object area = locked == null || locked.getParent() != target ? null : getConstraints(locked);
			Dimension p = locked == null ? null : locked.getPreferredSize();
			if (area == null || p.width <= 0 || p.height <= 0)
				return;
			Rectangle r = locked.getBounds();
			double aspect = p.width / (double) p.height;
			if (NORTH.equals(area) || SOUTH.equals(area)) {
				int d = Math.min((int) Math.round(r.width / aspect) - r.height, room(target, true, CENTER, WEST, EAST));
				locked.setBounds(r.x, NORTH.equals(area) ? r.y : r.y - d, r.width, r.height + d);
				for (String a : new String[] {CENTER, WEST, EAST}) {
					Component c = getLayoutComponent(a);
					if (c != null)
						c.setBounds(c.getX(), NORTH.equals(area) ? c.getY() + d : c.getY(), c.getWidth(), Math.max(0, c.getHeight() - d));
				}
			} else if (WEST.equals(area) || EAST.equals(area)) {
				int d = Math.min((int) Math.round(r.height * aspect) - r.width, room(target, false, CENTER));
				locked.setBounds(WEST.equals(area) ? r.x : r.x - d, r.y, r.width + d, r.height);
				Component c = getLayoutComponent(CENTER);
				if (c != null)
					c.setBounds(WEST.equals(area) ? c.getX() + d : c.getX(), c.getY(), Math.max(0, c.getWidth() - d), c.getHeight());
			} else {
				double s = Math.min(r.width / (double) p.width, r.height / (double) p.height);
				int w = (int) (p.width * s), h = (int) (p.height * s);
				locked.setBounds(r.x + (r.width - w) / 2, r.y + (r.height - h) / 2, w, h);
			}
		}
	}
}
