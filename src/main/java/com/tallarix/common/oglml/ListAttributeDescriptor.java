package com.tallarix.common.oglml;

public class ListAttributeDescriptor extends SimpleAttributeDescriptor {
	
}
