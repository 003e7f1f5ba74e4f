package com.tallarix.common.util;

/** An object holding resources that must be released when its owner goes away. */
public interface IMustBeClosed {
	public void close();
}
