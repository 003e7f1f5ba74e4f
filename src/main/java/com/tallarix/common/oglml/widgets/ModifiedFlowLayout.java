package com.tallarix.common.oglml.widgets;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * A FlowLayout whose preferred width is that of one line holding every component, and whose
 * preferred height is what its lines need when wrapped at the container's current width, so the
 * container asks for the height its wrapped lines need and for its whole line again once there is
 * room. horizontalfill shares a line's spare width among its
 * components, verticalfill shares the container's spare height among the lines (and makes every
 * component as tall as its line), and linefill makes every component as tall as the tallest one in
 * its line.
 */
public class ModifiedFlowLayout extends FlowLayout {
	private static final long serialVersionUID = 1L;

	private boolean fillWidth, fillHeight, fillSingleLine;

	/** The height the last preferred size gave, or -1 before the first. */
	private int preferredHeight = -1;

	public ModifiedFlowLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	public void setFillWidth(boolean fillWidth) {
		this.fillWidth = fillWidth;
	}

	public void setFillHeight(boolean fillHeight) {
		this.fillHeight = fillHeight;
	}

	public void setFillSingleLine(boolean fillSingleLine) {
		this.fillSingleLine = fillSingleLine;
	}

	/** The width lines may use: the container's inner width, or unlimited before it has one. */
	private int room(Container target) {
		Insets in = target.getInsets();
		return target.getWidth() > 0 ? target.getWidth() - in.left - in.right - 2 * getHgap() : Integer.MAX_VALUE;
	}

	/** Visible components broken into lines no wider than room (a lone wide component keeps its own line). */
	private List<List<Component>> lines(Container target, int room) {
		List<List<Component>> lines = new ArrayList<List<Component>>();
		List<Component> line = null;
		int w = 0;
		for (Component c : target.getComponents()) {
			if (!c.isVisible())
				continue;
			int cw = c.getPreferredSize().width;
			if (line == null || (!line.isEmpty() && w + getHgap() + cw > room)) {
				lines.add(line = new ArrayList<Component>());
				w = -getHgap();
			}
			line.add(c);
			w += getHgap() + cw;
		}
		return lines;
	}

	/** {width, height} of a line at preferred sizes. */
	private int[] size(List<Component> line) {
		int w = -getHgap(), h = 0;
		for (Component c : line) {
			w += getHgap() + c.getPreferredSize().width;
			h = Math.max(h, c.getPreferredSize().height);
		}
		return new int[] {w, h};
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		synchronized (target.getTreeLock()) {
			int w = -getHgap(), h = getVgap();
			for (List<Component> line : lines(target, room(target))) {
				int[] s = size(line);
				w += getHgap() + s[0];
				h += s[1] + getVgap();
			}
			Insets in = target.getInsets();
			preferredHeight = h + in.top + in.bottom;
			return new Dimension(Math.max(w, 0) + 2 * getHgap() + in.left + in.right, preferredHeight);
		}
	}

	/** As wide as the widest component, as tall as the lines need at the current width. */
	@Override
	public Dimension minimumLayoutSize(Container target) {
		synchronized (target.getTreeLock()) {
			Dimension d = preferredLayoutSize(target);
			Insets in = target.getInsets();
			int w = 0;
			for (Component c : target.getComponents())
				if (c.isVisible())
					w = Math.max(w, c.getPreferredSize().width);
			d.width = w + 2 * getHgap() + in.left + in.right;
			return d;
		}
	}

	@Override
	public void layoutContainer(Container target) {
		synchronized (target.getTreeLock()) {
			Insets in = target.getInsets();
			int room = room(target);
			List<List<Component>> lines = lines(target, room);
			int before = preferredHeight;
			int spareH = target.getHeight() - preferredLayoutSize(target).height;
			// The parent sized this from another width: if the lines now need another height, it
			// lays out again (once this layout pass is over).
			if (before != preferredHeight)
				SwingUtilities.invokeLater(target::revalidate);
			int extraH = fillHeight && spareH > 0 && !lines.isEmpty() ? spareH / lines.size() : 0;
			int y = in.top + getVgap();
			for (List<Component> line : lines) {
				int[] s = size(line);
				int lineH = s[1] + extraH;
				int extraW = fillWidth && room > s[0] ? (room - s[0]) / line.size() : 0;
				int x = in.left + getHgap();
				if (extraW == 0 && (getAlignment() == RIGHT || getAlignment() == TRAILING))
					x += room - s[0];
				else if (extraW == 0 && getAlignment() == CENTER)
					x += (room - s[0]) / 2;
				for (Component c : line) {
					Dimension p = c.getPreferredSize();
					int h = fillHeight || fillSingleLine ? lineH : p.height;
					c.setBounds(x, y + (lineH - h) / 2, p.width + extraW, h);
					x += p.width + extraW + getHgap();
				}
				y += lineH + getVgap();
			}
		}
	}
}
