package com.tallarix.common.oglml;

public class SimpleAttributeDescriptor implements IAttributeDescriptor {
	
}
