package com.tallarix.common.util;

public interface IMustBeClosed {
	
}
