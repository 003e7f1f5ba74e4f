package com.tallarix.common.oglml.ogscript.scripts;

public class ScriptRunnable {
	
}
