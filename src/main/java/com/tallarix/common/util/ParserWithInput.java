package com.tallarix.common.util;

public class ParserWithInput {
	
}
