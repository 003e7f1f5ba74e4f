package com.tallarix.common.oglml.format.swing;

public class ToolTipFormatter implements ISubFormatter {
	
}
