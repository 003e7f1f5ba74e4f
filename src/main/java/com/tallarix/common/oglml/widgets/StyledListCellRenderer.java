package com.tallarix.common.oglml.widgets;

import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.common.util.NamedChoice;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

/**
 * Renders list cells through a control formatter. Every cell can also get a bottom grid line and a
 * fixed row height.
 */
public class StyledListCellRenderer extends DefaultListCellRenderer {
	private GenericControlFormatter<Component> cf;
	
	/**
	 * One border shared by all instances: a one-pixel gray line along the bottom of each cell.
	 */
	private static Border gridBorder = new MatteBorder(0, 0, 1, 0, Color.gray);
	
	private static final long serialVersionUID = 7673943344810164692L;

	private boolean showGrid;
	
	private Integer rowHeight;
	
	public StyledListCellRenderer() {
		showGrid = false;
		
		putClientProperty("Icon.waitAndCancel", Boolean.TRUE);
	}
	
	public StyledListCellRenderer(GenericControlFormatter<Component> cf) {
		this();
		this.cf = cf;
	}
	
	public GenericControlFormatter<Component> getFormatter() {
		return cf;
	}
	
	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		/*
		 * Clear the image-related client properties and the preferred size so that
		 * settings from a previously rendered cell are not carried over.
		 */
		Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// DefaultListCellRenderer returns the same component for every cell, so properties set for
		// one cell would otherwise carry over to the next.
		if (c instanceof JComponent) {
			JComponent jc = (JComponent)c;
			jc.putClientProperty("altImage", null);
			jc.putClientProperty("bgAnchor", null);
			jc.putClientProperty("bgFill", null);
			jc.putClientProperty("bgImage", null);
			jc.putClientProperty("dragIcon", null);
			jc.putClientProperty("iconDefined", null);
			jc.putClientProperty("maskImage", null);
			jc.putClientProperty("overlayImage", null);
			jc.setPreferredSize(null);
		}
		
		GenericControlFormatter<Component> fm = null;
		if (cf != null) {
			fm = cf;
		} else {
			fm = ControlFormatter.getDefault();
		}
		if (fm == null) return c;
		
		// A NamedChoice shows its name rather than toString(). A null value gets no formatting and
		// no empty-text sizing.
		if (value instanceof NamedChoice) {
			fm.formatControl(((NamedChoice)value).getName(), c, isSelected);
			checkEmptyTextSizing(c, ((NamedChoice)value).getName());
		} else if (value != null) {
			fm.formatControl(value.toString(), c, isSelected);
			checkEmptyTextSizing(c, value.toString());
		}
		
		if (showGrid) {
			setBorder(gridBorder);
		}

		// A null or negative height keeps the natural height. Zero is applied as given.
		if (rowHeight != null && rowHeight > -1) {
			setPreferredSize(new Dimension(getPreferredSize().width, rowHeight));
		}
		return c;

	}
	
	/**
	 * For components with an empty string (or null) for text value, we assign
	 * the component's text as a single space in order to ensure that it will
	 * be as tall as components with actual text so that strings with text line up
	 * cleanly to components with actual text.
	 * 
	 * This is really a hack to resolve the formatting of ListCellRenderer
	 * components.
	 * 
	 * @param c The component to update
	 * @param text The text value to use
	 */
	private void checkEmptyTextSizing(Component c, String text) {
		if (text != null && !text.equals("")) {
			return;
		}
		// The text is swapped only to measure the height of one line. It is then restored, so the
		// cell still shows empty.
		String oldText = getText();
		setText(" ");
		Dimension d = super.getPreferredSize();
		setText(oldText);
		c.setPreferredSize(d);
	}
	
	
	public boolean isShowGrid() {
		return showGrid;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	public void setRowHeight(Integer rowHeight) {
		this.rowHeight = rowHeight;
	}

	
}
