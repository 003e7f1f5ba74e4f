package com.tallarix.swingbean;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Draws a line through points in the foreground colour, in pixels or in percent of the component's
 * size. Without diagonals a step between two points that differ on both axes is drawn across then
 * down. Either end can carry an arrow head.
 */
public class LineSegments extends JComponent {
	private static final long serialVersionUID = 1L;

	private final Point[] points;
	private final boolean percent;
	private boolean arrowStart, arrowEnd, noDiagonals;
	private int lineWidth = 1;

	public LineSegments(Point[] points, boolean percent) {
		this.points = points;
		this.percent = percent;
		setOpaque(false);
	}

	public void setArrowStart(boolean arrowStart) {
		this.arrowStart = arrowStart;
		repaint();
	}

	public void setArrowEnd(boolean arrowEnd) {
		this.arrowEnd = arrowEnd;
		repaint();
	}

	public void setNoDiagonals(boolean noDiagonals) {
		this.noDiagonals = noDiagonals;
		repaint();
	}

	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
		repaint();
	}

	/** The drawn corner points in pixels, elbows included. */
	List<Point> path() {
		List<Point> path = new ArrayList<Point>();
		for (Point p : points) {
			Point q = percent ? new Point(p.x * getWidth() / 100, p.y * getHeight() / 100) : p;
			Point last = path.isEmpty() ? null : path.get(path.size() - 1);
			if (noDiagonals && last != null && last.x != q.x && last.y != q.y)
				path.add(new Point(q.x, last.y));
			path.add(q);
		}
		return path;
	}

	/** Fits the points (pixel coordinates only) plus the line width. */
	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet() || percent)
			return super.getPreferredSize();
		Dimension d = new Dimension();
		for (Point p : points)
			d.setSize(Math.max(d.width, p.x + lineWidth), Math.max(d.height, p.y + lineWidth));
		return d;
	}

	@Override
	protected void paintComponent(Graphics g) {
		List<Point> path = path();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(getForeground());
		g2.setStroke(new BasicStroke(lineWidth));
		for (int i = 1; i < path.size(); i++)
			g2.drawLine(path.get(i - 1).x, path.get(i - 1).y, path.get(i).x, path.get(i).y);
		if (path.size() > 1) {
			if (arrowStart)
				arrow(g2, path.get(1), path.get(0));
			if (arrowEnd)
				arrow(g2, path.get(path.size() - 2), path.get(path.size() - 1));
		}
		g2.dispose();
	}

	/** A filled head at tip, pointing away from from, sized by the line width. */
	private void arrow(Graphics2D g, Point from, Point tip) {
		double a = Math.atan2(tip.y - from.y, tip.x - from.x), len = 6 + 3 * lineWidth;
		Polygon head = new Polygon();
		head.addPoint(tip.x, tip.y);
		head.addPoint((int) Math.round(tip.x - len * Math.cos(a - 0.45)), (int) Math.round(tip.y - len * Math.sin(a - 0.45)));
		head.addPoint((int) Math.round(tip.x - len * Math.cos(a + 0.45)), (int) Math.round(tip.y - len * Math.sin(a + 0.45)));
		g.fill(head);
	}
}
