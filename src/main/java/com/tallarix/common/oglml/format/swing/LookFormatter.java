package com.tallarix.common.oglml.format.swing;

public class LookFormatter implements ISubFormatter {
	
}
