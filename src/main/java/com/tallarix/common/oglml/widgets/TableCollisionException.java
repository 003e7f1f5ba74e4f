package com.tallarix.common.oglml.widgets;

/** Thrown when a table cell would be taken by two components. */
public class TableCollisionException extends Exception {
	private static final long serialVersionUID = 1L;

	public TableCollisionException(String message) {
		super(message);
	}
}
