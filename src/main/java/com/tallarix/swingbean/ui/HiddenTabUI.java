package com.tallarix.swingbean.ui;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/** A tabbed pane UI that shows only the selected page: no tab area and no content border. */
public class HiddenTabUI extends BasicTabbedPaneUI {

	@Override
	protected int calculateTabAreaHeight(int tabPlacement, int horizRunCount, int maxTabHeight) {
		return 0;
	}

	@Override
	protected int calculateTabAreaWidth(int tabPlacement, int vertRunCount, int maxTabWidth) {
		return 0;
	}

	@Override
	protected Insets getContentBorderInsets(int tabPlacement) {
		return new Insets(0, 0, 0, 0);
	}

	@Override
	protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {
	}

	@Override
	protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
	}
}
