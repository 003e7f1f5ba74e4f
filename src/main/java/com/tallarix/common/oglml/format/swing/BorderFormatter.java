package com.tallarix.common.oglml.format.swing;

public class BorderFormatter implements ISubFormatter {
	
}
