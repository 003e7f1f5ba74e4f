package com.tallarix.common.oglml;

/** Describes why a container is rebuilt. Unlike EventObject, the source may be null. */
public class RebuildEvent {
	private final Object source;

	public RebuildEvent(Object source) {
		this.source = source;
	}

	public Object getSource() {
		return source;
	}
}
