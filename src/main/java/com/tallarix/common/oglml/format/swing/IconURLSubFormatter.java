package com.tallarix.common.oglml.format.swing;

public class IconURLSubFormatter implements ISubFormatter {
	
}
