package com.tallarix.swingbean.drawer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A content area with drawers that slide out from its edges. Each drawer has a tab on its edge
 * (north, south, east or west); clicking the tab shows the drawer over the content next to that
 * edge, clicking again hides it. Tabs are tabWidth x tabHeight unless TabFill stretches them along
 * their edge.
 */
public class DrawerControl extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Client property on a drawer component holding its DrawerControl. */
	public static final String DRAWER_CONTROL = "DrawerControl";

	/** Which edges' tabs share the whole edge: HORIZONTAL the north/south ones, VERTICAL east/west. */
	public enum TabFill { NONE, HORIZONTAL, VERTICAL, BOTH }

	private static final String[] EDGES = {"north", "south", "east", "west"};

	private final List<TabPanel> tabs = new ArrayList<TabPanel>();
	private Component content;
	private TabFill tabFill = TabFill.NONE;
	private int tabWidth = 40, tabHeight = 40;

	public DrawerControl() {
		super(null);
		setOpaque(false);
	}

	public void setTabFill(TabFill tabFill) {
		this.tabFill = tabFill;
		revalidate();
	}

	public void setTabWidth(int tabWidth) {
		this.tabWidth = tabWidth;
		revalidate();
	}

	public void setTabHeight(int tabHeight) {
		this.tabHeight = tabHeight;
		revalidate();
	}

	/** Replaces the content component. */
	public void addContent(Component comp) {
		if (content != null)
			remove(content);
		content = comp;
		add(comp);
		revalidate();
	}

	public Component getContentPanel() {
		return content;
	}

	/**
	 * Adds a closed drawer with its tab on the edge named by direction (left/right/top/bottom are
	 * read as west/east/north/south). A width or height of 0 or less gives the drawer's preferred
	 * size. Returns the tab.
	 */
	public Component addTab(Component comp, String direction, String name, Icon icon, int width, int height, boolean tabHidden) {
		String edge = direction.replace("left", "west").replace("right", "east").replace("top", "north").replace("bottom", "south");
		TabPanel tab = new TabPanel(this, comp, edge, name, icon, width, height);
		tab.setVisible(!tabHidden);
		tabs.add(tab);
		comp.setVisible(false);
		add(comp, 0);
		add(tab);
		revalidate();
		return tab;
	}

	/** Opens or closes the tab's drawer; opening closes the other drawer on the same edge. */
	void setOpen(TabPanel tab, boolean open) {
		for (TabPanel t : tabs) {
			if (t == tab || (open && t.anchor.equals(tab.anchor))) {
				t.open = t == tab && open;
				t.drawer.setVisible(t.open);
			}
		}
		revalidate();
		repaint();
	}

	@Override
	public void removeAll() {
		super.removeAll();
		tabs.clear();
		content = null;
	}

	/** Tab strips take tabHeight on north/south edges and tabWidth on east/west edges that hold visible tabs. */
	private int strip(String edge) {
		for (TabPanel t : tabs)
			if (t.isVisible() && t.anchor.equals(edge))
				return edge.equals("north") || edge.equals("south") ? tabHeight : tabWidth;
		return 0;
	}

	@Override
	public void doLayout() {
		Insets in = getInsets();
		int n = strip("north"), s = strip("south"), e = strip("east"), w = strip("west");
		Rectangle c = new Rectangle(in.left + w, in.top + n, getWidth() - in.left - in.right - w - e, getHeight() - in.top - in.bottom - n - s);
		if (content != null)
			content.setBounds(c);
		for (String edge : EDGES) {
			boolean across = edge.equals("north") || edge.equals("south");
			boolean fill = tabFill == TabFill.BOTH || tabFill == (across ? TabFill.HORIZONTAL : TabFill.VERTICAL);
			List<TabPanel> list = new ArrayList<TabPanel>();
			for (TabPanel t : tabs)
				if (t.isVisible() && t.anchor.equals(edge))
					list.add(t);
			for (int i = 0; i < list.size(); i++) {
				int len = fill ? (across ? c.width : c.height) / list.size() : (across ? tabWidth : tabHeight);
				int pos = (across ? c.x : c.y) + i * len;
				int fixed = edge.equals("north") ? in.top : edge.equals("south") ? c.y + c.height : edge.equals("west") ? in.left : c.x + c.width;
				list.get(i).setBounds(across ? pos : fixed, across ? fixed : pos, across ? len : tabWidth, across ? tabHeight : len);
			}
		}
		for (TabPanel t : tabs) {
			Dimension p = t.drawer.getPreferredSize();
			int dw = t.drawerWidth > 0 ? t.drawerWidth : p.width, dh = t.drawerHeight > 0 ? t.drawerHeight : p.height;
			if (t.anchor.equals("north") || t.anchor.equals("south"))
				t.drawer.setBounds(c.x, t.anchor.equals("north") ? c.y : c.y + c.height - dh, c.width, dh);
			else
				t.drawer.setBounds(t.anchor.equals("west") ? c.x : c.x + c.width - dw, c.y, dw, c.height);
		}
	}

	/** Content preferred size plus the tab strips. */
	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet() || content == null)
			return super.getPreferredSize();
		Dimension d = new Dimension(content.getPreferredSize());
		Insets in = getInsets();
		d.width += strip("east") + strip("west") + in.left + in.right;
		d.height += strip("north") + strip("south") + in.top + in.bottom;
		return d;
	}
}
