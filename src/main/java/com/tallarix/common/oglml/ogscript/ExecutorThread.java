package com.tallarix.common.oglml.ogscript;

public abstract class ExecutorThread extends Thread {
	
}
