package com.tallarix.common.oglml.ogscript.task;

public class RunOGScriptTask {
	
}
