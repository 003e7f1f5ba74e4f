package com.tallarix.common.oglml.utils;

public class CloseableGPIListener implements com.tallarix.common.util.IMustBeClosed {
	
}
