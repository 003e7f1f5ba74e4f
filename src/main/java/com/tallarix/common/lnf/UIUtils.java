package com.tallarix.common.lnf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 * Look and feel helpers. They work with whatever look and feel is installed, reading its UIManager
 * defaults; keys it does not define leave things as they are.
 */
public class UIUtils {
	/** Font sizes as factors of the look and feel's label font. */
	public enum FontTypes {
		h3(1.3f), h4(1.15f);

		private final float scale;

		FontTypes(float scale) {
			this.scale = scale;
		}
	}

	/** True when the installed look and feel is one of this product's own. */
	public static boolean rossCommonLookAndFeel() {
		return UIManager.getLookAndFeel() != null && UIManager.getLookAndFeel().getClass().getName().startsWith("com.tallarix.");
	}

	/** The classic look: any look and feel other than this product's own. */
	public static boolean isClassicUI() {
		return !rossCommonLookAndFeel();
	}

	/** True when the look and feel sets the "TouchUI" default. */
	public static boolean isTouchUI() {
		return UIManager.getBoolean("TouchUI");
	}

	/** True when the look and feel sets the "LargeFonts" default. */
	public static boolean isLargeFonts() {
		return UIManager.getBoolean("LargeFonts");
	}

	/** A plain Color of the same value (not a UIResource), or null for null. */
	public static Color convertToStandardColor(Color c) {
		return c == null ? null : new Color(c.getRGB(), true);
	}

	/** True when the border, or a part of a compound border, is a Synth look and feel border. */
	public static boolean containsSynthBorder(Border b) {
		if (b instanceof CompoundBorder)
			return containsSynthBorder(((CompoundBorder)b).getOutsideBorder()) || containsSynthBorder(((CompoundBorder)b).getInsideBorder());
		return b != null && b.getClass().getName().startsWith("javax.swing.plaf.synth.");
	}

	public static Font getFont(FontTypes type, boolean bold) {
		Font base = UIManager.getFont("Label.font");
		return base.deriveFont(bold ? Font.BOLD : Font.PLAIN, base.getSize2D() * type.scale);
	}

	/** A header: large bold text on an opaque shaded background. */
	public static void formatHeader(JComponent c) {
		c.setFont(getFont(FontTypes.h3, true));
		c.setOpaque(true);
		setBackground(c, "controlShadow");
	}

	/** The look of a tab's content area. */
	public static void formatTabPage(Component c) {
		if (c instanceof JComponent)
			((JComponent)c).setOpaque(true);
		setBackground(c, "TabbedPane.contentAreaColor");
	}

	/** A bottom (button bar) panel: a separator line along its top. */
	public static void formatBottomJPanel(Component c) {
		Color line = UIManager.getColor("Separator.foreground");
		if (c instanceof JComponent && line != null)
			((JComponent)c).setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, line));
	}

	/** An inset panel: sunk into its surroundings. */
	public static void formatInsetJPanel(Component c) {
		if (c instanceof JComponent)
			((JComponent)c).setBorder(BorderFactory.createLoweredSoftBevelBorder());
	}

	/** The arrow button of a combo-like control. */
	public static void formatComboBoxButton(JButton b) {
		b.setText("\u25BE");
		b.setMargin(new Insets(0, 2, 0, 2));
		b.setFocusable(false);
	}

	/** The text part of a combo-like control, in the enabled text field colours. */
	public static void formatComboText(JComponent c) {
		c.setOpaque(true);
		setBackground(c, "TextField.background");
		Color fg = UIManager.getColor("TextField.foreground");
		if (fg != null)
			c.setForeground(fg);
	}

	private static void setBackground(Component c, String key) {
		Color bg = UIManager.getColor(key);
		if (bg != null)
			c.setBackground(bg);
	}

	/** A dialog owned by the window holding owner. */
	public static JDialog createDialog(Component owner, Dialog.ModalityType modality) {
		return new JDialog(owner == null ? null : SwingUtilities.getWindowAncestor(owner), modality);
	}

	/** Packs the dialog, then applies the width and height that are above 0. */
	public static void setDialogSize(JDialog dialog, Component c, int width, int height) {
		dialog.pack();
		Dimension d = dialog.getSize();
		dialog.setSize(width > 0 ? width : d.width, height > 0 ? height : d.height);
	}

	/** Centres w over c; with keepOnScreen the window is then moved inside c's screen. */
	public static void setLocationRelative(Window w, Component c, boolean keepOnScreen) {
		w.setLocationRelativeTo(c);
		if (!keepOnScreen || w.getGraphicsConfiguration() == null)
			return;
		Rectangle scr = w.getGraphicsConfiguration().getBounds();
		int x = Math.max(scr.x, Math.min(w.getX(), scr.x + scr.width - w.getWidth()));
		int y = Math.max(scr.y, Math.min(w.getY(), scr.y + scr.height - w.getHeight()));
		w.setLocation(x, y);
	}
}
