package com.tallarix.common.oglml.format.swing;

public class NudgeFormatter implements ISubFormatter {
	
}
