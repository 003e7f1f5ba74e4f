package com.tallarix.common.oglml;

public class URLLayoutDescriptor implements IXMLLayoutDescriptor {
	
}
