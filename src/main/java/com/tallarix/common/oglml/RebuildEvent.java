package com.tallarix.common.oglml;

public class RebuildEvent extends java.util.EventObject {
	
}
