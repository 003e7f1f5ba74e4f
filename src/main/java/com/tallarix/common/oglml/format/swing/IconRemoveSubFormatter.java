package com.tallarix.common.oglml.format.swing;

public class IconRemoveSubFormatter implements ISubFormatter {
	
}
