package com.tallarix.common.oglml.swing.selection;

public class SelectionInfoFactory {
	
}
