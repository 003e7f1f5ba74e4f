package com.tallarix.common.util.json;

public class JsonParserUtils {
	
}
