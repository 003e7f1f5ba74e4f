package com.tallarix.common.oglml.ogscript;

/** Rewrites a script's text just before each run (for example to fill in placeholders). */
public interface IScriptFixer {
	public String fixScript(String script);
}
