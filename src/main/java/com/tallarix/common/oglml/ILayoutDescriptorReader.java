package com.tallarix.common.oglml;

public interface ILayoutDescriptorReader {
	
}
