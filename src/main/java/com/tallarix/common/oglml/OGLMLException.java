package com.tallarix.common.oglml;

public class OGLMLException extends Exception {
	
}
