package com.tallarix.common.lnf.util;

import java.io.Serializable;

/** Carries any object where a Serializable is needed (drag and drop); the receiver unwraps it. */
public class SerializableWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	public final transient Object wrapped;

	public SerializableWrapper(Object wrapped) {
		this.wrapped = wrapped;
	}
}
