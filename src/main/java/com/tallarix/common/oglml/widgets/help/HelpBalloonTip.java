package com.tallarix.common.oglml.widgets.help;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.java.balloontip.CustomBalloonTip;
import net.java.balloontip.positioners.BasicBalloonTipPositioner;
import net.java.balloontip.styles.RoundedBalloonStyle;

/**
 * A white help balloon with a close button, a bold title (when given) above the contents. When
 * constrained, the balloon moves and flips to stay inside the window; otherwise it keeps its place.
 */
public class HelpBalloonTip extends CustomBalloonTip {
	private static final long serialVersionUID = 1L;

	public HelpBalloonTip(JComponent attached, String title, JComponent contents, Rectangle offset, boolean constrainToContainer) {
		super(attached, body(title, contents), offset, new RoundedBalloonStyle(5, 5, Color.WHITE, Color.GRAY),
				Orientation.LEFT_BELOW, AttachLocation.ALIGNED, 15, 10, true);
		((BasicBalloonTipPositioner) getPositioner()).enableOffsetCorrection(constrainToContainer);
		((BasicBalloonTipPositioner) getPositioner()).enableOrientationCorrection(constrainToContainer);
	}

	private static JComponent body(String title, JComponent contents) {
		if (title == null || title.isEmpty())
			return contents;
		JPanel panel = new JPanel(new BorderLayout(0, 4));
		panel.setOpaque(false);
		JLabel label = new JLabel(title);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		panel.add(label, BorderLayout.NORTH);
		panel.add(contents, BorderLayout.CENTER);
		return panel;
	}

	/** The message as read-only text, wrapped at width and height tall when these are above 0. */
	public static Component createContent(String message, int width, int height) {
		JTextArea text = new JTextArea(message);
		text.setEditable(false);
		text.setOpaque(false);
		text.setLineWrap(width > 0);
		text.setWrapStyleWord(true);
		if (width > 0)
			text.setSize(width, Short.MAX_VALUE);
		Dimension p = text.getPreferredSize();
		text.setPreferredSize(new Dimension(width > 0 ? width : p.width, height > 0 ? height : p.height));
		return text;
	}
}
