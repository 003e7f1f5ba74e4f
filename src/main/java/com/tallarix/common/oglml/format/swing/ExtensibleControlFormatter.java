package com.tallarix.common.oglml.format.swing;

public class ExtensibleControlFormatter extends ControlFormatter {
	
}
