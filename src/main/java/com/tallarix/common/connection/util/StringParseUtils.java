package com.tallarix.common.connection.util;

public class StringParseUtils {
	
}
