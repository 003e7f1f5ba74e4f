package com.tallarix.common.oglml.format.swing;

public class FontFormatter implements ISubFormatter {
	
}
