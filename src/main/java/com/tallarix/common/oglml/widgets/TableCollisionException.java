package com.tallarix.common.oglml.widgets;

public class TableCollisionException extends Exception {
	
}
