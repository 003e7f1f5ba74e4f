package com.tallarix.common.lnf.util;

public class SerializableWrapper implements java.io.Serializable {
	
}
