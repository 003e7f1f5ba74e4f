package com.tallarix.common.connection.util.cache;

public interface ICacheableInfoFactory {
	
}
