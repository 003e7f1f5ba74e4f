package com.tallarix.common.oglml.format.swing;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * "m:top,left,bottom,right" sets the margin: a button's own margin, or else an empty border inside
 * the component's border.
 */
public class InsetsFormatter implements ISubFormatter {

	public String getPrefix(){
		return "m:";
	}

	public void formatControl(ControlFormatter cf, String prefix, String cmd, Component comp){
		Insets in = parseInsets(cmd.substring(prefix.length()));
		if (in == null || !(comp instanceof JComponent))
			return;
		if (comp instanceof AbstractButton) {
			((AbstractButton)comp).setMargin(in);
			return;
		}
		// A margin set before is replaced, not nested.
		JComponent jc = (JComponent)comp;
		Border b = jc.getBorder();
		if (b instanceof CompoundBorder && isMargin(((CompoundBorder)b).getInsideBorder()))
			b = ((CompoundBorder)b).getOutsideBorder();
		else if (isMargin(b))
			b = null;
		Border margin = new EmptyBorder(in);
		jc.setBorder(b == null ? margin : BorderFactory.createCompoundBorder(b, margin));
	}

	/** A plain EmptyBorder; a MatteBorder, which extends it, draws and is kept. */
	private static boolean isMargin(Border b){
		return b != null && b.getClass() == EmptyBorder.class;
	}

	/** "top,left,bottom,right"; null when not four numbers. */
	static Insets parseInsets(String val){
		String[] p = val.split(",");
		try {
			if (p.length == 4)
				return new Insets(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()), Integer.parseInt(p[3].trim()));
		} catch (NumberFormatException e) {
			// not numbers: no insets
		}
		return null;
	}
}
