package com.tallarix.common.connection.util;

public interface IGenericServer {
	
}
