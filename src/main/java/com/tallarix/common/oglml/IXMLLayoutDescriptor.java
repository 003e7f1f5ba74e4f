package com.tallarix.common.oglml;

public interface IXMLLayoutDescriptor extends ILayoutDescriptor {
	
}
