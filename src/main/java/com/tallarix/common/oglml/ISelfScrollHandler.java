package com.tallarix.common.oglml;

public interface ISelfScrollHandler {
	
}
