package com.tallarix.common.oglml.widgets;

public class ModifiedFlowLayout extends java.awt.FlowLayout {
	
}
