package com.tallarix.common.oglml.smartgpi;

import java.util.EventObject;

/** A GPI (general purpose input) firing: the GPI's name and the state it reports. */
public class GPIEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final String gpi;
	private final String state;

	public GPIEvent(Object source, String gpi, String state) {
		super(source);
		this.gpi = gpi;
		this.state = state;
	}

	public String getGPI() {
		return gpi;
	}

	public String getState() {
		return state;
	}
}
