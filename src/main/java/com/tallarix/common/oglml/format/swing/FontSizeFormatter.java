package com.tallarix.common.oglml.format.swing;

public class FontSizeFormatter implements ISubFormatter {
	
}
