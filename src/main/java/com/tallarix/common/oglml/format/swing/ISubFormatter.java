package com.tallarix.common.oglml.format.swing;

public interface ISubFormatter {
	
}
