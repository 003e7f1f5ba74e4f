package com.tallarix.common.oglml.format.swing;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * "m:top,left,bottom,right" (or one value for all four) sets the margin: the button or text margin,
 * or else an empty border inside the component's border.
 */
public class InsetsFormatter implements ISubFormatter {

	public String[] getPrefixes(){
		return new String[]{"m:"};
	}

	public void formatControl(ControlFormatter cf, String prefix, String cmd, Component comp){
		Insets in = parseInsets(cmd.substring(prefix.length()));
		if (in == null || !(comp instanceof JComponent))
			return;
		if (comp instanceof AbstractButton)
			((AbstractButton)comp).setMargin(in);
		else if (comp instanceof JTextComponent)
			((JTextComponent)comp).setMargin(in);
		else {
			// A margin set before is replaced, not nested.
			JComponent jc = (JComponent)comp;
			Border b = jc.getBorder();
			if (b instanceof CompoundBorder && ((CompoundBorder)b).getInsideBorder() instanceof EmptyBorder)
				b = ((CompoundBorder)b).getOutsideBorder();
			else if (b instanceof EmptyBorder)
				b = null;
			Border margin = new EmptyBorder(in);
			jc.setBorder(b == null ? margin : BorderFactory.createCompoundBorder(b, margin));
		}
	}

	/** "t,l,b,r" or a single value for all sides; null when not numbers. */
	static Insets parseInsets(String val){
		String[] p = val.split(",");
		try {
			if (p.length == 1) {
				int v = Integer.parseInt(p[0].trim());
				return new Insets(v, v, v, v);
			}
			if (p.length == 4)
				return new Insets(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()), Integer.parseInt(p[3].trim()));
		} catch (NumberFormatException e) {
			// falls through to null
		}
		return null;
	}
}
