package com.tallarix.common.oglml.format.swing;

public class InsetsFormatter implements ISubFormatter {
	
}
