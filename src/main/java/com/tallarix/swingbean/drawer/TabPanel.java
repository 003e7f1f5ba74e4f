package com.tallarix.swingbean.drawer;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;

/** The tab on a DrawerControl edge; clicking it opens or closes its drawer. */
public class TabPanel extends JLabel {
	private static final long serialVersionUID = 1L;

	/** Client property on a drawer component holding its tab. */
	public static final String TAB_PANEL = "TabPanel";

	final Component drawer;
	final String anchor;
	final int drawerWidth, drawerHeight;
	boolean open;

	TabPanel(final DrawerControl control, Component drawer, String anchor, String name, Icon icon, int width, int height) {
		super(name, icon, CENTER);
		this.drawer = drawer;
		this.anchor = anchor;
		this.drawerWidth = width;
		this.drawerHeight = height;
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				control.setOpen(TabPanel.this, !open);
			}
		});
	}
}
