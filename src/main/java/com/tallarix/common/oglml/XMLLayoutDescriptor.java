package com.tallarix.common.oglml;

public class XMLLayoutDescriptor implements IXMLLayoutDescriptor {
	
}
