package com.tallarix.swingbean.ui;

import javax.swing.JPanel;

/** A panel laid out by an AbsoluteLayoutManager. */
public class AbsolutePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public AbsolutePanel() {
		super(null);
	}

	/** The panel's absolute layout; when it has none, one is installed if create is true, else null. */
	public AbsoluteLayoutManager getAbsoluteLayout(boolean create) {
		if (!(getLayout() instanceof AbsoluteLayoutManager) && create)
			setLayout(new AbsoluteLayoutManager(this));
		return getLayout() instanceof AbsoluteLayoutManager ? (AbsoluteLayoutManager) getLayout() : null;
	}
}
