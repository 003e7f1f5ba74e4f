package com.tallarix.common.oglml;

public class SubElementLayoutDescriptor implements IXMLLayoutDescriptor {
	
}
