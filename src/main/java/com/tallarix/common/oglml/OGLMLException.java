package com.tallarix.common.oglml;

/** Failure while reading or building OGLML. */
public class OGLMLException extends Exception {
	private static final long serialVersionUID = 1L;

	public OGLMLException(Throwable cause) {
		super(cause);
	}
}
