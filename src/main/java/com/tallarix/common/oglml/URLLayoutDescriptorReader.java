package com.tallarix.common.oglml;

public class URLLayoutDescriptorReader implements ILayoutDescriptorReader {
	
}
