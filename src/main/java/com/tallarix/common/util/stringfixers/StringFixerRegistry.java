package com.tallarix.common.util.stringfixers;

public class StringFixerRegistry {
	
}
